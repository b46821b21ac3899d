/*
 * Reads a house-ad native item, which is the shared item fields plus its tag, button and
 * description texts. It also gives access to the native item held by MeltenoGameShow.
 */
package com.lanvavo.diguogameshow;

import org.json.JSONObject;

public class FGAppNativeItem extends FGAppItem {
    public String tag;
    public String button;
    public String description;

    static FGAppNativeItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        FGAppNativeItem item = new FGAppNativeItem();
        item.read(json);
        // optString makes an absent key an empty string, so these texts are never null after
        // fromJson.
        item.tag = json.optString("tag");
        item.button = json.optString("button");
        item.description = json.optString("description");
        return item;
    }

    /**
     * The native item of the catalogue, or null before the catalogue is loaded.
     */
    public static FGAppNativeItem getItem() {
        return MeltenoGameShow.getNativeItem();
    }
}
