/*
 * Runs the bid list export for the ZB variant with an XStream setup made mostly of ZB subclasses
 * of the 17 V1_2 bid converters. One shared instance is obtained through getZBSystemPersist.
 * exportBidList first copies the quota flags from the config into BidProjectHelper's static
 * control, then calls the inherited export, which uses getXstream. getXstream picks caption or
 * grouped listing converters depending on whether the project is unit cost.
 */
package com.drametia.mole.zbfx.basic.project.persistent;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.bid.converter17.BidComponentQuotaConverter17;
import com.drametia.mole.bid.converter17.BidCondConverter17;
import com.drametia.mole.bid.converter17.BidContentConverter17;
import com.drametia.mole.bid.converter17.BidCostTabSumConverter17;
import com.drametia.mole.bid.converter17.BidMaterialConverter17;
import com.drametia.mole.bid.converter17V1_2.BidQuotaConverter17V1_2;
import com.drametia.mole.bid.converter17V1_2.BidSubProjectConverter17V1_2;
import com.drametia.mole.bid.converter17V1_2.BidSurveyConverter17V1_2;
import com.drametia.mole.bid.project.persistent.BidSystemPersist17V1_2;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.XML_TYPE;
import com.drametia.mole.zbfx.basic.project.converter.ZBCaptionConverter;
import com.drametia.mole.zbfx.basic.project.converter.ZBGrpListingConverter;
import com.drametia.mole.zbfx.basic.project.converter.ZBListingConverter;
import com.drametia.mole.zbfx.basic.project.converter.ZBProjectConverter;
import com.drametia.mole.zbfx.basic.project.converter.ZBStepCostConverter;
import com.drametia.mole.zbfx.basic.project.converter.ZBUnitProjectConverter;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;

/**
 * 项目转换全局持久
 *
 */
public class ZBSystemPersist extends BidSystemPersist17V1_2 {
	private static ZBSystemPersist ZB_SYSTEM_PERSIST;

	/**
	 * 获取持久实体类
	 * @return 持久实体类
	 */
	public static ZBSystemPersist getZBSystemPersist() {
		// Created on the first call and reused by every later call.
		if (ZB_SYSTEM_PERSIST == null) {
			ZB_SYSTEM_PERSIST = new ZBSystemPersist();
		}
		return ZB_SYSTEM_PERSIST;
	}
	
	public void exportBidList(Project project, ConvertConfig config, String outputFileName) throws IOException {
		new BidProjectHelper();
		// The flags go onto the static control before the export runs, so the converters see this
		// config's quota settings.
		BidProjectHelper.bidprojectCtrl.setExportQuota(config.isExportQuota());
		BidProjectHelper.bidprojectCtrl.setWithCode(config.isWithQuotaCode());
		exportBidList(project, outputFileName, config);
	}

	/**
	 * 加载一个默认配置类
	 * @return 配置类
	 */
	private ConvertConfig loadConfig() {
		// Builds a fresh config preset for the CTRLLIST_TYPE listing. It turns on quota export
		// with codes, main material prices and market quantities, and automatic sub-item codes. It
		// turns off listing, FBJ, SBF and name tags, and sets the XML type to 2017 v1_2.
		ConvertConfig config = new ConvertConfig();

		config.setExportJGEquip(true);
		config.setExportQuota(true);
		config.setWithQuotaCode(true);
		config.setExportStandarFeeName(true);

		config.setExportFBJ(false);
		// 导出暂估单价、市场价
		config.setExportZYPrice(true);
		// 主要材机也导出市场量
		config.setExportZYQty(true);
		config.setExportNameWithTag(false);
		config.setExportSBF(false);
		// 工程量清单类型 询标清单
		config.setBidListingType(ConvertConfig.BidListType.CTRLLIST_TYPE);
		config.setExportListing(false);
		// 子项编号 配置自动编排 
		config.setAutoSetSubCode(true);

		config.setXmlType(XML_TYPE.XML2017_v1_2);

		return config;
	}

	@Override
	protected XStream getXstream(Project project, ConvertConfig config) {
		// Starts from the basic XStream and registers converters on top of it. XStream tries later
		// registrations of equal priority first, so these take over from same-type converters in
		// the basic setup.
		XStream xs = super.getBasicXstream(project, config);
		registProjectConvert(config, xs);
		xs.registerConverter(new BidSurveyConverter17V1_2(config));
		xs.registerConverter(new BidSubProjectConverter17V1_2(config));
		xs.registerConverter(new ZBUnitProjectConverter(config));
		// Unit cost projects export captions; other projects export grouped listings with step
		// costs instead.
		if (project.isUnitCost()) {
			xs.registerConverter(new ZBCaptionConverter(config));
		} else {
			xs.registerConverter(new ZBGrpListingConverter(config));
			xs.registerConverter(new ZBStepCostConverter(config));
		}
		xs.registerConverter(new ZBListingConverter(config));
		xs.registerConverter(new BidQuotaConverter17V1_2(config));

		xs.registerConverter(new BidContentConverter17(config));
		xs.registerConverter(new BidCostTabSumConverter17(config));
		xs.registerConverter(new BidMaterialConverter17());
		xs.registerConverter(new BidComponentQuotaConverter17(config));
		// 工程综合条件
		xs.registerConverter(new BidCondConverter17());
		return xs;
	}

	/**
	 * Protected hook that registers the project converter, so a subclass can override it to
	 * register a different one.
	 */
	protected void registProjectConvert(ConvertConfig config, XStream xs) {
		xs.registerConverter(new ZBProjectConverter(config));
	}
}
