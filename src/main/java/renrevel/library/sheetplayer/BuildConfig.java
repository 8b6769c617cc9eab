package renrevel.library.sheetplayer;

/**
 * Build flags of the player library (a build-generated class in its own build).
 */
public final class BuildConfig {
    /** When true, the native player is given a temp directory for its logs. */
    public static final boolean ENABLELOG = false;
}
