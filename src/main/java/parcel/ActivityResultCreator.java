/*
 * Rebuilds an ActivityResultParcel by reading id-tagged fields until the end offset returned by
 * validateObjectHeader. Fields may arrive in any order. Absent fields keep 0 or null, and unknown
 * ids are skipped rather than failing the read.
 */
package parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import reader.ParcelReader;

/**
 * Reads ActivityResultParcel: field 1 request code, 2 result code, 3 the intent.
 */
public final class ActivityResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        int requestCode = 0;
        int resultCode = 0;
        Intent intent = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // Casting to char keeps the low 16 bits of the header as the field id, while the whole
            // header is still passed to every ParcelReader call.
            char fieldId = (char) header;
            if (fieldId == 1) {
                requestCode = ParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                resultCode = ParcelReader.readInt(parcel, header);
            } else if (fieldId == 3) {
                intent = (Intent) ParcelReader.createParcelable(parcel, header, Intent.CREATOR);
            } else {
                ParcelReader.skipUnknownField(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new ActivityResultParcel(requestCode, resultCode, intent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ActivityResultParcel[size];
    }
}
