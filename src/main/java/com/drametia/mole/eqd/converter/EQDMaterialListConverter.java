/*
 * Reads a material-list XML node into a new MaterialList attached to the holder's project. It
 * builds one Material per TMATERIAL element and records price-source file names from MONFILENAMES.
 * Codes are normalised through a CodeHandler, chosen from the holder's version flag, together with
 * a CodeTransformer that the constructor loads from a mapping file. After reading, the transform
 * result and the transformer are handed to the holder. A non-empty list is then sorted, given
 * sub-codes, has its content items linked to list materials and gets its price-source codes, in
 * that order because each step relies on the one before.
 */
package com.drametia.mole.eqd.converter;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.CementMaterialDealer;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.MateProvider;
import com.drametia.atom.cost.business.listing.MateSource;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.MaterialPriceSrcs;
import com.drametia.atom.cost.business.project.MonFile;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.query.service.QueryServiceManager;
import com.drametia.atom.cost.business.query.service.inf.IQueryService;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.extend.costquota.CostQuotaUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.mole.eqd.exception.EqdParseException;
import com.drametia.mole.eqd.util.CodeHandler;
import com.drametia.mole.eqd.util.CodeTransformer;
import com.drametia.mole.eqd.util.ConvertProc;
import com.drametia.mole.eqd.util.EQDHolder;
import com.drametia.mole.eqd.util.TransformResult;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 总表材料数据转换类
 *
 */
public class EQDMaterialListConverter extends EQDBaseConverter {
	/**
	 * An RCJ type read as "S" is stored as "SB" by setRCJType.
	 */
	private static final String FJ08_SB = "S";
	/**
	 * Resolved against the area workbench path; if the file is absent, construction fails with
	 * EqdParseException.
	 */
	private static final String FILENAME = "SystemData/ImportEQD/MaterialCode.ini";
	private Project project;

	private CodeTransformer codeTransformer;
	/**
	 * Filled during unmarshal with raw CODE to Material pairs; linkContent looks content codes up
	 * here first, and the holder receives it afterwards.
	 */
	private TransformResult transformResult = new TransformResult();
	private MateDest mateDest;
	private IMaterialService materialService;
	/**
	 * Matches any string of two or more characters ending in '0'; getDefMateCode uses it to drop
	 * that trailing zero.
	 */
	private final static Pattern MATE_CODE_PATTERN = Pattern.compile(".+0$");
    private CodeHandler handler;

	public EQDMaterialListConverter(ConvertProc proc, EQDHolder holder) {
		super(proc, holder);
		codeTransformer = new CodeTransformer();
		File file = new File(SystemPathInfo.getAreaWorkBenchPath(), FILENAME);
		if (!file.exists()) {
			throw new EqdParseException("未找到材料编码映射文件,无法进行08清单工程导入");
		}
		codeTransformer.loadFrom(file.getPath());
	}

    private CodeHandler getHandler() {
        if (handler == null) {
            // Cached on first call, so the holder's version flag is read only once per converter.
            handler = getHolder().isXMVer() ? CodeHandler.XM : CodeHandler.FJ;
        }
        return handler;
    }

