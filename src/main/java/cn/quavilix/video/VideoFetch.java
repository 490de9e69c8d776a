/*
 * Returns a micro-sized video thumbnail as JPEG for the MediaStore id given in the id parameter.
 * The thumbnail is compressed into memory and then copied to the response. When no thumbnail is
 * produced, or anything throws, the body is the text "-1" instead.
 */
package cn.quavilix.video;

import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VideoFetch extends BaseServlet {

  private static final long serialVersionUID = 1L;


  public void doPost(HttpServletRequest __req, HttpServletResponse __resp) throws ServletException, IOException {
    doGet(__req, __resp);
  }

  public void doGet(HttpServletRequest __req, HttpServletResponse __resp) throws ServletException, IOException {
    String id = __req.getParameter("id");
    Log.d("VideoFetch", "-----id = " + id);
    writeThumbnail(__resp, id);
  }

  private static void writeThumbnail(HttpServletResponse response, String id) throws IOException {
    try {
      // A missing or non-numeric id makes parseLong throw, which the catch below turns into "-1".
      Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, Long.parseLong(id),
          MediaStore.Video.Thumbnails.MICRO_KIND, null);
      if (null == bitmap) {
        Log.e("VideoFetch", "bitmap_orig = null");
        PrintWriter writer = response.getWriter();
        writer.print("-1");
        writer.close();
        return;
      }
      response.setStatus(HttpServletResponse.SC_OK);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      Log.d("VideoFetch", "exporting thumb as JPEG as workaround");
      response.setContentType("image/jpeg");
      // Quality 50 of 100; the whole image is held in memory before any of it is written.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
      InputStream in = new ByteArrayInputStream(bos.toByteArray());
      OutputStream out = response.getOutputStream();
      // The bytes are copied in 1 KB chunks, with a flush after each chunk.
      byte[] buf = new byte[1024];
      int count = 0;
      while ((count = in.read(buf)) != -1) {
        out.write(buf, 0, count);
        out.flush();
      }
      in.close();
      out.close();
      System.gc();
      return;
    } catch (Exception e) {
      Log.e("ex", "Failed to fetch media", e);
      PrintWriter writer = response.getWriter();
      writer.print("-1");
      writer.close();
    }
  }

}
