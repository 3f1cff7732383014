/*
 * A mutable content entry and its JSON form. Only the source package, provider id, title, intent,
 * poster, preview, duration and position are written and read back. id, channelId, engagement and
 * weight are left out, so they are zero after from.
 */
package info.syvolix.home;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContentItem {
    public long id, channelId;
    public String sourcePackage = "", providerId = "", title = "", intentUri = "";
    public String posterUri = "", previewUri = "";
    public long durationMs, positionMs, engagement;
    public int weight;

    /**
     * The identity of an item is its package, provider id and intent, so two items with different
     * titles or artwork can still share a key.
     */
    public String key() {
        return ContentPolicy.key(sourcePackage, providerId, intentUri);
    }

    public JSONObject json() {
        JSONObject result = new JSONObject();
        try {
            result.put("package", sourcePackage);
            result.put("providerId", providerId);
            result.put("title", title);
            result.put("intent", intentUri);
            result.put("poster", posterUri);
            result.put("preview", previewUri);
            result.put("duration", durationMs);
            result.put("position", positionMs);
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Missing keys become "" for strings and 0 for numbers, through org.json's opt methods, so any
     * JSON object gives an item.
     */
    public static ContentItem from(JSONObject object) {
        ContentItem item = new ContentItem();
        item.sourcePackage = object.optString("package");
        item.providerId = object.optString("providerId");
        item.title = object.optString("title");
        item.intentUri = object.optString("intent");
        item.posterUri = object.optString("poster");
        item.previewUri = object.optString("preview");
        item.durationMs = object.optLong("duration");
        item.positionMs = object.optLong("position");
        return item;
    }
}
