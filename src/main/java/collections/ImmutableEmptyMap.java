package collections;

import java.util.Collections;
import java.util.Map;

/** The shared empty, read-only header map. */
public final class ImmutableEmptyMap {
    public static final Map<String, String> INSTANCE = Collections.emptyMap();

    private ImmutableEmptyMap() {
    }
}
