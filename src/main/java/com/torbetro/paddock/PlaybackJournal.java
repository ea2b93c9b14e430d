/*
 * Turns PlaybackSessions.State into a single JSON object and back. The object holds a "leases"
 * array of account/owner/id objects and a "releasedAt" object mapping each account to a long.
 * write and read use the same keys, so stored leases and release times survive a round trip.
 */
package com.torbetro.paddock;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PlaybackSessions.Store kept as JSON in an encrypted TokenStore.
 */
final class PlaybackJournal implements PlaybackSessions.Store {
    private final TokenStore encrypted;

    PlaybackJournal(Context context) {
        encrypted = new TokenStore(context, "playback-slots", "paddock-playback-slots");
    }

    @Override
    public PlaybackSessions.State read() throws Exception {
        // Null means nothing has been stored yet, which yields an empty state rather than an
        // error.
        String data = encrypted.loadStrict();
        PlaybackSessions.State state = new PlaybackSessions.State();
        if (data == null) return state;
        JSONObject root = new JSONObject(data);
        // Missing keys or wrong types raise JSONException, which propagates through the throws
        // clause instead of giving a partial state.
        JSONArray leases = root.getJSONArray("leases");
        for (int i = 0; i < leases.length(); i++) {
            JSONObject item = leases.getJSONObject(i);
            state.leases.add(new PlaybackSessions.Lease(
                    item.getString("account"), item.getString("owner"), item.getString("id")));
        }
        JSONObject releases = root.getJSONObject("releasedAt");
        Iterator<String> keys = releases.keys();
        while (keys.hasNext()) {
            String account = keys.next();
            state.releasedAt.put(account, releases.getLong(account));
        }
        return state;
    }

    @Override
    public void write(PlaybackSessions.State state) throws Exception {
        JSONArray leases = new JSONArray();
        for (PlaybackSessions.Lease item : state.leases) {
            leases.put(new JSONObject()
                    .put("account", item.account)
                    .put("owner", item.owner)
                    .put("id", item.id));
        }
        JSONObject releases = new JSONObject();
        for (String account : state.releasedAt.keySet()) {
            releases.put(account, state.releasedAt.get(account));
        }
        // Each write replaces the whole stored blob, so a lease or account absent from state
        // disappears from storage.
        encrypted.save(new JSONObject().put("leases", leases).put("releasedAt", releases).toString());
    }
}
