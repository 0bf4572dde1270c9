package com.mimelor.common.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>Title: 序列键发生器</p>
 * <p>Description: 用于生成递增的序列键值</p>
 * <p>注意：</p>
 * 1、通过发生器产生的序列键是递增的，默认步长为1。
 * 2、每次产生时候，将使用块产生方式，批量获取序列数据。
 *
 * select name,value from um_key;
 * 在数据库中，应该存在一个做序列存储的表um_key，来存放当前序列值。
 * 这个表应该包括两列，一列表示了键名，一列表示当前序列值。
 */
public class KeyGenerator
{
  private static final String KEY_TABLE = "um_key";  //存储序列表名称
  public static final String COMMON_KEY = "common"; //公共信息的键名
  public static final String MESSAGE_KEY = "msg"; //消息信息的键名
  public static final String MESSAGE2USER_KEY = "m2u"; //消息信息的键名
  public static final String GROUP_MODEL_KEY ="gm";  //自定义的组模式的键名
  public static final String MF_KEY ="MAINFRAME_KEY";  //组机的键名

  /**
   * The single shared instance. The public getNextKey methods are synchronized on it, and
   * generateKey is only called from them, so that lock also guards the unsynchronized sequences
   * map and procedureSupported flag.
   */
  private static KeyGenerator instance = new KeyGenerator();

  /**
   * Holds one KeySequence per key name, created on first use and kept for the life of the
   * instance.
   */
  private Map sequences = new HashMap(50);

  /**
   * Cleared after the first failed stored procedure call and never set back. From then on every
   * key comes from KeySequence.
   */
  private boolean procedureSupported = true;

  /**
   * 内部使用的关键字序列类
   */
  private static class KeySequence
  {
    private int keyMax = 0;
    private String keyName;
    private int defaultStart  = 1000;
    private int currentKey;
    private int poolSize  = 100; //每次取的块大小
    private SQLUtil util;

    /**
     * 扩展块，取到db。
     * @param extendStep
     * @throws KeyGeneratorException
     */
    private void fetchBlock(int extendStep) throws KeyGeneratorException {
      Connection con = null;
      int newKeyBottom = -1;
      StringBuffer sql = new StringBuffer();
      sql.append("Select value From ").append(KEY_TABLE);
      sql.append(" Where name = ? ");
      try {
        con = util.getConnection();
        PreparedStatement ps = con.prepareStatement(sql.toString());
        ps.setString(1, keyName);
        ResultSet rs = ps.executeQuery();
        if(rs.next()) {
          // Example for step 1 with a stored value of 1500: bottom is 1501, keyMax is 1602, and
          // 1602 is written back. The call that triggered the fetch then returns 1502.
          newKeyBottom = rs.getInt("value") + extendStep;
          keyMax = newKeyBottom + poolSize + extendStep;
          rs.close();
          ps.close();
          sql = new StringBuffer();
          sql.append("Update ").append(KEY_TABLE);
          sql.append(" Set value = ? where name = ?");
          ps = con.prepareStatement(sql.toString());
          ps.setInt(1,keyMax);
          ps.setString(2,keyName);
          ps.execute();
          ps.close();
        }
        else {
          rs.close();
          // With no row the block starts from defaultStart. For step 1 the bottom is 1001 and 1102
          // is inserted as the stored value.
          newKeyBottom = defaultStart + extendStep;
          keyMax = newKeyBottom + poolSize + extendStep;
          sql = new StringBuffer();
          sql.append("Insert Into ").append(KEY_TABLE);
          sql.append("(name, value) values( ?, ? )");
          ps.close();
          ps = con.prepareStatement(sql.toString());
          ps.setString(1,keyName);
          ps.setInt(2,keyMax);
          ps.execute();
          ps.close();
        }
      }
      catch(Exception ex) {
        ex.printStackTrace();
        throw new KeyGeneratorException("产生序列键时候错误！");
      }
      finally {
        try {
          if (con != null && !con.isClosed()) {
            con.close();
            con = null;
          }
        }
        catch (SQLException e1) {
          throw new KeyGeneratorException("关闭连接时候出错！");
        }
      }

      // Only reached when nothing was thrown, so a failed fetch leaves currentKey and keyMax
      // unchanged and no key is handed out.
      currentKey = newKeyBottom;
    }

    KeySequence(String key,SQLUtil util) {
      this.keyName = key;
      // MIN_VALUE makes the first getNextKey always fetch a block before returning a key.
      this.keyMax = Integer.MIN_VALUE;
      this.util = util;
    }

    KeySequence(String key) {
      this.keyName = key;
      this.keyMax = Integer.MIN_VALUE;
      this.util = SQLUtil.getInstance();
    }

