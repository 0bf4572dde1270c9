/*
 * Checks a license before handing back system information, through a shared static IULControl and
 * a lazily made singleton. getSystemInfo decrypts a machine file, keeps the text before its first
 * colon and accepts it only if a timestamp embedded in that text is within one minute of the
 * file's last-modified time. At most once an hour it then enforces the license's user-count limit
 * against the um_user table and its date limit, storing the check time in a companion file and
 * rejecting a current time not later than the stored one. It returns the text on success, an empty
 * string on file or timestamp problems, and null when a limit is broken.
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

/**
 * 权限控制类，不能多线程并发操作
 *
 */
public class AuthControl
{

    private static IULControl ulc = null;

    final static String DATE_PATTERN = "yyyy-MM-dd";

    private static AuthControl ac = null;

    /**
     * Milliseconds of the last check that passed the user-count test; at 0 the first call always
     * runs the limit checks.
     */
    private static long timeCheckTime = 0;

    private AuthControl()
    {

    }

    /**
     * 创建一个AuthControl实体，并且设置IULControl的实现类
     */
    public static AuthControl getInstance()
    {
        // Creates the singleton and, if needed, the ULControl; ULControl.initLicense() runs in both
        // branches. There is no locking, as the class note says.
        if (ac == null){
            if (ulc == null) {
                ac = new AuthControl();
                ulc = new ULControl();
                ULControl.initLicense();
            } else {
                ac = new AuthControl();
                ULControl.initLicense();
            }
        }
        return ac;
    }

