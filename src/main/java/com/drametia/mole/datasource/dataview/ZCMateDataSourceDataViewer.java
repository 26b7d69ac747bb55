/*
 * Adds report fields for a Material that give its quantity and cost per unit of the listing whose
 * id this viewer holds, in both normal and audit figures, plus a label for flagged items; every
 * other field goes to the parent viewer. The quantity methods look the id up in the active
 * project, climb from a Quota to its owning Listing, and divide the material's quantity by the
 * listing quantity. The total methods multiply that per-unit quantity by a price.
 */
package com.drametia.mole.datasource.dataview;

import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.atom.cost.business.listing.CalcType;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;
import com.drametia.support.tools.NumberUtil;

public class ZCMateDataSourceDataViewer extends MateDataSourceDataViewer{

	public ZCMateDataSourceDataViewer(long id) {
		super(id);
	}
	
	 @Override
	 public Object getFieldValue(Object obj,String fieldName) {
		 // The object is cast without a check, so every row handed to this viewer must be a
		 // Material.
		 Material material = (Material)obj;
		 if("oneListingQty".equals(fieldName)){
			return getMaterialUnitQty(material,this.id);	
		 }
		 if("oneListingTotal".equals(fieldName)){
			 return getMaterialUnitTotal(material,this.id);	
		 }
		 if("materialAudit.oneListingQty".equals(fieldName)){
			return getMaterialUnitQtyAudit(material,this.id);	
		 }
		 if("materialAudit.oneListingTotal".equals(fieldName)){
			 return getMaterialUnitTotalAudit(material,this.id);	
		 }
		
		 if("isZD".equals(fieldName)){
			 // Flagged items get the label 暂定主材; all others get an empty string rather than null.
			 return material.isZDItem()==true?"暂定主材":"";
		 }
		 
		 return super.getFieldValue(obj, fieldName);
	 }

	private double getMaterialUnitTotal(Material material,long listingid) {
		return getMaterialUnitQty(material, listingid)*material.getMarketPrice();
	}
	
	public double getMaterialUnitQty(Material material,long listingid) {
		Project project=ProjectHelperManager.getInstance().getActiveProject();
		if (project==null) return 0;
		Object listing=project.getItemByID(listingid);
		// Anything other than a Listing or Quota gives 0, including an id that resolves to null.
		if( (!(listing instanceof Listing)) && (!(listing instanceof Quota)) ) return 0;
		if (listing instanceof Quota) {
			listing=(Listing)((IBaseItem)listing).getOwner();
		}
		
		if (listing instanceof Listing) {	
			Listing listing2=(Listing)listing;
			double qty=material.getAllQty(listing2.getId());
			// Example: material quantity 12 over listing quantity 3 gives 4.0. With listing
			// quantity 0 or unit-price calculation, the raw 12 is returned, so the division by
			// zero never happens.
			if (NumberUtil.doubleIsZero(listing2.getQty())
					|| listing2.getCalcType()==CalcType.UNIT_PRICE) { //工程量为零或按单价计算时不折算
				return qty;
			}else{
				return FuncMath.roundFloatTo(qty/listing2.getQty(),4);
			}
		}else{
			return 0;
		}
	}
	
	public double getMaterialUnitQtyAudit(Material material,long listingid) {
		Project project=ProjectHelperManager.getInstance().getActiveProject();
		if (project==null) return 0;
		Object listing=project.getItemByID(listingid);
		if( (!(listing instanceof Listing)) && (!(listing instanceof Quota)) ) return 0;
		
		if (listing instanceof Quota) {
			listing=(Listing)((IBaseItem)listing).getOwner();
		}
		
		if (listing instanceof Listing) {	
			Listing listing2=(Listing)listing;
			double qty=0;
			// A missing audit quantity on the material counts as 0. A null audit quantity on the
			// listing returns the material figure undivided.
			Object auditQty=getAuditQty(material);
			if (auditQty!=null) {
				qty=(Double)auditQty;
			}
			if (listing2.getAuditQty()==null
					||NumberUtil.doubleIsZero(listing2.getAuditQty())
					|| listing2.getCalcType()==CalcType.UNIT_PRICE) {  //工程量为零或按单价计算时不折算
				return qty;
			}else{
				return FuncMath.roundFloatTo(qty/listing2.getAuditQty(),4);
			}
		}
		return 0;
	}
	
	private double getMaterialUnitTotalAudit(Material material,long listingid) {
		Object auditPrice=getAuditPrice(material);
		// No audit price gives a total of 0, without computing the per-unit quantity.
		if (auditPrice==null) return 0;

		return getMaterialUnitQtyAudit(material, listingid)*(Double)auditPrice;
	}
}
