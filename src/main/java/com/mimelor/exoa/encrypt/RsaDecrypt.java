/*
 * Decrypts a byte array by cutting it into fixed-size blocks, raising each block to a key exponent
 * modulo a key modulus with the unshown BigInteger helpers, and joining the outputs. rsaDecrypt
 * picks one of three built-in key sets and a block size, then calls decrypt. All results are
 * assembled in one static buffer before being copied out.
 */
package com.mimelor.exoa.encrypt;

public class RsaDecrypt {

	/**
	 * Shared by every instance and call; decrypt writes each block's output here at increasing
	 * offsets and copies out only the filled prefix.
	 */
	private static byte[] byte_buff = new byte[16384];
	/**
	 * Block size in input bytes; rsaDecrypt overwrites it per key set and the new value stays on
	 * the instance.
	 */
	int iKeyBits = 24;

	private void PowMod(BigInteger bigint, BigInteger biginteger, BigInteger biginteger1, BigInteger biginteger2) {
		// The last two arguments are swapped on the way through: the result holder goes third and
		// the modulus fourth.
		BigInteger.PowerMode( bigint, biginteger, biginteger2, biginteger1 );
	}

	byte[] decrypt(byte abyte0[], byte byteKeyModule[], byte byteKey[]) {
		int i = 0;

		BigInteger modulebigint = new BigInteger();
		BigInteger keybigint = new BigInteger();
		BigInteger databigint = new BigInteger();
		BigInteger mid = new BigInteger();

		BigInteger.SetZero( modulebigint );
		BigInteger.SetZero( keybigint );
		BigInteger.SetZero( databigint );
		BigInteger.SetZero( mid );

		int index = abyte0.length;
		// Only whole blocks are processed; for example 100 input bytes with 24-byte blocks give 4
		// blocks and the last 4 bytes are ignored.
		int count = index / iKeyBits;
		int real_length = 0;

		BigInteger.Getinput( modulebigint, byteKeyModule, 0, byteKeyModule.length );
		BigInteger.Getinput( keybigint, byteKey, 0, byteKey.length );

		byte[] byteData = abyte0;

		for (int j = 0; j < count; j++) {
			BigInteger.Getinput( databigint, byteData, i, iKeyBits );
			PowMod( databigint, keybigint, modulebigint, mid );
			BigInteger.Ip2os( mid, byte_buff, real_length );
			// The first digit word of the result is used as the count of bytes just written, so
			// the next block's output follows directly after.
			real_length += mid.digits[0];
			// Both work values are cleared so the next block starts from zero.
			BigInteger.SetZero( mid );
			BigInteger.SetZero( databigint );
			i += iKeyBits;
		}

		byte[] realByte = new byte[real_length];
		System.arraycopy( byte_buff, 0, realByte, 0, real_length );

		return realByte;
	}

	public static void main(String args[]) {
		RsaDecrypt hh = new RsaDecrypt();
		byte[] hhff = hh.rsaDecrypt( "111AD73F28AF734C10818A7B1421812716F7E7DF7F736AE6A0715EABEB3B6972026C162E2BA9CA832828C041FB55A344".getBytes(), 3 );
		System.out.print( new String( hhff ) );
	}

	public byte[] rsaDecrypt(byte[] abyte0, int i) {
		byte[] key = null;
		byte[] exp = null;
		// Any value other than 1, 2 or 3 leaves key and exp null, and decrypt then fails on
		// byteKeyModule.length.
		if (i == 1) {
			key = "4297".getBytes();
			exp = "3FEEBC64B842E84FCABF".getBytes();
			iKeyBits = 20;
		} else if (i == 2) {
			key = "7C7D".getBytes();
			exp = "A34D36473A5B071CC3DE9D27".getBytes();
			iKeyBits = 24;
		} else if (i == 3) {
			key = "A81F".getBytes();
			exp = "180C0F8DD68C94072D9B633624D5EE21".getBytes();
			iKeyBits = 32;

		}
		abyte0 = decrypt( abyte0, key, exp );
		return abyte0;
	}

	public RsaDecrypt() {
	}
}
