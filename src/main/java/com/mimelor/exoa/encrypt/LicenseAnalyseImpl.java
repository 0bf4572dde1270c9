/*
 * Checks a license against its own file, the active user count and a date limit. readLicense must
 * run first: it decrypts the license properties into a LicenseInfo and builds a plaintext summary
 * that the later checks fall back on. decryptInfo then checks a license file's timestamp and, at
 * most once an hour per process through the static lastCheckTime, applies the user and time
 * limits. It records the last check time in a side file, so a clock set back is rejected. Callers
 * tell outcomes apart by return value: the stamp on success, an empty string for a malformed file
 * or an I/O failure, and null for a broken limit.
 */
package com.mimelor.exoa.encrypt;

import com.mimelor.common.util.SQLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

class LicenseAnalyseImpl implements ILicenseAnalyse
{
  private static String secretText = "SECRET_TEXT_PLACEHOLDER";
  private static String secretKey = "SECRET_KEY_PLACEHOLDER";
  private LicenseInfo license = null;
  /**
   * Raw file bytes are cached by the hash of the path, so each file is read from disk once per
   * instance; its modification time is still read on every call.
   */
  private Hashtable fileCache = new Hashtable();
  private static long lastCheckTime;

  /**
   * Runs when the class is first initialised; a lastCheckTime of 0 means the first call always
   * runs the limit checks.
   */
  static
  {
    ULControl.initLicense();
    lastCheckTime = 0L;
  }

