/*
 * Imports an encrypted exchange file into an existing project. importSLFile copies the source to a
 * temporary file, decrypts that copy through Cipher, reads the result as GBK-encoded XML, and
 * passes it to an XStream built by getZBXStream with converters tied to the project and config.
 * The XStream setup denies all types except those allowed explicitly and loads classes through
 * AtomPlugin's class loader.
 */
package com.drametia.mole.sl.convert;

import com.drametia.atom.core.init.AtomPlugin;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.sec.documnet.cipher.Cipher;
import com.drametia.support.tools.FileUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SLFileAssistant {

	public static Map<String, String> quotaAdjustMap = null;

	public boolean importSLFile(Project project, String slFileName,
			ConvertConfig config) {
		// Without a target project nothing is read and false is returned.
		if (project == null) {
			return false;
		}
		try {
			// 创建临时文件
			File createTempFile = File.createTempFile("~sl", "molev3");
			// createTempFile has already created the file, so this call finds it existing and
			// changes nothing.
			createTempFile.createNewFile();
			// 先把要导入的文件复制到临时文件
			FileUtil.copyFile(new File(slFileName), createTempFile);
			// 按编码读取文档,是用现有的java解密程序给解密
			InputStreamReader reader = null;
			// 解密
			Cipher cipher = new Cipher();
			// desCryptFile returns the path of the decrypted output, which is checked below before
			// reading.
			String desCryptFile = cipher.desCryptFile("TSLCipherHandler",
					createTempFile.getPath());
			File fileTarget = new File(desCryptFile);

			if (!fileTarget.exists() || !fileTarget.isFile()) {
				throw new SLImportException("读取算量文件数据失败，无法导入");
			}

			InputStream in = new FileInputStream(desCryptFile);
			reader = new InputStreamReader(in, "GBK");

			// 对XML进行转化.转换到模型对象
			XStream xs = getZBXStream(project, config);
			// The object returned is discarded; any effect of the import comes from the registered
			// converters, SLProjectConvert being the one given the target project.
			xs.fromXML(reader);

			if (reader != null) {
				reader.close();
			}
			// Removes the decrypted file and the temporary copy once parsing is done.
			FileUtil.deleteFolder(desCryptFile);
			FileUtil.deleteFolder(createTempFile);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException from copying, decrypting or reading ends the import with false.
			return false;
		}
	}

	private XStream getZBXStream(Project project, ConvertConfig config) {
		// A fresh map replaces any external info from an earlier import before the listing and
		// quota converters, which share this config, run.
		config.setExternalInfo(new HashMap<>());
		XStream xs = getCommonXStream();
		xs.alias("INVITEBIDDINGPROJECT", Project.class);
		xs.registerConverter(new SLProjectConvert(project));
		xs.registerConverter(new SLSubProjectConverter());
		xs.registerConverter(new SLUnitProjectConverter());
		xs.registerConverter(new SLListingConvert(config));
		xs.registerConverter(new SLQuotaConverter(config));
		return xs;
	}

	private XStream getCommonXStream() {
		XStream xs = new XStream(new XppDriver() {

			@Override
			public HierarchicalStreamWriter createWriter(Writer out) {
				return new CompactWriter(out);
			}
		});
		// NO_REFERENCES makes XStream neither write nor resolve reference attributes, so each
		// element is read as its own object.
		xs.setMode(XStream.NO_REFERENCES);

		// Everything is denied first. Then nulls, primitives, arrays, String, collections, maps
		// and com.drametia classes are allowed.
		xs.addPermission(NoTypePermission.NONE);
		xs.addPermission(NullPermission.NULL);
		xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xs.addPermission(ArrayTypePermission.ARRAYS);
		xs.allowTypes(new Class[] { String.class });
		xs.allowTypeHierarchy(Collection.class);
		xs.allowTypeHierarchy(Map.class);
		xs.allowTypesByWildcard(new String[] { "com.drametia.**" });

		// Class names in the XML are resolved through AtomPlugin's class loader, which matters
		// where the default loader cannot see plugin classes.
		CompositeClassLoader classLoader = new CompositeClassLoader();
		classLoader.add(AtomPlugin.class.getClassLoader());
		xs.setClassLoader(classLoader);
		
		return xs;
	}
}
