/*
 * Holds one dubbo method parameter: its name, type, value, and whether it is a default value. It
 * uses the same Parcel round trip as DubboMethod, which nests an array of these.
 */
package com.wellatra.library.groups.plugin.callback.entity

import android.os.Parcel
import android.os.Parcelable

class DubboMethodParam constructor(
    var name: String? = null, // 参数名称
    var clsName: String? = null, // 参数类型，包名 + 类名
    var value: String? = null, // 参数值
    var defaultValue: Boolean = false // 是否是默认参数值
) :
    Parcelable {
    /**
     * Reads back the byte written for defaultValue: any nonzero byte gives true, and 0 gives
     * false.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(clsName)
        parcel.writeString(value)
        // A Boolean is stored as one byte, 1 or 0, matching the read in the secondary constructor.
        parcel.writeByte(if (defaultValue) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<DubboMethodParam> {
        override fun createFromParcel(parcel: Parcel): DubboMethodParam {
            return DubboMethodParam(parcel)
        }

        override fun newArray(size: Int): Array<DubboMethodParam?> {
            return arrayOfNulls(size)
        }
    }
}
