package com.drametia.atom.cost.business.project.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.drametia.atom.core.costintf.IValueSet;
import com.drametia.atom.core.costlib.summary.ValueSet;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.business.project.extend.SurveyItem;

public class AuditAnalizerTest {

	@Test
	public void parametersAreFilledByPlaceAndReadAsPlaceholders() throws Exception {
		Project project = new Project();
		Survey survey = new Survey();
		SurveyItem name = new SurveyItem();
		name.setName("工程名称");
		name.setValue("办公楼");
		survey.add(name);
		project.setSurvey(survey);
		AuditAnalizer analizer = project.getAuditAnalizer();

		ValueSet initial = new ValueSet();
		initial.setValue("核增核减", 5);
		analizer.addCostTabParam("其他费用", "1/2/3", Arrays.asList("QT", "GF"), Arrays.<IValueSet> asList(initial));
		assertEquals("5.00", analizer.getParamValue(analizer.getDispalyParamName("其他费用", "核增核减")));

		analizer.beforeCalcParam();
		Map<String, Map<String, List<BaseAuditParam>>> cache = analizer.getCacheMaps();
		assertEquals(2, cache.get("1/2/3").size());
		ValueSet qt = new ValueSet();
		qt.setValue("核增核减", 1200.5);
		ValueSet gf = new ValueSet();
		gf.setValue("核增核减", -200.25);
		cache.get("1/2/3").get("QT").get(0).add(qt);
		cache.get("1/2/3").get("GF").get(0).add(gf);

		assertEquals("1000.25", analizer.getParamValue("${其他费用.核增核减}"));
		assertEquals("办公楼", analizer.getParamValue("${工程概况.工程名称}"));
		assertEquals("${未知.核增核减}", analizer.getParamValue("${未知.核增核减}"));
		assertEquals("工程名称", analizer.getSurveyParamTuple().right()[0]);
		assertEquals("其他费用", analizer.getAuditParamTuples().get(0).left());

		assertFalse(analizer.deleteParam("工程名称"));
		assertTrue(analizer.deleteParam("其他费用"));
		assertTrue(analizer.getAuditParamTuples().isEmpty());
	}
}
