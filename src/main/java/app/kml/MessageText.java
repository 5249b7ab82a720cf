/*
 * Immutable holder for one string, rejected at construction if null and read back through
 * getText1.
 */
package app.kml;

import kotlin.jvm.internal.Intrinsics;

public final class MessageText {
    private final String text1;

    public MessageText(String mText1) {
        Intrinsics.checkNotNullParameter(mText1, "mText1");
        text1 = mText1;
    }

    public final String getText1() {
        return text1;
    }
}
