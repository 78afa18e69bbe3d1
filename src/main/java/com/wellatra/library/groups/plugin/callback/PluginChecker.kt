/*
 * Decides whether code runs as a plugin. isPlugin matches a class name against fixed markers.
 * isPluginMode probes once for the Shadow runtime class and caches the answer.
 */
package com.wellatra.library.groups.plugin.callback

object PluginChecker {

    fun isPlugin(className: String?): Boolean {
        // True only for a non-empty name containing one of the markers: "com.a.callcenter.B"
        // matches, while null or "" gives false.
        return className?.isNotEmpty() == true &&
                (className.contains("/plugin/")
                        ||
                        className.contains(".plugintest2.")
                        ||
                        className.contains("-callcenter-")
                        ||
                        className.contains("/callcenter/")
                        ||
                        className.contains(".callcenter.")
                        )
    }

    /**
     * 缓存结果
     */
    private var sPluginMode: Boolean? = null

    fun isPluginMode(): Boolean {
        if (sPluginMode == null) {
            var flag: Boolean = false
            try {
                // A null class loader returns false without caching, so the probe repeats on the
                // next call; a failed loadClass caches false.
                PluginChecker::class.java.classLoader?.apply {
                    loadClass("com.tencent.shadow.core.runtime.ShadowApplication")
                    flag = true
                } ?: return false
            } catch (e: Exception) {
                flag = false
            }
            sPluginMode = flag
        }
        return sPluginMode!!
    }
}
