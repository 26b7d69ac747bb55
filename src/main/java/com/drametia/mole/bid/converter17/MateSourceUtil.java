/*
 * Builds a material's price code from its price source text, its cost quota name and its pricing
 * flags. During class initialisation, the district name-to-code table is loaded from an XML file
 * in the system data directory through an XStream set up with MateSourceConverter. getPriceCode
 * splits the source into district and period, or treats it as a machinery source. It maps each
 * part to a code and concatenates them with brand, supplier, type, source and feature codes. A
 * missing district or period yields an empty code.
 */
package com.drametia.mole.bid.converter17;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.bid.basic.BidbasicPlugin;
import com.drametia.support.tools.DateUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

public class MateSourceUtil
{
    private static String FILE_NAME = "价格编码.xml";
    /**
     * This is computed during class initialisation, so the system data path must be available by
     * then.
     */
    private static String filePath = (SystemPathInfo.getSystemDataFilePath() + FILE_NAME);// 系统数据目录下的文件

    private static XStream xs;
    private static CompositeClassLoader classLoader;
    private static DistrictCodeList distCodeList;
    private static List<DistrictCode> distCodes;

    // 来源中含有“机械台班”的视为机械台班
    private static String JXTB = "机械台班";
    private static String JXTB_DIST_CODE = "0001";
    /**
     * This holds the last district found by mapDistCode, kept as a one-entry cache.
     */
    private static DistrictCode districtCode;

