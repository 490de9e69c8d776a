/*
 * Plain mutable holder; only sCompletedSize is volatile, since the upload writes it while polls
 * read it.
 */
package org.mortbay.fileop;

/**
 * One upload task's state. The upload writes it and ProcessServlet reads it, from the servlet
 * context, to answer progress polls: sCompletedSize and fileSize are both in bytes of the request.
 */
public class UploadParam {

	public String taskId;

	public String fileSize;

	public volatile Long sCompletedSize = 0L;

	public Integer sError;
}
