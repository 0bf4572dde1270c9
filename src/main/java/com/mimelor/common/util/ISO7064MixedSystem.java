/*
 * Computes and checks ISO 7064 hybrid check characters for MOD 11,10, MOD 27,26 and MOD 37,36.
 * Characters outside the chosen alphabet are dropped first. getCheckerCharacter then asks
 * positionWeight for the position past the end, recursing through partialSum down to position 1,
 * whose weight is the modulus. checkerFromSum turns that weight into the check character, and
 * verify recomputes it over all but the last character.
 */
package com.mimelor.common.util;

/**
 * 混合算法校验码工具类
 *
 */
public final class ISO7064MixedSystem {
	/**
	 * 数字算法校验码系统
	 */
	public static final int SYSTEM_TYPE_MOD_11_10 = 6;

	/**
	 * 字母算法校验码系统
	 */
	public static final int SYSTEM_TYPE_MOD_27_26 = 7;

	/**
	 * 字母、数字混合算法校验码系統
	 */
	public static final int SYSTEM_TYPE_MOD_37_36 = 8;
	
	private ISO7064MixedSystem() {
	}
	
	/**
	 * 字符转换为数值，无效字符返回负数
	 */
	private static int charToValue(char value, int m) {
		switch (m) {
		case 10:
			return Character.digit(value, 10);
		case 26:
			// Letters map A..Z to 0..25 while digits come out negative, so stripInvalid drops
			// them.
			return Character.digit(value, 36) - 10;
		case 36:
			return Character.digit(value, 36);
		}
		return -1;
	}

	/**
	 * 获取模数
	 */
	private static int getModulus(int systemType) {
		switch (systemType) {
		case SYSTEM_TYPE_MOD_11_10:
			return 10;
		case SYSTEM_TYPE_MOD_27_26:
			return 26;
		case SYSTEM_TYPE_MOD_37_36:
			return 36;
		}
		// stripInvalid calls this first, so getCheckerCharacter and verify both throw for an
		// unknown type.
		throw new RuntimeException("不支持该校验码系统。");
	}

	/**
	 * 校验码计算
	 */
	private static char checkerFromSum(int acc, int m) {
		// check = ((m+1) - (acc mod (m+1))) mod m, so a difference of m gives 0.
		return valueToChar(((m + 1) - (acc % (m + 1))) % m, m);
	}
	
	// 递归计算第pos位的乘积值
	private static int positionWeight(int pos, String s, int m) {
		if (pos == 1)
			return m;
		// Worked MOD 11,10 on "0794": weights 10, 20, 12, 20 give partial sums 10, 16, 10, 13, so
		// the final weight is 2*3 = 6 and the check is (11-6)%10 = 5.
		int n = partialSum(pos - 1, s, m) % m;
		if (n == 0)
			n = m;
		return 2 * n;
	}
	
	// 去掉当前系统不支持的字符
	private static String stripInvalid(String s, int systemType) {
		StringBuffer work = new StringBuffer();
		int m = getModulus(systemType);

		for (int i = 0; i < s.length(); i++) {
			char value = s.charAt(i);
			int v = charToValue(value, m);
			if (v >= 0)
				work.append(value);
		}

		return work.toString();
	}

	/**
	 * 数值转换为字符
	 */
	private static char valueToChar(int i, int m) {
		switch (m) {
		case 10:
			// Results are upper-case, and verify compares exactly, so a lower-case final check
			// letter fails.
			return Character.toUpperCase(Character.forDigit(i, 10));
		case 26:
			return Character.toUpperCase(Character.forDigit(i + 10, 36));
		case 36:
			return Character.toUpperCase(Character.forDigit(i, 36));
		}
		return ' ';
	}

	// 第pos位的字符值加上该位的乘积值，超出长度的位按'0'计算
	private static int partialSum(int pos, String s, int m) {
		char value;
		if (pos > s.length()) {
			value = '0';
		} else {
			value = s.charAt(pos - 1);
		}
		int v = charToValue(value, m);
		int w = positionWeight(pos, s, m);
		return v + (w % (m + 1));
	}

	public static char getCheckerCharacter(String s, int systemType) {
		int m = getModulus(systemType);
		s = stripInvalid(s, systemType);
		// Empty input gives weight m, so the check is the value-1 character, '1' for MOD 11,10.
		int sum = positionWeight(s.length() + 1, s, m);
		return checkerFromSum(sum, m);
	}
	
	/**
	 * 获取校验码字符串
	 */
	public static String getVerifiedString(String origin, int systemType) {
		// The check comes from the stripped text but is appended to origin unchanged, so "07 94"
		// becomes "07 945".
		return origin + getCheckerCharacter(origin, systemType);
	}

	public static void main(String[] args) {
		System.out.println("0794 Mod11,10: " + partialSum(5, "0794", 10));

		System.out.println("String: " + getVerifiedString("07 94", SYSTEM_TYPE_MOD_11_10));

		String str = "400002195C012004A10000";
		str = getVerifiedString(str, SYSTEM_TYPE_MOD_37_36);
		System.out.println("400002195C012004A10000 Mod37,36: " + str);
		System.out.println(str + " Mod37,36 verify: " + verify(str, SYSTEM_TYPE_MOD_37_36));
	}
	
	/**
	 * 校验校验码
	 */
	public static boolean verify(String verified, int systemType) {
		verified = stripInvalid(verified, systemType);
		// After stripping, at least one data character plus the check is needed.
		if (verified.length() < 2)
			return false;
		String checkString = verified.substring(0, verified.length() - 1);
		char checker = getCheckerCharacter(checkString, systemType);
		if (verified.charAt(verified.length() - 1) != checker)
			return false;
		return true;
	}
}
