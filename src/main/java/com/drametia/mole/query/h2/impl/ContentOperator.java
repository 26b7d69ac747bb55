/*
 * Reads quota content rows and group content rows as beans. Quota quantities are stored as text,
 * decrypted with the quota code as key and then parsed into numbers. If decryption fails the
 * stored text is used as it is, and text that is not a number becomes 0.
 */
package com.drametia.mole.query.h2.impl;

import com.drametia.atom.service.inf.IContentService;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.GJContentDataModel;
import com.drametia.sec.aes.cipher.AESUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.security.GeneralSecurityException;
import java.util.List;

import javax.crypto.IllegalBlockSizeException;

public class ContentOperator extends CommonOperator implements IContentService {

    /**
     * The spec argument is not used. Columns are aliased so the bean handler fills materialCode,
     * strQty, rcjtcode and nCalcPercent, and rows keep their Sequence order.
     */
    public List<ContentDataModel> queryContents(String spec, String quotaCode) {
        String sql = "select mno as materialCode,qty as strQty,rcjtcode,notcountpercent as nCalcPercent from QContent where No=? order by Sequence asc";
        List<ContentDataModel> result = queryList(ContentDataModel.class, sql, quotaCode);
        decryptContentQty(result, quotaCode);
        return result;
    }

    /**
     * 解密定额含量数量
     * 
     * @param contents
     *            含量列表
     * @param quotaCode
     *            定额编号
     */
    private void decryptContentQty(List<ContentDataModel> contents, String quotaCode) {
        // A null or empty list is left alone; a row with empty stored text gets a quantity of 0
        // without a decryption attempt.
        if (CollectionUtil.isEmpty(contents)) {
            return;
        }
        for (ContentDataModel contentDataModel : contents) {
            String encryptQty = contentDataModel.getStrQty();
            if (StringUtil.isStringEmptyOrNull(encryptQty)) {
                contentDataModel.setQty(0d);
                continue;
            }
            // The raw text is kept so that any exception from decrypt, whatever its type, can
            // restore it; a stored plain number such as 2.5 still ends as 2.5 if decryption
            // throws.
            String tempQty = contentDataModel.getStrQty();
            try {
                encryptQty = AESUtils.decrypt(encryptQty, quotaCode);
            } catch (IllegalBlockSizeException e) {
                // 数据不标准，直接采用原文
                encryptQty = tempQty;
            } catch (GeneralSecurityException e) { // 密码出错
                // 保留原文本
                encryptQty = tempQty;
            } catch (Exception e) {
                encryptQty = tempQty;
            }
            // This 0 remains whenever the text does not parse, for example an empty decryption
            // result.
            Double qyt = 0d;
            try {
                qyt = Double.valueOf(encryptQty);
            } catch (NumberFormatException e) {
                // 非数字时数量取0
            }

            contentDataModel.setQty(qyt);
        }
    }

    @Override
    public DBSwitcher getSwithcer() {
        return DBSwitcher.QUOTA;
    }

    /**
     * The spce argument is not used, and no is aliased to gCode so the bean handler can fill it.
     */
    public List<GJContentDataModel> queryGJContents(String spce, String gjGrpCode) {
        String sql = "select no as gCode, mno,name,unit,qty from GJContent where no=? order by no asc";
        return queryList(GJContentDataModel.class, sql, gjGrpCode);
    }

}
