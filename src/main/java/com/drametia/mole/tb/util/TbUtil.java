/*
 * Static helpers for TB import: one runs a whole-file import into a project, and others read node
 * names, strings and numbers from an XStream reader. Missing or non-numeric numbers come back as 0
 * instead of failing.
 */
package com.drametia.mole.tb.util;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.mole.trans.util.ZTBSystemPersist;
import com.drametia.support.tools.NumberUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.io.IOException;
import java.util.List;

public class TbUtil {

    public static void importTBFile(String fileName, Project project, ConvertConfig config,List<String> errors) {
        ZTBSystemPersist zbsp = new ZTBSystemPersist();
        try {
            // The config's cost quota name is overwritten with the project's before each import.
            config.setCostQuotaName(project.getCostQuotaName());
            zbsp.importTBFile(project, config, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException is printed and its message added to errors instead of being thrown;
            // other exceptions propagate.
            errors.add(e.getMessage());
        }
    }

    public static boolean canImportFile(Project project,String fileName) {
        return true;
    }

    public static String getCurrentNodeName(HierarchicalStreamReader reader){
        // Upper-cased so callers can compare against upper-case names such as "UNITENG" whatever
        // the case in the file.
        return reader.getNodeName().toUpperCase();
    }

    public static double readDouble(HierarchicalStreamReader reader, String name) {
        String value = readString(reader,name);
        // Absent or non-numeric values return 0, so a caller cannot tell a missing number from a
        // real zero.
        if( ! NumberUtil.isDouble(value)) return 0;
        return Double.parseDouble(value);
    }

    public static String readString(HierarchicalStreamReader reader, String name) {
        String value = reader.getAttribute(name);
        return StringUtil.getStringWhetherNull(value);
    }
}
