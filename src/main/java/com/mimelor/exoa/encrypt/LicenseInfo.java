/*
 * Plain holder for the license, filled by readLicense. The limit fields hold encrypted property
 * text, info holds the decrypted semicolon summary, and machineCodes maps decrypted machine names
 * to codes. The defaults apply only until readLicense sets these values.
 */
package com.mimelor.exoa.encrypt;

import java.util.HashMap;
import java.util.Map;

class LicenseInfo
  implements ILicense
{

  Map machineCodes = new HashMap();// 机器地址与机器码
  String customer = "";// 客户信息
  String timeLimit = ""; // 使用期限
  String useTimeLimit = "true"; // 是否使用试用期限

  String userCount = "0"; // 账号数量
  String useUserCount = "true"; // 是否使用账号数量限制

  String startTime = ""; // 授权开始时间
  String productId = ""; // 产品Id
  String info = "";
  /**
   * A snapshot of machineCodes' keys, taken on the first getMachineAddress call; later additions
   * are not seen, and the order follows HashMap iteration.
   */
  private Object[] machineAddresses = null;

  void setCustomer(String customer)
  {
    this.customer = customer;
  }

  void setTimeLimit(String timeLimit)
  {
    this.timeLimit = timeLimit;
  }

  void setUseTimeLimit(String useTimeLimit)
  {
    this.useTimeLimit = useTimeLimit;
  }

  void setUseUserCount(String useUserCount)
  {
    this.useUserCount = useUserCount;
  }

  void setUserCount(String userCount)
  {
    this.userCount = userCount;
  }

  void setStartTime(String startTime)
  {
    this.startTime = startTime;
  }

  void setInfo(String info)
  {
    this.info = info;
  }

  public String getCustomer()
  {
    return this.customer;
  }

  public String getInfo()
  {
    return this.info;
  }

  public String getMachineAddress(int addr_idx)
  {
    if (this.machineAddresses == null)
    {
      this.machineAddresses = this.machineCodes.keySet().toArray();
    }
    // An index past the end gives an empty string rather than an exception.
    if (addr_idx >= this.machineAddresses.length)
    {
      return "";
    }
    return (String)this.machineAddresses[addr_idx];
  }

  public String getMachineCode(String macAddress)
  {
    // An unknown name gives null.
    return (String)this.machineCodes.get(macAddress);
  }

  public String getProductId()
  {
    return this.productId;
  }

  public String getStartTime()
  {
    return this.startTime;
  }

  public String getTimeLimit()
  {
    return this.timeLimit;
  }

  public String getUseTimeLimit()
  {
    return this.useTimeLimit;
  }

  public String getUseUserCount()
  {
    return this.useUserCount;
  }

  public String getUserCount()
  {
    return this.userCount;
  }

  public void setProductId(String productId)
  {
    this.productId = productId;
  }

}
