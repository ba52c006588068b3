/*
 * Blurs a bitmap in place with the RenderScript blur intrinsic and returns that same bitmap
 * object. The finally block releases the RenderScript objects that were created, even when a step
 * throws.
 */
package com.torlalor.macroon;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public final class BlurHelper {
	public static Bitmap blurBitmap(Context context, Bitmap bitmap, int radius) {
        RenderScript rs = null;
        Allocation input = null;
        Allocation output = null;
        ScriptIntrinsicBlur blurScript = null;
        try {
			rs = RenderScript.create(context);
			rs.setMessageHandler(new RenderScript.RSMessageHandler());
			input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
			// The output allocation has the same type (size and element) as the input, so the
			// blurred pixels can be copied straight back into the source bitmap.
			output = Allocation.createTyped(rs, input.getType());
			blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			blurScript.setInput(input);
			// ScriptIntrinsicBlur accepts radii above 0 and up to 25; other values make setRadius
			// throw.
			blurScript.setRadius(radius);
			blurScript.forEach(output);
			output.copyTo(bitmap);
        } finally {
            if (rs != null) {
                // From API 23 every RenderScript context in the process is released; older
                // versions destroy only this one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    RenderScript.releaseAllContexts();
                } else {
                    rs.destroy();
                }
            }
            if (input != null) {
                input.destroy();
            }
            if (output != null) {
                output.destroy();
            }
            if (blurScript != null) {
                blurScript.destroy();
            }
		}
		return bitmap;
	}
}
