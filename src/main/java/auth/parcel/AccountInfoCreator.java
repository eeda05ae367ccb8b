package auth.parcel;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads what AccountInfo.writeToParcel writes, using field ids 1 to 4. Any field missing from the
 * parcel stays 0 or null.
 */
public final class AccountInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = D0.b_2.K(parcel);
        String name = null;
        Account account = null;
        int index = 0;
        int version = 0;

        while(parcel.dataPosition() < end) {
            int header = D0.b_2.B(parcel);
            switch (D0.b_2.v(header)) {
            case 1:
                version = D0.b_2.D(parcel, header);
                // Here continue and break behave the same, because nothing follows the switch
                // inside the loop.
                continue;
            case 2:
                index = D0.b_2.D(parcel, header);
                continue;
            case 3:
                name = D0.b_2.p(parcel, header);
                continue;
            case 4:
                account = (Account)D0.b_2.o(parcel, header, Account.CREATOR);
                continue;
            default:
                D0.b_2.J(parcel, header);
            }
        }

        D0.b_2.u(parcel, end);
        // The constructor turns a null account with a non-empty name into a "com.google" account.
        return new AccountInfo(version, index, name, account);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AccountInfo[size];
    }
}
