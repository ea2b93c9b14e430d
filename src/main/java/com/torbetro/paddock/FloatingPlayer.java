/*
 * Runs a 16:9 video window that floats over other apps through the window manager and is bound to
 * the service's player. The user can drag it, pinch it, double-tap it, stash it at an edge or drop
 * it on a target to dismiss it. show builds the view tree and the overlay layout params. The root
 * view takes over a gesture once it passes the touch slop and hands it to touch, which moves the
 * window and, on release, dismisses, stashes or snaps it. Every size or position change goes
 * through move and then apply. The shared main handler fades the menu three seconds after the last
 * interaction, and update, registered with the service, keeps the buttons in step with playback.
 */
package com.torbetro.paddock;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

final class FloatingPlayer {
    /**
     * The state runnable is kept in a field so the same instance goes to listen in show and to
     * unlisten in hide.
     */
    private final PlaybackService service; private final WindowManager manager; private final Handler main =
            new Handler(Looper.getMainLooper()); private final Runnable state = this::update;
    /**
     * Posted only through scheduleFade; touch-down and setMenu remove it, so the menu stays up
     * while a finger is down.
     */
    private final Runnable fade = () -> setMenu(false);
    private FrameLayout root; private View dismiss, stashHandle; private PlayerView video; private PlayerButton rewind, mute,
            play, forward;
    private FrameLayout menu; private WindowManager.LayoutParams position, dismissPosition;
    private ValueAnimator animation; private ScaleGestureDetector pinch; private GestureDetector taps;
    /**
     * touchX/touchY are the raw finger coordinates and downX/downY the window position, both taken
     * at ACTION_DOWN. stashed is 0 when not stashed, -1 when parked off the left edge and 1 when
     * parked off the right edge.
     */
    private VelocityTracker velocity; private float touchX, touchY; private int downX, downY, smallWidth,
            largeWidth, topInset, bottomInset, stashed; private boolean attached, dragging, scaling;

    FloatingPlayer(PlaybackService service) {
        this.service = service; manager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
    }

    static boolean permitted(Context context) { return Settings.canDrawOverlays(context); }
    /**
     * position is only assigned in show, so these accessors need show to have run first.
     */
    int width() { return position.width; } int stashSide() { return stashed; }
    private int dp(int value) { return Ui.dp(service, value); }
    private int screenWidth() { return service.getResources().getDisplayMetrics().widthPixels; }
    private int screenHeight() { return service.getResources().getDisplayMetrics().heightPixels; }
    /**
     * The inner Math.max(min, max) makes min win when the range is inverted, for example clamp(5,
     * 10, 3) returns 10 instead of 3.
     */
    static int clamp(int value, int min, int max) { return Math.max(min, Math.min(value, Math.max(min, max))); }

    /**
     * Width bounds for resizing. With a density of 1, a 400x800 screen and insets of 24 and 32
     * give small = min(220, 376) = 220 and large = min(376, 720*16/9) = 376. In 800x400 landscape,
     * large = min(776, 320*16/9) = 568, so the height limit wins.
     */
    private void sizes() {
        smallWidth = Math.min(dp(220), screenWidth() - dp(24));
        largeWidth = Math.min(screenWidth() - dp(24), (screenHeight() - topInset - bottomInset - dp(24)) * 16 / 9);
    }

