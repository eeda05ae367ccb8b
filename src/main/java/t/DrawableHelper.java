/*
 * Forwards drawable mirroring, hotspot and tint calls directly to the platform Drawable methods.
 * Hotspot and tint calls go through the static methods of DrawableCompatBaseImpl, which make the
 * same Drawable call without any version check. wrap returns its argument unchanged.
 */
package t;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public abstract class DrawableHelper {
    abstract static class DrawableCompatBaseImpl {
        /**
         * Sets the point within the drawable that hotspot effects such as ripples originate from.
         */
        static void applyHotspot(Drawable drawable, float x, float y) {
            drawable.setHotspot(x, y);
        }

        /**
         * Limits the area the hotspot effect may draw in to the given bounds.
         */
        static void applyHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
            drawable.setHotspotBounds(left, top, right, bottom);
        }

        static void applyTint(Drawable drawable, int tint) {
            drawable.setTint(tint);
        }

        static void applyTintList(Drawable drawable, ColorStateList colorStateList) {
            drawable.setTintList(colorStateList);
        }

        static void applyTintMode(Drawable drawable, PorterDuff.Mode mode) {
            drawable.setTintMode(mode);
        }
    }

    /**
     * Reports whether the drawable flips horizontally in right-to-left layouts.
     */
    public static boolean isAutoMirrored(Drawable drawable) {
        return drawable.isAutoMirrored();
    }

    public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
        drawable.setAutoMirrored(mirrored);
    }

    public static void setHotspot(Drawable drawable, float x, float y) {
        DrawableCompatBaseImpl.applyHotspot(drawable, x, y);
    }

    public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
        DrawableCompatBaseImpl.applyHotspotBounds(drawable, left, top, right, bottom);
    }

    public static void setTint(Drawable drawable, int tint) {
        DrawableCompatBaseImpl.applyTint(drawable, tint);
    }

    public static void setTintList(Drawable drawable, ColorStateList colorStateList) {
        DrawableCompatBaseImpl.applyTintList(drawable, colorStateList);
    }

    public static void setTintMode(Drawable drawable, PorterDuff.Mode mode) {
        DrawableCompatBaseImpl.applyTintMode(drawable, mode);
    }

    /**
     * Returns the same instance, so tints set afterwards land on the original drawable rather than
     * on a copy.
     */
    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }
}
