/*
 * Rebuilds an Entry from safe-parcel data: a version, a long time, a name, a type, an index and a
 * data string under ids 1 to 6. Fields are read by id until the end position from the object
 * header. Unknown ids are skipped, and ids that never appear leave 0 or null.
 */
package auth.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class EntryCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        long time = 0L;
        int version = 0;
        int type = 0;
        int index = 0;
        String name = null;
        String data = null;

        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header)) {
            case 1:
                version = SafeParcelReader.readInt(parcel, header);
                break;
            case 2:
                // Field 2 is read as a long, so the writer must store a long under that id.
                time = SafeParcelReader.readLong(parcel, header);
                break;
            case 3:
                name = SafeParcelReader.createString(parcel, header);
                break;
            case 4:
                type = SafeParcelReader.readInt(parcel, header);
                break;
            case 5:
                index = SafeParcelReader.readInt(parcel, header);
                break;
            case 6:
                data = SafeParcelReader.createString(parcel, header);
                break;
            default:
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        // The arguments follow id order, not the order in which the locals were declared.
        return new Entry(version, time, name, type, index, data);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Entry[size];
    }
}
