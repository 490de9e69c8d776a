/*
 * Builds the fixed category menu of the video page as JSON of the form {"cata":[...]} with seven
 * entries. Entries 0 and 2 are header rows with url "-#-#-" and sdPoint "#". Entry 1 is the camera
 * folder, found by grouping the video table by bucket name. Entries 3 to 6 carry counts from the
 * BaseServlet helpers. Each url is a query string that VideoList understands.
 */
package cn.quavilix.video;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import cn.quavilix.video.model.EpisodeItem;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONValue;

public class VideoDirList extends BaseServlet {

  private static final long serialVersionUID = 1L;

  public void doGet(HttpServletRequest __req, HttpServletResponse __resp) throws ServletException, IOException {
    __resp.setCharacterEncoding("utf-8");
    __resp.setContentType("application/json;charset=utf-8");
    __resp.setStatus(HttpServletResponse.SC_OK);
    PrintWriter pw = __resp.getWriter();

    Log.d("video", "-----VideoDirList-------");

    List<EpisodeItem> categories = new ArrayList<EpisodeItem>();
    EpisodeItem episodeItem;

    episodeItem = new EpisodeItem();
    episodeItem.itemId = "" + 0;
    episodeItem.title = "\u5f55\u50cf";
    episodeItem.count = "";
    episodeItem.url = "-#-#-";
    episodeItem.sdPoint = "#";
    categories.add(episodeItem);

    episodeItem = new EpisodeItem();
    episodeItem.itemId = "" + 1;
    episodeItem.title = "\u6444\u50cf\u673a";

    // Defaults used when no bucket matches a camera directory name: count "0" and folder value 0.
    episodeItem.count = "0";
    episodeItem.sdPoint = externalStoragePath + "/video";
    episodeItem.url = "listtype=folder&value=" + 0;

    // This text closes the parenthesis the provider puts around the selection and opens one for
    // the group-by column, so the query returns one row per bucket with its count in column 2.
    String selection = " 1=1 ) group by (bucket_display_name ";
    String[] projection = { "bucket_id", "bucket_display_name", "count(_id) as num ", "_data" };
    boolean cameraFound = false;
    String sdPoint;

    Cursor cur = resolver.query(videoUris[0], projection, selection, null, "bucket_display_name asc");
    if (cur != null) {
      while (cur.moveToNext()) {
        String dispName = cur.getString(1);
        if (!cameraFound) {
          for (String item : cameraDirs) {
            // Tests whether the camera path contains the bucket name, so bucket "Camera" matches
            // "/DCIM/Camera/". Rows come in ascending name order, and only the first match is
            // used.
            if (item.contains(dispName)) {
              cameraFound = true;
              episodeItem.itemId = cur.getString(0);
              episodeItem.count = cur.getString(2);
              // The bucket id becomes the value of a folder listing in VideoList.
              episodeItem.url = "listtype=folder&value=" + episodeItem.itemId;
              // _data is the path of one video in the group; its parent directory is used as the
              // folder.
              sdPoint = parentPath(cur.getString(3));
              episodeItem.sdPoint = (TextUtils.isEmpty(sdPoint) ? externalStoragePath + "/video" : sdPoint);
              break;
            }
          }
        }
      }
      cur.close();
    }

    categories.add(episodeItem);

    episodeItem = new EpisodeItem();
    episodeItem.itemId = "" + 2;
    episodeItem.title = "\u89c6\u9891\u5e93";
    episodeItem.count = "";
    episodeItem.url = "-#-#-";
    episodeItem.sdPoint = "#";
    categories.add(episodeItem);

    episodeItem = new EpisodeItem();
    episodeItem.itemId = "" + 3;
    episodeItem.title = "\u6700\u8fd1\u4e09\u5929";
    // VideoList strips "video" from a value such as "4video" and uses the 4 as the same day limit
    // counted here.
    episodeItem.count = "" + countVideosSince("4");
    episodeItem.url = "listtype=all&value=4video";
    episodeItem.sdPoint = externalStoragePath + "/video";
    categories.add(episodeItem);

    episodeItem = new EpisodeItem();
    episodeItem.itemId = "" + 4;
    episodeItem.title = "\u6700\u8fd1\u4e00\u5468";
    episodeItem.count = "" + countVideosSince("8");
    episodeItem.url = "listtype=all&value=8video";
    episodeItem.sdPoint = externalStoragePath + "/video";
    categories.add(episodeItem);

    episodeItem = new EpisodeItem();
    episodeItem.itemId = "" + 5;
    episodeItem.title = "\u6700\u8fd1\u4e00\u6708";
    episodeItem.count = "" + countVideosSince("31");
    episodeItem.url = "listtype=all&value=31video";
    episodeItem.sdPoint = externalStoragePath + "/video";
    categories.add(episodeItem);

    episodeItem = new EpisodeItem();
    episodeItem.itemId = "" + 6;
    episodeItem.title = "\u5168\u90e8\u89c6\u9891";
    episodeItem.count = "" + countVideos();
    episodeItem.url = "listtype=all&value=all";
    episodeItem.sdPoint = externalStoragePath + "/video";
    categories.add(episodeItem);

    String strjson = JSONValue.toJSONString(categories);
    pw.print("{\"cata\":" + strjson + "}");
    pw.flush();
  }

  public void doPost(HttpServletRequest __req, HttpServletResponse __resp) throws ServletException, IOException {
    doGet(__req, __resp);
  }

}
