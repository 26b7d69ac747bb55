package com.db4o;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.db4o.config.EmbeddedConfiguration;
import com.db4o.query.Query;
import com.db4o.reflect.jdk.JdkReflector;

class ObjectContainerTest {

	static class CodeMap {
		String oldCode;
		String newCode;
		int sequence;

		CodeMap(String oldCode, String newCode, int sequence) {
			this.oldCode = oldCode;
			this.newCode = newCode;
			this.sequence = sequence;
		}
	}

	private static ObjectContainer open(String file) {
		EmbeddedConfiguration configuration = Db4oEmbedded.newConfiguration();
		configuration.common().reflectWith(new JdkReflector(CodeMap.class.getClassLoader()));
		return Db4oEmbedded.openFile(configuration, file);
	}

	@Test
	void storedObjectsAreFoundAgainAfterReopening(@TempDir Path dir) {
		final String file = dir.resolve("codemap.db").toString();
		ObjectContainer db = open(file);
		CodeMap gone = new CodeMap("0101", "X", 3);
		db.store(new CodeMap("0102", "010201", 2));
		db.store(new CodeMap("0103", "010301", 1));
		db.store(gone);
		db.delete(gone);
		db.commit();
		assertThrows(IllegalStateException.class, new Executable() {
			public void execute() throws Throwable {
				open(file);
			}
		}, "the file is locked while open");
		db.close();

		db = open(file);
		Query query = db.query();
		query.constrain(CodeMap.class);
		query.descend("oldCode").constrain("0103").equal();
		ObjectSet<CodeMap> found = query.execute();
		assertEquals(1, found.size());
		assertEquals("010301", found.get(0).newCode);

		Query all = db.query();
		all.constrain(CodeMap.class);
		all.descend("sequence").orderAscending();
		List<CodeMap> ordered = all.execute();
		assertEquals(2, ordered.size());
		assertEquals("0103", ordered.get(0).oldCode);
		db.close();
	}
}
