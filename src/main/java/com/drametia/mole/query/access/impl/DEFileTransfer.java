/*
 * Imports one specialty's quota data from an opened source database into the quota and material
 * services through a fixed chain of steps: chapters, quotas, material contents, adjustment
 * formulas, then qno-linked adjustments. readAccessWriteH2 runs the chain, and each private step
 * reads one table through the IFileReader and creates one model per row. A RemoteBusinessException
 * on one row is ignored, so the other rows still go through. A step that fails as a whole returns
 * a message, which is added to a combined report. currDest and transformer are set per call and
 * read by the content step, so that step only works when reached through readAccessWriteH2.
 */
package com.drametia.mole.query.access.impl;

import com.drametia.atom.comm.RemoteBusinessException;
import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.service.inf.IFileReader;
import com.drametia.atom.service.inf.IMaterialService;
import com.drametia.atom.service.inf.IQuotaService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.adjust.model.AdjustDataModel;
import com.drametia.atom.transfer.adjust.model.QAdjustDataModel;
import com.drametia.atom.transfer.listing.model.Chapter;
import com.drametia.atom.transfer.listing.model.ContentDataModel;
import com.drametia.atom.transfer.listing.model.MaterialDataModel;
import com.drametia.atom.transfer.listing.model.QuotaDataModel;
import com.drametia.atom.transfer.setting.MateDest;
import com.drametia.mole.query.conf.CodeTransformer;
import com.drametia.sec.aes.cipher.AESUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FormatUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DEFileTransfer extends AbstractFileTransfer {

	
	/**
	 * Service proxies created once per instance; every step writes through quotaService, and
	 * content codes are checked against materialService.
	 */
	private IQuotaService quotaService = ServiceFactory.createService(IQuotaService.class);
	private IMaterialService materialService = ServiceFactory.createService(IMaterialService.class);
	
	/**
	 * Matches one bracketed run with no nested brackets, and group 1 holds the inner text; for
	 * example, "[A_1]*[B2]" yields "A_1" and then "B2".
	 */
	private static final Pattern MATE_ADJUST_PATTERN = Pattern.compile("\\[([^\\[\\]]+)\\]");
	

	/**
	 * Destination for material lookups in transQuotaContent, replaced on each readAccessWriteH2
	 * call.
	 */
	private MateDest currDest; 
	private CodeTransformer transformer;

	@Override
	protected String readAccessWriteH2(IFileReader reader, Object specCode, MateDest mateDest) {

		if (!(specCode instanceof String)) {
			return "没有转换数据";
		}

		currDest = mateDest;
		
		StringBuffer buffer = new StringBuffer();

		String result = null;

		// The transformer must be loaded before transQuotaContent runs, because that step maps
		// each Mno through it first.
		transformer = new CodeTransformer();
		File file = new File(SystemPathInfo.getAreaWorkBenchPath(),"SystemData\\ImportEQD\\MaterialCode.ini");
		if (!file.exists()) {
			// A missing mapping file only adds a warning: loadFrom is still called and the import
			// goes on, with content codes falling back to dealWithMno.
			buffer.append("未找到材料编码映射文件,含量数据可能会丢失");
		}
		transformer.loadFrom(file.getPath());

		// Chapters come first, so quotas that refer to a SectionCode can find their chapter.
		result = transQuotaChapter(reader, (String) specCode);
		if (!StringUtil.isStringEmptyOrNull(result)) {
			buffer.append(String.format("定额章节转换失败：%s\n", result));
		}

		result = transQuota(reader, (String) specCode);
		if (!StringUtil.isStringEmptyOrNull(result)) {
			buffer.append(String.format("定额转换失败：%s\n", result));
		}

		result = transQuotaContent(reader, (String) specCode);
		if (!StringUtil.isStringEmptyOrNull(result)) {
			buffer.append(String.format("含量转换失败：%s\n", result));
		}

		result = transAdjust(reader, (String) specCode);
		if (!StringUtil.isStringEmptyOrNull(result)) {
			buffer.append(String.format("换算转换失败：%s\n", result));
		}

		result = transQAdjust(reader, (String) specCode);
		if (!StringUtil.isStringEmptyOrNull(result)) {
			buffer.append(String.format("肯换转换失败：%s", result));
		}

		return buffer.toString();
	}

	@SuppressWarnings("unused")
	private boolean canTransferQuota(IFileReader reader) {
		ResultSet result = (ResultSet) reader.readResultSet("QContent");
		if (result == null) {
			return true;
		}
		try {
			while (result.next()) {
				String mno = getStringFromResultSet(result, "Mno");
				 String code = dealWithMno(mno);
				 code = code.replaceAll("_", "B");
				 List<MaterialDataModel> models = materialService.queryMaterialsByCode(code, MateDest.defaultDest().castTypeTo('A'));
				 if(CollectionUtil.isEmpty(models)){
					 return false;
				 }
			}

		} catch (Exception e) {
			return false;
		}

		return true;
	}

	private String transQAdjust(IFileReader reader, String specCode) {
		// Only adjustment rows whose qno also appears in the quota table are taken.
		String sql = "select * from  qadjust where qno  in(select qno from  quato)";
		ResultSet result = (ResultSet) reader.readResultSetByCondition(sql);

		if (result == null) {
			return "定额中不存在肯换";
		}
		try {
			while (result.next()) {
				String qno = getStringFromResultSet(result, "qno");
				int id = result.getInt("ID");

				QAdjustDataModel model = new QAdjustDataModel();
				model.setQno(qno);
				model.setId(id);
				model.setSpec(specCode);

				try {
					quotaService.createQAdjust(specCode, model);
				} catch (RemoteBusinessException e) {
				}

			}
		} catch (Exception e) {
			return e.getMessage();
		}

		return null;
	}

	/**
	 * Copies each Adjust row into an AdjustDataModel, rewriting the material codes inside its
	 * expression first; dispAtQuota is always left null.
	 */
	private String transAdjust(IFileReader reader, String specCode) {
		ResultSet result = (ResultSet) reader.readResultSet("Adjust");
		if (result == null) {
			return "换算表不存在";
		}
		try {
			while (result.next()) {

				int id = result.getInt("ID");
				String name = getStringFromResultSet(result, "Name");
				String memo = getStringFromResultSet(result, "Memo");
				String expr = getStringFromResultSet(result, "Expr");

				expr = handleAdjustExpr(expr);
				String dispAtQuota = null;

				AdjustDataModel model = new AdjustDataModel();
				model.setId(id);
				model.setExpr(expr);
				model.setMemo(memo);
				model.setDispAtQuota(dispAtQuota);
				model.setName(name);

				try {
					quotaService.createAdjust(specCode, model);
				} catch (RemoteBusinessException e) {
				}
			}
		} catch (Exception e) {
			return e.getMessage();
		}

		return null;
	}

	/**
	 * Splits on "/", trims each part, and rewrites each bracketed code: "_" becomes "B" and the
	 * result goes through dealWithMno. The parts are then joined with "/". For example, "[01_3]*2
	 * / x" becomes "[" + dealWithMno("01B3") + "]*2/x", and the spaces around "/" are lost.
	 */
	private String handleAdjustExpr(String expr) {
		List<String> list = new ArrayList<String>();
		String[] exprs = expr.split("/");
		
		for (String exp : exprs) {
			String expression = exp.trim();
			Matcher matcher = MATE_ADJUST_PATTERN.matcher(expression);
			boolean result = matcher.find();
			if(result){
				// The buffer is sized from the whole expression, which is at least as long as any
				// one part.
				StringBuffer sb = new StringBuffer(expr.length() * 2);
				do {
					String code = matcher.group(1);
					code = code.replaceAll("_", "B");
					matcher.appendReplacement(sb, new StringBuilder("[").append(dealWithMno(code)).append("]").toString());
					result = matcher.find();
				} while(result);

				matcher.appendTail(sb);
				expression = sb.toString();
			}
			
			list.add(expression);
		}
		
		return StringUtil.join(list, "/");
	}

	/**
	 * Returns the missing-material hint if any row's code had no material under currDest; an
	 * exception instead returns its message.
	 */
	private String transQuotaContent(IFileReader reader, String specCode) {
		ResultSet result = (ResultSet) reader.readResultSet("QContent");
		if (result == null) {
			return "含量表不存在";
		}
		String msg = null;
		try {
			while (result.next()) {
				String no = getStringFromResultSet(result, "no");
				String mno = getStringFromResultSet(result, "Mno");
				double qty = result.getDouble("Qty");
				// Rounded to six decimals before encryption, so the stored and encrypted values
				// agree; for example, 0.12345678 becomes 0.123457, and "0.123457" is encrypted
				// with the row's no.
				qty = FormatUtil.roundFloatTo(qty,6);
				String strQty = AESUtils.encrypt(qty+"",no);
				int sequence = result.getInt("qcno");

				String code = null;

				code = transformer.transform(mno);
				// A null or empty mapping result falls back to dealWithMno.
				if(StringUtil.isStringEmptyOrNull(code)){
					code = dealWithMno(mno);
				}

				// rcj and notCalc are computed before the "_" to "B" substitution that is applied
				// to the stored code.
				String rcj = dealWithRCJCode(code);
				boolean notCalc = notCalcPercent(mno);

				ContentDataModel model = new ContentDataModel();
				model.setMaterialCode(code.replaceAll("_", "B"));
				model.setQty(qty);
				model.setRcjtCode(rcj);
				model.setSequence(sequence);
				model.setStrQty(strQty);
				model.setCalcPercent(!notCalc);
				
				List<MaterialDataModel> models = materialService.queryMaterialsByCode(code.replaceAll("_", "B"), currDest);
				if(CollectionUtil.isEmpty(models)){
					msg = "当前补充定额库中可能存在补充材料，请到【用户补充材料库维护】中【导入08补充材料库】";
				}
				try {
					// Checking first keeps a rerun from adding the same content twice.
					if(!quotaService.isQuotaContentContain(specCode, no, model)){
						quotaService.createQuotaContent(specCode, no, model);
					}
				} catch (RemoteBusinessException e) {
				}

			}
		} catch (Exception e) {
			return e.getMessage();
		}

		return msg;
	}

	/**
	 * Price is always stored as 0. Only SQLException is caught here, so any other exception
	 * propagates out of readAccessWriteH2.
	 */
	private String transQuota(IFileReader reader, String specCode) {
		ResultSet result = (ResultSet) reader.readResultSet("Quato");
		if (result == null) {
			return "定额表不存在";
		}
		try {
			while (result.next()) {
				String qno = getStringFromResultSet(result, "Qno");
				String qname = getStringFromResultSet(result, "QName");
				String unit = getStringFromResultSet(result, "Unit");
				double price = 0;

				String sectionCode = getStringFromResultSet(result, "SectionCode");
				String conGroupNo = getStringFromResultSet(result, "ConGroupNo");
				String workCode = getStringFromResultSet(result, "WorkCode");

				QuotaDataModel model = new QuotaDataModel();
				model.setName(qname);
				model.setUnit(unit);
				model.setNumber(qno);
				model.setSectionCode(sectionCode);
				model.setConGroupNo(conGroupNo);
				model.setWorkCode(workCode);
				model.setPrice(price);
				
				try {
					quotaService.createQuota(specCode, model);
				} catch (RemoteBusinessException e) {
				}
			}
		} catch (SQLException e) {
			return e.getMessage();
		}
		return null;
	}

	private String transQuotaChapter(IFileReader reader, String specCode) {
		ResultSet result = (ResultSet) reader.readResultSet("Section");
		if (result == null) {
			return "定额章节表不存在";
		}
		try {
			while (result.next()) {
				String code = getStringFromResultSet(result, "SectionCode");
				String name = getStringFromResultSet(result, "SectionName");
				String workName = getStringFromResultSet(result, "WorkName");

				// Existing chapters are skipped, so a rerun does not create duplicates.
				Chapter chapter = quotaService.queryChapter(specCode, code);
				if(chapter != null){
					continue;
				}

				try {
					quotaService.createChapter(specCode, code, name, workName);
				} catch (RemoteBusinessException e) {
				}
			}
		} catch (SQLException e) {
			return e.getMessage();
		}

		return null;
	}

}
