/*
 * Reports upload progress for a task as a plain-number response, keeping per-task state in
 * ServletContext attributes keyed by the suffix "_<taskid>". A request with stop=true records a
 * stop flag and returns at once. Other requests read the task's UploadParam list and print the
 * percent done; the attributes are cleared when the task is complete or its stop flag holds 2.
 */
package cn.quavilix.video;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.fileop.UploadParam;

public class ProcessServlet extends BaseServlet {
	private static final long serialVersionUID = 1L;
	
	public	void	doPost(HttpServletRequest  __req, HttpServletResponse  __resp) throws ServletException, IOException	{
		Log.d("ProcessServlet","----video-------ProcessServlet.START---------------");
        PrintWriter	__writer	=	__resp.getWriter();
	    __resp.setStatus(HttpServletResponse.SC_OK);
	    
	    ServletContext servletContext = getServletContext();
	    
	    String taskID   = __req.getParameter("taskid");
	    Log.d("ProcessServlet","task ID == "+taskID);
	    if(TextUtils.isEmpty(taskID)) {
	    	// "-1" means no task id was given.
	    	__writer.print("-1");
	    	return;
	    }
        
        String	stop	=	__req.getParameter("stop");
        
	    
	    if(stop != null&&stop.equals("true")){
	    	// Stores 1 in the stop flag; only the value 2, checked below, makes this servlet
	    	// answer 1001 and clear the task.
	    	servletContext.setAttribute("stop_"+taskID, 1);
	    	Log.v("ProcessServlet","Set Attribute stop_"+taskID +":"+1);
	    	__writer.print(1);
	    	return ;
	    }else{
	    	Integer stopValue = (Integer)servletContext.getAttribute("stop_"+taskID);
	    	if(stopValue != null&&stopValue==2){
	    		__writer.print(1001);
	    		clearTaskAttributes(servletContext,taskID);
	    		return ;
	    	}
	    }
	    
	    List<UploadParam> sdcardCompletedSizeList;
	    long totalSize = 0;
		long sdcardCompletedSize = 0;
		Object obj = servletContext.getAttribute("sdcardCompletedSize_"+taskID);
		if(obj!=null){
			sdcardCompletedSizeList = (List<UploadParam>) obj;
			Log.d("ProcessServlet","completedSizeList = "+sdcardCompletedSizeList.size());
			// Sizes are read only when the list holds exactly one entry; otherwise the percent
			// stays 0.
			if(sdcardCompletedSizeList.size()==1){
				UploadParam  uploadParam = sdcardCompletedSizeList.get(0);
				sdcardCompletedSize = uploadParam.sCompletedSize;
				totalSize   = Long.parseLong(uploadParam.fileSize);
				// fails when no error code has been set
				uploadParam.sError.intValue();
			}
		}
		
		int percent = 0;
		if (totalSize != 0) {
			// Integer percent, e.g. 5,000,000 of 20,000,000 bytes gives 25.
			percent = (int) (100 * sdcardCompletedSize / totalSize);
		}
		
		__writer.print(percent);
		Log.d("ProcessServlet","JSON TO STRING = "+percent);
		// The final 100 is printed before the state is cleared, so later polls for this task get
		// 0.
		if(totalSize!=0&&totalSize==sdcardCompletedSize){
			clearTaskAttributes(servletContext,taskID);
			return ;
		}
	}
	
	public void	doGet(HttpServletRequest  __req, HttpServletResponse  __resp) throws ServletException, IOException	{
		 doPost(__req, __resp);
	}
	
	/**
	 * Also removes the "task_id" attribute, which has no task suffix and so is shared across all
	 * tasks.
	 */
	private static void clearTaskAttributes(ServletContext servletContext,String taskID){
		servletContext.removeAttribute("stop_"+taskID);
		servletContext.removeAttribute("totalSize_"+taskID);
		servletContext.removeAttribute("sdcardCompletedSize_"+taskID);
		servletContext.removeAttribute("task_id");
	}

}
