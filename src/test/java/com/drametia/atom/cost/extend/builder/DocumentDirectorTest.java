/*
 * Checks that the document director builds the project tree at given positions: sub-projects, a
 * unit project without spec listings, and spec listings created with an FX group and a CS measures
 * node, with or without a heading caption. A position of -1 appends and 0 inserts at the front.
 */
package com.drametia.atom.cost.extend.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drametia.atom.cost.business.project.Caption;
import com.drametia.atom.cost.business.project.GrpListing;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.SpecListing;
import com.drametia.atom.cost.business.project.StepCost;
import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.atom.transfer.project.model.ProjectDataModel;

import org.junit.jupiter.api.Test;

class DocumentDirectorTest {

	@Test
	void buildsTheTreeInOrder() {
		DocumentDirector director = new DocumentDirector();
		Project project = new DocumentDirector().createProject(new ProjectDataModel(), null);
		SubProject second = director.addSubProject(project, "二号楼", -1);
		// Inserting at 0 puts the later sub-project before the earlier one.
		SubProject first = director.addSubProject(project, "一号楼", 0);
		assertSame(first, project.getItem(0));
		assertSame(second, project.getItem(1));

		UnitProject unit = director.addUnitProjectWithNoSpec(first, "土建工程", "土建", null, null, -1);
		assertSame(first, unit.getOwner());
		// The unit type is stored as a condition on the unit.
		assertEquals("土建", unit.getCondSet().getCondValue(UnitProjectBuilder.UNIT_TYPE_COND));
		assertEquals(0, unit.subSize());

		SpecListing spec = director.addSpecListing(unit, "基础工程", -1);
		GrpListing fx = (GrpListing) spec.getObjectByName("FX");
		assertTrue(spec.getObjectByName("CS") instanceof StepCost);
		assertEquals(1, fx.subSize());
		// The spec gets a caption named after it as the group's first item.
		assertEquals("基础工程", ((Caption) fx.getItem(0)).getName());

		SpecListing bare = director.addSpecListingWithNoCaption(unit, "零星分项", 0);
		assertSame(bare, unit.getItem(0));
		// Without a caption the group starts empty, and the measures node is still made.
		assertEquals(0, ((GrpListing) bare.getObjectByName("FX")).subSize());
		assertTrue(bare.getObjectByName("CS") instanceof StepCost);
	}
}
