/*
 * Starts licensing from a path or properties, then exposes the license, its analyser and
 * decMacInfo.
 */
package com.mimelor.exoa.encrypt;

import java.util.Properties;

public interface IULControl
{

  public abstract boolean init(String licensePath);

  public abstract boolean init(Properties paramProperties);

  public abstract String decMacInfo(String googleNo);

  public abstract ILicense getLicense();

  public abstract ILicenseAnalyse getAnalyse();
}
