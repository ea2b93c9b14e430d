/*
 * Wraps one catalogue JSON item as final fields and classifies it. Navigation items are folders
 * only when their NavParams name a PageType. UpComing items are upcoming. Anything else is a
 * playable video only when it has an asset id, and otherwise it is unavailable.
 */
package com.torbetro.paddock;

import org.json.JSONObject;

final class CatalogueTile {
    enum Kind { FOLDER, VIDEO, UPCOMING, UNAVAILABLE }

    final String title;
    final String assetId;
    final String type;
    final String navParams;
    final String start;
    final Kind kind;
    final boolean live;

    CatalogueTile(JSONObject item) {
        title = item.optString("Title", "F1 session");
        assetId = item.optString("AssetId");
        type = item.optString("Type");
        navParams = item.optString("NavParams");
        start = item.optString("Start");
        live = type.equalsIgnoreCase("Live");
        if (type.equalsIgnoreCase("Navigation"))
            kind = pageType(navParams).isEmpty() ? Kind.UNAVAILABLE : Kind.FOLDER;
        else if (type.equalsIgnoreCase("UpComing"))
            kind = Kind.UPCOMING;
        else
            kind = assetId.isEmpty() ? Kind.UNAVAILABLE : Kind.VIDEO;
    }

    /**
     * Folders are keyed by navigation parameters and everything else by asset id. Two tiles that
     * both lack an asset id therefore share the key "asset:".
     */
    String key() {
        return (kind == Kind.FOLDER ? "folder:" + navParams : "asset:" + assetId);
    }

    /**
     * Scans semicolon-separated key:value fields and returns the first PageType value, so
     * "PageType:Folder;Id:7" gives "Folder". An absent key, or an empty value as in "PageType:",
     * gives an empty string.
     */
    static String pageType(String params) {
        for (String field : params.split(";")) {
            int separator = field.indexOf(':');
            if (separator > 0 && field.substring(0, separator).equals("PageType"))
                return field.substring(separator + 1);
        }
        return "";
    }
}
