/*
 * Fills an indicator template read from the classpath with values from a JSON array, and can graft
 * the result into another XML file. replaceAll stores the array, which also builds a fresh
 * ZBExprCalc, then parses the template and walks the subtree under the first GCZJZB element.
 * During that walk, bracketed attribute values are computed as numbers by ZBExprCalc, and values
 * holding a ${...} placeholder are filled through ExportZBUtils.getValueStr. The filled document
 * stays in the doc field for exportToNewFile(String). addGCTZUnderNode runs the same fill and
 * attaches the template root inside a parsed file; addGCTZ2File then writes that file back in
 * place.
 */
package com.drametia.mole.zbfx.manager.xml;

import com.alibaba.fastjson.JSONArray;
import com.drametia.atom.core.costlib.script.FuncMath;
import com.drametia.mole.resourcemanager.ResourceManager;
import com.drametia.mole.zbfx.manager.Mapper;
import com.drametia.mole.zbfx.manager.ZBExprCalc;
import com.drametia.mole.zbfx.manager.utils.ExportZBUtils;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultAttribute;
import org.xml.sax.SAXException;

/**
 * XML管理器<br>
 * 工程造价指标模版<br>
 * <div style="color:red"> " 表达式计算需要 ZBExprCalc辅助完成， 此类作为字符串替换" </div>
 */
public class XMLManager {

    /**
     * Resolved relative to this class through ResourceManager; each replaceAll rereads it, so
     * every fill starts from the unmodified template.
     */
    private final static String SRC_PATH = "rule/xml/工程造价指标模版.xml";

    /**
     * Read by replaceStr and also held by calc; set only through setJsonArray so the two stay in
     * step.
     */
    private JSONArray jsonArray;

    /**
     * Initialised once in the constructor and shared by calc and every string lookup.
     */
    private Mapper mapper = new Mapper();// 指标项映射器

    /**
     * The last document built by replaceAll; exportToNewFile(String) writes this, so replaceAll
     * must have run first.
     */
    private Document doc;
    /**
     * Null until setJsonArray runs; replaceNum depends on it.
     */
    private ZBExprCalc calc;

