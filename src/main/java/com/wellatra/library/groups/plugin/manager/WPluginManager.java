/*
 * Routes plugin entry requests, chosen by a numeric fromId, to one of four flows: pre-installing a
 * plugin zip, starting a plugin activity, binding a plugin service, or binding a forward service
 * whose connection state is remembered. Each flow reads its inputs from the Bundle and shows the
 * callback's loading view on the calling thread. It then does the install, load and bind work on
 * one shared single-thread executor. Results return to the callback on the main thread: success
 * closes the loading view and reports completion, while failures go through postEnterError.
 * Callback methods beyond EnterCallback are called directly when the callback implements
 * IPluginEnterCallback, and otherwise by reflection.
 */
package com.wellatra.library.groups.plugin.manager;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.shadow.core.manager.installplugin.InstalledPlugin;
import com.tencent.shadow.dynamic.host.EnterCallback;
import com.tencent.shadow.dynamic.loader.PluginServiceConnection;
import com.wellatra.library.groups.plugin.callback.IPluginEnterCallback;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 插件管理器
 */
public class WPluginManager extends FastPluginManager {

    private Context mCurrentContext;
    /**
     * Set true by the forward service's connect callback and false on disconnect. It is volatile
     * because it can be written on a thread other than the one calling callPluginForwardService,
     * which reads it.
     */
    volatile boolean forwardServiceConnected = false;
    /**
     * Has one worker thread, so the install, load and bind work of all four flows never overlaps
     * and runs in the order it was submitted.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();


    public WPluginManager(Context context) {
        super(context);
        this.mCurrentContext = context;
    }

    @Override
    protected String getName() {
        return "wplugin-manager";
    }

    @Override
    protected String getPluginProcessServiceName() {
        // Fully qualified class name of the service the base class uses for the plugin process.
        return "com.wellatra.library.groups.pluginsdk.MainPluginProcessService";
    }

    @Override
    public String getAbi() {
        return "";
    }

    /**
     * Works like callPluginService, but records the connection in forwardServiceConnected and
     * forwards connect and disconnect events to the callback. Once a connection exists, later
     * calls finish at once without installing or binding again.
     */
    private void callPluginForwardService(final Context context, Bundle extras, final EnterCallback callback) {
        // Created up front so that both connection callbacks post to the main thread through the
        // same handler.
        final Handler handler = new Handler(Looper.getMainLooper());
        final String pluginZipPath = extras.getString("pluginZipPath");
        final String partKey = extras.getString("KEY_PLUGIN_PART_KEY");
        final String className = extras.getString("KEY_ACTIVITY_CLASSNAME");

        if (callback != null) {
            callback.onShowLoadingView(null);
        }

        // On this short path the callback gets completion but no new onServiceConnected, so the
        // binder from the first connection is the only one it ever receives.
        if (forwardServiceConnected) {
            if (callback != null) {
                callback.onCloseLoadingView();
                callback.onEnterComplete();
            }
            return;
        }

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The steps run on the worker thread in a fixed order: install the zip, load
                    // the part named by partKey using the installed plugin's UUID, then bind.
                    InstalledPlugin installedPlugin = installPlugin(pluginZipPath, null, true);
                    loadPlugin(installedPlugin.UUID, partKey);
                    Intent pluginIntent = new Intent();
                    pluginIntent.setClassName(context.getPackageName(), className);

                    // The intent names the plugin class under the host package name.
                    // BIND_AUTO_CREATE asks for the service to be created if it is not already
                    // running.
                    boolean callSuccess = mPluginLoader.bindPluginService(pluginIntent,
                            new PluginServiceConnection() {
                                @Override
                                public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
                                    log("转发服务链接成功 onServiceConnected iBinder: " + iBinder);
                                    // The flag is set before the main-thread post, so a call that
                                    // arrives in between already takes the short path.
                                    forwardServiceConnected = true;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyEnterServiceConnected(callback, componentName, iBinder);

                                            if (callback != null) {
                                                callback.onCloseLoadingView();
                                                callback.onEnterComplete();
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onServiceDisconnected(final ComponentName componentName) {
                                    log("转发服务断开连接 onServiceDisconnected componentName: " + componentName);
                                    // Clearing the flag makes the next call install, load and bind
                                    // again.
                                    forwardServiceConnected = false;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyEnterServiceDisconnected(callback, componentName);
                                        }
                                    });
                                }
                            }, Service.BIND_AUTO_CREATE
                    );

                    // A false return is turned into a RuntimeException that names the class. It is
                    // reported through the same path as thrown errors.
                    if (!callSuccess) {
                        String message = "bind service失败 className==" + className;
                        log(message);
                        postEnterError(callback, new RuntimeException(message));
                    }
                } catch (final Throwable e) {
                    // Catches Throwable, so Errors as well as exceptions reach the callback, and
                    // the stack trace is also printed.
                    postEnterError(callback, e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Installs and loads the plugin, then binds its service. The callback learns of a successful
     * connection or of the error, on the main thread.
     */
    private void callPluginService(final Context context, Bundle extras, final EnterCallback callback) {
        final String pluginZipPath = extras.getString("pluginZipPath");
        final String partKey = extras.getString("KEY_PLUGIN_PART_KEY");
        final String className = extras.getString("KEY_ACTIVITY_CLASSNAME");

        if (callback != null) {
            callback.onShowLoadingView(null);
        }

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InstalledPlugin installedPlugin = installPlugin(pluginZipPath, null, true);
                    loadPlugin(installedPlugin.UUID, partKey);
                    Intent pluginIntent = new Intent();
                    pluginIntent.setClassName(context.getPackageName(), className);

                    boolean callSuccess = mPluginLoader.bindPluginService(pluginIntent,
                            new PluginServiceConnection() {
                                @Override
                                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                                    log("onServiceConnected iBinder: " + iBinder);
                                    if (callback != null) {
                                        // The main-thread handler is created only when there is a
                                        // callback to notify.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onCloseLoadingView();
                                                callback.onEnterComplete();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onServiceDisconnected(ComponentName componentName) {
                                    // Here a disconnection is only logged, and the callback is not
                                    // told.
                                    log("onServiceDisconnected");
                                }
                            }, Service.BIND_AUTO_CREATE
                    );

                    if (!callSuccess) {
                        // A bind failure is thrown to the catch below, which reports it.
                        throw new RuntimeException("bind service失败 className==" + className);
                    }
                } catch (Exception e) {
                    postEnterError(callback, e);
                }
            }
        });
    }

    final void log(String msg) {
    }

    /**
     * Closes the loading view and then reports the error, both on the main thread.
     */
    final void postEnterError(final EnterCallback callback, final Throwable e) {
        // With no callback there is nothing to post, so the error goes unreported.
        if (callback == null) {
            return;
        }

        // Posting keeps the order onCloseLoadingView then onEnterError, both on the main thread,
        // whatever thread the failure happened on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCloseLoadingView();
                notifyEnterError(callback, e);
            }
        });
    }

    /**
     * Uses onEnterError from IPluginEnterCallback when the callback implements it. Otherwise it
     * looks up onEnterError(Throwable) on the callback's runtime class.
     */
    final void notifyEnterError(EnterCallback callback, Throwable e) {
        if (callback == null) {
            return;
        }

        if (callback instanceof IPluginEnterCallback) {
            ((IPluginEnterCallback) callback).onEnterError(e);
            return;
        }

        try {
            // getDeclaredMethod searches only the runtime class itself, not its superclasses. If
            // the method is absent, the NoSuchMethodException is printed and the callback hears
            // nothing. setAccessible lets a non-public method be called.
            Method onEnterError = callback.getClass().getDeclaredMethod("onEnterError", Throwable.class);
            onEnterError.setAccessible(true);
            onEnterError.invoke(callback, e);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Same dispatch as notifyEnterError, here for onServiceConnected(ComponentName, IBinder).
     */
    final void notifyEnterServiceConnected(EnterCallback callback, ComponentName componentName, IBinder iBinder) {
        if (callback == null) {
            return;
        }

        if (callback instanceof IPluginEnterCallback) {
            ((IPluginEnterCallback) callback).onServiceConnected(componentName, iBinder);
            return;
        }

        try {
            Method method = callback.getClass().getDeclaredMethod("onServiceConnected", ComponentName.class, IBinder.class);
            method.setAccessible(true);
            method.invoke(callback, componentName, iBinder);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Same dispatch as notifyEnterError, here for onServiceDisconnected(ComponentName).
     */
    final void notifyEnterServiceDisconnected(EnterCallback callback, ComponentName componentName) {
        if (callback == null) {
            return;
        }

        if (callback instanceof IPluginEnterCallback) {
            ((IPluginEnterCallback)callback).onServiceDisconnected(componentName);
            return;
        }

        try {
            Method method = callback.getClass().getDeclaredMethod("onServiceDisconnected", ComponentName.class);
            method.setAccessible(true);
            method.invoke(callback, componentName);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Installs the plugin and starts one of its activities. There is no separate loadPlugin call;
     * startPluginActivity receives the installed plugin and partKey instead.
     */
    private void onStartActivity(final Context context, Bundle extras, final EnterCallback callback) {
        final String pluginZipPath = extras.getString("pluginZipPath");
        final String partKey = extras.getString("KEY_PLUGIN_PART_KEY");
        final String className = extras.getString("KEY_ACTIVITY_CLASSNAME");

        // Checked on the caller's thread, so a missing class name throws out of enter before the
        // loading view is shown.
        if (className == null) {
            throw new NullPointerException("className == null");
        }

        // Optional; when present, these extras replace the intent's extras as a whole.
        final Bundle bundle = extras.getBundle("KEY_EXTRAS");

        if (callback != null) {
            callback.onShowLoadingView(null);
        }

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //开始安装插件
                    InstalledPlugin installedPlugin = installPlugin(pluginZipPath, null, true);

                    Intent pluginIntent = new Intent();
                    pluginIntent.setClassName(context.getPackageName(), className);

                    if (bundle != null) {
                        pluginIntent.replaceExtras(bundle);
                    }

                    // A failure from the install or the start is posted as an error, and the early
                    // return below keeps completion from also being posted.
                    startPluginActivity(context, installedPlugin, partKey, pluginIntent);
                } catch (Exception e) {
                    postEnterError(callback, e);
                    return;
                }

                // Completion is posted only when startPluginActivity returned without throwing. An
                // exception is reported instead and ends the task before this point.
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCloseLoadingView();
                            callback.onEnterComplete();
                        }
                    });
                }
            }
        });
    }

    /**
     * Only installs the zip; nothing is loaded, bound or started.
     */
    private void preLoad(Context context, Bundle extras, final EnterCallback callback) {
        final String pluginZipPath = extras.getString("pluginZipPath");

        // A null or zero-length path throws on the caller's thread before the loading view is
        // shown or any work is queued.
        if (TextUtils.isEmpty(pluginZipPath)) {
            throw new NullPointerException("pluginZipPath == null");
        }

        if (callback != null) {
            callback.onShowLoadingView(null);
        }

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //开始安装插件
                    installPlugin(pluginZipPath, null, true);
                } catch (Exception e) {
                    // The return stops completion from being posted after an error.
                    postEnterError(callback, e);
                    return;
                }

                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCloseLoadingView();
                            callback.onEnterComplete();
                        }
                    });
                }
            }
        });
    }

    /**
     * 插件统一入口方法
     *
     * @param context    Android Context
     * @param fromId     整数 1000:预加载 1001: 界面跳转 1002:bindService 1003:bindService for forword service
     * @param bundle     参数
     * @param callback   回调
     */
    public void enter(Context context, long fromId, Bundle bundle, EnterCallback callback) {
        // For example, fromId 1001 with KEY_ACTIVITY_CLASSNAME set in the bundle starts a plugin
        // activity. Only 1000 to 1003 are accepted; any other value throws at once on the caller's
        // thread.
        if (fromId == 1000) {
            preLoad(context, bundle, callback);
        } else if (fromId == 1001) {
            onStartActivity(context, bundle, callback);
        } else if (fromId == 1002) {
            callPluginService(context, bundle, callback);
        } else if (fromId == 1003) {
            callPluginForwardService(context, bundle, callback);
        } else {
            throw new IllegalArgumentException("不认识的fromId==" + fromId);
        }
    }
}
