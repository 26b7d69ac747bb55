/*
 * Reads and writes a Project as XML through XStream, with the root element aliased to Project and
 * two converters registered that share one SSInfoHolder. Import checks the path, hands the project
 * to the holder, reads the file as UTF-8, then runs the project's recalculation chain. Export
 * writes the declaration text and then the serialized project. Read failures and export I/O
 * failures surface as SSImportException carrying a fixed message, with the cause dropped.
 */
package com.drametia.mole.ss.util;

import com.drametia.atom.core.costintf.IMessage;
import com.drametia.atom.core.init.AtomPlugin;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.ISyncQuotaNameProc;
import com.drametia.mole.ss.converter.SSListingConverter;
import com.drametia.mole.ss.converter.SSProjectConveter;
import com.drametia.mole.ss.exception.SSImportException;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * 导入BIM概预算成果文件。
 */
public class BimImporter
{
    /**
     * Bim文档根节点。
     */
    private Project project;

    /**
     * Passed to both registered converters and given the project before each read; nothing here
     * resets it between calls.
     */
    private SSInfoHolder holder;
    
    /**
     * Handed only to SSListingConverter.
     */
    private ISyncQuotaNameProc syncNameProc;
    /**
     * XML文档声明。
     */
    private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";

    /**
     * @param project 项目信息
     * @param holder 信息持有对象
     */
    public BimImporter(Project project, SSInfoHolder holder, ISyncQuotaNameProc syncNameProc)
    {
        // No argument is checked: exportBimFile does nothing for a null project, while
        // importBimFile needs a non-null one because calcProject dereferences it.
        this.project = project;
        this.holder = holder;
        this.syncNameProc = syncNameProc;
    }

    /**
     * 导出Bim文件。
     * @param filePath 文件路径。
     */
    public void exportBimFile(String filePath)
    {
        if (project != null)
        {
            XStream xs = getXStream();
            try
            {
                writeObj(filePath, xs, XML_DECLARATION);
            }
            catch (IOException e)
            {
                // The IOException is replaced, so callers see only the fixed message.
                throwException("导出BIM文件发生错误");
            }
        }
    }

    /**
     * @param fileName 文件名。
     * @param xs xstream。
     * @param declar 文档声明。
     * @throws IOException
     */
    private void writeObj(String fileName, XStream xs, String declar) throws IOException
    {
        Writer writer = null;
        try
        {
            // UTF-8 matches the encoding named in the declaration; FileOutputStream creates or
            // truncates the file.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"), 8192);
            writer.write(declar);
            xs.toXML(project, writer);
        }
        finally
        {
            // Runs on both success and failure, so the stream is released even when toXML throws
            // part way.
            IOUtil.close(writer);
        }
    }

    /**
     * 导入BIM成果文件。
     * @param filePath 文件路径。
     */
    public void importBimFile(String filePath)
    {
        // A null or empty path is a silent no-op, with no read and no recalculation.
        if (StringUtil.isStringEmptyOrNull(filePath))
        {
            return;
        }
        File file = new File(filePath);
        if (!file.exists())
        {
            throw new SSImportException("文件不存在");
        }
        // Recalculation runs only after the whole file has been read and is skipped if reading
        // throws.
        importBimXMLFile(filePath);
        calcProject();
    }

    /**
     * 计算项目
     */
    private void calcProject()
    {
        // Quantities are recomputed before calc, so the final calculation uses them.
        project.calcNotify(project, IMessage.MsgType.DOWNMSG_TYPE);
        project.reCalcAllQty();
        project.calc();
    }

    /**
     * 导入BIM成果XML文件。
     * @param filePath XML文件路径。
     */
    private void importBimXMLFile(String filePath)
    {
        // Set before fromXML so the converters, which hold this same holder, can reach the target
        // project while reading.
        holder.setProject(project);
        XStream xs = getXStream();
        InputStreamReader reader = null;
        try
        {
            reader = new InputStreamReader(new FileInputStream(filePath), "UTF-8");
            // The returned object is not kept; calcProject afterwards works on the project field.
            xs.fromXML(reader);
        }
        catch (UnsupportedEncodingException e)
        {
            throwException("读取BIM文件发生错误");
        }
        catch (FileNotFoundException e)
        {
            throwException("读取BIM文件发生错误");
        }
        catch (Exception e)
        {
            // Also catches runtime errors raised by the converters and replaces them with the same
            // message.
            throwException("读取BIM文件发生错误");
        }
        finally
        {
            IOUtil.close(reader);
        }
    }

    /**
     * @param message 异常消息。
     */
    private void throwException(String message)
    {
        // SSImportException must be unchecked, since this method declares no throws clause.
        throw new SSImportException(message);
    }

    /**
     * @return 获取xstream对象。
     */
    private XStream getXStream()
    {
        XStream xs = new XStream();
        // After the default security setup, only types matching com.drametia.** and XStream's
        // default-allowed types are accepted when reading.
        XStream.setupDefaultSecurity(xs);
        xs.allowTypesByWildcard(new String[] {"com.drametia.**"});
        // Classes named in the XML are looked up through AtomPlugin's class loader.
        CompositeClassLoader classLoader = new CompositeClassLoader();
        classLoader.add(AtomPlugin.class.getClassLoader());
        xs.setClassLoader(classLoader);
        // The root element "DrametiaDoc" maps to Project in both directions.
        xs.alias("DrametiaDoc", Project.class);
        xs.registerConverter(new SSProjectConveter(holder));
        xs.registerConverter(new SSListingConverter(holder, syncNameProc));
        return xs;
    }
}
