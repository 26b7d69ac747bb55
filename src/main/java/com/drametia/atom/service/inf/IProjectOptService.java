/*
 * Derives a password string from a source one, decides whether checking is needed, and gives the
 * auto-save folder.
 */
package com.drametia.atom.service.inf;

/** Project file options: password handling and the auto-save folder. */
public interface IProjectOptService {

	String getPwd(String srcPwd);

	boolean isNeedcheckPwd(String pwd);

	String getPrjAutoSavePath();
}
