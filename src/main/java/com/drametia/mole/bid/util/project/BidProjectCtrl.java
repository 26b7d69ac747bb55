/*
 * Serves as the front end for reading and writing bid files and as a builder that grows a project
 * tree step by step. importBidList, printBidList and exportBidList pick a persister from the
 * config's XML type. strictImport and BidList set up their own readers instead. The import methods
 * store the target project and a new DocumentDirector, so one of them must run before any add or
 * get method. The add and get methods share one cursor, ownerObj: each one walks up the owner
 * chain from the cursor to the nearest parent of the needed type, adds or finds a child there, and
 * usually moves the cursor onto it.
 */
package com.drametia.mole.bid.util.project;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Listing;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.mole.bid.BidJGMateContext;
import com.drametia.mole.bid.BidPersistentUtil;
import com.drametia.mole.bid.converter.BidCondConverter;
import com.drametia.mole.bid.converter.BidSurveyConverter;
import com.drametia.mole.bid.converter.strict.StrictGrpListingConverter;
import com.drametia.mole.bid.converter.strict.StrictListingConverter;
import com.drametia.mole.bid.converter.strict.StrictProjectConverter;
import com.drametia.mole.bid.converter.strict.StrictQuotaConverter;
import com.drametia.mole.bid.converter.strict.StrictStepCostConverter;
import com.drametia.mole.bid.converter.strict.StrictSubProjectConverter;
import com.drametia.mole.bid.converter.strict.StrictUnitProjectConverter;
import com.drametia.mole.bid.dynamics.util.TemplePersist;
import com.drametia.mole.bid.project.BidPersistManager;
import com.drametia.mole.bid.project.persistent.intf.IBidSysPersist;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.support.chardet.FileCharsetDetector;
import com.drametia.support.tools.CollectionUtil;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.util.List;

/**
 * 投标外部服务实现类
 * 
 */
@SuppressWarnings("rawtypes")
public class BidProjectCtrl {

	// 内部API通道
	protected DocumentDirector biddocument;
	// 最近操作的主业务对象
	private BaseItem ownerObj;
	// 分步标志
	public int stepindex;

	private boolean exportQuota = true;

	/**
	 * Set by every import and print method and used by addSubProject as the root of new
	 * sub-projects.
	 */
	protected Project project;

	private boolean withCode = false;

	public BaseItem getOwnerObj() {
		return ownerObj;
	}

	public boolean isExportQuota() {
		return exportQuota;
	}

	public void setExportQuota(boolean exportQuota) {
		this.exportQuota = exportQuota;
	}

	/**
	 * Looked up on every call, so the persister always follows the XML type of the config passed
	 * in.
	 */
	private IBidSysPersist getBidPersist(XML_TYPE xmlType) {
		return BidPersistManager.getBidPersist(xmlType);
	}

	/**
	 * 
	 *  新系统的导出方法
	 */
	public boolean exportBidList(Project project, String outputFileName, ConvertConfig config) throws IOException {
		// A null project returns false without writing anything; otherwise the result is true and
		// I/O failures surface as exceptions.
		if (project == null) {
			return false;
		}
		getBidPersist(config.getXmlType()).exportBidList(project, outputFileName, config.setAutoSetSubCode(false));  //不自动生成子编码
		return true;
	}

	/**
	 *  新系统导入
	 * @param project
	 *            待导入的空项目
	 * @param inputFileName
	 * @param config
	 * @return
	 * @throws IOException
	 */
	public Project importBidList(Project project, String inputFileName, ConvertConfig config) throws IOException {
		if (project == null) {
			return null;
		}
		IBidSysPersist bidPersist = getBidPersist(config.getXmlType());
		// Unit types are read before the main import, and the director and project are reset so
		// that later builder calls attach to this project.
		bidPersist.readQFTJUnitType(inputFileName, config);
		biddocument = new DocumentDirector();
		this.project = project;
		return   bidPersist.importBidList(project, inputFileName, config);
	}

	/**
	 * 读取闭标文件
	 * @param project
	 *            待导入的空项目
	 * @param inputFileName
	 * @param config
	 * @return
	 * @throws IOException
	 */
	public Project printBidList(Project project, String inputFileName, ConvertConfig config) throws IOException {
		if (project == null) {
			return null;
		}
		IBidSysPersist bidPersist = getBidPersist(config.getXmlType());
		bidPersist.readQFTJUnitType(inputFileName, config);
		biddocument = new DocumentDirector();
		this.project = project;
		// The file is read twice: once into this context, then again by the persister, which
		// receives the context.
		BidJGMateContext preReadBidDataContenxt = BidJGMateContext.preReadBidDataContenxt(inputFileName, project);
		return bidPersist.printBidListWithPreData(project, inputFileName, config,preReadBidDataContenxt);
	}
	
