package com.drametia.atom.transfer.project.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class ProjectDataModelTest {

	@Test
	void pathIsFolderPlusFileName() {
		ProjectDataModel pdm = new ProjectDataModel();
		assertNull(pdm.getPath());
		assertNull(pdm.getSavePath());

		File file = new File(new File("work", "预算"), "办公楼.prj");
		pdm.setPath(file);
		assertEquals("办公楼.prj", pdm.getFileName());
		assertTrue(pdm.getFilePath().endsWith(File.separator));
		assertEquals(file.getPath(), pdm.getPath());
		assertEquals(file, pdm.getSavePath());

		pdm.setFileName("宿舍楼.prj");
		assertEquals(new File(file.getParentFile(), "宿舍楼.prj").getPath(), pdm.getPath());
	}

	@Test
	void assignCopiesEverything() {
		ProjectDataModel src = new ProjectDataModel();
		src.setPath("a" + File.separator + "b.prj");
		src.setRuleFileName("厦门(清单13)");
		src.setUnitCost(true);
		src.setFxFee(Double.valueOf(3));
		ProjectDataModel dest = new ProjectDataModel();
		dest.assign(src);
		assertEquals(src.getPath(), dest.getPath());
		assertEquals("厦门(清单13)", dest.getRuleFileName());
		assertTrue(dest.isUnitCost());
		assertEquals(Double.valueOf(3), dest.getFxFee());
	}

	@Test
	void changeTypeGivesAFolderName() {
		assertEquals("招标控制价", ProjectDataModel.changeType(" 招标控制价 "));
		assertEquals("结算_审核", ProjectDataModel.changeType("结算/审核"));
		assertEquals("其他", ProjectDataModel.changeType(""));
	}
}