    boolean show() {
        if (attached) return true; if (!permitted(service) || service.player == null) return false;
        // Placeholder insets; only the API R+ insets listener replaces them with real system bar
        // sizes.
        topInset = dp(24); bottomInset = dp(32); sizes();
        root = new FrameLayout(service) {
            @Override public boolean dispatchTouchEvent(MotionEvent event) {
                // A new gesture stops any snap animation, records its start point, clears the drag
                // and pinch flags and starts a fresh velocity tracker.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    cancelAnimation(); touchX = event.getRawX(); touchY = event.getRawY();
                    downX = position.x; downY = position.y; dragging = false; scaling = false;
                    if (velocity != null) velocity.recycle(); velocity = VelocityTracker.obtain();
                    main.removeCallbacks(fade);
                } if (velocity != null) velocity.addMovement(event); pinch.onTouchEvent(event);
                boolean handled = super.dispatchTouchEvent(event);
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    if (velocity != null) { velocity.recycle(); velocity = null; }
                    // Plain taps restart the menu fade. Drags and pinches are left to touch, which
                    // hides the menu itself.
                    if (!dragging && !scaling) scheduleFade();
                } return handled;
            }
            @Override public boolean onInterceptTouchEvent(MotionEvent event) {
                // While a second finger is down or a pinch is running, all events stay with the
                // root so buttons never react to them.
                if (scaling || event.getPointerCount() > 1) return true;
                // Take over the gesture from the buttons once the finger moves past the touch slop.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.hypot(
                        event.getRawX() - touchX, event.getRawY() - touchY)
                        > ViewConfiguration.get(service).getScaledTouchSlop()) {
                    // Once a move is intercepted, the child under the finger receives
                    // ACTION_CANCEL and later events reach onTouchEvent, which calls touch.
                    dragging = true; return true;
                } return dragging;
            }
            @Override public boolean onTouchEvent(MotionEvent event) { return touch(event); }
        };
        // Clipping to the 16dp rounded outline rounds the video's corners as well, and the
        // elevation adds a shadow.
        root.setBackgroundColor(Color.BLACK); root.setElevation(dp(12)); root.setClipToOutline(true);
        root.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(16)); }
        });
        // getInsetsIgnoringVisibility keeps the size bounds the same whether the bars are shown or
        // hidden. Below API R, the defaults set in show remain.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.systemBars()); topInset = safe.top; bottomInset = safe.bottom;
                sizes();
            } return insets;
        }); video = new PlayerView(service); video.setUseController(false);
        video.setKeepContentOnPlayerReset(true); video.setPlayer(service.player);
        root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // A transparent layer over the video gives touch the touches that miss the menu buttons.
        View touchSurface = new View(service);
        // When the root steals a drag, this view gets a synthetic ACTION_CANCEL. Returning true
        // without calling touch keeps touch's cancel branch from snapping the window mid-drag.
        touchSurface.setOnTouchListener((view, event) -> event.getActionMasked()
                == MotionEvent.ACTION_CANCEL && dragging || touch(event));
        root.addView(touchSurface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The menu is added after the touch surface, so its buttons sit on top. The gradient
        // darkens the top and bottom strips behind the buttons.
        menu = new FrameLayout(service); menu.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x99000000, 0x22000000, 0x99000000}));
        root.addView(menu, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
        PlayerButton settings = button("settings", "Floating player settings", () -> service.startActivity(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(
                        "package:" + service.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        place(settings, Gravity.TOP|Gravity.LEFT, dp(40), dp(40), dp(2), dp(2));
        mute = button("mute", "Mute", () -> command(PlaybackService.PIP_MUTE));
        place(mute, Gravity.TOP|Gravity.LEFT, dp(40), dp(40), dp(42), dp(2));
        place(button("close", "Stop and close player", service::stopPlayback), Gravity.TOP|Gravity.RIGHT,
                dp(40), dp(40), dp(2), dp(2));
        // Centered buttons ignore the margin arguments in place, so 0, 0 is passed.
        place(button("full", "Return to full player", this::expand), Gravity.CENTER, dp(44), dp(38), 0, 0);
        LinearLayout transport = Ui.row(service); transport.setGravity(Gravity.CENTER);
        rewind = button("rewind", "Rewind 10 seconds", () -> command(PlaybackService.PIP_BACK));
        play = button("pause", "Pause", () -> command(PlaybackService.PIP_TOGGLE));
        forward = button("forward", "Forward 10 seconds", () -> command(PlaybackService.PIP_FORWARD));
        for (PlayerButton button : new PlayerButton[]{rewind, play, forward}) transport.addView(button,
                new LinearLayout.LayoutParams(dp(52), dp(44)));
        FrameLayout.LayoutParams bar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(44), Gravity.BOTTOM);
        bar.bottomMargin = dp(2); menu.addView(transport, bar);
        stashHandle = new View(service); GradientDrawable handle = new GradientDrawable();
        handle.setColor(0xffeeeeee); handle.setCornerRadius(dp(3)); stashHandle.setBackground(handle);
        stashHandle.setVisibility(View.GONE);
        root.addView(stashHandle, new FrameLayout.LayoutParams(dp(4), dp(32), Gravity.CENTER_VERTICAL|Gravity.RIGHT));
        // The saved width is clamped to the current bounds, so a width saved on a larger screen
        // still fits. When nothing is saved, it defaults to smallWidth.
        int width = clamp(service.getSharedPreferences("floating-player-v2", Context.MODE_PRIVATE)
                .getInt("width", smallWidth), smallWidth, largeWidth);
        // Height follows width at 16:9, for example 220 gives 124. NOT_FOCUSABLE leaves keys with
        // the app below, NOT_TOUCH_MODAL passes outside touches through, and LAYOUT_NO_LIMITS lets
        // the window go partly off-screen for stashing and flinging.
        position = new WindowManager.LayoutParams(width, Math.round(width * 9f / 16f),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams
                .FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                |WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        position.gravity = Gravity.TOP|Gravity.LEFT;
        // Starts in the bottom-right corner, 8dp from the right edge and 16dp above the bottom
        // inset.
        position.x = screenWidth() - width - dp(8);
        position.y = screenHeight() - bottomInset - position.height - dp(16);
        taps = new GestureDetector(service, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector keep tracking the gesture. The
            // single-tap callback waits out the double-tap timeout, so a double tap never also
            // toggles the menu.
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                if (stashed != 0) unstash(); else setMenu(menu.getVisibility() != View.VISIBLE);
                return true; }
            @Override public boolean onDoubleTap(MotionEvent event) { toggleSize(); return true; }
        }); pinch = new ScaleGestureDetector(service, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                // A pinch cancels any drag and any stash and hides the drop target and the menu.
                scaling = true; dragging = false; hideDismiss(); setMenu(false); stashed = 0;
                stashHandle.setVisibility(View.GONE); return true; }
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is relative to the previous event, so each callback scales the
                // current width. The change is applied without animation so the window follows the
                // fingers.
                resize(clamp(Math.round(position.width * detector.getScaleFactor()), smallWidth, largeWidth),
                        false); return true; }
            // The width is persisted only when the pinch ends, then the window snaps to a side.
            @Override public void onScaleEnd(ScaleGestureDetector detector) { saveSize(); snap(); }
        });
        // If addView throws, the player is unbound and root is dropped, so a later show builds
        // everything again. On success the listener is registered and the menu is shown.
        try { manager.addView(root, position); attached = true; stashed = 0; service.listen(state); setMenu(true);
        return true; }
        catch (RuntimeException unavailable) { video.setPlayer(null); root = null; return false; }
    }

    /**
     * Every button restarts the fade timer after its action runs.
     */
    private PlayerButton button(String icon, String label, Runnable action) {
        PlayerButton button = new PlayerButton(service, icon); button.setMinWidth(0); button.setMinHeight(0);
        button.setContentDescription(label); button.setOnClickListener(view -> {
            action.run(); scheduleFade(); }); return button;
    }

    private void place(View button, int gravity, int width, int height, int x, int y) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, gravity);
        // For right-gravity views, x becomes a right margin; otherwise it is a left margin. y only
        // applies as a top margin when gravity includes TOP.
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) params.rightMargin = x; else params.leftMargin = x;
        if ((gravity & Gravity.TOP) == Gravity.TOP) params.topMargin = y;
        menu.addView(button, params);
    }

    /**
     * Calls onStartCommand directly with an intent that carries only the action, so the button
     * goes through the service's normal handling for that action.
     */
    private void command(String action) { service.onStartCommand(new Intent().setAction(action), 0, 0); }

    private boolean touch(MotionEvent event) {
        // During a pinch, every event is absorbed, and ACTION_UP ends the pinch.
        if (!attached) return false; if (scaling) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) { scaling = false; dragging = false; }
            return true; }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragging) {
            // The new position is the start position plus the finger's raw displacement. Raw
            // coordinates are used because the window moves under the finger.
            setMenu(false); position.x = downX + Math.round(event.getRawX() - touchX);
            position.y = downY + Math.round(event.getRawY() - touchY); apply(); showDismiss(); return true; }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && dragging) {
            dragging = false; float velocityY = 0f; if (velocity != null) {
                // Velocity is in pixels per second, and positive values mean downward.
                velocity.computeCurrentVelocity(1000); velocityY = velocity.getYVelocity(); }
            // Dismiss when dropped on the target, dragged well off the bottom, or flung down near it.
            boolean dismiss = nearDismiss() || position.y + position.height > screenHeight() + position.height / 3
                    || velocityY > dp(1500) && position.y + position.height > screenHeight() - bottomInset - dp(48);
            hideDismiss(); if (dismiss) service.stopPlayback();
            else if (position.x < -position.width / 3) stash(-1);
            else if (position.x > screenWidth() - position.width * 2 / 3) stash(1); else snap(); return true; }
        // Covers cancels that reach touch directly, for example from the system. The window goes
        // back to a side.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false; hideDismiss(); snap(); return true; }
        // Anything else that is not a drag or pinch becomes a tap or double tap.
        return taps.onTouchEvent(event);
    }

    /**
     * Switches to the opposite bound based on the midpoint. With bounds 220 and 376 the midpoint
     * is 298, so a width of 300 goes to 220. The target is saved at once rather than after the
     * animation.
     */
    void toggleSize() { if (stashed != 0) unstash(); setMenu(false); int target = position.width > (smallWidth
            + largeWidth) / 2 ? smallWidth : largeWidth; resize(target, true); service.getSharedPreferences(
            "floating-player-v2", Context.MODE_PRIVATE).edit().putInt("width", target).apply(); }

    /**
     * Keeps the window's centre fixed, then clamps it inside the 8dp margins and insets. Growing
     * from 220x124 to 376x212 moves x left by 78 and y up by 44.
     */
    private void resize(int width, boolean animated) {
        int x = position.x + (position.width - width) / 2, y = position.y + (position.height
                - Math.round(width * 9f / 16f)) / 2;
        move(clamp(x, dp(8), screenWidth() - width - dp(8)), clamp(y, topInset + dp(8),
                screenHeight() - bottomInset - Math.round(width * 9f / 16f) - dp(8)), width, animated);
    }

    private void saveSize() { service.getSharedPreferences("floating-player-v2", Context.MODE_PRIVATE)
            .edit().putInt("width", position.width).apply(); }

    /**
     * The window goes to the left or right margin depending on which half holds its centre, and y
     * is clamped between the insets with an 8dp gap.
     */
    private void snap() { if (!attached) return; stashed = 0; stashHandle.setVisibility(View.GONE);
        move(position.x + position.width / 2 < screenWidth() / 2 ? dp(8)
                        : screenWidth() - position.width - dp(8), clamp(position.y, topInset + dp(8),
                screenHeight() - bottomInset - position.height - dp(8)), position.width, true); }

    /**
     * For side -1 the window moves to x = -width + 24dp, so a 24dp strip stays visible on the left
     * with the handle on its right edge; side 1 mirrors this. y is clamped without the 8dp margin.
     */
    void stash(int side) { if (!attached) return; stashed = side; setMenu(false);
        FrameLayout.LayoutParams handle = (FrameLayout.LayoutParams) stashHandle.getLayoutParams();
        handle.gravity = (side < 0 ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
        handle.leftMargin = handle.rightMargin = dp(8); stashHandle.setLayoutParams(handle);
        stashHandle.setVisibility(View.VISIBLE); move(side < 0 ? -position.width + dp(24)
                        : screenWidth() - dp(24), clamp(position.y, topInset, screenHeight()
                - bottomInset - position.height), position.width, true); }

    void unstash() { stashed = 0; stashHandle.setVisibility(View.GONE); snap(); setMenu(true); }

    private void move(int x, int y, int width, boolean animated) {
        // Any running animation is cancelled first, so two animations never write position at the
        // same time.
        cancelAnimation(); int height = Math.round(width * 9f / 16f);
        if (!animated) { position.x = x; position.y = y; position.width = width; position.height = height;
        apply(); return; } int startX = position.x, startY = position.y, startWidth = position.width;
        animation = ValueAnimator.ofFloat(0f, 1f); animation.setDuration(200);
        animation.setInterpolator(new DecelerateInterpolator()); animation.addUpdateListener(frame -> {
            // Each frame interpolates x, y and width over 200ms and recomputes height from the
            // interpolated width, which keeps 16:9 throughout.
            float value = (float) frame.getAnimatedValue();
            position.x = startX + Math.round((x - startX) * value);
            position.y = startY + Math.round((y - startY) * value);
            position.width = startWidth + Math.round((width - startWidth) * value);
            position.height = Math.round(position.width * 9f / 16f); apply(); });
        animation.start();
    }

    private void cancelAnimation() { if (animation != null) { animation.cancel(); animation = null; } }

    /**
     * If the window manager rejects an update, the window is treated as gone and hide runs.
     */
    private void apply() { if (attached) try { manager.updateViewLayout(root, position); } catch (
            RuntimeException detached) { hide(); } }

    /**
     * Asking to show the menu while stashed falls through to the hide branch. Showing it also
     * starts the fade timer.
     */
    void setMenu(boolean visible) { main.removeCallbacks(fade); if (menu == null) return; menu.animate().cancel();
        if (visible && stashed == 0) { menu.setVisibility(View.VISIBLE); menu.animate().alpha(1).setDuration(120)
                .start(); scheduleFade(); }
        else menu.animate().alpha(0).setDuration(120).withEndAction(() -> {
            if (menu != null) menu.setVisibility(View.GONE); }).start(); }

    /**
     * Only one fade is ever pending; each call pushes it back a full three seconds.
     */
    private void scheduleFade() { main.removeCallbacks(fade); main.postDelayed(fade, 3000); }

    /**
     * Tests whether the window's centre is within 80dp of the drop target's centre. The target is
     * 64dp tall and placed 80dp above the bottom inset, so its centre is 48dp above it.
     */
    private boolean nearDismiss() { return Math.hypot(position.x + position.width / 2f - screenWidth() / 2f,
            position.y + position.height / 2f - (screenHeight() - bottomInset - dp(48))) < dp(80); }

    private void showDismiss() {
        // The drop target is its own non-touchable overlay window, created on the first drag move.
        // If addView fails, the field stays null and the next move tries again.
        if (dismiss == null) {
            PlayerButton close = button("close", "Drop here to dismiss", () -> {});
            GradientDrawable background = new GradientDrawable(); background.setShape(GradientDrawable.OVAL);
            background.setColor(0xdd30343b); close.setBackground(background); dismiss = close;
            dismissPosition = new WindowManager.LayoutParams(dp(64), dp(64),
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams
                    .FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
            dismissPosition.gravity = Gravity.TOP|Gravity.LEFT; dismissPosition.x
                    = screenWidth() / 2 - dp(32); dismissPosition.y = screenHeight()
                    - bottomInset - dp(80); try { manager.addView(dismiss, dismissPosition); }
            catch (RuntimeException blocked) { dismiss = null; }
        } if (dismiss != null) { dismiss.setScaleX(nearDismiss() ? 1.2f : 1f); dismiss.setScaleY(nearDismiss()
                ? 1.2f : 1f); }
    }

    /**
     * Removal errors are ignored, and the field is cleared so the next drag adds a fresh view.
     */
    private void hideDismiss() { if (dismiss != null) { try { manager.removeView(dismiss); }
        catch (RuntimeException ignored) {} dismiss = null; } }

    /**
     * Recomputes the bounds for the new screen, clamps the width into them and snaps, which also
     * undoes a stash.
     */
    void configurationChanged() { if (!attached) return; sizes(); position.width = clamp(
            position.width, smallWidth, largeWidth); position.height = Math.round(position.width * 9f / 16f)
            ; snap(); }

    private void update() {
        // A stopped service closes the window. If the service has swapped players, the view is
        // rebound to the current one.
        if (!attached) return; if (service.stopped) { hide(); return; } if (video.getPlayer() != service.player) {
            // The play button shows pause while playWhenReady is set.
            video.setPlayer(service.player); } boolean playing = service.player != null && service.player.getPlayWhenReady();
        play.setGlyph(playing ? "pause" : "play"); play.setContentDescription(playing ? "Pause" : "Play");
        mute.setGlyph(service.isMuted() ? "unmute" : "mute");
        mute.setContentDescription(service.isMuted() ? "Unmute" : "Mute"); boolean seekable = service.player != null
                && service.player.isCurrentMediaItemSeekable();
        // The seek buttons are disabled and dimmed to 40% when the item cannot seek or there is no
        // player.
        rewind.setEnabled(seekable); forward.setEnabled(seekable); rewind.setAlpha(seekable ? 1f : .4f);
        forward.setAlpha(seekable ? 1f : .4f); }

    /**
     * Reopens the activity with the service's stored request extras, bringing an existing instance
     * forward. The floating window is hidden only if the start succeeded; otherwise a toast is
     * shown.
     */
    private void expand() { try { service.startActivity(new Intent(service, PlaybackActivity.class).putExtras(
            service.request).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP
            |Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        hide(); } catch (RuntimeException denied) { Toast.makeText(service, "Open the app to return to "
            + "the full player", Toast.LENGTH_SHORT).show(); } }

    /**
     * Clears what show set up: pending callbacks including the fade, the animation, the drop
     * target, the service listener and the player binding. It then removes the window and drops
     * root, so show builds a new tree next time.
     */
    void hide() { main.removeCallbacksAndMessages(null); cancelAnimation(); hideDismiss();
        service.unlisten(state); if (video != null) video.setPlayer(null); if (attached) {
            attached = false; try { manager.removeView(root); } catch (RuntimeException ignored) {}
        } root = null; }

    /**
     * Returns null whenever the window is not shown.
     */
    View view() { return root; }
}
