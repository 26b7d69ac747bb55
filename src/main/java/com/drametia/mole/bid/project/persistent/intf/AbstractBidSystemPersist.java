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
	 * This holds the instance most recently created by getBasicXstream; each call starts from a
	 * fresh instance, so converters registered for one export, import or print do not carry over.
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
		configXstream = BidPersistentUtil.getXStream();
		return configXstream;
	}
}
