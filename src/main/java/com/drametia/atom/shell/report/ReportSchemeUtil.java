/*
 * Reads and writes report scheme files with XStream, lists a scheme's reports, and fills a report.
 * The template is located, compiled or loaded, cached, then filled with parameters and rows from
 * the data source class named by the scheme item. Reading accepts a wrapper, a scheme, a scheme
 * item or a list of these, and turns each into a ReportSchemeItem whose direct children point back
 * to it. ItemDataSource reads row values from maps, bean properties or cost item values. The only
 * shared state is the static template cache.
 */
package com.drametia.atom.shell.report;

import com.drametia.atom.core.costlib.baseitem.BaseItem;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.mole.report.ReportScheme;
import com.drametia.mole.report.ReportSchemeItem;
import com.drametia.mole.report.ReportSchemeWrapper;
import com.drametia.mole.reportctrl.datasource.IReportFillData;
import com.drametia.mole.reportctrl.datasource.ReportConfig;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

/**
 * Report schemes: reads a scheme file (.mrs, XStream XML of a scheme item, scheme or wrapper),
 * lists its reports, and fills a report's template from the data source class it names.
 */
public class ReportSchemeUtil {

	/**
	 * Keyed by absolute path plus last-modified time, so an edited template is loaded again;
	 * entries for earlier versions stay in the map.
	 */
	private static Map<String, JasperReport> reportCache = new HashMap<String, JasperReport>();

	private static XStream createXStream() {
		XStream xstream = new XStream(new DomDriver("UTF-8"));
		// Deserialization is limited to classes under com.drametia, and the aliases let files name
		// the three scheme types by their simple names, both when reading and when writing.
		xstream.allowTypesByWildcard(new String[] { "com.drametia.**" });
		xstream.alias("ReportSchemeItem", ReportSchemeItem.class);
		xstream.alias("ReportScheme", ReportScheme.class);
		xstream.alias("ReportSchemeWrapper", ReportSchemeWrapper.class);
		return xstream;
	}

	public static ReportSchemeItem readReportSchemeItem(String path) {
		List<ReportSchemeItem> schemes = readReportSchemes(path);
		// Returns the first scheme found, or null when the file yields none.
		return schemes.isEmpty() ? null : schemes.get(0);
	}

	public static List<ReportSchemeItem> readReportSchemes(String path) {
		List<ReportSchemeItem> schemes = new ArrayList<ReportSchemeItem>();
		File file = new File(path);
		// A missing file gives an empty list; a parse failure is printed and also gives an empty
		// list, so callers never see an exception here.
		if (!file.isFile()) {
			return schemes;
		}
		Object object;
		try {
			object = createXStream().fromXML(file);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return schemes;
		}
		// A list contributes each of its elements, and any other object is treated as a list of
		// one; elements of unknown type are dropped.
		List<?> objects = object instanceof List ? (List<?>) object : java.util.Collections.singletonList(object);
		for (Object one : objects) {
			ReportSchemeItem scheme = toSchemeItem(one);
			if (scheme != null) {
				schemes.add(scheme);
			}
		}
		return schemes;
	}

	private static ReportSchemeItem toSchemeItem(Object object) {
		if (object instanceof ReportSchemeWrapper) {
			object = ((ReportSchemeWrapper) object).getScheme();
		}
		if (object instanceof ReportScheme) {
			ReportScheme scheme = (ReportScheme) object;
			// A ReportScheme becomes a new root item named after it, holding the scheme's items as
			// children.
			ReportSchemeItem item = new ReportSchemeItem(scheme.getName(), null);
			for (ReportSchemeItem child : scheme.getItemList()) {
				item.add(child);
			}
			return item;
		}
		if (object instanceof ReportSchemeItem) {
			ReportSchemeItem item = (ReportSchemeItem) object;
			if (item.getItems() != null) {
				for (ReportSchemeItem child : item.getItems()) {
					// Owners are cleared before writing, so here they are set again for the direct
					// children only; deeper levels are kept as they were read.
					child.setOwner(item);
				}
			}
			return item;
		}
		return null;
	}

	public static void writeReportSchemeItem(ReportSchemeItem item, String path) throws java.io.IOException {
		// The writer is closed in the finally block even when cloning or writing fails.
		java.io.Writer writer = new java.io.OutputStreamWriter(new java.io.FileOutputStream(path), "UTF-8");
		try {
			ReportSchemeItem copy = item.clone();
			// Owner links of the clone and its direct children are cleared before writing, so
			// parents are not written out a second time inside their children.
			copy.setOwner(null);
			if (copy.getItems() != null) {
				for (ReportSchemeItem child : copy.getItems()) {
					child.setOwner(null);
				}
			}
			createXStream().toXML(copy, writer);
		} finally {
			writer.close();
		}
	}

	public static List<ReportSchemeItem> getReportItems(ReportSchemeItem scheme) {
		List<ReportSchemeItem> reports = new ArrayList<ReportSchemeItem>();
		collectReports(scheme, reports);
		return reports;
	}

	/**
	 * Depth-first with the parent before its children; any item with a non-empty report path
	 * counts, even one that has children.
	 */
	private static void collectReports(ReportSchemeItem item, List<ReportSchemeItem> reports) {
		if (item == null) {
			return;
		}
		if (item.getReportPath() != null && item.getReportPath().length() > 0) {
			reports.add(item);
		}
		if (item.hasItems()) {
			for (ReportSchemeItem child : item.getItems()) {
				collectReports(child, reports);
			}
		}
	}

