/*
 * Empty class with only a no-argument constructor and no state.
 */
package com.mimelor.exoa.encrypt;

/**
 * 验证信息类
 */

public class AuthMes {

  public AuthMes() {
  }

}
