/*
 * Builds the host's plugin manager: each buildManager call wraps the given context in a new
 * WPluginManager, so two calls never share a manager instance.
 */
package com.tencent.shadow.dynamic.impl;

import android.content.Context;

import com.tencent.shadow.dynamic.host.ManagerFactory;
import com.tencent.shadow.dynamic.host.PluginManagerImpl;
import com.wellatra.library.groups.plugin.manager.WPluginManager;

/**
 * 宿主通过此固定类名创建插件管理器
 */
public final class ManagerFactoryImpl implements ManagerFactory {

    @Override
    public PluginManagerImpl buildManager(Context context) {
        return new WPluginManager(context);
    }
}
