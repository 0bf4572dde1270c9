/*
 * Checked exception thrown by the key generator when reading, writing or closing sequence storage
 * fails.
 */
package com.mimelor.common.util;

/**
 * <p>Title: 关键字产生异常类</p>
 * <p>Description: 在产生关键字时候的异常</p>
 */

public class KeyGeneratorException extends Exception
{
  public KeyGeneratorException() {
  }

  public KeyGeneratorException(String errorMsg) {
    super(errorMsg);

  }
}
