/*
 * Deletes a comma-separated list of paths on a background thread, so the servlet can answer first.
 * Each path is handled on its own: a failure is logged and the loop goes on with the next one.
 */
package cn.quavilix.video;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

final class FileDeleteThread extends Thread {
  private String pathList = "";

  public FileDeleteThread(String filepathnames) {
    this.pathList = filepathnames;
  }

  @Override
  public final void run() {
    String[] files = pathList.split(",");
    for (String file : files) {
      try {
        // forceDelete also removes directories with their contents, and throws if the path does
        // not exist.
        FileUtils.forceDelete(new File(file));
        Log.d("video", "-------------forceDeleteOneFile video= " + file);
      } catch (IOException e) {
        Log.e("video", "EX-------------forceDeleteOneFile video= " + file + ",e=" + e);
      }
    }
  }
}
