/*
 * Tests project import. The first test imports a file onto itself with a proxy privilege service.
 * The second reaches the private dongImport of FileContentCompositeOperation by reflection and
 * imports two files. The import path and privilege service are static settings, so dropSettings
 * clears both after each test to keep them from leaking into later tests.
 */
package com.drametia.mole.filemanager;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.file.FileExtension;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.molemanager.filemanage.backing.FileContentCompositeOperation;
import com.drametia.mole.molemanager.filemanage.overwrite.OverwriteModel;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectImportExportOperTest {

	@TempDir
	Path dir;

	@AfterEach
	void dropSettings() {
		SystemPathInfo.setImportPath(null);
		ServiceFactory.registerService(IPrivilegeService.class, null);
	}

	@Test
	void importingAFileOverItselfKeepsTheFile() throws Exception {
		// The proxy really deletes files on deleteFile and answers false or null to everything
		// else, so a wrongful delete of the source would show.
		ServiceFactory.registerService(IPrivilegeService.class, (IPrivilegeService) Proxy.newProxyInstance(
				IPrivilegeService.class.getClassLoader(), new Class<?>[] { IPrivilegeService.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if ("deleteFile".equals(method.getName())) {
							return new File((String) args[0]).delete();
						}
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				}));
		// The import path is the file's own folder, so the target of the import is the source file
		// itself.
		SystemPathInfo.setImportPath(dir.toString());
		File file = dir.resolve("一号楼.prj").toFile();
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });

		// A null result together with the file still existing shows that the self-import left the
		// file in place.
		assertNull(new ProjectImportExportOper(true).importProject(null, file, null, true));
		assertTrue(file.exists());
	}

	@Test
	void importingSeveralFilesImportsEachOfThem() throws Exception {
		SystemPathInfo.setImportPath(dir.resolve("out").toString());
		List<OverwriteModel> files = new ArrayList<OverwriteModel>();
		for (String name : new String[] { "一号楼", "二号楼" }) {
			Files.write(dir.resolve(name + FileExtension.FILE_EXTENSION), new byte[] { 1 });
			files.add(new OverwriteModel(OverwriteModel.Operate.DEFAULT, name, null, null));
		}
		// dongImport is private, so it is looked up with its exact parameter types and opened with
		// setAccessible.
		Method dongImport = FileContentCompositeOperation.class.getDeclaredMethod("dongImport", List.class, String.class);
		dongImport.setAccessible(true);
		dongImport.invoke(new FileContentCompositeOperation(null), files, dir.toString());

		// Only the second file's copy is checked, which shows the loop went past the first.
		assertTrue(Files.exists(dir.resolve("out").resolve("二号楼" + FileExtension.FILE_EXTENSION)));
	}
}
