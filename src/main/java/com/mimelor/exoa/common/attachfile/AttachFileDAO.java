/*
 * Stores uploaded files on disk and records each in the attachFile table. Files go under a root
 * folder, then a folder for each module and month, and each stored file is named after a newly
 * generated attachment ID. Every upload writes the file under the folder from getUploadPath, which
 * first passes checkUploadPath, and then inserts the row through createAttachFile. The exception
 * is uploadFile(moduleID, recordID), which leaves the insert to its caller. Downloads look up the
 * row with findAttachFile and stream the file at its AttachDir path to an HTTP response, and
 * zipAttachFiles packs several stored files into one archive. The multipart and response-based
 * methods read the request, response and owner that initUpload(ServletConfig, ...) keeps in
 * fields, so that call must come first.
 */
package com.mimelor.exoa.common.attachfile;

import com.mimelor.common.OAConstant;
import com.mimelor.common.UserInfo;
import com.mimelor.common.config.ConfigHelper;
import com.mimelor.common.util.KeyGenerator;
import com.mimelor.common.util.SQLUtil;
import com.mimelor.common.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import org.apache.commons.fileupload.FileItem;
import org.apache.tools.zip.ZipEntry;

/**
 * An instance holds the request, response and owner from the last initUpload call. Each request's
 * upload or download work therefore goes through an instance initialized for that request.
 */
public class AttachFileDAO {

  /**
   * Passed as the first argument of every AttachFileException built here, so the exception names
   * this class as its source.
   */
  public static final String module = AttachFileDAO.class.getName();

  /**
   * Created when the object is built, so the "call initUpload first" checks only fire after a
   * failed file write has set this field to null.
   */
  private ExFileUpload fileUpload = new ExFileUpload();

  private SQLUtil sqlUtil = SQLUtil.getInstance();

  //	用于downloadFile查找response
  private HttpServletResponse response;

  /**
   * Read by every parseRequest call. It stays null until initUpload(ServletConfig,
   * HttpServletRequest, HttpServletResponse) sets it, because the PageContext overload does not
   * touch it.
   */
  private HttpServletRequest request;

  /**
   * 创建这个新的附件时相关的上传者信息
   */
  private String ownerId;

  /**
   * escapeQuotes：
   *      用两个引号替代formfields中的引号
   * @param field String
   * @return String
   */
  private String escapeQuotes(String field) {

    // Null input becomes an empty string, so the result is never null.
    if (field == null) {
      field = "";
    }
    // Each single quote becomes two. For example O'Neil becomes O''Neil, and a value with no
    // quotes comes back unchanged.
    return field.replaceAll("'", "''");
  }

  /**
   * getUploadBase 附件存放的根目录
   *
   * @return String
   */
  private String getUploadBase() {

    String contextPath = ConfigHelper.getProperty("oa_file_path");
    String fileSep = System.getProperty("file.separator");

    // An empty or missing oa_file_path falls back to the OA_PATH setting plus an AttachFiles
    // folder. getUploadPath applies the same rule, so the folders it builds fall inside this base.
    if ((contextPath == null) || contextPath.equals("")) {
      contextPath = ConfigHelper.getProperty(OAConstant.OA_PATH);
      return contextPath + fileSep + "AttachFiles";
    }
    return contextPath;
  }

  /**
   * checkUploadPath 检查路径位于附件根目录之内
   *
   * @param path String
   * @exception AttachFileException
   */
  private void checkUploadPath(String path) throws AttachFileException {

    String basePath;
    String targetPath;

    try {
      // getCanonicalPath resolves "." and ".." segments, so a path such as base/mail/../../x is
      // compared in its resolved form.
      basePath = new File(getUploadBase()).getCanonicalPath();
      targetPath = new File(path).getCanonicalPath();
    } catch (IOException ex) {
      throw new AttachFileException(module, "checkUploadPath", "", ex);
    }

    // A trailing separator is ensured so that a sibling folder sharing the prefix is not accepted.
    // For example, with base /data/AttachFiles the path /data/AttachFiles2/a is rejected, because
    // the prefix tested is /data/AttachFiles/.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

    // The base folder itself also fails this test, since its canonical form has no trailing
    // separator. Only paths strictly below the base pass.
    if (!targetPath.startsWith(prefix)) {
      throw new AttachFileException(module, "checkUploadPath", "文件路径不在附件目录内：" + path);
    }
  }

  /**
   * downloadWithResponse
   *
   * @param realFilePath String 更名后的文件名
   * @param desFileName String  下载时命名的文件名
   */
  private void downloadWithResponse(String realFilePath, String desFileName) throws AttachFileException {

    // The response field is only set by initUpload(ServletConfig, request, response), so a call
    // before that fails here instead of with a NullPointerException.
    if (response == null) {
      throw new AttachFileException(module, "downloadFile(String realFilePath, String desFileName)",
          "无法获取response，下载前必须调用initUpload（）");
    }

    try {
      // A null content type is sent, so downloadFile falls back to its default type.
      downloadFile(response, realFilePath, desFileName, null);
    } catch (Exception ex) {
      throw new AttachFileException(module, "downloadFile", "", ex);
    }
  }

  /**
   * copyFile 文件拷贝
   *
   * @param sourcePath String  原文件名字（包含文件夹）
   * @param targetPath String  目标文件名字（包含文件夹）
   */
  public void copyFile(String sourcePath, String targetPath) throws AttachFileException {

    // Any failure while copying, including a missing source, is reported as an AttachFileException
    // carrying only this message.
    String subModule = "文件拷贝错误！！";

    try {
      File srcOne = new File(sourcePath);
      File destOne = new File(targetPath);
      FileSystemUtil cpFile = new FileSystemUtil();
      cpFile.copy(srcOne, destOne);
    } catch (Exception ex) {
      throw new AttachFileException(subModule);
    }
  }

