// Stands in for the launcher's sign-in, billing and licence answers (sign-in lets the program run, billing is unpaid, licences are refused).
package com.drametia.workbench.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.sharememeory.ISMCallback;
import com.drametia.support.sharememeory.annotation.SMService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the launcher ("workbench") side of PrivilegeClient: signs in a fixed local user,
 * answers billing as unpaid and refuses every licence question.
 */
@SMService(name = "PrivilegeHandle", isDefault = true)
public class PrivilegeHandle implements ISMCallback {

	public static final String USER_NAME = "本机用户";

	private static boolean member = false;

	private static final Map<Integer, Integer> PORTS = Collections.synchronizedMap(new LinkedHashMap<Integer, Integer>());

	private static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

	/** Only a test's own call changes the billing answers. */
	public static void setMember(boolean value) {
		member = value;
	}

	/** The ports the running programs registered, by application type. */
	public static Map<Integer, Integer> getPorts() {
		return PORTS;
	}

	/** The methods received so far, with their arguments. */
	public static List<String> getCalls() {
		return CALLS;
	}

	@Override
	public String callback(String args) {
		JSONObject request = JSONObject.parseObject(args);
		String methodName = request.getString("methodName");
		List<String> values = new ArrayList<String>();
		JSONArray params = request.getJSONArray("params");
		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				values.add(params.getJSONObject(i).getString("value"));
			}
		}
		CALLS.add(methodName + values);
		HyLogUtil.logInfo("launcher stand-in: " + methodName + " " + values);
		return answer(methodName, values);
	}

	private String answer(String methodName, List<String> values) {
		switch (methodName) {
			case "login" :
			case "refreshWorkbenchGlobalParams" :
				return "true";
			case "isOffLine" :
			case "isOrbUser" :
			case "isProjectAccountMember" :
			case "canUse" :
			case "canUseStatus" :
			case "canRegistAuth" :
				return "false";
			case "isProjectTimeOut" :
				return "true";
			case "isFreeUser" :
				return String.valueOf(!member);
			case "hasMember" :
			case "hasPSMember" :
			case "hasG3NBidMember" :
				return String.valueOf(member);
			case "getUserName" :
				return USER_NAME;
			case "getCurUserID" :
				return "local";
			case "getCurToken" :
				return "local";
			case "getLoginStyle" :
				return "OFFLINE";
			case "getAuthType" :
				return "0";
			case "getAuthName" :
			case "getAuthCode" :
			case "getAuthTime" :
				return "";
			case "getCurIP" :
				return "127.0.0.1";
			case "getDefaultArea" :
				return "";
			case "getSerialNumber" :
			case "getEncSerialNumber" :
				return "LOCAL";
			case "getErrorMsg" :
				return "未授权";
			case "genLoginInfo" :
				return loginInfo();
			case "putPort" :
				PORTS.put(Integer.valueOf(values.get(0)), Integer.valueOf(values.get(1)));
				return userInfo();
			case "removePort" :
				PORTS.remove(Integer.valueOf(values.get(0)));
				return null;
			case "deleteFile" :
				return String.valueOf(new File(values.get(0)).delete());
			case "saveRecentFile" :
				try {
					RecentProjects.save(Integer.parseInt(values.get(0)), values.get(1));
				} catch (Exception e) {
					HyLogUtil.logError("launcher stand-in: recent projects not saved: " + e.getMessage());
				}
				return null;
			default :
				return null;
		}
	}

	private String loginInfo() {
		long now = System.currentTimeMillis();
		JSONObject info = new JSONObject();
		info.put("keyId", "local");
		info.put("keyType", "LOCAL");
		info.put("loginDate", now);
		info.put("verInfo", "");
		info.put("useFirstDateTime", now);
		info.put("useLastDateTime", now);
		return info.toJSONString();
	}

	private String userInfo() {
		JSONObject info = new JSONObject();
		info.put("ip", "127.0.0.1");
		info.put("sn", "LOCAL");
		info.put("at", "0");
		return info.toJSONString();
	}
}
