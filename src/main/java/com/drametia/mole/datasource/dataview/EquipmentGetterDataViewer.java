/*
 * Maps grid column names to values for an Equipment row: plain attributes, quantity and totals,
 * sign-off (audit) figures, ERP and market-price text, and two extra fields for UserEquipment. Any
 * other field goes to the EasyDataViewer base lookup. The costItem field drives the row: its id (0
 * when unset) selects which quantity and totals are read. Its root Project, or the active project
 * when unset, supplies the parameters used to print provider names. Quantity-based columns are
 * left blank for rows that MateEquipUtil.isNotSBTypeEquipment flags.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.audit.EquipmentAudit;
import com.drametia.atom.cost.business.audit.MateEquipUtil;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.MateEquipment;
import com.drametia.atom.cost.business.project.equipment.UserEquipment;
import com.drametia.atom.cost.business.util.MateProviderUtil;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

public class EquipmentGetterDataViewer extends EasyDataViewer {
	
	/**
	 * Scopes every quantity and total lookup; may be null, in which case id 0 is passed and
	 * project parameters come from the active project.
	 */
	protected CostItem costItem;
	
	public EquipmentGetterDataViewer() {
		
	}
	
	public EquipmentGetterDataViewer(CostItem costItem) {
		super();
		this.costItem = costItem;
	}

	/**
	 * @param costItem the costItem to set
	 */
	public void setCostItem(CostItem costItem) {
		this.costItem = costItem;
	}

	/**
	 * @return the costItem
	 */
	protected CostItem getCostItem() {
		return costItem;
	}

	/**
	 * Does nothing when no cost item is set or its root is not a Project; otherwise recalculates
	 * the whole root project.
	 */
	protected void projectCalc() {
		if(costItem == null) {
			return ;
		}
		else {
			IBaseItem root = costItem.getRoot();
			if(root instanceof Project) {
				((Project)root).calc();
			}
		}
	}
	
	/**
	 * obj must be an Equipment, or the cast throws ClassCastException even for fields the base
	 * class would handle. Most names match exactly, but auditPrice, erpCode, erpRemark and
	 * marketPriceInfo match ignoring case.
	 */
	public Object getFieldValue(Object obj, String fieldName) {
		Equipment equipment = (Equipment)obj;
		EquipmentAudit equipmentAudit = equipment.getEquipmentAudit();
		
		if("equipCode".equals(fieldName)) { // 设备编号
			// 非设备类型的材料设备显示为"-"
			return getEquipDeviceCode(equipment);
		}
		else if("equipName".equals(fieldName)) { // 设备名称
			return equipment.getName();
		}
		else if("spec".equals(fieldName)) { // 规格型号
			return equipment.getSpec();
		}
		else if("unit".equals(fieldName)) { // 单位
			return equipment.getUnit();
		}
		else if("price".equals(fieldName)) { // 不含税单价
			return equipment.getPrice();
		}	
		else if("ctrlPrice".equals(fieldName)) { // 控制价
			return equipment.getCtrlPrice();
		}
		else if("provider".equals(fieldName)) { // 供应商
			return getProviderName(equipment);
		}
		else if("qty".equals(fieldName)) { // 数量
			// Flagged rows show an empty cell rather than a quantity.
			if(MateEquipUtil.isNotSBTypeEquipment(obj)) {
				return null;
			}
			
			return FuncMath.roundFloatTo(equipment.getQty(this.costItem == null ? 0 : this.costItem.getId()), -6);
			
		}
		else if("total".equals(fieldName)) { // 合计
			
			if(MateEquipUtil.isNotSBTypeEquipment(obj)) {
				return null;
			}
			return FuncMath.roundFloatTo(equipment.getAllTotal(this.costItem == null ? 0 : this.costItem.getId()), -2);
		}
		else if("equipPurchase".equals(fieldName)) { // 一台套
			return equipment.isNeedsAddToTotal();
		}
		else if("transFeeRate".equals(fieldName)) { // 运输费率
			return equipment.getTransFeeRate();
		}
		// ----------------------- 以下是签认信息 -----------------------------
		else if("equipmentAudit.auditQty".equals(fieldName)) {
			if(equipmentAudit == null) {
				return null;
			}
			// Unlike qty and total, the audit quantity is returned unrounded.
			return equipmentAudit.getAuditAllQty(costItem == null ? 0 : costItem.getId());
		}
		else if("equipmentAudit.auditProvider".equals(fieldName)) {
			if(equipmentAudit == null) {
				return null;
			}
			
			MateProvider auditProvider = equipmentAudit.getAuditProvider();
			if(auditProvider == null) {
				return null;
			}
			
			// Provider names are printed through project parameters, so this needs a resolvable
			// project.
			IProjectParam projectParam = getProjectParam();
			return MateProviderUtil.getMateProviderName(projectParam, auditProvider);
		}
		else if("equipmentAudit.auditTotalPrice".equals(fieldName)) {
			if(equipmentAudit == null) {
				return null;
			}
			// 合计
			return equipmentAudit.getAuditTotalPrice(this.costItem == null ? 0 : this.costItem.getId());
		}
		else if("equipmentAudit.totalDiff".equals(fieldName)) {
			// 合计与签认合计的差额
			
			double qtyTotal = FuncMath.roundFloatTo(equipment.getAllTotal(this.costItem == null ? 0 : this.costItem.getId()), -2);
			
			// With no audit record the difference is simply the rounded own total.
			if(equipmentAudit == null) {
				return qtyTotal;
			}
			
			double auditTotal = equipmentAudit.getAuditTotalPrice(this.costItem == null ? 0 : this.costItem.getId());
			
			// 非设备类型只取签认合计的负值
			if(MateEquipUtil.isNotSBTypeEquipment(equipment)) {
				// Flagged rows have no own total shown, so the difference is just the negated
				// audit total, e.g. audit total 120 gives -120.
				return -auditTotal;
			}
			else {
				// e.g. own total 1000 and audit total 950 give 50.
				return FuncMath.roundFloatTo(qtyTotal - auditTotal, -2);
			}
		}
		else if("equipmentAudit.auditPrice".equalsIgnoreCase(fieldName)) {
			if(equipmentAudit == null) {
				return null;
			}
			
			// 签认单价
			return FuncMath.roundFloatTo(equipmentAudit.getAuditPrice(), -5);
		}
		
		else if("erpCode".equalsIgnoreCase(fieldName)) { // ERP数据
			return StringUtil.getStringWhetherNull(equipment.getErpCode());
		}
		else if("erpRemark".equalsIgnoreCase(fieldName)) { // 设备备注
			return StringUtil.getStringWhetherNull(equipment.getErpRemark());
		}
		
		else if("marketPriceInfo".equalsIgnoreCase(fieldName)) { // 市场价信息
			return StringUtil.getStringWhetherNull(equipment.getMarketPriceInfo());
		}
		
		// UserEquipment-only fields are checked after all shared ones; other equipment types with
		// these names reach the base lookup.
		if(obj instanceof UserEquipment) {
			UserEquipment userEquipment = (UserEquipment)obj;
			if(StringUtil.sameStr(fieldName, "isZD")) {
				return userEquipment.isZDItem();
			}
			else if(StringUtil.sameStr(fieldName, "basePrice")) {
				return userEquipment.getBasePrice();
			}
		}
		
		// Unmatched fields use the generic base lookup.
		return super.getFieldValue(obj, fieldName);
	}
	
	private String getProviderName(Equipment equipment) {
		IProjectParam projectParam = getProjectParam();
		MateProvider provider = equipment.getProvider();
		return MateProviderUtil.getMateProviderName(projectParam, provider);
	}
	
	/**
	 * With a cost item, its root is cast to Project, so a non-Project root throws
	 * ClassCastException; without one, an active project must exist.
	 */
	protected IProjectParam getProjectParam() {
		
		Project project = null;
		if(costItem == null) {
			project = ProjectHelperManager.getInstance().getActiveProject();
		}
		else {
			project = (Project)costItem.getRoot();
		}
		
		return project.getProjectParam();
	}
	
	/**
	 * Only a MateEquipment whose material type is not "SB" shows "-"; every other equipment shows
	 * its device code.
	 */
	private String getEquipDeviceCode(Equipment equipment) {
		if(equipment instanceof MateEquipment) {
			String rcjType = ((MateEquipment)equipment).getMaterial().getRCJType();
			if(!"SB".equals(rcjType)) {
				return "-";
			}
		}
		
		return equipment.getDeviceCode();
		
	}
	
	/**
	 * Parses a cell string: null or empty gives 0, non-numeric gives null, otherwise the number;
	 * e.g. "" gives 0.0, "abc" gives null, "12.5" gives 12.5.
	 */
	protected Double getValue(String value) {
		if(StringUtil.isStringEmptyOrNull(value)) {
			return 0d;
		}
		else if(!NumberUtil.isDouble(value)) {
			return null;
		}
		else {
			return Double.valueOf(value);
		}
	}
}
