/*
 * Ties task scheduling to the servlet's life cycle. init calls TaskDao.allStart, and destroy calls
 * allStop and then TaskManager.close.
 */
package com.mimelor.common.service;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TaskMgrStartServlet extends HttpServlet
{
	private static final String CONTENT_TYPE = "text/html; charset=GBK";

    public void destroy()
    {
        TaskDao dao;
        try
        {
            dao = new TaskDao();
            dao.allStop();
            // close cancels the shared Timer, whose thread is not a daemon and would otherwise
            // keep running after the servlet is destroyed.
            TaskManager.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Process the HTTP Get request
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Only the content type is set, and no body is written.
        response.setContentType(CONTENT_TYPE);
    }
    
    public void init() throws ServletException
    {
        TaskDao dao;
        try
        {
            dao = new TaskDao();
            dao.allStart();
        }
        catch (Exception e)
        {
            // Failures are only printed, so the servlet still loads when starting tasks fails.
            e.printStackTrace();
        }
    }
    
}
