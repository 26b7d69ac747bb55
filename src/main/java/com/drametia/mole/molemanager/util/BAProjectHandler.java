/*
 * Decrypts a filing project file into a "BA" folder under a temp directory and returns the
 * decrypted file's path, doing the work inside a progress dialog. The runnable reports back
 * through two buffers captured from the method: one gets an error message and the other the output
 * path. After the dialog returns, an error is shown and null is returned; otherwise the path is
 * returned. The path is an empty string if the dialog threw before the path was appended.
 */
package com.drametia.mole.molemanager.util;

import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.progress.ProgressDialog;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.basic.ui.util.ShellUtils;
import com.drametia.support.tools.FileUtil;
import com.drametia.support.tools.StringUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class BAProjectHandler {

    public String getDecProjectFile(File openFile) {
        ProgressDialog pDialog = new ProgressDialog(ShellUtils.getActiveShell(), "打开晨峰备案工程文件");
        // StringBuffers are used because the anonymous runnable can only capture effectively final
        // locals, so results are passed back by appending rather than assigning.
        StringBuffer sb = new StringBuffer();
        StringBuffer sbPath = new StringBuffer();
        try {
            pDialog.run(true, false, new IRunnableWithProgress() {

                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask("正在解密工程文件……", IProgressMonitor.UNKNOWN);
                    // Prefers the JVM temp directory and falls back to the system temp path when
                    // the property is empty or names a missing directory.
                    String userDataFilePath = System.getProperty("java.io.tmpdir");
                    if (StringUtil.isStringEmptyOrNull(userDataFilePath) || !FileUtil.directoryExist(userDataFilePath))
                        userDataFilePath = SystemPathInfo.getSystemTmpFilePath();

                    File baRootFile = new File(userDataFilePath, "BA");
                    if (!FileUtil.directoryExist(baRootFile))
                        baRootFile.mkdirs();

                    // The output name is the source file's name from getTrueFileName plus
                    // FILE_EXTENSION. Opening the same source again reuses that name, and
                    // decryptBAFile deletes any existing target first.
                    File saveBaFile = new File(baRootFile,
                            FileUtil.getTrueFileName(openFile.getAbsolutePath()) + FileExtension.FILE_EXTENSION);
                    int result = BAUtils.decryptBAFile(openFile, saveBaFile);
                    // Any nonzero code from decryptBAFile (the negative error constants) is
                    // reduced to one generic message; the path buffer stays empty.
                    if (result != 0) {
                        sb.append("备案文件解密失败。");
                        return;
                    }
                    sbPath.append(saveBaFile.getPath());
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A non-empty error buffer takes precedence and yields null, so callers must null-check
        // before using the path.
        if (sb.length() > 0) {
            DialogAssistant.openInfomation(sb.toString());
            return null;
        }
        return sbPath.toString();
    }

}
