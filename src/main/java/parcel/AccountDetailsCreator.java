/*
 * Rebuilds an AccountDetails from a safe-parcel stream. validateObjectHeader gives the end
 * position of this object, and the loop then reads one field header at a time, storing each of ids
 * 1 to 9 in a local and skipping any other id. ensureAtEnd then checks that reading stopped
 * exactly at that end before the constructor receives the nine values. newArray supplies typed
 * arrays for the Parcelable runtime.
 */
package parcel;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AccountDetailsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The returned position lies just past this object's data and bounds the loop below.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Fields absent from the parcel stay null and are passed to the constructor as null.
        String field1 = null;
        String field2 = null;
        String field3 = null;
        String field4 = null;
        Uri uri = null;
        String field6 = null;
        String field7 = null;
        String field8 = null;
        N0.ExtraParcel extra = null;
        // A field id that appears twice overwrites the earlier value, because each case only
        // reassigns its local.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // Read each known field by its id; unknown fields are skipped.
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    field1 = SafeParcelReader.createString(parcel, header);
                    continue;
                case 2:
                    field2 = SafeParcelReader.createString(parcel, header);
                    continue;
                case 3:
                    field3 = SafeParcelReader.createString(parcel, header);
                    continue;
                case 4:
                    field4 = SafeParcelReader.createString(parcel, header);
                    continue;
                case 5:
                    // Field 5 is read with the platform Uri creator rather than as a string.
                    uri = SafeParcelReader.createParcelable(parcel, header, Uri.CREATOR);
                    continue;
                case 6:
                    field6 = SafeParcelReader.createString(parcel, header);
                    continue;
                case 7:
                    field7 = SafeParcelReader.createString(parcel, header);
                    continue;
                case 8:
                    field8 = SafeParcelReader.createString(parcel, header);
                    continue;
                case 9:
                    extra = SafeParcelReader.createParcelable(parcel, header, N0.ExtraParcel.CREATOR);
                    continue;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    continue;
            }
        }
        // Throws when the loop overran or fell short of end, so a bad field length is caught here
        // and not by later reads.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new AccountDetails(field1, field2, field3, field4, uri, field6, field7, field8, extra);
    }

    @Override
    public final Object[] newArray(int size) {
        // The elements start as null.
        return new AccountDetails[size];
    }
}
