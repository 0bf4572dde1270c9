/*
 * Parses a multipart servlet request with commons-fileupload. The memory threshold, maximum
 * request size and temporary directory are read from the "exupload" config section when the object
 * is built, with built-in defaults for missing values. parseRequest parses once and caches the
 * item list, so later calls on the same instance return that list whatever request is passed.
 */
package com.mimelor.exoa.common.attachfile;

import com.mimelor.common.OAConstant;
import com.mimelor.common.config.ConfigHelper;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DefaultFileItemFactory;
import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;

public class ExFileUpload {

  private DiskFileUpload fileUpload = null;
  
  /**
   * Bytes an item may hold in memory before it is written to a temporary file under path.
   */
  private int sizeThreshold = 8192;
  
  /**
   * 30*1024*1024 = 31,457,280 bytes, the largest request accepted; this still fits in an int
   * before widening.
   */
  private long maxSize = 30*1024*1024;
  
  private String path = "";
  
  private List items = null;
  
  public ExFileUpload() {
  	
  	String threshold = ConfigHelper.fastGetConfig("exupload", "sizeThreshold");
  	String max = ConfigHelper.fastGetConfig("exupload", "maxSize");
  	path = ConfigHelper.fastGetConfig("exupload", "path");
  	if(threshold != null) {
  		// A config value that is not numeric throws NumberFormatException here, so construction
  		// fails.
  		sizeThreshold = Integer.parseInt(threshold);
  	}
  	if(max != null) {
  		maxSize = Long.parseLong(max);
  	}
  	// Falls back first to the OA file path property, then to the user's home directory.
  	if(path == null) {
  		if(ConfigHelper.getProperty(OAConstant.OA_FILE_PATH) != null) {
  			path = ConfigHelper.getProperty(OAConstant.OA_FILE_PATH);
  		} else {
  			path = ConfigHelper.getProperty("user.home");
  		}
  	}
    fileUpload = new DiskFileUpload();
    DefaultFileItemFactory fileItemFactory = new DefaultFileItemFactory();
    fileUpload.setFileItemFactory(fileItemFactory);
  }

  public DiskFileUpload getFileUpload() {
    return fileUpload;
  }

	public static boolean isMultipartContent(HttpServletRequest request) {
		if (!FileUploadBase.isMultipartContent(request)) {
			return false;
		}
		return true;
	}

	public List parseRequest(HttpServletRequest request) {
		try {
			if(items == null) {
				items = getFileUpload().parseRequest(request, sizeThreshold, maxSize, path);
			} 
			return items;
		} catch (FileUploadException ex) {
			ex.printStackTrace();
			// After a failed parse the parser is dropped; a later parse on this instance needs one
			// supplied through setFileUpload first.
			fileUpload = null;
			throw new RuntimeException();
		}
	}

  public void setFileUpload(DiskFileUpload fileUpload) {
    this.fileUpload = fileUpload;
  }

}
