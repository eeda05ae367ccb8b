package auth.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Builds an Entry from a parcel. Ids 1 to 6 here must match the ids Entry writes. Any field
 * missing from the parcel keeps its default of 0, 0L or null.
 */
public final class EntryCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = D0.b_2.K(parcel);
        long time = 0L;
        int version = 0;
        int type = 0;
        int index = 0;
        String name = null;
        // Starts as null, the same as name, so a parcel without field 6 gives null data.
        String data = name;

        while(parcel.dataPosition() < end) {
            int header = D0.b_2.B(parcel);
            switch(D0.b_2.v(header)) {
            case 1:
                version = D0.b_2.D(parcel, header);
                break;
            case 2:
                time = D0.b_2.F(parcel, header);
                break;
            case 3:
                name = D0.b_2.p(parcel, header);
                break;
            case 4:
                type = D0.b_2.D(parcel, header);
                break;
            case 5:
                index = D0.b_2.D(parcel, header);
                break;
            case 6:
                data = D0.b_2.p(parcel, header);
                break;
            default:
                // Any other field id lands here, and its value is not stored.
                D0.b_2.J(parcel, header);
            }
        }

        D0.b_2.u(parcel, end);
        return new Entry(version, time, name, type, index, data);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Entry[size];
    }
}
