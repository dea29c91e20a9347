/*
 * Holds a push action's type and param strings and makes them Parcelable; both are written and
 * read in the same order, type then param, and either may be null.
 */
package jp.gartador.yuzen.omiseapp.data.model.push

import android.os.Parcel
import android.os.Parcelable

data class Action(
    var type: String? = "",
    var param: String? = ""
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(type)
        out.writeString(param)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Action> {
        override fun createFromParcel(parcel: Parcel): Action {
            return Action(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<Action?> {
            return arrayOfNulls(size)
        }
    }
}
