/*
 * Supplies comparison data from two sources. getEquipGroups builds one equipment group for each
 * UnitProject of an in-memory Project. The ZB getters parse a ZB file with XStream, in which a
 * ZBResolver converter fills a listing list and an equipment list that are then cached in fields.
 * Either getter triggers the parse when its own field is null, and one parse fills both fields.
 */
package com.drametia.mole.bid.check.project;

import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.cost.business.project.equipment.Equipment;
import com.drametia.atom.cost.business.project.equipment.EquipmentList;
import com.drametia.basic.ui.util.DialogAssistant;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.IOUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class ZBProjectValidator extends BaseProjectValidator {

	private List<CheckDataGroup<CheckZBListingData>> listingGroups;
	private List<CheckDataGroup<CheckZBData>> equipmentGroups;

	/**
	 * A null project, a missing equipment list or no unit projects all yield an empty list; unit
	 * projects without equipment add no group.
	 */
	public List<CheckDataGroup<Equipment>> getEquipGroups(Project project) {
		List<CheckDataGroup<Equipment>> result = new ArrayList<CheckDataGroup<Equipment>>();
		if (project == null) {
			return result;
		}
		EquipmentList equipmentList = project.getEquipmentList();
		if (equipmentList == null) {
			return result;
		}
		java.util.List<UnitProject> unitProjects = project.getChildrenByClass(UnitProject.class);
		if (CollectionUtil.isEmpty(unitProjects)) {
			return result;
		}
		for (UnitProject unitProject : unitProjects) {
			CheckDataGroup<Equipment> group = genEquipGroup(unitProject,
					equipmentList.getAllEquipments(unitProject));
			if (group != null) {
				result.add(group);
			}
		}
		return result;
	}

	private CheckDataGroup<Equipment> genEquipGroup(UnitProject unitProject, List<Equipment> allEquipments) {
		if (CollectionUtil.isEmpty(allEquipments)) {
			return null;
		}
		// The group key is the unit project's path from CostUtil.getRelativePath.
		CheckDataGroup<Equipment> result = new CheckDataGroup<Equipment>(CostUtil.getRelativePath(unitProject));
		result.addItems(allEquipments);
		return result;
	}

	public List<CheckDataGroup<CheckZBListingData>> getZBListingGroups(String filePath) {
		// Once a parse has succeeded, the cached lists are returned whatever path is passed later;
		// after a failure both fields are null, so the next call parses again.
		if (listingGroups == null) {
			getZBCheckData(filePath);
		}
		return listingGroups;
	}

	public List<CheckDataGroup<CheckZBData>> getZBEquipmentGroups(String filePath) {
		if (equipmentGroups == null) {
			getZBCheckData(filePath);
		}
		return equipmentGroups;
	}

	/**
	 * 解析ZB文件中的清单和设备数据, 解析失败时两者均置为null
	 * 
	 * @param filePath ZB文件路径
	 */
	private void getZBCheckData(String filePath) {
		XStream stream = new XStream();
		CompositeClassLoader classLoader = new CompositeClassLoader();
		classLoader.add(ZBProjectValidator.class.getClassLoader());
		stream.setClassLoader(classLoader);
		// All types are denied first, then only null, primitives and Project are allowed for
		// deserialization.
		stream.addPermission(NoTypePermission.NONE);
		stream.addPermission(NullPermission.NULL);
		stream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		stream.allowTypes(new Class[] { Project.class });
		// Both lists are created before the converter is built, so ZBResolver fills the same
		// instances that the fields hold.
		listingGroups = new ArrayList<CheckDataGroup<CheckZBListingData>>();
		equipmentGroups = new ArrayList<CheckDataGroup<CheckZBData>>();
		// Maps the root element name to Project so that parsing reaches the registered converter.
		stream.alias("INVITEBIDDINGPROJECT", Project.class);
		stream.registerConverter(new ZBResolver(listingGroups, equipmentGroups));

		Reader reader = null;
		try {
			// The file is decoded as GB18030 through an 8 KiB buffer.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "GB18030"), 8 * 1024);
			stream.fromXML(reader);
		} catch (Exception e) {
			listingGroups = null;
			equipmentGroups = null;
			DialogAssistant.openInfomation("ZB文件格式错误，无法继续核对");
		} finally {
			IOUtil.close(reader);
		}

	}

}
