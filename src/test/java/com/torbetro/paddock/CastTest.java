package com.torbetro.paddock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.media3.cast.CastPlayer;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.dynamic.ObjectWrapper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import stubs.StandIns;

/** Cast to TV: the app's checks from the player, and CastBridge handing playback over and back. */
public class CastTest extends AppTest {
    @Test public void castingNeedsAVideoAndThenPlayServices() throws Exception {
        StandIns.kayo.elsewhere = 2;
        try {
            signIn();
            act("Watch", PlaybackTest.REPLAY, "Cast to TV");
            assertEquals("Start a video before casting", ShadowToast.getTextOfLatestToast());
        } finally {
            StandIns.kayo.elsewhere = 0;
        }
        act("Player options", "Retry stream");
        showControls();
        act("Cast to TV");
        assertShows("Slipstream won't run without Google Play services");
    }

    /**
     * No Play services or TV exist here, so the Cast context is one made without them whose session
     * manager knows no session; the bridge is driven through the callbacks its CastPlayer gives it.
     */
    @Test public void theBridgeHandsPlaybackToTheCastPlayerAndBackThroughItsSessionCallbacks() throws Exception {
        signIn();
        act("Watch", PlaybackTest.REPLAY);
        PlaybackService service = PlaybackService.current;
        CastContext context = allocate(CastContext.class);
        Class<?> binder = Class.forName("com.google.android.gms.cast.framework.zzay");
        ReflectionHelpers.setField(context, "zzg", SessionManager.class.getConstructor(binder, android.content.Context.class)
                .newInstance(unconnected(binder), RuntimeEnvironment.getApplication()));
        ReflectionHelpers.setField(context, "zzf", unconnected(Class.forName("com.google.android.gms.cast.framework.zzaj")));
        long position = service.player.getCurrentPosition();
        CastBridge bridge = new CastBridge(service, context);
        ReflectionHelpers.setField(service, "casting", bridge);
        bridge.onCastSessionAvailable();
        host.settle();
        assertTrue(service.isCasting());
        assertTrue(service.playbackPlayer() instanceof CastPlayer);
        assertFalse(service.player.getPlayWhenReady());
        assertShows("Casting to TV", "Playing on TV");
        bridge.onCastSessionUnavailable();
        host.settle();
        assertFalse(service.isCasting());
        assertSame(service.player, service.playbackPlayer());
        assertFalse(shows("Casting to TV"));
        assertTrue(service.player.getCurrentPosition() <= position + 60_000);
    }

    /** The Cast service's binder side with nothing behind it: no session, no routes. */
    static Object unconnected(Class<?> binder) {
        return Proxy.newProxyInstance(binder.getClassLoader(), new Class<?>[]{binder}, (proxy, method, arguments) ->
                method.getReturnType() == com.google.android.gms.dynamic.IObjectWrapper.class ? ObjectWrapper.wrap(null)
                        : method.getReturnType() == android.os.Bundle.class ? androidx.mediarouter.media.MediaRouteSelector.EMPTY.asBundle()
                        : method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null);
    }

    @SuppressWarnings("unchecked")
    static <T> T allocate(Class<T> type) throws Exception {
        Object unsafe = ReflectionHelpers.getStaticField(Class.forName("sun.misc.Unsafe"), "theUnsafe");
        return (T) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
    }
}