  public String decryptInfo(String filePath)
  {
    String info = "";
    File licenseFile = new File(filePath);
    long modified = licenseFile.lastModified();
    String text = "";
    RsaDecrypt decrypt = new RsaDecrypt();
    
    try
    {
      Integer cacheKey = new Integer(filePath.hashCode());
      byte[] content;
      if ((content = (byte[]) this.fileCache.get(cacheKey)) == null)
      {
        int size = (int)licenseFile.length();
        FileInputStream in = new FileInputStream(licenseFile);
        content = new byte[size];
        in.read(content);
        in.close();

        this.fileCache.put(cacheKey, content);
      }
      content = decrypt.rsaDecrypt(content, 2);
      String decrypted = new String(content);
      int colon = 0;
      // The decrypted text must look like "<millis>:..."; a missing colon or one at position 0
      // gives an empty result.
      if ((colon = decrypted.indexOf(":")) <= 0)
      {
        return "";
      }
      String stamp = decrypted.substring(0, colon);
      // The stamp must lie within 300000 ms (five minutes) of the file's last-modified time. A
      // non-numeric stamp throws NumberFormatException out of the method, since only IOException
      // is caught.
      if (Math.abs(modified - Long.parseLong(stamp)) > 300000L)
      {
        return "";
      }
      String timeFilePath = licenseFile.getAbsolutePath() + "time";
      long now = System.currentTimeMillis();
      // 3600000 ms is one hour, so the limit checks below run at most hourly.
      if (now - lastCheckTime > 3600000L)
      {
        String useUserCount = getLicense().getUseUserCount();
        byte[] useUserCountBytes = decrypt.rsaDecrypt(useUserCount.getBytes(), 2);
        try
        {
          // Only four characters are kept, so a decrypted "false" becomes "fals", hence the
          // comparisons below. Text shorter than four characters falls back to field 2 of the
          // summary (customer;productId;useUserCount;userCount;useTimeLimit;timeLimit;startTime),
          // or to an empty value if it has fewer than seven fields. Any other exception leaves the
          // encrypted text, which matches neither value and yields null.
          useUserCount = new String(useUserCountBytes, 0, 4);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          if ((e instanceof StringIndexOutOfBoundsException))
          {
            String[] infoParts = getLicense().getInfo().split(";");
            if (infoParts.length < 7)
            {
              useUserCount = "";
            }
            else
            {
              useUserCount = infoParts[2];
            }
          }
        }
        if ("true".equals(useUserCount))
        {
          byte[] userCountBytes = decrypt.rsaDecrypt(getLicense().getUserCount().getBytes(), 2);
          String userCountText = new String(userCountBytes);
          int maxUsers = 500;
          try
          {
            // On a parse failure the limit comes from summary field 3, or 0 when the summary is
            // short; a limit of 0 rejects any active user.
            maxUsers = Integer.parseInt(userCountText);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            String[] infoParts = getLicense().getInfo().split(";");
            if (infoParts.length < 7)
            {
              maxUsers = 0;
            }
            else
            {
              maxUsers = Integer.parseInt(infoParts[3]);
            }
          }
          String countSql = "select count(*) from um_user where status=1";
          try
          {
            // Counts only users with status 1; more than the limit gives null. A failed query is
            // ignored, so the check passes.
            int activeUsers = SQLUtil.getInstance().queryRecordCount(countSql, new ArrayList());
            if (maxUsers < activeUsers) return null;
          }
          catch (SQLException e)
          {
          }
        }
        else if (!"fals".equals(useUserCount))
        {
          return null;
        }
        // Set after the user check passes but before the time check, so calls in the next hour
        // skip both checks.
        lastCheckTime = now;

        String useTimeLimit = getLicense().getUseTimeLimit();
        // Uses selector 3, as readLicense does for this field; on a short result the fallback is
        // summary field 4.
        byte[] useTimeLimitBytes = decrypt.rsaDecrypt(useTimeLimit.getBytes(), 3);
        try
        {
          useTimeLimit = new String(useTimeLimitBytes, 0, 4);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          if ((e instanceof StringIndexOutOfBoundsException))
          {
            String[] infoParts = getLicense().getInfo().split(";");
            if (infoParts.length < 7)
            {
              useTimeLimit = "";
            }
            else
            {
              useTimeLimit = infoParts[4];
            }
          }
        }
        String hexNow;
        if ("true".equals(useTimeLimit))
        {
          byte[] timeLimitBytes = decrypt.rsaDecrypt(getLicense().getTimeLimit().getBytes(), 2);
          String timeLimitText = new String(timeLimitBytes);
          Date unusedDate = null;
          Date limitDate;
          try
          {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // The limit is a "yyyy-MM-dd" date; if it cannot be parsed, the result is null.
            limitDate = format.parse(timeLimitText);
          }
          catch (ParseException e)
          {
            return null;
          }
          try
          {
            File timeFile = new File(timeFilePath);
            if (timeFile.exists())
            {
              int size = (int)timeFile.length();
              FileInputStream in = new FileInputStream(timeFile);
              byte[] timeContent = new byte[size];
              in.read(timeContent);
              in.close();
              // The previous run's time is 16 hex characters at offset 196, which must equal the
              // length of the fixed prefix written below. A stored time not before now gives null,
              // catching a clock set back.
              String lastHex = new String(timeContent, 196, 16);
              long lastTime = Long.parseLong(lastHex, 16);
              if (lastTime >= now)
              {
                return null;
              }
            }
            else
            {
              timeFile.createNewFile();
            }
            // The limit date parses to the start of that day; any moment after it gives null.
            if (now > limitDate.getTime())
            {
              return null;
            }
            // Zero-pads to 16 digits, e.g. 0x1A becomes "000000000000001A", keeping the field at a
            // fixed offset and width for the read above.
            for (hexNow = Long.toHexString(now); hexNow.length() < 16; hexNow = "0" + hexNow);
            String timeRecord = "2D99420F83081B8CEFCD2840138C4D64B49982503FE9A1E463E3ABD103F52C81F76ED9F66AA9D03424936DDDF4C1EA2DC507157F2BE30E2E66E0D61901B457710C0547AC4A6927158F4EA66FD75AA0AC1C5ABFAEF3E4F0DCF3CC3B3747F2A19FE86B" + hexNow + "327C0F0C882FF2C38EAC7563099AF397B582FA7639F5";
            FileOutputStream out = new FileOutputStream(timeFile);
            out.write(timeRecord.getBytes());
            out.close();

            return stamp;
          }
          catch (IOException e)
          {
            // Any I/O failure on the time file gives an empty result.
            return "";
          }

        }
        // With the time limit off ("fals") the stamp is returned; any other value gives null.
        if (!"fals".equals(useTimeLimit))
        {
          return null;
        }
      }
      return stamp;
    }
    catch (IOException e)
    {
      // The stack trace is printed only when the excellence.oa.debug system property is "true".
      if (System.getProperty("excellence.oa.debug", "false").equals("true"))
      {
        e.printStackTrace();
      }
    }
    return "";
  }

  public ILicense getLicense()
  {
    return this.license;
  }

