package app.solvinix;

/**
 * Wraps an object; DnsFallbackManager.wrapPrefs wraps the preferences in it and its callers cast
 * wrapped back to the type they expect.
 */
public final class ViewBehaviorAdapter {
    public final Object wrapped;

    public ViewBehaviorAdapter(Object object) {
        this.wrapped = object;
    }
}
