/*
 * Runs an upload in two steps. checkParameter must come first, because it fills the task id and
 * sets the static target_save_dir that upload writes into. upload then streams each file part to
 * disk. Meanwhile Commons FileUpload's progress listener updates the UploadParam published in the
 * servlet context, and a stop flag set by another request is checked between reads.
 */
package org.mortbay.fileop;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

/**
 * Saves the files of a multipart upload from a PC into a folder on the phone. While it reads, the
 * task's progress stays in the servlet context as a one-entry list under
 * "sdcardCompletedSize_" + task id, where ProcessServlet reads it; 1 under "stop_" + task id
 * stops the upload, which then sets 2 there.
 */
public class PCFileToPhoneWithProgress {

	/**
	 * checkParameter returns one of these codes, and upload leaves SUCCESS or ERROR_UPLOAD in
	 * params.sError.
	 */
	public static final int SUCCESS = 0;
	private static final int ERROR_NOT_MULTIPART = 1;
	private static final int ERROR_NO_TASK_ID = 2;
	private static final int ERROR_SAVE_DIR = 3;
	private static final int ERROR_UPLOAD = 4;

	/** The folder of the last checked upload. */
	public static String target_save_dir;

	/**
	 * Needs a multipart request with the task id in "taskid"; fills params and makes the folder.
	 */
	public static int checkParameter(HttpServletRequest request, UploadParam params, String dir) {
		// This runs before the task id is read, so a url-encoded form post is refused even when it
		// carries "taskid".
		if (!ServletFileUpload.isMultipartContent(request)) {
			return ERROR_NOT_MULTIPART;
		}
		params.taskId = request.getParameter("taskid");
		if (TextUtils.isEmpty(params.taskId)) {
			return ERROR_NO_TASK_ID;
		}
		File folder = new File(dir);
		// mkdirs also makes missing parents. If the path exists as a plain file, mkdirs fails and
		// the result is ERROR_SAVE_DIR.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			return ERROR_SAVE_DIR;
		}
		target_save_dir = folder.getAbsolutePath();
		return SUCCESS;
	}

	/**
	 * Saves each file part under target_save_dir by its own name. Returns their paths, or null when
	 * the upload failed or was stopped.
	 */
	public static List<String> upload(HttpServletRequest request, final UploadParam params,
			ServletContext servletContext) {
		String stopKey = "stop_" + params.taskId;
		// This is the whole request body, boundaries and part headers included. An unknown length
		// gives "-1".
		params.fileSize = String.valueOf(request.getContentLengthLong());
		params.sError = SUCCESS;
		// The list wraps this same params object, so the listener's later writes show through to a
		// poll made during the upload.
		servletContext.setAttribute("sdcardCompletedSize_" + params.taskId, Collections.singletonList(params));

		ServletFileUpload fileUpload = new ServletFileUpload();
		// bytesRead counts the multipart stream read so far, so it is measured on the same scale
		// as fileSize.
		fileUpload.setProgressListener((bytesRead, contentLength, item) -> params.sCompletedSize = bytesRead);
		List<String> filePaths = new ArrayList<String>();
		File file = null;
		try {
			FileItemIterator items = fileUpload.getItemIterator(request);
			while (items.hasNext()) {
				FileItemStream item = items.next();
				if (item.isFormField() || TextUtils.isEmpty(item.getName())) {
					continue;
				}
				// getName drops any folder part of the sent name, so "C:\videos\a.mp4" becomes
				// "a.mp4" inside target_save_dir. A file with that name is overwritten.
				file = new File(target_save_dir, FilenameUtils.getName(item.getName()));
				boolean stopped = false;
				// Closing the part's stream reads it to its end, so a stopped one is left open.
				InputStream in = item.openStream();
				try (OutputStream out = new FileOutputStream(file)) {
					byte[] buf = new byte[8192];
					int count;
					// The stop flag is checked before every read, so a stop is seen within one
					// 8192-byte buffer.
					while (!(stopped = Integer.valueOf(1).equals(servletContext.getAttribute(stopKey)))
							&& (count = in.read(buf)) != -1) {
						out.write(buf, 0, count);
					}
				}
				if (stopped) {
					Log.d("upload", "stopped task " + params.taskId + " at " + file);
					// Only the part being written is deleted; files finished earlier in the same
					// request stay on disk.
					file.delete();
					servletContext.setAttribute(stopKey, 2);
					return null;
				}
				in.close();
				filePaths.add(file.getAbsolutePath());
				// Cleared so that a failure in a later part deletes only that part's file, never
				// one already saved.
				file = null;
			}
		} catch (IOException | FileUploadException e) {
			Log.e("upload", "upload of task " + params.taskId + " failed", e);
			params.sError = ERROR_UPLOAD;
			// file is non-null only while a part is being written.
			if (file != null) {
				file.delete();
			}
			return null;
		}
		// Every byte of the request has been read, so the next poll gives 100.
		params.sCompletedSize = Long.parseLong(params.fileSize);
		return filePaths;
	}
}
