/*
 * Carries an activity result, its request code, result code and Intent, across a Parcel as one
 * framed object. writeToParcel opens the frame, writes the two ints as fields 1 and 2 and the
 * Intent as field 3, then closes the frame. CREATOR reads it back, and ResultPayloadParcel nests
 * it as its own field 2.
 */
package parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelableBase;

import shared.SharedUtils;

public final class ActivityResultParcel extends SafeParcelableBase {
    public static final Parcelable.Creator<ActivityResultParcel> CREATOR = new ActivityResultCreator();

    public final int requestCode;

    public final int resultCode;

    public final Intent intent;

    public ActivityResultParcel(int requestCode, int resultCode, Intent intent) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.intent = intent;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerPosition = SharedUtils.beginObjectHeader(parcel, 20293);
        SharedUtils.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.requestCode);
        SharedUtils.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.resultCode);
        SharedUtils.writeParcelable(parcel, 3, this.intent, flags);
        SharedUtils.finishObjectHeader(parcel, headerPosition);
    }
}
