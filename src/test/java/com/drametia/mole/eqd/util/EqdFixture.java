/*
 * Writes EQD test files. body() assembles the project XML by hand from small String.format helpers
 * and switches the file version, cost-table path and material codes on the xm flag. write() wraps
 * that body in the plain envelope. The totals in the XML come from the public constants, so
 * importer tests can compare computed figures against them. The rate type is the only mutable
 * state and must be set before body() or write() is called.
 */
package com.drametia.mole.eqd.util;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.mole.molemanager.PrivilegeClient;
import com.drametia.sec.aes.cipher.Base64Utils;
import com.drametia.sec.documnet.cipher.CipherFixture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Builds a small EQD file: 办公楼 → 一号楼 → 土建工程 → 土石方工程 with two listings, each priced by one quota
 * from three materials, as the EQD converters read it, its body encrypted with the program's Cipher
 * under the given key inside the plain envelope the validator reads.
 */
public class EqdFixture {

	/** 平整场地 100 m2: 0.02 工日/m2 at 100 = 2.00/m2. */
	public static final double LISTING1_TOTAL = 200;
	/** 挖一般土方 40 m3: 0.05 工日 at 100 + 0.002 t at 400 + 0.01 台班 at 700 = 12.80/m3. */
	public static final double LISTING2_TOTAL = 512;
	/**
	 * 200 + 512 = 712. This value is written as TOTAL at every level, in the calculation items and
	 * in each value set.
	 */
	public static final double TOTAL = LISTING1_TOTAL + LISTING2_TOTAL;

	/**
	 * Chooses the Xiamen variant of codes, version and cost-table path.
	 */
	private final boolean xm;

	/**
	 * Written into RATETYPE; a value with no matching rule makes the importer apply its default
	 * policies.
	 */
	private String rateType = "一般计税法";

	/** The program's own launcher client; with no launcher answering it gives an unpaid user and refuses every licence. */
	public static void registerRefusingPrivileges() {
		ServiceFactory.registerService(IPrivilegeService.class, new PrivilegeClient());
	}

	public EqdFixture(boolean xm) {
		this.xm = xm;
	}

	public void setRateType(String rateType) {
		this.rateType = rateType;
	}

	/**
	 * The second group tells the variants apart: 1.02 for Xiamen, 1.01 otherwise.
	 */
	public String fileVer() {
		return xm ? "1.02.0016" : "1.01.0016";
	}

	/** The material codes as the file writes them: Fujian codes are mapped by MaterialCode.ini, Xiamen codes by rule. */
	private String rg() {
		return xm ? "00001" : "0001001";
	}

	private String sn() {
		return xm ? "0401001" : "0401011";
	}

	private String jx() {
		return xm ? "9901001" : "9901011";
	}

	/**
	 * Appending a double through StringBuilder writes its Double.toString form, so TOTAL appears
	 * as 712.0.
	 */
	public String body() {
		StringBuilder b = new StringBuilder();
		b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<HYMAKEESTDOC>");
		b.append(header());
		b.append("<TProject NAME=\"办公楼\" COSTTABPATH=\"").append(xm ? "厦门(清单08)" : "福建(清单08)")
				.append("\" RATETYPE=\"").append(rateType).append("\" BUILDDURATION=\"180\" TOTAL=\"").append(TOTAL)
				.append("\" LOCKLISTINGCODE=\"T\" EQUIPPRICEPREC=\"-2\">");
		b.append("<TMaterialList><ITEMS>");
		// Prices 100, 400 and 700 are the ones the listing totals are worked from. The type letter
		// is written both as RCJTYPE and as MATETYPE.
		b.append(material(rg(), "综合人工", "", "工日", 100, 80, "R"));
		b.append(material(sn(), "普通硅酸盐水泥", "P.O 32.5", "t", 400, 320, "C"));
		b.append(material(jx(), "履带式推土机", "75kW", "台班", 700, 680, "J"));
		b.append("</ITEMS></TMaterialList>");
		b.append("<ITEMS><TSubProject NAME=\"一号楼\" TOTAL=\"").append(TOTAL).append("\"><ITEMS>");
		b.append("<TUnitProject NAME=\"土建工程\" TOTAL=\"").append(TOTAL).append("\">");
		b.append("<LSTCONDS><CONDITIONNODE><CONDNAME>单位工程类别</CONDNAME><VAL>土建</VAL></CONDITIONNODE></LSTCONDS>");
		b.append("<ITEMS><TGrpListing TOTAL=\"").append(TOTAL).append("\"><ITEMS>");
		b.append("<TSpecListing NAME=\"土石方工程\" CODE=\"0101\" TOTAL=\"").append(TOTAL).append("\"><ITEMS>");
		// listing() multiplies 100 by 2, giving the 200 of LISTING1_TOTAL.
		b.append(listing("010101001", "1", "平整场地", "m2", 100, 2, "A1-1", "人工平整场地",
				content(rg(), "综合人工", 0.02)));
		// 40 times 12.8 gives the 512 of LISTING2_TOTAL.
		b.append(listing("010101002", "2", "挖一般土方", "m3", 40, 12.8, "A1-2", "机械挖一般土方",
				content(rg(), "综合人工", 0.05) + content(sn(), "普通硅酸盐水泥", 0.002) + content(jx(), "履带式推土机", 0.01)));
		b.append("</ITEMS></TSpecListing></ITEMS></TGrpListing>");
		// The measure, stated and other cost tables all total 0, so only the two listings make up
		// TOTAL.
		b.append("<TStepCost TOTAL=\"0\"><ITEMS/><TCostTab NAME=\"措施项目\" SUMMARYCODE=\"CSHJ\"><ITEMS>");
		b.append(calcItem("1", "CSHJ", "措施项目费", "0", 0));
		b.append("</ITEMS></TCostTab></TStepCost>");
		b.append("<TStatedCost><TCostTab NAME=\"规费\" SUMMARYCODE=\"GF\"><ITEMS>").append(calcItem("1", "GF", "规费", "0", 0));
		b.append("</ITEMS></TCostTab></TStatedCost><TOtherCost><TCostTab NAME=\"其他项目\" SUMMARYCODE=\"HJ\"><ITEMS>");
		b.append(calcItem("1", "HJ", "合计", "0", 0)).append("</ITEMS></TCostTab></TOtherCost></ITEMS>");
		b.append("<TCostTab NAME=\"单位工程计价程序\" SUMMARYCODE=\"ZJHZ\"><ITEMS>");
		b.append(calcItem("1", "FBFXHJ", "分部分项工程费", "[分部分项.TOTAL]+[措施项目.TOTAL]", TOTAL));
		b.append(calcItem("2", "ZJHZ", "合计", "FBFXHJ", TOTAL));
		b.append("</ITEMS></TCostTab>");
		b.append(valueSet());
		// The same value set closes the unit project, then the sub-project, then the project.
		b.append("</TUnitProject></ITEMS>").append(valueSet()).append("</TSubProject></ITEMS>");
		b.append(valueSet());
		b.append("</TProject></HYMAKEESTDOC>");
		return b.toString();
	}

