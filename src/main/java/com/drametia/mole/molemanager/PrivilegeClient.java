/*
 * Implements IPrivilegeService as a client that forwards each call over the shared-memory channel
 * on the application's port and turns the text reply back into a typed value. Every remote call
 * goes through doRequest; parameters are packed as type-tag/value pairs alongside matching Java
 * classes, and calls that need no answer are sent without waiting. Many getters pass their reply
 * through judgeValue, which remembers the last non-null answer per method so that a failed request
 * still yields the previous value. putPort and clearCache seed that memory from a JSON user-info
 * reply, and removePort switches the client off for good.
 */
package com.drametia.mole.molemanager;

import com.alibaba.fastjson.JSONObject;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.security.protect.LoginInfo;
import com.drametia.support.sharememeory.SMClient;
import com.drametia.support.tools.CollectionUtil;
import com.drametia.support.tools.StringUtil;
import com.drametia.support.tuple.Tuples;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObjectUtil;

public class PrivilegeClient implements IPrivilegeService {

    /**
     * Set only by removePort; once true, every doRequest returns null at once and no further
     * requests are sent.
     */
    private boolean terminate = false;

    /**
     * Keyed by method name; holds the last non-null reply of that method, or a value seeded by
     * cacheUserInfo. A key has no entry until one of those has happened, so the first failed call
     * returns null.
     */
    private Map<String, Object> methodValueCache = new HashMap<String, Object>();

    /**
     * Builds a fresh SMClient for each call. With waitResult false the reply is not needed and
     * callers ignore the return value. A null result means the client is terminated, the request
     * could not be built, or the channel gave none; each caller maps that to its own default.
     */
    private String doRequest(boolean waitResult, String methodName,
            Tuples<String, Object> params, Class<?>... classes) {
        if (terminate) {
            return null;
        }
        SMClient smClient = new SMClient(ApplicationInfo.getPort());
        JSONObject jsRequest = smClient.buildRequestInfo(methodName, params, classes);
        // An empty or missing request object means nothing sendable was built, so no request is
        // made.
        if (CollectionUtil.isMapEmpty(jsRequest)) {
            return null;
        }
        return smClient.request(jsRequest.toString(), waitResult);
    }

    @Override
    public boolean login() {
        String result = doRequest(true, "login", null);
        if (StringUtil.isStringEmptyOrNull(result)) {
            return false;
        }
        // Boolean.valueOf gives true only for "true" in any letter case; any other non-empty reply
        // gives false.
        return Boolean.valueOf(result);
    }

    public boolean canUse(String userName) {
        if (StringUtil.isStringEmptyOrNull(userName)) {
            return false;
        }
        Tuples<String, Object> params = Tuples.create();
        params.add("string", userName);
        String result = doRequest(true, "canUse", params, String.class);
        if (StringUtil.isStringEmptyOrNull(result)) {
            return false;
        }
        return Boolean.valueOf(result);
    }

    public void addPrivilegeChecker(String code, int oldVersion) {
        if (StringUtil.isStringEmptyOrNull(code)) {
            return;
        }
        Tuples<String, Object> params = Tuples.create();
        params.add("string", code);
        params.add("int", oldVersion);
        // Sent without waiting, so the caller gets no confirmation that the checker was added.
        doRequest(false, "addPrivilegeChecker", params, String.class, Integer.class);
    }

    @Override
    public String getDefaultArea() {
        return (String) judgeValue("getDefaultArea", doRequest(true, "getDefaultArea", null));
    }

    public LoginInfo genLoginInfo() {
        String result = doRequest(true, "genLoginInfo", null);
        if (StringUtil.isStringEmptyOrNull(result)) {
            return null;
        }
        LoginInfo loginInfo = new LoginInfo();
        JSONObject parseObject = JSONObject.parseObject(result);
        loginInfo.setKeyId(JSONObjectUtil.getString(parseObject, "keyId"));
        loginInfo.setKeyType(JSONObjectUtil.getString(parseObject, "keyType"));
        // The timestamps are epoch milliseconds taken from the JSON reply and wrapped in Date
        // objects.
        loginInfo.setLoginDate(new Date(JSONObjectUtil.getLong(parseObject, "loginDate")));
        loginInfo.setVerInfo(JSONObjectUtil.getString(parseObject, "verInfo"));
        loginInfo.setUseFirstDateTime(new Date(JSONObjectUtil.getLong(parseObject,
                "useFirstDateTime")));
        loginInfo.setUseLastDateTime(new Date(JSONObjectUtil.getLong(parseObject,
                "useLastDateTime")));
        return loginInfo;
    }

