/*
 * Records log entries grouped by category and manages, queries and exports them. The static addLog
 * overloads pack the user, type, description, source, event and category id into a map and hand it
 * to EventProcessor as an event, so no log row is written by them directly; the request-based
 * overloads first read the user from the HTTP session. Instance methods pass category, count,
 * query and delete calls to a LogDao and run log_category updates through SQLUtil. The export
 * methods fetch a page of rows, render each as a space-separated text line or an XML element, and
 * write it to a new timestamped file in the user's home directory, returning that file's path.
 */
package com.mimelor.common.log;

import com.mimelor.common.OAConstant;
import com.mimelor.common.UserInfo;
import com.mimelor.common.event.Event;
import com.mimelor.common.event.EventProcessor;
import com.mimelor.common.util.SQLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.rmi.server.UID;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

/**
 * Each instance owns its own LogDao, while logBuffer and the static addLog methods are shared by
 * every instance.
 */
public class Logger{

  public Logger(){}

  private String createLogFileName() throws IOException
  {
    // The 14-character timestamp becomes the temp-file prefix, which File.createTempFile requires
    // to be at least three characters long.
    SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
    Date d = new Date();
    String date = s.format(d);
    // The file goes directly into the user's home directory, named by the timestamp and a number
    // that keeps two exports of the same second apart, with no extension.
    return File.createTempFile(date, "", new File(String.valueOf(System.getProperty("user.home")))).getPath();
  }

  /**
   * replaceEach makes a single pass, so the entities it inserts are not escaped again: "a<b&c"
   * becomes "a&lt;b&amp;c". A null value turns into the text "null" through String.valueOf.
   */
  private static String xml(Object value) {
    return StringUtils.replaceEach(String.valueOf(value), new String[] {"&", "<", ">"}, new String[] {"&amp;", "&lt;", "&gt;"});
  }

  /**
   * Names written in place of the numeric type in text and XML exports.
   */
  private static final String DEBUG_NAME       = "debug";
  private static final String WARNING_NAME     = "warning";
  private static final String IMFORMATION_NAME = "imformation";
  private static final String ERROR_NAME       = "error";
  private static final String FATAL_NAME       = "fatal";

  /**
   * Type codes callers pass as the type argument of addLog and that are stored in the row's type
   * field. getTypeName maps only 0 to 4, and any other stored value is exported as the text
   * "null".
   */
  public static final int DEBUG_TYPE       = 0;
  public static final int WARNING_TYPE     = 1;
  public static final int IMFORMATION_TYPE = 2;
  public static final int ERROR_TYPE       = 3;
  public static final int FATAL_TYPE       = 4;

  /**
   * Each column has a display label, a row key and an id taken from a category's display_columns.
   * The ids used are 1, 2 and 4 to 9. No id is 3, so an id of 3 resolves to null in both
   * getColumnName and getColumnCode.
   */
  private static final String TYPE_LABEL = "类型";
  private static final String TYPE_KEY   = "type";
  private static final int TYPE_COLUMN_ID   = 1;

  private static final String DESCRIPTION_LABEL = "描述";
  private static final String DESCRIPTION_KEY   = "description";
  private static final int DESCRIPTION_COLUMN_ID   = 2;

  private static final String LOGTIME_LABEL = "时间";
  private static final String LOGTIME_KEY   = "logtime";
  private static final int LOGTIME_COLUMN_ID    = 4;

  private static final String SOURCE_LABEL = "来源";
  private static final String SOURCE_KEY   = "source";
  private static final int SOURCE_COLUMN_ID   = 5;

  private static final String EVENT_LABEL = "事件";
  private static final String EVENT_KEY   = "event";
  private static final int EVENT_COLUMN_ID    = 6;

  private static final String USERNAME_LABEL = "用户";
  private static final String USERNAME_KEY   = "username";
  private static final int USERNAME_COLUMN_ID = 7;

  private static final String IP_LABEL = "IP";
  private static final String IP_KEY   = "ip";
  private static final int IP_COLUMN_ID = 8;

  private static final String MACHINE_LABEL = "机器名";
  private static final String MACHINE_KEY   = "machine";
  private static final int MACHINE_COLUMN_ID = 9;

  /**
   * Every query, count and delete of this instance goes through this DAO.
   */
  private LogDao logDao = new LogDao();

  private String getTypeName(int type)
  {
    String name = null;
    switch(type){
      case DEBUG_TYPE:
        name = DEBUG_NAME;
        break;
      case WARNING_TYPE:
        name = WARNING_NAME;
        break;
      case IMFORMATION_TYPE:
        name = IMFORMATION_NAME;
        break;
      case ERROR_TYPE:
        name = ERROR_NAME;
        break;
      case FATAL_TYPE:
        name = FATAL_NAME;
        break;
    }
    return name;
  }

