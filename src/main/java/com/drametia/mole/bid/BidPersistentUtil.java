/*
 * Builds XStream instances set up from a shared BidConfiguration, and saves objects to or loads
 * them from XML files with them. The static block reads the configuration once, when the class is
 * initialized, and builds the class loader that every instance shares. getXStream returns a new
 * instance on each call, and the save and load methods use whatever instance the caller passes in.
 */
package com.drametia.mole.bid;

import com.drametia.atom.core.init.AtomPlugin;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.bid.basic.BidbasicPlugin;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.BooleanConverter;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class BidPersistentUtil {
    private static final String XML_ENCODING = "GB18030";
    private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"GB2312\"?>\n";
    /**
     * Shared by all XStream instances; its rules are loaded once in the static block below.
     */
    private static BidConfiguration config = new BidConfiguration();
    private static CompositeClassLoader classLoader;
    static {
        config.setConfigFileFrom(BidConfiguration.CONFIGURATION_FILE_PATH, BidPersistentUtil.class.getClassLoader());
        classLoader = new CompositeClassLoader();
        classLoader.add(AtomPlugin.class.getClassLoader());
        classLoader.add(BidbasicPlugin.class.getClassLoader());
    }

    public static XStream getXStream() {
        // The pretty-print writer produces indented, multi-line XML.
        XStream xs = new XStream(new XppDriver() {
            @Override
            public HierarchicalStreamWriter createWriter(Writer out) {
                return new PrettyPrintWriter(out);
            }
        });
        xs.setClassLoader(classLoader);
        // Security setup replaces earlier permissions, so the com.drametia.** allowance must come
        // after it.
        XStream.setupDefaultSecurity(xs);
        xs.allowTypesByWildcard(new String[]{"com.drametia.**"});
        // With no references, an object reached twice is written out twice, and XStream rejects
        // object graphs with cycles in this mode.
        xs.setMode(XStream.NO_REFERENCES);
        // Booleans are written as T and F, and the false argument makes reading them
        // case-insensitive.
        xs.registerConverter(new BooleanConverter("T", "F", false));
        // The configured aliases and omitted fields are applied last, on top of the security and
        // converter setup.
        config.config(xs);
        return xs;
    }

    public static void saveToXML(Object obj, XStream xs, String fileName) throws IOException {
        Writer writer = null;
        try {
            // The writer uses a 24 KB buffer, and the fixed declaration is written before the
            // object's XML.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), XML_ENCODING), 24 * 1024);
            writer.write(XML_DECLARATION);
            xs.toXML(obj, writer);
        } finally {
            IOUtil.close(writer);
        }
    }
    
    /**
     * The header is written exactly as given, so it should name the same encoding the bytes are
     * written in.
     */
    public static void saveToXML(Object obj, XStream xs, String xmlencoding, String xmlheader, String fileName) throws IOException {
        Writer writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), xmlencoding), 24 * 1024);
            writer.write(xmlheader);
            xs.toXML(obj, writer);
        } finally {
            IOUtil.close(writer);
        }
    }
    public static Object loadFromXML(XStream xs, String fileName,String encoding) throws IOException {
        Reader reader = null;
        try {
        	// The alias is added to the caller's instance on every load, so a root element named
        	// XiangMuInfo is read as a Project.
        	xs.alias("XiangMuInfo", Project.class);
        	Reader inputReader = FileUtil.getExcludeBomInputStream(fileName,encoding);
            reader = new BufferedReader(inputReader);
            return xs.fromXML(reader);
        } finally {
            // Closing the buffered reader also closes the BOM-skipping reader it wraps.
            IOUtil.close(reader);
        }
    }
}
