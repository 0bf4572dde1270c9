/*
 * Loads license properties, checks a license file, and exposes the parsed license.
 */
package com.mimelor.exoa.encrypt;

import java.util.Properties;

public interface ILicenseAnalyse
{
  public String decryptInfo(String paramString);

  public ILicense getLicense();

  public boolean readLicense(Properties properties);
}
