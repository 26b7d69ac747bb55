/*
 * Finds or adds, in a material list, the material for one library number at one place of the
 * project, and records that place in the material's apply ranges. createMaterial looks the number
 * up in the library, filling the model list and the price-difference type. It then chooses among
 * existing materials of that code or builds a new one with its mix parts. The IMaterialService is
 * obtained once in the constructor; without one, no library data is read.
 */
package com.drametia.atom.cost.business.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.core.costintf.IBaseItem;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Content;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.query.service.QueryServiceManager;
import com.drametia.atom.cost.business.query.service.inf.IQueryService;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a material of a library number to a material list for one place of the project (a unit
 * project with its own price files). Materials of one number can have different prices per place;
 * the one whose price range already covers the place is taken first.
 */
public class MateApplyRangeFirstHandler {

	protected String code;

	/**
	 * Type given to new materials. When null, the library entry's type applies and getSimalarMate
	 * accepts any type.
	 */
	protected String rcjType;

	protected IPriceFileSettingSupport priceSupport;

	protected MaterialList materialList;

	protected IMaterialService materialService;

	public MateApplyRangeFirstHandler(String code, String rcjType, IPriceFileSettingSupport priceSupport,
			MaterialList materialList) {
		this.code = code;
		this.rcjType = rcjType;
		this.priceSupport = priceSupport;
		this.materialList = materialList;
		// Null when no material service is registered; every lookup then finds nothing.
		this.materialService = ServiceFactory.createService(IMaterialService.class);
	}

	public String getCode() {
		return code;
	}

	/** The place the material is added for: the price id path of the unit project. */
	protected String getIdPath() {
		// Anything that is neither a unit project nor another item gives null, and then no
		// existing range can match in selectMate.
		if (priceSupport instanceof UnitProject) {
			return ((UnitProject) priceSupport).getMonIDPath();
		}
		if (priceSupport instanceof IBaseItem) {
			return String.valueOf(((IBaseItem) priceSupport).getId());
		}
		return null;
	}

	/**
	 * The material for the number at the place: an existing one (chosen by selectMate when
	 * several exist) or a new one made from the library entry; the place joins its price range.
	 */
	public Material createMaterial() {
		List<MaterialDataModel> mdmList = new ArrayList<MaterialDataModel>();
		// The library is queried before existing materials are checked, so the lookup runs even
		// when an existing material is reused.
		String xmType = getMateXMType(mdmList, code);
		String idPath = getIdPath();
		List<Material> sameCode = materialList.searchSameCodeMateList(code);
		Material material;
		// Two or more materials of the code need a choice, and exactly one is reused as it is.
		// With none, a new material is built with its library parts.
		if (sameCode.size() > 1) {
			material = selectMate(sameCode, idPath);
		} else if (sameCode.size() == 1) {
			material = sameCode.get(0);
		} else {
			material = newMaterial(mdmList, xmType);
			materialList.addMate(material);
			// Only the first library entry's parts are added.
			if (!mdmList.isEmpty() && mdmList.get(0).getContentDataModelList() != null) {
				for (ContentDataModel cdm : mdmList.get(0).getContentDataModelList()) {
					createMateContent(material, cdm, mdmList);
				}
			}
		}
		// Runs for reused and new materials alike, so the place joins whichever material was
		// chosen.
		material.addApplyRange(idPath);
		return material;
	}

	private Material newMaterial(List<MaterialDataModel> mdmList, String xmType) {
		Material material = new Material();
		material.setCode(code);
		material.setRCJType(rcjType);
		material.setXmCompareType(xmType);
		// Without library data, the material carries only its code, type, price-difference type
		// and sub-code.
		if (!mdmList.isEmpty()) {
			MaterialDataModel model = mdmList.get(0);
			material.setMateCode(model.getMateNumber());
			material.setName(model.getName());
			material.setMspec(model.getSpec());
			material.setCalcUnit(model.getUnit());
			material.setType(model.getType());
			material.setCType(model.getCtype());
			// The library price becomes both the market price and the base price.
			material.setMarketPrice(model.getPrice());
			material.setBasePrice(model.getPrice());
			if (rcjType == null) {
				material.setRCJType(model.getRCJType());
			}
		}
		// The sub-code comes from the list, which tells materials of one code apart.
		material.setSubCode(materialList.genSubCode(code));
		return material;
	}

