/*
 * Checks VarMapperManager lookups over a folder CS whose tables are T1 and T2, with one VarMapper
 * for each table.
 */
package com.drametia.mole.trans.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drametia.support.tuple.Tuple;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class VarMapperManagerTest {

	private static Var var(String key, String value, Var... items) {
		Var var = new Var();
		var.setKey(key);
		var.setValue(value);
		if (items.length > 0) {
			var.setItems(Arrays.asList(items));
		}
		return var;
	}

	private static VarMapper mapper(String env, Var... vars) {
		VarMapper mapper = new VarMapper();
		mapper.setEnv(env);
		mapper.setVars(Arrays.asList(vars));
		return mapper;
	}

	@Test
	void lookupsWalkTheFolderTablesAndPreferPerEnvValues() {
		CostTabType folder = new CostTabType();
		folder.setName("CS");
		folder.setSumCode("CSHJ");
		folder.setItems(Arrays.asList("T1", "T2"));
		VarMapperManager manager = new VarMapperManager();
		manager.setFolders(Arrays.asList(folder));
		// T1 maps A to an empty value, while T2 maps A to X and B to Y, with a nested value Z for
		// folder CS.
		manager.setMappers(Arrays.asList(mapper("T1", var("A", "")),
				mapper("T2", var("A", "X"), var("B", "Y", var("CS", "Z")))));
		// init runs after both lists are set and before any lookup.
		manager.init();

		// Walking CS's tables in order, T1's empty value for A is passed over and T2's X is
		// returned together with its table name. B yields its per-folder value Z, an unmapped C
		// comes back unchanged, and mapCode reads A directly from T2.
		Tuple<String, String> mapped = manager.getMapValue("A", "CS");
		assertEquals("T2", mapped.left());
		assertEquals("X", mapped.right());
		assertEquals("Z", manager.getMapValue("B", "CS").right());
		assertEquals("C", manager.getMapValue("C", "CS").right());
		assertEquals("CSHJ", manager.getCostTabsumCode("CS"));
		assertEquals("X", manager.mapCode("A", "T2"));
	}
}
