/*
 * Provides create, rename, delete and paged search of measure rules in the MeasureRule table, and
 * assigns a rule to a listing through Listing.mrcode. Before writing, the methods validate their
 * input, and the rename and assign paths look the rule up through getMeasureRule. Any SQLException
 * is turned into a RemoteBusinessException with a user-facing message, so callers see one
 * exception type. Deletion is refused while any listing still refers to the rule's code.
 */
package com.drametia.mole.query.h2.impl;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.service.inf.IMeasureRuleService;
import com.drametia.atom.service.pojo.MeasureRule;
import com.drametia.atom.transfer.listing.model.ListingDataModel;
import com.drametia.atom.transfer.listing.model.MeasureRuleDataModel;
import com.drametia.hyplat.model.IRequestPage;
import com.drametia.hyplat.model.IResponseDataNPage;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.sql.SQLException;
import java.util.List;

public class MeasureRuleOperator extends CommonOperator implements IMeasureRuleService {

    @Override
    public void saveMeasureRule(MeasureRuleDataModel dataModel) {
        // Only the name is required; a non-null model with a blank name is rejected before any
        // database access.
        if (dataModel == null || StringUtil.isStringEmptyOrNull(dataModel.getName()))
            throw new RemoteBusinessException("计算规则内容不允许为空。");
        // Looks the row up first so that saving a rule that has since been deleted reports that
        // case instead of quietly updating zero rows.
        MeasureRule rule = getMeasureRule(dataModel.getCode());
        if (rule == null)
            throw new RemoteBusinessException("这条计算规则已经被删除，无法编辑保存。");
        String updateSql = "update MeasureRule set name=? where code=?";
        try {
            // The name is trimmed here, whereas createMeasureRule stores it as given.
            update(updateSql, dataModel.getName().trim(), dataModel.getCode());
        } catch (SQLException e) {
            throw new RemoteBusinessException("保存出错。");
        }
    }

    @Override
    public IResponseDataNPage queryMeasureRule(String key, IRequestPage requestPage) {
        // A blank key means no filter, so every rule is paged.
        if (StringUtil.isStringEmptyOrNull(key))
            return queryAllMeasureRules(requestPage);

        // The key is escaped and wrapped as a contains-pattern, so key "12" becomes "%12%".
        String queryValue = new StringBuilder("%").append(Tools.escapeSqlStr(key)).append("%").toString();
        // A digits-only key may be a code, so both name and code are searched. The test uses the
        // raw key, so " 12" with spaces counts as non-numeric and searches the name only.
        if (key.matches("\\d+"))
            return queryRuleByNameOrCode(requestPage, queryValue);

        String searchSql = "select * from MeasureRule where name like ?", countSql = "select count(*) from MeasureRule where name like ?";
        return buildPageQuery(MeasureRuleDataModel.class, searchSql, countSql).query(requestPage, queryValue);
    }

    private IResponseDataNPage queryAllMeasureRules(IRequestPage requestPage) {
        String searchSql = "select * from MeasureRule", countSql = "select count(*) from MeasureRule";
        return buildPageQuery(MeasureRuleDataModel.class, searchSql, countSql).query(requestPage);
    }

    /**
     * The same pattern is bound twice, once for each LIKE placeholder.
     */
    private IResponseDataNPage queryRuleByNameOrCode(IRequestPage requestPage, String queryValue) {
        String searchSql = "select * from MeasureRule where name like ? or  code like ?";
        String countSql = "select count(*) from MeasureRule where name like ? or  code like ?";
        return buildPageQuery(MeasureRuleDataModel.class, searchSql, countSql).query(requestPage, queryValue, queryValue);
    }

    @Override
    public void removeMeasureRule(int code) {
        // The alias maps Listing.no onto the model's number property, which the message below
        // reads.
        String sql = "select no as number from Listing where mrcode=?";// 查找所有清单
        List<ListingDataModel> models = queryList(ListingDataModel.class, sql, code);
        // The message reports how many listings block the delete and the number of the first
        // listing returned.
        if (!CollectionUtil.isEmpty(models))
            throw new RemoteBusinessException(
                    new StringBuilder("这条计算规则正在被").append(models.size()).append("条清单(").append(models.get(0).getNumber())
                            .append("等)引用。您如果一定要删除，请先为这些清单选择其他计算规则。").toString());

        String deleteSql = "delete from MeasureRule where code=?";
        try {
            update(deleteSql, code);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteBusinessException("删除出错。");
        }
    }

    @Override
    public int createMeasureRule(MeasureRuleDataModel dataModel) {
        if (dataModel == null || StringUtil.isStringEmptyOrNull(dataModel.getName()))
            throw new RemoteBusinessException("计算规则内容不允许为空。");

        // A new code is one more than the current highest code, and the method returns the code it
        // just inserted.
        String getMaxCodeSql = "select max(code) from MeasureRule";
        int maxCode = queryNumber(getMaxCodeSql);
        int newCode = maxCode + 1;
        String insertSql = "insert into MeasureRule(code,name) values(?,?)";
        try {
            update(insertSql, newCode, dataModel.getName());
            return newCode;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteBusinessException("新增出错。");
        }
    }

    @Override
    public void saveListMeasureRule(String listingNo, int mRuleCode) {
        // A blank listing number is ignored without error.
        if (StringUtil.isStringEmptyOrNull(listingNo))
            return;
        MeasureRule rule = getMeasureRule(mRuleCode);
        if (rule == null)
            throw new RemoteBusinessException("计算规则不存在。");
        int result = 0;
        String updateSql = "update Listing set mrcode=? where no=?";
        try {
            result = update(updateSql, mRuleCode, listingNo);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RemoteBusinessException("更新出错。");
        }
        // update returns the affected row count. Zero means no listing has that number, and this
        // is reported only after the rule has been confirmed to exist.
        if (result < 1)
            throw new RemoteBusinessException("清单不存在。");
    }

    private MeasureRule getMeasureRule(int mRuleCode) {
        String sql = "select * from MeasureRule where code=?";
        return query(MeasureRule.class, sql, mRuleCode);
    }

    @Override
    public DBSwitcher getSwithcer() {
        return DBSwitcher.LISTING;
    }

}
