package textkit;

import kotlin.text.StringsKt;

public final class StringChecks {
    private StringChecks() {
    }

    /** True when the text is empty or only whitespace. */
    public static boolean isBlank(String text) {
        return StringsKt.isBlank(text);
    }

    public static boolean startsWith(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }
}
