/*
 * Packs the arguments of a reflected method call into DubboMethodParam records and later reads
 * them back by position. calMethodParams records each parameter's name and type name, stores
 * Serializable arguments as JSON text and flags missing arguments with defaultValue. Each
 * processParam method reads one record by index. The boxed variants return null, and the Z/D/F/I/J
 * variants return false or zero, when the record is null, flagged as default, or holds null or
 * empty text.
 */
package com.wellatra.library.groups.plugin.callback

import com.wellatra.library.groups.plugin.callback.entity.DubboMethod
import com.wellatra.library.groups.plugin.callback.entity.DubboMethodParam
import com.wellatra.library.groups.wjson.WJSON

import java.io.Serializable
import java.lang.reflect.Method

object PluginDubboInvokeHelp {

    /**
     * 将代理方法的参数转换为 DubboMethodParam，可序列化的参数值以 JSON 字符串保存；
     * 没有对应实参的参数标记为 defaultValue
     */
    fun calMethodParams(proxy: Any?, method: Method, args: Array<Any?>?): Array<DubboMethodParam>? {
        // A method without parameters yields null, not an empty array.
        if (method.parameterCount > 0) {
            val params: MutableList<DubboMethodParam> = mutableListOf()
            // Starts at -1 because it is incremented before use, so the first parameter pairs with
            // args[0].
            var index: Int = -1
            method.parameters.forEach { curParam ->
                index++
                val curParamData: DubboMethodParam = DubboMethodParam().apply {
                    name = curParam.name
                    clsName = curParam.type.typeName
                }

                // Parameters past the end of args are flagged defaultValue, and so are all
                // parameters when args is null. With three parameters and two args, only the third
                // is flagged.
                if (args != null && index >= 0 && index < args.size) {
                    // Interface-typed parameters and non-Serializable values keep a null value
                    // with defaultValue false, which marks them as passed but carrying no value.
                    if (!curParam.type.isInterface) {
                        val curValue: Any? = args[index]
                        if (curValue is Serializable) {
                            try {
                                // A serialization failure is printed and leaves this value null;
                                // the remaining parameters are still converted.
                                curParamData.value = WJSON.toJSONString(curValue)
                            } catch (e: Throwable) {
                                curParamData.value = null
                                e.printStackTrace()
                            }
                        } else {
                            curParamData.value = null
                        }
                    } else {
                        curParamData.value = null
                    }
                } else {
                    curParamData.defaultValue = true
                }
                params.add(curParamData)
            }
            return params.toTypedArray()
        }
        return null
    }

    fun <T> processParamObj(dubboMethod: DubboMethod, paramIndex: Int, cls: Class<T>): T? {
        // A null params gives null here, but an index outside params throws instead of returning
        // null.
        val curParam: DubboMethodParam? = dubboMethod.params?.get(paramIndex)
        if (curParam == null) {
            return null
        }
        if (curParam.defaultValue) {
            return null
        }
        curParam.value?.let {
            if (it.isEmpty()) {
                return null
            }
            // String targets are parsed from the JSON text that calMethodParams stored. Any other
            // class is parsed from JSON too, and parse failures return null.
            return if (cls == String::class.java) {
                // This branch catches nothing, so a parse failure for a String target reaches the
                // caller.
                WJSON.parseObject(it, cls)
            } else {
                println("ddddaaaa====>" + Serializable::class.java.isAssignableFrom(cls))
                try {
                    WJSON.parseObject(it, cls)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    null
                }
            }
        }
        return null
    }

    fun processParamDouble(dubboMethod: DubboMethod, paramIndex: Int): Double? {
        val curParam: DubboMethodParam? = dubboMethod.params?.get(paramIndex)
        if (curParam == null) {
            return null
        }
        if (curParam.defaultValue) {
            return null
        }
        curParam.value?.let {
            if (it.isEmpty()) {
                return null
            }

            return it.toDoubleOrNull()
        }
        return null
    }

    fun processParamBoolean(dubboMethod: DubboMethod, paramIndex: Int): Boolean? {
        val curParam: DubboMethodParam? = dubboMethod.params?.get(paramIndex)
        if (curParam == null) {
            return null
        }
        if (curParam.defaultValue) {
            return null
        }
        curParam.value?.let {
            if (it.isEmpty()) {
                return null
            }
            // toBoolean is true only for "true" in any letter case, so "TRUE" gives true and "1"
            // or "yes" give false.
            return it.toBoolean()
        }
        return null
    }

