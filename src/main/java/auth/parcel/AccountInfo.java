package auth.parcel;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Parcelable record read back by AccountInfoCreator. The numbers passed in writeToParcel are field
 * ids, and they must match that creator's switch cases.
 */
public class AccountInfo extends D0.a_2 {
    public static final Parcelable.Creator<AccountInfo> CREATOR = new AccountInfoCreator();
    final int version;

    String name;

    Account account;

    int index;

    AccountInfo(int version, int index, String name, Account account) {
        this.version = version;
        this.index = index;
        this.name = name;
        // Derive a Google account from the name when none was given
        if (account == null && !TextUtils.isEmpty(name)) {
            this.account = new Account(name, "com.google");
        } else {
            this.account = account;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int beginObjectHeader = D0.c_2.a(dest);
        D0.c_2.s(dest, 1, this.version);
        D0.c_2.s(dest, 2, this.index);
        D0.c_2.C(dest, 3, this.name, false);
        D0.c_2.A(dest, 4, this.account, flags, false);
        D0.c_2.b(dest, beginObjectHeader);
    }
}
