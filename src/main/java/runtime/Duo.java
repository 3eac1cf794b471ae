package runtime;

/** A pair of values. */
public final class Duo {
    public final Object first;
    public final Object second;

    public Duo(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
