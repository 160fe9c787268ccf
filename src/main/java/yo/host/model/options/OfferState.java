package yo.host.model.options;

/**
 * Whether an offer is running. Purchases answer "unpaid" here and no offer screen exists, so none
 * ever is.
 */
public class OfferState {
    public static boolean isActive() {
        // Constant, so callers' offer branches never run.
        return false;
    }
}
