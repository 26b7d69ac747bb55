/*
 * Loads a project from an old-format template XML file. It builds an XStream with the base setup
 * from BidSystemPersist17V1_0, registers the V1_0 converters on it, and parses the named file into
 * a Project.
 */
package com.drametia.mole.bid.dynamics.util;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.bid.dynamics.conterverV1_0.BidCapConverterV1_0;
import com.drametia.mole.bid.dynamics.conterverV1_0.BidGrpConverterV1_0;
import com.drametia.mole.bid.dynamics.conterverV1_0.BidProConverterV1_0;
import com.drametia.mole.bid.dynamics.conterverV1_0.BidSCConverterV1_0;
import com.drametia.mole.bid.dynamics.conterverV1_0.BidSubProConverterV1_0;
import com.drametia.mole.bid.dynamics.conterverV1_0.BidUnitProConverterV1_0;
import com.drametia.mole.bid.project.persistent.BidSystemPersist17V1_0;
import com.drametia.mole.trans.util.ConvertConfig;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;

/**
 *
 * 旧模版解析
 *
 */
public class TemplePersist  extends BidSystemPersist17V1_0 {

	public Project readXMLByTemp(Project project, String inputFileName, ConvertConfig config) throws IOException {
		// A new XStream is built on each call, and every converter gets the same config.
		XStream xs = this.getXStream(project, config);
		return (Project) this.loadFromXML(xs, config, inputFileName);
	}

	private XStream getXStream(Project project, ConvertConfig config){
		// The V1_0 converters are registered after the base setup, so at equal priority XStream
		// prefers them over earlier converters for the same types.
		XStream xs = super.getBasicXstream(project, config);
		xs.registerConverter(new BidProConverterV1_0(config));
		xs.registerConverter(new BidSubProConverterV1_0(config));
		xs.registerConverter(new BidUnitProConverterV1_0(config));
		xs.registerConverter(new BidCapConverterV1_0(config));
		xs.registerConverter(new BidGrpConverterV1_0(config));
		xs.registerConverter(new BidSCConverterV1_0(config));
		return xs;
	}
}