	public static File getReportFile(ReportSchemeItem item) {
		File file = new File(item.getReportPath());
		// Relative paths resolve against the report folder: "gc/sum.jasper" becomes that folder's
		// gc/sum.jasper.
		if (file.isAbsolute()) {
			return file;
		}
		return new File(SystemPathInfo.getReportFilePath(), item.getReportPath());
	}

	public static JasperReport loadReport(File file) throws JRException {
		String key = file.getAbsolutePath() + "@" + file.lastModified();
		JasperReport report = reportCache.get(key);
		if (report != null) {
			return report;
		}
		// A .jrxml file, in any case, is compiled; any other file is loaded as an already compiled
		// report object.
		if (file.getName().toLowerCase().endsWith(".jrxml")) {
			report = JasperCompileManager.compileReport(file.getAbsolutePath());
		} else {
			report = (JasperReport) JRLoader.loadObject(file);
		}
		reportCache.put(key, report);
		return report;
	}

	public static JasperPrint fillReport(ReportSchemeItem item, Object owner) throws JRException {
		JasperReport report = loadReport(getReportFile(item));
		Map<String, Object> params = new HashMap<String, Object>();
		// Ends with a separator so that templates can append a subreport file name directly.
		params.put("SUBREPORT_DIR", getReportFile(item).getParentFile().getAbsolutePath() + File.separator);
		JRDataSource dataSource = null;
		String dsClassPath = item.getDsClassPath();
		if (dsClassPath != null && dsClassPath.trim().length() > 0) {
			Object source = createDataSource(dsClassPath.trim(), owner);
			// Parameters from the data source are added after SUBREPORT_DIR, so a parameter of the
			// same name replaces it. A JRDataSource is used as it is, and any other object is
			// ignored.
			if (source instanceof IReportFillData) {
				IReportFillData fillData = (IReportFillData) source;
				Map<String, Object> dsParams = fillData.getParamaters(owner);
				if (dsParams != null) {
					params.putAll(dsParams);
				}
				Collection<?> rows = fillData.getDSCollection(owner, new ReportConfig());
				if (rows != null) {
					dataSource = new ItemDataSource(rows);
				}
			} else if (source instanceof JRDataSource) {
				dataSource = (JRDataSource) source;
			}
		}
		if (dataSource == null) {
			// No usable source gives one empty record, so the template still prints once with all
			// fields null.
			dataSource = new JREmptyDataSource(1);
		}
		return JasperFillManager.fillReport(report, params, dataSource);
	}

	private static Object createDataSource(String className, Object owner) throws JRException {
		try {
			// The first public one-argument constructor that accepts the owner is used; with a
			// null owner any one-argument constructor qualifies and receives null. Otherwise the
			// public no-argument constructor is used, and any failure becomes a JRException naming
			// the class.
			Class<?> cls = Class.forName(className, true, ReportSchemeUtil.class.getClassLoader());
			for (Constructor<?> constructor : cls.getConstructors()) {
				Class<?>[] types = constructor.getParameterTypes();
				if (types.length == 1 && (owner == null || types[0].isInstance(owner))) {
					return constructor.newInstance(owner);
				}
			}
			return cls.getConstructor().newInstance();
		} catch (Exception e) {
			throw new JRException("无法创建报表数据源：" + className, e);
		}
	}

	/**
	 * Rows of a data source collection: a map gives its entry of the field name, any other row the
	 * bean property of that name, else, for a cost item, its value of that name.
	 */
	static class ItemDataSource implements JRRewindableDataSource {

		private Collection<?> rows;

		private Iterator<?> iterator;

		/**
		 * Row of the last successful next(); null before the first call and after moveFirst.
		 */
		private Object current;

		ItemDataSource(Collection<?> rows) {
			this.rows = rows;
			this.iterator = rows.iterator();
		}

		public boolean next() {
			if (iterator.hasNext()) {
				current = iterator.next();
				return true;
			}
			return false;
		}

		public Object getFieldValue(JRField field) throws JRException {
			Object value = getValue(current, field.getName());
			Class<?> type = field.getValueClass();
			// A String field gets String.valueOf of a non-string value, and a Double field gets
			// any Number as a double (Integer 3 becomes 3.0); other types pass through unchanged.
			if (value != null && type == String.class && !(value instanceof String)) {
				return String.valueOf(value);
			}
			if (value instanceof Number && type == Double.class) {
				return Double.valueOf(((Number) value).doubleValue());
			}
			return value;
		}

		private Object getValue(Object row, String name) throws JRException {
			if (row == null) {
				return null;
			}
			// For a map row the field name is the key, and a missing key gives null; "this" is not
			// special for maps.
			if (row instanceof Map) {
				return ((Map<?, ?>) row).get(name);
			}
			// The field name "this" gives the whole row, for templates that pass the row object
			// itself.
			if ("this".equals(name)) {
				return row;
			}
			try {
				// A readable bean property is tried first; reflection failures surface as a
				// JRException.
				BeanInfo info = Introspector.getBeanInfo(row.getClass());
				for (PropertyDescriptor descriptor : info.getPropertyDescriptors()) {
					if (descriptor.getName().equals(name) && descriptor.getReadMethod() != null) {
						return descriptor.getReadMethod().invoke(row);
					}
				}
			} catch (Exception e) {
				throw new JRException(e);
			}
			// A cost item's named value is used only when no readable property has that name.
			if (row instanceof BaseItem) {
				return ((BaseItem) row).getValueByName(name);
			}
			return null;
		}

		public void moveFirst() {
			// Restarts from the collection itself, so the rows must allow repeated iteration for
			// rewinding to work.
			iterator = rows.iterator();
			current = null;
		}
	}
}