	/** Looks the number up in the material library in use and fills mdmList; gives the price-difference type. */
	protected String getMateXMType(List<MaterialDataModel> mdmList, String searchCode) {
		if (materialService == null) {
			return null;
		}
		List<MaterialDataModel> mates = materialService.queryMaterialsByCode(searchCode, MateDestUtil.current('A'));
		if (mates == null || mates.isEmpty()) {
			return null;
		}
		mdmList.addAll(mates);
		// If the base-library lookup fails, the type falls back to the entry's own type.
		try {
			return getMateXMType(QueryServiceManager.getQueryService(), mates.get(0));
		} catch (BusinessException e) {
			return mates.get(0).getType();
		}
	}

	/** The price-difference type of a library entry, as the base library gives it for its number. */
	protected String getMateXMType(IQueryService queryService, MaterialDataModel model) throws BusinessException {
		// The plain number is used only when the entry has no mate number.
		String number = model.getMateNumber() != null ? model.getMateNumber() : model.getNumber();
		List<MaterialDataModel> base = queryService.getMaterial(number);
		// The base entry's type wins when present; otherwise the entry's own type is kept.
		if (base != null && !base.isEmpty() && base.get(0).getType() != null) {
			return base.get(0).getType();
		}
		return model.getType();
	}

	/** Among materials of one number: the one whose price range covers the place, else the selection service's, else a similar one. */
	protected Material selectMate(List<Material> materials, String idPath) {
		// A material whose ranges already contain the place is taken first, so the place keeps the
		// material it already uses.
		for (Material material : materials) {
			if (idPath != null && material.getApplyRanges().contains(idPath)) {
				return material;
			}
		}
		ISelectMaterial service = ServiceFactory.createService(ISelectMaterial.class);
		Material selected = service == null ? null : service.selectMaterial(materials, idPath);
		// Without a registered selection service, or when it returns null, a material of the same
		// type is taken.
		return selected != null ? selected : getSimalarMate(materials);
	}

	/** The first material of the handler's type (any type when none is given). */
	protected Material getSimalarMate(List<Material> materials) {
		for (Material material : materials) {
			if (rcjType == null || rcjType.equals(material.getRCJType())) {
				return material;
			}
		}
		// When no material has the type, the first one is used; selectMate only calls this with
		// two or more materials.
		return materials.get(0);
	}

	protected void removeRange(Material material, String idPath) {
		material.getApplyRanges().remove(idPath);
	}

	/** Adds one part of a mix from the library: the part's material (found or added) and its quantity. */
	protected void createMateContent(Material mate, ContentDataModel cdm, List<MaterialDataModel> mdmList) {
		String partCode = cdm.getMaterialCode();
		// The first existing material of the part's code is reused; otherwise a bare material with
		// only the library's codes and type is added.
		List<Material> parts = materialList.searchSameCodeMateList(partCode);
		Material part;
		if (parts.isEmpty()) {
			part = new Material();
			part.setCode(partCode);
			part.setMateCode(cdm.getMateMaterialCode());
			part.setRCJType(cdm.getRcjtCode());
			part.setSubCode(materialList.genSubCode(partCode));
			materialList.addMate(part);
		} else {
			part = parts.get(0);
		}
		Content content = new Content();
		mate.add(content);
		content.setMaterial(part);
		content.setCalcPercent(cdm.isCalcPercent());
		// A missing part quantity is written as "0"; otherwise the number, as text, becomes the
		// content's quantity expression.
		content.setQtyExpr(cdm.getQty() == null ? "0" : String.valueOf(cdm.getQty()));
	}

	/** Whether the library entry of the number is a mix (it has parts). */
	public boolean hasSubMate(String mateCode) {
		if (materialService == null) {
			return false;
		}
		List<MaterialDataModel> mates = materialService.queryMaterialsByCode(mateCode, MateDestUtil.current('A'));
		// True only when the first library entry has a non-empty part list; without a material
		// service the result is false.
		return mates != null && !mates.isEmpty() && mates.get(0).getContentDataModelList() != null
				&& !mates.get(0).getContentDataModelList().isEmpty();
	}
}