  /**
   * createAttachFile  必须手工产生AttachID或者调用getNextID方法产生。
   *
   * @param info AttachFileVO
   * @return AttachFileVO  当前对象
   * @exception AttachFileException 在操作过中出现的任何不寻常的问题，直接抛出。
   *
   */
  public AttachFileVO createAttachFile(AttachFileVO info) throws AttachFileException {

    // An ID of zero or below is replaced by the next generated key, so callers may leave the ID
    // unset. The same object is returned with the ID filled in.
    if (info.getAttachID() <= 0) {
      info.setAttachID(getNextID());
    }

    StringBuffer cSql = new StringBuffer();
    ArrayList params = new ArrayList();

    cSql.append("Insert Into attachFile ( ModuleID, RecordID,");
    cSql.append("AttachID, AttachName, AttachType, AttachFile,");
    cSql.append("AttachDir, Summary, owner,contentType) Values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

    // Each list index matches the position of its placeholder, in the order of the ten columns
    // named in the INSERT above.
    params.add(0, info.getModuleID());
    params.add(1, new Integer(info.getRecordID()));
    params.add(2, new Integer(info.getAttachID()));
    params.add(3, info.getAttachName());
    params.add(4, info.getAttachType());
    params.add(5, info.getAttachFile());
    params.add(6, info.getAttachDir());
    params.add(7, info.getSummary());
    params.add(8, info.getOwner());
    params.add(9, info.getContentType());

    try {
      // Any SQLException, such as a duplicate AttachID, is wrapped as an AttachFileException and
      // no object is returned.
      sqlUtil.execute(cSql.toString(), params);
    } catch (SQLException ex) {
      throw new AttachFileException(module, "createAttachFile", "", ex);
    }

    return info;
  }

  /**
   * deleteAttachFile
   *
   * @param attachID int
   * @return int
   * @exception AttachFileException
   */
  public int deleteAttachFile(int attachID) throws AttachFileException {

    String sql = "Delete from AttachFile where AttachID=?";
    ArrayList params = new ArrayList();

    params.add(0, new Integer(attachID));
    try {
      // Returns the affected row count, which is 0 when no row has that ID. Only the table row is
      // removed; this method does not touch the stored file.
      return sqlUtil.execute(sql, params);
    } catch (Exception ex) {
      throw new AttachFileException(module, "deleteAttachFile", "", ex);
    }

  }

  /**
   * deleteAttachFile
   *
   * @param moduleID 模块名称
   * @param recordID 记录编号
   * @exception AttachFileException
   */
  public void deleteAttachFile(String moduleID, int recordID) throws AttachFileException {

    try {
      // A recordID of 0 selects every attachment of the module, so that call deletes them all.
      Vector attachFiles = findAttachFile(moduleID, recordID);

      Iterator iter = attachFiles.iterator();

      while (iter.hasNext()) {
        AttachFileVO attachVO = (AttachFileVO) iter.next();
        // Rows are deleted one at a time by ID through the single-ID overload.
        deleteAttachFile(attachVO.getAttachID());
      }
    } catch (Exception e) {
      e.printStackTrace();

      // Every failure, including the SQLException that findAttachFile may throw, becomes the same
      // generic exception after its stack trace is printed.
      throw new AttachFileException("不能删除附件！");
    }
  }

  /**
   * 注意：使用这个方法必须先initupload（）
   * @param attachID int
   */
  public void downloadFile(int attachID) throws AttachFileException, IOException {

    // Relies on the response field that initUpload stored. The actual lookup and streaming happen
    // in downloadFile(response, attachID).
    if (response == null) {
      throw new AttachFileException(module, "downloadFile(int attachID)", "无法获取response，下载前必须调用initUpload（）");
    }

    downloadFile(response, attachID);
  }

  /**
   * downloadFile
   *     通过http的response下载
   *
   * @param response HttpServletResponse
   * @param attachID int
   */
  public void downloadFile(HttpServletResponse response, int attachID) throws AttachFileException {

    // A missing row gives null from findAttachFile, which is turned into an error here rather than
    // a NullPointerException further on.
    AttachFileVO attach = findAttachFile(attachID);
    if (attach == null) {
      throw new AttachFileException(module, "downloadFile", "附件不存在：" + attachID);
    }
    // AttachDir holds the full path of the stored file, not just its folder. AttachName, the name
    // the user uploaded, becomes the download name.
    downloadFile(response, attach.getAttachDir(), attach.getAttachName(), attach.getContentType());
  }

  /**
   * downloadFile
   *
   * @param response HttpServletResponse
   * @param realFilePath 文件下载路径和文件名
   * @param desFileName 下载文件名
   * @param contentType 下载文件类型
   */
  public void downloadFile(HttpServletResponse response, String realFilePath, String desFileName, String contentType)
      throws AttachFileException {

    FileInputStream fis = null;
    OutputStream output = null;
    long filesize = 0;

    try {
      String downloadfileName = desFileName;

      // A null type becomes "bin". That value only reaches the client in the two branches below
      // that set it, and the later setContentType call replaces it anyway.
      if (contentType == null) {
        contentType = "bin";
      }

      // A null path throws here. That NullPointerException, like a missing file, ends up as the
      // generic "cannot download" exception in the catch below.
      File f = new File(realFilePath.trim());
      fis = new FileInputStream(f);
      filesize = f.length();

      // A null or empty name resets the response, clearing earlier headers and buffered output,
      // and offers the file as "download" without a Content-Length.
      if (downloadfileName == null) {
        response.reset();
        response.setContentType(contentType);
        response.addHeader("Content-Disposition", "attachment; filename=\"download\"");
      } else if (downloadfileName.length() == 0) {
        response.reset();
        response.setContentType(contentType);
        response.addHeader("Content-Disposition", "attachment; filename=\"download\"");
      } else {
        // getFileExt returns the text after the last dot. For example photo.JPG gives JPG, which
        // the case-insensitive test below matches, so the file is offered as download.jpg.
        String ext = getFileExt(desFileName);

        if ((contentType != null) && ext.equalsIgnoreCase("jpg")) {
          response.addHeader("Content-Disposition", "attachment; filename=download.jpg");

          response.setContentLength((int) filesize);
        } else {
          // The name is passed through StringUtils.gb2iso before going into the header. The length
          // header is the file size cast to int.
          response.addHeader("Content-Disposition",
              new StringBuffer("attachment; filename=").append(StringUtils.gb2iso(downloadfileName)).toString());
          response.setContentLength((int) filesize);
        }
      }

      // Set after every branch, so this type is the one the client receives in every case,
      // overriding any type set above.
      response.setContentType("APPLICATION/OCTET-STREAM");

      byte[] buffer = new byte[1024];

      output = response.getOutputStream();
      int len = 0;

      // Copies 1024 bytes at a time until read returns -1 at end of file.
      while ((len = fis.read(buffer)) > 0) {
        output.write(buffer, 0, len);
      }

    } catch (Exception ex) {
      ex.printStackTrace();
      throw new AttachFileException("不能下载文件");
    } finally {

      // The output is closed first, and each close has its own try, so an error closing one stream
      // does not stop the other from closing.
      try {
        if (output != null) {
          output.close();
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      try {
        if (fis != null) {
          fis.close();
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * 下载文件，指定contentType时以inline方式直接打开
   */
  public void downloadFile_opendirect(HttpServletResponse response, String realFilePath, String desFileName,
      String contentType) throws AttachFileException {

    FileInputStream fis = null;
    long filesize = 0;

    try {
      String downloadfileName = desFileName;

      // Null becomes "bin", which is non-empty. A named, non-jpg file with a null type therefore
      // takes the inline branch below with the type "bin".
      if (contentType == null) {
        contentType = "bin";
      }

      File f = new File(realFilePath.trim());
      fis = new FileInputStream(f);
      filesize = f.length();

      // As in downloadFile, a null or empty name gives an attachment called "download" after a
      // reset.
      if (downloadfileName == null) {
        response.reset();
        response.setContentType(contentType);
        response.addHeader("Content-Disposition", "attachment; filename=\"download\"");
      } else if (downloadfileName.length() == 0) {
        response.reset();
        response.setContentType(contentType);
        response.addHeader("Content-Disposition", "attachment; filename=\"download\"");
      } else {

        String ext = getFileExt(desFileName);

        if ((contentType != null) && ext.equalsIgnoreCase("jpg")) {
          response.addHeader("Content-Disposition", "attachment; filename=download.jpg");

          response.setContentLength((int) filesize);

        } else {
          // A non-blank content type makes the file open inline with that type and the raw name.
          // For example, a.pdf with application/pdf opens inline, while a blank type such as "  "
          // falls back to an attachment.
          if ((contentType != null) && (contentType.trim().length() != 0)) {
            response.reset();
            response.addHeader("Content-Disposition", new StringBuffer("inline; filename=").append(desFileName).toString());
            response.setContentType(contentType);
            response.setContentLength((int) filesize);
          } else {
            response.addHeader("Content-Disposition",
                new StringBuffer("attachment; filename=").append(desFileName).toString());

            response.setContentLength((int) filesize);
          }
        }
      }

      // Unlike downloadFile, there is no later setContentType here, so the type chosen in the
      // branches above is the one sent.
      byte[] buffer = new byte[1024];
      OutputStream sos = response.getOutputStream();

      int len = 0;

      while ((len = fis.read(buffer)) > 0) {
        sos.write(buffer, 0, len);
      }

      sos.flush();
      sos.close();
      fis.close();

    } catch (Exception ex) {
      ex.printStackTrace();
      throw new AttachFileException("不能下载文件");
    }
  }

  /**
   * findAttachFile  根据attachID获取附件信息
   *
   * @param attachID int
   * @return AttachFileVO  返回AttachFileVO
   * @exception AttachFileException  操作过程发生的异常
   */
  public AttachFileVO findAttachFile(int attachID) throws AttachFileException {

    Connection conn = null;
    PreparedStatement preStmt = null;
    ResultSet rs = null;
    AttachFileVO attach = null;

    try {
      // Each lookup opens its own connection at READ_COMMITTED, and the finally block below closes
      // it.
      conn = sqlUtil.getConnection(Connection.TRANSACTION_READ_COMMITTED);
      preStmt = conn.prepareStatement("Select * From attachFile Where attachID = ? ");
      preStmt.setInt(1, attachID);

      rs = preStmt.executeQuery();

      // At most one row is read. When the ID is absent, attach stays null and null is returned.
      if (rs.next()) {
        attach = new AttachFileVO();
        attach.setModuleID(rs.getString("ModuleID"));
        attach.setAttachDir(rs.getString("AttachDir"));
        attach.setAttachFile(rs.getString("AttachFile"));
        attach.setAttachID(rs.getInt("AttachID"));
        attach.setAttachType(rs.getString("AttachType"));
        attach.setAttachName(rs.getString("AttachName"));
        attach.setRecordID(rs.getInt("RecordID"));
        attach.setOwner(rs.getString("owner"));
        attach.setContentType(rs.getString("contentType"));
        attach.setSummary(rs.getString("Summary"));
      }
    } catch (SQLException ex) {
      throw new AttachFileException(module, "findAttachFile", "", ex);
    } finally {

      // The nested finally blocks close the result set, then the statement, then the connection.
      // Each later close still runs when an earlier close throws.
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (SQLException ex) {
        throw new AttachFileException(module, "findAttachFile", "", ex);
      } finally {

        try {
          if (preStmt != null) {
            preStmt.close();
          }
        } catch (SQLException ex) {
          throw new AttachFileException(module, "findAttachFile", "", ex);
        } finally {

          // Closing is skipped for a connection that never opened or is already closed. An
          // exception thrown here replaces any one thrown earlier.
          try {
            if ((conn != null) && (!conn.isClosed())) {
              conn.close();
              conn = null;
            }
          } catch (SQLException ex) {
            throw new AttachFileException(module, "findAttachFile", "", ex);
          }
        }
      }
    }

    return attach;
  }

  /**
   * findAttachFile  根据moduleID和recordID获取仅几管有关的附件列表
   *
   * @param moduleID String
   * @param recordID int
   * @return Vector  注意,如果没找到记录,返回的Vector大小为0
   * @exception AttachFileException
   */
  public Vector findAttachFile(String moduleID, int recordID) throws AttachFileException, SQLException {

    Vector files = new Vector();

    Connection conn = null;
    PreparedStatement preStmt = null;
    ResultSet rs = null;
    String sql;

    try {
      // A recordID of 0 drops the record filter and returns every attachment of the module.
      if (recordID == 0) {
        sql = "Select * From attachFile Where moduleID = ?";
      } else {
        sql = "Select * From attachFile Where moduleID = ? and recordID = ?";
      }

      conn = sqlUtil.getConnection(Connection.TRANSACTION_READ_COMMITTED);
      preStmt = conn.prepareStatement(sql);

      // The parameters bound must match the SQL chosen above: only moduleID when recordID is 0,
      // otherwise moduleID and then recordID.
      if (recordID == 0) {
        preStmt.setString(1, moduleID);
      } else {
        preStmt.setString(1, moduleID);
        preStmt.setInt(2, recordID);
      }

      rs = preStmt.executeQuery();

      // Each row becomes a new VO. No rows gives an empty Vector rather than null.
      while (rs.next()) {
        AttachFileVO attach = new AttachFileVO();
        attach.setModuleID(rs.getString("ModuleID"));
        attach.setAttachDir(rs.getString("AttachDir"));
        attach.setAttachFile(rs.getString("AttachFile"));
        attach.setAttachID(rs.getInt("AttachID"));
        attach.setAttachType(rs.getString("AttachType"));
        attach.setAttachName(rs.getString("AttachName"));
        attach.setRecordID(rs.getInt("RecordID"));
        attach.setOwner(rs.getString("owner"));
        attach.setContentType(rs.getString("contentType"));
        attach.setSummary(rs.getString("Summary"));
        files.add(attach);
      }
    } catch (SQLException ex) {
      throw new AttachFileException(module, "findAttachFile", "", ex);
    } finally {

      try {
        if (rs != null) {
          rs.close();
        }
      } catch (SQLException ex) {
        throw new AttachFileException(module, "findAttachFile", "", ex);
      } finally {

        try {
          if (preStmt != null) {
            preStmt.close();
          }
        } catch (SQLException ex) {
          throw new AttachFileException(module, "findAttachFile", "", ex);
        } finally {

          try {
            if ((conn != null) && (!conn.isClosed())) {
              conn.close();
              conn = null;
            }
          } catch (SQLException ex) {
            throw new AttachFileException(module, "findAttachFile", "", ex);
          }
        }
      }
    }

    return files;
  }

  protected String getFileExt(String fileName) {

    String result = "";

    if (fileName == null) {
      return result;
    }

    // When there is no dot, point is -1 and substring(0) returns the whole trimmed name. For
    // example README gives README, while a.tar.gz gives gz.
    int point = fileName.lastIndexOf('.');
    return fileName.substring(point + 1).trim();
  }

  /**
   * getLowcaseMap
   * 得到所有的参数HashMap，键值全部转换成小写
   *
   * @return HashMap
   * @throws Exception
   */
  public HashMap getLowcaseMap() throws Exception {

    // fileUpload is set at construction, so this check only fails after a failed upload write has
    // cleared it. The request must still come from initUpload.
    if (fileUpload == null) {
      throw new AttachFileException(module, "getRequestFormParas()", "无法获取ExFileUpload，必须先调用initUpload（）");
    }

    HashMap params = new HashMap();
    // Only form fields are kept, and file items are skipped.
    List fileItems = fileUpload.parseRequest(request);
    Iterator iter = fileItems.iterator();

    boolean isExistItem = false;
    FileItem fileItem = null;

    if (null != iter) {
      while (iter.hasNext()) {
        fileItem = (FileItem) iter.next();

        if (fileItem.isFormField()) {
          isExistItem = true;

          // Keys are lower-cased. If two fields differ only in case, or repeat, the one met last
          // overwrites the value.
          params.put(fileItem.getFieldName().toLowerCase(), escapeQuotes(fileItem.getString()));

        }
      }
    }

    // A request with no form fields returns null, not an empty map, so callers must check for
    // null.
    if (isExistItem == true) {
      return params;
    } else {
      return null;
    }
  }

  //取  next 附件 id
  public int getNextID() throws AttachFileException {

    KeyGenerator keyGen = KeyGenerator.getInstance();
    int nextID = 0;

    try {
      // Keys come from the KeyGenerator sequence named "AttachFile". Any failure is printed and
      // wrapped.
      nextID = keyGen.getNextKey("AttachFile");
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new AttachFileException(module, "getNextID", "", ex);
    }

    return nextID;
  }

  /**
   * getRequestFormParas
   * 得到所有的参数HashMap
   *
   * @return HashMap
   * @throws AttachFileException
   */
  public HashMap getRequestFormParas() throws AttachFileException {

    if (fileUpload == null) {
      throw new AttachFileException(module, "getRequestFormParas()", "无法获取ExFileUpload，必须先调用initUpload（）");
    }

    HashMap params = new HashMap();
    List fileItems = fileUpload.parseRequest(request);
    Iterator iter = fileItems.iterator();

    boolean isExistItem = false;
    FileItem fileItem = null;

    if (null != iter) {
      while (iter.hasNext()) {
        fileItem = (FileItem) iter.next();

        if (fileItem.isFormField()) {
          isExistItem = true;

          params.put(fileItem.getFieldName(), escapeQuotes(fileItem.getString()));

        }
      }
    }

    if (isExistItem == true) {
      return params;
    } else {
      return null;
    }
  }

  /**
   * getUploadPath
   *
   * @param moduleID String
   * @return String
   * @exception AttachFileException
   */
  protected String getUploadPath(String moduleID) throws AttachFileException {

    // The folder name is the year and a two-digit month, six digits in all, so files from the same
    // month share one folder.
    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMM");
    String curDate = fmt.format(new Date()); //想直接得到当前的目录

    String curDir = "";

    String contextPath = ConfigHelper.getProperty("oa_file_path");

    String fileSep = System.getProperty("file.separator");

    // Builds the same root as getUploadBase, then adds moduleID and the month folder. A moduleID
    // containing ".." segments that leave the root is rejected by the check below.
    if ((contextPath == null) || contextPath.equals("")) {
      contextPath = ConfigHelper.getProperty(OAConstant.OA_PATH);
      curDir = contextPath + fileSep + "AttachFiles" + fileSep + moduleID + fileSep + curDate;
    } else {
      curDir = contextPath + fileSep + moduleID + fileSep + curDate;
    }

    // The check runs before any folder is created, so a path that resolves outside the root never
    // reaches createDirectory.
    checkUploadPath(curDir);

    try { //在该目录下创建存放文件的子目录
      // The folder is created only when missing. Any error is logged to stdout and rethrown.
      if (!FileSystemUtil.IsExistDirectory(curDir)) {
        FileSystemUtil.createDirectory(curDir);
      }
    } catch (Exception ex) {
      System.out.println("Message:[" + module + ".createDirectory]******"
          + "Directory:" + curDir);
      throw new AttachFileException(module, "uploadFiles", "", ex);
    }

    return curDir;
  }

  /**
   * hasAttachFile
   *
   * @param moduleID String
   * @param recordID int
   * @return boolean true 存在记录；false不存在记录
   * @throws AttachFileException, SQLException
   */
  public boolean hasAttachFile(String moduleID, int recordID) throws AttachFileException, SQLException {

    Connection conn = null;
    PreparedStatement preStmt = null;
    ResultSet rs = null;
    String sql;

    try {
      // A recordID of 0 checks the whole module, the same way findAttachFile does.
      if (recordID == 0) {
        sql = "Select * From attachFile Where moduleID = ?";
      } else {
        sql = "Select * From attachFile Where moduleID = ? and recordID = ?";
      }

      conn = sqlUtil.getConnection(Connection.TRANSACTION_READ_COMMITTED);
      preStmt = conn.prepareStatement(sql);

      if (recordID == 0) {
        preStmt.setString(1, moduleID);
      } else {
        preStmt.setString(1, moduleID);
        preStmt.setInt(2, recordID);
      }

      rs = preStmt.executeQuery();

      // The result is true if at least one matching row exists. The finally block below still
      // closes the resources before the value is returned.
      return rs.next();
    } catch (SQLException ex) {
      throw new AttachFileException(module, "hasAttachFile", "", ex);
    } finally {

      try {
        if (rs != null) {
          rs.close();
        }
      } catch (SQLException ex) {
        throw new AttachFileException(module, "hasAttachFile", "", ex);
      } finally {

        try {
          if (preStmt != null) {
            preStmt.close();
          }
        } catch (SQLException ex) {
          throw new AttachFileException(module, "hasAttachFile", "", ex);
        } finally {

          try {
            if ((conn != null) && (!conn.isClosed())) {
              conn.close();
              conn = null;
            }
          } catch (SQLException ex) {
            throw new AttachFileException(module, "hasAttachFile", "", ex);
          }
        }
      }
    }
  }

  /**
   * initUpload
   *
   * @param config ServletConfig
   * @param request HttpServletRequest
   * @exception AttachFileException
   */
  public void initUpload(ServletConfig config, HttpServletRequest request,
                         HttpServletResponse response) throws AttachFileException {

    try {
      // These fields are used later by downloadFile(int), getRequestFormParas, getLowcaseMap and
      // the multipart uploads.
      this.response = response;
      this.request = request;

      HttpSession session = request.getSession();
      // The session must hold a UserInfo under OAConstant.SESSION_USER_KEY; otherwise the
      // resulting exception is wrapped below. getSession() creates a session when none exists.
      UserInfo user = (UserInfo) session.getAttribute(OAConstant.SESSION_USER_KEY);
      ownerId = String.valueOf(user.getId());

      // A fresh parser replaces any one cleared by a failed write.
      fileUpload = new ExFileUpload();
    } catch (Exception ex) {
      throw new AttachFileException(module, "initUpload()", "", ex);
    }
  }

  public void initUpload(PageContext page) throws AttachFileException {

    try {
      // Only the parser is replaced. The request, response and ownerId from any earlier initUpload
      // stay as they were, so methods that parse the request still need the other overload.
      fileUpload = new ExFileUpload();
    } catch (Exception ex) {
      throw new AttachFileException(module, "initUpload()", "", ex);
    }
  }

  /**
   * updateAttachFile  成功：更新数据库中附件列表之后返回所影响的行数
   * 失败：抛出异常
   * @param fileInfo AttachFileVO
   * @return int
   * @exception AttachFileException
   */
  public int updateAttachFile(AttachFileVO fileInfo) throws AttachFileException {

    StringBuffer cSql = new StringBuffer();
    ArrayList params = new ArrayList();

    // Owner and contentType are not in the SET list, so their stored values survive an update.
    cSql.append("Update attachFile Set ModuleID=?,RecordID=?,");
    cSql.append("AttachName=?,AttachType=?,AttachFile=?,");
    cSql.append("AttachDir=?,Summary=? Where AttachID=?");

    params.add(0, fileInfo.getModuleID());
    params.add(1, new Integer(fileInfo.getRecordID()));
    params.add(2, fileInfo.getAttachName());
    params.add(3, fileInfo.getAttachType());
    params.add(4, fileInfo.getAttachFile());
    params.add(5, fileInfo.getAttachDir());
    params.add(6, fileInfo.getSummary());
    // AttachID is bound last to fill the WHERE placeholder.
    params.add(7, new Integer(fileInfo.getAttachID()));

    try {
      // Returns the number of rows changed, which is 0 when no row has that AttachID.
      return sqlUtil.execute(cSql.toString(), params);
    } catch (SQLException ex) {
      throw new AttachFileException(module, "updateAttachFile", "", ex);
    }
  }

  /**
   * uploadFile
   *
   * @param fileName String的值 用户上传文件的名称
   * @param inputStream InputStream的值  输入流
   */
  public AttachFileVO uploadFile(InputStream inputStream, String fileName, String moduleID, int recordID, String owner)
      throws Exception {

    int readByte = 0;
    FileOutputStream os = null;

    File f = null;
    String newFileName = null;
    AttachFileVO attach = null;

    // The stream is copied through a 10 KB buffer. The caller keeps ownership of the stream, which
    // is not closed here.
    int bufferSize = 1024 * 10;
    byte buffer[] = new byte[bufferSize];

    try {

      //子目录和父目录使用file.separator一致
      String file_sep = System.getProperty("file.separator");

      // The ID is generated before anything is written, and it names both the file and the row.
      int fileid = getNextID();

      //获取目标文件的扩展名
      String ext = getFileExt(fileName);
      // For example, file ID 1050 with report.pdf gives 1050.pdf, and with README it gives
      // 1050.README, since getFileExt returns the whole name when there is no dot.
      newFileName = fileid + "." + ext;

      // getUploadPath creates the folder, so the mkdirs call below only acts if that folder has
      // been removed in the meantime.
      String dir = getUploadPath(moduleID);
      File nfile = new File(dir);

      if (!nfile.exists()) {
        nfile.mkdirs();
      }

      //================文件存放路径===========

      String oapath = dir + file_sep + newFileName;
      // f is still null if this check fails, so the catch below has no file to delete.
      checkUploadPath(oapath);

      f = new File(oapath);

      os = new FileOutputStream(f);

      // Copies until the stream reports -1, at end of stream.
      while ((readByte = inputStream.read(buffer, 0, bufferSize)) != -1) {
        os.write(buffer, 0, readByte);
      }

      os.close();

      attach = new AttachFileVO();

      attach.setModuleID(moduleID);
      attach.setRecordID(recordID);
      attach.setAttachID(fileid);
      attach.setAttachDir(oapath); //oapath
      attach.setAttachName(fileName); //original file name
      attach.setAttachFile(fileName); // have to keep name the same with original one
      attach.setAttachType(getFileExt(fileName));
      attach.setOwner(owner);

      // The owner passed in also becomes the instance owner, which a later uploadFile(moduleID,
      // recordID) puts into its VO.
      this.ownerId = owner;
      createAttachFile(attach);

    } catch (Exception ex) {
      // The caller learns of the failure, and no file without its row is left behind.
      if (f != null) {
        f.delete();
      }
      throw ex;
    } finally {

      try {
        if (os != null) {
          os.close();
        }
      } catch (Exception ex) {}
    }

    return attach;
  }

  //按分组目录和年月归档保存上传的文件流
  public AttachFileVO uploadFile(InputStream inputStream, String fileName, String moduleID, int recordID, String owner,
      String groupDir) throws Exception {

    int readByte = 0;
    FileOutputStream os = null;

    File f = null;
    String newFileName = null;
    AttachFileVO attach = null;

    int bufferSize = 1024 * 10;
    byte buffer[] = new byte[bufferSize];

    try {

      //子目录和父目录使用file.separator一致
      String file_sep = System.getProperty("file.separator");

      int fileid = getNextID();

      //获取目标文件的扩展名
      String ext = getFileExt(fileName);
      newFileName = fileid + "." + ext;

      Calendar ca = Calendar.getInstance();
      // The month is not zero-padded: the year is followed by the month number from 1 to 12.
      // Single-digit months therefore give a five-digit folder name.
      String month = String.valueOf(ca.get(Calendar.YEAR)) + String.valueOf(ca.get(Calendar.MONTH) + 1);
      // The group and month folders nest inside the yyyyMM module folder that getUploadPath
      // creates.
      String endDir = getUploadPath(moduleID) + file_sep + groupDir + file_sep + month + file_sep; //添加日期归档


      String oapath = endDir + newFileName;
      // The full path, including groupDir, is checked before the folder is created. A groupDir
      // whose ".." segments leave the root is rejected before anything is made.
      checkUploadPath(oapath);

      // Unlike the module folder, the group and month folders are created here, only when missing.
      File dir = new File(endDir);

      if (!dir.exists()) {
        dir.mkdirs();
      }

      f = new File(oapath);

      os = new FileOutputStream(f);

      while ((readByte = inputStream.read(buffer, 0, bufferSize)) != -1) {
        os.write(buffer, 0, readByte);
      }

      os.close();

      attach = new AttachFileVO();

      attach.setModuleID(moduleID);
      attach.setRecordID(recordID);
      attach.setAttachID(fileid);
      attach.setAttachDir(oapath); //oapath
      attach.setAttachName(fileName); //original file name
      attach.setAttachFile(fileName); // have to keep name the same with original one
      attach.setAttachType(getFileExt(fileName));
      attach.setOwner(owner);

      this.ownerId = owner;
      createAttachFile(attach);

    } catch (Exception ex) {
      // The caller learns of the failure, and no file without its row is left behind.
      if (f != null) {
        f.delete();
      }
      throw ex;
    } finally {

      try {
        if (os != null) {
          os.close();
        }
      } catch (Exception ex) {}
    }

    return attach;
  }

  /**
   * uploadFile  上传一个附件并返回唯一的attachid
   *
   * @param moduleID String
   * @param recordID int
   * @return AttachFileVO
   * @exception AttachFileException
   */
  public AttachFileVO uploadFile(String moduleID, int recordID) throws AttachFileException {

    // The parser exists from construction, but the request field it reads is only set by
    // initUpload, which must come first.
    if (fileUpload == null) {
      throw new AttachFileException(module, "uploadFile()", "必须先调用initUpload（）");
    }

    AttachFileVO attach = new AttachFileVO();

    //如果moduleId为空，则默认使用“default”为moduleID
    if ((moduleID == null) || (moduleID.length() <= 0)) {
      // An empty or null module stores files under a folder named "default".
      moduleID = "default";
    }

    // Path checking and folder creation happen here, before the request is parsed.
    String dir = getUploadPath(moduleID);

    try {

      // 创建必要的目录
      File target = null;
      target = new File(dir);

      if (!target.exists()) {
        target.mkdirs();
      }
    } catch (Exception ex) {
      System.out.println("Message:[" + module + ".createDirectory]******"
          + "Directory:" + dir);
      throw new AttachFileException(module, "uploadFiles", "", ex);
    }

    try {
      // The request is parsed once here. The loop below only looks for a file item and ignores
      // form fields.
      List fileItems = fileUpload.parseRequest(request);

      // The first file item is taken; form fields are left to the caller, which reads them
      // through getRequestFormParas. No file item, or an empty file, gives null.
      FileItem fileItem = null;

      for (int i = 0; (fileItem == null) && (i < fileItems.size()); i++) {
        if (!((FileItem) fileItems.get(i)).isFormField()) {
          fileItem = (FileItem) fileItems.get(i);
        }
      }

      if ((fileItem != null) && (fileItem.getSize() > 0)) {

        int fileID = getNextID();

        String ext = getFileExt(fileItem.getName());

        // Only the server's own separator is stripped. For example, a/b.txt gives b.txt on a
        // system whose separator is "/", and a name with no such separator is kept whole.
        String srcFileName =
            fileItem.getName().substring(fileItem.getName().lastIndexOf(System.getProperty("file.separator")) + 1,
            fileItem.getName().length());

        // The stored name is the new ID plus the extension, never the client's name, which is kept
        // only in the VO.
        String desFile =
            dir + System.getProperty("file.separator") + fileID + "." + ext;
        checkUploadPath(desFile);

        String desFileType = fileItem.getContentType();

        System.out.println("Mssage:[" + module + ".UploadFiles]  " + "desFile:" + desFile);

        // A failed write clears fileUpload, so later multipart calls on this instance fail until
        // initUpload runs again. The RuntimeException is caught by the outer catch and wrapped.
        try {
          fileItem.write(new File(desFile));
        } catch (Exception ex) {
          ex.printStackTrace();
          fileItem = null;
          fileUpload = null;
          throw new RuntimeException();
        }

        // No row is inserted here. The caller completes the VO and calls createAttachFile.
        attach.setModuleID(moduleID);
        attach.setRecordID(recordID);
        attach.setAttachID(fileID);
        attach.setAttachDir(desFile);
        attach.setAttachFile(srcFileName);
        attach.setAttachName(srcFileName);
        attach.setAttachType(ext);
        // The owner comes from the session user stored by initUpload, or from the last stream
        // upload.
        attach.setOwner(ownerId);
        attach.setContentType(desFileType); //上传的文件类型
      } else {
        return null;
      }

      return attach;
    } catch (Exception ex) {
      throw new AttachFileException(module, "uploadFiles", "", ex);
    }
  }

  /**
   * uploadFiles    上传多个附件并返回一个Vector对象存放多个AttachFileVO对象.
   *
   * @param moduleID String
   * @param recordID int
   * @return Vector  上传并保存的AttachFileVO列表
   * @throws AttachFileException
   * @throws Exception
   */
  public Vector uploadFiles(String moduleID, int recordID) throws AttachFileException, Exception {

    // Client file names may use either separator, whatever the server uses, so both are tried when
    // the server's own separator is absent.
    String[] tempPathString = { "\\", "/" }; //可能出现的目录分隔符号

    if (fileUpload == null) {
      throw new AttachFileException(module, "uploadFiles()", "无法获取ExFileUpload，必须先调用initUpload（）");
    }

    Vector attachList = new Vector();

    //如果moduleId为空，则默认使用“default”为moduleID
    if ((moduleID == null) || (moduleID.length() <= 0)) {
      moduleID = "default";
    }

    String dir = getUploadPath(moduleID);

    try {

      // create the Directory if not exist
      File target = null;
      target = new File(dir);

      if (!target.exists()) {
        target.mkdirs();
      }
    } catch (Exception ex) {
      System.out.println("Message:[" + module + ".createDirectory]******"
          + "Directory:" + dir);
      throw new AttachFileException(module, "uploadFiles", "", ex);
    }

    try {
      List fileItems = fileUpload.parseRequest(request);

      for (int i = 0; i < fileItems.size(); i++) {

        FileItem fileItem = (FileItem) fileItems.get(i);

        // Every non-empty file item is stored and recorded, so one request can yield several
        // attachments. Form fields and empty file inputs are skipped.
        if ((!fileItem.isFormField()) && (fileItem.getSize() > 0)) {

          int fileID = getNextID();

          String ext = getFileExt(fileItem.getName());

          String tempFilename = fileItem.getName(); //path included


          String tempSep = System.getProperty("file.separator");
          String tempFilename1 = null;

          // The server separator is tried first, then "\\", then "/", and the first one found is
          // used. For example, C:\docs\a.txt on a server that uses "/" gives a.txt. A name with
          // neither separator stays whole.
          if (tempFilename.indexOf(tempSep) == -1) {
            for (int l = 0; l < tempPathString.length; l++) {
              if (tempFilename.indexOf(tempPathString[l]) != -1) {
                tempSep = tempPathString[l];
                tempFilename1 = tempFilename.substring(tempFilename.lastIndexOf(tempSep) + 1, tempFilename.length());
                break;
              }
            }
          } else {
            tempFilename1 = tempFilename.substring(tempFilename.lastIndexOf(tempSep) + 1, tempFilename.length());
          }

          //validate dir structue on client
          String srcFileName;

          if (tempFilename1 == null) {
            srcFileName = tempFilename;
          } else {
            srcFileName = tempFilename1;
          }


          String desFile =
              dir + System.getProperty("file.separator") + fileID + "." + ext;
          // Each file's path is checked before it is written. An item that fails stops the loop,
          // and items already stored keep their rows.
          checkUploadPath(desFile);

          String desFileType = fileItem.getContentType();

          System.out.println("Mssage:[" + module + ".UploadFiles]  " + "desFile:" + desFile);

          try {
            fileItem.write(new File(desFile));
          } catch (Exception ex) {
            ex.printStackTrace();
            fileItem = null;
            fileUpload = null;
            throw new RuntimeException();
          }

          AttachFileVO attach = new AttachFileVO();
          attach.setModuleID(moduleID);
          attach.setRecordID(recordID);
          attach.setAttachID(fileID);
          attach.setAttachDir(desFile);
          attach.setAttachFile(srcFileName);
          attach.setAttachName(srcFileName);
          attach.setAttachType(ext);
          attach.setContentType(desFileType); //上传的文件类型

          // Unlike uploadFile(moduleID, recordID), each file gets its row inserted here, so the
          // returned VOs are already recorded.
          createAttachFile(attach);

          attachList.add(attach);
        }
      } //end for

      return attachList;
    } catch (Exception ex) {
      throw new AttachFileException(module, "uploadFiles", "", ex);
    }
  }

  /**
   * zipAttachFiles
   *
   * @param attlist List
   * @param outputStream OutputStream
   * @return int
   * @exception IOException
   */
  public static int zipAttachFiles(List attlist, OutputStream outputStream) throws IOException {

    // A null list counts as zero files. With no files or no stream, the method returns at once
    // without writing anything.
    int files = (attlist == null) ? 0 : attlist.size();

    if ((outputStream == null) || (files < 1)) {
      return 0;
    }

    // ZipOutputStream writes through to the caller's stream, and closing it at the end closes that
    // stream too.
    ZipOutputStream zos = new ZipOutputStream(outputStream);

    AttachFileVO attach = null;
    String fileName = null;
    String attachName = null;

    int readByte = 0;

    byte buffer[] = new byte[1024];

    FileInputStream fis = null;

    for (int i = 0; i < files; i++) {

      attach = (AttachFileVO) attlist.get(i);

      fileName = attach.getAttachDir();

      File f = new File(fileName);
      attachName = attach.getAttachFile();

      // Entries whose AttachDir path is missing or is not a regular file are skipped without any
      // error.
      if (f.exists() && f.isFile()) {
        fis = new FileInputStream(fileName);

        // Each entry is named after the stored AttachFile value. ZipOutputStream throws a
        // ZipException on a second entry with the same name, so two attachments with the same
        // original name end the archive with that error.
        ZipEntry ze = new ZipEntry(attachName);
        ze.setComment(attach.getAttachName());

        zos.putNextEntry(ze);

        while ((readByte = fis.read(buffer)) > 0) {
          zos.write(buffer, 0, readByte);
        }

        fis.close();
      } //end if
    } //end for

    zos.flush();
    // Closing the zip stream also closes the caller's outputStream.
    zos.close();

    // Returns 0 whether or not any entries were written.
    return 0;
  }
}
