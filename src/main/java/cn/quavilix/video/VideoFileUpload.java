/*
 * Receives video files uploaded from a PC and saves them under videoDirPath, using the
 * PCFileToPhoneWithProgress helper. The request is first checked against the target folder and the
 * upload runs only if the check returns SUCCESS. Each saved file is then passed to the media
 * scanner with the Android context from init, so that it can appear in the queries of VideoList.
 * The body is "1" on success and "-1" otherwise.
 */
package cn.quavilix.video;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.fileop.MediaFileScanner;
import org.mortbay.fileop.PCFileToPhoneWithProgress;
import org.mortbay.fileop.UploadParam;

public class VideoFileUpload extends BaseServlet {

    private static final long serialVersionUID = 1L;

    public	void	doPost(HttpServletRequest  __req, HttpServletResponse  __resp) throws ServletException, IOException	{
        __req.setCharacterEncoding("utf-8");
        __resp.setContentType("text/html;charset=utf-8");
        PrintWriter pw = __resp.getWriter();
        Log.d("video", "-----VideoFileUpload-------" );
        UploadParam params = new UploadParam();
        int res = PCFileToPhoneWithProgress.checkParameter(__req,params,videoDirPath);
        if(res != PCFileToPhoneWithProgress.SUCCESS) {
            pw.print(-1);
            pw.close();
            return ;
        }
        // Gets the servlet context, where ProcessServlet looks up per-task progress. A null result
        // means the save failed.
        List<String> fileNames = PCFileToPhoneWithProgress.upload(__req, params,getServletContext());
        if (null != fileNames) {
            Log.d("video", "file save ok");
            Log.d("video", "filePathDir=" + PCFileToPhoneWithProgress.target_save_dir);
            Log.d("video", "fileNames=" + fileNames);
            for(String filePath : fileNames){
            	File file = new File(filePath);
            	// A result of 1 is only logged; other results are ignored, and the response stays
            	// "1".
            	int ret = MediaFileScanner.scan(file, context);
            	if(ret == 1){
            		Log.d("video", "Re-run-media-scanner, File is [" + file.getName() + "]");
            	}        	
            }
            pw.print("1");
            pw.flush();
            pw.close();
            return ;
        }
        pw.print("-1");
        pw.flush();
        pw.close();
    }

    public void doGet(HttpServletRequest __req, HttpServletResponse __resp) throws ServletException, IOException {
        doPost(__req, __resp);
    }

}
