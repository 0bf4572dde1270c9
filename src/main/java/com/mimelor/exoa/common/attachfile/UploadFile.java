/*
 * Servlet that stores an uploaded attachment; GET and POST take the same path. It prepares an
 * AttachFileDAO for the request and has it store the upload under the "Repository" module for the
 * record in TypeID. It then sets the record id, name and summary from the parsed form fields and
 * saves the attachment record.
 */
package com.mimelor.exoa.common.attachfile;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>上传附件功能</p>
 */
public class UploadFile extends HttpServlet implements Servlet {

	/**
   * Method doGet
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws ServletException
   * @throws IOException
   */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			AttachFileDAO attachDao = new AttachFileDAO();
			attachDao.initUpload(this.getServletConfig(), request, response);
			// TypeID is read with getParameter, so it must come in the query string. If it is
			// missing, parseInt(null) throws NumberFormatException, which is printed, and no
			// response body is written.
			String recordID = request.getParameter("TypeID");
			AttachFileVO attachFileVO = attachDao.uploadFile("Repository", Integer.parseInt(recordID));
			// FileName and Summary are taken from the DAO's parsed form fields because multipart
			// body fields are not exposed through getParameter.
			String attachName = (String) attachDao.getRequestFormParas().get("FileName");
			String summary = (String) attachDao.getRequestFormParas().get("Summary");
			attachFileVO.setRecordID(Integer.parseInt(recordID));
			attachFileVO.setAttachName(attachName);
			attachFileVO.setSummary(summary);
			attachDao.createAttachFile(attachFileVO);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (AttachFileException e) {
			e.printStackTrace();
		}
	}
}
