/*
 * Hands one existing file to Android's media scanner by broadcast and reports whether it did.
 */
package org.mortbay.fileop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Asks Android's media scanner to index a file, so that the media store lists it.
 */
public class MediaFileScanner {

	/**
	 * Returns 1 when the scanner was asked, 0 when there is no such file.
	 */
	public static int scan(File file, Context context) {
		if (!file.isFile()) {
			return 0;
		}
		// sendBroadcast returns at once, so the file is indexed later, on the receiver's side.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		return 1;
	}
}
