/*
 * Read-only view of license fields; getMachineAddress lists machine names by index, and
 * getMachineCode maps a name to its code.
 */
package com.mimelor.exoa.encrypt;

public interface ILicense
{
  public abstract String getCustomer();

  public abstract String getInfo();

  public abstract String getMachineAddress(int paramInt);

  public abstract String getMachineCode(String paramString);

  public abstract String getProductId();

  public abstract String getStartTime();

  public abstract String getTimeLimit();

  public abstract String getUseTimeLimit();

  public abstract String getUseUserCount();

  public abstract String getUserCount();
}
