/*
 * Declares the contract between this program and its sign-in and licence provider: signing in,
 * licence and membership checks, per-application port and recent-file bookkeeping keyed by an
 * application type number, and the current session's user, token, address and authorization
 * details. It holds no state or behaviour of its own; every answer comes from the implementation.
 */
package com.drametia.atom.cost.business.intf;

import com.drametia.atom.cost.security.protect.LoginInfo;

/** Sign-in, billing and licence answers that the launcher gives this program. */
public interface IPrivilegeService {

	public boolean login();

	public boolean login(int applicationType, int port);

	public boolean canUse(String userName);

	public void addPrivilegeChecker(String code, int oldVersion);

	public String getDefaultArea();

	public LoginInfo genLoginInfo();

	public String[] getReportSchemeXml();

	public String getMonFileDeadLine(String authCode);

	public boolean canUseStatus(String userName, boolean mustDecode);

	public boolean isProjectTimeOut(long date, long version);

	public String getSerialNumber();

	public String getEncSerialNumber(String authCode);

	/**
	 * Takes any number of module types, including none.
	 */
	public boolean hasOtherMember(Integer... ppjModuleTypes);

	public String registAuthenID(String secretInfo);

	public int canUseBidFunc(String authenID, String mapCodeInfo);

	public boolean isProjectAccountMember();

	public boolean canRegistAuth(String auth);

	public String getErrorMsg();

	public boolean isOrbUser();

	public String getUserName();

	public int getAuthType();

	public String getLoginStyle();

	public String getAuthName();

	public String getCurUserID();

	public String getCurToken();

	public String getAuthCode();

	public String getAuthTime();

	public String getCurIP();

	public boolean putPort(int applicationType, int port);

	public void clearCache(String response);

	public void removePort(int applicationType);

	public void refreshFile(int applicationType, String fileName, double openCount, String fileNumber);

	public void saveRecentFile(int applicationType, String moleFileName);

	public boolean isFreeUser();

	public void showUI(String uuid);

	public void updateHandleType(int applicationType);

	public void addHandleType(Integer applicationType, String fileName);

	public boolean hasPSMember();

	public boolean hasMember(Integer productType);

	public boolean hasG3NBidMember();

	public boolean deleteFile(String filePath);

	public void refreshWorkbenchGlobalParams();

	public boolean isOffLine();
}
