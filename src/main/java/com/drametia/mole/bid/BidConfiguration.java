/*
 * Loads a list of parser rules from an XML resource with XStream and then applies those rules to
 * another XStream instance, so that the target XStream knows element aliases, attribute or element
 * names for fields, and which fields to skip. A caller must run setConfigFileFrom before config,
 * because config walks parserList, which stays null until a configuration has been read.
 */
package com.drametia.mole.bid;

import com.drametia.mole.bid.basic.BidbasicPlugin;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;

import java.io.InputStream;
import java.util.List;

public class BidConfiguration {
    public static final String CONFIGURATION_FILE_PATH = "persistent/bidconfiguration.xml";
    private static final String DEFAULT_OMITTED_FIELD = "owner";
    private List<BidParser> parserList;

    /**
     * The resource is looked up through the current thread's context class loader, not through the
     * loader argument; that argument is only used to resolve the classes named inside the
     * configuration.
     */
    public void setConfigFileFrom(String fileName, ClassLoader loader) {
        InputStream inputStream = Thread.currentThread()
            .getContextClassLoader()
            .getResourceAsStream(fileName);
        setConfigFileFrom(inputStream, loader);
    }

    public void setConfigFileFrom(InputStream is, ClassLoader loader) {
        XStream configxs = new XStream();
        // The composite loader lets the configuration name classes that are visible either to the
        // plugin's loader or to the caller's loader.
        CompositeClassLoader classLoader = new CompositeClassLoader();
        classLoader.add(BidbasicPlugin.class.getClassLoader());
        classLoader.add(loader);
        configxs.setClassLoader(classLoader);
        configxs.allowTypesByWildcard(new String[]{"com.drametia.**"});
        // These aliases and attribute mappings define the configuration format: a config root
        // holding parser entries with type and alias attributes, each listing parsedField entries
        // with name, alias and attributed attributes.
        configxs.alias("config", List.class);
        configxs.alias("parser", BidParser.class);
        configxs.alias("parsedField", BidParsedField.class);
        configxs.useAttributeFor(BidParser.class, "type");
        configxs.useAttributeFor(BidParser.class, "alias");
        configxs.useAttributeFor(BidParsedField.class, "name");
        configxs.useAttributeFor(BidParsedField.class, "alias");
        configxs.useAttributeFor(BidParsedField.class, "attributed");
        // Each call replaces the whole rule list, and the stream is not closed here.
        parserList = (List)configxs.fromXML(is);
    }

    public void config(XStream xs) {
        for (BidParser parser: parserList) {
            // Parsers without a type are skipped entirely, so they get no alias and no omitted
            // fields.
            if (parser.getType() == null) continue;
            if (parser.getAlias() != null && !"".equals(parser.getAlias().trim()))
                xs.alias(parser.getAlias(), parser.getType());
            if (parser.getFields() != null)
            for (BidParsedField field: parser.getFields()) {
                if (field.getName() == null) continue;
                // An attributed field becomes an XML attribute, renamed if it has an alias; for
                // example name "code" with alias "BH" is written as BH="...". A field that is not
                // attributed stays an element, and only a non-blank alias renames it.
                if (field.isAttributed()) {
                    xs.useAttributeFor(parser.getType(), field.getName());
                    if (field.getAlias() != null && !"".equals(field.getAlias().trim()))
                        xs.aliasAttribute(parser.getType(), field.getName(), field.getAlias());
                }
                else {
                    if (field.getAlias() != null && !"".equals(field.getAlias().trim()))
                        xs.aliasField(field.getAlias(), parser.getType(), field.getName());
                }
            }
            // Lists of omitted fields are comma separated and each entry is trimmed, so "a, b"
            // omits fields a and b.
            if (parser.getOmittedFields() != null && !"".equals(parser.getOmittedFields().trim())) {
                String[] omitFields = parser.getOmittedFields().split(",");
                for (String omitField: omitFields)
                    xs.omitField(parser.getType(), omitField.trim());
            }
            // Every typed parser also omits the field "owner", even when it is not listed.
            xs.omitField(parser.getType(), DEFAULT_OMITTED_FIELD);
        }
    }

}
