/*
 * Turns a grid cell, given as a row object and a field name, into the value shown in the bid check
 * result tree. Rows arrive as TreeNodes whose data is a check model. The method branches on the
 * model type (listing, quota, material, fee or equipment), then falls to a shared branch for any
 * CheckZBDataModel and finally to the superclass. For "缺项" results, name columns show where the
 * item sits in the project, found through the model's id path, so setProject must be called first;
 * setListing decides which column carries a group's result text. isCheck and the two type probes
 * decide when the "checked" column shows a tick.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.util.CostItemUtil;
import com.drametia.basic.ui.grid.dataviewer.EasyDataViewer;
import com.drametia.basic.ui.treenode.TreeNode;
import com.drametia.support.tools.StringUtil;

/**
 * 核对招标文件中TreeNode的数据显示处理类
 */
public class CheckZBTreeNodeDataView extends EasyDataViewer {
	private boolean isListing;
	private Project project;//用于定位缺项位置
	
	@Override
	public Object getFieldValue(Object obj, String fieldName) {

		// A null or empty field name yields null before any model is inspected.
		if (fieldName == null || "".equals(fieldName)) {
			return null;
		}
		Object element = obj;
		if (obj instanceof TreeNode) {
			TreeNode node = (TreeNode) obj;
			element = node.getData();
			if (element instanceof CheckListingModel) {
				CheckListingModel model = (CheckListingModel) element;
				Listing listing = model.getListing();
				// For a "缺项" result the name becomes the position of the matching project item, or
				// blank if the id path no longer resolves; other results show the listing's full
				// name.
				if ("listing.name".equalsIgnoreCase(fieldName)) {
					if("缺项".equals(model.getResult())){
						CostItem item = CostUtil.getItemByRelativePath(project, model.getIdPath());
						if(item==null){
							return "";
						}
						return CostItemUtil.getPosition(item, true);
					}else{
						return listing.getFullName();
					}
				} else if ("listing.getQty".equalsIgnoreCase(fieldName)) {
					return listing.getQty();
				} else if ("listing.code".equalsIgnoreCase(fieldName)) {
					return listing.getDispCode();
				}
				// Listing fields not matched here fall through to the later type checks and then
				// to the superclass.
				CheckZBListingData data = model.getListingData();
				if ("listingData.name".equalsIgnoreCase(fieldName)) {
					// For example, name "Pipe" with feature "a//b" gives "Pipe", a CRLF, then
					// "ab".
					return getFullName(data);
				}
			}

			if (element instanceof CheckQuotaModel) {
				CheckQuotaModel model = (CheckQuotaModel) element;
				Quota quota = model.getQuota();
				if ("quota.getQty".equalsIgnoreCase(fieldName)) {
					return quota.getQty();
				}
				if("quota.name".equalsIgnoreCase(fieldName)){
					if("缺项".equals(model.getResult())){
						CostItem item = CostUtil.getItemByRelativePath(project, model.getIdPath());
						if(item==null){
							return "";
						}
						return CostItemUtil.getPosition(item, true);
					}
					// Other quota name results go to the superclass with the model, not the tree
					// node.
					return super.getFieldValue(element, fieldName);
				}
			}

			if (element instanceof CheckMateModel) {
				CheckMateModel model = (CheckMateModel) element;
				Material mate = model.getMate();
				CheckZBMateData zbMate = model.getCheckMate();
				if ("mateData.name".equalsIgnoreCase(fieldName)) {
					return zbMate.getName();
				}
				if ("mateData.unit".equalsIgnoreCase(fieldName)) {
					return zbMate.getUnit();
				}
				if ("mateData.spec".equalsIgnoreCase(fieldName)) {
					return zbMate.getSpec();
				}
				if ("mateData.beforePrice".equalsIgnoreCase(fieldName)) {	
					return zbMate.getBeforePrice();
				}
				if ("mateData.afterPrice".equalsIgnoreCase(fieldName)) {
					return zbMate.getAfterPrice();
				}
				if ("mate.name".equalsIgnoreCase(fieldName)) {
					return mate.getName();
				}
				if ("mate.unit".equalsIgnoreCase(fieldName)) {
					return mate.getCalcUnit();
				}
				if ("mate.spec".equalsIgnoreCase(fieldName)) {
					return mate.getMspec();
				}
				if ("mate.beforePrice".equalsIgnoreCase(fieldName)) {
					return mate.getbTMarketPrice();
				}
				if ("mate.afterPrice".equalsIgnoreCase(fieldName)) {
					return mate.getaTMarketPrice();
				}
				// The float rate appears only on rows whose result is "低限"; every other row shows
				// a blank in this column.
				if("mateData.floatRate".equalsIgnoreCase(fieldName)){
					if("低限".equals(model.getResult())){
						return zbMate.getFloatRate();
					}
					return "";
				}
				
				// All remaining material fields are resolved by the superclass on the model, so
				// material rows never reach the shared CheckZBDataModel branch below.
				return super.getFieldValue(element, fieldName);
			}

			if (element instanceof CheckFeeModel) {
				return getCheckFeeFieldValue(node, element, fieldName);
			}

			if (element instanceof CheckEquipmentModel) {
				CheckEquipmentModel model = (CheckEquipmentModel) element;
				Equipment equip = model.getEquipment();
				// The project item is looked up once and reused by the name and quantity fields;
				// the quantity is the equipment's amount for that item's id, and it is blank when
				// the path does not resolve.
				CostItem item = CostUtil.getItemByRelativePath(project, model.getIdPath());
				if ("equipment.getName".equalsIgnoreCase(fieldName)) {
					if("缺项".equals(model.getResult())){
						
						if(item==null){
							return "";
						}
						return CostItemUtil.getPosition(item, true);
					}
					return equip.getName();
				}
				if ("equipment.getUnit".equalsIgnoreCase(fieldName)) {
					return equip.getUnit();
				}
				if ("equipment.getqty".equalsIgnoreCase(fieldName)) {
					if(item==null){
						return "";
					}
					return equip.getQty(item.getId());
				}
			}

			if (element instanceof CheckZBDataModel) {
				CheckZBDataModel model = (CheckZBDataModel) element;
				// Group rows show their result text in a single column, chosen by isfieldName.
				if (model.isGroup() && this.isfieldName(fieldName)) {
					return ((CheckZBDataModel) element).getResult();
				}
				if ("checked".equals(fieldName)) {
					// A tick shows only when the model is checked and its result allows checking
					// for its kind, e.g. a checked equipment row with result "缺项" shows no tick.
					return (model.isChecked() && this.isCheck(model.getResult(), this.isEquipment(node, model), this.isMate(node, model))) ? "√" : "";
				}

				return super.getFieldValue(element, fieldName);
			}
		}

		return super.getFieldValue(obj, fieldName);
	}


