/*
 * Rebuilds a ResultHolder from a safe-parcel stream, with field 1 as a nested TokenPair, field 2
 * as a string and field 3 as an int, and skips other ids until the object end.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ResultHolderCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Defaults to 0 when field 3 is missing, while the other two locals default to null.
        int intValue = 0;
        TokenPair tokenPair = null;
        String stringValue = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            // The nested ifs test ids 1, 2 and 3 in turn. For example, id 3 fails the first two
            // checks and reaches readInt, while id 4 reaches the skip.
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        SafeParcelReader.skipUnknownField(parcel, header);
                        continue;
                    }
                    intValue = SafeParcelReader.readInt(parcel, header);
                    continue;
                }
                stringValue = SafeParcelReader.createString(parcel, header);
                continue;
            }
            tokenPair = SafeParcelReader.createParcelable(parcel, header, TokenPair.CREATOR);
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor arguments follow field id order 1, 2, 3.
        return new ResultHolder(tokenPair, stringValue, intValue);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ResultHolder[size];
    }
}
