/*
 * Deletes videos by MediaStore id and then removes their files. First it reads the stored file
 * paths of the ids in value, then it deletes the rows. After answering "1", it hands to
 * FileDeleteThread only those entries of filepathnames that match a stored path, so files can be
 * removed only for rows that existed. Any missing parameter, rejected id list or deletion of zero
 * rows gives "-1".
 */
package cn.quavilix.video;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VideoRemove extends BaseServlet {

  private static final long serialVersionUID = 1L;

  public void doGet(HttpServletRequest __req, HttpServletResponse __resp) throws ServletException, IOException {
    __resp.setCharacterEncoding("utf-8");
    __resp.setContentType("application/json;charset=utf-8");
    __resp.setStatus(HttpServletResponse.SC_OK);
    PrintWriter pw = __resp.getWriter();

    Log.d("video", "-----VideoRemove-------");

    String deletetype = __req.getParameter("deletetype");
    String deleteid = __req.getParameter("value");
    String filepathnames = __req.getParameter("filepathnames");

    Log.d("video", "-------------deleteType =" + deletetype + ",value = "
        + deleteid + ",filepathnames=" + filepathnames);

    int ret = 0;

    if (!TextUtils.isEmpty(deleteid) && !TextUtils.isEmpty(filepathnames)) {
      // One leading and one trailing comma are removed, e.g. ",12,15," becomes "12,15".
      if (deleteid.startsWith(",")) {
        deleteid = deleteid.substring(1);
      }
      if (deleteid.endsWith(",")) {
        deleteid = deleteid.substring(0, (deleteid.length() - 1));
      }
      // only a list of ids may go into the query
      if (!deleteid.matches("[0-9, ]*")) {
        pw.print("-1");
        pw.flush();
        return;
      }
      Uri contenturi = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
      // Paths are read before the delete, because the rows and their _data values are gone after
      // it.
      Set<String> mediaPaths = new HashSet<String>();
      Cursor cur = resolver.query(contenturi, new String[] { MediaStore.Video.Media.DATA },
          BaseColumns._ID + " in (" + deleteid + ")", null, null);
      if (cur != null) {
        while (cur.moveToNext()) {
          String data = cur.getString(0);
          if (data != null) {
            mediaPaths.add(data);
          }
        }
        cur.close();
      }
      ret = resolver.delete(contenturi, BaseColumns._ID + " in (" + deleteid + ")", null);
      if (ret == 0) {
        pw.print("-1");
        pw.flush();
        return;
      }
      // The answer is flushed before the files are removed, so the client does not wait for the
      // deletion.
      pw.print("1");
      pw.flush();
      String removedPaths = mediaFilePaths(filepathnames, mediaPaths);
      if (removedPaths.length() > 0) {
        new FileDeleteThread(removedPaths).start();
      }
    } else {
      Log.d("video", "deleteid is null" + deleteid + "----filepathnames=" + filepathnames);
      pw.print("-1");
      return;
    }
  }

  public void doPost(HttpServletRequest __req, HttpServletResponse __resp) throws ServletException, IOException {
    doGet(__req, __resp);
  }

  /**
   * Keeps the client paths that exactly equal a stored path, in client order, joined by commas:
   * "/a.mp4,/b.mp4" with the stored set {"/a.mp4"} gives "/a.mp4", and no match gives "".
   */
  private static String mediaFilePaths(String filepathnames, Set<String> mediaPaths) {
    StringBuilder sb = new StringBuilder();
    for (String path : filepathnames.split(",")) {
      if (mediaPaths.contains(path)) {
        if (sb.length() > 0) {
          sb.append(',');
        }
        sb.append(path);
      }
    }
    return sb.toString();
  }
}
