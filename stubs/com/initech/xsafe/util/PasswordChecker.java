/*
 * Stand-in for the closed certificate SDK's password rules (com.initech), which no package
 * registry serves: length, no run of three consecutive letters or digits (up or down), no
 * character three times in a row, and how many kinds of character (letters, digits, specials).
 */
package com.initech.xsafe.util;

import com.initech.xsafe.cert.INIXSAFEException;

public class PasswordChecker {
	private final String mPassword;
	private int mMinLength;
	private int mMaxLength = Integer.MAX_VALUE;

	/** With useNFilter the password is the keypad's aesencdata and is opened first. */
	public PasswordChecker(String password, boolean useNFilter) throws INIXSAFEException {
		mPassword = useNFilter ? NFilterXSafePublicKey.open(password) : password;
		if (mPassword == null) throw new INIXSAFEException("5001", "비밀번호를 열 수 없습니다.");
	}

	public void setMinLength(int minLength) {
		mMinLength = minLength;
	}

	public void setMaxLength(int maxLength) {
		mMaxLength = maxLength;
	}

	public boolean checkMinLength() {
		return mPassword.length() >= mMinLength;
	}

	public boolean checkMaxLength() {
		return mPassword.length() <= mMaxLength;
	}

	/** False for a run such as abc, 123, cba or 321. */
	public boolean checkContinousLetter() {
		for (int i = 2; i < mPassword.length(); i++) {
			char a = mPassword.charAt(i - 2), b = mPassword.charAt(i - 1), c = mPassword.charAt(i);
			boolean digits = Character.isDigit(a) && Character.isDigit(b) && Character.isDigit(c);
			boolean letters = Character.isLetter(a) && Character.isLetter(b) && Character.isLetter(c);
			if ((digits || letters) && b - a == c - b && Math.abs(b - a) == 1) return false;
		}
		return true;
	}

	/** False when a character stands three times in a row. */
	public boolean checkRepeatedLetter() {
		for (int i = 2; i < mPassword.length(); i++) {
			if (mPassword.charAt(i) == mPassword.charAt(i - 1) && mPassword.charAt(i) == mPassword.charAt(i - 2)) return false;
		}
		return true;
	}

	/**
	 * Whether at least count of the three kinds (letters, digits, specials) are used. specials
	 * names the special characters; null counts every other character as special.
	 */
	public boolean checkUsedCharTypeCount(int count, String specials) throws INIXSAFEException {
		if (count < 1 || count > 3) throw new INIXSAFEException("5000", "count must be 1 to 3: " + count);
		boolean letter = false, digit = false, special = false;
		for (char c : mPassword.toCharArray()) {
			if (Character.isDigit(c)) digit = true;
			else if (Character.isLetter(c)) letter = true;
			else if (specials == null || specials.indexOf(c) >= 0) special = true;
		}
		return (letter ? 1 : 0) + (digit ? 1 : 0) + (special ? 1 : 0) >= count;
	}
}
