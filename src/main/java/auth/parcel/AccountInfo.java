/*
 * Carries a version, an index, a name and an Account through a Parcel in the safe-parcel format.
 * writeToParcel stores them under ids 1 to 4, the same ids AccountInfoCreator reads back before it
 * calls the constructor.
 */
package auth.parcel;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class AccountInfo extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AccountInfo> CREATOR = new AccountInfoCreator();
    final int version;

    String name;

    Account account;

    int index;

    /**
     * With a null or empty name, a null account stays null.
     */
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
        // finishObjectHeader back-fills the object's length here, and AccountInfoCreator gets that
        // as its end position from validateObjectHeader.
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.version);
        SafeParcelWriter.writeInt(dest, 2, this.index);
        SafeParcelWriter.writeString(dest, 3, this.name, false);
        SafeParcelWriter.writeParcelable(dest, 4, this.account, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, beginObjectHeader);
    }
}
