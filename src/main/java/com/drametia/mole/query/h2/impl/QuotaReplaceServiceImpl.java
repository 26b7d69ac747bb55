/*
 * Serves quota replacement schemes, each stored in its own H2 database file named by a scheme key.
 * Every public query first calls checkNconnect, which resolves the key to a file, caches that file
 * and stores a ConnectionManager connection in the inherited connection field. The queries and
 * updates that follow run against that scheme, so a call must connect before it queries. If the
 * key cannot be resolved or connected, lookups return null and saves return false instead of
 * throwing. In schemes whose key lacks "17", replacement quota numbers are decrypted using the
 * source quota number.
 */
package com.drametia.mole.query.h2.impl;

import com.drametia.atom.service.inf.IQuotaReplaceService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.listing.model.FalleffectReplaceModel;
import com.drametia.atom.transfer.listing.model.QuotaReplaceModel;
import com.drametia.atom.transfer.listing.model.SectionReplaceModel;
import com.drametia.mole.query.comm.ConnectionManager;
import com.drametia.sec.aes.cipher.AESUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuotaReplaceServiceImpl extends CommonOperator
                                     implements IQuotaReplaceService {
    private static final String h2subfix = ".h2.db";
    /**
     * Columns are aliased to the lower-case names of the model properties.
     */
    private static final String QUERY_QUOTA_SQL = "SELECT QNO as qno,NQNO as nqno,REMARK as remark,SPEC as spec,NSPEC as nspec,COEF as coef FROM QUOTA WHERE QNO = ? AND SPEC = ?";
    private static final String QUERY_DESC = "SELECT CONTENT FROM DESC";
    private static final String QUERY_SECTION = "SELECT ID as id,SPEC as spec,CHAPTER as chapter,NCHAPTER as nchapter FROM SECTION";
    private static final String QUERY_FALLEFFECT = "SELECT ID as id,OPTION as option,NOPTION as noption,REMARK as remark FROM FALLEFFECT";
    private static final String SAVE_QUOTA = "INSERT INTO QUOTA (QNO , NQNO , SPEC , NSPEC , REMARK, COEF) VALUES (?,?,?,?,?,?)";
    private static final String SAVE_DESC = "INSERT INTO DESC(CONTENT) VALUES(?)";
    /**
     * Only files that exist are cached, so a key whose file is missing is looked up again on the
     * next call.
     */
    private Map<String, File> dbKeyMap = new HashMap<>();
    private ConnectionManager manager = new ConnectionManager();

    @SuppressWarnings("resource")
    private boolean connect(String dbkey, boolean writeable) {
        File dbFile = dbKeyMap.get(dbkey);
        if (dbFile == null) {
            dbFile = getDBFile(dbkey);
            if (dbFile != null)
                dbKeyMap.put(dbkey, dbFile);
        }
        if (dbFile == null)
            return false;
        // Replaces whatever connection a previous scheme left in the shared field.
        this.connection = manager.getUrlConnection(dbkey, dbFile, writeable);
        if (connection != null)
            return true;
        return false;
    }

    private File getDBFile(String dbkey) {
        if (StringUtil.isStringEmptyOrNull(dbkey))
            return null;
        String dbPath = getDBpath(dbkey);
        File db = new File(dbPath);
        if (db.exists())
            return db;
        return null;
    }

    private String getDBpath(String dbKey) {
        // Keys starting with the system-scheme prefix resolve under the system scheme folder and
        // all others under the user folder. The path is the folder, then the key, then ".h2.db".
        if (dbKey.startsWith("系统方案")) {
            return new StringBuilder(String.valueOf(SystemPathInfo.getQuotaReplaceSchemeFolder())).append(dbKey).append(h2subfix)
                    .toString();
        } else
            return new StringBuilder(String.valueOf(SystemPathInfo.getUserQuotaReplaceSchemeFolder())).append(dbKey).append(h2subfix)
                    .toString();
    }

    @Override
    public List<QuotaReplaceModel> findReplaceModel(String qno, String spec, String scheme, boolean isSys) {
        if (StringUtil.hasEmpty(qno, spec))
            return null;
        // System schemes are opened with writeable false and user schemes with writeable true.
        if (!checkNconnect(scheme, !isSys))
            return null;
        List<QuotaReplaceModel> result = queryList(QuotaReplaceModel.class, QUERY_QUOTA_SQL, qno, spec);
        // Only keys without "17" are decrypted, with qno as the decryption key.
        if (scheme.indexOf("17") < 0)
            decryptNqno(result, qno);
        return result;
    }

    @Override
    public List<QuotaReplaceModel> findDeprecatedlQuotaReplaceModel(String qno, String spec) {
        // The fixed key starts with the system prefix and lacks "17", so it reads the system
        // folder, connects with writeable false and decrypts the results.
        return findReplaceModel(qno, spec, "系统方案/废弃定额转换", true);
    }

    private void decryptNqno(List<QuotaReplaceModel> quotaReplaceModels, String qno) {
        if (CollectionUtil.isEmpty(quotaReplaceModels))
            return;
        for (QuotaReplaceModel model : quotaReplaceModels) {
            // String.valueOf turns a null nqno into the text "null". When decryption throws, the
            // stored value is kept as it is.
            String encryptNqno = String.valueOf(model.getNqno()), tempNqno = encryptNqno;
            try {
                encryptNqno = StringUtil.isStringEmptyOrNull(qno) ? tempNqno : AESUtils.decrypt(encryptNqno, qno);
            } catch (Exception e) {
                encryptNqno = tempNqno;
            }
            model.setNqno(encryptNqno);
        }
    }

    @Override
    public String getSchemeDesc(String scheme, boolean isSys) {
        if (!checkNconnect(scheme, !isSys))
            return null;
        return queryStringr(QUERY_DESC);
    }

    @Override
    public List<FalleffectReplaceModel> findFalleffectReplaceModel(String scheme, boolean isSys) {
        if (!checkNconnect(scheme, !isSys))
            return null;
        return queryList(FalleffectReplaceModel.class, QUERY_FALLEFFECT);
    }

    @Override
    public List<SectionReplaceModel> findSectionReplaceModel(String scheme, boolean isSys) {
        if (!checkNconnect(scheme, !isSys))
            return null;
        return queryList(SectionReplaceModel.class, QUERY_SECTION);
    }

    @Override
    public void closeAllConnect() {
        manager.closeAll();
    }

    @Override
    public void close(String dbKey) {
        manager.close(dbKey);
    }

    /**
     * A blank scheme is rejected before any cache or file lookup.
     */
    private boolean checkNconnect(String scheme, boolean writeable) {
        if (StringUtil.isStringEmptyOrNull(scheme))
            return false;
        return connect(scheme, writeable);
    }

    @Override
    public boolean saveQuotaReplaceModels(String scheme, List<QuotaReplaceModel> quotaReplaceModels) {
        if (CollectionUtil.isEmpty(quotaReplaceModels))
            return false;
        // Saves always open the scheme as writeable, whether it is a system scheme or a user
        // scheme.
        if (!checkNconnect(scheme, true))
            return false;
        BatchExecutor batchExecutor = batchExecutor();
        return batchUpdateQuota(batchExecutor, quotaReplaceModels);
    }

    @Override
    public boolean saveDesc(String scheme, String desc) {
        if (!checkNconnect(scheme, true))
            return false;
        try {
            int row = update(SAVE_DESC, desc);
            // Success means exactly one inserted row; an SQLException is printed and reported as
            // false.
            if (row == 1)
                return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean batchUpdateQuota(BatchExecutor batchExecutor, List<QuotaReplaceModel> quotaReplaceModels) {

        // All models are queued and sent in a single execute, and any SQLException makes the whole
        // call return false.
        for (QuotaReplaceModel model : quotaReplaceModels) {
            fixModelData(model);
            batchExecutor.add(SAVE_QUOTA, model.getQno(), model.getNqno(), model.getSpec(), model.getNspec(),
                    model.getRemark(), model.getCoef());
        }
        try {
            batchExecutor.execute();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Changes the caller's models: a null qno, nqno, spec or nspec becomes an empty string and a
     * null coef becomes 1, while remark is left as it is.
     */
    private void fixModelData(QuotaReplaceModel model) {
        if (model.getQno() == null)
            model.setQno("");
        if (model.getNqno() == null)
            model.setNqno("");
        if (model.getSpec() == null)
            model.setSpec("");
        if (model.getNspec() == null)
            model.setNspec("");
        if (model.getCoef() == null)
            model.setCoef(1d);
    }
}
