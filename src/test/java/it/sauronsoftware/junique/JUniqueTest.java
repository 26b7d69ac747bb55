package it.sauronsoftware.junique;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class JUniqueTest {

	@Test
	void aSecondLockIsRefusedAndItsMessageReachesTheOwner() throws Exception {
		final String id = "junique-test-" + System.nanoTime();
		JUnique.acquireLock(id, new MessageHandler() {
			public String handle(String message) {
				return "ok:" + message;
			}
		});
		try {
			assertThrows(AlreadyLockedException.class, new Executable() {
				public void execute() throws Throwable {
					JUnique.acquireLock(id);
				}
			});
			assertEquals("ok:打开 a.hmg", JUnique.sendMessage(id, "打开 a.hmg"));
		} finally {
			JUnique.releaseLock(id);
		}
		assertNull(JUnique.sendMessage(id, "nobody"));
		JUnique.acquireLock(id);
		JUnique.releaseLock(id);
	}
}
