/*
 * Draws a fixed 576x1024 launch artwork scaled to the view and places the logo layout, progress
 * bar, action button and any further children over fixed regions of that art. Every measure and
 * layout pass first calls computeScale, which sets the shared scale, offsets and fit mode. mapRect
 * and mapFullWidthRect turn art rectangles into view pixels from that state, and onDraw reads the
 * same state, so children stay aligned with the picture. In width-fit mode the art is split at art
 * row 716 and its lower part is pushed down to the bottom edge, with a stretched strip filling the
 * gap.
 */
package app.shell;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import online.syvero.games.russia.MainActivity;
import online.syvero.games.russia.R;

/**
 * Launch screen that paints the launch_art bitmap scaled to the view and places the logo,
 * progress bar, button and any other child over fixed regions of the 576x1024 artwork.
 */
public final class LaunchArtLayout extends FrameLayout {

    /**
     * Filtering and dithering smooth the bitmap when onDraw scales it up or down.
     */
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG
            | Paint.ANTI_ALIAS_FLAG);

    /**
     * Stays null when decoding failed; onDraw then paints nothing over the background colour.
     */
    public Bitmap artBitmap;

    /**
     * Source and destination rectangles are reused by every drawBitmap call in onDraw, so drawing
     * allocates nothing per frame.
     */
    public final Rect srcRect = new Rect();

    public final RectF dstRect = new RectF();

    /**
     * Written by computeScale and read by the mapping methods and onDraw; it is view pixels per
     * art unit.
     */
    public float scale = 1f;

    public float offsetX = 0f;

    /**
     * Nonzero only in width-fit mode: how far the lower part of the art, and the children placed
     * over it, is pushed down.
     */
    public float offsetY = 0f;

    /**
     * True when the art is scaled to the view width, false when it is scaled to the height and
     * centred.
     */
    public boolean fitWidth = true;

    /**
     * These three are assigned from outside; any may stay null, and then measureView and
     * layoutView skip it.
     */
    public LinearLayout logoLayout;

    public ProgressBar progressBar;

    public Button actionButton;

    public LaunchArtLayout(MainActivity activity) {
        super(activity);
        // A ViewGroup skips onDraw by default, so without this call the artwork would never be
        // painted.
        setWillNotDraw(false);
        setBackgroundColor(0xFF031B2B);

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Keeps the bitmap at its stored pixel size whatever the screen density, so onDraw can
            // derive the split row from the bitmap width alone.
            opts.inScaled = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            artBitmap = BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.launch_art, opts);
        } catch (Throwable t) {
            // Throwable is caught, so any decode failure, including running out of memory, leaves
            // the view without art.
            artBitmap = null;
        }
    }

    /**
     * Fits the 576x1024 artwork: by width when the view is tall enough (the extra height goes
     * below the art's top part), otherwise by height, centred horizontally.
     */
    public final void computeScale(int w, int h) {
        // Example: a 1080x2400 view gives scaleX 1.875 and adjHeight 1920; 2400 is at least
        // 1881.6, so width fit with offsetY 480. For 1080x1800, 1800 is below 1881.6, so height
        // fit with scale about 1.758, art width about 1012.5 and offsetX about 33.75.
        float scaleX = w / 576f;
        float adjHeight = 1024f * scaleX;
        // The 0.98 tolerance accepts views up to 2% shorter than the scaled art. offsetY then goes
        // slightly negative: h 1900 against adjHeight 1920 gives -20, and the lower part is drawn
        // 20 px higher, overlapping the top part.
        if (h >= adjHeight * 0.98f) {
            this.scale = scaleX;
            this.offsetX = 0f;
            this.offsetY = h - adjHeight;
            this.fitWidth = true;
        } else {
            this.scale = h / 1024f;
            this.offsetX = (w - 576f * this.scale) / 2f;
            this.offsetY = 0f;
            this.fitWidth = false;
        }
    }

    /** Maps art coordinates to view pixels without the vertical offset. */
    public final int[] mapFullWidthRect(float[] b) {
        // Used for the title region, which lies above the split at art y 716. onDraw never shifts
        // the top part, so adding offsetY here would detach the logo from the picture.
        return new int[]{
                Math.round(b[0] * scale + offsetX),
                Math.round(b[1] * scale),
                Math.round(b[2] * scale + offsetX),
                Math.round(b[3] * scale)
        };
    }

    /** Maps art coordinates to view pixels including the vertical offset. */
    public final int[] mapRect(float[] b) {
        // Used for regions below the split, which onDraw draws shifted down by offsetY.
        return new int[]{
                Math.round(b[0] * scale + offsetX),
                Math.round(b[1] * scale + offsetY),
                Math.round(b[2] * scale + offsetX),
                Math.round(b[3] * scale + offsetY)
        };
    }

    // Regions in 576x1024 art coordinates: left, top, right, bottom.
    public static final float[] titleBounds = {70f, 494f, 506f, 682f};
    /**
     * The progress, button and child regions all start below art y 716, so they are mapped with
     * mapRect.
     */
    public static final float[] progressBounds = {95f, 751f, 478f, 771f};
    public static final float[] buttonBounds = {118f, 786f, 458f, 834f};
    /**
     * Every extra child gets this same rectangle, so several extra children overlap one another.
     */
    public static final float[] childBounds = {228f, 834f, 348f, 862f};

    public static void measureView(View v, int[] bounds) {
        if (v == null || v.getVisibility() == View.GONE) return;
        // Math.max(1, ...) keeps each exact size at least one pixel, even when a mapped rectangle
        // rounds to zero width or height.
        v.measure(MeasureSpec.makeMeasureSpec(Math.max(1, bounds[2] - bounds[0]), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, bounds[3] - bounds[1]), MeasureSpec.EXACTLY));
    }

    public static void layoutView(View v, int[] bounds) {
        if (v == null || v.getVisibility() == View.GONE) return;
        v.layout(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken whatever the mode, so the view always fills the space it is
        // offered.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        // This must run before the mapping calls below, because they read the scale and offsets it
        // sets.
        computeScale(w, h);

        measureView(logoLayout, mapFullWidthRect(titleBounds));
        measureView(progressBar, mapRect(progressBounds));
        measureView(actionButton, mapRect(buttonBounds));
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            // Any child other than the three named views counts as an extra child and goes into
            // childBounds.
            if (c != logoLayout && c != progressBar && c != actionButton && c.getVisibility() != GONE) {
                measureView(c, mapRect(childBounds));
            }
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Recomputed from the final bounds, which can differ from the sizes seen in onMeasure.
        computeScale(right - left, bottom - top);
        layoutView(logoLayout, mapFullWidthRect(titleBounds));
        layoutView(progressBar, mapRect(progressBounds));
        layoutView(actionButton, mapRect(buttonBounds));
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            // GONE children are not filtered here because layoutView already skips them.
            if (c != logoLayout && c != progressBar && c != actionButton) {
                layoutView(c, mapRect(childBounds));
            }
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A recycled bitmap can't be drawn, so it is treated like a missing one.
        if (artBitmap == null || artBitmap.isRecycled()) return;

        int bw = artBitmap.getWidth();
        int bh = artBitmap.getHeight();
        // Bitmap row matching art y = 716, where the art is split.
        int splitRow = Math.round(716f * (bw / 576f));

        float artLeft = this.offsetX;
        float artRight = this.offsetX + 576f * this.scale;

        if (this.fitWidth) {
            // The top part fills view rows 0 to 716*scale and the lower part starts offsetY
            // further down. With scale 1.875 and offsetY 480, the top ends at 1342.5 and the lower
            // part starts at 1822.5.
            float dstTop = 716f * this.scale;
            float dstBottom = dstTop + this.offsetY;

            // Fill the gap between the top part and the shifted-down bottom part with the split row.
            if (dstBottom > dstTop) {
                srcRect.set(0, splitRow, bw, splitRow + 1);
                // The strip reaches one pixel above and below the gap, so no seam shows after
                // rounding at either edge.
                dstRect.set(artLeft, dstTop - 1f, artRight, dstBottom + 1f);
                canvas.drawBitmap(artBitmap, srcRect, dstRect, paint);
            }

            srcRect.set(0, 0, bw, splitRow);
            dstRect.set(artLeft, 0f, artRight, dstTop);
            canvas.drawBitmap(artBitmap, srcRect, dstRect, paint);

            srcRect.set(0, splitRow, bw, bh);
            // The lower part ends at offsetY + 1024*scale, which equals the view height whenever
            // width fit was chosen.
            dstRect.set(artLeft, dstBottom, artRight, this.offsetY + 1024f * this.scale);
            canvas.drawBitmap(artBitmap, srcRect, dstRect, paint);
        } else {
            // In height fit the whole bitmap is drawn in one piece, centred horizontally by
            // offsetX.
            srcRect.set(0, 0, bw, bh);
            dstRect.set(artLeft, 0f, artRight, 1024f * this.scale);
            canvas.drawBitmap(artBitmap, srcRect, dstRect, paint);
        }
    }
}
