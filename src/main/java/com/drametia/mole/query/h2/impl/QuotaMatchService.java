/*
 * Reads quota candidates from several quota tables and maps columns onto QuotaMatchModel through
 * column aliases. queryNewQuotas17, queryOldQuotas and queryNewQuotas share queryDetail, which
 * fetches all quotas with a given name and reorders them by preferred specialty codes.
 */
package com.drametia.mole.query.h2.impl;

import com.drametia.atom.service.inf.IQuotaMatchService;
import com.drametia.atom.transfer.listing.model.QuotaMatchModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuotaMatchService extends CommonOperator
                               implements IQuotaMatchService {

    @Override
    public List<QuotaMatchModel> queryByKeyMatch() {
        // Returns every row of usedquota ordered by quota number; the two 17 variants read
        // usedquota17 instead.
        String sql = "select qno as code ,qname as name , qkey as key ,spec from usedquota order by code";
        return queryList(QuotaMatchModel.class, sql);
    }

    @Override
    public List<QuotaMatchModel> queryByKeyMatch17() {
        String sql = "select qno as code ,qname as name , qkey as key ,spec from usedquota17 order by code";
        return queryList(QuotaMatchModel.class, sql);
    }

    /**
     * 按spec代号查，查17版
     */
    @Override
    public List<QuotaMatchModel> queryByKeyMatch17(String spec) {
        String sql = "select qno as code ,qname as name , qkey as key ,spec from usedquota17 where spec=? order by code";
        return queryList(QuotaMatchModel.class, sql, spec);
    }

    @Override
    public QuotaMatchModel queryBySameName(String qname, String lno) {
        // If either argument is blank the method returns null without querying.
        if (StringUtil.hasEmpty(qname, lno))
            return null;
        // Joins the listing's guide entry to the guide quotas by sign and keeps the row whose
        // quota name matches exactly.
        String sql = "select b.qno as code ,b.qname as name , b.spec as spec from guidelist as a left join guidequota as b on a.sign=b.sign where a.lno=? and b.qname=?";
        return query(QuotaMatchModel.class, sql, lno, qname);
    }

    @Override
    public List<QuotaMatchModel> queryNewQuotas17(List<String> specCodes , String qname) {
    	String sql = "select qno as code ,qname as name ,spec from newquota17 where qname=?";
    	return queryDetail(specCodes, qname, sql);
    }

    @Override
    public List<QuotaMatchModel> queryOldQuotas(List<String> specCodes , String qname) {
    	String sql = "select qno as code ,qname as name ,spec from oldquota where qname=?";
    	return queryDetail(specCodes, qname, sql);
    }

    @Override
    public List<QuotaMatchModel> queryNewQuotas(List<String> specCodes , String qname) {
    	String sql = "select qno as code ,qname as name ,spec from newquota where qname=?";
    	return queryDetail(specCodes, qname, sql);
    }

    private List<QuotaMatchModel> queryDetail(List<String> specCodes, String qname, String sql) {
    	List<QuotaMatchModel> result = new ArrayList<>();
    	// With no specialty codes the result is empty, even when quotas exist for the name.
    	if(CollectionUtil.isEmpty(specCodes)||StringUtil.isStringEmptyOrNull(qname)) {
    		return result;
    	}
    	List<QuotaMatchModel> quotas = queryList(QuotaMatchModel.class, sql, qname);
		if(CollectionUtil.isEmpty(quotas)) {
			return result;
		}
		// Spec codes are tried in order. The first code that matches any quota moves exactly one
		// matching quota to the front, then the loop stops. For example, codes [A, B] and quotas
		// [x(B), y(A), z(B)] give [y, x, z].
		for (String specCode : specCodes) {
			Iterator<QuotaMatchModel> iterator = quotas.iterator();
			while (iterator.hasNext()) {
				QuotaMatchModel next = iterator.next();
				if(StringUtil.sameStr(next.getSpec(), specCode)) {
					result.add(next);
					iterator.remove();
					break;
				}
			}
			if(result.size()>0) {
				break;
			}
		}
		// The remaining quotas keep their query order, and if no code matched, the result is the
		// query result unchanged.
		result.addAll(quotas);
		return result;
    }

}
