/*
 * Gives machine identifiers. The MAC address comes from the first network interface that is not
 * loopback and has a hardware address. The CPU, disk and memory numbers are each the first eight
 * bytes of an MD5 digest of a label joined to a machine id. The id is read again on every call, so
 * those numbers stay the same as long as its source does.
 */
package com.drametia.atom.service.impl;

import com.drametia.atom.service.inf.IMoleSupportService;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/** Serial numbers of this machine (stand-in: the MAC address is read from the network interfaces, the other serials are stable values derived from the machine id). */
public class MoleSupportServiceImpl implements IMoleSupportService {

	private static final String MACHINE_ID_FILE = "/etc/machine-id";

	/**
	 * Prefers the trimmed machine-id file, then the local host name, then the user.name property,
	 * and finally an empty string.
	 */
	private String machineId() {
		File file = new File(MACHINE_ID_FILE);
		if (file.isFile()) {
			try {
				return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return System.getProperty("user.name", "");
		}
	}

	private String serialOf(String part) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// The label and the id are joined by "|", so each label gives a different number for
			// the same machine.
			byte[] bytes = digest.digest((part + "|" + machineId()).getBytes(StandardCharsets.UTF_8));
			StringBuilder result = new StringBuilder();
			// Eight bytes, each written as two upper-case hex digits, give a 16-character string.
			for (int i = 0; i < 8; i++) {
				result.append(String.format("%02X", bytes[i] & 0xFF));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public String pcGetCpuSerialNo() {
		return serialOf("CPU");
	}

	public String pcGetDiskSerialNo() {
		return serialOf("DISK");
	}

	public String pcGetMemorySerialNo() {
		return serialOf("MEMORY");
	}

	public String pcGetMacAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				byte[] mac = networkInterface.getHardwareAddress();
				// Interface order decides which MAC is returned. Its bytes are joined with '-', as
				// in "00-1A-2B-3C-4D-5E", and an empty string is returned when no interface
				// qualifies or the lookup fails.
				if (networkInterface.isLoopback() || mac == null || mac.length == 0) {
					continue;
				}
				StringBuilder result = new StringBuilder();
				for (int i = 0; i < mac.length; i++) {
					if (i > 0) {
						result.append('-');
					}
					result.append(String.format("%02X", mac[i] & 0xFF));
				}
				return result.toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
}
