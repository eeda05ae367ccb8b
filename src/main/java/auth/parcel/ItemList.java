/*
 * Wraps a version and a list for the safe-parcel format. It writes the version under id 1 and the
 * list as a typed list under id 2, and ItemListCreator reads that list back with Entry.CREATOR.
 */
package auth.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;

public class ItemList extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ItemList> CREATOR = new ItemListCreator();
    final int version;
    final List items;

    ItemList(int version, List items) {
        this.version = version;
        // A null list throws here, so a parcel without field 2 fails in ItemListCreator.
        this.items = Preconditions.checkNotNull(items);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.version);
        SafeParcelWriter.writeTypedList(dest, 2, this.items, false);
        SafeParcelWriter.finishObjectHeader(dest, beginObjectHeader);
    }
}
