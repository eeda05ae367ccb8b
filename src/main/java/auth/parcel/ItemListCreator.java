/*
 * Rebuilds an ItemList from safe-parcel data. It reads the version from id 1 and builds the list
 * from id 2 with Entry.CREATOR, and it skips other ids.
 */
package auth.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class ItemListCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        // Stays null when id 2 is absent, and ItemList's constructor then throws on it.
        ArrayList items = null;

        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
            case 1:
                version = SafeParcelReader.readInt(parcel, header);
                break;
            case 2:
                items = SafeParcelReader.createTypedList(parcel, header, Entry.CREATOR);
                break;
            default:
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        // ensureAtEnd throws if reading did not stop exactly at the end position from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ItemList(version, items);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ItemList[size];
    }
}
