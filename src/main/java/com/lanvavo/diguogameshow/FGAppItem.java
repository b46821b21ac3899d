package com.lanvavo.diguogameshow;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A house-ad item of the catalogue: the promoted app, its store link and its image. The image
 * (an asset path or a URL) is copied to a local file before the item shows; until then the item
 * is empty.
 */
public class FGAppItem {
    public String name;
    public String appPackage;
    public String storeURL;
    public String image;
    public String localImagePath;
    public String adjust_tracker;
    public String adjust_creative;

    protected void read(JSONObject json) {
        // optString gives "" for a missing key, never null, so the empty checks and
        // image.startsWith never meet null.
        name = json.optString("name");
        appPackage = json.optString("appPackage");
        storeURL = json.optString("storeURL");
        image = json.optString("image");
        adjust_tracker = json.optString("adjust_tracker");
        adjust_creative = json.optString("adjust_creative");
    }

    static FGAppItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        FGAppItem item = new FGAppItem();
        item.read(json);
        return item;
    }

    /**
     * Nothing to show until the image is cached.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(localImagePath);
    }

    /**
     * A click has somewhere to go: the store link, or the store page of the package.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(storeURL) || !TextUtils.isEmpty(appPackage);
    }

    String getStoreLink() {
        // The store link wins over the package.
        return !TextUtils.isEmpty(storeURL) ? storeURL : "market://details?id=" + appPackage;
    }
}
