/*
 * Looks up rows in the GJMB, GJMBQUATO, QUOTAGS and GJMBLISTING tables through the query helpers
 * inherited from CommonOperator, building parameterized SQL and naming the target model class for
 * each result. The two list lookups turn a list of keys into an OR chain of placeholder groups,
 * adding bind values in the same order as the placeholders. An empty key list, or a missing single
 * key, returns null before any SQL is built, while getGJMBListingModels reads the whole listing
 * table with no filter.
 */
package com.drametia.mole.query.h2.impl;

import com.drametia.atom.service.inf.IGJMBService;
import com.drametia.atom.transfer.gjmb.model.GJMBListingModel;
import com.drametia.atom.transfer.gjmb.model.GJMBModel;
import com.drametia.atom.transfer.gjmb.model.GJMBQuotaGSModel;
import com.drametia.atom.transfer.gjmb.model.GJMBQuotaModel;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class GJMBOperator extends CommonOperator implements IGJMBService {

	@Override
	public List<GJMBQuotaModel> getGJMBGSModels(List<String> gjmbs,
			String spec) {
		if (CollectionUtil.isEmpty(gjmbs)) {
			return null;
		}
		String sql = "SELECT gjmbNo, quotaDef, qno as quotaNo, xishu as coef from GJMBQUATO  where ";
		
		StringBuffer buffer = new StringBuffer();
		List<String> params = new ArrayList<String>();
		// For keys A and B the loop yields (gjmbNo = ? and quotadef = ?) or (gjmbNo = ? and
		// quotadef = ?) with params [A, spec, B, spec]; spec is added once per key so every
		// placeholder pair gets its own values.
		int i = 0;
		for (String gjmb : gjmbs) {
			if (0 == i) {
				buffer.append("(gjmbNo = ? and quotadef = ?) ");
			}
			else {
				buffer.append(" or (gjmbNo = ? and quotadef = ?) ");
			}
			params.add(gjmb);
			params.add(spec);
			i++;
		}
		sql += buffer.toString(); 
		
		return queryList(GJMBQuotaModel.class, sql, params.toArray(new String[params.size()]));
	}

	@Override
	public List<GJMBModel> getGJMBModels(List<String> gjmbs) {
		if (CollectionUtil.isEmpty(gjmbs)) {
			return null;
		}
		String sql = "SELECT gjmbNo as gjmbNo, name as gjmbName, type as type from GJMB where ";
		
		StringBuffer buffer = new StringBuffer();
		List<String> params = new ArrayList<String>();
		int i = 0;
		// This is the same OR chain with one bind value per key, so duplicate entries in gjmbs
		// only repeat a clause.
		for (String gjmb : gjmbs) {
			if (0 == i) {
				buffer.append(" gjmbNo = ?");
			}
			else {
				buffer.append(" or gjmbNo = ?");
			}
			params.add(gjmb);
			i++;
		}
		sql += buffer.toString(); 
		
		return queryList(GJMBModel.class, sql, params.toArray(new String[params.size()]));
	}

	@Override
	public GJMBQuotaGSModel getGJMBQuotaGSModel(String code, String spec) {
		if (StringUtil.hasEmpty(new String[]{code, spec})) {
			return null;
		}
		String sql = "SELECT quotadef ,qno as quotaNo , gjno as gj, mbno as mb FROM QUOTAGS  where	qno = ? and quotadef = ?";
		return query(GJMBQuotaGSModel.class, sql, code, spec);
	}

	@Override
	public GJMBListingModel getGJMBListingModel(String lb) {
		if (StringUtil.isStringEmptyOrNull(lb)) {
			return null;
		}
		String sql = "SELECT lb , listingno FROM GJMBLISTING  where	lb = ? ";
		return query(GJMBListingModel.class, sql, lb);
	}

	@Override
	public List<GJMBListingModel> getGJMBListingModels() {
		String sql = "SELECT lb , listingno FROM GJMBLISTING ";
		return queryList(GJMBListingModel.class, sql);
	}

	
}
