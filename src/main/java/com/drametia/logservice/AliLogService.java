/*
 * Each add method builds a JSON object with a type key and hands it to write. write stamps the
 * object with the time and the application type, then appends it as one UTF-8 line to the current
 * month's file. The enable flag is read at write time, so toggling it affects the next entry.
 */
package com.drametia.logservice;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/** The operation log (stand-in for the cloud log service): each entry is one JSON line appended to UserData/OperationLog/oplog-yyyyMM.log; nothing is written while the service is disabled. */
public class AliLogService {

	private static final AliLogService INSTANCE = new AliLogService();

	/**
	 * volatile, so a change made by setEnable on one thread is seen by writes on other threads.
	 */
	private static volatile boolean enable = true;

	public static AliLogService getLogInstance() {
		return INSTANCE;
	}

	public static boolean isEnable() {
		return enable;
	}

	public static void setEnable(boolean value) {
		enable = value;
	}

	public void addOpLog(String operation, Map<String, String> params) {
		JSONObject entry = new JSONObject();
		entry.put("type", "operation");
		entry.put("operation", operation);
		if (params != null) {
			entry.put("params", params);
		}
		write(entry);
	}

	public void addKickedLog() {
		JSONObject entry = new JSONObject();
		entry.put("type", "kicked");
		write(entry);
	}

	public void addLogOutLog() {
		JSONObject entry = new JSONObject();
		entry.put("type", "logout");
		write(entry);
	}

	/**
	 * Built anew on every call from the current month, so a write after the month changes goes to
	 * a new file.
	 */
	public File getLogFile() {
		String month = new SimpleDateFormat("yyyyMM").format(new Date());
		return new File(new File(SystemPathInfo.getUserDataFilePath(), "OperationLog"), "oplog-" + month + ".log");
	}

	/**
	 * synchronized, so concurrent writes through the same instance append whole lines one after
	 * another.
	 */
	private synchronized void write(JSONObject entry) {
		if (!enable) {
			return;
		}
		// These keys are added to the entry itself, after the enable check, so a disabled service
		// does no formatting at all.
		entry.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		entry.put("appType", ApplicationInfo.ApplicationType);
		File file = getLogFile();
		file.getParentFile().mkdirs();
		Writer writer = null;
		try {
			// The second argument opens the file for appending, so earlier entries are kept.
			writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
			writer.write(entry.toJSONString());
			writer.write("\n");
		} catch (IOException e) {
			// A failed write is only logged: callers never see an exception, and the entry is
			// lost.
			HyLogUtil.logError("operation log not written: " + e.getMessage());
		} finally {
			IOUtil.close(writer);
		}
	}
}
