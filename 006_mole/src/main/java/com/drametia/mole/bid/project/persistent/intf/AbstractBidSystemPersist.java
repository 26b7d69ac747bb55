package com.drametia.mole.bid.project.persistent.intf;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.bid.BidPersistentUtil;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;


/**
 * 串行化输出数据抽象类
 */
public abstract class AbstractBidSystemPersist implements IBidSysPersist {

	/**
	 * This is created once per persist object and returned by every base getBasicXstream call, so
	 * converters registered on it accumulate across exports, imports and prints.
	 */
	private XStream configXstream;

	public AbstractBidSystemPersist() {
		configXstream = BidPersistentUtil.getXStream();
	}

	public void exportBidList(Project project,XStream xs,  ConvertConfig config,
			String outputFileName) throws IOException {
		// Both the encoding and the XML header come from the config's XML type.
		BidPersistentUtil.saveToXML(project, xs,config.getXmlType().getEncoding(),config.getXmlType().getXmlHeader(), outputFileName);
	}

	protected XStream getBasicXstream(Project project, ConvertConfig config) {
		return configXstream;
	}
}
