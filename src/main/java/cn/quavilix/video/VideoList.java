/*
 * Serves video lists from the external MediaStore table as JSON of the form {"mata":[...]}. The
 * listtype parameter chooses a name search, a listing of all videos, of the camera buckets or of
 * the last N days, or a listing of given bucket ids. Every request that is not a search is paged
 * 16 rows at a time by the st parameter, through queryVideos. Unknown or missing list types and
 * values that fail a check return emptyResponse.
 */
package cn.quavilix.video;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore.Video.VideoColumns;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;

import cn.quavilix.video.model.MediaItem;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONValue;

public class VideoList extends BaseServlet {
    private static final long serialVersionUID = 1L;

    public	void	doPost(HttpServletRequest  __req,
                               HttpServletResponse  __resp) throws ServletException, IOException	{
        doGet(__req,__resp);
    }

    public void	doGet(HttpServletRequest  __req,
                          HttpServletResponse  __resp) throws ServletException, IOException	{
        __resp.setCharacterEncoding("utf-8");
        __resp.setContentType("application/json;charset=utf-8");
        __resp.setStatus(HttpServletResponse.SC_OK);
        PrintWriter	pw	=	__resp.getWriter();
        Log.d("video","-----VideoList-------" );
        String listType = __req.getParameter("listtype");
        String value = __req.getParameter("value");
        String _rf = __req.getParameter("rf");
        String _st = __req.getParameter("st");
        _st = TextUtils.isEmpty(_st)?"0":_st;
        // The page number times 16: st=2 gives offset 32, so the sort text ends "desc limit
        // 32,16". A non-numeric st makes parseInt throw.
        int iStart =(Integer.parseInt(_st) << 4);          
        // The limit rides in the sort order, which the provider appends to its SQL after ORDER BY.
        String ORDER_BY = BaseColumns._ID + " desc limit " + iStart + "," + 16;
        Log.d("video","listType(location)"+listType+" ,value = "+value+",rf="+_rf+",ORDER_BY="+ORDER_BY );
        if (TextUtils.isEmpty(listType)) {
            pw.print(emptyResponse);
            return;
        } else if ("search".equalsIgnoreCase(listType)) {
            List<MediaItem> videoList = new ArrayList<MediaItem>();
            // Columns are read by position: only indexes 0 to 6 and 10 are used, so the order here
            // must match the getters below.
            String[] projection = new String[] { VideoColumns._ID, VideoColumns.DATA, 
                    VideoColumns.DISPLAY_NAME, VideoColumns.TITLE, VideoColumns.MIME_TYPE, 
                    VideoColumns.SIZE, VideoColumns.DATE_TAKEN, VideoColumns.DATE_MODIFIED,
                    VideoColumns.BUCKET_DISPLAY_NAME, VideoColumns.BUCKET_ID ,VideoColumns.DURATION , VideoColumns.ARTIST };
            // Search passes the pattern as a bound argument, has no sort order and no paging, and
            // so returns every match.
            Cursor cur = resolver.query(videoUris[0], projection, 
                    VideoColumns.DISPLAY_NAME + " like ?", new String[] { "%" + value + "%" }, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    MediaItem mediaItem = new MediaItem();
                    mediaItem.videoId = String.valueOf(cur.getLong(0));
                    mediaItem.url = cur.getString(1);
                    mediaItem.name = cur.getString(2);
                    mediaItem.title = cur.getString(3);
                    mediaItem.mimeType = cur.getString(4);
                    mediaItem.size = Formatter.formatFileSize(context, cur.getLong(5));
                    // DATE_TAKEN is in ms; "HH" is the 24-hour clock.
                    mediaItem.date = DateFormat.format("yyyy-MM-dd HH:mm:ss", cur.getLong(6)).toString();  
                    // The icon is the video id, the value VideoFetch takes as its id parameter.
                    mediaItem.icon =  mediaItem.videoId;
                    // With a duration of 0 or -1, formatDuration estimates the length from the
                    // file size in column 5.
                    mediaItem.duration = formatDuration(cur.getLong(10),cur.getLong(5));
                    videoList.add(mediaItem);
		        }
                cur.close();
            }
            String strjson = JSONValue.toJSONString(videoList);
            pw.print("{\"mata\":" + strjson + "}" );
            pw.flush();
            return;
        }