	private String header() {
		return "<HEADER SOFTWAREID=\"EST2008\" FILEVER=\"" + fileVer() + "\" EXEVER=\"V1.3.0F\"/>";
	}

	private static String valueSet() {
		return "<RESVALUESET><DATA FLAG=\"DWGCALL\" VALUE=\"" + TOTAL + "\"/></RESVALUESET>";
	}

	private static String material(String code, String name, String spec, String unit, double price, double basePrice, String type) {
		// %s prints a double in its Double.toString form, e.g. 100.0.
		return String.format("<TMaterial CODE=\"%s\" NAME=\"%s\" MSPEC=\"%s\" UNIT=\"%s\" PRICE=\"%s\" ZHPRICE=\"%s\" MATESRC=\"1\" RCJTYPE=\"%s\" MATETYPE=\"%s\"/>",
				code, name, spec, unit, price, basePrice, type, type);
	}

	private static String calcItem(String sno, String code, String name, String script, double total) {
		return String.format("<TCalcCostItem SNO=\"%s\" CODE=\"%s\" NAME=\"%s\" RATE=\"1\" DEFARATE=\"1\" TOTAL=\"%s\"><BASE SCRIPT=\"%s\" VALUE=\"%s\"/></TCalcCostItem>",
				sno, code, name, total, script, total);
	}

	private static String content(String code, String name, double qty) {
		return String.format("<TContentItem CODE=\"%s\" NAME=\"%s\" QTY=\"%s\" MULTIPLE=\"1\"/>", code, name, qty);
	}

	private static String listing(String code, String createNo, String name, String unit, double qty, double price, String quotaCode,
			String quotaName, String contents) {
		// Computed once and written for both the listing and its quota; for the second listing, 40
		// times 12.8 gives 512.
		double total = qty * price;
		// The quota repeats the listing's unit, price, total and quantity, so each listing is
		// priced by exactly one quota of the same figures. Each QTY script equals its value.
		return String.format("<TListing CODE=\"%s\" SHOWNO=\"001\" CREATENO=\"%s\" NAME=\"%s\" UNIT=\"%s\" CalcType=\"1\" PRICE=\"%s\" TOTAL=\"%s\">"
				+ "<QTY SCRIPT=\"%s\" VALUE=\"%s\" HASCALC=\"T\"/><ITEMS>"
				+ "<TQuato CODE=\"%s\" NAME=\"%s\" UNIT=\"%s\" QUOTADEF=\"福建省建筑工程消耗量定额\" PRICE=\"%s\" TOTAL=\"%s\">"
				+ "<QTY SCRIPT=\"%s\" VALUE=\"%s\" HASCALC=\"T\"/><ITEMS>%s</ITEMS></TQuato></ITEMS></TListing>",
				code, createNo, name, unit, price, total, qty, qty, quotaCode, quotaName, unit, price, total, qty, qty, contents);
	}

	/** The EQD file: the plain header and encrypted password the validator reads, and the body under the key. */
	public File write(File file, String key, String password) throws Exception {
		StringBuilder b = new StringBuilder();
		b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<HYMAKEESTDOC>");
		b.append(header());
		b.append("<PASS>");
		// With a null password the PASS element is left empty.
		if (password != null) {
			// The password is wrapped in PASS and YSPASS markup before being passed to
			// CipherFixture.text.
			b.append(CipherFixture.text("<PASS><YSPASS>" + password + "</YSPASS></PASS>"));
		}
		b.append("</PASS><DATA>");
		// The body is encrypted under the key, then Base64-encoded so that it fits inside DATA as
		// text.
		b.append(Base64Utils.encode(CipherFixture.document(key, body())));
		b.append("</DATA></HYMAKEESTDOC>");
		// Written as UTF-8 to match the encoding declared in the prolog.
		Files.write(file.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
