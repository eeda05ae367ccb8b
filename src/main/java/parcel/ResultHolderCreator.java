package parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class ResultHolderCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = D0.b_2.K(parcel);
        // Fields missing from the parcel keep these defaults: 0, null and null.
        int intValue = 0;
        TokenPair tokenPair = null;
        String stringValue = null;
        while (parcel.dataPosition() < end) {
            int header = D0.b_2.B(parcel);
            int fieldId = D0.b_2.v(header);
            // Field 1 is the token pair, 2 the string and 3 the int. They may arrive in any order,
            // and a repeated id keeps the last value.
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        D0.b_2.J(parcel, header);
                        continue;
                    }
                    intValue = D0.b_2.D(parcel, header);
                    continue;
                }
                stringValue = D0.b_2.p(parcel, header);
                continue;
            }
            tokenPair = (TokenPair) D0.b_2.o(parcel, header, TokenPair.CREATOR);
        }
        D0.b_2.u(parcel, end);
        // Argument order here differs from field-id order: the int comes last.
        return new ResultHolder(tokenPair, stringValue, intValue);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ResultHolder[size];
    }
}
