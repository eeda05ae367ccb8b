package t;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Every method forwards straight to Drawable with no API-level check. Hotspot and tint calls
 * therefore need API 21 or later.
 */
public abstract class DrawableHelper {
    abstract static class DrawableCompatBaseImpl {
        static void applyHotspot(Drawable drawable, float f, float f2) {
            drawable.setHotspot(f, f2);
        }

        static void applyHotspotBounds(Drawable drawable, int i, int i2, int i3, int i4) {
            drawable.setHotspotBounds(i, i2, i3, i4);
        }

        static void applyTint(Drawable drawable, int i) {
            drawable.setTint(i);
        }

        static void applyTintList(Drawable drawable, ColorStateList colorStateList) {
            drawable.setTintList(colorStateList);
        }

        static void applyTintMode(Drawable drawable, PorterDuff.Mode mode) {
            drawable.setTintMode(mode);
        }
    }

    public static boolean isAutoMirrored(Drawable drawable) {
        return drawable.isAutoMirrored();
    }

    public static void setAutoMirrored(Drawable drawable, boolean z) {
        drawable.setAutoMirrored(z);
    }

    public static void setHotspot(Drawable drawable, float f, float f2) {
        DrawableCompatBaseImpl.applyHotspot(drawable, f, f2);
    }

    public static void setHotspotBounds(Drawable drawable, int i, int i2, int i3, int i4) {
        DrawableCompatBaseImpl.applyHotspotBounds(drawable, i, i2, i3, i4);
    }

    public static void setTint(Drawable drawable, int i) {
        DrawableCompatBaseImpl.applyTint(drawable, i);
    }

    public static void setTintList(Drawable drawable, ColorStateList colorStateList) {
        DrawableCompatBaseImpl.applyTintList(drawable, colorStateList);
    }

    public static void setTintMode(Drawable drawable, PorterDuff.Mode mode) {
        DrawableCompatBaseImpl.applyTintMode(drawable, mode);
    }

    /**
     * Returns the same instance unchanged, so later tint calls change the caller's own drawable,
     * not a copy.
     */
    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }
}
