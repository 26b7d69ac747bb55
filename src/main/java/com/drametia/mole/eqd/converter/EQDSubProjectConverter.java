/*
 * Reads a subproject node. It creates a SubProject under the holder's project with the NAME
 * attribute, stores it on the holder, and reads base info and audit values from the node's
 * attributes before descending. Each TUNITPROJECT under ITEMS is handed to the XStream context for
 * UnitProject conversion. RESVALUESET fills the result value set and sets the total from its
 * "ZJHZ" entry. Finally the subproject's audit values are added into the project's audit.
 */
package com.drametia.mole.eqd.converter;

import com.drametia.atom.core.costlib.audit.IAudit;
import com.drametia.atom.core.costlib.costitem.CostItem;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.core.util.ValueSetUtil;
import com.drametia.atom.cost.business.audit.BaseAudit;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.extend.builder.DocumentDirector;
import com.drametia.mole.eqd.util.ConvertProc;
import com.drametia.mole.eqd.util.EQDHolder;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public class EQDSubProjectConverter extends EQDBaseConverter {

	public EQDSubProjectConverter(ConvertProc proc, EQDHolder holder) {
		super(proc, holder);
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String name = getProc().readString(reader, "NAME");
		Project project = getHolder().getProject();
		SubProject subProject = new DocumentDirector().addSubProject(project, name, -1);
		getHolder().setSubProject(subProject);
		getProc().setBaseInfo(reader, subProject);
		// Attributes belong to the current node, so they are read before the first moveDown.
		setBaseAuditData(reader, subProject);
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if ("ITEMS".equals(getProc().getCurrentNodeName(reader))) {
				while (reader.hasMoreChildren()) {
					reader.moveDown();
					String nodeName = getProc().getCurrentNodeName(reader);
					if ("TUNITPROJECT".equals(nodeName)) { // 解析单位工程
						context.convertAnother(subProject, UnitProject.class);
					}
					reader.moveUp();
				}
			} else if ("RESVALUESET".equals(getProc().getCurrentNodeName(reader))) {
				ValueSet resultValueSet = subProject.getResultValueSet();
				readValueSet(resultValueSet, reader);
				subProject.setTotal(ValueSetUtil.getValue("ZJHZ", resultValueSet));
				updateHJSurveyByXMLFile(subProject);
			}
			reader.moveUp();
		}
		IAudit audit = project.getAudit();
		// Runs after every child is read, so the project's audit includes this subproject's
		// accumulated values.
		subProject.getAudit().getValueSet().addTo(audit.getValueSet());
		return subProject;
	}

	/**
	 * When importing as audit, TOTAL becomes the audit total and is marked calculated; otherwise
	 * SQTOTAL and SQCALC are used.
	 */
	private void setBaseAuditData(HierarchicalStreamReader reader, CostItem costItem) {
		BaseAudit audit = getBaseAudit(costItem);
		if (getHolder().isImportDataAsAudit()) {
			readAsBeforeAudit(reader, audit);
			return;
		}
		audit.setAuditTotal(getProc().readDouble(reader, "SQTOTAL"));
		audit.setCalced(getProc().readBoolean(reader, "SQCALC"));
	}

	private BaseAudit getBaseAudit(CostItem costItem) {
		// Any audit that is not a BaseAudit, null included, is replaced on the item by a new
		// BaseAudit.
		IAudit audit = costItem.getAudit();
		BaseAudit result = null;
		if (!(audit instanceof BaseAudit)) {
			result = new BaseAudit();
			costItem.setAudit(result);
		} else {
			result = (BaseAudit) audit;
		}
		return result;
	}

	@Override
	public boolean canConvert(Class type) {
		return SubProject.class.equals(type);
	}

	private void readAsBeforeAudit(HierarchicalStreamReader reader, BaseAudit audit) {
		double totalPrice = getProc().readDouble(reader, "TOTAL");
		audit.setAuditTotal(totalPrice);
		audit.setCalced(true);
	}
}
