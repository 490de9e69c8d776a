/*
 * Holds one media entry's metadata as public strings, each defaulting to "-1", and writes them by
 * hand as a single JSON object with short keys in fixed order: id, nm, url, sz, mt, tt, dur, dt,
 * ic. Every value is escaped and emitted as a quoted string. The MIME type is cut down to its
 * subtype before output, and a failure there is logged rather than thrown. toString returns the
 * same JSON text.
 */
package cn.quavilix.video.model;

import android.util.Log;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

public final class MediaItem implements JSONAware {

    public String name = "-1";

    public String url = "-1";

    public String size = "-1";

    public String mimeType = "-1";

    public String videoId = "-1";

    public String title = "-1";

    public String duration = "-1";

    public String date = "-1";

    public String icon = "-1";

    @Override
    public String toJSONString() {
        StringBuffer sb = new StringBuffer();

        sb.append("{");

        sb.append("\"id\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(videoId) + "\"");
        sb.append(",");

        sb.append("\"nm\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(name) + "\"");
        sb.append(",");

        sb.append("\"url\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(url) + "\"");
        sb.append(",");

        sb.append("\"sz\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(size) + "\"");
        sb.append(",");

        sb.append("\"mt\"");
        sb.append(":");
        // Only the subtype is written, so "video/mp4" becomes "mp4". A type with no '/' instead
        // puts the literal string "null" under mt.
        sb.append("\"" + JSONObject.escape(extractSubtype(mimeType)) + "\"");
        sb.append(",");

        sb.append("\"tt\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(title) + "\"");
        sb.append(",");

        sb.append("\"dur\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(duration) + "\"");
        sb.append(",");

        sb.append("\"dt\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(date) + "\"");
        sb.append(",");

        sb.append("\"ic\"");
        sb.append(":");
        sb.append("\"" + JSONObject.escape(icon) + "\"");

        sb.append("}");

        return sb.toString().trim();
    }

    /**
     * Returns the part after the '/' of a MIME type, or "null" if there is none.
     */
    private static String extractSubtype(String mimeType) {
        String type = "null";
        try {
            String[] parts = mimeType.split("/");
            // A value with no '/' splits to a single element, so parts[1] throws
            // ArrayIndexOutOfBoundsException, and a null mimeType throws NullPointerException at
            // split. Both cases are caught, logged under the "images" tag, and leave "null". A
            // value such as "a/b/c" yields "b".
            type = parts[1];
        } catch (Exception e) {
            Log.e("images", "e="+e);
        }
        return type;
    }

    @Override
    public String toString() {
        return this.toJSONString();
    }
}
