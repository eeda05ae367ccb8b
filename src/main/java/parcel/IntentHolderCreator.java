package parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public final class IntentHolderCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Fields are read until the parcel position reaches end.
        int end = D0.b_2.K(parcel);
        PendingIntent intent = null;
        while (parcel.dataPosition() < end) {
            int header = D0.b_2.B(parcel);
            // Field 1 holds the pending intent; other fields are skipped.
            if (D0.b_2.v(header) != 1) {
                D0.b_2.J(parcel, header);
                continue;
            }
            // A repeated field 1 keeps the last value read. If the field is absent, the intent
            // stays null.
            intent = (PendingIntent) D0.b_2.o(parcel, header, PendingIntent.CREATOR);
        }
        D0.b_2.u(parcel, end);
        return new IntentHolder(intent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new IntentHolder[size];
    }
}
