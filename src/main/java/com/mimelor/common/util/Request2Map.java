/*
 * Copies an HTTP request's parameters into a map keyed by parameter name. Request2Sql first runs a
 * periodic license check of machine codes and returns an empty map when it fails; Request3Sql
 * skips the check.
 */
package com.mimelor.common.util;

import com.mimelor.exoa.encrypt.AuthControl;
import com.mimelor.exoa.encrypt.IULControl;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * <p>Title: 检索From 表单数据 </p>
 * <p>Description: 检索from表单数据并存储在Map中 </p>
 */
public final class Request2Map
{

  /**
   * Starts 6,900,000 ms in the past, so the first check runs once 200,000 ms have passed since
   * class load; each passed check resets it.
   */
  private static long lastCheck = System.currentTimeMillis() - 7100000L + 200000L;
  private static boolean blocked = false;

  /**
   * 将HttpServletRequest内容封装进HashMap以便调用
   */
  public static Map Request2Sql(HttpServletRequest request)
  {

    long now = System.currentTimeMillis();

    if (blocked) {
      return new HashMap();
    }

    if (now - lastCheck > 7100000L) {

      IULControl ctrl = AuthControl.getULCtrlInstance();

      // Counts matching machine entries; the loop stops after three matches or eight slots, and
      // fewer than three fails.
      byte macnum = 0;
      if (ctrl.getLicense() != null)
      {
        for (int inx = 0; inx < 8; inx++)
        {

          if (macnum >= 3)
            break;
          String groupIP = ctrl.getLicense().getMachineAddress(inx);
          String checkcode2 = ctrl.getLicense().getMachineCode(groupIP);
          final String checkcode1 = ctrl.decMacInfo(groupIP);
          // Slots that decode to empty are skipped; a mismatch returns an empty map without
          // updating lastCheck.
          if (!"".equals(checkcode1))
          {
            if (checkcode2.equals(checkcode1))
              macnum++;
            else
              return new HashMap();
          }

        }
      }
      if (macnum < 3) {
        System.out.println("未获得许可");
        return new HashMap();
      }
      else
        lastCheck = now;
    }

    Map m = new HashMap();
    Enumeration keys = ((ServletRequest) request).getParameterNames();
    String key = "";
    String value = "";
    while (keys.hasMoreElements()) {
      key = keys.nextElement().toString();
      value = ((ServletRequest) request).getParameter(key);
      // Empty strings become null here, unlike Request3Sql, which keeps them.
      if (value == null || "".equals(value)) {
        m.put(key, null);
        continue;
      }
      m.put(key, value);
    }
    return m;
  }

  public static Map Request3Sql(HttpServletRequest request)
  {

    Map m = new HashMap();
    Enumeration keys = ((ServletRequest) request).getParameterNames();
    String key = "";
    String value = "";
    while (keys.hasMoreElements()) {
      key = keys.nextElement().toString();
      value = ((ServletRequest) request).getParameter(key);
      if (value == null) {
        m.put(key, null);
        continue;
      }
      m.put(key, value);
    }
    return m;
  }
}
