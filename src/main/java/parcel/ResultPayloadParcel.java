/*
 * Bundles an int code, an ActivityResultParcel and a StringListParcel into one parcelable object.
 * writeToParcel frames them as fields 1, 2 and 3, the layout that case 0 of ParcelCreator, used as
 * CREATOR, reads back. On the reading side either nested object is null when its field is absent.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelableBase;

import shared.SharedUtils;

public final class ResultPayloadParcel extends SafeParcelableBase {
    public static final Parcelable.Creator<ResultPayloadParcel> CREATOR = new ParcelCreator(0);

    public final int code;

    public final ActivityResultParcel result;

    public final StringListParcel payload;

    public ResultPayloadParcel(int code, ActivityResultParcel result, StringListParcel payload) {
        this.code = code;
        this.result = result;
        this.payload = payload;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerPosition = SharedUtils.beginObjectHeader(parcel, 20293);
        SharedUtils.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.code);
        SharedUtils.writeParcelable(parcel, 2, this.result, flags);
        SharedUtils.writeParcelable(parcel, 3, this.payload, flags);
        SharedUtils.finishObjectHeader(parcel, headerPosition);
    }
}
