/*
 * Plain stand-in for the plugin loader of Tencent Shadow that the manager's mPluginLoader holds;
 * no registry here serves Shadow. There is no plugin process here, so it runs in this process.
 */
package com.tencent.shadow.dynamic.loader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Set;

public class PluginLoader {

    private final Context mHostContext;
    private final Set<String> mPartKeys;

    public PluginLoader(Context hostContext, Set<String> partKeys) {
        mHostContext = hostContext;
        mPartKeys = partKeys;
    }

    /**
     * Loads a part only if the installed plugin lists its partKey.
     */
    public void loadPlugin(String partKey) {
        // Only checks the part against the list; Shadow's loader actually loads the part's code
        // here.
        if (!mPartKeys.contains(partKey)) {
            throw new IllegalArgumentException("partKey " + partKey + " is not in the plugin");
        }
    }

    /**
     * The intent the host starts for a plugin activity: the same class and extras.
     */
    public Intent convertActivityIntent(Intent pluginActivityIntent) {
        // Unlike Shadow, which points the intent at a host container activity, this returns a copy
        // that still names the plugin class.
        return new Intent(pluginActivityIntent);
    }

    /**
     * Creates the intent's class as a service through the host's class loader and hands its
     * binder to the connection; false when that class is missing or no Service.
     */
    public boolean bindPluginService(Intent pluginServiceIntent, PluginServiceConnection connection, int flags)
            throws ReflectiveOperationException {
        Class<?> serviceClass;
        try {
            serviceClass = mHostContext.getClassLoader().loadClass(pluginServiceIntent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return false;
        }
        if (!Service.class.isAssignableFrom(serviceClass)) {
            return false;
        }
        Service service = (Service) serviceClass.getDeclaredConstructor().newInstance();
        service.onCreate();
        IBinder binder = service.onBind(pluginServiceIntent);
        connection.onServiceConnected(pluginServiceIntent.getComponent(), binder);
        return true;
    }
}