    public String[] getReportSchemeXml() {
        // Answered locally with two fixed file names; no request is made.
        return new String[]{"reportScheme.xml", "reportSchemeXM.xml"};
    }

    public String getMonFileDeadLine(String authCode) {
        if (StringUtil.isStringEmptyOrNull(authCode)) {
            return null;
        }
        Tuples<String, Object> params = Tuples.create();
        params.add("string", authCode);
        return doRequest(true, "getMonFileDeadLine", params, String.class);
    }

    @Override
    public boolean canUseStatus(String userName, boolean mustDecode) {
        if (StringUtil.isStringEmptyOrNull(userName)) {
            return false;
        }
        Tuples<String, Object> params = Tuples.create();
        params.add("string", userName);
        params.add("boolean", mustDecode);
        String result = doRequest(true, "canUseStatus", params, String.class, Boolean.class);
        if (StringUtil.isStringEmptyOrNull(result)) {
            return false;
        }
        return Boolean.valueOf(result);
    }

    public boolean isProjectTimeOut(long date, long version) {
        Tuples<String, Object> params = Tuples.create();
        params.add("long", date);
        params.add("long", version);
        String result = doRequest(true, "isProjectTimeOut", params, Long.class, Long.class);
        if (StringUtil.isStringEmptyOrNull(result)) {
            return false;
        }
        return Boolean.valueOf(result);
    }

    @Override
    public String getSerialNumber() {
        return (String) judgeValue("getSerialNumber", doRequest(true, "getSerialNumber", null));
    }

    public String getEncSerialNumber(String authCode) {
        if (StringUtil.isStringEmptyOrNull(authCode)) {
            // An empty or null code is replaced with the fixed string "test" so a request is still
            // sent. The cached reply is stored under the method name alone, so the code that
            // produced it is not part of the key.
            authCode = "test";
        }
        Tuples<String, Object> params = Tuples.create();
        params.add("string", authCode);
        return (String) judgeValue("getEncSerialNumber",
                doRequest(true, "getEncSerialNumber", params, String.class));
    }

    public boolean hasOtherMember(Integer... ppjModuleTypes) {
        // Answered locally; always false, with no request.
        return false;
    }

    public String registAuthenID(String secretInfo) {
        if (StringUtil.isStringEmptyOrNull(secretInfo)) {
            return null;
        }
        Tuples<String, Object> params = Tuples.create();
        params.add("string", secretInfo);
        return doRequest(true, "registAuthenID", params, String.class);
    }

    public int canUseBidFunc(String authenID, String mapCodeInfo) {
        // Answered locally; always 0, with no request.
        return 0;
    }

    public boolean isProjectAccountMember() {
        // The reply goes through the cache first, so a failed request falls back to the last known
        // membership answer before being parsed.
        String result = (String) judgeValue("isProjectAccountMember",
                doRequest(true, "isProjectAccountMember", null));
        if (StringUtil.isStringEmptyOrNull(result)) {
            return false;
        }
        return Boolean.valueOf(result);
    }

    public boolean canRegistAuth(String auth) {
        if (StringUtil.isStringEmptyOrNull(auth)) {
            return false;
        }
        Tuples<String, Object> params = Tuples.create();
        params.add("string", auth);
        String result = doRequest(true, "canRegistAuth", params, String.class);
        if (StringUtil.isStringEmptyOrNull(result)) {
            return false;
        }
        return Boolean.valueOf(result);
    }

    public String getErrorMsg() {
        return doRequest(true, "getErrorMsg", null);
    }

    @Override
    public boolean isOrbUser() {
        String result = (String) judgeValue("isOrbUser", doRequest(true, "isOrbUser", null));
        if (StringUtil.isStringEmptyOrNull(result)) {
            return false;
        }
        return Boolean.valueOf(result);
    }

