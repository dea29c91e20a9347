/*
 * Carries a push notification's data between Android components as a Parcelable. It holds seven
 * nullable strings plus an optional Action and an optional Destination. writeToParcel writes the
 * strings in declared order, then each nested object behind a 0/1 presence flag. CREATOR's
 * createFromParcel reads everything back in that same sequence.
 */
package jp.gartador.yuzen.omiseapp.data.model.push

import android.os.Parcel
import android.os.Parcelable

data class PushPayloadData(
    var appId: String? = "",
    var appName: String? = "",
    var title: String? = "",
    var message: String? = "",
    var imageUrl: String? = "",
    var notificationId: String? = "",
    var userNotificationId: String? = "",
    var action: Action? = null,
    var destination: Destination? = null
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(appId)
        out.writeString(appName)
        out.writeString(title)
        out.writeString(message)
        out.writeString(imageUrl)
        out.writeString(notificationId)
        out.writeString(userNotificationId)

        // A 0 flag means absent and 1 means a nested Action follows, so the reader knows whether
        // to parse one or leave null.
        if (action == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            action?.writeToParcel(out, flags)
        }

        if (destination == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            destination?.writeToParcel(out, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are read strictly in write order, so adding or reordering a field on one side without
     * the other shifts every later value.
     */
    companion object CREATOR : Parcelable.Creator<PushPayloadData> {
        override fun createFromParcel(parcel: Parcel): PushPayloadData {
            return PushPayloadData(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else Action.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else Destination.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<PushPayloadData?> {
            return arrayOfNulls(size)
        }
    }
}
