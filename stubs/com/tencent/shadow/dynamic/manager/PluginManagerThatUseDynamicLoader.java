/*
 * Plain stand-in for Tencent Shadow's class of this name; no registry here serves Shadow.
 * It installs a plugin zip by reading its config.json, and runs the plugin loader in this
 * process where Shadow would bind the host's plugin process service.
 */
package com.tencent.shadow.dynamic.manager;

import android.content.Context;

import com.tencent.shadow.core.manager.installplugin.InstalledPlugin;
import com.tencent.shadow.dynamic.host.PluginManagerImpl;
import com.tencent.shadow.dynamic.loader.PluginLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class PluginManagerThatUseDynamicLoader implements PluginManagerImpl {

    protected final Context mHostContext;

    protected PluginLoader mPluginLoader;

    /**
     * The partKeys of each installed plugin, by UUID.
     */
    private final Map<String, Set<String>> mInstalledParts = new HashMap<>();

    protected PluginManagerThatUseDynamicLoader(Context context) {
        mHostContext = context;
    }

    protected abstract String getName();

    public abstract String getAbi();

    /**
     * Reads the zip's config.json for its UUID and the partKey of each entry of "plugins", and
     * remembers that plugin.
     */
    protected InstalledPlugin installPluginFromZip(File zip) throws IOException, JSONException {
        JSONObject config;
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.getEntry("config.json");
            if (entry == null) {
                throw new FileNotFoundException("config.json not in " + zip);
            }
            try (InputStream in = zipFile.getInputStream(entry)) {
                config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        Set<String> partKeys = new HashSet<>();
        JSONArray plugins = config.getJSONArray("plugins");
        for (int i = 0; i < plugins.length(); i++) {
            partKeys.add(plugins.getJSONObject(i).getString("partKey"));
        }
        InstalledPlugin installedPlugin = new InstalledPlugin();
        installedPlugin.UUID = config.getString("UUID");
        mInstalledParts.put(installedPlugin.UUID, partKeys);
        return installedPlugin;
    }

    /**
     * Sets mPluginLoader for an installed plugin. Shadow gets it from the host's service of that
     * name in the plugin process; here the loader runs in this process.
     */
    protected void loadPluginLoader(String uuid, String pluginProcessServiceName) {
        Set<String> partKeys = mInstalledParts.get(uuid);
        if (partKeys == null) {
            throw new IllegalStateException("plugin " + uuid + " is not installed");
        }
        mPluginLoader = new PluginLoader(mHostContext, partKeys);
    }
}
