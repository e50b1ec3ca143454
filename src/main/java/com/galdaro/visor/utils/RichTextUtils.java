/*
 * Rewrites styled text by swapping one kind of character span for another through a converter the
 * caller supplies.
 */
package com.galdaro.visor.utils;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public class RichTextUtils {

    /**
     * Called once for each span of the source type, in the order getSpans returns them.
     */
    public interface SpanConverter<A extends CharacterStyle, B extends CharacterStyle> {
        B convert(A span);
    }

    /** A copy of original where each span of sourceType is replaced by its converted span, same range and flags. */
    public static <A extends CharacterStyle, B extends CharacterStyle> Spannable replaceAll(Spanned original,
            Class<A> sourceType, SpanConverter<A, B> converter) {
        // Spans are read from and set on this copy, so original keeps its own spans.
        SpannableStringBuilder result = new SpannableStringBuilder(original);
        for (A span : result.getSpans(0, result.length(), sourceType)) {
            int start = result.getSpanStart(span);
            int end = result.getSpanEnd(span);
            int flags = result.getSpanFlags(span);
            result.removeSpan(span);
            result.setSpan(converter.convert(span), start, end, flags);
        }
        return result;
    }
}
