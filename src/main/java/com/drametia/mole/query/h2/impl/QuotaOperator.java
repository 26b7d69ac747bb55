/*
 * Each method turns one request into one parameterized SQL statement, using the query, queryList,
 * queryNumber and update helpers it inherits. Reads return null for a blank code. Writes reject
 * blank keys, run a count query to refuse duplicates, and then insert through execute, which turns
 * any SQLException into a RemoteBusinessException with a fixed user message. The spec argument
 * never reaches the SQL; only queryQuotaDetail copies it onto its result.
 */
package com.drametia.mole.query.h2.impl;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.transfer.adjust.model.AdjustDataModel;
import com.drametia.atom.transfer.adjust.model.QAdjustDataModel;
import com.drametia.atom.transfer.adjust.model.StdAdjustDataModel;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.support.tools.StringUtil;

import java.sql.SQLException;
import java.util.List;

/** Queries and edits of a quota library (定额库: Section, Quota, QContent, Adjust, QAdjust). */
public class QuotaOperator extends CommonOperator implements IQuotaService {

	@Override
	public QuotaDataModel queryQuotaDetail(String spec, String code) {
		// A null or blank code returns null before any query runs; the code is trimmed, so
		// surrounding spaces still match qno.
		if (StringUtil.isStringEmptyOrNull(code))
			return null;
		String sql = "select qno as number,qname as name,unit,sectioncode,workcode,congroupno,price from Quota where qno=?";
		QuotaDataModel model = query(QuotaDataModel.class, sql, code.trim());
		// spec is set only when a row was found, because a missing quota yields null.
		if (model != null)
			model.setSpec(spec);
		return model;
	}

	@Override
	public List<StdAdjustDataModel> getAdjust(String spec, String code) {
		if (StringUtil.isStringEmptyOrNull(code))
			return null;
		// Joins this quota's QAdjust links to their Adjust rows, so only the adjustments linked to
		// this number come back, lowest ID first.
		String sql = "select A.ID as id,A.Name as name,A.Expr as expr,A.DispAtQuota as dispAtQuota from QAdjust Q inner join Adjust A on Q.ID=A.ID where Q.QNo=? order by A.ID asc";
		return queryList(StdAdjustDataModel.class, sql, code.trim());
	}

	@Override
	public Chapter queryChapter(String spec, String chapterCode) {
		if (StringUtil.isStringEmptyOrNull(chapterCode))
			return null;
		String sql = "select code as chapterCode,name as chapterName from Section where code=?";
		return query(Chapter.class, sql, chapterCode.trim());
	}

	@Override
	public void createChapter(String spec, String chapterCode, String chapterName, String workName) {
		if (StringUtil.isStringEmptyOrNull(chapterCode))
			throw new RemoteBusinessException("章节编号不允许为空。");
		// Unlike createQuota there is no count check here, so a repeated code goes straight to the
		// insert, and any database error becomes the fixed message.
		String sql = "insert into Section(code,name,workname) values(?,?,?)";
		execute(sql, "章节保存出错。", chapterCode.trim(), chapterName, workName);
	}

	@Override
	public void createQuota(String spec, QuotaDataModel model) {
		if (model == null || StringUtil.isStringEmptyOrNull(model.getNumber()))
			throw new RemoteBusinessException("定额编号不允许为空。");
		if (queryNumber("select count(*) from Quota where qno=?", model.getNumber().trim()) > 0)
			throw new RemoteBusinessException("定额编号已存在。");
		// New quotas always start at version 0; the number is trimmed here as in the duplicate
		// check, so both statements see the same key.
		String sql = "insert into Quota(qno,qname,unit,sectioncode,workcode,congroupno,price,version) values(?,?,?,?,?,?,?,0)";
		execute(sql, "定额保存出错。", model.getNumber().trim(), model.getName(), model.getUnit(), model.getSectionCode(),
				model.getWorkCode(), model.getConGroupNo(), model.getPrice());
	}

	@Override
	public boolean isQuotaContentContain(String spec, String quotaCode, ContentDataModel model) {
		if (StringUtil.isStringEmptyOrNull(quotaCode) || model == null)
			return false;
		String sql = "select count(*) from QContent where No=? and Mno=?";
		// Only the quota code is trimmed; the material code is compared exactly as the model holds
		// it.
		return queryNumber(sql, quotaCode.trim(), model.getMaterialCode()) > 0;
	}

	@Override
	public void createQuotaContent(String spec, String quotaCode, ContentDataModel model) {
		if (StringUtil.isStringEmptyOrNull(quotaCode) || model == null || StringUtil.isStringEmptyOrNull(model.getMaterialCode()))
			throw new RemoteBusinessException("含量材料编号不允许为空。");
		String sql = "insert into QContent(No,Mno,Qty,RCJTCode,NotCountPercent,Sequence) values(?,?,?,?,?,?)";
		// NotCountPercent stores the negation of isCalcPercent, so a content counted in the
		// percentage is saved as false.
		execute(sql, "含量保存出错。", quotaCode.trim(), model.getMaterialCode(), model.getStrQty(), model.getRcjtCode(),
				!model.isCalcPercent(), model.getSequence());
	}

	@Override
	public void createAdjust(String spec, AdjustDataModel model) {
		if (model == null)
			throw new RemoteBusinessException("换算不允许为空。");
		// Duplicates are judged by ID alone, so a second adjustment with an existing ID is refused
		// whatever its name or expression.
		if (queryNumber("select count(*) from Adjust where ID=?", model.getId()) > 0)
			throw new RemoteBusinessException("换算已存在。");
		String sql = "insert into Adjust(ID,Name,Memo,Expr,DispAtQuota) values(?,?,?,?,?)";
		execute(sql, "换算保存出错。", model.getId(), model.getName(), model.getMemo(), model.getExpr(), model.getDispAtQuota());
	}

	@Override
	public void createQAdjust(String spec, QAdjustDataModel model) {
		if (model == null || StringUtil.isStringEmptyOrNull(model.getQno()))
			throw new RemoteBusinessException("定额编号不允许为空。");
		// Only the pair of quota number and ID must be new; the same adjustment ID may be linked
		// to many quotas.
		if (queryNumber("select count(*) from QAdjust where QNo=? and ID=?", model.getQno().trim(), model.getId()) > 0)
			throw new RemoteBusinessException("定额换算已存在。");
		String sql = "insert into QAdjust(QNo,ID) values(?,?)";
		execute(sql, "定额换算保存出错。", model.getQno().trim(), model.getId());
	}

	private void execute(String sql, String message, Object... params) {
		try {
			// The SQLException's own text and cause are dropped, so the caller sees only the
			// message passed in.
			update(sql, params);
		} catch (SQLException e) {
			throw new RemoteBusinessException(message);
		}
	}

	@Override
	public DBSwitcher getSwithcer() {
		return DBSwitcher.QUOTA;
	}
}