    /**
     * 可以用于认证的系统信息
     * @param filePath
     */
    public String getSystemInfo(String filePath)
    {
        String sysInfo = "";
        //$JL-EXC$
        File file = new File(filePath);
        // 机器文件上一次被修改的时间
        long modifiedTime = file.lastModified();
        RsaDecrypt rsaDecrypt = new RsaDecrypt();
        String time = "";
        int pos;
        String timeFileName;
        try {
            //$JL-RESOURCE$
            FileInputStream fis = new FileInputStream(file);
            // The whole file is read with one read call into a buffer of its length cast to int.
            int lsSize = (int)file.length();
            byte lsb[] = new byte[lsSize];
            //$JL-RETURN$,$JL-RESOURCE$
            fis.read(lsb);
            fis.close();

            String deLicense = new String(rsaDecrypt.rsaDecrypt(lsb, 2));
            pos = deLicense.indexOf(":");
            if (pos > 0)
            {
                sysInfo = deLicense.substring(0,pos);
                // The timestamp is the text before the colon minus its last four characters, with
                // 0000 appended. Example: a prefix 98765432 gives time 9876 and timeIn 98760000. A
                // prefix under four characters, or non-digit text, throws an unchecked exception
                // not caught here.
                time = deLicense.substring(0, pos-4);
                long timeIn = Long.parseLong(time+"0000");
                // More than 60,000 ms between the embedded time and the file's last-modified time
                // rejects the file.
                if(Math.abs(modifiedTime-timeIn)>60*1000)
                {
                    return "";
                }
            }else{
                return "";
            }

            // The companion file name appends time to the machine file's absolute path, e.g.
            // /a/lic becomes /a/lictime.
            timeFileName = file.getAbsolutePath() + "time";

        } catch (IOException e) {
            return "";
        }

        // 距上一次的一小时之内不 做再次验证
        long time_ = System.currentTimeMillis();
        // Within 3,600,000 ms of the last passing check, all limit checks are skipped and sysInfo
        // is returned.
        if (time_-timeCheckTime>1000*60*60)
        {
            // 判断是否限制用户数量
            byte de_f4[] = rsaDecrypt.rsaDecrypt(ulc.getLicense()
                    .getUseUserCount().getBytes(), 2);
            // Only the first four decrypted bytes are compared: true enables the limit, fals
            // disables it, anything else returns null.
            String s = new String(de_f4, 0, 4);
            if ("true".equals(s))
            {
                byte _userCount[] = rsaDecrypt.rsaDecrypt(ulc.getLicense()
                        .getUserCount().getBytes(), 2);
                int userCount = Integer.parseInt(new String(_userCount));
                // 查询用户数量
                String sql = "select count(*) from um_user";
                // $JL-EXC$
                try
                {
                    // More users than licensed returns null; an equal count passes, and a failed
                    // query skips the limit.
                    if (userCount < SQLUtil.getInstance().queryRecordCount(sql,
                            new ArrayList()))
                    {
                        return null;
                    }
                }
                catch (SQLException e1)
                {
                    // 查询失败时不做用户数限制
                }
            }
            else if ("fals".equals(s))
            {
            }
            else
            {
                return null;
            }
            // Recorded before the date check, so the hour-long skip starts even if that check then
            // returns null or an empty string.
            timeCheckTime = time_;

            byte[] ba_ft = rsaDecrypt.rsaDecrypt(ulc.getLicense()
                    .getUseTimeLimit().getBytes(), 3);
            String str = new String(ba_ft, 0, 4);
            if ("true".equals(str))
            {
                byte _time[] = rsaDecrypt.rsaDecrypt(ulc.getLicense()
                        .getTimeLimit().getBytes(), 2);
                String timeStr = new String(_time);
                Date trueTimeLimit = null;
                try
                {
                    //$JL-EXC$
                    SimpleDateFormat sl = new SimpleDateFormat(DATE_PATTERN);
                    // The limit parses as the start of that day in the default time zone, so from
                    // that instant on the limit test below fails.
                    trueTimeLimit = sl.parse(timeStr);
                }
                catch (ParseException e1)
                {
                    return null;
                }

                File timeFile;
                try
                {
                    timeFile = new File(timeFileName);
                    if (timeFile.exists())
                    {
                        int lsSize = (int)timeFile.length();
                        FileInputStream fis = new FileInputStream(timeFile);
                        byte lsb[] = new byte[lsSize];
                        //$JL-RETURN$
                        fis.read(lsb);
                        fis.close();

                        // Characters 196 to 211 hold the previous check time as 16 hex digits,
                        // right after the fixed 196-character prefix written below; a stored time
                        // not earlier than now returns null.
                        String timeLast = new String(lsb, 196, 16);
                        long last = Long.parseLong(timeLast, 16);
                        if ((last) >= time_)
                        {
                            return null;
                        }
                    }
                    else
                    {
                        // A newly created empty file skips the comparison and is filled in below.
                        timeFile.createNewFile();
                    }

                    if (time_ > trueTimeLimit.getTime())
                    {
                        return null;
                    }

                    // Left-pads the hex time to 16 digits, e.g. 255 becomes 00000000000000ff,
                    // keeping it at a fixed offset between the two constant strings.
                    String ss = Long.toHexString(time_);
                    while (ss.length() < 16)
                    {
                        ss = "0" + ss;
                    }
                    ss = "2D99420F83081B8CEFCD2840138C4D64B49982503FE9A1E463E3ABD103F52C81F76ED9F66AA9D03424936DDDF4C1EA2DC507157F2BE30E2E66E0D61901B457710C0547AC4A6927158F4EA66FD75AA0AC1C5ABFAEF3E4F0DCF3CC3B3747F2A19FE86B"
                            + ss + "327C0F0C882FF2C38EAC7563099AF397B582FA7639F5";
                    //$JL-EXC$
                    FileOutputStream fs = new FileOutputStream(timeFile);
                    fs.write(ss.getBytes());
                    fs.close();
                }
                catch (IOException e)
                {
                    // Time file I/O failures return an empty string, not null.
                    return "";
                }
            }
            else if ("fals".equals(str))
            {
            }
            else
            {
                return null;
            }

        }
        return sysInfo;
    }

    /**
     * 取得当前的控制类实例。
     */
    public static IULControl getULCtrlInstance()
    {
        // Creates only the control object, not the AuthControl singleton; initLicense runs only on
        // that first creation.
        if (ulc == null)
        {
            ulc = new ULControl();
            ULControl.initLicense();
        }

        return ulc;
    }

    public static void main(String[] args)
    {

    }

    /**
     * Unlike getInstance this is synchronized, and it always calls ULControl.initLicense(), even when
     * nothing new was created.
     */
    public synchronized static void refresh()
    {
        if (ac == null)
        {
            ac = new AuthControl();
        }

        if (ulc == null)
        {
            ulc = new ULControl();
        }
        ULControl.initLicense();
    }
}
