/*
 * Decrypts byte arrays, either with an int selector or with two extra arrays.
 */
package com.mimelor.exoa.encrypt;

public interface IRsaDecrypt
{
  public  byte[] rsaDecrypt(byte[] paramArrayOfByte, int paramInt);

  public byte[] rsaDecrypt(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, byte[] paramArrayOfByte3);
}
