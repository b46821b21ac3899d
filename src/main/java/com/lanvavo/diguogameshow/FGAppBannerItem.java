/*
 * Reads a house-ad banner item: the shared item fields plus its list of description lines.
 */
package com.lanvavo.diguogameshow;

import org.json.JSONArray;
import org.json.JSONObject;

public class FGAppBannerItem extends FGAppItem {
    public String[] descriptions;

    static FGAppBannerItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        FGAppBannerItem item = new FGAppBannerItem();
        item.read(json);
        JSONArray array = json.optJSONArray("descriptions");
        // When "descriptions" is absent or not an array, the result is an empty array rather than
        // null, so the loop is skipped.
        item.descriptions = new String[array != null ? array.length() : 0];
        for (int i = 0; i < item.descriptions.length; ++i) {
            item.descriptions[i] = array.optString(i);
        }
        return item;
    }
}
