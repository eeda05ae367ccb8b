package auth.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.s_2;

import java.util.List;

/**
 * Parcelable list read back by ItemListCreator. Field ids 1 and 2 used in writeToParcel must match
 * that creator's cases.
 */
public class ItemList extends D0.a_2 {
    public static final Parcelable.Creator<ItemList> CREATOR = new ItemListCreator();
    final int version;
    final List items;

    ItemList(int version, List items) {
        this.version = version;
        this.items = (List) s_2.k(items);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int beginObjectHeader = D0.c_2.a(dest);
        D0.c_2.s(dest, 1, this.version);
        D0.c_2.G(dest, 2, this.items, false);
        D0.c_2.b(dest, beginObjectHeader);
    }
}
