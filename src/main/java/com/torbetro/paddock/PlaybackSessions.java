/*
 * Tracks the playback locks a remote service grants so they can be closed or renewed later.
 * acquire closes every lock recorded for the current account, calls play and records the returned
 * lock id under the caller's owner key. renew swaps that id for the service's replacement, and
 * release closes one owner's locks. The Store holds the shared State, which each operation reads
 * afresh and writes back after every change, and the active supplier is checked between remote
 * calls.
 */
package com.torbetro.paddock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class PlaybackSessions {
    /**
     * Pauses in milliseconds before each retry; the array length caps retries at three.
     */
    private static final long[] PROPAGATION_DELAYS = {750, 1500, 2500};

    interface Service {
        JSONObject play(String assetId) throws Exception;
        void close(String lockId) throws Exception;
        String renew(String lockId) throws Exception;
        String account() throws Exception;
    }

    interface Store {
        State read() throws Exception;
        void write(State state) throws Exception;
    }

    interface Clock { long now(); }
    interface Wait { void pause(long milliseconds) throws Exception; }

    static final class Lease {
        final String account;
        final String owner;
        final String id;

        Lease(String account, String owner, String id) {
            this.account = account;
            this.owner = owner;
            this.id = id;
        }
    }

    static final class State {
        final List<Lease> leases = new ArrayList<>();
        final Map<String, Long> releasedAt = new HashMap<>();

        State() {
        }

        State(State source) {
            leases.addAll(source.leases);
            releasedAt.putAll(source.releasedAt);
        }
    }

    private final Service service;
    private final Store store;
    private final Clock clock;
    private final Wait wait;

    PlaybackSessions(Service service, Store store, Clock clock, Wait wait) {
        this.service = service;
        this.store = store;
        this.clock = clock;
        this.wait = wait;
    }

    /**
     * Throws CancellationException whenever active turns false first; a lock taken by then is
     * closed before throwing.
     */
    JSONObject acquire(String owner, String assetId, BooleanSupplier active) throws Exception {
        if (!active.getAsBoolean()) throw new CancellationException();
        String account = account();
        closeOwned(account, null);
        for (int retry = 0; active.getAsBoolean(); retry++) {
            JSONObject play;
            try {
                play = service.play(assetId);
            } catch (KayoServiceException error) {
                State state = store.read();
                // Using half of Long.MIN_VALUE keeps the subtraction from overflowing for any
                // now() below 2^62, so an account with no recorded close gets a huge age and its
                // error is rethrown.
                long released = state.releasedAt.getOrDefault(account, Long.MIN_VALUE / 2);
                long age = clock.now() - released;
                // Example: a close at 10 000 and a stream-limit failure at 12 000 give an age of 2
                // 000, so retry 0 waits 750 and tries again; a fourth failure, or an age over 30
                // 000, is rethrown.
                if (!error.streamLimit() || age < 0 || age > 30_000
                        || retry >= PROPAGATION_DELAYS.length) throw error;
                wait.pause(PROPAGATION_DELAYS[retry]);
                if (!active.getAsBoolean()) throw new CancellationException();
                // releasedAt moves only if a lock is closed here; otherwise the window keeps
                // counting from the earlier close.
                closeOwned(account, null);
                continue;
            }
            JSONObject lock = play.optJSONObject("PlaybackLock");
            // A missing PlaybackLock or LockId gives an empty id, and the response is returned
            // with no lock recorded.
            String lockId = lock == null ? "" : lock.optString("LockId");
            if (!lockId.isEmpty()) {
                State state = store.read();
                state.leases.add(new Lease(account, owner, lockId));
                try {
                    store.write(state);
                } catch (Exception error) {
                    // Closes the lock the store failed to record; a close failure is dropped so
                    // the write error is the one reported.
                    try { service.close(lockId); } catch (Exception ignored) { }
                    throw new IOException("Kayo playback state could not be saved. Playback was stopped.", error);
                }
            }
            if (!active.getAsBoolean()) {
                closeOwned(account, owner);
                throw new CancellationException();
            }
            return play;
        }
        throw new CancellationException();
    }

    void release(String owner) throws Exception {
        // closeOwned treats a null owner as every owner, so this return keeps the account's other
        // locks open.
        if (owner == null) return;
        closeOwned(account(), owner);
    }

    /**
     * Returns false with nothing closed when the owner has no recorded lock, and false after
     * closing the owner's locks when active is false.
     */
    boolean renew(String owner, BooleanSupplier active) throws Exception {
        if (!active.getAsBoolean()) {
            release(owner);
            return false;
        }
        String account = account();
        State state = store.read();
        Lease existing = null;
        // Only the first lock found for this account and owner is renewed.
        for (Lease lease : state.leases) {
            if (lease.account.equals(account) && lease.owner.equals(owner)) {
                existing = lease;
                break;
            }
        }
        if (existing == null) return false;
        String replacement = service.renew(existing.id);
        if (replacement == null || replacement.isEmpty()) {
            throw new IOException("Kayo returned no renewed playback slot.");
        }
        state.leases.remove(existing);
        state.leases.add(new Lease(account, owner, replacement));
        // Saved before the second active check so that closeOwned finds and closes the new id.
        store.write(state);
        if (!active.getAsBoolean()) {
            closeOwned(account, owner);
            return false;
        }
        return true;
    }

    private String account() throws Exception {
        String account = service.account();
        if (account == null || account.isEmpty()) {
            throw new IOException("Kayo account session is unavailable. Please reconnect Kayo.");
        }
        return account;
    }

    private void closeOwned(String account, String owner) throws Exception {
        State state = store.read();
        // Iterates over a copy because matched leases are removed inside the loop.
        for (Lease lease : new ArrayList<>(state.leases)) {
            if (!lease.account.equals(account) || (owner != null && !lease.owner.equals(owner))) continue;
            try {
                service.close(lease.id);
            } catch (KayoServiceException error) {
                // A missing-lock error counts as closed; any other failure stops here, leaving
                // this lease and the later ones recorded.
                if (!error.missingLock()) throw cleanupFailure(error);
            } catch (Exception error) {
                throw cleanupFailure(error);
            }
            state.leases.remove(lease);
            state.releasedAt.put(account, clock.now());
            // Saved after each close, so a later failure keeps the progress already made.
            store.write(state);
        }
    }

    private IOException cleanupFailure(Exception cause) {
        // Example: httpStatus 409 gives "...previous stream (HTTP 409). Please retry."; other
        // causes add no suffix.
        String suffix = cause instanceof KayoServiceException
                ? " (HTTP " + ((KayoServiceException) cause).httpStatus + ")" : "";
        return new IOException("Kayo has not confirmed closing the previous stream" + suffix + ". Please retry.", cause);
    }
}