    /**
     * Returns the keyMax.
     * @return int
     */

    public int getKeyMax() {
      return keyMax;
    }

    /**
     * Returns the keyName.
     * @return String
     */

    public String getKeyName() {
      return keyName;
    }

    /**
     * Gets the next key, extending cache if necessary.
     * @return next key
     */

    public synchronized int getNextKey(int step) throws KeyGeneratorException {
      // Keys come from memory until one would pass keyMax. A new block then starts above the value
      // stored in the table.
      if((currentKey + step) > keyMax) {
        fetchBlock(step);
      }
      currentKey = currentKey + step;
      return currentKey;
    }

    /**
     * Returns the poolSize.
     * @return int
     */

    public int getPoolSize() {
      return poolSize;
    }

  }

  /**
   * 私有构造函数
   */
  private KeyGenerator(){
  }

  /**
   * 生成键值方法
   * @param key String
   * @param step int
   * @param util SQLUtil
   * @throws KeyGeneratorException
   * @throws Exception
   * @return int
   */
  private int generateKey(String key,int step,SQLUtil util)
  throws KeyGeneratorException,Exception{
    if(util==null){
      util = SQLUtil.getInstance();
    }
    // Steps below 1 are raised to 1, so keys from one sequence always increase.
    if(step<1) {
      step = 1;
    }

    Connection con = null;
    CallableStatement cs = null;
    try {
      /* 调用存储过程COMMONKEYGEN产生序列键，库中须先建立该存储过程 */
      if(procedureSupported)
      {
        con = util.getConnection();
        cs = con.prepareCall("{call COMMONKEYGEN(?,?,?)}");
        cs.setString(1,key);
        cs.setInt(2,step);
        cs.registerOutParameter(3,Types.INTEGER);
        cs.execute();
        // The stored procedure path never touches the in-memory KeySequence cache.
        return cs.getInt(3);
      }
    }
    catch(Exception e)//更加程序的安全性：当装入存储过程异常的时候，自动切换为完全使用KeySequence的生成方式
    {
      System.out.println("存储过程COMMONKEYGEN不存在，KeyGenerator类将使用普通SQL查询生成序列号。");
      e.printStackTrace();
      procedureSupported = false;
    }
    finally {
      try {
        if (cs != null) {
          cs.close();
          cs = null;
        }

        // The connection is closed only while auto-commit is on. A connection with auto-commit off
        // is left open for its owner.
        if (con != null && con.getAutoCommit() && !con.isClosed()) {
          con.close();
          con = null;
        }
      }
      catch (SQLException ex) {
        ex.printStackTrace();
        // A failure while closing is rethrown unchecked, which also skips the KeySequence fallback
        // below.
        throw new RuntimeException(ex);
      }
    }

    KeySequence keySequence = null;
    if((keySequence = (KeySequence)sequences.get(key)) == null) {
      // The util given on the first call for a key is kept. Later calls with another util still
      // use this one.
      keySequence = new KeySequence(key,util);
      sequences.put(key,keySequence);
    }
    return keySequence.getNextKey(step);
  }

  public static KeyGenerator getInstance() {
    return instance;
  }

  /**
   * Gets the key for the given string, stepping the generator by 1
   * and extending the cache as necessary.
   * @param aKey String
   * @throws KeyGeneratorException
   * @throws Exception
   * @return int
   */
  public synchronized int getNextKey(String aKey)
  throws KeyGeneratorException,Exception {
    return getNextKey(aKey,SQLUtil.getInstance());
  }

  /**
   * Gets the key for the given string, stepping the generator by the
   * range specified and extending the cache as necessary.
   * @param aKey String
   * @param step int
   * @throws KeyGeneratorException
   * @throws Exception
   * @return int
   */
  public synchronized int getNextKey(String aKey, int step)
  throws KeyGeneratorException,Exception {
    return getNextKey(aKey,step,SQLUtil.getInstance());
  }

  /**
   * Gets the key for the given string, stepping the generator by the
   * range specified and extending the cache as necessary.
   * @param aKey String
   * @param step int
   * @param util SQLUtil
   * @throws KeyGeneratorException
   * @throws Exception
   * @return int
   */
  public synchronized int getNextKey(String aKey, int step,SQLUtil util)
  throws KeyGeneratorException,Exception {
    return generateKey(aKey,step,util);
  }

  /**
   * Gets the key for the given string, stepping the generator by 1
   * and extending the cache as necessary.
   * @param aKey String
   * @param util SQLUtil
   * @throws KeyGeneratorException
   * @throws Exception
   * @return int
   */
  public synchronized int getNextKey(String aKey,SQLUtil util)
  throws KeyGeneratorException,Exception {
    return getNextKey(aKey,1,util);
  }
}
