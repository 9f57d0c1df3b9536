/*
 * Makes blurred, scaled-down ARGB_8888 copies of a bitmap. blur runs RenderScript's intrinsic blur
 * on a copy shrunk to 0.4 of each side, and on any Throwable falls back to fastBlur, a two-pass
 * Java box blur on the same kind of copy. Both get their working bitmap from scaledCopy, which
 * always returns a separate mutable ARGB_8888 bitmap.
 */
package com.zendavel.qmusic.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.qnapcomm.debugtools.DebugLog;

/**
 * Blurred copies of pictures for backgrounds. The source bitmap is left as it is.
 */
public class RenderScriptBlurImageBuilder {

    private static final float BLUR_RADIUS = 25f;
    /**
     * Radius in pixels of the scaled copy: each pixel averages up to 2 * 12 + 1 = 25 neighbours
     * along a line.
     */
    private static final int FAST_BLUR_RADIUS = 12;
    /**
     * Each side shrinks to 40%, e.g. 1000x500 becomes 400x200, so the blur works on 16% of the
     * pixels.
     */
    private static final float SCALE = 0.4f;

    /**
     * Blurs with RenderScript's blur script on a scaled-down copy; falls back to fastBlur where
     * RenderScript is not available.
     */
    public static Bitmap blur(Context context, Bitmap source) {
        // Declared outside the try so finally can destroy the context whether the blur succeeds or
        // throws.
        RenderScript renderScript = null;
        try {
            Bitmap input = scaledCopy(source);
            Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
            renderScript = RenderScript.create(context);
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            Allocation in = Allocation.createFromBitmap(renderScript, input);
            Allocation out = Allocation.createFromBitmap(renderScript, output);
            // 25 is the largest radius ScriptIntrinsicBlur accepts.
            script.setRadius(BLUR_RADIUS);
            script.setInput(in);
            script.forEach(out);
            // Without this copy back, output keeps its freshly created, all-zero pixels.
            out.copyTo(output);
            return output;
        } catch (Throwable e) {
            DebugLog.log("RenderScript blur not available: " + e);
            // The fallback starts again from the original source, not from the scaled copy made
            // above.
            return fastBlur(source);
        } finally {
            if (renderScript != null) {
                renderScript.destroy();
            }
        }
    }

    /**
     * Blurs in Java: a box blur run twice over rows and columns of a scaled-down copy.
     */
    public static Bitmap fastBlur(Bitmap source) {
        Bitmap bitmap = scaledCopy(source);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // One buffer sized for the longer side serves both rows and columns.
        int[] buffer = new int[Math.max(width, height)];
        // Running the box blur twice gives a smoother, tent-shaped falloff than one pass.
        for (int pass = 0; pass < 2; pass++) {
            for (int y = 0; y < height; y++) {
                boxBlurLine(pixels, y * width, 1, width, buffer);
            }
            for (int x = 0; x < width; x++) {
                // A column starts at x and steps by width through the row-major array.
                boxBlurLine(pixels, x, width, height, buffer);
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static Bitmap scaledCopy(Bitmap source) {
        // Math.max keeps at least one pixel: a 1-pixel side times 0.4 rounds to 0 and becomes 1.
        int width = Math.max(1, Math.round(source.getWidth() * SCALE));
        int height = Math.max(1, Math.round(source.getHeight() * SCALE));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        // createScaledBitmap may return the source itself or an immutable or non-ARGB bitmap; the
        // copy is writable by setPixels and matches the U8_4 allocation.
        if (scaled == source || scaled.getConfig() != Bitmap.Config.ARGB_8888 || !scaled.isMutable()) {
            scaled = scaled.copy(Bitmap.Config.ARGB_8888, true);
        }
        return scaled;
    }

    /**
     * Averages each pixel of one line (count pixels, step apart) with its neighbours within
     * FAST_BLUR_RADIUS, per colour channel.
     */
    private static void boxBlurLine(int[] pixels, int start, int step, int count, int[] buffer) {
        for (int i = 0; i < count; i++) {
            // Reading the line into the buffer first makes each average use unblurred values, not
            // ones already written in this pass.
            buffer[i] = pixels[start + i * step];
        }
        for (int i = 0; i < count; i++) {
            // Near the ends the window is clipped: at i = 0 it spans 0..12, so n = 13.
            int from = Math.max(0, i - FAST_BLUR_RADIUS);
            int to = Math.min(count - 1, i + FAST_BLUR_RADIUS);
            int a = 0, r = 0, g = 0, b = 0;
            for (int j = from; j <= to; j++) {
                int c = buffer[j];
                // The unsigned shift keeps alpha values above 127 from carrying the sign bit.
                a += (c >>> 24) & 0xff;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            int n = to - from + 1;
            pixels[start + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
        }
    }
}