  /**
   * Static, so rows from all Logger instances collect in one list of maps bound for the
   * log_message table.
   */
  private static ArrayList logBuffer = new ArrayList();

  private static int pendingCount = 0;

  private static final int BATCH_SIZE = 200;

  /**
   * Buffers a log row and writes the buffered rows once more than BATCH_SIZE have accumulated.
   */
  private synchronized void addToBuffer(Map map) throws Exception{
    logBuffer.add(map);
    // With BATCH_SIZE 200, nothing is written until the 201st map arrives. Then all 201 are
    // inserted in order and the list is emptied. If an insert throws, clear is skipped and every
    // row stays buffered, including those already inserted.
    if(logBuffer.size() > BATCH_SIZE){
      for (int i = 0; i < logBuffer.size(); i++) {
        SQLUtil.getInstance().insert("log_message", (Map)logBuffer.get(i));
      }
      logBuffer.clear();
    }
  }

  /**
   * Returns the Chinese display label for a column id, or null for an id not listed.
   */
  private String getColumnName(int columnId)
  {
    String name = null;
    switch(columnId){
      case TYPE_COLUMN_ID:
        name = TYPE_LABEL;
        break;
      case DESCRIPTION_COLUMN_ID:
        name = DESCRIPTION_LABEL;
        break;
      case LOGTIME_COLUMN_ID:
        name = LOGTIME_LABEL;
        break;
      case SOURCE_COLUMN_ID:
        name = SOURCE_LABEL;
        break;
      case EVENT_COLUMN_ID:
        name = EVENT_LABEL;
        break;
      case USERNAME_COLUMN_ID:
        name = USERNAME_LABEL;
        break;
      case IP_COLUMN_ID:
        name = IP_LABEL;
        break;
      case MACHINE_COLUMN_ID:
        name = MACHINE_LABEL;
        break;
    }
    return name;
  }

  /**
   * Returns the row key for a column id, the same key getDisplayColumn exposes as columnCode, or
   * null for an id not listed.
   */
  private String getColumnCode(int columnId)
  {
    String name = null;
    switch(columnId){
      case TYPE_COLUMN_ID:
        name = TYPE_KEY;
        break;
      case DESCRIPTION_COLUMN_ID:
        name = DESCRIPTION_KEY;
        break;
      case LOGTIME_COLUMN_ID:
        name = LOGTIME_KEY;
        break;
      case SOURCE_COLUMN_ID:
        name = SOURCE_KEY;
        break;
      case EVENT_COLUMN_ID:
        name = EVENT_KEY;
        break;
      case USERNAME_COLUMN_ID:
        name = USERNAME_KEY;
        break;
      case IP_COLUMN_ID:
        name = IP_KEY;
        break;
      case MACHINE_COLUMN_ID:
        name = MACHINE_KEY;
        break;
    }
    return name;
  }

  /**
   * The map's entries are inserted as one row of log_category.
   */
  public void addCategory(Map map) throws Exception{
    SQLUtil.getInstance().insert("log_category", map);
  }
  
  public static int addLog(UserInfo user , int type, int category, String description,
                           String source, String event) throws Exception {
    return addLog(user,type, category, description, source, event, null);
  }

  /**
   * detailMap is merged last, so any of its keys, such as type or category_id, replace the values
   * set above. The method returns 1 whenever triggerEvent does not throw.
   */
  public static int addLog(UserInfo user , int type, int category, String description,
                           String source, String event, Map detailMap) throws Exception {
    Map map = new HashMap();
    map.put("userinfo",user);
    map.put(TYPE_KEY, new Integer(type));
    map.put(DESCRIPTION_KEY, description);
    map.put(SOURCE_KEY, source);
    map.put(EVENT_KEY, event);
    map.put("category_id",new Integer(category));

    if(detailMap != null){
      map.putAll(detailMap);
    } 
    // Logging here happens only through this event; the method itself inserts nothing.
    Event tevent = new Event("日志_添加日志",map,true);
    EventProcessor.triggerEvent(tevent);

    return 1;
  }
  
  public static int addLog(HttpServletRequest request, int type, int category, String description,
                           String source, String event) throws Exception {
    return addLog(request, type, category, description, source, event, null);
  }

  public static int addLog(HttpServletRequest request, int type, int category, String description,
                           String source, String event, Map detailMap) throws Exception {
    // getSession() creates a session when none exists, so user is null when no
    // OAConstant.SESSION_USER_KEY attribute is set, and that null is passed on.
    HttpSession session = request.getSession();	
    UserInfo user = (UserInfo) session.getAttribute(OAConstant.SESSION_USER_KEY);	
    
    return addLog(user,type,category,description,source,event,detailMap);
  }

