// Stand-in for the unserved GL video-filter library: its filter list, each filter as a colour matrix (thumbnail, preview) and an ffmpeg video filter (export).
package com.daasuu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

public enum FilterType {
    NORMAL("Normal", null, null),
    GREY("Grey", new float[]{
            0.213f, 0.715f, 0.072f, 0, 0,
            0.213f, 0.715f, 0.072f, 0, 0,
            0.213f, 0.715f, 0.072f, 0, 0,
            0, 0, 0, 1, 0}, "hue=s=0"),
    SEPIA("Sepia", new float[]{
            0.393f, 0.769f, 0.189f, 0, 0,
            0.349f, 0.686f, 0.168f, 0, 0,
            0.272f, 0.534f, 0.131f, 0, 0,
            0, 0, 0, 1, 0}, "colorchannelmixer=.393:.769:.189:0:.349:.686:.168:0:.272:.534:.131"),
    INVERT("Invert", new float[]{
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0}, "negate");

    private final String title;
    private final float[] matrix;
    private final String videoFilter;

    FilterType(String title, float[] matrix, String videoFilter) {
        this.title = title;
        this.matrix = matrix;
        this.videoFilter = videoFilter;
    }

    /** All filters, the plain one first. */
    public static List<FilterType> createFilterList() {
        return Arrays.asList(values());
    }

    /** The filter's name. */
    public String getTitle() {
        return title;
    }

    /** The thumbnail's recolouring, null for the plain filter. */
    public static Transformation<Bitmap> createThumbnailTransformation(FilterType filter, Context context) {
        return filter.matrix == null ? null : new Recolour(filter);
    }

    /** The preview filter for the player view, null for the plain filter. */
    public static ColorMatrix createPreviewFilter(FilterType filter, Context context) {
        return filter.matrix == null ? null : new ColorMatrix(filter.matrix);
    }

    /** The composer's filter: an ffmpeg video filter, null for the plain filter. */
    public static String createComposerFilter(Context context, FilterType filter, boolean export) {
        return filter.videoFilter;
    }

    private static class Recolour extends BitmapTransformation {
        private final FilterType filter;

        Recolour(FilterType filter) {
            this.filter = filter;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
            Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(filter.matrix));
            new Canvas(result).drawBitmap(source, 0, 0, paint);
            return result;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(("com.daasuu.FilterType." + filter.name()).getBytes(CHARSET));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Recolour && ((Recolour) o).filter == filter;
        }

        @Override
        public int hashCode() {
            return ("com.daasuu.FilterType." + filter.name()).hashCode();
        }
    }
}