    @Override
    public String getUserName() {
        return (String) judgeValue("getUserName", doRequest(true, "getUserName", null));
    }

    @Override
    public int getAuthType() {
        String result = (String) judgeValue("getAuthType", doRequest(true, "getAuthType", null));
        if (StringUtil.isStringEmptyOrNull(result)) {
            return -1;
        }
        // With no reply and nothing cached the result is -1. A returned or cached text that is not
        // a whole number makes Integer.valueOf throw NumberFormatException, and values seeded from
        // the at field are read the same way.
        return Integer.valueOf(result);
    }

    @Override
    public String getLoginStyle() {
        return (String) judgeValue("getLoginStyle", doRequest(true, "getLoginStyle", null));
    }

    @Override
    public String getAuthName() {
        return (String) judgeValue("getAuthName", doRequest(true, "getAuthName", null));
    }

    public String getCurUserID() {
        return (String) judgeValue("getCurUserID", doRequest(true, "getCurUserID", null));
    }

    public String getCurToken() {
        return (String) judgeValue("getCurToken", doRequest(true, "getCurToken", null));
    }

    public String getAuthCode() {
        return (String) judgeValue("getAuthCode", doRequest(true, "getAuthCode", null));
    }

    public String getAuthTime() {
        return (String) judgeValue("getAuthTime", doRequest(true, "getAuthTime", null));
    }

    public String getCurIP() {
        return (String) judgeValue("getCurIP", doRequest(true, "getCurIP", null));
    }

    /**
     * Returns the cached value when result is null and otherwise overwrites the cache. An empty
     * string is not null, so it replaces a good cached value. Example: getUserName replies "u1"
     * and a later request fails; the failing call still returns "u1".
     */
    private Object judgeValue(String methodName, Object result) {
        if (result == null) {
            return methodValueCache.get(methodName);
        }
        methodValueCache.put(methodName, result);
        return result;
    }

    public boolean putPort(int applicationType, int port) {
        Tuples<String, Object> params = Tuples.create();
        params.add("int", applicationType);
        params.add("int", port);
        String response = doRequest(true, "putPort", params, Integer.class, Integer.class);
        if (StringUtil.isStringEmptyOrNull(response)) {
            return false;
        }
        // Any non-empty reply counts as success and is parsed as JSON to seed the cache, so reply
        // text that does not parse makes JSONObject.parseObject throw rather than return false.
        cacheUserInfo(response);
        return true;
    }

    private void cacheUserInfo(String response) {
        if (StringUtil.isStringEmptyOrNull(response)) {
            return;
        }
        // Maps the short reply fields to the cache keys of their getters: ip to getCurIP, sn to
        // getEncSerialNumber, at to getAuthType, ac to getAuthCode, an to getAuthName and atm to
        // getAuthTime. Empty fields are skipped, so they leave any earlier cached value in place.
        JSONObject jsResp = JSONObject.parseObject(response);
        String value = jsResp.getString("ip");
        if (!StringUtil.isStringEmptyOrNull(value)) {
            methodValueCache.put("getCurIP", value);
        }
        value = jsResp.getString("sn");
        if (!StringUtil.isStringEmptyOrNull(value)) {
            methodValueCache.put("getEncSerialNumber", value);
        }
        value = jsResp.getString("at");
        if (!StringUtil.isStringEmptyOrNull(value)) {
            methodValueCache.put("getAuthType", value);
        }
        value = jsResp.getString("ac");
        if (!StringUtil.isStringEmptyOrNull(value)) {
            methodValueCache.put("getAuthCode", value);
        }
        value = jsResp.getString("an");
        if (!StringUtil.isStringEmptyOrNull(value)) {
            methodValueCache.put("getAuthName", value);
        }
        value = jsResp.getString("atm");
        if (!StringUtil.isStringEmptyOrNull(value)) {
            methodValueCache.put("getAuthTime", value);
        }
    }

    @Override
    public void clearCache(String response) {
        // Clearing first means only fields present in response survive; every other cached getter
        // returns null on its next failed request.
        methodValueCache.clear();
        cacheUserInfo(response);
    }