  /**
   * Logs are deleted before past_days is reset to 0, so if clearLog throws, the counter keeps its
   * old value.
   */
  public void autoClearLog(int categoryId) throws Exception{
    StringBuffer buffer = new StringBuffer();
    clearLog(categoryId);
    buffer.append("update log_category set past_days = 0 where id = ").append(categoryId);
    SQLUtil.getInstance().execute(buffer.toString());
  }
    
  /**
   * 清除某分类下所有日志
   */
  public void clearLog(int categoryId) throws Exception{
    logDao.removeLogsByCategory(categoryId);
  }

  /**
   * 按条件清除日志
   */
  public void clearLogByCondition(int categoryId, String type, String source, String event,
                                String username, String ip, String machine) throws Exception{
    // The DAO takes username, ip and machine before source and event, so the arguments are
    // reordered here; any change to either signature must keep this mapping.
    logDao.removeLogsByCondition(categoryId,type,username,ip,machine,source,event);
  }

  public List getCategory(int logCategoryId) throws Exception{
    return logDao.findCategoryById(logCategoryId);
  }

  public List getCategorys() throws Exception{
    return logDao.findAllCategorys();
  }

  /**
   * 获得分类中显示的所有列
   */
  public List getDisplayColumn(int categoryId) throws Exception{
    // Each entry is a map with columnId, as the original string token, columnName and columnCode.
    List displayColumns = new ArrayList();
    // Expects the category to exist: an empty result makes get(0) throw.
    Map map = (Map)logDao.findCategoryById(categoryId).get(0);
    String columns = (String)map.get("display_columns");
    // StringUtils.split drops empty tokens, so "1,,4" yields ids "1" and "4", labelled 类型 and 时间
    // with keys type and logtime. A token that is not a number makes parseInt throw
    // NumberFormatException.
    String[] columnsArray = StringUtils.split(columns,",");
    for(int i = 0; i < columnsArray.length; i++){
      Map colMap = new HashMap();
      colMap.put("columnId", columnsArray[i]);
      colMap.put("columnName", getColumnName(Integer.parseInt(columnsArray[i])));
      colMap.put("columnCode", getColumnCode(Integer.parseInt(columnsArray[i])));
      displayColumns.add(colMap);
    }
    return displayColumns;
  }

  /**
   * 某分类下的日志数
   */
  public int getLogCountByCategory(int categoryId) throws Exception{
      return logDao.getLogCount(categoryId);
    }

  /**
   * 某分类下按条件查询日志数
   */
  public int getLogCountByCondition(int categoryId, String type, String source,
                                    String event, String username, String ip, String machine) throws Exception{
      // Same argument reordering as clearLogByCondition.
      return logDao.getLogCountByCondition(categoryId,type,username,ip,machine,source,event);
    }

  /**
   * 获得某分类下的日志记录，分页
   */
  public List getLogsByCategory(int categoryId, int offset, int groupsize) throws Exception{
    // offset and groupsize are passed to the DAO unchanged for paging.
    return logDao.findLogsByCategory(categoryId, offset, groupsize);
  }

  /**
   * 按条件查询日志
   */
  public List getLogsByCondition(int categoryId, String type, String source,
                                    String event, String username, String ip, String machine,int offset, int groupsize)
      throws Exception{
          // Same reordering as clearLogByCondition, with the paging values last.
          return logDao.findLogsByCondition(categoryId,type,username,ip,machine,source,event,offset,groupsize);
        }

  /**
   * The bound is inclusive, so 1001 threads are started; the method waits for none of them and
   * prints nothing.
   */
  public static void main(String[] args){
      for (int i = 0; i <= 1000; i++) {
        UidThread lt = new UidThread();
        lt.start();
      }
  }

  /**
   * Each run builds a java.rmi.server.UID string into a local map that is then discarded.
   */
  private static class UidThread extends Thread {
    public void run(){
      Map map = new HashMap();
      map.put("id",new UID().toString());
    }
  }  

  public void pastDaysAddOne(int categoryId, short pastDays) throws Exception
  {
    StringBuffer buffer = new StringBuffer();
    // The new value comes from the caller's pastDays, not from the stored column: passing 6 stores
    // 7. The short is widened to int before the addition.
    buffer.append("update log_category set past_days = ").append(pastDays + 1).append(" where id = ").append(categoryId);
    SQLUtil.getInstance().execute(buffer.toString());
  }

