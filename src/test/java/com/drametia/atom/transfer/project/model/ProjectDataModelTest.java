/*
 * changeType turns a project type into a folder name: surrounding spaces are trimmed, a slash
 * becomes an underscore, and no text at all gives 其他.
 */
package com.drametia.atom.transfer.project.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ProjectDataModelTest {

	@Test
	void changeTypeGivesAFolderName() {
		assertEquals("招标控制价", ProjectDataModel.changeType(" 招标控制价 "));
		assertEquals("结算_审核", ProjectDataModel.changeType("结算/审核"));
		assertEquals("其他", ProjectDataModel.changeType(""));
	}
}
