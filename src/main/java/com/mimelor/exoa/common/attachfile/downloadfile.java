/*
 * Servlet that sends a stored attachment: it prepares an AttachFileDAO for the request and asks it
 * to download the file whose id is in the AttachID parameter.
 */
package com.mimelor.exoa.common.attachfile;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>下载附件功能</p>
 */
public class downloadfile extends HttpServlet implements Servlet {

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			AttachFileDAO attachDao = new AttachFileDAO();
			attachDao.initUpload(this.getServletConfig(), request, response);
			String attachId = request.getParameter("AttachID");
			attachDao.downloadFile(Integer.parseInt(attachId));
		} catch (NumberFormatException e) {
			// A missing or non-numeric AttachID only logs to standard output; the client gets no
			// error status.
			System.out.println(e.getMessage());
		} catch (AttachFileException e) {
			System.out.println(e.getMessage());
		}
	}
}
