/*
 * Resolves a material's codes from a raw code string and a lookup in the material library picked
 * by the project's destination setting. A value containing an underscore is handed to splitCode.
 * Any other value is split by position into a base code and a three-character sub-item. On a hit
 * the material's code becomes the first result's number and true is returned. On a miss the code
 * becomes the zero-padded index prefixed to the raw value and false is returned.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.cost.business.util.MateDestUtil;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;

import java.util.List;

public class CodeSplitUtil
{

    /**
     * 根据17的材料进行拆分编码、查找本地库
     */
    public static boolean setMaterialCode(Material material, int index, String value, Project project)
    {
        if (StringUtil.isEmpty(value))
        {
            return false;
        }
        MateDest dest = MateDestUtil.getMateDestFrom(project);
        if (dest == null)
        {
            // A project without its own destination uses the default one, so every later query
            // gets a destination.
            dest = MateDest.defaultDest();
        }
        if (value.indexOf("_") != -1)
        {
            return splitCode(material, value, dest, index);
        }
        String mateCode = null;
        String subCode = null;
        // Only values longer than three characters get a candidate sub-item: ABC123456 gives
        // sub-item 456 and base code ABC123. If the last three characters are not numeric, the
        // whole value is the base code.
        if (value.length() > 3)
        {
            subCode = value.substring(value.length() - 3);
        }
        // 子目不可以含有字母
        if (NumberUtil.isDouble(subCode) == false)
        {
            subCode = null;
            mateCode = value;
        }
        else
        {
            mateCode = value.substring(0, value.length() - 3);
        }

        IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
        List<MaterialDataModel> list = materialService.queryMaterialsByMateCode(mateCode, dest);
        if (CollectionUtil.isEmpty(list) == false)
        {
            material.setMateCode(mateCode);
            material.setSubCode(subCode);
            material.setCode(list.get(0).getNumber());
            return true;
        }
        else
        {//使用整code进行查询
            // The split base code was not found, so the unsplit value is tried as a code. On
            // success the sub-item is not set and keeps whatever the material already held.
            materialService = ServiceFactory.createService(IMaterialService.class);
            list = materialService.queryMaterialsByMateCode(value, dest);
            if (CollectionUtil.isEmpty(list) == false)
            {
                material.setMateCode(value);
                material.setCode(list.get(0).getNumber());
                return true;
            }
        }
        // Neither lookup matched. With index 7 the code becomes 0007 followed by the raw value,
        // while the split base code is still stored.
        String count = StringUtil.fillLeftString(String.valueOf(index), '0', 4);
        material.setMateCode(mateCode);
        material.setCode(count + value);
        return false;
    }

    /**
     * 包含分隔符的分隔处理
     */
    private static boolean splitCode(Material material, String value, MateDest dest, int index)
    {
        // With more than two parts, the whole value is the base code. With two parts the second
        // must be numeric to become a sub-item, so X_01 gives base X while X_AB stays whole. A
        // value that splits into one part, such as one ending in an underscore, sets nothing here,
        // and the material's existing base code is what gets queried.
        String[] values = value.split("_");
        if (values.length > 2)
        {
            material.setMateCode(value);
        }
        else if (values.length == 2)
        {//子目、完全的code
            if (NumberUtil.isDouble(values[1]) == false)
            {
                material.setMateCode(value);
            }
            else
            {
                material.setMateCode(values[0]);
                String subCode = MateCodeUtil.formateSubCode(values[1]);
                material.setSubCode(subCode);
            }
        }
        String mateCode = material.getMateCode();
        IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
        List<MaterialDataModel> list = materialService.queryMaterialsByMateCode(mateCode, dest);
        if (CollectionUtil.isEmpty(list) == false)
        {
            material.setCode(list.get(0).getNumber());
            return true;
        }
        else
        {
            String count = StringUtil.fillLeftString(String.valueOf(index), '0', 4);
            material.setCode(count + value);
        }
        return false;
    }

}