  /**
   * Runs the same hourly user-limit check as decryptInfo, without the summary fallbacks, counting
   * every um_user row, and then hands off to AuthControl. license must already be set by
   * readLicense. A failed count query is logged and the check passes.
   */
  public String getUser(String filePath)
  {

    RsaDecrypt decrypt = new RsaDecrypt();

    long now = System.currentTimeMillis();
    if (now - lastCheckTime > 3600000L)
    {
      byte[] useUserCountBytes = decrypt.rsaDecrypt(this.license.getUseUserCount().getBytes(), 2);
      String useUserCount = new String(useUserCountBytes, 0, 4);
      if ("true".equals(useUserCount))
      {
        byte[] userCountBytes = decrypt.rsaDecrypt(this.license.getUserCount().getBytes(), 2);
        String userCountText = new String(userCountBytes);
        int maxUsers = Integer.parseInt(userCountText);

        String countSql = "select count(*) from um_user";
        try
        {
          int users = SQLUtil.getInstance().queryRecordCount(countSql, new ArrayList());
          if (maxUsers < users) return null;
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
      else if (!"fals".equals(useUserCount))
      {
        return null;
      }
      lastCheckTime = now;
    }
    return AuthControl.getInstance().getSystemInfo(filePath);
  }

  /**
   * machineAddress decrypts (selector 3) to newline-separated "name:value" lines, and each half is
   * decrypted again. A line that does not split into exactly two parts, or a value with no colon
   * after position 0, returns false and leaves the license half filled. A missing property throws
   * NullPointerException at getBytes.
   */
  public boolean readLicense(Properties properties)
  {
    boolean bool = true;
    String str = properties.getProperty("machineAddress");
    this.license = new LicenseInfo();
    RsaDecrypt decrypt = new RsaDecrypt();
    byte[] addressBytes = decrypt.rsaDecrypt(str.getBytes(), 3);
    String str2 = new String(addressBytes);

    String[] lines = str2.split("\n");
    for (int i = 0; i < lines.length; i++)
    {
      String[] parts = lines[i].split(":");
      if (parts.length != 2)
      {
        return false;
      }
      String Namde1 = new String(decrypt.rsaDecrypt(parts[0].getBytes(), 2));
      byte[] InputStr1 = decrypt.rsaDecrypt(parts[1].getBytes(), 2);
      String InputStr2 = new String(InputStr1);
      int j = 0;
      if ((j = InputStr2.indexOf(":")) <= 0)
      {
        return false;
      }
      // Only the text before the value's first colon is kept as the machine code; a repeated name
      // replaces the earlier entry.
      InputStr2 = InputStr2.substring(0, j);
      this.license.machineCodes.put(Namde1, InputStr2);
    }

    // The summary's field order fixes the indexes 2, 3 and 4 that decryptInfo uses when it falls
    // back.
    StringBuffer buffer = new StringBuffer();
    String Customer = properties.getProperty("customer");
    buffer.append(Customer).append(";");
    this.license.setCustomer(Customer);
    String ProductId = properties.getProperty("productId");
    buffer.append(ProductId).append(";");
    this.license.setProductId(ProductId);
    String UseUserCount = properties.getProperty("useUserCount");
    byte[] useUserCountBytes = decrypt.rsaDecrypt(UseUserCount.getBytes(), 2);
    String useUserCountText = new String(useUserCountBytes, 0, 4);
    buffer.append(useUserCountText).append(";");
    // The license keeps the raw encrypted property value, which decryptInfo decrypts again when it
    // checks.
    this.license.setUseUserCount(UseUserCount);
    String UserCount = properties.getProperty("userCount");
    byte[] userCountBytes = decrypt.rsaDecrypt(UserCount.getBytes(), 2);
    String userCountText = new String(userCountBytes);
    buffer.append(userCountText).append(";");
    this.license.setUserCount(UserCount);
    String UseTimeLimit = properties.getProperty("useTimeLimit");
    byte[] useTimeLimitBytes = decrypt.rsaDecrypt(UseTimeLimit.getBytes(), 3);
    String useTimeLimitText = new String(useTimeLimitBytes, 0, 4);
    buffer.append(useTimeLimitText).append(";");
    this.license.setUseTimeLimit(UseTimeLimit);
    String TimeLimit = properties.getProperty("timeLimit");
    byte[] timeLimitBytes = decrypt.rsaDecrypt(TimeLimit.getBytes(), 2);
    String timeLimitText = new String(timeLimitBytes);
    buffer.append(timeLimitText).append(";");
    this.license.setTimeLimit(TimeLimit);
    String StartTime = properties.getProperty("startTime");
    buffer.append(StartTime);
    this.license.setStartTime(StartTime);
    this.license.setInfo(buffer.toString());
    return bool;
  }

}
