/*
 * Builds an RYJInfoItem for a project from machine identifiers, the current IP, a serial number
 * from the privilege service, the application version, a timestamp and three survey fields.
 * genRYJInfoItem creates the item and passes it to genHardwareInfo. That method fills the CPU,
 * disk, MAC and memory serials only when the GEN_RYJ_INFOMATION global parameter is true, and it
 * fills the real-name auth fields in every case. hasHardwareInfoEmpty reads the same switch and
 * queries the support service again on its own, to report which of the CPU, disk or MAC serials
 * came back empty.
 */
package com.drametia.mole.project.projectoperate;

import com.drametia.atom.comm.ServiceFactory;
import com.drametia.atom.constants.application.ApplicationInfo;
import com.drametia.atom.constants.application.VersionInfo;
import com.drametia.atom.cost.business.intf.IPrivilegeService;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.project.RYJInfoItem;
import com.drametia.atom.cost.business.project.extend.Survey;
import com.drametia.atom.cost.extend.builder.util.SurveyUtil;
import com.drametia.atom.service.inf.IMoleSupportService;
import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.log.HyLogUtil;
import com.drametia.support.tools.DateUtil;
import com.drametia.support.tools.StringUtil;

import java.util.Date;

public class RYJXXHelper {
	/**
	 * 产生RYJ信息对象
	 * 
	 * @param project 工程对象
	 * @return RYJ信息对象
	 */
	public static RYJInfoItem genRYJInfoItem(Project project) {
		// 版本信息
		VersionInfo appVer = ApplicationInfo.fetchAppVersoin();
		// This instance supplies the IP and the lock number; genHardwareInfo gets its own
		// privilege service instance for the auth fields.
		IPrivilegeService pService = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
		// Hardware and auth fields are filled before the IP and project fields, so a failure while
		// reading hardware stops the whole build.
		RYJInfoItem ryjInfoItem = new RYJInfoItem();
		// 产生硬件相关信息
		genHardwareInfo(ryjInfoItem);
		// 获取IP地址
		String curIP = pService.getCurIP();
		HyLogUtil.logInfo("读取IP地址：" + curIP);

		// The serial number is requested with an empty string argument and is stored as the lock
		// number.
		ryjInfoItem.setLockNo(pService.getEncSerialNumber(""));

		// 设置IP地址
		ryjInfoItem.setIpAddr(curIP);
		ryjInfoItem.setSoftwareVer(appVer.getFullInfo());
		// The generation time is written as 14 digits from year to second with no separators, so
		// strings in this format sort in time order.
		ryjInfoItem.setGhSJ(DateUtil.formatDate(new Date(), "yyyyMMddHHmmss"));

		// 获取工程中的相关参数
		Survey survey = project.getSurvey();
		// 工程名称
		ryjInfoItem.setPrjName(SurveyUtil.getSurveyItemValue(survey, "工程名称"));
		// 标段
		ryjInfoItem.setBd(SurveyUtil.getSurveyItemValue(survey, "标段"));
		// 投标人
		ryjInfoItem.setTbr(SurveyUtil.getSurveyItemValue(survey, "投标人"));
		// 软件公司名称
		ryjInfoItem.setRjgsmc("示例软件有限公司");

		// project must be non-null, because its survey is read without a check; the three survey
		// values are stored exactly as SurveyUtil returns them.
		return ryjInfoItem;
	}

