/*
 * Stamps a conversion config with the application version and two MD5 digests. Both digests come
 * from the licence serial number that the privilege service returns: one hashes the serial alone
 * as the user id, the other hashes project name, total and serial joined together as the total
 * info.
 */
package com.drametia.mole.bid.dialog;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.encrypt.MD5Util;
import com.drametia.support.tools.StringUtil;

/**
 * 投标转换配置帮组类
 * 
 */

public class BidConvertConfigHelper {
	/**
	 * 填充转换的配置文件
	 * 
	 * @param config
	 *            转换配置文件
	 */
	public static void fillConvertConfig(ConvertConfig config,String total,String prjName) {
		config.setTz_SoftwareVer(ApplicationInfo.fetchAppVersoin()
				.getSimpleVersion());

		IPrivilegeService service = ServiceFactory
				.createService(IPrivilegeService.class);
		String serialNumber = service.getSerialNumber();
		// A null or empty serial becomes an empty string, so both digests are still computed.
		serialNumber = StringUtil.isStringEmptyOrNull(serialNumber) ? "" : serialNumber;
		String md5SNum = MD5Util.getMD5(serialNumber);
		config.setTz_CurUserID(md5SNum);
		
//		标底id-------工程名称 + 标底汇总 +  授权加密码
		String gginfo =prjName+total+serialNumber;
		config.setTz_ttlInfo(MD5Util.getMD5(gginfo));
	}

}