    fun processParamInt(dubboMethod: DubboMethod, paramIndex: Int): Int? {
        val curParam: DubboMethodParam? = dubboMethod.params?.get(paramIndex)
        if (curParam == null) {
            return null
        }
        if (curParam.defaultValue) {
            return null
        }
        curParam.value?.let {
            if (it.isEmpty()) {
                return null
            }

            // Text outside the Int range, such as "3000000000", gives null, as does non-numeric
            // text.
            return it.toIntOrNull()
        }
        return null
    }

    fun processParamLong(dubboMethod: DubboMethod, paramIndex: Int): Long? {
        val curParam: DubboMethodParam? = dubboMethod.params?.get(paramIndex)
        if (curParam == null) {
            return null
        }
        if (curParam.defaultValue) {
            return null
        }
        curParam.value?.let {
            if (it.isEmpty()) {
                return null
            }
            // Non-numeric text or text outside the Long range gives null.
            return it.toLongOrNull()
        }
        return null
    }

    fun processParamFloat(dubboMethod: DubboMethod, paramIndex: Int): Float? {
        val curParam: DubboMethodParam? = dubboMethod.params?.get(paramIndex)
        if (curParam == null) {
            return null
        }
        if (curParam.defaultValue) {
            return null
        }
        curParam.value?.let {
            if (it.isEmpty()) {
                return null
            }

            // Non-numeric text gives null rather than throwing.
            return it.toFloatOrNull()
        }
        return null
    }

    /**
     * 以 Z/D/F/I/J 类型描述符命名的方法返回基本类型，参数缺失时返回 false/0
     */
    fun processParamZBoolean(dubboMethod: DubboMethod, paramIndex: Int): Boolean {
        val curParam: DubboMethodParam? = dubboMethod.params?.get(paramIndex)
        if (curParam == null) {
            return false
        }
        if (curParam.defaultValue) {
            return false
        }
        curParam.value?.let {
            if (it.isEmpty()) {
                return false
            }

            // Follows the same "true"-only rule as processParamBoolean, with false standing in for
            // null.
            return it.toBoolean()
        }
        return false
    }

    fun processParamDDouble(dubboMethod: DubboMethod, paramIndex: Int): Double {
        val curParam: DubboMethodParam? = dubboMethod.params?.get(paramIndex)
        if (curParam == null) {
            return 0.0
        }
        if (curParam.defaultValue) {
            return 0.0
        }
        curParam.value?.let {
            if (it.isEmpty()) {
                return 0.0
            }

            // Unlike processParamDouble, non-numeric text throws NumberFormatException here
            // instead of returning a default.
            return it.toDouble()
        }
        return 0.0
    }

    fun processParamFFloat(dubboMethod: DubboMethod, paramIndex: Int): Float {
        val curParam: DubboMethodParam? = dubboMethod.params?.get(paramIndex)
        if (curParam == null) {
            return 0.0f
        }
        if (curParam.defaultValue) {
            return 0.0f
        }
        curParam.value?.let {
            if (it.isEmpty()) {
                return 0.0f
            }

            // Non-numeric text throws NumberFormatException rather than returning 0.0f.
            return it.toFloat()
        }
        return 0.0f
    }

    fun processParamIInt(dubboMethod: DubboMethod, paramIndex: Int): Int {
        val curParam: DubboMethodParam? = dubboMethod.params?.get(paramIndex)
        if (curParam == null) {
            return 0
        }
        if (curParam.defaultValue) {
            return 0
        }
        curParam.value?.let {
            if (it.isEmpty()) {
                return 0
            }

            // Non-numeric or out-of-range text such as "3000000000" throws NumberFormatException
            // here; only missing or empty input gives 0.
            return it.toInt()
        }
        return 0
    }

    fun processParamJLong(dubboMethod: DubboMethod, paramIndex: Int): Long {
        val curParam: DubboMethodParam? = dubboMethod.params?.get(paramIndex)
        if (curParam == null) {
            return 0L
        }
        if (curParam.defaultValue) {
            return 0L
        }
        curParam.value?.let {
            if (it.isEmpty()) {
                return 0L
            }

            // Throws NumberFormatException for non-numeric or out-of-range text; only missing or
            // empty input gives 0L.
            return it.toLong()
        }
        return 0L
    }
}