  public String produceLogFile(int categoryId, int offset, int groupSize) throws Exception{
    // The file exists before the query runs, so when the DAO returns null the method returns null
    // and an empty file remains in the home directory.
    String fileName = createLogFileName();
    FileWriter writer = null;
    try{  
      writer = new FileWriter(fileName);
      List result = logDao.findLogsByCategory(categoryId,offset,groupSize);
      if(result == null) return null;
      // Lines end in "\n" on every platform. FileWriter writes in the platform's default encoding,
      // unlike the GBK used by toXMLString.
      String lineSeparator = "\n";
      for(int i = 0; i < result.size(); i++){
        Map row = (Map)result.get(i);
        // The stored type is read through toString and parseInt, so a null type throws
        // NullPointerException and a non-numeric one throws NumberFormatException. Missing fields
        // are written as "null".
        String type = getTypeName(Integer.parseInt(row.get("type").toString()));
        StringBuffer str = new StringBuffer();
        str.append(type).append(" ").append(row.get("description"));
        str.append(" ").append(row.get("logtime"));
        str.append(" ").append(row.get("source"));
        str.append(" ").append(row.get("event"));
        str.append(" ").append(row.get("username"));
        str.append(" ").append(row.get("ip"));
        str.append(" ").append(row.get("machine")).append(lineSeparator);
        writer.write(str.toString());
      }
    } finally {
      if(writer != null) writer.close();
    }
    return fileName;
  }

  public String produceLogFileByCondition(int categoryId, String type, String source,
                                    String event, String username, String ip, String machine,int offset, int groupSize)
      throws Exception{
        // Same file handling as produceLogFile: the file is created first and left empty when the
        // query returns null.
        String fileName = createLogFileName();
        FileWriter writer = null;
        try{
          writer = new FileWriter(fileName);
          // The DAO takes username, ip and machine before source and event.
          List result = logDao.findLogsByCondition(categoryId, type, username, ip, machine, source, event, offset, groupSize);
          if(result == null) return null;
          String lineSeparator = "\n";
          for(int i = 0; i < result.size(); i++){
            Map row = (Map)result.get(i);
            // Same type conversion and null handling as in produceLogFile.
            String logtype = getTypeName(Integer.parseInt(row.get("type").toString()));
            StringBuffer str = new StringBuffer();
            str.append(logtype).append(" ").append(row.get("description"));
            str.append(" ").append(row.get("logtime"));
            str.append(" ").append(row.get("source"));
            str.append(" ").append(row.get("event"));
            str.append(" ").append(row.get("username"));
            str.append(" ").append(row.get("ip"));
            str.append(" ").append(row.get("machine")).append(lineSeparator);
            writer.write(str.toString());
          }
        } finally {
          if(writer != null) writer.close();
        }
        return fileName;
  }
  /**
   * Returns the path of the written file, not the XML text. A null list still creates the file,
   * leaves it empty and returns its path. Rows need a numeric type value, as in the text exports.
   */
  public String toXMLString(List originResult) throws IOException{
    String fileName = createLogFileName();
    Writer writer = null;
    try{
      // Written in GBK, the encoding the XML declaration names.
      writer = new OutputStreamWriter(new FileOutputStream(fileName), "GBK");
      StringBuffer result = new StringBuffer();
      if(originResult != null){
        Iterator iterator = originResult.iterator();
        result.append("<?xml version=\"1.0\" encoding=\"GBK\"?>").append("\n");
        result.append("<xml-log>").append("\n");
        while (iterator.hasNext()) {
          result.append("\t<log>").append("\n");
          result.append("\t\t<type>");
          Map map = (Map) iterator.next();
          result.append(getTypeName(Integer.parseInt(map.get("type").toString()))).append("</type>").append("\n");
          // Only the description is wrapped in CDATA, padded with one space on each side. The
          // text fields are written with &, < and > escaped.
          result.append("\t\t<description><![CDATA[ ").append(map.get("description")).append(" ]]></description>").append("\n");
          // logtime is appended without escaping.
          result.append("\t\t<logtime>").append(map.get("logtime")).append("</logtime>").append("\n");
          result.append("\t\t<source>").append(xml(map.get("source"))).append("</source>").append("\n");
          result.append("\t\t<event>").append(xml(map.get("event"))).append("</event>").append("\n");
          result.append("\t\t<username>").append(xml(map.get("username"))).append("</username>").append("\n");
          result.append("\t\t<ip>").append(xml(map.get("ip"))).append("</ip>").append("\n");
          result.append("\t\t<machine>").append(xml(map.get("machine"))).append("</machine>").append("\n");
          result.append("\t</log>").append("\n");
        }
        result.append("</xml-log>");
        writer.write(result.toString());
      }
    } finally {
      if(writer != null) writer.close();
    }
    return fileName;
  }

  public void updateCategory(Map map) throws Exception{
    // The map is passed to SQLUtil as the values for an update of the log category table.
    SQLUtil.getInstance().update(LogDao.LOG_CATEGORY_TABLE,map);
  }

  static int sequence = 0;
}
