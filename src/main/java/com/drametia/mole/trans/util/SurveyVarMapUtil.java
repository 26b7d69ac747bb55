/*
 * Keeps one process-wide SurveyMapperManager loaded from an XML file in the system data directory,
 * and answers key and environment lookups through it. initSurveyVarMapper parses the file with
 * XStream and then calls init so the manager's lookup map exists. getMapValue returns an empty
 * string until that has succeeded.
 */
package com.drametia.mole.trans.util;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.support.tools.IOUtil;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * <pre>
 * <b>调查视图取值转换工具类</b>
 * <b>Title</b>: SurveyVarMapUtil.java
 * </pre>
 */
public class SurveyVarMapUtil {

    /**
     * 变量映射文件名
     */
    private static final String VAR_MAP_FILE_NAME = "surveyVarMap.xml";

    private static SurveyMapperManager varSurveyMapManager;

    /**
     * Loading happens only while the field is null, so a missing or unreadable file leaves it null
     * and a later call tries again.
     */
    public static void initSurveyVarMapper() {
        if(varSurveyMapManager == null) {
            varSurveyMapManager = getSurveyVarMapper();
            if(varSurveyMapManager == null) { // 返回为null，说明文件不存在或没有读取成功
                return;
            }
            varSurveyMapManager.init();
        }
    }

    public static String getMapValue(String key, String env) {
        if(varSurveyMapManager == null) {
            return "";
        }
        return varSurveyMapManager.getMapValue(key, env);
    }
    
    private static SurveyMapperManager getSurveyVarMapper() {
        // The file name is appended with no separator, so the file is found only if the returned
        // path already ends with one; a null path becomes the text "null" through String.valueOf.
        String filePath = new StringBuilder(String.valueOf(SystemPathInfo.getSystemDataFilePath()))
                .append(VAR_MAP_FILE_NAME).toString();
        File file = new File(filePath);
        if(!file.exists()) {
            return null;
        }
        XStream stream = new XStream();
        stream.setClassLoader(SurveyMapperManager.class.getClassLoader());
        // XStream rejects types outside the com.drametia packages; the aliases below make class
        // simple names the element names, and make env, key and value XML attributes.
        stream.allowTypesByWildcard(new String[] { "com.drametia.**" });
        stream.alias(SurveyMapperManager.class.getSimpleName(), SurveyMapperManager.class);
        stream.aliasField("mappers", SurveyMapperManager.class, "mappers");

        stream.alias(VarMapper.class.getSimpleName(), VarMapper.class);
        stream.aliasAttribute(VarMapper.class, "env", "env");
        stream.aliasField("vars", VarMapper.class, "vars");

        stream.alias(Var.class.getSimpleName(), Var.class);
        stream.aliasField("items", Var.class, "items");
        stream.aliasAttribute(Var.class,"key", "key");
        stream.aliasAttribute(Var.class,"value", "value");
        
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            // The static field is set here, before initSurveyVarMapper calls init, so during that
            // span lookups see a manager whose map is not yet built and get an empty string.
            varSurveyMapManager = (SurveyMapperManager)stream.fromXML(is);
            return varSurveyMapManager;
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.close(is);
        }
        return null;
    }
    
}