    @Override
    public void removePort(int applicationType) {
        Tuples<String, Object> params = Tuples.create();
        params.add("int", applicationType);
        // The request goes out before terminate is set, so this last call still reaches the
        // channel. Afterwards the client answers every remote call with its default or cached
        // value.
        doRequest(false, "removePort", params, Integer.class);
        terminate = true;
    }

    public void refreshFile(int applicationType, String fileName, double openCount,
            String fileNumber) {
        // The type tags, the values and the trailing class list must stay in the same order;
        // openCount goes as a double matched by Double.class.
        Tuples<String, Object> params = Tuples.create();
        params.add("int", applicationType);
        params.add("string", fileName);
        params.add("double", openCount);
        params.add("string", fileNumber);
        doRequest(false, "refreshFile", params, Integer.class, String.class, Double.class,
                String.class);
    }

    public void saveRecentFile(int applicationType, String moleFileName) {
        Tuples<String, Object> params = Tuples.create();
        params.add("int", applicationType);
        params.add("string", moleFileName);
        doRequest(false, "saveRecentFile", params, Integer.class, String.class);
    }

    public boolean isFreeUser() {
        String result = (String) judgeValue("isFreeUser", doRequest(true, "isFreeUser", null));
        if (StringUtil.isStringEmptyOrNull(result)) {
            // Unlike most checks, a missing reply here gives true; hasPSMember, hasMember and
            // hasG3NBidMember below also default to true.
            return true;
        }
        return Boolean.valueOf(result);
    }

    public void showUI(String uuid) {
        Tuples<String, Object> params = Tuples.create();
        params.add("string", uuid);
        doRequest(false, "showUI", params, String.class);
    }

    @Override
    public boolean login(int applicationType, int port) {
        // Port 0 falls back to the parameterless login request.
        if (port == 0) {
            return login();
        }
        Tuples<String, Object> params = Tuples.create();
        params.add("int", applicationType);
        params.add("int", port);
        String result = doRequest(true, "login", params, Integer.class, Integer.class);
        if (StringUtil.isStringEmptyOrNull(result)) {
            return false;
        }
        return Boolean.valueOf(result);
    }

    public void updateHandleType(int applicationType) {
        Tuples<String, Object> params = Tuples.create();
        params.add("int", applicationType);
        doRequest(false, "updateHandleType", params, Integer.class);
    }

    public void addHandleType(Integer applicationType, String fileName) {
        Tuples<String, Object> params = Tuples.create();
        params.add("int", applicationType);
        params.add("string", fileName);
        doRequest(false, "addHandleType", params, Integer.class, String.class);
    }

    public boolean hasPSMember() {
        String result = doRequest(true, "hasPSMember", null);
        if (StringUtil.isStringEmptyOrNull(result)) {
            return true;
        }
        return Boolean.valueOf(result);
    }

    public boolean hasMember(Integer productType) {
        Tuples<String, Object> params = Tuples.create();
        params.add("int", productType);
        String result = doRequest(true, "hasMember", params, Integer.class);
        if (StringUtil.isStringEmptyOrNull(result)) {
            return true;
        }
        return Boolean.valueOf(result);
    }

    public boolean hasG3NBidMember() {
        String result = doRequest(true, "hasG3NBidMember", null);
        if (StringUtil.isStringEmptyOrNull(result)) {
            return true;
        }
        return Boolean.valueOf(result);
    }

    public boolean deleteFile(String filePath) {
        Tuples<String, Object> params = Tuples.create();
        params.add("string", filePath);
        String result = doRequest(true, "deleteFile", params, String.class);
        if (StringUtil.isStringEmptyOrNull(result)) {
            return false;
        }
        return Boolean.valueOf(result);
    }

    public void refreshWorkbenchGlobalParams() {
        // Waits for the reply but discards it.
        doRequest(true, "refreshWorkbenchGlobalParams", null);
    }

    @Override
    public boolean isOffLine() {
        String result = doRequest(true, "isOffLine", null);
        if (StringUtil.isStringEmptyOrNull(result)) {
            return false;
        }
        return Boolean.valueOf(result);
    }
}
