/*
 * Shared base for the video servlets in this package, run inside i-jetty. A static block fixes the
 * storage paths once per class load, and init() takes the ContentResolver and Android Context that
 * the host placed in the servlet context, so init must run before any query. The resolver is
 * static, so every subclass instance shares whichever one was stored last. The counting helpers
 * query only the external video table, and formatDuration turns milliseconds, or a size-based
 * estimate, into an HH:MM:SS string.
 */
package cn.quavilix.video;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class BaseServlet extends HttpServlet {

	private static final long serialVersionUID = 3203085156267153962L;
	public static ContentResolver resolver = null;
	public Context context = null;
	public static final String externalStoragePath;
	/**
	 * Bucket folder names are matched against these entries by substring in VideoDirList to find
	 * the camera folder.
	 */
	public static final String[] cameraDirs = { "/DCIM/100MEDIA/", "/DCIM/100MSDCF/", "/DCIM/Camera/",
			"/camera/Videos/", "/Videos/Videocamera/", "/Camera/Video/", "/Video/" };
	public static final String videoDirPath;
	private static File videoFolder;
	/**
	 * Only index 0, the external table, is passed to queries in the servlets of this package.
	 */
	Uri videoUris[] = new Uri[] { MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
			MediaStore.Video.Media.INTERNAL_CONTENT_URI, };

	static {
		// Created once when the class loads; the result of mkdir is not checked.
		videoFolder = new File(Environment.getExternalStorageDirectory(), "video");
		if (!videoFolder.exists()) {
			videoFolder.mkdir();
		}
		externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Uploads go here, under quavilix/video, not into the folder created above.
		videoDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quavilix/" + "video";
	}

	@Override
	public void init(ServletConfig config) throws ServletException {

		super.init(config);
		// Both attributes must have been set by the hosting server; the names are fixed keys it
		// uses.
		resolver = (ContentResolver) config.getServletContext().getAttribute("org.mortbay.ijetty.contentResolver");
		context = (Context) config.getServletContext().getAttribute("org.mortbay.ijetty.context");
		context.getApplicationInfo();
	}

	public final int countVideos() {
		int result = 0;

		// A null cursor counts as zero videos.
		Cursor cursor = resolver.query(videoUris[0], null, null, null, null);
		if (cursor != null) {
			result = cursor.getCount();
			cursor.close();
		}

		return result;
	}

	public final int countVideosSince(String sdays) {
		int result = 0;

		// julianday(date('now')) is midnight of the current date while the added time keeps its
		// hours, so the difference is fractional, and a video added earlier today gives a negative
		// value that always passes. sdays is appended to the SQL text as it is.
		Cursor cursor = resolver.query(videoUris[0], null,
				"(julianday(date('now'))-julianday(datetime(date_added,'unixepoch','localtime')))<" + sdays, null, null);
		if (cursor != null) {
			result = cursor.getCount();
			cursor.close();
		}

		return result;
	}

	/**
	 * Returns the path up to, but not including, the last '/', e.g. "/sdcard/DCIM/Camera/a.mp4"
	 * gives "/sdcard/DCIM/Camera"; with no '/', substring gets -1 and throws.
	 */
	public static String parentPath(String filePath) {
		return filePath.substring(0, filePath.lastIndexOf('/'));
	}

	public static String formatDuration(final long duration, final long filesize) {
		long myDuration = duration;

		// When no duration is known, it is estimated from the size: 10 MiB gives (10<<3)<<10 =
		// 81920, /1000 = 81 s, shown as "00:01:21".
		if (duration == 0 || duration == -1) {
			long filesizeMegabytes = filesize / 1024 / 1024;
			long estimatedDurationSeconds = ((filesizeMegabytes << 3) << 10) / 1000;
			myDuration = estimatedDurationSeconds * 1000;
		}
		// Example: 3725000 ms gives 1 hour, a 125000 ms remainder, 2 minutes and 3725-3600-120 = 5
		// seconds, i.e. "01:02:05".
		final int hours = (int) (myDuration / (3600000));
		final int remainder = (int) (myDuration - hours * 3600000);
		final int minutes = remainder / 60000;

		final String result;
		final int seconds = (int) (myDuration / 1000) - hours * 3600 - minutes * 60;
		String hours_string;
		String minutes_string;
		String seconds_string;

		// Each part is padded to two digits only below 10; 100 or more hours print three digits.
		if (hours < 10) {
			hours_string = "0";
		} else {
			hours_string = "";
		}

		if (minutes < 10) {
			minutes_string = "0";
		} else {
			minutes_string = "";
		}

		if (seconds < 10) {
			seconds_string = "0";
		} else {
			seconds_string = "";
		}

		result = "" + hours_string + hours + ":" + minutes_string + minutes + ":" + seconds_string + seconds;
		return result;
	}

}