	/**
	 * 新系统导入---strict转换
	 * @param project
	 * @param inputFileName
	 * @param config
	 * @return
	 * @throws IOException
	 */
	public Project strictImport(Project project, String inputFileName, ConvertConfig config) throws IOException {
		if (project == null) {
			return null;
		}
		// Bypasses BidPersistManager and readQFTJUnitType and builds its own XStream from strict
		// converters plus the base survey and condition converters.
		biddocument = new DocumentDirector();
		this.project = project;
		XStream xs = BidPersistentUtil.getXStream();
		xs.registerConverter(new StrictProjectConverter(config));
		xs.registerConverter(new StrictSubProjectConverter(config));
		xs.registerConverter(new StrictUnitProjectConverter(config));
		xs.registerConverter( new StrictGrpListingConverter(config) );
		xs.registerConverter( new StrictStepCostConverter(config) );
		xs.registerConverter( new StrictListingConverter(config) );
		xs.registerConverter(new StrictQuotaConverter(config));
		xs.registerConverter( new BidSurveyConverter(config));
		xs.registerConverter( new BidCondConverter());		
		
		//未检测到UTF-8编码时按GB18030读取
		String encoding = FileCharsetDetector.isUTF8Encoding(inputFileName);
		if(encoding==null)
			encoding = "GB18030";
		BidPersistentUtil.loadFromXML(xs, inputFileName,encoding);
		// Returns the same project instance the caller supplied.
		return project;
	}

	public Project getProject() {
		return project;
	}

	public SubProject addSubProject(String name) {
		SubProject subproject = biddocument.addSubProject(project, name, -1);
		// The new sub-project becomes the cursor, so the next addUnitProject call nests under it.
		ownerObj = subproject;
		return subproject;
	}

	public UnitProject addUnitProject(String name, String type) {
		BaseItem ownerItem = ownerObj;
		// Climbs from the cursor until it reaches a SubProject; for example, a cursor on a Quota
		// climbs through its Listing and higher owners.
		while (ownerItem != null && !(ownerItem instanceof SubProject)) {
			ownerItem = (BaseItem) ownerItem.getOwner();
		}
		if (ownerItem != null && ownerItem instanceof SubProject) {
			UnitProject unitproject = biddocument.addUnitProjectWithNoSpec((SubProject) ownerItem, name, type, null, null, -1);
			ownerObj = unitproject;
			return unitproject;
		}
		// When no SubProject ancestor exists, or the cursor is null, the method returns null and
		// leaves the cursor unchanged.
		return null;
	}

	public SpecListing addSpecListing(String name, String ownerType) {
		BaseItem ownerItem = ownerObj;
		while (ownerItem != null && !(ownerItem instanceof UnitProject)) {
			ownerItem = (BaseItem) ownerItem.getOwner();
		}
		SpecListing speclisting = null;
		if (ownerItem != null && ownerItem instanceof UnitProject) {
			speclisting = biddocument.addSpecListing((UnitProject) ownerItem, name, -1);
			if (speclisting != null) {
				// An empty ownerType moves the cursor to the spec listing, "FX" or "CS" moves it
				// to the child found by that name, and any other value, including null, leaves it
				// where it was.
				if ("".equals(ownerType)) {
					ownerObj = speclisting;
				} else if ("FX".equals(ownerType)) {
					// If no child has that name and the lookup returns null, the cursor becomes
					// null and later add calls return null.
					ownerObj = (BaseItem) speclisting.getObjectByName(ownerType);
				} else if ("CS".equals(ownerType)) {
					ownerObj = (BaseItem) speclisting.getObjectByName(ownerType);
				}
			}
		}
		return speclisting;
	}

	public Listing addListing() {
		BaseItem ownerItem = ownerObj;
		// A listing's parent is the nearest GrpListing or StepCost; the new Listing starts empty
		// and becomes the cursor.
		while (ownerItem != null && !(ownerItem instanceof GrpListing) && !(ownerItem instanceof StepCost)) {
			ownerItem = (BaseItem) ownerItem.getOwner();
		}
		Listing listing = null;
		if (ownerItem != null && (ownerItem instanceof GrpListing || ownerItem instanceof StepCost)) {
			listing = new Listing(  );
			ownerItem.add(listing);
			ownerObj = listing;
		}
		return listing;
	}

	public Quota addQuota() {
		BaseItem ownerItem = ownerObj;
		// Quotas attach to the nearest Listing above the cursor, so a cursor on a quota adds a
		// sibling quota.
		while (ownerItem != null && !(ownerItem instanceof Listing)) {
			ownerItem = (BaseItem) ownerItem.getOwner();
		}
		Quota quota = null;
		if (ownerItem != null && ownerItem instanceof Listing) {
			quota = new Quota( );
			ownerItem.add(quota);
			ownerObj = quota;
		}
		return quota;
	}
	