    /**
     * If reading throws IOException or the file does not hold a list, distCodeList stays null.
     */
    static
    {
        initXStream();
        try
        {
            Object object = loadFromXml(xs, filePath);
            if (object instanceof List<?>)
            {
                distCodeList = new DistrictCodeList();
                distCodes = (List<DistrictCode>) object;
                distCodeList.setDistCodes(distCodes);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private static void initXStream()
    {
        xs = new XStream();
        classLoader = new CompositeClassLoader();
        classLoader.add(BidbasicPlugin.class.getClassLoader());
        xs.setClassLoader(classLoader);
        xs.setMode(XStream.NO_REFERENCES);// 没有任何引用
        // Only DistrictCode is allowed for deserialization, and the converter registered next
        // builds it from attributes.
        xs.allowTypes(new Class[] { DistrictCode.class });
        xs.registerConverter(new MateSourceConverter());
    }

    @SuppressWarnings("resource")
    private static Object loadFromXml(XStream xs, String filePath) throws IOException
    {
        Reader reader = null;
        try
        {
            // The alias maps District elements to DistrictCode. The reader is passed to
            // IOUtil.close in the finally block whether or not parsing succeeds.
            xs.alias("District", DistrictCode.class);
            InputStreamReader inputReader = new InputStreamReader(new FileInputStream(filePath), "UTF-8");// 从文件输入再转换到字符输入
            reader = new BufferedReader(inputReader);
            return xs.fromXML(reader);
        }
        finally
        {
            IOUtil.close(reader);
        }
    }

    public static String getPriceCode(Material mate, String costQuotaName)
    {
        // 数据来源
        String mateSource = mate.getSource();

        // 来源为空时返回空编码
        if (StringUtil.isStringEmptyOrNull(mateSource))
        {
            return "";
        }
        // 地区编码
        String distCode = "0000";
        // 日期编码
        String dateCode = "000000";
        // 品牌编码
        String brandCode = mapBrandCode();
        // 供应商编码
        String supplierCode = mapSupplierCode();
        // 材料类型编码
        String mateTypeCode = mapMateTypeCode(costQuotaName);
        // 材料来源编码
        String mateSourceCode = mapMateSourceCode(mate);
        // 材料特征编码
        String mateFeatureCode = mapMateFeatureCode(mate);

        // A source containing 机械台班 skips the name and period split and always uses district 0001.
        if (mateSource.indexOf(JXTB) < 0)
        {//不是机械台班
            // 数据格式 {地区名称} {yyyy年m月}
            String[] source = mateSource.trim().split(" ");
            // Only a source of exactly two space-separated parts is mapped. Otherwise both codes
            // keep their zero defaults, and the check below returns an empty code.
            if (source.length == 2)
            {
                distCode = mapDistCode(source[0]);
                dateCode = mapDateCode(source[1]);
            }
        }
        else
        {//是机械台班
            distCode = getJXTB_DIST_CODE();
            dateCode = mapJXTBDateCode(mateSource);
        }

        // Machinery sources always have district 0001, so for them only an empty period reaches
        // this return.
        if ("0000".equals(distCode) || "".equals(distCode) || "000000".equals(dateCode) || "".equals(dateCode))
        {
            return "";
        }

        // The fixed tail is brand 0000, supplier 0000, one type digit, one source digit and
        // feature 00.
        return distCode + dateCode + brandCode + supplierCode + mateTypeCode + mateSourceCode + mateFeatureCode;
    }

    /**
     * 获取机械台班的地区编码
     */
    private static String getJXTB_DIST_CODE()
    {
        return JXTB_DIST_CODE;
    }

    /**
     * 从机械台班来源中解析年份与期数
     */
    private static String mapJXTBDateCode(String mateSource)
    {
        // Sources shorter than 13 characters give an empty period, which makes getPriceCode return
        // an empty code.
        if (mateSource.length() < 13)
        {
            return "";
        }
        // 取第3位到“年”之前的年份
        String year = mateSource.substring(2, mateSource.indexOf("年"));
        // 取第7位的期数
        String season = mateSource.substring(6, 7);

        // The digit at index 6 picks the suffix: 1 gives 2000, 2 gives 3000, 3 gives 4000, 4 gives
        // 5000, and any other digit gives 2000. Period 3 yields the year followed by 4000. A
        // non-digit there makes parseInt throw NumberFormatException.
        int seasonInt = Integer.parseInt(season);
        switch (seasonInt)
        {
            case 1:
                return year + "2000";
            case 2:
                return year + "3000";
            case 3:
                return year + "4000";
            case 4:
                return year + "5000";
            default:
                return year + "2000";
        }
    }

    private static String mapMateFeatureCode(Material mate)
    {
        // 暂不解析
        return "00";
    }

    /**
     * 通过材料价格来源决定编码的结果
     * 
     * @return 来源编码规则
     */
    private static String mapMateSourceCode(Material mate)
    {/*
      * 材料来源：来源编码,规则
      * 1 计价引用市场价,市场价不为空。
      * 2 计价重新选价,市场价不为空。
      */
     //市场价不为空，并且未勾选手工填写市场价。
        if (StringUtil.isStringEmptyOrNull(mate.getMonName()) == false && mate.isPriceModified() == false)
        {
            return "1";
        }
        else
        {
            return "2";
        }
    }

    /**
     * 由定额或是清单得到的材料类型
     */
    private static String mapMateTypeCode(String costQuotaName)
    {/*
      * 材料类型编号1商品混凝土 编号0普通混凝土
      * 判定引用定额子目出现08或13为商品混凝土。
      */
        if (costQuotaName == null)
        {
            return "0";
        }
        if (costQuotaName.indexOf("08") < 0 && costQuotaName.indexOf("13") < 0)
        {
            return "0";
        }
        else
        {
            return "1";
        }
    }

    /**
     * 供应商编码
     * 
     * @return，暂在为定
     */
    private static String mapSupplierCode()
    {
        return "0000";
    }

    /**
     * 品牌编码
     * 
     * @return，暂在为定
     */
    private static String mapBrandCode()
    {
        return "0000";
    }

    /**
     * 通过市场期数得到期数编码
     * 
     * @param date 市场期数
     * @return 期数编码
     */
    private static String mapDateCode(String date)
    {
        // A value rejected by DateUtil.validDateValue gives an empty period and so an empty price
        // code.
        if (DateUtil.validDateValue(date) == false)
        {
            return "";
        }
        if (date.length() >= 7)
        {
            // The two characters at index 2 and 3 are the year, and the text from index 5 up to 月
            // is the month. The month is padded to two digits and followed by 00, so a month of 3
            // becomes 03 and the code has six characters.
            String year = date.substring(2, 4);
            String day = date.substring(5, date.indexOf("月"));
            // 期数补足两位
            String dateCode = year + StringUtil.fillLeftString(day, '0', 2) + "00";
            return dateCode;
        }
        return "";

    }

    /**
     * 获取地区编码
     * 
     * @param distSource 地区名称
     * @return 编号，文件中获取转换
     */
    private static String mapDistCode(String distSource)
    {
        // A source naming the cached district skips the list scan. A miss replaces the cache with
        // null and returns an empty code.
        if (districtCode != null && distSource.equals(districtCode.getName()))
        {
            return districtCode.getCode();
        }
        districtCode = distCodeList.getCodeByDistName(distSource);
        if (districtCode != null)
        {
            return districtCode.getCode();
        }
        return "";

    }
}