	private Object getCheckFeeFieldValue(TreeNode node, Object element, String fieldName) {
		CheckFeeModel feeModel = (CheckFeeModel) element;
		// Fee rows leave the result column blank.
		if ("result".equals(fieldName)) {
			return "";
		}
		// isValueDiff reads the parent row's result: a "费用低限" parent blanks the rate column and a
		// "费率低限" parent blanks the value column; because contains is used, a parent result holding
		// both tags blanks both columns.
		if(isValueDiff(node,"费用低限")&& "feeData.rate".equals(fieldName)){
			return "";
		}
		if(isValueDiff(node, "费率低限")&& "feeData.value".equals(fieldName)){
			return "";
		}
		if ("posite".equals(fieldName)) {
			CostItem item = CostUtil.getItemByRelativePath(project, feeModel.getIdPath());
			if(item==null){
				return "";
			}
			// Unit-level fees and fees named "暂列金额" are placed at their owning unit project; every
			// other fee is placed at its owning spec listing.
			if (CostItemUtil.isUnitCost(item)) {
				UnitProject unitProject = (UnitProject) item.getOwnerByClass(UnitProject.class);
				return CostItemUtil.getPosition(unitProject, true);
			}
			CheckZBFeeData feeData=feeModel.getFeeData();
			if(feeData!=null&&StringUtil.sameStr(feeData.getName(), "暂列金额")){
				UnitProject unitProject = (UnitProject) item.getOwnerByClass(UnitProject.class);
				return CostItemUtil.getPosition(unitProject, true);
			}
			SpecListing speclisting = (SpecListing) item.getOwnerByClass(SpecListing.class);
			return CostItemUtil.getPosition(speclisting, true);
		}
		return super.getFieldValue(element, fieldName);
	}
	
