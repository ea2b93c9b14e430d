/*
 * Drives the app under Robolectric the way Android and a person would. Each 50 ms step runs the
 * main looper, opens the activities the app started, drops finished ones, plays the installer's
 * prompt and logs new toasts and clipboard text. Where it plays Android, it is simpler than the
 * real system in the ways noted below.
 */
package stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host under Robolectric: it plays the parts of Android and of the person that
 * Robolectric leaves out. It starts the stand-ins, launches the app's activities as Android would
 * (a stack, new intents, finishing), shows what the app sends to other apps, grants a permission
 * when a person would, plays the browser and the installer's confirmation, taps what a person taps
 * and lets the background work finish in between. It holds no app logic.
 */
public final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The app's activities, top last; null stands for another app's screen on top. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    private final Set<Integer> prompted = new HashSet<>();
    private final List<String> log = new ArrayList<>();
    private final List<Intent> sent = new ArrayList<>();
    private String lastUrl, lastToast, lastClip;
    private Intent outside;

    /** Starts the stand-ins (once per process) and launches the app as its launcher icon would. */
    public static Host launch() {
        StandIns.start();
        Host host = new Host();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Installed as the release is signed, so that the update's signer matches.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).signatures =
                new Signature[]{new Signature(StandIns.downloads.certificate())};
        host.open(new Intent(Intent.ACTION_MAIN).setClassName(host.app, "com.torbetro.paddock.MainActivity"));
        host.settle();
        return host;
    }

    public Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) if (stack.get(i) != null) return stack.get(i).get();
        return null;
    }

    /** What happened outside the app's own screens since the last call: intents to other apps, toasts. */
    public List<String> events() {
        List<String> copy = new ArrayList<>(log);
        log.clear();
        return copy;
    }

    /** The intents the app has sent to other apps, oldest first. */
    public List<Intent> sent() { return sent; }

    // ---- Android's part -------------------------------------------------------------------

    private void open(Intent intent) {
        ComponentName component = intent.getComponent();
        // Any intent that does not name a class of the app's package is treated as shown by
        // another app, implicit ones included. Nothing checks for a handler here, whereas Android
        // throws ActivityNotFoundException when no app handles the intent.
        Class<? extends Activity> type = component == null ? null : appActivity(component.getClassName());
        if (type == null) { outside(intent); return; }
        // The app's screen comes in front of another app's.
        while (!stack.isEmpty() && stack.get(stack.size() - 1) == null) stack.remove(stack.size() - 1);
        int flags = intent.getFlags();
        // Launch modes declared in the manifest are ignored, and only the intent's flags decide.
        // With FLAG_ACTIVITY_CLEAR_TOP the existing instance always gets onNewIntent. Android
        // instead finishes and recreates a standard-mode activity unless FLAG_ACTIVITY_SINGLE_TOP
        // is also set.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> existing = stack.get(i);
            if (existing == null || existing.get().getClass() != type) continue;
            boolean top = i == stack.size() - 1;
            boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            boolean reorder = (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
            if (!top && !clearTop && !reorder) break;
            if (top && (flags & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) == 0 && !clearTop) break;
            pauseTop();
            if (clearTop) while (stack.size() - 1 > i) finish(stack.remove(stack.size() - 1));
            else { stack.remove(i); stack.add(existing); }
            existing.newIntent(intent);
            resume(existing);
            return;
        }
        pauseTop();
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> appActivity(String name) {
        if (!name.startsWith(app.getPackageName() + ".")) return null;
        try { return (Class<? extends Activity>) Class.forName(name); }
        catch (ClassNotFoundException unknown) { return null; }
    }

    /** Another app's screen: shown in the log, and on top of the app until the person comes back. */
    private void outside(Intent intent) {
        sent.add(intent);
        log.add("→ other app: " + describe(intent));
        String action = String.valueOf(intent.getAction());
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null && intent.getData().getScheme().startsWith("http"))
            lastUrl = intent.getDataString();
        outside = intent;
        pauseTop();
        stack.add(null);
        // These two settings screens grant their permission and return at once, with no screen for
        // the person to answer. Any other outside screen stays on top until @return or @back.
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(action)) {
            ShadowSettings.setCanDrawOverlays(true);
            log.add("  (the person allows Display over other apps and comes back)");
            comeBack();
        } else if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(action)) {
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            log.add("  (the person allows installing updates from this app and comes back)");
            comeBack();
        }
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) text.append(' ').append(intent.getDataString());
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (target != null) text.append(" of ").append(describe(target));
        }
        if (intent.getExtras() != null) for (String key : intent.getExtras().keySet()) {
            Object value = intent.getExtras().get(key);
            if (value instanceof String || value instanceof Number || value instanceof Boolean)
                text.append("\n    ").append(key).append(" = ").append(value);
            else if (value instanceof RemoteViews) text.append("\n    ").append(key).append(" = layout ")
                    .append(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(((RemoteViews) value).getLayoutId()));
        }
        return text.toString();
    }

    private void pauseTop() {
        if (stack.isEmpty() || stack.get(stack.size() - 1) == null) return;
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        // Whatever covers the top activity stops it at once, including a translucent or
        // dialog-themed activity. Android would only pause an activity that stays partly visible.
        if (!top.get().isFinishing() && stopped.add(top)) top.pause().stop();
    }

    private void resume(ActivityController<? extends Activity> controller) {
        if (stopped.remove(controller)) controller.restart().resume().visible().topActivityResumed(true);
    }

    private void finish(ActivityController<? extends Activity> controller) {
        if (controller == null) return;
        if (!controller.get().isFinishing()) controller.get().finish();
        if (!stopped.remove(controller)) controller.pause().stop();
        controller.destroy();
    }

    /** Finished activities leave the stack, and the one below comes back to the front. */
    private void dropFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller != null && controller.get().isFinishing() && !controller.get().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                finish(controller);
                changed |= wasTop;
            }
        }
        if (changed && !stack.isEmpty() && stack.get(stack.size() - 1) != null) resume(stack.get(stack.size() - 1));
    }

    /** The person returns from another app's screen to the app. */
    private void comeBack() {
        if (stack.isEmpty() || stack.get(stack.size() - 1) != null) return;
        stack.remove(stack.size() - 1);
        outside = null;
        if (!stack.isEmpty() && stack.get(stack.size() - 1) != null) resume(stack.get(stack.size() - 1));
    }

    /** The installer's part: a committed session asks the person to confirm. */
    private void installer() throws Exception {
        Object installer = Shadow.extract(app.getPackageManager().getPackageInstaller());
        Map<Integer, PackageInstaller.Session> sessions = ReflectionHelpers.getField(installer, "sessions");
        for (Map.Entry<Integer, PackageInstaller.Session> session : sessions.entrySet()) {
            IntentSender receiver = ReflectionHelpers.getField(Shadow.extract(session.getValue()), "statusReceiver");
            if (receiver == null || !prompted.add(session.getKey())) continue;
            Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL").putExtra(PackageInstaller.EXTRA_SESSION_ID, session.getKey());
            receiver.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session.getKey())
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        }
    }

    private void installerAnswer(boolean confirmed) throws Exception {
        if (outside == null || !"android.content.pm.action.CONFIRM_INSTALL".equals(outside.getAction()))
            throw new IllegalStateException("The installer is not asking");
        int id = outside.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        Object installer = Shadow.extract(app.getPackageManager().getPackageInstaller());
        Map<Integer, PackageInstaller.Session> sessions = ReflectionHelpers.getField(installer, "sessions");
        IntentSender receiver = ReflectionHelpers.getField(Shadow.extract(sessions.get(id)), "statusReceiver");
        // A confirmed answer only reports STATUS_SUCCESS. The installed package and the running
        // app are left as they are, whereas a real install replaces the app's package and ends its
        // process.
        comeBack();
        receiver.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .putExtra(PackageInstaller.EXTRA_STATUS, confirmed ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_ABORTED)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, confirmed ? "INSTALL_SUCCEEDED" : "User cancelled"), null, null);
    }

    // ---- waiting --------------------------------------------------------------------------

    /**
     * Lets the app's work finish: the main looper runs with its clock kept in step with real time,
     * started activities are launched, and it returns once the network and the app's background
     * threads have been quiet for a moment (or after a limit).
     */
    public void settle() { settle(30_000); }

    public void settle(long limitMs) {
        long end = System.currentTimeMillis() + limitMs;
        int quiet = 0;
        while (quiet < 4 && System.currentTimeMillis() < end) {
            step(50);
            boolean busy = Stub.BUSY.get() > 0 || appThreadsBusy() || playerBuffering() || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Lets time pass as the person waits, with the app running. */
    public void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) step(50);
        settle();
    }

    private void step(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try { Thread.sleep(millis); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            open(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
        dropFinished();
        try { installer(); } catch (Exception unavailable) { log.add("installer: " + unavailable); }
        Toast toast = ShadowToast.getLatestToast();
        String text = toast == null ? null : ShadowToast.getTextOfLatestToast();
        if (text != null && !text.equals(lastToast)) log.add("toast: " + text);
        lastToast = text;
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        String clip = clipboard.hasPrimaryClip() ? String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()) : null;
        if (clip != null && !clip.equals(lastClip)) log.add("clipboard: " + clip);
        lastClip = clip;
    }

    /** A media session's player that is still buffering, as the system's media controls would see it. */
    private static boolean playerBuffering() {
        for (Service service : ServiceHost.services())
            if (service instanceof MediaSessionService) for (MediaSession session : ((MediaSessionService) service).getSessions())
                if (session.getPlayer().getPlaybackState() == Player.STATE_BUFFERING) return true;
        return false;
    }

    /** An app thread that is running app code (not waiting for work) counts as busy. */
    private static boolean appThreadsBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().startsWith("com.torbetro.paddock.")) return true;
        }
        return false;
    }

    // ---- the person's part ----------------------------------------------------------------

    /**
     * One action: a visible text or content description is tapped; "hint=value" types into the
     * field with that hint; "@long text" long-presses; "@back", "@home" and "@return" press back,
     * leave the app and come back to it; "@browser" has the browser fetch the last web address the
     * app opened and returns; "@confirm" and "@cancel" answer the installer; "@wait seconds" waits.
     */
    public void act(String action) throws Exception {
        if (action.startsWith("@wait")) { waitFor(Math.round(Double.parseDouble(action.substring(5).trim()) * 1000)); return; }
        switch (action) {
            case "@back":
                if (!stack.isEmpty() && stack.get(stack.size() - 1) == null) comeBack();
                else if (!dialogBack()) top().onBackPressed();
                break;
            case "@home":
                if (!stack.isEmpty() && stack.get(stack.size() - 1) != null) { stack.get(stack.size() - 1).userLeaving(); pauseTop(); }
                stack.add(null);
                log.add("(the person goes to the home screen)");
                break;
            case "@return": comeBack(); break;
            case "@browser": browse(); break;
            case "@confirm": installerAnswer(true); break;
            case "@cancel": installerAnswer(false); break;
            case "@refresh": pullToRefresh(); break;
            default:
                String[] words = action.split(" ");
                if (words[0].equals("@down") || words[0].equals("@up")) { StandIns.named(words[1]).available = words[0].equals("@up"); break; }
                if (words[0].equals("@streams-elsewhere")) { StandIns.kayo.elsewhere = Integer.parseInt(words[1]); break; }
                if (words[0].equals("@corrupt-update")) { StandIns.downloads.corrupt = words[1].equals("on"); break; }
                if (words[0].equals("@touch") || words[0].equals("@double-touch")) {
                    touch(Float.parseFloat(words[1]), Float.parseFloat(words[2]), 0, 0, words[0].equals("@double-touch") ? 2 : 1);
                    break;
                }
                if (words[0].equals("@drag")) {
                    touch(Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3]), Float.parseFloat(words[4]), 1);
                    break;
                }
                if (action.startsWith("@long ")) { target(action.substring(6), true).performLongClick(); break; }
                int equals = action.indexOf('=');
                if (equals > 0 && field(action.substring(0, equals)) != null) {
                    field(action.substring(0, equals)).setText(action.substring(equals + 1));
                    break;
                }
                target(action, false).performClick();
        }
        settle();
    }

    /** The pull-down gesture on the screen's refresh layout. */
    private void pullToRefresh() {
        for (View window : windows()) {
            SwipeRefreshLayout layout = find(window, SwipeRefreshLayout.class);
            if (layout == null) continue;
            layout.setRefreshing(true);
            // The library's setRefreshing does not call the OnRefreshListener; only a person's
            // pull does. So the listener is read from its private field and called directly.
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
            return;
        }
        throw new IllegalStateException("Nothing on screen refreshes");
    }

    /** The first view of a type that is on screen, under view. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) return (T) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A finger on the topmost window under the point (in dp from the screen's top left), moved by
     * dx, dy in steps before lifting; taps repeats the touch quickly, as for a double tap.
     */
    public void touch(float x, float y, float dx, float dy, int taps) {
        float density = app.getResources().getDisplayMetrics().density;
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            int left = params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY ? params.x : 0;
            int top = params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY ? params.y
                    : (params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? app.getResources().getDisplayMetrics().heightPixels - window.getHeight() : 0;
            float px = x * density - left, py = y * density - top;
            if (px < 0 || py < 0 || px >= window.getWidth() || py >= window.getHeight()) continue;
            for (int tap = 0; tap < taps; tap++) {
                long down = SystemClock.uptimeMillis();
                window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, px, py, 0));
                for (int step = 1; step <= 10 && (dx != 0 || dy != 0); step++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                    window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_MOVE, px + dx * density * step / 10, py + dy * density * step / 10, 0));
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
                window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, px + dx * density, py + dy * density, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            }
            return;
        }
        throw new IllegalArgumentException("No window at " + x + ", " + y);
    }

    /** Closes the app: its activities and services end as when Android removes the task. */
    public void close() {
        for (int i = stack.size() - 1; i >= 0; i--) if (stack.get(i) != null) finish(stack.get(i));
        stack.clear();
        ServiceHost.stopAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void browse() throws Exception {
        if (lastUrl == null) throw new IllegalStateException("No web address was opened");
        HttpURLConnection page = (HttpURLConnection) new URL(lastUrl).openConnection();
        try (InputStream in = page.getInputStream()) { in.transferTo(OutputStream.nullOutputStream()); }
        log.add("browser: fetched " + lastUrl + " (HTTP " + page.getResponseCode() + "), then returns to the app");
        comeBack();
    }

    private boolean dialogBack() {
        List<View> windows = windows();
        View last = windows.isEmpty() ? null : windows.get(windows.size() - 1);
        if (last == null || activityOf(last.getContext()) == null || last == top().getWindow().getDecorView()) return false;
        if (!(last.getLayoutParams() instanceof WindowManager.LayoutParams)
                || ((WindowManager.LayoutParams) last.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION) return false;
        last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return true;
    }

    /** The visible view showing the text (or content description), topmost window first. */
    public View target(String text, boolean longPress) {
        List<View> windows = windows();
        for (int exact = 1; exact >= 0; exact--)
            for (int i = windows.size() - 1; i >= 0; i--) {
                View found = find(windows.get(i), text, exact == 1, longPress);
                if (found != null) return found;
            }
        throw new IllegalArgumentException("Nothing on screen reads \"" + text + "\"\n" + screen());
    }

    private static View find(View view, String text, boolean exact, boolean longPress) {
        if (!view.isShown()) return null;
        if (view instanceof ViewGroup) for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
            View found = find(((ViewGroup) view).getChildAt(i), text, exact, longPress);
            if (found != null) return found;
        }
        String shown = view instanceof TextView && !(view instanceof EditText) ? String.valueOf(((TextView) view).getText()).trim() : "";
        String described = view.getContentDescription() == null ? "" : view.getContentDescription().toString();
        boolean matches = exact ? shown.equals(text) || described.equals(text) : shown.startsWith(text) || described.startsWith(text);
        if (!matches) return null;
        for (View candidate = view; candidate != null; candidate = candidate.getParent() instanceof View ? (View) candidate.getParent() : null)
            if (longPress ? candidate.isLongClickable() : candidate.isClickable()) return candidate;
        return view;
    }

    private EditText field(String hint) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            EditText found = field(windows.get(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    private static EditText field(View view, String hint) {
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    // ---- what is on screen ----------------------------------------------------------------

    /** The windows on screen, bottom first: the top activity, its dialogs and any overlay. */
    public List<View> windows() {
        List<View> shown = new ArrayList<>();
        Activity top = stack.isEmpty() || stack.get(stack.size() - 1) == null ? null : top();
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> roots = ReflectionHelpers.getField(global, "mViews");
        for (View root : new ArrayList<>(roots)) {
            boolean overlay = root.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            boolean mine = top != null && (root == top.getWindow().getDecorView() || activityOf(root.getContext()) == top);
            if (root.getVisibility() == View.VISIBLE && (overlay || mine)) shown.add(root);
        }
        return shown;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The texts on screen, window by window, with the content descriptions of unlabelled controls. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (!stack.isEmpty() && stack.get(stack.size() - 1) == null) out.append("[another app is in front: ")
                .append(outside == null ? "home screen" : describe(outside)).append("]\n");
        Activity top = top();
        for (View window : windows()) {
            out.append("== ").append(top != null && window == top.getWindow().getDecorView() ? top.getClass().getSimpleName()
                    : activityOf(window.getContext()) == null ? "overlay" : "dialog").append(" ==\n");
            texts(window, out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            String text = view instanceof EditText && ((EditText) view).getText().length() == 0
                    ? "[field: " + ((EditText) view).getHint() + "]" : String.valueOf(((TextView) view).getText()).trim();
            if (!text.isEmpty()) out.append(text.replace("\n", " / ")).append('\n');
            else if (view.getContentDescription() != null) out.append('[').append(view.getContentDescription()).append("]\n");
        } else if (view.getContentDescription() != null && view.isClickable()) out.append('[').append(view.getContentDescription()).append("]\n");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Draws the windows on screen into one PNG, dimming behind dialogs as Android does. */
    public void screenshot(File file) throws Exception {
        int width = app.getResources().getDisplayMetrics().widthPixels, height = app.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View window : windows()) {
            WindowManager.LayoutParams params = window.getLayoutParams() instanceof WindowManager.LayoutParams
                    ? (WindowManager.LayoutParams) window.getLayoutParams() : new WindowManager.LayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb(Math.round(params.dimAmount * 255), 0, 0, 0));
            int x = params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY ? params.x : 0;
            int y = params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY ? params.y
                    : (params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? height - window.getHeight() : 0;
            canvas.save();
            canvas.translate(x, y);
            window.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