	public SpecListing getSpecListing(int index ,String name, String ownerType) {
		
		// Negative indexes return null before the tree is touched.
		if(index<0) return null;
		BaseItem ownerItem = ownerObj;
		while (ownerItem != null && !(ownerItem instanceof UnitProject)) {
			ownerItem = (BaseItem) ownerItem.getOwner();
		}
		SpecListing speclisting = null;
		UnitProject unitproject = null;
		if (ownerItem != null && ownerItem instanceof UnitProject) {
			unitproject =(UnitProject)ownerItem;
			// An existing child is reused when the index is in range and is assumed to be a
			// SpecListing. For example, with 2 children, index 1 reuses the second child and index
			// 2 appends a new one through addSpecListing.
			if(index<unitproject.subSize()){
				speclisting = (SpecListing)unitproject.getItem(index);
			}
			else
				speclisting = this.addSpecListing(name, ownerType);
			
			// The cursor rule is applied again even when addSpecListing already applied it, so
			// reused and new spec listings end in the same cursor state.
			if ("".equals(ownerType)) {
				ownerObj = speclisting;
			} else if ("FX".equals(ownerType)) {
				ownerObj = (BaseItem) speclisting.getObjectByName(ownerType);
			} else if ("CS".equals(ownerType)) {
				ownerObj = (BaseItem) speclisting.getObjectByName(ownerType);
			}
		}
		return speclisting;
	}

	public Listing getListing() {
		BaseItem ownerItem = ownerObj;
		while (ownerItem != null && !(ownerItem instanceof GrpListing) && !(ownerItem instanceof StepCost)) {
			ownerItem = (BaseItem) ownerItem.getOwner();
		}
		Listing listing = null;
		if (ownerItem != null && (ownerItem instanceof GrpListing || ownerItem instanceof StepCost)) {
			// Only the first child is checked: a group whose first child is a Caption gets a new
			// listing appended even if later children are listings.
			if (ownerItem.hasChildren()) {
				BaseItem bitem = ownerItem.getItem(0);
				if (bitem instanceof Listing) {
					listing = (Listing) bitem;
					ownerObj = listing;
				}
			}
			if (listing == null) {
				listing = new Listing();
				// The fallback listing is coded "CTQ0", unlike the "CTQ" plus "001" listing made
				// by addDefaultListing.
				listing.setCode("CTQ0");
				listing.setName("定额计价清单");
				ownerItem.add(listing);
				ownerObj = listing;
			}
		}
		return listing;
	}
	
	public Listing addDefaultListing(BaseItem owner , Caption caption) {
		
		Listing listing = null;
		// An owner other than GrpListing or StepCost yields null and leaves the cursor unchanged.
		if (owner instanceof GrpListing || owner instanceof StepCost) {
			// Existing listings are searched among the caption's calc children, but a new listing
			// is added to the owner, not to the caption.
			List<BaseItem> listings = caption.getCalcChildrenByClass(Listing.class);
			if (CollectionUtil.isEmpty(listings)) {
				listing = new Listing();
				listing.setCode("CTQ");
				listing.setSubCode("001");
				listing.setName("定额计价清单");
				owner.add(listing);
				ownerObj = listing;
			} else {
				BaseItem bitem = listings.get(0);
				listing = (Listing) bitem;
				ownerObj = listing;
			}
		}
		return listing;
	}
	
	
	/**
	 * Leaves the cursor unchanged: returns the first SpecListing child, or creates one named after
	 * the unit project without a caption.
	 */
	public SpecListing getSpecListing(UnitProject unitProject) {
		if (unitProject == null)
			return null;
		SpecListing specListing = null; 
		List<BaseItem> specListings = unitProject.getChildItemByClass(SpecListing.class);
		if (CollectionUtil.isEmpty(specListings)) {
			specListing = biddocument.addSpecListingWithNoCaption(unitProject, unitProject.getName(),-1);
		}else {
			specListing = (SpecListing)specListings.get(0);
		}
		return specListing;
	}

	/**
	 * 在owner下增加指定名称的标题
	 * 
	 * @param name
	 * @param owner
	 * @return
	 */
	public Caption addCaption(String name, BaseItem owner) {
		if (owner == null) {
			return null;
		}
		Caption caption = new Caption();
		caption.setLevel(0);
		caption.setName(name);
		owner.add(caption);
		// The cursor moves to the owner, not to the caption, so the next lookups climb from the
		// owner.
		ownerObj = owner;
		return caption;
	}

	/**
	 * 在owner下增加已有的标题
	 * 
	 * @param owner
	 * @param caption
	 */
	public void addCaption(BaseItem owner, Caption caption) {
		// A null owner returns without adding anything or moving the cursor.
		if (owner == null ) {
			return ;
		}
		owner.add(caption);
		ownerObj = owner;
	}

	public void setOwnerObj(BaseItem ownerObj) {
		this.ownerObj = ownerObj;
	}

	public boolean isWithCode() {
		return withCode;
	}

	public void setWithCode(boolean withCode) {
		this.withCode = withCode;
	}

	/**
	 * 读取模板闭标文件
	 * @param project
	 * @param inputFileName
	 * @param config
	 * @return
	 * @throws IOException
	 */
	public Project BidList(Project project, String inputFileName, ConvertConfig config) throws IOException {
		// Follows the same steps as importBidList but reads through a new TemplePersist instead of
		// the persister chosen by XML type.
		if (project == null) {
			return null;
		}
		TemplePersist bidPersist = new TemplePersist();
		bidPersist.readQFTJUnitType(inputFileName, config);
		biddocument = new DocumentDirector();
		this.project = project;
		return bidPersist.readXMLByTemp(project, inputFileName, config);
	}
	

}
