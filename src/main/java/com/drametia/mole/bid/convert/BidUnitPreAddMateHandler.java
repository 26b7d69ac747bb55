/*
 * Overrides material lookup and selection steps of MateApplyRangeFirstHandler. getMateXMType and
 * hasSubMate both search materialService first with MateDestUtil.current('S'). They fall back to
 * the query service's getMaterial only when that search returns nothing. A BusinessException is
 * printed, and the method then returns null or false. selectMate keeps the last candidate when an
 * ISelectMaterial service exists and removes the range of every other candidate.
 */
package com.drametia.mole.bid.convert;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.exception.BusinessException;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.IPriceFileSettingSupport;
import com.drametia.atom.cost.business.query.service.QueryServiceManager;
import com.drametia.atom.cost.business.query.service.inf.IQueryService;
import com.drametia.atom.cost.business.util.ISelectMaterial;
import com.drametia.atom.cost.business.util.MateApplyRangeFirstHandler;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

/**
 * 单位预人材机新增处理类
 */
public class BidUnitPreAddMateHandler extends MateApplyRangeFirstHandler {
    public BidUnitPreAddMateHandler(String code, String rcjType, IPriceFileSettingSupport priceSupport,
                                    MaterialList materialList) {
        super(code, rcjType, priceSupport, materialList);
    }

    /**
     * Appends the found models to the caller's mdmList. When the list is non-empty, it returns the
     * type of its first entry and overwrites the inherited code field with that entry's number.
     * Otherwise it returns null and leaves code unchanged.
     */
    protected String getMateXMType(List<MaterialDataModel> mdmList, String searchCode) {
        String mateXMType = null;
        try {
            IQueryService queryService = QueryServiceManager.getQueryService();
            // 默认情况下，从概算查询对应的类型
            List<MaterialDataModel> mates = this.materialService.queryMaterialsByMateCode(searchCode,
                    MateDestUtil.current('S'));
            if (!CollectionUtil.isEmpty(mates)) {
                mdmList.addAll(mates);
            } else {
                // 概算没查到，从一级库查询
                List<MaterialDataModel> mateModel = queryService.getMaterial(searchCode);
                if (!CollectionUtil.isEmpty(mateModel)) {
                    mdmList.addAll(mateModel);
                }
            }
            // The check covers the whole of mdmList, so entries the caller had already placed
            // there also count, and index 0 may be one of them.
            if (!CollectionUtil.isEmpty(mdmList)) {
                mateXMType = getMateXMType(queryService, mdmList.get(0));
                code = mdmList.get(0).getNumber();
            }
        } catch (BusinessException e) {
            e.printStackTrace();
        }
        return mateXMType;
    }

    /**
     * 单位预人材机不处理最优人材机选择等业务，存在选择服务时直接选择列表最后一个
     */
    @Override
    protected Material selectMate(List<Material> materials, String idPath) {
        // Without the service, the choice falls to the inherited getSimalarMate. With it, the list
        // must be non-empty, because its last element is taken.
        ISelectMaterial service = ServiceFactory.createService(ISelectMaterial.class);
        if (service == null) {
            return getSimalarMate(materials);
        } else {
            Material selectMate = materials.get(materials.size() - 1);
            // The comparison is by identity, so only the chosen object is spared, and removeRange
            // drops each other candidate's range for idPath.
            for (Material material : materials) {
                if (material == selectMate) {
                    continue;
                }
                removeRange(material, idPath);
            }
            return selectMate;
        }
    }

    /**
     * Empty override: no content is built for the material here.
     */
    @Override
    protected void createMateContent(Material mate, ContentDataModel cdm, List<MaterialDataModel> mdmList) {
    }

    @Override
    public boolean hasSubMate(String mateCode) {
        try {
            IQueryService queryService = QueryServiceManager.getQueryService();
            List<MaterialDataModel> mates = this.materialService.queryMaterialsByMateCode(mateCode,
                    MateDestUtil.current('S'));
            if (CollectionUtil.isEmpty(mates)) {
                mates = queryService.getMaterial(mateCode);
            }

            if (CollectionUtil.isEmpty(mates)) {
                return false;
            }

            // Only the first match's RCJ type decides the result: "CB" or "CS" returns true. No
            // match, or a BusinessException, returns false.
            String rcjType = mates.get(0).getRCJType();
            if (StringUtil.sameStr("CB", rcjType) || StringUtil.sameStr("CS", rcjType)) {
                return true;
            } else {
                return false;
            }
        } catch (BusinessException e) {
            e.printStackTrace();
        }
        return false;
    }
}
