/*
 * drawDest turns null into an XMMATERIAL destination of type ALL_SOURCE. It gives an empty key
 * XMMATERIAL while keeping the given type, and returns a complete MateDest as the same object.
 * castTypeTo keeps the library key, and getName gives a known key's MateDB name, which fromName
 * maps back.
 */
package com.drametia.atom.transfer.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class MateDestTest {

	@Test
	void drawDestFillsWhatIsMissing() {
		MateDest def = MateDest.drawDest(null);
		assertEquals(MateDest.MateDB.XMMATERIAL.getKey(), def.getSourceKey());
		assertEquals(MateDest.ALL_SOURCE, def.getSourceType());

		MateDest noKey = MateDest.drawDest(new MateDest("", 'C'));
		assertEquals(MateDest.MateDB.XMMATERIAL.getKey(), noKey.getSourceKey());
		assertEquals('C', noKey.getSourceType());

		MateDest given = new MateDest("FJMATERIAL", 'S');
		assertSame(given, MateDest.drawDest(given));
	}

	@Test
	void castKeepsTheLibraryAndNamesComeFromIt() {
		MateDest dest = new MateDest(MateDest.MateDB.FJMATERIAL.getKey()).castTypeTo('S');
		assertEquals("FJMATERIAL", dest.getSourceKey());
		assertEquals('S', dest.getSourceType());
		assertEquals(MateDest.MateDB.FJMATERIAL.getName(), dest.getName());
		assertSame(MateDest.MateDB.FJMATERIAL, MateDest.MateDB.fromName(dest.getName()));
		// An unknown key serves as its own name.
		assertEquals("OTHER", new MateDest("OTHER").getName());
	}
}
