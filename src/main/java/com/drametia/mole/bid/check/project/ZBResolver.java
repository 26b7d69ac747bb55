/*
 * Reads a bid XML document through XStream and sorts its listing items and equipment items into
 * check groups, which go into the two lists passed to the constructor; unmarshal returns null, so
 * callers read results from those lists. Reading walks down PRJLIST, SGLENG and UNITENG, then
 * either ENTITYLIST or TECHMEASURECOST down to SPECENG and its ITEM/LIST entries with nested
 * QUOTAITEMS, or EQUIPMENTTABLE down to ITEM entries. A Counter shared by all read methods
 * advances as each level is entered and turns the current position into each new group's key.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

public class ZBResolver implements Converter {
	private final static String DXGC_NODE="SGLENG";
	private final static String DWGC_NODE="UNITENG";
	private final static String FXGC_NODE="ENTITYLIST";
	private final static String CSFXGC_NODE="TECHMEASURECOST";
	private final static String FBGC_NODE="SPECENG";
	private final static String QUOTA_NODE="QUOTAITEMS";
	private final static String EQUIPMENT_NODE="EQUIPMENTTABLE";
	private final static String ITEM_NODE="ITEM";
	private final static String LIST_NODE="LIST";
	/**
	 * Holds zero-based positions of the current SGLENG, UNITENG and SPECENG, plus the list kind;
	 * -1 means that level has not been entered yet. Entering a level increments its index and
	 * resets the levels beneath it, so indices restart inside each parent.
	 */
	private static class Counter {

		private int dxgc=-1;
		private int dwgc=-1;
		private int fbgc=-1;
		private int fxorcs=-1;//0: entity list, 1: technical measure cost

		public void enter(String qName){

			if(DXGC_NODE.equals(qName)){
				dxgc++;
				fbgc=-1;
				dwgc=-1;
			}
			else if(DWGC_NODE.equals(qName)){
				dwgc++;
				fbgc=-1;
			}
			else if(FXGC_NODE.equals(qName)){
				fbgc=-1;
				fxorcs=0;
			}
			else if(CSFXGC_NODE.equals(qName)){
				fbgc=-1;
				fxorcs=1;
			}
			else if(FBGC_NODE.equals(qName)){
				fbgc++;
			}


		}
		/**
		 * Key of a listing group as four dot-separated indices; for example the third SPECENG
		 * under TECHMEASURECOST, in the first UNITENG of the second SGLENG, gives 1.0.2.1.
		 */
		public String toListingFullPath(){
			return String.format("%d.%d.%d.%d", dxgc,dwgc,fbgc,fxorcs);
		}
		/**
		 * Equipment groups are keyed only by SGLENG and UNITENG, e.g. 0.0 for the first UNITENG of
		 * the first SGLENG.
		 */
		public String toEquipmentFullPath(){
			return String.format("%d.%d", dxgc,dwgc);
		}
	}
	private List<CheckDataGroup<CheckZBListingData>> listingGroups;
	private List<CheckDataGroup<CheckZBData>> equipGroups;
	/**
	 * readListings and readEquipments append to these fields, so each must be assigned before
	 * those methods run.
	 */
	private CheckDataGroup<CheckZBListingData> listingGroup;
	private CheckDataGroup<CheckZBData> equipGroup;
	/**
	 * Created once per resolver; nothing resets it between unmarshal calls.
	 */
	private Counter counter=new Counter();

	public ZBResolver(
			List<CheckDataGroup<CheckZBListingData>> listingGroups,
			List<CheckDataGroup<CheckZBData>> equipmentGroups) {
		this.listingGroups=listingGroups;
		this.equipGroups=equipmentGroups;
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {



	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// Node names are upper-cased before each comparison, so tag matching here and below
		// ignores case; only PRJLIST children are read.
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName= reader.getNodeName().toUpperCase();

			if("PRJLIST".equals(nodeName)){
				this.readSubProject(reader, context);
			}
			reader.moveUp();
		}
		return null;
	}
	private void readSubProject(HierarchicalStreamReader reader, UnmarshallingContext context) {
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName= reader.getNodeName().toUpperCase();

			if(DXGC_NODE.equals(nodeName)){
				counter.enter(nodeName);
				this.readUnitProject(reader, context);
			}
			reader.moveUp();
		}
	}
	private void readUnitProject(HierarchicalStreamReader reader, UnmarshallingContext context) {
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName= reader.getNodeName().toUpperCase();
			if(DWGC_NODE.equals(nodeName)){
				counter.enter(nodeName);
			}
			else{
				// Children of SGLENG other than UNITENG are left at once and do not move the
				// counter.
				reader.moveUp();
				continue;
			}
			while(reader.hasMoreChildren()){
				reader.moveDown();
				String subNodeName=reader.getNodeName().toUpperCase();
				if(FXGC_NODE.equals(subNodeName)||
					CSFXGC_NODE.equals(subNodeName)){
					counter.enter(subNodeName);
					this.readSpecListing(reader, context);
				}
				else if(EQUIPMENT_NODE.equals(subNodeName)){
					// The key is taken from the counter before the items are read, and the group
					// is kept only if at least one ITEM was found, so an empty table adds nothing.
					equipGroup=new CheckDataGroup<CheckZBData>(counter.toEquipmentFullPath());
					this.readEquipments(reader, context);
					if(!CollectionUtil.isEmpty(equipGroup.getItems())){
						equipGroups.add(equipGroup);
					}
				}
				reader.moveUp();
			}
			reader.moveUp();
		}
	}
	private void readSpecListing(HierarchicalStreamReader reader, UnmarshallingContext context) {
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName= reader.getNodeName().toUpperCase();
			if(FBGC_NODE.equals(nodeName)){
				counter.enter(nodeName);
				// A section with no ITEM or LIST entries is dropped instead of being added as an
				// empty group.
				this.listingGroup=new CheckDataGroup<CheckZBListingData>(counter.toListingFullPath());
				this.readListings(reader, context);
				if(!CollectionUtil.isEmpty(listingGroup.getItems())){
					listingGroups.add(listingGroup);
				}
			}
			reader.moveUp();
		}
	}
	private void readListings(HierarchicalStreamReader reader, UnmarshallingContext context) {
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName= reader.getNodeName().toUpperCase();
			CheckZBListingData data=null;
			if(ITEM_NODE.equals(nodeName)||
				LIST_NODE.equals(nodeName)){
				data=this.readListing(reader, context);
			}
			// readListing never returns null, so this check only skips children that are neither
			// ITEM nor LIST.
			if(data!=null)
				listingGroup.addItem(data);
			reader.moveUp();
		}
	}
	private CheckZBListingData readListing(HierarchicalStreamReader reader, UnmarshallingContext context) {
		CheckZBListingData data=new CheckZBListingData();
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName =reader.getNodeName().toUpperCase();
			String value=reader.getValue();
			if("LISTNO".equals(nodeName)){
				data.setCode(value);
			}
			else if("LISTNAME".equals(nodeName)){
				// An empty or null LISTNAME leaves both name and feature unset.
				if(StringUtil.isStringEmptyOrNull(value)){
					reader.moveUp();
					continue;
				}
				// Turning CRLF into LF first lets one split on newline separate the name line from
				// the feature lines.
				value=value.replaceAll("\r\n","\n");

				String token="\n";
				String[] namefeature=value.split(token);
				// split drops trailing empty strings, so a value made only of line breaks gives an
				// empty array and is kept whole as the name.
				if(namefeature.length==0){
					data.setName(value);
					reader.moveUp();
					continue;
				}
				String name=namefeature[0];
				data.setName(StringUtil.getStringWetherNull(name).trim());
				String features=this.getFeature(namefeature, token);
				data.setFeature(features);
			}
			else if("UNIT".equals(nodeName)){
				data.setUnit(value);
			}
			else if("QUANTITY".equals(nodeName)){
				data.setQty(value);
			}
			else if(QUOTA_NODE.equals(nodeName)){
				this.readQuotas(reader, context,data);
			}
			reader.moveUp();
		}
		return data;
	}

	/**
	 * Joins every element after the first with token, with no trailing separator; {"Wall","C20","H
	 * 200"} with a newline gives C20, newline, H 200, and a one-element array gives an empty
	 * string.
	 */
	public String getFeature(String[] nameNFeatures, String token){
		StringBuilder sb = new StringBuilder();
		for(int i=1; i<nameNFeatures.length; i++){
			sb.append(nameNFeatures[i]);
			if(i!=nameNFeatures.length-1)
				sb.append(token);
		}
		return sb.toString();
	}
	private void readQuotas(HierarchicalStreamReader reader,
			UnmarshallingContext context, CheckZBListingData listing) {
		while(reader.hasMoreChildren()){
			 reader.moveDown();
			 String nodeName= reader.getNodeName().toUpperCase();
			 // Each ITEM under QUOTAITEMS becomes one quota on the listing being built; other
			 // children are ignored.
			 if("ITEM".equals(nodeName)){
				 listing.addQuotaData(this.readQuota(reader, context));
			 }
			 reader.moveUp();
		}


	}
	private CheckZBData readQuota(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		CheckZBData quotaData=new CheckZBData();
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String name = reader.getNodeName().toUpperCase();
			String value=reader.getValue();
			if("QUOTANAME".equals(name)){
				quotaData.setName(value);
			}
			else if("UNIT".equals(name)){
				quotaData.setUnit(value);
			}
			else if("QUANTITY".equals(name)){
				quotaData.setQty(value);
			}
			reader.moveUp();
		}
		return quotaData;
	}
	private void readEquipments(HierarchicalStreamReader reader, UnmarshallingContext context) {
		while(reader.hasMoreChildren()){
			reader.moveDown();
			if(ITEM_NODE.equals(reader.getNodeName().toUpperCase())){
				this.equipGroup.addItem(this.readEquipment(reader, context));
			}
			reader.moveUp();
		}

	}
	private CheckZBData readEquipment(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// Uses equalsIgnoreCase instead of upper-casing; unrecognized children leave this item's
		// fields unset.
		CheckZBData equipData=new CheckZBData();
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName= reader.getNodeName();
			String value = reader.getValue();
			if("EQUIPMENTNAME".equalsIgnoreCase(nodeName)){
				equipData.setName(value);
			}
			else if("UNIT".equalsIgnoreCase(nodeName)){
				equipData.setUnit(value);
			}
			else if("QUANTITY".equalsIgnoreCase(nodeName)){
				equipData.setQty(value);
			}
			reader.moveUp();
		}
		return equipData;
	}

	public boolean canConvert(Class type) {
		// Only the Project class itself is accepted; subclasses are not.
		if(type==Project.class) return true;
		return false;
	}



}
