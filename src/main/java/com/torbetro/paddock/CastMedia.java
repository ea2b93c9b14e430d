package com.torbetro.paddock;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** The MediaItem for one Kayo PlaybackDetails source, taken alike by the phone's player and a cast player. */
final class CastMedia {
    /**
     * The manifest's path names its type: .mpd is DASH and .m3u8 is HLS; anything else is left to
     * the player. The Widevine licence at LaUrl is requested with the given headers.
     */
    static MediaItem item(JSONObject source, Map<String, String> headers, String title) throws Exception {
        String manifest = source.getString("ManifestUrl");
        String path = String.valueOf(Uri.parse(manifest).getPath()).toLowerCase(Locale.ROOT);
        String type = path.endsWith(".mpd") ? MimeTypes.APPLICATION_MPD
                : path.endsWith(".m3u8") ? MimeTypes.APPLICATION_M3U8 : null;
        MediaItem.Builder item = new MediaItem.Builder().setUri(manifest).setMimeType(type)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build());
        String licence = source.optString("LaUrl");
        if (!licence.isEmpty()) item.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                .setLicenseUri(licence).setLicenseRequestHeaders(headers).build());
        return item.build();
    }
}
