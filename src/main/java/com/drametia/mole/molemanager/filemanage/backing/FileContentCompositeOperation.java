/*
 * Carries out project actions for a file panel: it checks the panel's selection, imports packed
 * project files and tests whether an XML file is in the exchange format. Import splits a
 * pipe-separated path list and parses each archive's survey. When price information is present, it
 * copies the archive's MON files into the local month folder. Each file is then sorted by whether
 * a same-named file already sits in the target folder, conflicts are settled in an overwrite
 * dialog, and the combined list is imported one file at a time.
 */
package com.drametia.mole.molemanager.filemanage.backing;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.service.impl.PeriodInfoServiceImpl;
import com.drametia.atom.shell.windowsexplorer.util.FileWrapper;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.atom.transfer.project.model.ProjectDataModel;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.mole.filemanager.ProjectImportExportOper;
import com.drametia.mole.molemanager.filemanage.overwrite.OverwriteDialog;
import com.drametia.mole.molemanager.filemanage.overwrite.OverwriteModel;
import com.drametia.mole.projectfile.file.ProjectContentService;
import com.drametia.mole.projectfile.file.ProjectZipUtil;
import com.drametia.support.chardet.FileCharsetDetector;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class FileContentCompositeOperation {

    /**
     * Panel whose selection and refresh are used by the selection check; set by the constructor
     * and replaceable through the setter.
     */
    private AbstractFileContentManger fileManager;

    /**
     * Separator between the paths packed into the import argument.
     */
    private static final String SPRIT_TAG = "|";

    public FileContentCompositeOperation(AbstractFileContentManger fileManager) {
        this.setFileManager(fileManager);
    }

    /**
     * 新建工程
     */
    public void createNewProject(){

    }

    /**
     * 验证选择了一个工程
     */
    public boolean checkSelectOneProject(){
        // Returns false with a message for no selection, several selected items, or a wrapped file
        // that is gone from disk; objects that are not FileWrapper skip the existence test and
        // pass.
        boolean result = false;
        List<Object> objs = fileManager.getSelectedFiles();
        if(CollectionUtil.isEmpty(objs)){
            DialogAssistant.openInfomation("您尚未选择工程，请选择一个工程后执行当前操作。");
        }else if (objs.size() > 1) {
            DialogAssistant.openInfomation("您选择了多个工程，请选择一个工程后执行当前操作");
        }else {
            Object object = objs.get(0);
            if (object instanceof FileWrapper && !((FileWrapper) object).getFile().exists()) {
                DialogAssistant.openInfomation("你选择的对象不存在，可能已被删除或移动");
                // Reloads the list so that the vanished entry no longer shows in the panel.
                fileManager.refreshList();
            }else{
                result = true;
            }
        }
        return result;
    }

    /**
     * 设置父面板
     * @param  fileManager
     */
    public void setFileManager(AbstractFileContentManger fileManager) {
        this.fileManager = fileManager;
    }

    /**
     * 获取父面板
     * @return fileManager
     */
    public AbstractFileContentManger getFileManager() {
        return fileManager;
    }


    /**
     * Returns null for an empty argument, when the conflict dialog is not confirmed, or when
     * nothing was imported; otherwise it returns the model of the last imported file.
     */
    public ProjectDataModel importProject(String importFilesPath) {

        ProjectDataModel pdm = null;
        if (StringUtil.isStringEmptyOrNull(importFilesPath)) {
            return pdm;
        }
        // The pipe is escaped because split takes a regular expression, where a bare pipe means
        // alternation; "a.x|b.x" yields two paths.
        String[] srcPathArray = importFilesPath.split("\\" + SPRIT_TAG);
        if (null != srcPathArray && srcPathArray.length > 0) {
            // 冲突文件
            List<OverwriteModel> confilictFiles = new ArrayList<OverwriteModel>();
            // 不冲突文件
            List<OverwriteModel> unConfilictFiles = new ArrayList<OverwriteModel>();
            // 单文件 获取源路径
            String srcPath = FileUtil.getDir(srcPathArray[0]);
            // 循环导入文件直接导入工程，冲突文件组合 冲突文件列表 及默认路径
            for (String path : srcPathArray) {
                // Missing paths and directories are skipped without any message.
                File fileSrc = new File(path);
                if (!fileSrc.exists()) { // 文件不存在
                    continue;
                }
                if (!fileSrc.isFile()) { // 不是文件
                    continue;
                }
                try {
                    Survey survey = ProjectZipUtil.parseZipInfo(fileSrc);
                    if(survey != null){
                        SurveyItem zhjItem = survey.getItemByName("综合价信息价");
                        SurveyItem jxtbItem = survey.getItemByName("机械台班信息价");
                        // If either price item has a non-empty value, the archive's MON files are
                        // copied into the local month folder before the conflict test runs.
                        if((zhjItem != null && !StringUtil.isStringEmptyOrNull(zhjItem.getValue())) || (jxtbItem != null && !StringUtil.isStringEmptyOrNull(jxtbItem.getValue()))){
                            overWriteMons(fileSrc);
                        }
                    }
                    // A null survey reports an error for this file only, and the loop goes on with
                    // the next path.
                    if (survey == null) {
                        DialogAssistant.openInfomation("未知错误。");
                        continue;
                    }
                    String desFilePath = "";
                    // The target folder is the configured import path, or the default work catalog
                    // when no import path is set; the same choice is made in isfileConfilict.
                    if (StringUtil.isStringEmptyOrNull(SystemPathInfo.getImportPath())) {
                        SurveyUtil.getSurveyItemValue(survey, "编制类型");
                        desFilePath = FileUtil.includeTrailingBackslash(FileUtil.includeTrailingBackslash(SystemPathInfo.getDefaultWorkCatalog()));
                    } else {
                        desFilePath = FileUtil.includeTrailingBackslash(SystemPathInfo.getImportPath());
                    }
                    // 冲突文件列表
                    // 打包的文件与默认目录的关系
                    if (isfileConfilict(survey,new File(path))) {
                        // The operation is left null so that the overwrite dialog can set it; the
                        // name is later joined to srcPath and the project extension in dongImport.
                        OverwriteModel om = new OverwriteModel(null, FileUtil.getTrueFileName(path),
                            null, desFilePath);
                        // 这里传递的survey是解析工程文件时得到的
                        om.setSurvey(survey);
                        confilictFiles.add(om);
                    } else {
                        // Files without a conflict get DEFAULT, which dongImport imports with no
                        // destination and no overwrite.
                        OverwriteModel om = new OverwriteModel(OverwriteModel.Operate.DEFAULT,
                            FileUtil.getTrueFileName(path), null, desFilePath);
                        // 这里传递的survey是解析工程文件时得到的
                        om.setSurvey(survey);
                        unConfilictFiles.add(om);
                    }
                } catch (IOException e) {
                    // An I/O failure shows its message and only this file is dropped; any other
                    // exception is printed and reported with a generic message.
                    DialogAssistant.openInfomation(e.getLocalizedMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogAssistant.openInfomation("导入工程失败");
                }
            }
            if (!CollectionUtil.isEmpty(confilictFiles)) {// 冲突列表不为空
                OverwriteDialog dialog = new OverwriteDialog(getShell(), confilictFiles);
                // Any result other than 0 abandons the whole import, including the files without
                // conflict, and returns null.
                if (dialog.open() != 0) {
                    return pdm;
                }
                // The dialog's models join the non-conflicting ones, and their operation decides
                // between cover, rename and cancel in dongImport.
                unConfilictFiles.addAll(dialog.getOverwriteFile());
            }
            // 导入文件
            try {
                // Every file is read back from the first path's directory by its name plus the
                // project extension, so the listed paths are expected to share one folder.
                pdm = dongImport(unConfilictFiles, srcPath);
            } catch (IOException e) {
                DialogAssistant.openInfomation(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        return pdm;
    }

    private ProjectDataModel dongImport(List<OverwriteModel> unConfilictFiles, String srcPath)
            throws IOException {
        ProjectDataModel pdm = null;
        // Every model whose operation is not CANCEL is imported, and the last import's result is
        // returned. An empty or all-cancelled list gives null.
        for (OverwriteModel model : unConfilictFiles) {
            // A fresh importer is built for each file.
            ProjectImportExportOper exportOper = new ProjectImportExportOper(true);
            switch (model.getOperate()) {
                case CANCEL: // 取消无操作
                    continue;
                case RENAME: // 重命名
                    // Rename writes to targetFolder plus the new name and extension; importProject
                    // builds targetFolder with a trailing separator, so no separator is added
                    // here.
                    pdm = exportOper.importProject(model.getSurvey(),
                        new File(FileUtil.includeTrailingBackslash(srcPath) + model.getOldFileName()
                                + FileExtension.FILE_EXTENSION), new File(model.getTargetFolder()+ model.getNewFileName()+ FileExtension.FILE_EXTENSION), false);
                    break;
                case COVER: // 覆盖
                    // Cover passes no destination and true as the last argument, where DEFAULT
                    // passes false.
                    pdm = exportOper.importProject(model.getSurvey(),
                        new File(FileUtil.includeTrailingBackslash(srcPath) + model.getOldFileName()
                                + FileExtension.FILE_EXTENSION), null, true);
                    break;
                case DEFAULT: // 默认
                    pdm = exportOper.importProject(model.getSurvey(),
                        new File(FileUtil.includeTrailingBackslash(srcPath) + model.getOldFileName()
                                + FileExtension.FILE_EXTENSION), null, false);
                    break;
                default:
                    // Any other operation stops the loop and returns null, discarding results of
                    // files already imported.
                    return null;
            }
        }
        return pdm;
    }


    /**
     * 导入mon文件，并覆盖重复
     * @param fileSrc
     * @throws IOException
     * @throws FileNotFoundException
     */
    private void overWriteMons(File fileSrc) throws IOException, FileNotFoundException {
        //mon 是否覆盖
        int isOverWriteMon = 0;
        // The archive is decrypted into a file, and that file is unzipped into its own folder,
        // which holds the MON subfolder read below.
        String desFile = ProjectContentService.getDecryProjectFile(fileSrc);
        String folder = desFile.substring(0,desFile.lastIndexOf(File.separator));
        ProjectZipUtil.unZipCompressFile(desFile,folder);
        File tempDir = new File(folder + File.separator + "MON" + File.separator);
        // With no MON subfolder listFiles gives null, so nothing is copied, but the work folder is
        // still deleted at the end.
        File[] fMons = tempDir.listFiles();
        //判断本地备份和sbp中包含的备份文件是不是完全相同，以此判定是否要进行备份覆盖的操作且进行有且仅有的一次询问是否覆盖的动作
        if (fMons != null) {
            // The question is asked at most once: the first MON file that already exists locally
            // prompts it, and that answer covers every file. Example: with three MON files and
            // none present locally, no prompt appears, the flag stays 0, and all three are copied
            // with overwrite set to true.
            for (File newMon : fMons) {
                String monPath = SystemPathInfo.getMonthFilePath() + newMon.getName();
                File oldMon = new File(monPath);
                if(oldMon.exists()){
                    isOverWriteMon = DialogAssistant.openQuestion("工程文件(" + fileSrc.getPath().substring
                            (fileSrc.getPath().lastIndexOf(File.separator) + 1) + ")的信息价文件是否覆盖本地信息价文件?");
                    break;
                }
            }

            File[] monFiles = tempDir.listFiles();
            for (File newMon : monFiles) {
                String monPath = SystemPathInfo.getMonthFilePath() + newMon.getName();
                File oldMon = new File(monPath);
                // An existing month file is closed before the copy reaches it.
                if(oldMon.exists()) {
                    //关闭db4o文件
                    PeriodInfoServiceImpl.closeDB4OFile(newMon.getName());
                }
                // The overwrite flag is true only when the answer was 0 or no question was asked.
                FileUtil.copyFile(newMon, oldMon, (isOverWriteMon == 0));
            }
        }
        // Removes the whole folder that holds the decrypted file, together with the unzipped
        // content.
        FileUtil.deleteFolder(folder);
    }


    /**
     * A conflict means a regular file with the source's name already exists in the target folder.
     * A missing target folder is created and counts as no conflict, and any exception also gives
     * false.
     */
    private boolean isfileConfilict(Survey survey,File fileSrc) {

        boolean result = false;
        try{
            if (survey == null) {
                return result;
            }
            String desPath = "";
            if (StringUtil.isStringEmptyOrNull(SystemPathInfo.getImportPath())) {
                desPath = FileUtil.includeTrailingBackslash(SystemPathInfo.getDefaultWorkCatalog());
            } else {
                desPath = FileUtil.includeTrailingBackslash(SystemPathInfo.getImportPath());
            }
            File desFile = new File(desPath);
            if (!desFile.exists()) {
                desFile.mkdirs();
                return false;
            } else {
                desFile = new File(desPath,fileSrc.getName());
                if (desFile.exists() && desFile.isFile()) {
                    result = true;
                }
                return result;
            }
        }catch(Exception e){
            return false;
        }
    }


    /**
     * 判断xml文件是否为工程造价电子数据交换格式
     * @param path
     */
    public boolean isFJXMLFormat(String path) {

        // A null result means the file was not detected as UTF-8, so GB18030 is used to read it.
        String encoding = FileCharsetDetector.isUTF8Encoding(path);
        if (encoding == null) {
            encoding = "GB18030";
        }
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // 不解析外部实体
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        Reader inputReader = null;
        try {
            inputReader = FileUtil.getExcludeBomInputStream(path, encoding);

            XMLStreamReader reader = factory.createXMLStreamReader(inputReader);
            int event;
            // Only the first GCZJWJ element decides the result: its WJMC attribute is read, with
            // ZXBZMC as a fallback. The result is true only if that name contains the
            // exchange-guide phrase.
            while (reader.hasNext()) {
                event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    String elementName = reader.getLocalName();
                    if ("GCZJWJ".equalsIgnoreCase(elementName)) {
                        Map<String, String> nodeAttributes = FileUtil.getNodeAttributes(reader);
                        String wjmc = nodeAttributes.get("WJMC");
                        if (StringUtil.isStringEmptyOrNull(wjmc)) {
                            wjmc = nodeAttributes.get("ZXBZMC");
                        }

                        if (StringUtil.isStringEmptyOrNull(wjmc)) {
                            return false;
                        }
                        return wjmc
                            .contains("工程造价电子数据交换导则");
                    }
                }
            }
            // A file with no GCZJWJ element at all is rejected.
            return false;
        } catch (XMLStreamException e) {
            // Input that cannot be parsed as XML is rejected rather than thrown.
            return false;
        } finally {
            // Runs on every exit, including the early returns inside the loop.
            IOUtil.close(inputReader);
        }
    }

    /**
     * 获取目标面板
     */
    public Composite getTargetCompoiste() {
        // Returns the active shell rather than the panel's own composite.
        return ShellUtils.getActiveShell();
    }

    private Shell getShell() {
        // Parent shell for the overwrite dialog in importProject.
        return this.getTargetCompoiste().getShell();
    }


}
