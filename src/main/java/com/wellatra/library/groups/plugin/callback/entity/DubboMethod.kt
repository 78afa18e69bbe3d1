/*
 * Carries the description of a dubbo method call (interface name, method name, return type,
 * parameter count and parameter list) across an Android Parcel. The secondary constructor reads
 * the fields back in the order writeToParcel writes them.
 */
package com.wellatra.library.groups.plugin.callback.entity

import android.os.Parcel
import android.os.Parcelable

class DubboMethod constructor(
    var clsName: String? = null, // dubbo 接口全名
    var methodName: String? = null, // 方法名
    var returnType: String? = null, //返回类型
    var paramCount: Int = 0, //参数个数
    var params: Array<DubboMethodParam>? = null // 参数列表
) :
    Parcelable {
    /**
     * The read order must stay identical to writeToParcel. The params array is rebuilt through
     * DubboMethodParam's CREATOR.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.createTypedArray(DubboMethodParam)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(clsName)
        parcel.writeString(methodName)
        parcel.writeString(returnType)
        // paramCount is stored separately from params, and nothing here keeps the two equal.
        parcel.writeInt(paramCount)
        parcel.writeTypedArray(params, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DubboMethod> {
        override fun createFromParcel(parcel: Parcel): DubboMethod {
            return DubboMethod(parcel)
        }

        override fun newArray(size: Int): Array<DubboMethod?> {
            return arrayOfNulls(size)
        }
    }
}
