/*
 * Produces 36-character, upper-case, hyphenated hex identifiers shaped like a UUID. Each one is
 * the MD5 hash of the local host string, the current time in milliseconds and a SecureRandom long.
 * getInstance resolves and caches the local host details, turning an UnknownHostException into a
 * RuntimeException, then returns the one shared instance. getGUID reads that cached host string
 * and is synchronized on the shared instance.
 */
package com.mimelor.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * 获取唯一码工具类
 *
 */
public class GUIDGenerator {
	private static GUIDGenerator instance = new GUIDGenerator();

	/**
	 * 随机数生成器
	 */
	private static final SecureRandom random = new SecureRandom();

	private static byte[] localAddress = null;

	private static String localHostString = null;

	protected GUIDGenerator() {
	}

	private static byte[] getLocalAddress() throws UnknownHostException {
		if (localAddress == null) {
			InetAddress address = InetAddress.getLocalHost();
			localAddress = address.getAddress();
		}
		return localAddress;
	}

	/**
	 * Left-pads the hex form with zeros, e.g. toPaddedHex(255, 4) gives "00ff"; longer values come
	 * back unpadded.
	 */
	private static String toPaddedHex(int value, int length) {
		String intString = Integer.toHexString(value);
		StringBuffer stringBfr = new StringBuffer(padding(intString, length));
		stringBfr.append(intString);
		return stringBfr.toString();
	}

	private static String padding(String str, int length) {
		StringBuffer stringBfr = new StringBuffer();
		if (str.length() < length) {
			for (int i = 0; i < (length - str.length()); i++) {
				stringBfr.append('0');
			}
		}
		return stringBfr.toString();
	}

	/**
	 * Reads the first four bytes big-endian, e.g. {1,2,3,4} gives 0x01020304; the mask makes byte
	 * -1 add 255, and fewer than four bytes throws.
	 */
	private static int bytesToInt(byte[] bytes) {
		int tmp = 0;
		// 循环移位，转成整数
		for (int i = 24, ii = 0; i >= 0; i -= 8, ii++) {
			tmp += (bytes[ii] & 0xFF) << i;
		}
		return tmp;
	}

	private static String getLocalHostString() throws UnknownHostException {
		if (localHostString == null) {
			InetAddress address = InetAddress.getLocalHost();
			// InetAddress.toString joins host name and address with a slash; this text starts
			// every hash input.
			localHostString = address.toString();
		}
		return localHostString;
	}

	public static GUIDGenerator getInstance() {
		try {
			getLocalAddress();
			getLocalHostString();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
		return instance;
	}

	public synchronized String getGUID() {
		MessageDigest md = null;
		StringBuffer stringBf = new StringBuffer();
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
		long timeNow = System.currentTimeMillis();
		// Keeps IDs made in the same millisecond on one host apart.
		long secureRandom = random.nextLong();

		stringBf.append(localHostString);
		stringBf.append(":");
		stringBf.append(Long.toString(timeNow));
		stringBf.append(":");
		stringBf.append(Long.toString(secureRandom));
		md.update(stringBf.toString().getBytes());
		byte[] digest = md.digest();

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digest.length; ++i) {
			int b = digest[i] & 0xFF;
			// Gives every byte two hex digits, e.g. 0x0A becomes "0A", so the digest always yields
			// 32 digits.
			if (b < 0x10)
				sb.append('0');
			sb.append(Integer.toHexString(b));
		}
		String value = sb.toString();
		value = value.toUpperCase();
		StringBuffer guid = new StringBuffer();
		// Groups of 8, 4, 4, 4 and 12 digits plus four hyphens make 36 characters.
		guid.append(value.substring(0, 8));
		guid.append("-");
		guid.append(value.substring(8, 12));
		guid.append("-");
		guid.append(value.substring(12, 16));
		guid.append("-");
		guid.append(value.substring(16, 20));
		guid.append("-");
		guid.append(value.substring(20));
		return guid.toString();
	}
}
