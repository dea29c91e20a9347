/*
 * Parcelable holder for a navigation target: the boolean is written as an int, 1 for true and 0
 * otherwise, followed by the coupon and news IDs.
 */
package jp.gartador.yuzen.omiseapp.data.model.push

import android.os.Parcel
import android.os.Parcelable

// 画面遷移先
data class Destination(
    // お知らせ画面
    var isMessage: Boolean = false,
    // クーポン詳細画面
    var userCouponId: String? = "",
    //お知らせ詳細画面
    var userNewsId: String? = ""
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (isMessage) 1 else 0)
        out.writeString(userCouponId)
        out.writeString(userNewsId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Destination> {
        override fun createFromParcel(parcel: Parcel): Destination {
            // Fields are read back in write order; any nonzero int restores isMessage as true, and
            // a null string stays null.
            return Destination(parcel.readInt() != 0, parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<Destination?> {
            return arrayOfNulls(size)
        }
    }
}
