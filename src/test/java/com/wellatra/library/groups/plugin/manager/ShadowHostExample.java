/*
 * Drives the entry path end to end. ManagerFactoryImpl builds the manager, enter receives a Bundle
 * keyed as the host fills it, and results show up as printed callback lines and as the activity
 * Robolectric records. The service and zip writer here are also used by WPluginManagerTest.
 */
package com.wellatra.library.groups.plugin.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.tencent.shadow.dynamic.host.PluginManagerImpl;
import com.tencent.shadow.dynamic.impl.ManagerFactoryImpl;
import com.wellatra.library.groups.plugin.callback.IPluginEnterCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Plays the host's part under Robolectric: writes a plugin zip, builds the manager through
 * ManagerFactoryImpl and enters 1000, 1001 and 1003. Run: mvn -B test -Dtest=ShadowHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class ShadowHostExample {

    /** A small plugin service: its onBind returns a Binder. */
    public static class DemoPluginService extends Service {
        /**
         * One static instance, so callers can check by identity that the binder they got came from
         * this service.
         */
        static final Binder BINDER = new Binder();

        @Override
        public IBinder onBind(Intent intent) {
            return BINDER;
        }
    }

    /** Writes a plugin zip whose config.json names the UUID and one part, as a host downloads it. */
    public static String writePluginZip(String uuid, String partKey) throws IOException {
        // A fresh temp file per call, removed when the JVM exits, so repeated calls do not
        // overwrite each other.
        File zip = Files.createTempFile("plugin", ".zip").toFile();
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("config.json"));
            // Holds only the keys the install reads, UUID and each entry's partKey. The values are
            // spliced in unescaped, so they must hold no quotes or backslashes. For example,
            // ("demo-uuid", "demo-part") gives
            // {"UUID":"demo-uuid","plugins":[{"partKey":"demo-part"}]}.
            String config = "{\"UUID\":\"" + uuid + "\",\"plugins\":[{\"partKey\":\"" + partKey + "\"}]}";
            out.write(config.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        // The host hands this path over under pluginZipPath.
        return zip.getPath();
    }

    /**
     * Prints each callback with its label, so a run shows the order in which events came for each
     * request.
     */
    static class PrintingCallback implements IPluginEnterCallback {
        private final String name;

        PrintingCallback(String name) {
            this.name = name;
        }

        @Override
        public void onShowLoadingView(View view) {
            System.out.println(name + ": onShowLoadingView");
        }

        @Override
        public void onCloseLoadingView() {
            System.out.println(name + ": onCloseLoadingView");
        }

        @Override
        public void onEnterComplete() {
            System.out.println(name + ": onEnterComplete");
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            System.out.println(name + ": onServiceConnected " + componentName.getClassName() + " " + service);
        }

        @Override
        public void onEnterError(Throwable e) {
            System.out.println(name + ": onEnterError " + e);
        }
    }

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        PluginManagerImpl manager = new ManagerFactoryImpl().buildManager(context);
        Bundle bundle = new Bundle();
        // At this point the bundle serves 1000, which needs only the zip and the part to preload.
        bundle.putString("pluginZipPath", writePluginZip("demo-uuid", "demo-part"));
        bundle.putString("KEY_PLUGIN_PART_KEY", "demo-part");

        manager.enter(context, 1000, bundle, new PrintingCallback("1000 preload"));

        // Adding the activity class and KEY_EXTRAS turns the same bundle into a 1001 start
        // request; the entries of extras become the started intent's extras.
        bundle.putString("KEY_ACTIVITY_CLASSNAME", "com.example.plugin.MainActivity");
        Bundle extras = new Bundle();
        extras.putString("greeting", "hello");
        bundle.putBundle("KEY_EXTRAS", extras);
        manager.enter(context, 1001, bundle, new PrintingCallback("1001 activity"));

        // A copy, so the service class name goes into its own bundle and the bundle given for 1001
        // keeps the activity class.
        Bundle serviceBundle = new Bundle(bundle);
        serviceBundle.putString("KEY_ACTIVITY_CLASSNAME", DemoPluginService.class.getName());
        manager.enter(context, 1003, serviceBundle, new PrintingCallback("1003 forward service"));

        // The manager's single thread works on; the main looper runs the callbacks it posts.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // There is no early exit: this idles every 20 ms for the whole five seconds, whatever
            // has already finished.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The activity started for 1001; this is null if none was started in time, and the print
        // below then throws.
        Intent started = shadowOf(context).getNextStartedActivity();
        System.out.println("host started: " + started.getComponent().getClassName()
                + " extras=" + started.getExtras());
    }
}
