/*
 * Pairs an optional title with a list of strings for passing through a Parcel. It is written as a
 * framed object and read back by ParcelCreator built with a type other than 0.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import safeparcel.SafeParcelableBase;

import shared.SharedUtils;

public final class StringListParcel extends SafeParcelableBase {
    public static final Parcelable.Creator<StringListParcel> CREATOR = new ParcelCreator(1);

    public final List strings;

    public final String title;

    public StringListParcel(String title, ArrayList strings) {
        this.strings = strings;
        this.title = title;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerPosition = SharedUtils.beginObjectHeader(parcel, 20293);
        List list = this.strings;
        // A null list writes no field 1 at all, and the reader then leaves strings null.
        if (list != null) {
            int listPosition = SharedUtils.beginObjectHeader(parcel, 1);
            parcel.writeStringList(list);
            SharedUtils.finishObjectHeader(parcel, listPosition);
        }
        SharedUtils.writeString(parcel, 2, this.title);
        SharedUtils.finishObjectHeader(parcel, headerPosition);
    }
}
