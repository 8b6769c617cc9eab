package b;

/** Stand-in for AndroidX OnBackPressedCallback (minified): d is handleOnBackPressed. */
public abstract class v_2 {
    /**
     * Fixed at construction, where the library's callback can be switched with setEnabled.
     */
    private final boolean enabled;

    public v_2(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public abstract void d();
}
