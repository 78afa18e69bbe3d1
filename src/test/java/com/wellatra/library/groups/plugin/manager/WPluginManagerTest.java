/*
 * Pins down what the host sees from each entry id of the manager built by ManagerFactoryImpl: 1000
 * preloads, 1001 starts an activity, 1002 binds a service, 1003 also hands its binder over, and
 * other ids are refused. Each test calls enter, idles the main looper until the expected callbacks
 * arrive, and checks their order and that all ran on the main looper. Failures must close the
 * loading view before reporting the error.
 */
package com.wellatra.library.groups.plugin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.tencent.shadow.dynamic.host.EnterCallback;
import com.tencent.shadow.dynamic.host.PluginManagerImpl;
import com.tencent.shadow.dynamic.impl.ManagerFactoryImpl;
import com.wellatra.library.groups.plugin.callback.IPluginEnterCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WPluginManagerTest {

    /**
     * A real Service class on the test classpath, so a 1002 or 1003 request for it can succeed.
     */
    private static final String SERVICE = ShadowHostExample.DemoPluginService.class.getName();

    /** Records each callback, marked "@main" when it ran on the main looper. */
    public static class Recorder implements IPluginEnterCallback {
        /**
         * Events come from the manager's thread or the main looper while the test thread polls,
         * hence a concurrent list and volatile fields.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile IBinder binder;
        volatile Throwable error;

        void add(String event) {
            // Tags an event with @main only when it ran on the main looper, so the expected lists
            // check the thread as well as the order.
            events.add(event + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : ""));
        }

        @Override
        public void onShowLoadingView(View view) {
            add("show");
        }

        @Override
        public void onCloseLoadingView() {
            add("close");
        }

        @Override
        public void onEnterComplete() {
            add("complete");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
            add("connected");
        }

        @Override
        public void onEnterError(Throwable e) {
            error = e;
            add("error");
        }
    }

    /** A plain EnterCallback that only declares onEnterError, reached by reflection. */
    public static class PlainCallback implements EnterCallback {
        volatile Throwable error;

        public void onShowLoadingView(View view) {
        }

        public void onCloseLoadingView() {
        }

        public void onEnterComplete() {
        }

        public void onEnterError(Throwable e) {
            error = e;
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();

    private PluginManagerImpl newManager() {
        return new ManagerFactoryImpl().buildManager(context);
    }

    private static Bundle bundle(String pluginPartKey, String className) throws Exception {
        Bundle bundle = new Bundle();
        // Each call writes a new zip for uuid-1 listing only the part named part, so any other
        // pluginPartKey is missing from the installed plugin.
        bundle.putString("pluginZipPath", ShadowHostExample.writePluginZip("uuid-1", "part"));
        bundle.putString("KEY_PLUGIN_PART_KEY", pluginPartKey);
        // A null className is stored as a null entry; 1000 works without one, while 1001 throws
        // without it.
        bundle.putString("KEY_ACTIVITY_CLASSNAME", className);
        return bundle;
    }

    /** Waits for the manager's thread, idling the main looper, for at most ten seconds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // done is checked after each idle, so callbacks the manager posted get to run first; ten
        // seconds without done fails the test.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    @Test
    public void preloadInstallsThenCompletesOnMainLooper() throws Exception {
        Recorder callback = new Recorder();
        newManager().enter(context, 1000, bundle("part", null), callback);
        // Exactly three events, all on the main looper, with loading closed before completion.
        await(() -> callback.events.size() == 3);
        assertEquals(Arrays.asList("show@main", "close@main", "complete@main"), callback.events);
    }

    @Test
    public void startActivityAsksHostToStartPluginActivity() throws Exception {
        Bundle bundle = bundle("part", "com.example.plugin.MainActivity");
        Bundle extras = new Bundle();
        extras.putString("greeting", "hello");
        bundle.putBundle("KEY_EXTRAS", extras);
        Recorder callback = new Recorder();
        newManager().enter(context, 1001, bundle, callback);
        await(() -> callback.events.contains("complete@main"));

        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals("com.example.plugin.MainActivity", started.getComponent().getClassName());
        // Only the KEY_EXTRAS entries reach the intent, none of the request bundle's own keys.
        assertEquals(1, started.getExtras().size());
        assertEquals("hello", started.getStringExtra("greeting"));
        // Set by FastPluginManager.startPluginActivity, needed since the host context here is the
        // Application.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void bindServiceCompletesWhenServiceConnects() throws Exception {
        Recorder callback = new Recorder();
        newManager().enter(context, 1002, bundle("part", SERVICE), callback);
        await(() -> callback.events.contains("complete@main"));
        // No connected event for 1002: a plain bind reports only loading and completion.
        assertEquals(Arrays.asList("show@main", "close@main", "complete@main"), callback.events);
    }

    @Test
    public void forwardServiceHandsBinderOnMainThreadThenCompletesAtOnce() throws Exception {
        PluginManagerImpl manager = newManager();
        Recorder first = new Recorder();
        manager.enter(context, 1003, bundle("part", SERVICE), first);
        await(() -> first.events.contains("complete@main"));
        // For 1003 the binder arrives between showing and closing the loading view, before
        // completion.
        assertEquals(Arrays.asList("show@main", "connected@main", "close@main", "complete@main"), first.events);
        // The very instance DemoPluginService.onBind returned.
        assertSame(ShadowHostExample.DemoPluginService.BINDER, first.binder);

        Recorder second = new Recorder();
        // No await here: a second 1003 on the same manager delivers all its callbacks before enter
        // returns, and with no second connected event.
        manager.enter(context, 1003, bundle("part", SERVICE), second);
        assertEquals(Arrays.asList("show@main", "close@main", "complete@main"), second.events);
    }

    @Test
    public void failuresCloseLoadingThenReachOnEnterErrorOnMain() throws Exception {
        PluginManagerImpl manager = newManager();
        Bundle missingZip = bundle("part", null);
        missingZip.putString("pluginZipPath", "/no/such/plugin.zip");
        // One failure per id: a zip that does not exist, a part the plugin does not list, and a
        // class that is no Service for binding and for forwarding.
        Object[][] failing = {
                {1000L, missingZip},
                {1001L, bundle("other-part", "com.example.plugin.MainActivity")},
                {1002L, bundle("part", "java.lang.String")},
                {1003L, bundle("part", "java.lang.String")},
        };
        for (Object[] request : failing) {
            Recorder callback = new Recorder();
            manager.enter(context, (Long) request[0], (Bundle) request[1], callback);
            await(() -> callback.events.size() == 3);
            assertEquals(Arrays.asList("show@main", "close@main", "error@main"), callback.events);
            // For the service ids, the error message names the class that could not be used.
            if ((Long) request[0] >= 1002) {
                assertTrue(callback.error.getMessage().contains("java.lang.String"));
            }
        }

        Recorder unknownPart = new Recorder();
        // A part missing from the plugin fails 1003 with IllegalArgumentException before any
        // binder is handed over.
        manager.enter(context, 1003, bundle("other-part", SERVICE), unknownPart);
        await(() -> unknownPart.error != null);
        assertTrue(unknownPart.error instanceof IllegalArgumentException);
        assertNull(unknownPart.binder);

        PlainCallback plain = new PlainCallback();
        // PlainCallback's interface has no onEnterError, yet the error must still reach that
        // method.
        manager.enter(context, 1003, bundle("part", "java.lang.String"), plain);
        await(() -> plain.error != null);
    }

    @Test
    public void badInputThrowsBeforeAnyCallback() throws Exception {
        PluginManagerImpl manager = newManager();
        Recorder callback = new Recorder();
        Bundle emptyPath = bundle("part", null);
        emptyPath.putString("pluginZipPath", "");
        try {
            // Rejected at once: enter throws to the caller instead of reporting through the
            // callback.
            manager.enter(context, 1000, emptyPath, callback);
            fail();
        } catch (NullPointerException expected) {
        }
        try {
            // A 1001 request without an activity class name.
            manager.enter(context, 1001, bundle("part", null), callback);
            fail();
        } catch (NullPointerException expected) {
        }
        try {
            // 1004 is not an entry id the manager accepts.
            manager.enter(context, 1004, bundle("part", SERVICE), callback);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The one callback saw nothing across all three rejected calls, not even the loading view.
        assertTrue(callback.events.isEmpty());
    }
}
