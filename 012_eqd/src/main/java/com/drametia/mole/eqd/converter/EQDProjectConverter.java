package com.drametia.mole.eqd.converter;

import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.listing.MaterialList;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.mole.eqd.util.ConvertProc;
import com.drametia.mole.eqd.util.EQDHolder;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

/**
 * Reads the root of an EQD file (HYMAKEESTDOC) into the project being imported: the file and
 * program versions of HEADER, the material list, every sub project (TSUBPROJECT, which reads its
 * unit projects) and the project totals (RESVALUESET). Container nodes around them are walked
 * through.
 */
public class EQDProjectConverter extends EQDBaseConverter {
	private Project project;

	public EQDProjectConverter(Project project, ConvertProc proc, EQDHolder holder) {
		super(proc, holder);
		this.project = project;
		holder.setProject(project);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class klass) {
		return Project.class.equals(klass);
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		getHolder().setProject(project);
		readChildren(reader, context);
		return project;
	}

	private void readChildren(HierarchicalStreamReader reader, UnmarshallingContext context) {
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = getProc().getCurrentNodeName(reader);
			if ("HEADER".equals(nodeName)) {
				readHeader(reader);
			} else if (isMaterialList(nodeName)) {
				context.convertAnother(project, MaterialList.class);
			} else if ("TSUBPROJECT".equals(nodeName)) {
				context.convertAnother(project, SubProject.class);
			} else if ("RESVALUESET".equals(nodeName)) {
				ValueSet resultValueSet = project.getResultValueSet();
				readValueSet(resultValueSet, reader);
				project.setTotal(ValueSetUtil.getValue("ZJHZ", resultValueSet));
				updateHJSurveyByXMLFile(project);
			} else if (reader.hasMoreChildren()) {
				readChildren(reader, context);
			}
			reader.moveUp();
		}
	}

	/** The versions of the file, which the converters of its parts depend on. */
	private void readHeader(HierarchicalStreamReader reader) {
		String fileVer = getProc().readString(reader, "FILEVER");
		if (fileVer != null && fileVer.length() > 0) {
			getHolder().setFilever(fileVer);
		}
		String exeVer = getProc().readString(reader, "EXEVER");
		if (exeVer != null && exeVer.length() > 0) {
			getHolder().setExever(exeVer);
		}
	}

	private static boolean isMaterialList(String nodeName) {
		return nodeName != null && nodeName.toUpperCase().contains("MATERIALLIST");
	}
}
