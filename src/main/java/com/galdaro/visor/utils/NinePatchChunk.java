package com.galdaro.visor.utils;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The padding read from a serialized nine-patch chunk (Bitmap.getNinePatchChunk()). */
public class NinePatchChunk {

    // Chunk layout: 4 one-byte fields (serialized flag, x-divs, y-divs, colors), two 32-bit
    // offsets, then the four 32-bit paddings left, right, top, bottom, in native byte order.
    private static final int PADDINGS_OFFSET = 12;

    public Rect mPaddings;

    public static NinePatchChunk deserialize(byte[] chunk) {
        ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
        buffer.position(PADDINGS_OFFSET);
        int left = buffer.getInt();
        int right = buffer.getInt();
        int top = buffer.getInt();
        int bottom = buffer.getInt();
        NinePatchChunk result = new NinePatchChunk();
        result.mPaddings = new Rect(left, top, right, bottom);
        return result;
    }
}