    public XMLManager() {
        mapper.init();
    }

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    public void setJsonArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
        calc = new ZBExprCalc(jsonArray, mapper);
    }

    /**
     * 追加GCTZ节点
     * 
     * @param filePath
     * @param nodeName
     * @param jsonArray
     * @return 返回完整文档对象
     * @throws FileNotFoundException
     * @throws DocumentException
     */
    public Document addGCTZUnderNode(String filePath, String nodeName, JSONArray jsonArray)
            throws FileNotFoundException, DocumentException {
        InputStream is = null;
        Document fileDoc = null;
        try {
            is = new FileInputStream(filePath);
            SAXReader reader = new SAXReader();
            // 禁止解析外部实体
            try {
                // These features stop the parser from loading external entities or DTDs named in
                // the input file; if one is rejected, the failure is printed and parsing
                // continues.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException e) {
                e.printStackTrace();
            }
            fileDoc = reader.read(is);
            Element node = findElement(fileDoc, nodeName);
            // Also replaces this manager's jsonArray, calc and doc as a side effect.
            Document gctzDoc = replaceAll(jsonArray);
            if (gctzDoc != null && node != null) {
                // The filled template's root goes under the first element named nodeName, found
                // depth-first. If the template cannot be read or no such element exists, the
                // file's document is returned without it.
                node.add(gctzDoc.getRootElement());
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Printed and rethrown so the caller still sees the failure; the stream is closed in
            // finally either way.
            throw e;
        } catch (DocumentException e) {
            e.printStackTrace();
            throw e;
        } finally {
            IOUtil.close(is);
        }
        return fileDoc;
    }

    /**
     * 追加GCTZ重新输出文件
     * 
     * @param filePath
     * @param nodeName
     * @param jsonArray
     * @throws DocumentException
     * @throws IOException
     */
    public void addGCTZ2File(String filePath, String nodeName, JSONArray jsonArray) throws DocumentException, IOException {
        Document doc = addGCTZUnderNode(filePath, nodeName, jsonArray);
        // The document is written over the file it was read from.
        if (doc != null) {
            exportToNewFile(filePath, doc);
        }
    }

    /**
     * 文档对象赋值<br>
     * 若需要输出新文件 请调用 {@link #exportToNewFile(String) }<br>
     * 
     * @param jsonArray
     * @return
     */
    public Document replaceAll(JSONArray jsonArray) {
        setJsonArray(jsonArray); // 初始化 jsonArray
        InputStream is = null;
        try {
            is = ResourceManager.getFileAsInputStream(XMLManager.class, SRC_PATH);
            SAXReader reader = new SAXReader();
            doc = reader.read(is);
            // Attributes outside the first GCZJZB element, including those above it, stay as
            // written in the template.
            Element gczjzb = findElement(doc, "GCZJZB");
            if (gczjzb != null) { // 修改指标值
                replaceAllExpAttr(gczjzb);
            }
            return doc;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtil.close(is);
        }
        // Reached only after a read or parse failure, already printed.
        return null;
    }

    private Element findElement(Document document, String nodeName) {
        if (document == null) {
            return null;
        }
        Element root = document.getRootElement();
        if (root == null) {
            return null;
        }
        return findElement(root, nodeName);
    }

    private Element findElement(Element element, String nodeName) {
        // Pre-order search: the element itself is tested before its children, and the first match
        // in document order wins.
        if (StringUtil.sameStr(nodeName, element.getName())) {
            return element;
        }
        List<?> children = element.elements();
        if (CollectionUtil.isEmpty(children)) {
            return null;
        }
        for (Object obj : children) {
            if (!(obj instanceof Element)) {
                continue;
            }
            Element child = findElement((Element) obj, nodeName);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * 替换所有 表达式 属性为实际值
     * 
     * @param element
     */
    private void replaceAllExpAttr(Element element) {
        // The element's own attributes are rewritten before its children, so the whole subtree is
        // covered.
        replaceExpAttr(element);
        List<?> children = element.elements();
        if (CollectionUtil.isEmpty(children)) {
            return;
        }
        for (Object obj : children) {
            if (!(obj instanceof Element)) {
                continue;
            }
            replaceAllExpAttr((Element) obj);
        }
    }

    /**
     * 替换 表达式 属性为实际值
     * 
     * @param element
     */
    protected void replaceExpAttr(Element element) {
        List<?> attrs = element.attributes();
        if (CollectionUtil.isEmpty(attrs)) {
            return;
        }
        for (Object obj : attrs) {
            // Attributes of any other implementation are left untouched.
            if (!(obj instanceof DefaultAttribute)) {
                continue;
            }
            DefaultAttribute attr = (DefaultAttribute) obj;
            // The trimmed value is what gets tested and rewritten, so a replaced value loses
            // surrounding spaces.
            String value = attr.getValue().trim();
            if (StringUtil.isStringEmptyOrNull(value)) {
                continue;
            }
            // The bracket form is checked first: a value starting with "[" and ending with "]" is
            // computed even if it also holds a ${...}.
            if (value.indexOf("[") == 0 && value.lastIndexOf("]") == value.length() - 1) { // 数值指标
                attr.setValue(replaceNum(value));
            } else if (value.indexOf("${") > -1 && value.indexOf("}") > value.indexOf("${")) { // 拼凑指标
                attr.setValue(replaceStr(value));
            }
        }
    }

    /**
     * 替换字符串
     * 
     * @param value
     * @return
     */
    protected String replaceStr(String value) {
        String expr = null;
        // Only the first placeholder is filled, up to the first "}". Example: "${A.x+B.y} total"
        // gives expr "A.x+B.y", then "1;2 total" when getValueStr returns "1;2".
        expr = value.substring(value.indexOf("${") + 2, value.indexOf("}"));
        String strVal = ExportZBUtils.getValueStr(expr, jsonArray, mapper);
        if (StringUtil.isStringEmptyOrNull(strVal)) {
            strVal = "";
        }
        // Every identical occurrence of that placeholder in the value is substituted.
        value = value.replace("${" + expr + "}", strVal);
        return value;
    }

    /**
     * 替换数字
     * 
     * @param value
     * @return
     */
    protected String replaceNum(String value) {
        // Every bracket is removed, not only the outer pair. Example: "[A.x*2]" becomes "A.x*2"
        // before it reaches calc.
        value = value.replace("[", "").replace("]", "");
        double result = calc.getResult(value);
        // Example: a result of -3.5 is written as 0; positive results are rounded to two decimals
        // before formatting.
        if (result < 0) { // 负数禁用
            result = 0;
        }
        return StringUtil.formatDecimalByDef(FuncMath.roundFloatTo(result, 2));
    }

    public void exportToNewFile(String outFilePath) throws IOException {
        exportToNewFile(outFilePath, doc);
    }

    /**
     * 导出文档对象到指定新文件路径
     * 
     * @param outFilePath
     * @param doc
     * @throws IOException
     */
    public void exportToNewFile(String outFilePath, Document doc) throws IOException {
        OutputStream os = null;
        try {
            // Creates or truncates the target file before writing.
            os = new FileOutputStream(outFilePath);
            XMLWriter writer = new XMLWriter(os);
            writer.write(doc);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            IOUtil.close(os);
        }
    }

    /**
     * 测试入口
     * 
     * @param args
     * @throws IOException
     */
    public static void main(String[] args) throws IOException {
        String outPath = "H:/开发文件/DemoProject/导出业绩备案/replace.xml";
        XMLManager manager = new XMLManager();
        JSONArray array = new JSONArray();
        // Fills the template with an empty array, prints the document, then writes it to a fixed
        // local path.
        System.out.println(manager.replaceAll(array));
        manager.exportToNewFile(outPath);
    }
}
