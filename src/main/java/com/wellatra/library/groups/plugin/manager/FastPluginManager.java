/*
 * Installs a plugin zip, then loads one part of it and starts an activity from it, all through the
 * inherited mPluginLoader. loadPlugin first replaces mPluginLoader with a loader for the plugin's
 * UUID and only then asks it for the part, so installPlugin must have run for that UUID
 * beforehand. Subclasses name the host service the loader is tied to.
 */
package com.wellatra.library.groups.plugin.manager;

import android.content.Context;
import android.content.Intent;

import com.tencent.shadow.core.manager.installplugin.InstalledPlugin;
import com.tencent.shadow.dynamic.manager.PluginManagerThatUseDynamicLoader;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * 插件安装、加载与启动 Activity 的基类
 */
public abstract class FastPluginManager extends PluginManagerThatUseDynamicLoader {

    public FastPluginManager(Context context) {
        super(context);
    }

    /**
     * 宿主中插件进程服务的类名
     */
    protected abstract String getPluginProcessServiceName();

    /**
     * Installs the plugin zip. hash and odex are not used here.
     */
    public InstalledPlugin installPlugin(String zip, String hash, boolean odex) throws IOException, JSONException {
        return installPluginFromZip(new File(zip));
    }

    public void loadPlugin(String uuid, String partKey) {
        loadPluginLoader(uuid, getPluginProcessServiceName());
        mPluginLoader.loadPlugin(partKey);
    }

    public void startPluginActivity(Context context, InstalledPlugin installedPlugin, String partKey, Intent pluginIntent) {
        loadPlugin(installedPlugin.UUID, partKey);
        Intent intent = mPluginLoader.convertActivityIntent(pluginIntent);
        // Needed because the context may be an Application rather than an Activity, and Android
        // refuses startActivity from such a context without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
