package com.wellatra.library.groups.plugin.callback

import android.content.ComponentName
import android.os.IBinder

import com.tencent.shadow.dynamic.host.EnterCallback

/**
 * 插件版本服务等初始化回调，对应原生 Service 等生命周期的回调
 */
interface IPluginEnterCallback : EnterCallback {

    /**
     * 插件服务是否成功启动
     */
    fun onServiceConnected(name: ComponentName?, service: IBinder?) {}

    /**
     * 启动服务报错回调
     */
    fun onEnterError(e: Throwable) {}

    /**
     * 插件服务 Disconnected 回调
     */
    fun onServiceDisconnected(name: ComponentName?) {}
}
