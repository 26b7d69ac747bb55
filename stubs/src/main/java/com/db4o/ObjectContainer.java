// Stands in for db4o's com.db4o.ObjectContainer (db4o is served by no registry): an object store kept in one file as XStream XML.
package com.db4o;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;

import com.db4o.config.EmbeddedConfiguration;
import com.db4o.query.Query;
import com.db4o.reflect.jdk.JdkReflector;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.TypePermission;

/**
 * The objects of one store file. Stored objects are held in memory; commit (and close) write them all to
 * the file, and opening the file reads them back.
 */
public class ObjectContainer {

	private final File file;
	private final XStream xstream;
	private final List<Object> objects = new ArrayList<Object>();
	private final List<ClassLoader> loaders = new ArrayList<ClassLoader>();
	private RandomAccessFile lockFile;
	private FileLock lock;
	private boolean closed;

	ObjectContainer(EmbeddedConfiguration configuration, String fileName) {
		this.file = new File(fileName);
		CompositeClassLoader classLoader = new CompositeClassLoader();
		loaders.add(ObjectContainer.class.getClassLoader());
		for (JdkReflector reflector : configuration.common().getReflectors()) {
			if (reflector.getClassLoader() != null) {
				classLoader.add(reflector.getClassLoader());
				loaders.add(reflector.getClassLoader());
			}
		}
		xstream = new XStream(new DomDriver("UTF-8"));
		xstream.setClassLoader(classLoader);
		// XStream reads back only the types this allows, so a file holding other classes fails to
		// open, whereas db4o stores objects of any class.
		xstream.addPermission(new TypePermission() {
			public boolean allows(@SuppressWarnings("rawtypes") Class type) {
				return isStorable(type);
			}
		});
		if (configuration.file().isLockDatabaseFile()) {
			acquireLock();
		}
		read();
	}

	/** JDK value and collection types, and classes of the configured class loaders. */
	private boolean isStorable(Class<?> type) {
		if (type == null || type.isPrimitive() || type.isArray()) {
			return true;
		}
		String name = type.getName();
		if (type == String.class || Number.class.isAssignableFrom(type) && name.startsWith("java.") || type == Boolean.class
				|| type == Character.class || name.startsWith("java.util.") || name.equals("java.sql.Date")
				|| name.equals("java.sql.Timestamp")) {
			return true;
		}
		return type.getClassLoader() != null && loaders.contains(type.getClassLoader());
	}

	private void acquireLock() {
		try {
			lockFile = new RandomAccessFile(new File(file.getPath() + ".lck"), "rw");
			lock = lockFile.getChannel().tryLock();
		} catch (IOException e) {
			lock = null;
		} catch (java.nio.channels.OverlappingFileLockException e) {
			lock = null;
		}
		if (lock == null) {
			releaseLock();
			throw new IllegalStateException("数据库文件已被占用：" + file.getPath());
		}
	}

	private void releaseLock() {
		try {
			if (lock != null) {
				lock.release();
			}
			if (lockFile != null) {
				lockFile.close();
				if (lock != null) {
					new File(file.getPath() + ".lck").delete();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		lock = null;
		lockFile = null;
	}

	@SuppressWarnings("unchecked")
	private void read() {
		if (!file.isFile() || file.length() == 0) {
			return;
		}
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			Object data = xstream.fromXML(is);
			if (!(data instanceof List)) {
				throw new IllegalStateException("不是对象库文件：" + file.getPath());
			}
			objects.addAll((List<Object>) data);
		} catch (IOException e) {
			releaseLock();
			throw new IllegalStateException("无法读取对象库文件：" + file.getPath(), e);
		} catch (RuntimeException e) {
			releaseLock();
			throw e;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void checkOpen() {
		if (closed) {
			throw new IllegalStateException("对象库已关闭：" + file.getPath());
		}
	}

	/** Adds the object (once; storing it again keeps the one entry). */
	public void store(Object object) {
		// An object already held returns at once, compared by identity. db4o's store updates a
		// stored object instead; here commit writes the live objects, so their later changes still
		// reach the file.
		checkOpen();
		synchronized (objects) {
			for (Object o : objects) {
				if (o == object) {
					return;
				}
			}
			objects.add(object);
		}
	}

	/** A new query over the stored objects. */
	public Query query() {
		checkOpen();
		return new Query(objects);
	}

	/** The stored instances of the class. */
	public <T> ObjectSet<T> query(Class<T> type) {
		Query q = query();
		q.constrain(type);
		return q.execute();
	}

	/** Writes all stored objects to the file. */
	public void commit() {
		checkOpen();
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// Each commit rewrites the whole file from memory as XML through this temporary file,
		// where db4o keeps its own binary file format.
		File temp = new File(file.getPath() + ".tmp");
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
			try {
				synchronized (objects) {
					xstream.toXML(new ArrayList<Object>(objects), writer);
				}
			} finally {
				writer.close();
			}
			if (file.exists() && !file.delete()) {
				throw new IOException("无法替换文件：" + file.getPath());
			}
			if (!temp.renameTo(file)) {
				throw new IOException("无法写入文件：" + file.getPath());
			}
		} catch (IOException e) {
			throw new IllegalStateException("无法写入对象库文件：" + file.getPath(), e);
		}
	}

	/** Commits and closes the store; true when it was open. */
	public boolean close() {
		if (closed) {
			return false;
		}
		try {
			commit();
		} finally {
			closed = true;
			releaseLock();
		}
		return true;
	}

	public boolean isClosed() {
		return closed;
	}
}
