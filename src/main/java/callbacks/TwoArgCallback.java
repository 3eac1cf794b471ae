package callbacks;

/** Receives the launcher rows as (appsJson, watchNextJson); the unchanged side is null. */
public interface TwoArgCallback {
    void invoke(String first, String second);
}