        String selection = null;
        List<MediaItem> videoList = new ArrayList<MediaItem>();
        Uri contenturi = null;
        if ("all".equalsIgnoreCase(listType)) {
            // With listtype=all, a value that is none of these, or no value at all, keeps selection
            // null and lists everything.
            if ("all".equalsIgnoreCase(value)) {
                selection = null;
            } else if ("DCIM_Camera".equalsIgnoreCase(value)) {
                selection = VideoColumns.BUCKET_DISPLAY_NAME +
                        " in ('Camera','100MEDIA','100MSDCF','Videocamera','Videos')";
            } else if (value != null && value.indexOf("video") != -1) {
                // E.g. "31video" becomes "31", the day limit also used by countVideosSince.
                String days = value.replace("video", "");
                // only a day count may go into the query
                if (!days.matches("\\d+")) {
                    pw.print(emptyResponse);
                    return;
                }
                selection = "(julianday(date('now'))-julianday(datetime(date_added,'unixepoch','localtime')))<" + days;
            }
        } else if ("folder".equalsIgnoreCase(listType)) {
            // only a list of bucket ids may go into the query
            if (value == null || !value.matches("[-0-9, ]*")) {
                pw.print(emptyResponse);
                return;
            }
            selection = VideoColumns.BUCKET_ID + " in (" + value + ")";
        } else {
            // contenturi is still null here, so the log always shows null.
            Log.e("video","Using contenturi: " + contenturi);
            pw.print(emptyResponse);
            return;
        }
        videoList = queryVideos(videoUris[0],selection,videoList,ORDER_BY);
        Log.d("video","videoList size = "+videoList.size());
        String strjson = JSONValue.toJSONString(videoList);
        pw.print("{\"mata\":" + strjson + "}" );
        pw.flush();
    }

    /**
     * Adds the rows to the given list and returns that same list. It reads the same column
     * positions as the search branch, but formats the date with SimpleDateFormat in the default
     * time zone.
     */
    private List<MediaItem> queryVideos(Uri contenturi,String selection,List<MediaItem> videoList, String ORDER_BY) {
        Log.d("video", "getVideoList:contenturi=" + contenturi + ",selection="
                + selection + ",videoList" + videoList);
        String[] projection= new String[]{VideoColumns._ID, VideoColumns.DATA, 
                VideoColumns.DISPLAY_NAME, VideoColumns.TITLE, VideoColumns.MIME_TYPE, 
                VideoColumns.SIZE, VideoColumns.DATE_TAKEN, VideoColumns.DATE_MODIFIED,
                VideoColumns.BUCKET_DISPLAY_NAME, VideoColumns.BUCKET_ID, VideoColumns.DURATION, VideoColumns.ARTIST};
        Cursor cur = resolver.query(contenturi, projection, selection, null, ORDER_BY);
        if (cur != null) {
            Log.d("video","cur.count: " + cur.getCount());
            while (cur.moveToNext()) {
                MediaItem mediaItem = new MediaItem();
                mediaItem.videoId = String.valueOf(cur.getLong(0));
                mediaItem.url = cur.getString(1);
                mediaItem.name = cur.getString(2);
                mediaItem.title = cur.getString(3);
                mediaItem.mimeType = cur.getString(4);
                mediaItem.size = Formatter.formatFileSize(context, cur.getLong(5));
                mediaItem.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cur.getLong(6));
                mediaItem.icon = mediaItem.videoId ;
                mediaItem.duration = formatDuration(cur.getLong(10),cur.getLong(5));
                videoList.add(mediaItem);
            }
            cur.close();
        }
        return videoList;
    }

    /**
     * Body sent for every rejected or unsupported request, with the same "mata" key as a real
     * list.
     */
    private static String emptyResponse = "{\"mata\":[]}";
}
