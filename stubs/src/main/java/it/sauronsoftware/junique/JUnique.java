// Stands in for JUnique's it.sauronsoftware.junique.JUnique (JUnique is served by no registry).
package it.sauronsoftware.junique;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * One lock per id across processes: the owner holds a file lock in ~/.junique and listens on a loopback
 * port (written beside the lock) so that sendMessage from another process reaches its MessageHandler and
 * gets its answer back.
 */
public class JUnique {

	private static final int TIMEOUT = 10000;

	/**
	 * Entries are only ever added, since this stub has no releaseLock, so an id once locked stays
	 * locked, with its file lock and port held, until the process ends. JUnique itself offers
	 * releaseLock(id) to give the lock up earlier.
	 */
	private static final Map<String, Owner> OWNERS = new HashMap<String, Owner>();

	private static class Owner {
		private RandomAccessFile file;
		private FileLock lock;
		private ServerSocket server;
		private File portFile;
	}

	private static File getDir() {
		File dir = new File(System.getProperty("user.home"), ".junique");
		dir.mkdirs();
		return dir;
	}

	private static String baseName(String id) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(id.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Takes the lock of the id; messages sent to the id then go to the handler. */
	public static void acquireLock(String id, final MessageHandler handler) throws AlreadyLockedException {
		synchronized (OWNERS) {
			if (OWNERS.containsKey(id)) {
				throw new AlreadyLockedException(id);
			}
			String base = baseName(id);
			Owner owner = new Owner();
			try {
				owner.file = new RandomAccessFile(new File(getDir(), base + ".lock"), "rw");
				owner.lock = owner.file.getChannel().tryLock();
			} catch (IOException e) {
				owner.lock = null;
			} catch (OverlappingFileLockException e) {
				owner.lock = null;
			}
			if (owner.lock == null) {
				closeQuietly(owner);
				throw new AlreadyLockedException(id);
			}
			try {
				owner.server = new ServerSocket();
				owner.server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
				owner.portFile = new File(getDir(), base + ".port");
				FileOutputStream os = new FileOutputStream(owner.portFile);
				try {
					os.write(String.valueOf(owner.server.getLocalPort()).getBytes(StandardCharsets.UTF_8));
				} finally {
					os.close();
				}
			} catch (IOException e) {
				closeQuietly(owner);
				throw new IllegalStateException("无法监听本机端口", e);
			}
			OWNERS.put(id, owner);
			startListening(owner.server, handler);
		}
	}

	private static void startListening(final ServerSocket server, final MessageHandler handler) {
		Thread thread = new Thread("JUnique-" + server.getLocalPort()) {
			public void run() {
				while (!server.isClosed()) {
					Socket socket = null;
					try {
						socket = server.accept();
						socket.setSoTimeout(TIMEOUT);
						DataInputStream in = new DataInputStream(socket.getInputStream());
						String message = in.readUTF();
						String answer = handler == null ? null : handler.handle(message);
						DataOutputStream out = new DataOutputStream(socket.getOutputStream());
						out.writeBoolean(answer != null);
						out.writeUTF(answer == null ? "" : answer);
						out.flush();
					} catch (IOException e) {
						// the server was closed, or the sender went away
					} finally {
						if (socket != null) {
							try {
								socket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private static void closeQuietly(Owner owner) {
		try {
			if (owner.server != null) {
				owner.server.close();
			}
			if (owner.portFile != null) {
				owner.portFile.delete();
			}
			if (owner.lock != null) {
				owner.lock.release();
			}
			if (owner.file != null) {
				owner.file.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Sends the message to the owner of the id's lock; its answer, or null when there is no owner to reach. */
	public static String sendMessage(String id, String message) {
		File portFile = new File(getDir(), baseName(id) + ".port");
		if (!portFile.isFile()) {
			return null;
		}
		int port;
		try {
			FileInputStream is = new FileInputStream(portFile);
			try {
				byte[] bytes = new byte[(int) portFile.length()];
				int read = 0;
				while (read < bytes.length) {
					int n = is.read(bytes, read, bytes.length - read);
					if (n < 0) {
						break;
					}
					read += n;
				}
				port = Integer.parseInt(new String(bytes, 0, read, StandardCharsets.UTF_8).trim());
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return null;
		} catch (NumberFormatException e) {
			return null;
		}
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeUTF(message == null ? "" : message);
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			boolean hasAnswer = in.readBoolean();
			String answer = in.readUTF();
			return hasAnswer ? answer : null;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
