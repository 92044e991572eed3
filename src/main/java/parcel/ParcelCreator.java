/*
 * Rebuilds the two framed parcel types from a Parcel, choosing by the type given at construction:
 * 0 builds a ResultPayloadParcel and any other value builds a StringListParcel. Each branch
 * validates the object frame, then reads field headers until the frame end and dispatches on the
 * field id, skipping ids it does not know. It then checks that the read position landed exactly on
 * the end. A field that never appears keeps its default, and a repeated field id overwrites the
 * earlier value.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import reader.ParcelReader;

public final class ParcelCreator implements Parcelable.Creator {
    public final int type;

    public ParcelCreator(int type) {
        this.type = type;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Type 0 pairs with ResultPayloadParcel.CREATOR; StringListParcel.CREATOR passes 1, which
        // lands in default.
        switch (type) {
            case 0:
                int end = ParcelReader.validateObjectHeader(parcel);
                ActivityResultParcel result = null;
                StringListParcel payload = null;
                int code = 0;
                while (parcel.dataPosition() < end) {
                    // The header holds the field id in its low 16 bits
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        code = ParcelReader.readInt(parcel, header);
                    } else if (fieldId == 2) {
                        result = (ActivityResultParcel) ParcelReader.createParcelable(parcel, header, ActivityResultParcel.CREATOR);
                    } else if (fieldId != 3) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        payload = (StringListParcel) ParcelReader.createParcelable(parcel, header, StringListParcel.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new ResultPayloadParcel(code, result, payload);
            default:
                int listEnd = ParcelReader.validateObjectHeader(parcel);
                ArrayList<String> strings = null;
                String title = null;
                while (parcel.dataPosition() < listEnd) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        int size = ParcelReader.readSize(parcel, header);
                        int position = parcel.dataPosition();
                        // A zero-size list field reads as null. Otherwise the list is read and the
                        // position is moved to the field end computed from its size, so the next
                        // header is read from the right place.
                        if (size == 0) {
                            strings = null;
                        } else {
                            strings = parcel.createStringArrayList();
                            parcel.setDataPosition(position + size);
                        }
                    } else if (fieldId != 2) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        title = ParcelReader.createString(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, listEnd);
                return new StringListParcel(title, strings);
        }
    }

    @Override
    public final Object[] newArray(int size) {
        // Uses the same type selector as createFromParcel, so the array element type matches the
        // objects it creates.
        switch (this.type) {
            case 0:
                return new ResultPayloadParcel[size];
            default:
                return new StringListParcel[size];
        }
    }
}