	/**
	 * 产生硬件相关信息
	 * 
	 * @param ryjInfoItem RYJ信息对象
	 */
	private static void genHardwareInfo(RYJInfoItem ryjInfoItem) {
		// A missing parameter counts as true, so hardware serials are collected unless the switch
		// is turned off; when it is off, those four fields keep whatever a new RYJInfoItem holds.
		boolean genRYJInfo = GlobalParams.getParams().getBoolParam("GEN_RYJ_INFOMATION", true);
		if (genRYJInfo) {
			// 获取硬件信息
			IMoleSupportService supportService = (IMoleSupportService) ServiceFactory.createService(IMoleSupportService.class);

			// Each value is logged right after it is set, by reading it back through its getter.
			ryjInfoItem.setCpuNo(supportService.pcGetCpuSerialNo());
			HyLogUtil.logInfo("读取CPU：" + ryjInfoItem.getCpuNo());
			ryjInfoItem.setHardDiskNo(supportService.pcGetDiskSerialNo());
			HyLogUtil.logInfo("读取硬盘序列号：" + ryjInfoItem.getHardDiskNo());
			ryjInfoItem.setMacNo(supportService.pcGetMacAddress());
			HyLogUtil.logInfo("读取MAC地址：" + ryjInfoItem.getMacNo());
			ryjInfoItem.setMemNo(supportService.pcGetMemorySerialNo());
			HyLogUtil.logInfo("读取内存序列号：" + ryjInfoItem.getMemNo());
		}

		// 获取实名制信息
		IPrivilegeService uiService = (IPrivilegeService) ServiceFactory.createService(IPrivilegeService.class);
		// The auth fields are set whatever the hardware switch says.
		ryjInfoItem.setAuthType(uiService.getAuthType());
		HyLogUtil.logInfo("实名制类型：" + ryjInfoItem.getAuthType());
		ryjInfoItem.setAuthName(uiService.getAuthName());
		HyLogUtil.logInfo("实名制名称：" + ryjInfoItem.getAuthName());
		ryjInfoItem.setAuthCode(uiService.getAuthCode());
		HyLogUtil.logInfo("实名制代码：" + ryjInfoItem.getAuthCode());
		ryjInfoItem.setAuthTime(uiService.getAuthTime());
		HyLogUtil.logInfo("实名制登记时间：" + ryjInfoItem.getAuthTime());
	}

	/**
	 * 判断返回的硬件信息是否存在空字段
	 * 
	 * @return 存在空字段的信息
	 */
	public static String hasHardwareInfoEmpty() {
		// This is the same switch as in genHardwareInfo; when it is false, the method reports
		// nothing missing and returns an empty string.
		boolean genRYJInfo = GlobalParams.getParams().getBoolParam("GEN_RYJ_INFOMATION", true);
		if (genRYJInfo) {
			StringBuffer buffer = new StringBuffer();
			// 获取硬件信息
			IMoleSupportService supportService = (IMoleSupportService) ServiceFactory.createService(IMoleSupportService.class);

			// Only the CPU, disk and MAC serials are checked here; the memory serial is not.
			String cpuNo = supportService.pcGetCpuSerialNo();
			// A value counts as empty when StringUtil finds it null or empty, or when it is the
			// text NULL in any case, such as "null".
			if (StringUtil.isStringEmptyOrNull(cpuNo) || StringUtil.sameStrIgnoreCase("NULL", cpuNo)) {
				buffer.append("CPU序列号为空");
			}
			String hardDiskNo = supportService.pcGetDiskSerialNo();
			if (StringUtil.isStringEmptyOrNull(hardDiskNo) || StringUtil.sameStrIgnoreCase("NULL", hardDiskNo)) {
				// A separator is added only after an earlier message, so empty CPU and MAC values
				// give "CPU序列号为空；MAC地址为空" with one full-width semicolon.
				if (!StringUtil.isStringEmptyOrNull(buffer.toString())) {
					buffer.append("；");
				}
				buffer.append("硬盘序列号为空");
			}
			String macNo = supportService.pcGetMacAddress();
			if (StringUtil.isStringEmptyOrNull(macNo) || StringUtil.sameStrIgnoreCase("NULL", macNo)) {
				if (!StringUtil.isStringEmptyOrNull(buffer.toString())) {
					buffer.append("；");
				}
				buffer.append("MAC地址为空");
			}

			// An empty result means all three serials were present.
			return buffer.toString();
		}
		return "";
	}

}
