/*
 * Holds one episode's fields as public strings, each defaulting to "-1", and writes them by hand
 * as a single JSON object with short keys in fixed order: id, tt, num, url, sd_pt. Fields left
 * unset still appear in the output as "-1", and toString returns the same JSON text.
 */
package cn.quavilix.video.model;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

public final class EpisodeItem implements JSONAware {

    public String itemId = "-1";

    public String title = "-1";

    public String count = "-1";

    public String url = "-1";

    public String sdPoint = "-1";

    public String toJSONString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("{");

        stringBuffer.append("\"id\"");
        stringBuffer.append(":");
        // Each value is escaped and wrapped in quotes, so every field, including count, comes out
        // as a JSON string. Only the last pair, sd_pt, is written without a trailing comma, which
        // keeps the object valid.
        stringBuffer.append("\"" + JSONObject.escape(itemId) + "\"");
        stringBuffer.append(",");

        stringBuffer.append("\"tt\"");
        stringBuffer.append(":");
        stringBuffer.append("\"" + JSONObject.escape(title) + "\"");
        stringBuffer.append(",");

        stringBuffer.append("\"num\"");
        stringBuffer.append(":");
        stringBuffer.append("\"" + JSONObject.escape(count) + "\"");
        stringBuffer.append(",");

        stringBuffer.append("\"url\"");
        stringBuffer.append(":");
        stringBuffer.append("\"" + JSONObject.escape(url) + "\"");
        stringBuffer.append(",");

        stringBuffer.append("\"sd_pt\"");
        stringBuffer.append(":");
        stringBuffer.append("\"" + JSONObject.escape(sdPoint) + "\"");

        stringBuffer.append("}");
        return stringBuffer.toString().trim();
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
