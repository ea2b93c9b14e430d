package stubs;

import android.app.ActivityThread;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host's part for services, which Robolectric leaves undone: a start of one of the app's services
 * creates it (or reuses the one alive) and hands it the intent, and a bind with the app's LOCAL
 * action gets that service's binder.
 */
@Implements(Instrumentation.class)
public class ServiceHost extends ShadowInstrumentation {
    private static final String LOCAL = "com.torbetro.paddock.LOCAL";
    private final Map<String, ServiceController<? extends Service>> alive = new HashMap<>();
    private int startId;

    /** The app's services alive now. */
    static List<Service> services() {
        ServiceHost host = Shadow.extract(ActivityThread.currentActivityThread().getInstrumentation());
        List<Service> services = new ArrayList<>();
        for (ServiceController<? extends Service> controller : host.alive.values()) services.add(controller.get());
        return services;
    }

    static void stopAll() {
        ServiceHost host = Shadow.extract(ActivityThread.currentActivityThread().getInstrumentation());
        for (ServiceController<? extends Service> controller : host.alive.values()) controller.destroy();
        host.alive.clear();
    }

    @Override protected ComponentName startService(Intent intent) {
        ComponentName component = super.startService(intent);
        Service service = service(intent.getComponent());
        if (service != null) {
            Intent command = new Intent(intent);
            new Handler(Looper.getMainLooper()).post(() -> service.onStartCommand(command, 0, ++startId));
        }
        return component;
    }

    /** The one live instance of an app service, made on first use and again after it stopped itself. */
    @SuppressWarnings("unchecked")
    Service service(ComponentName component) {
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) return null;
        ServiceController<? extends Service> controller = alive.get(component.getClassName());
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName())).create();
            } catch (ClassNotFoundException unknown) {
                return null;
            }
            alive.put(component.getClassName(), controller);
            Intent local = new Intent(LOCAL).setComponent(component);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    local, component, controller.get().onBind(local));
        }
        return controller.get();
    }
}
