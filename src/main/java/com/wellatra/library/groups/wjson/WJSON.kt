/*
 * Routes all JSON writing and reading through fastjson's static JSON calls unchanged, adding only
 * Kotlin nullable types to arguments and results.
 */
package com.wellatra.library.groups.wjson

import com.alibaba.fastjson.JSON

/**
 * 项目统一的 JSON 工具，交给 fastjson 处理
 */
object WJSON {

    fun toJSONString(value: Any?): String? {
        return JSON.toJSONString(value)
    }

    fun <T> parseObject(text: String?, cls: Class<T>): T? {
        return JSON.parseObject(text, cls)
    }
}
