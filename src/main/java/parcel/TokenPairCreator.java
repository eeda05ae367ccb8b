package parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class TokenPairCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = D0.b_2.K(parcel);
        String first = null;
        String second = null;
        while (parcel.dataPosition() < end) {
            int header = D0.b_2.B(parcel);
            int fieldId = D0.b_2.v(header);
            // Field 1 fills first and field 2 fills second. Either stays null if absent, and a
            // repeated id keeps the last value.
            if (fieldId != 1) {
                if (fieldId != 2) {
                    D0.b_2.J(parcel, header);
                    continue;
                }
                second = D0.b_2.p(parcel, header);
                continue;
            }
            first = D0.b_2.p(parcel, header);
        }
        D0.b_2.u(parcel, end);
        return new TokenPair(first, second);
    }

    @Override
    public final Object[] newArray(int size) {
        return new TokenPair[size];
    }
}