	/**
	 * Returns the price of the first model the query service finds for the transformed code, or 0
	 * when none comes back; a BusinessException is printed and leaves the list null for the
	 * emptiness check.
	 */
	private double getMaterialBasePrice(String code) {
		List<MaterialDataModel> mdmList=null;
		try {
			IQueryService queryService = QueryServiceManager.getQueryService();
			mdmList = queryService.getMaterial(codeTransformer.transform(code));
		} catch (BusinessException e) {
			e.printStackTrace();
		}
		if(CollectionUtil.isEmpty(mdmList)) {
			return 0;
		}else {
			return mdmList.get(0).getPrice();
		}		
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// The project, destination and service fields must be set before any TMATERIAL is read,
		// because setMaterialField, setMateCode and updateMateProperties read them.
		project = getHolder().getProject();
		MaterialList materialList = new MaterialList();
		project.setMaterialList(materialList);
		materialList.setOwner(project);
		mateDest = MateDestUtil.createDestFrom(project);
		materialService = ServiceFactory.createService(IMaterialService.class);

		// Holds raw CODE values, taken before shortening or lookup, so the first material with a
		// given code wins and later ones are dropped.
		Set<String> codes = new HashSet<String>();		
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if ("MONFILENAMES".equals(reader.getNodeName().toUpperCase())) {
				setMaterialMonInfo(reader, materialList);				
			} else if ("ITEMS".equals(reader.getNodeName().toUpperCase())) {
				while (reader.hasMoreChildren()) {// 材料循环完成
					reader.moveDown();
					if ("TMATERIAL".equals(reader.getNodeName().toUpperCase())) {
						Material material = new Material();						
						// The whole element, nested content items included, is read even for a
						// duplicate, which keeps the reader in step for the moveUp below.
						String code = setMaterialField(reader, material);
						if (!codes.contains(code))
						{
                            transformResult.addResult(code, material);
                            getHolder().addRGMaterial(material);								
								materialList.add(material);							
							codes.add(code);
						}
					}
					reader.moveUp();
				}
			}
			reader.moveUp();
		}
		getHolder().setTransformResult(transformResult);
		getHolder().setCodeTransformer(codeTransformer);
		// An empty list skips every post-processing step.
		if (materialList.hasChildren()) {			
			// Sorting by code without sub-code makes equal codes adjacent, which addSuffix depends
			// on.
			Collections.sort(materialList.getChildren(), materialList.getCodeNoSubCodeComparator());			
			addSuffix(materialList);			
			linkContent(materialList);
			setMaterialMonCode(materialList);
		}		
		return materialList;
	}

	/**
	 * 设置材料价的来源码
	 *
	 * @param materialList
	 */
	private void setMaterialMonCode(MaterialList materialList) {
		MaterialPriceSrcs mps = materialList.getMpriceSrcs();
		List<MonFile> monFileList = mps.getMonFileList();
		// Without price-source files no material receives a source code.
		if (CollectionUtil.isEmpty(monFileList)) {
			return;
		}
		String monCode = mps.getDefaultMonCode();
                // When no default machine-shift code is set, the default price code is used for
                // "J" materials as well.
                String jxtbCode=mps.getDefaultJxtbCode();
                if(jxtbCode==null){
                    jxtbCode=monCode;
                }
		
		for (BaseItem materialItem : materialList.getChildren()) {
			if (!(materialItem instanceof Material)) {
				continue;
			}
			Material material = (Material) materialItem;
			// Only a price-source price beyond a 0.00001 tolerance counts, so a value such as
			// 0.000005 leaves the material's code unchanged.
			if (Math.abs(material.getMonPrice()) > 0.00001) {
				if ("J".equals(material.getRCJType())) {
					material.setMonCode(jxtbCode);
				} else {
					material.setMonCode(monCode);
				}
			}
                        
		}
	}

	/**
	 * 设置计价依据文件信息
	 *
	 */
	private void setMaterialMonInfo(HierarchicalStreamReader reader, MaterialList materialList) {
		// Keeps the non-empty "name" attributes of FILENAME children, in document order.
		List<String> monfiles = new ArrayList<String>();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if ("FILENAME".equals(reader.getNodeName().toUpperCase())) {
				String monfile = getProc().readString(reader, "name");
				if(!StringUtil.isStringEmptyOrNull(monfile)) {
					monfiles.add(monfile);
				}
			}
			reader.moveUp();
		}
		// With no file names, the price sources and the project's lists stay as they were.
		if (monfiles.isEmpty()) {
			return;
		}
		
		MaterialPriceSrcs mps = materialList.getMpriceSrcs();		
		List<String>monList = new ArrayList<String>();
		List<String>jxtbList = new ArrayList<String>();	
		for (String string : monfiles) {			
			// A name containing 机械台班 counts as a machine-shift file unless it also contains
			// 不含机械台班; for example "材料价格(不含机械台班)" goes to monList.
			boolean isJxtb=string.indexOf("机械台班")>-1 && !string.contains("不含机械台班");			
			if(isJxtb) {
				jxtbList.add(string);			
			}else {
				monList.add(string);				
			}
			mps.addMonFile(string, isJxtb);
		}
		
		// Both project lists are replaced only when at least one file name was read.
		project.setMonList(monList);
		project.setJxtbList(jxtbList);
	}

	/**
	 * 连接组价中的材料与总表中的材料
	 *
	 * @param materialList
	 */
	private void linkContent(MaterialList materialList) {
		List<BaseItem> materials = materialList.getChildren();
		// The loop walks a copy of the children as they stood before linking began.
		List<BaseItem>mates = new ArrayList<BaseItem>(materials.size());
		mates.addAll(materials);
		for (BaseItem materialItem : mates) {
			if ((!(materialItem instanceof Material)) || (!materialItem.hasChildren())) {
				continue;
			}
			Material ownMate = (Material) materialItem;			
			List<BaseItem> contentItems = ownMate.getChildren();
			if(CollectionUtil.isEmpty(contentItems)) {
				continue;
			}
			for (BaseItem contentItem : contentItems) {							
				if ((!(contentItem instanceof Content))) {
					continue;
				}				
				Content content = (Content) contentItem;
				// An exact raw-code match from reading is tried first; otherwise the code is
				// shortened, mapped through lookup and searched in the list with no sub-code
				// arguments.
				Material contentMaterial = transformResult.lookupMaterial(content.getCode());
				if (contentMaterial == null) {				
					String code = lookup(getMaterialShortCode(content.getCode()));
					contentMaterial = materialList.getMaterial(code, null, null);
				}
				// If neither lookup matches, the content receives a null material.
				content.setMaterial(contentMaterial);
				// Each content is reset to uncalculated before the owner's market price is
				// recalculated.
				content.setCalced(false);
			}
			ownMate.calcMarketPrice();
		}

	}

	/**
     * 根据材料编码，获取材料的各属性信息
	 *
	 */
	private void updateMateProperties(Material material, String mateType) {
        // The type from the file is kept when the service finds no model. Otherwise non-system
        // materials take the model's type, every material takes its base price and ctype, and a
        // system material takes the model's mate number only when the names match, overriding what
        // setMateCode set.
        material.setType(mateType);
		List<MaterialDataModel> models = materialService.queryMaterialsByCode(material.getCode(), mateDest);
		if (CollectionUtil.isEmpty(models)) {
			return;
		}		
		MaterialDataModel model = models.get(0);		
		if (material.getMateSrc() != MateSource.SYSMate) {
			material.setType(model.getType());
		}	
		material.setBasePrice(model.getPrice());
		material.setCType(model.getCtype());

		if ((material.getMateSrc() == MateSource.SYSMate) && StringUtil.sameStr(material.getName(), model.getName())) 
		{
			material.setMateCode(model.getMateNumber());
		}
	}

	/**
	 * 为相同codeNoSubCode的材料项加Code编码
	 *
	 * @param materialList
	 */
	private void addSuffix(MaterialList materialList) {
		// Numbers materials that share a code in list order; for example codes A, A, B get
		// sub-codes 000, 001, 000.
		List<BaseItem> children = materialList.getChildren();
		String precode = "";
		int suffix = 0;
		for (BaseItem baseItem : children) {
			if (baseItem instanceof Material) {				
				String code = ((Material) baseItem).getCode();
				if (!code.equals(precode)) {
					suffix = 0;
				}
				String suffixCode = String.format("%03d", suffix);
				((Material) baseItem).setSubCode(suffixCode);
				suffix++;
				precode = code;
			}
		}
	}

	@Override
	public boolean canConvert(Class type) {
		return MaterialList.class.equals(type);
	}

	/**
	 * 设置材料明细项的属性值
	 *
	 */
	private String setMaterialField(HierarchicalStreamReader reader, Material material) {
		material.setName(getProc().readString(reader, "NAME"));
		material.setMonPrice(getProc().readDouble(reader, "ZHPRICE"));
		material.setMspec(getProc().readString(reader, "MSPEC"));
		material.setMarketPrice(getProc().readDouble(reader, "PRICE"));
		material.setFjCtrlPrice(getProc().readDouble(reader, "TENDERPRICE"));
		// 1 is system, 2 is project and any other value is custom.
		switch (getProc().readInt(reader, "MATESRC")) {
		case 1:
			material.setMateSrc(MateSource.SYSMate);
			break;
		case 2:
			material.setMateSrc(MateSource.ProjectMate);
			break;
		default:
			material.setMateSrc(MateSource.CustomMate);
			break;
		}
		// The provider is left unset unless the value is exactly "A" or "B".
		String mateProvider = getProc().readString(reader, "MATEPRV");
		if (mateProvider.equals("A")) {
			material.setMateProv(MateProvider.PARTY_A);
		} else if (mateProvider.equals("B")) {
			material.setMateProv(MateProvider.PARTY_B);
		}
		material.setRemark(getProc().readString(reader, "MEMO"));
		material.setMainMate(getProc().readBoolean(reader, "MAINMATE"));
		material.setCalcUnit(getProc().readString(reader, "UNIT"));
		material.setSelected(getProc().readBoolean(reader, "SELECTED"));
		// The raw code is returned for duplicate detection, while the short code drives the stored
		// code.
		String code = getProc().readString(reader, "CODE");
                String shortCode=getMaterialShortCode(code);
                String outCode = getProc().readString(reader, "OutCode");
	         // Custom materials keep the upper-cased short code. System materials always go
	         // through lookup. Project materials keep the upper-cased short code when
	         // MATE_ERP_PATTERN is configured and find() locates it anywhere in that code;
	         // otherwise they go through lookup.
	         if (material.getMateSrc() != MateSource.CustomMate) {
                if (material.getMateSrc() == MateSource.ProjectMate) {
                    String erpCodePattern=GlobalParams.getParams().getProperty("MATE_ERP_PATTERN");
                    if(StringUtil.isStringEmptyOrNull(erpCodePattern)){
                        material.setCode(lookup(shortCode));
                    }else{
                        Pattern pattern = Pattern.compile(erpCodePattern);
                        Matcher matcher = pattern.matcher(shortCode.toUpperCase());            
                        if (matcher.find()) {
                            material.setCode(shortCode.toUpperCase());
                        } else {
                            material.setCode(lookup(shortCode));
                        }
                    }
                } else {
                    material.setCode(lookup(shortCode));
                }
            } else {
                material.setCode(shortCode.toUpperCase());
            }
		
		// setMateCode runs before updateMateProperties, which may overwrite the mate code.
		setMateCode(material, outCode);		
		updateMateProperties(material, getProc().readString(reader, "MATETYPE"));
		
		setRCJType(material, shortCode, getProc().readString(reader, "RCJTYPE"));
		
		CementMaterialDealer.updateCementMateFlag(material);
		
		// Type "R" clears the price-source price, code and source.
		if (StringUtil.sameStr(material.getRCJType(), "R")) {
			material.setMonPrice(0);
			material.setMonCode(null);
			material.setSource(null);
		}
		
		if (CostQuotaUtil.isXMCostQuota(project)) {
			material.setFixRate(getProc().readDouble(reader, "XIANJIABI"));
			material.setPriceFixType(getProc().readString(reader, "XMMATETYPE"));
		}
		// SOURCE is read after the "R" reset, so a non-empty value still sets the source for "R"
		// materials; it is never applied to "CB".
		String source = getProc().readString(reader, "SOURCE");
		if (!StringUtil.isStringEmptyOrNull(source)&&!"CB".equals(material.getRCJType())) {
			material.setSource(source.trim());
		}
		// Each TCONTENTITEM under ITEMS becomes a Content child, and linkContent later connects it
		// to a list material.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if ("ITEMS".equals(reader.getNodeName().toUpperCase())) {// 解析组价明细
				while (reader.hasMoreChildren()) {
					reader.moveDown();
					if ("TCONTENTITEM".equals(reader.getNodeName().toUpperCase())) {//读取组价明细的组价内容项
						Content content = getProc().readContent(reader);
						material.add(content);
					}
					reader.moveUp();
				}
			}
			reader.moveUp();
		}
		return code;
	}

	private String getMaterialShortCode(String code) {
		return getProc().getMaterialShortCode(code);
	}

    private void setMateCode(Material material, String mateCode) {
		// Codes starting with "B" and at most four characters long are registered with the project
		// as extra numbers.
		if (mateCode.startsWith("B") && mateCode.length() <= 4) {
            MateCodeUtil.registerExtraNumber(project, mateCode);
		}

        // For the XMMATERIAL destination, codes not starting with "B" are replaced by a default
        // derived from the material code; in all other cases the given code is stored as is.
        if (MateDest.MateDB.XMMATERIAL.getKey().equals(mateDest.getSourceKey()) && !mateCode.startsWith("B")) {
            material.setMateCode(getDefMateCode(material));
        } else {
            material.setMateCode(mateCode);
        }
    }

    /**
     * Only 13- or 14-character codes ending in '0' lose that digit; for example "1234567890120"
     * becomes "123456789012", while a 15-character code is returned unchanged.
     */
    private String getDefMateCode(Material material) {
        String code = material.getCode();
        String mateCode = code;
        int length = code.length();
        if (isTargetLength(length)) {
            if (MATE_CODE_PATTERN.matcher(mateCode).matches()) {
                mateCode = mateCode.substring(0, length - 1);
            }
        } 
        return mateCode;
    }

    private boolean isTargetLength(int length) {
        if (length == 13 || length == 14) {
            return true;
        }
        return false;
    }

	private void setRCJType(Material material, String code, String type) {		
		// The stored type is upper-cased first, so "s" also ends up as "SB".
		String rcjType = type.toUpperCase();
		material.setRCJType(rcjType);
		if (FJ08_SB.equals(material.getRCJType())) {
			material.setRCJType("SB");
		}

	}
	
	private String lookup(String shortCode) {
        // The result of the handler's transfer is upper-cased, so looked-up codes always compare
        // in upper case.
        return getHandler().transfer(shortCode, codeTransformer).toUpperCase();
	}
}
