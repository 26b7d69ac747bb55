/*
 * Runs three independent steps on a project for file version 2.2. It strips a trailing '0' from
 * material library numbers, but only for projects using the XMMATERIAL library and only where both
 * code and mateCode have 13 or 14 characters. It sets default values for two overhead parameters
 * when either is empty. It rewrites one phrase in the fall-effect options of AZ12 quotas.
 */
package com.drametia.mole.project.version.impl;

import com.drametia.atom.core.costintf.IProjectParam;
import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.listing.Quota;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.cost.business.util.TypeCastUtil;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.mole.project.version.inf.AbstractUpdater;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *@类功能说明: 对于该版本，重点是更新工料库的工料编号问题
 */
public class FileV2_2Updater extends AbstractUpdater {

    private static final String VERSION = "2.2";
    /**
     * BEFORE is replaced by AFTER in the fall-effect options of quotas whose definition equals
     * AZ12.
     */
    private static final String AZ12              = "AZ12";
    private static final String BEFORE            = "给排水、采暖、燃气工程3.6m以上超高:";
    private static final String AFTER             = "给排水、采暖、燃气工程3.3m以上超高:";

    /**
     * With matches(), this accepts at least one character followed by a final '0'.
     */
    private static final Pattern MATE_CODE_PATTERN = Pattern.compile(".+0$");

    public FileV2_2Updater() {
        super(VERSION);
    }

    /**
     * 更新工程文件内容
     *
     * @param project     更新的工程对象
     * @param withProcess 是否更新的同时返回进度事件
     */
    @Override
    public void updateProject(Project project, boolean withProcess) {
        // 1.处理材机的code消除末尾的0问题
        updateMateCodes(project);

        // 2.增加参数内容(给排水、采暖、燃气工程计取超高规则)
        adjustJGParameter(project);

        reviseFallEffect(project);

    }

    /**
     * 增加参数内容(给排水、采暖、燃气工程计取超高规则)
     *
     * @param project
     */
    private void adjustJGParameter(Project project) {
        IProjectParam param = project.getProjectParam();
        String bcpPriceIncludeJG = param.getStringParam("bcpPriceIncludeJG");
        String bcpContentSumIfJG = param.getStringParam("bcpContentSumIfJG");
        // If either value is empty, both are reset, so an existing value of the other parameter is
        // overwritten too.
        if (StringUtil.hasEmpty(new String[]{bcpPriceIncludeJG, bcpContentSumIfJG})) {
            param.setBoolParam("bcpPriceIncludeJG", true);
            param.setBoolParam("bcpContentSumIfJG", false);
        }
    }

    /**
     * 国标0结尾的去除
     * @param project
     */
    private void updateMateCodes(Project project) {
        MateDest dest = MateDestUtil.getMateDestFrom(project);
        // Only projects whose material source is XMMATERIAL are changed; dest must not be null.
        if(!MateDest.MateDB.XMMATERIAL.getKey().equals(dest.getSourceKey())){
            return;
        }

        MaterialList list = project.getMaterialList();
        if (list == null || !list.hasChildren()) {
            return;
        }

        List<BaseItem> children = list.getChildren();
        for (BaseItem child : children) {
            if (!(child instanceof Material)) {
                continue;
            }
            Material material = (Material) child;
            updateMateCode(material);
        }
    }

    /**
     * 更新项目中关于对应的工料，只处理结尾都是0的case
     * @param material
     */
    private void updateMateCode(Material material) {
        String code = material.getCode();
        String mateCode = material.getMateCode();

        // code and mateCode must not be null, because their lengths are read before any check.
        int length = code.length();
        int mateCodeLength = mateCode.length();
        if (!isTargetLength(length)) {
            return;
        }

        if (!isTargetLength(mateCodeLength)) {
            return;
        }

        // Example: a 14-character mateCode ending in '0' becomes 13 characters, provided the
        // material's code also has 13 or 14 characters.
        Matcher matcher = MATE_CODE_PATTERN.matcher(mateCode);
        if (!matcher.matches()) {
            return;
        }

        // 去除末尾的0
        mateCode = mateCode.substring(0, mateCodeLength - 1);
        material.setMateCode(mateCode);

    }

    private boolean isTargetLength(int length) {
        if (length == 13 || length == 14) {
            return true;
        }
        return false;
    }


    /**
     * 修改AZ12定额降效规则中的工日降效说明，默认是空就不用处理
     *
     * 给排水、采暖、燃气工程3.6m以上超高
     * 改为给排水、采暖、燃气工程3.3m以上超高
     * @param project
     */
    private void reviseFallEffect(Project project) {
        Class[] types = new Class[]{Quota.class};
        List<Quota> quotas = TypeCastUtil.filterAndCastToType(project.getChildItemByClass(types, types), Quota.class);
        if (CollectionUtil.isEmpty(quotas)) {
            return;
        }

        for (Quota quota : quotas) {
            // The quota definition is compared without regard to case, so "az12" matches too.
            if(!AZ12.equalsIgnoreCase(quota.getQuotaDef())){
                continue;
            }

            String options = quota.getFallEffectOptions();
            if(StringUtil.isStringEmptyOrNull(options)){
                continue;
            }
            // String.replace changes every occurrence of BEFORE in the options.
            quota.setFallEffectOptions(options.replace(BEFORE, AFTER));
        }
    }


}
