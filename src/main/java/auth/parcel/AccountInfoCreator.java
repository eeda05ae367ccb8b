/*
 * Rebuilds an AccountInfo from the safe-parcel data that AccountInfo.writeToParcel produces. It
 * reads fields by id until the end position from the object header, and keeps 0 or null for any id
 * that never appears. It then hands the values to the constructor, which may derive an account
 * from the name.
 */
package auth.parcel;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AccountInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String name = null;
        Account account = null;
        int index = 0;
        int version = 0;

        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
            case 1:
                version = SafeParcelReader.readInt(parcel, header);
                // Inside the while loop, continue starts the next pass, so it acts as a break from
                // the switch would.
                continue;
            case 2:
                index = SafeParcelReader.readInt(parcel, header);
                continue;
            case 3:
                name = SafeParcelReader.createString(parcel, header);
                continue;
            case 4:
                account = SafeParcelReader.createParcelable(parcel, header, Account.CREATOR);
                continue;
            default:
                // Other ids are skipped by the size in their header, so extra fields do not stop
                // the read.
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        return new AccountInfo(version, index, name, account);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AccountInfo[size];
    }
}
