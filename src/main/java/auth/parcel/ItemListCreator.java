package auth.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Reads what ItemList.writeToParcel writes, using ids 1 and 2. If field 2 is absent, items stays
 * null and is passed as-is to the ItemList constructor.
 */
public final class ItemListCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = D0.b_2.K(parcel);
        int version = 0;
        ArrayList items = null;

        while(parcel.dataPosition() < end) {
            int header = D0.b_2.B(parcel);
            switch (D0.b_2.v(header)) {
            case 1:
                version = D0.b_2.D(parcel, header);
                break;
            case 2:
                // The elements are built by Entry.CREATOR, so the list holds Entry objects.
                items = D0.b_2.t(parcel, header, Entry.CREATOR);
                break;
            default:
                D0.b_2.J(parcel, header);
            }
        }

        D0.b_2.u(parcel, end);
        return new ItemList(version, items);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ItemList[size];
    }
}
