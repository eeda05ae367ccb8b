/*
 * Robolectric unit tests of small helpers. They cover a Parcel round trip of AccountInfo,
 * including how its account is rebuilt from the name, the tag of the logger AuthFactory creates,
 * and the equality of DefaultApiOptions. DrawableHelper is checked against Recorder, a Drawable
 * that stores each value it receives so the test can read back what the helper passed on.
 */
package auth.parcel;

import android.accounts.Account;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import parcel.DefaultApiOptions;
import t.DrawableHelper;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Writes the info into a fresh Parcel and rewinds to position 0 so createFromParcel reads from
     * the start, then recycles the parcel after reading; without the rewind the read would begin
     * at the end of the written data.
     */
    private static AccountInfo roundTrip(AccountInfo info) {
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AccountInfo back = AccountInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return back;
    }

    @Test
    public void accountInfoSurvivesAParcel() {
        AccountInfo back = roundTrip(new AccountInfo(3, 7, "dev@example.org", new Account("dev", "com.example")));
        assertEquals(3, back.version);
        assertEquals(7, back.index);
        assertEquals("dev@example.org", back.name);
        assertEquals(new Account("dev", "com.example"), back.account);

        // A name without an account stands for a Google account; no name, no account.
        assertEquals(new Account("dev@example.org", "com.google"), roundTrip(new AccountInfo(1, 0, "dev@example.org", null)).account);
        assertNull(roundTrip(new AccountInfo(1, 0, "", null)).account);
    }

    @Test
    public void authLoggerAndApiOptions() {
        // The logger's tag is expected to be "Auth" whatever name is passed to create, here
        // "Sign-in".
        assertEquals("Auth", AuthFactory.create("Sign-in").getTag());

        // Two separately built DefaultApiOptions must be equal and hash alike, and must be unequal
        // to an unrelated object.
        assertEquals(new DefaultApiOptions(), new DefaultApiOptions());
        assertEquals(new DefaultApiOptions().hashCode(), new DefaultApiOptions().hashCode());
        assertNotEquals(new DefaultApiOptions(), new Object());
    }

    @Test
    public void drawableHelperForwardsToTheDrawable() {
        Recorder drawable = new Recorder();
        // wrap is expected to hand back the very same drawable, not a wrapper, so the later calls
        // reach Recorder directly.
        assertSame(drawable, DrawableHelper.wrap(drawable));

        // setTint with one color must arrive as a ColorStateList whose default color is that
        // color, since Drawable.setTint goes through setTintList, the only tint method Recorder
        // overrides.
        DrawableHelper.setTint(drawable, Color.RED);
        assertEquals(Color.RED, drawable.tint.getDefaultColor());
        ColorStateList list = ColorStateList.valueOf(Color.BLUE);
        DrawableHelper.setTintList(drawable, list);
        assertSame(list, drawable.tint);
        DrawableHelper.setTintMode(drawable, PorterDuff.Mode.MULTIPLY);
        assertEquals(PorterDuff.Mode.MULTIPLY, drawable.mode);
        DrawableHelper.setHotspot(drawable, 1.5f, 2.5f);
        // Recorder joins the float coordinates with string concatenation, so 1.5f and 2.5f read
        // back as "1.5,2.5".
        assertEquals("1.5,2.5", drawable.hotspot);
        DrawableHelper.setHotspotBounds(drawable, 1, 2, 3, 4);
        assertEquals("1,2,3,4", drawable.hotspot);
        DrawableHelper.setAutoMirrored(drawable, true);
        assertTrue(DrawableHelper.isAutoMirrored(drawable));
    }

    /** A drawable that keeps what it is told. */
    private static class Recorder extends Drawable {
        ColorStateList tint;
        PorterDuff.Mode mode;
        String hotspot;
        boolean mirrored;

        @Override
        public void setTintList(ColorStateList tint) {
            this.tint = tint;
        }

        @Override
        public void setTintMode(PorterDuff.Mode mode) {
            this.mode = mode;
        }

        @Override
        public void setHotspot(float x, float y) {
            hotspot = x + "," + y;
        }

        @Override
        public void setHotspotBounds(int left, int top, int right, int bottom) {
            hotspot = left + "," + top + "," + right + "," + bottom;
        }

        @Override
        public void setAutoMirrored(boolean mirrored) {
            this.mirrored = mirrored;
        }

        @Override
        public boolean isAutoMirrored() {
            return mirrored;
        }

        @Override
        public void draw(android.graphics.Canvas canvas) {
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.OPAQUE;
        }
    }
}
