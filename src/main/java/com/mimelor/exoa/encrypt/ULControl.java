/*
 * Loads an encrypted license file into Properties, parses it through an ILicenseAnalyse, and
 * validates license-related files against it. initLicense resolves the license path once per JVM
 * and calls init on the shared control; decMacInfo then reads getLicense, so init must succeed
 * first. decMacInfo checks a timestamp embedded in each file and, at most once an hour, re-checks
 * the user limit and expiry date, using a companion file that records the last check time. Static
 * lastCheckTime and licenseLoaded are shared by all instances.
 */
package com.mimelor.exoa.encrypt;

import com.mimelor.common.util.SQLUtil;

import java.io.ByteArrayInputStream;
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
import java.util.List;
import java.util.Properties;

public class ULControl
 implements IULControl
{

    ULControl()
    {
        license = null;
        licenseLastModified = 0L;
        licenseProperties = null;
        fileCache = new Hashtable();
        analyse = null;
    }

    static synchronized boolean initLicense()
    {
        // licenseLoaded is set on failure as well, so a failed load is not retried and later calls
        // return true.
        if(licenseLoaded)
        {
            return true;
        }
        // The licensepath property wins; oapath is used only when licensepath is null or empty.
        String szPathName = System.getProperty("licensepath");
        if(szPathName == null || szPathName.length() == 0)
        {
            szPathName = System.getProperty("oapath");
        }
        if(szPathName == null || szPathName.length() == 0)
        {
            System.out.println("\u5BFC\u5165license\u5931\u8D25!");
            licenseLoaded = true;
            return false;
        }
        if(!szPathName.endsWith(File.separator))
        {
            szPathName = (new StringBuffer(String.valueOf(szPathName))).append(File.separator).toString();
        }
        szPathName = (new StringBuffer(String.valueOf(szPathName))).append("license").toString();
        boolean flag;
        // The file named "license" in that directory is handed to the shared control's init.
        boolean blnInit = flag = AuthControl.getULCtrlInstance().init(szPathName);
        if(!flag)
        {
            System.out.println("\u5BFC\u5165license\u5931\u8D25!");
        }
        licenseLoaded = true;
        return blnInit;
    }

    public String decMacInfo(String fileName)
    {
        RsaDecrypt dd;
        long tim;
        File file;
        tim = (file = new File(fileName)).lastModified();    
        dd = new RsaDecrypt();
        try
        {
            // Cache key is the name's hash code, so two names with the same hash would share an
            // entry.
            Integer key = new Integer(fileName.hashCode());
            byte byFile[];
            Object obObFile;
            int iFileLen = (int)file.length();
            String decStr;
            byte decByte[];
            int index;
            // A cached copy is reused without checking whether the file changed since it was read.
            if((obObFile = (byte[])fileCache.get(key)) == null)
            {
                FileInputStream FileIn = new FileInputStream(file);
                byFile = new byte[iFileLen];
                FileIn.read(byFile);
                FileIn.close();
            } else
            {
                byFile = (byte[])obObFile;
            }
            // Key set 2 is used; the text before the first colon must be non-empty, otherwise ""
            // is returned and nothing is cached.
            decByte = dd.rsaDecrypt(byFile, 2);
            decStr = new String(decByte);
            if((index = decStr.indexOf(":")) <= 0)
            {
                return "";
            }
            // Only files that decrypt to text with a colon are cached.
            fileCache.put(key, byFile);
            decStr = decStr.substring(0, index);
            
        	long interval = 0;
            long ltime = 0;
            try{
            	//转换license最后一次更新时间
            	ltime = Long.parseLong(decStr);
            }catch(Exception e){
            	return "";
            }
            

            
            //比较license最后一次更新时间与文件最后一次更新时间
            
            interval = Math.abs(tim-ltime);
            // The embedded millisecond time must be within 60,000 ms of the file's modification
            // time; for example 1,000,000 against 1,050,000 passes, against 1,070,000 fails.
            if (interval>(60*1000)){
            	return "";
            }


            //为防止修改服务器时间,在文件附近创建文件用来记录系统时间,
            String timeFile = (new StringBuffer(String.valueOf(file.getAbsolutePath()))).append("time").toString();
            
            long nowTime = System.currentTimeMillis();
            
            // The heavier checks run when an hour (3,600,000 ms) has passed; lastCheckTime starts
            // at 0, so the first call always runs them.
            if(nowTime-lastCheckTime>3600000){
                // Set to -1 first so any early return leaves it there, and since nowTime minus -1
                // always exceeds the hour, the next call checks again.
                lastCheckTime = -1;
                
            	//验证是不是指定了最大使用用户数量.
                String tmp = new String(dd.rsaDecrypt(getLicense().getUseUserCount().getBytes(), 2), 0, 4);
                if ("true".equals(tmp)) {

                	//首先验证现在使用的用户数量是否已经大于这个限制
                	String licenseStr = new String(dd.rsaDecrypt(getLicense().getUserCount().getBytes(), 2));
                	int uNums = Integer.parseInt(licenseStr);

                    String sql = "select count(*) from um_user where status=1";
                    ArrayList params = new ArrayList();
                    // A SQLException is swallowed, so a failed count lets the check pass.
                    try {
						long nn = SQLUtil.getInstance().queryRecordCount(sql, params);
						// Null is returned only when active users with status 1 outnumber the
						// licensed count.
						if (uNums<nn){
							return null;
						}
					} catch (SQLException e1) {
					}
                	
                }else if(!"fals".equals(tmp)){
                	return null;
                }

            	//验证时间使用范围
                String tmpTime = new String(dd.rsaDecrypt(getLicense().getUseTimeLimit().getBytes(), 3), 0, 4);
                
                Date ldate = null;
                
                if ("true".equals(tmpTime)) {
                	
                	//验证是不使使用期满了.
                	String ltimeLi = new String(dd.rsaDecrypt(getLicense().getTimeLimit().getBytes(), 2));     	
                    try 
					{
                		SimpleDateFormat simpleDateFormat   =   new   SimpleDateFormat( "yyyy-MM-dd");  
						// The limit is parsed as a date at the start of that day, so use ends once
						// that moment has passed.
						ldate = simpleDateFormat.parse(ltimeLi);
					} catch(ParseException e) {
						return null;
					}

                	//验证以前造成的文件,看其中上次系统时间是多少,如果大于现系统时间,则认为服务器时间已经改回.
                	try{
	                	File lastTimeF = new File(timeFile);
	                	if (lastTimeF.exists()){

	                		int fileLength = (int)lastTimeF.length();
	    					// An empty time file skips the rollback comparison and is simply
	    					// overwritten below.
	    					if(fileLength > 0){
	    						FileInputStream FileIn = new FileInputStream(lastTimeF);
	    						byte xTimeByte[] = new byte[fileLength];
	    						FileIn.read(xTimeByte);
	    						FileIn.close();
	    						// The stored time is read as 16 hex digits at offset 196, which is
	    						// exactly the length of the fixed prefix written further down.
	    						String lastTime = new String(xTimeByte,16*12+4,16);
	    						long ltre = 0;
	    						try{
	    							ltre = Long.parseLong(lastTime,16);
	    						}catch(Exception e){
	    							return null;
	    						}
	                			// A stored time at or after the current time means the clock has
	                			// gone back, so null is returned.
	                			if (ltre>=nowTime){
	                				return null;
	                			}
	    					}
	                	}else{
	                		lastTimeF.createNewFile();
	                	}
	                	

		                //验证时间
	            		if (nowTime>ldate.getTime()){
	            			return null;
	            		}
	            		String lalalal = Long.toHexString(nowTime);
	            		// Left-pads with zeros to 16 digits so the reader's fixed 16-character
	            		// slice holds the whole value; an 11-digit hex time gets five zeros.
	            		while(lalalal.length()<16){
	            			lalalal = new StringBuffer("0").append(lalalal).toString();
	            		}

	            		String lalalal2 = "2D99420F83081B8CEFCD2840138C4D64B49982503FE9A1E463E3ABD103F52C81F76ED9F66AA9D03424936DDDF4C1EA2DC507157F2BE30E2E66E0D61901B457710C0547AC4A6927158F4EA66FD75AA0AC1C5ABFAEF3E4F0DCF3CC3B3747F2A19FE86B" + lalalal+ "327C0F0C882FF2C38EAC7563099AF397B582FA7639F5";
	            		
	            		FileOutputStream Fout = new FileOutputStream(lastTimeF);
	            		Fout.write(lalalal2.getBytes());
	            		Fout.close();
                	}
                	catch(IOException ioe)
                	{                   		
                		// File errors here give "" rather than null, unlike the other failed
                		// checks.
                		return ""; 
                	} 
                    
                }else if (!"fals".equals(tmpTime)){
                	return null;
                }
                
                // Set only when every enabled check passed, so the next full check is an hour
                // later.
                lastCheckTime = nowTime;
                
            }

            
            // On success the decrypted text before the colon is returned.
            return decStr;
            
        }
        catch(IOException e)
        {
            return "";
        }
    }

    public ILicenseAnalyse getAnalyse()
    {
        return analyse;
    }

    public ILicense getLicense()
    {
        return license;
    }

    public boolean init(String fileName)
    {
        // A new analyser is made on every call, which init(Properties) later relies on.
        analyse = new LicenseAnalyseImpl();
        boolean ret;
        File file;
        int iFileLen = (int)(file = new File(fileName)).length();
        try
        {
            // An unchanged file reuses the cached Properties; license is then left as set by the
            // earlier successful read.
            if(file.lastModified() == licenseLastModified && licenseProperties != null)
            {
                return analyse.readLicense(licenseProperties);
            }
            FileInputStream FileIn = new FileInputStream(file);
            byte byFile[] = new byte[iFileLen];
            FileIn.read(byFile);
            FileIn.close();
            Des3 des = new Des3();
            // The cipher must be initialised before the whole file is decrypted in one update
            // call.
            des.DES3_CBCInit();
            byte afterDecryFile[] = des.DES3_CBCUpdate(byFile);
            ByteArrayInputStream stream = new ByteArrayInputStream(afterDecryFile);
            Properties loadPro = new Properties();
            loadPro.load(stream);
            stream.close();
            // Properties and modification time are cached even if readLicense then rejects them.
            licenseProperties = loadPro;
            licenseLastModified = file.lastModified();
            if(ret = analyse.readLicense(loadPro))
            {
                license = analyse.getLicense();
            }
            return ret;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public boolean init(Properties properties)
    {
        boolean ret;
        // analyse is created only by init(String), so that must have been called first.
        if(ret = analyse.readLicense(properties))
        {
            license = analyse.getLicense();
        }
        return ret;
    }

    public static void main(String args[])
        throws Exception
    {
        IULControl control = AuthControl.getULCtrlInstance();

        control.init("D:\\license");
        if(control.getLicense() != null)
        {
            int mNum = 0;
            int time = 0;
            // The counter advances only when a check succeeds, so an empty result retries the same
            // address; at most 8 tries are made to collect 4 successes.
            for(int i = 0; i < 8 && mNum < 4; i++)
            {
                String key = control.getLicense().getMachineAddress(mNum);
                String macStr = control.getLicense().getMachineCode(key);
                key = control.decMacInfo(key);
                if(!"".equals(key))
                {
                    if(macStr.equals(macStr))
                    {
                        mNum++;
                    } else
                    {
                        System.out.println("\u6CA1\u6709\u83B7\u5F97License\u8BB8\u53EF");
                        break;
                    }
                }
            }

            if(mNum >= 4)
            {
                System.out.println("\u83B7\u5F97\u4E86\u8BB8\u53EF");
            } else
            {
                System.out.println("\u672A\u83B7\u5F97\u8BB8\u4F55");
            }
            
            // Same counting loop, this time passing each address to AuthControl's getSystemInfo
            // instead of decMacInfo.
            for(int i = 0; i < 8 && time < 4; i++)
            {
                String key = control.getLicense().getMachineAddress(time);
                String macStr = control.getLicense().getMachineCode(key);
                key = AuthControl.getInstance().getSystemInfo(key);
                if(!"".equals(key))
                {
                    if(macStr.equals(macStr))
                    {
                    	time++;
                    }else
                    {
                        System.out.println("\u6CA1\u6709\u83B7\u5F97License\u8BB8\u53EF");
                        break;
                    }
                }
            }

            if(time >= 4){
                System.out.println("\u83B7\u5F97\u4E86\u8BB8\u53EF");
            }else
            {
                System.out.println("\u672A\u83B7\u5F97\u8BB8\u4F55");
            }
            return;
        } else
        {
            return;
        }
    }

    /**
     * Guards initLicense so the path lookup and load run at most once.
     */
    private static boolean licenseLoaded = false;
    private static ULControl instance = new ULControl();
    private ILicense license;
    private long licenseLastModified;
    private Properties licenseProperties;
    /**
     * Raw file bytes keyed by file-name hash, filled by decMacInfo.
     */
    private Hashtable fileCache;
    ILicenseAnalyse analyse;
    /**
     * Millisecond time of the last full passing check; -1 while a check is running or after it
     * fails.
     */
    private static long lastCheckTime = 0L;

}