	private boolean isValueDiff(TreeNode node,String tag){
		// Only a CheckZBDataModel parent can mark a value difference; any other parent data
		// returns false.
		TreeNode parent=node.getParent();
		Object data=parent.getData();
		if(data instanceof CheckZBDataModel){
			CheckZBDataModel checkZBDataModel=(CheckZBDataModel) data;
			return checkZBDataModel.getResult().contains(tag);
		}
		return false;
	}
	
	private boolean isEquipment(TreeNode node,final CheckZBDataModel model ){
		// A group counts as equipment when its first child's data is a CheckEquipmentModel, so
		// group nodes must have at least one child; a non-group counts only if it is a
		// CheckEquipmentModel itself.
		boolean result=false;
		if(model.isGroup()){
			TreeNode treeNode=node.getChildren().get(0);
			Object data=treeNode.getData();
			result= data instanceof CheckEquipmentModel;
		}
		if(!result&&!(model instanceof CheckEquipmentModel)){
			return false;
		}
		return true;
	}
	
	private boolean isMate(TreeNode node,final CheckZBDataModel model ){
		// Same probe as isEquipment, but testing for CheckMateModel.
		boolean result=false;
		if(model.isGroup()){
			TreeNode treeNode=node.getChildren().get(0);
			Object data=treeNode.getData();
			result= data instanceof CheckMateModel;
		}
		if(!result&&!(model instanceof CheckMateModel)){
			return false;
		}
		return true;
	}

	private String getFullName(CheckZBListingData data) {

		StringBuffer sb = new StringBuffer();
		if (data.getName() != null) {
			sb.append(data.getName());
		}
		String feature = data.getFeature();
		if (!StringUtil.isStringEmptyOrNull(feature)) {
			// Every "//" in the feature is removed before the feature is appended on a new line.
			if (feature.contains("//")) {
				feature = feature.replaceAll("//", "");
			}

			sb.append("\r\n").append(feature);
		}
		return sb.toString();
	}

	private boolean isfieldName(String fieldName) {
		// In listing mode only the listing code column shows a group's result; otherwise the
		// quota, equipment or material name column does.
		if (isListing) {
			return "listingData.code".equals(fieldName);
		}
		if ("quotaData.name".equals(fieldName)) {
			return true;
		}

		if ("equipmentData.name".equals(fieldName)) {
			return true;
		}
		if ("mateData.name".equals(fieldName)) {
			return true;
		}
		return false;
	}

	public void setListing(boolean b) {
		this.isListing = b;
	}

	/**
	 * 项是否可勾选
	 * @param type 核查结果
	 * @param equipment 是否设备
	 * @param mate 是否材料
	 * @return
	 */
	private boolean isCheck(String type,boolean equipment,boolean mate) {
		// Equipment is tested first, so a row that passes both probes follows the equipment rules;
		// materials are always checkable, and all other rows exclude the five results listed
		// below. type must not be null, because equals is called on it.
		if (equipment ) {
			return     !type.equals("单价为0")
					&& !type.equals("多项")
					&& !type.equals("缺项")
					&& !type.equals("编码")
					&& !type.equals("编码不一致")
					&& !type.equals("工程量")
					&& !type.equals("工程量不一致");
		}
		if(mate){
			return true;
		}
		return     	!type.equals("单价为0")
				&& !type.equals("多项")
				&& !type.equals("缺项")
				&& !type.equals("低限")
				&& !type.equals("低于控制单价(控制合价)的85%");
	}

	public void setProject(Project project) {
		this.project=project;
	}

}
