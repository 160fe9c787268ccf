package rs.lib.locale;

import rs.lib.event.EventDispatcher;

/**
 * Tells listeners that the language changed and strings were reloaded.
 */
public class LocaleNotifier {
    public static EventDispatcher onChange = new EventDispatcher();

    public static void notifyChanged() {
        // Listeners get a null event and must not read it.
        onChange.dispatch(null);
    }
}
