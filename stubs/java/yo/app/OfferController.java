// Stand-in for the offers and the purchase: there is no billing here, so nothing is offered or bought and the app stays unpaid.
package yo.app;

import rs.lib.Logger;

public class OfferController {

    public void open(boolean isUserAction) {
        Logger.log("OfferController.open(), no billing, nothing is offered");
    }

    public void purchase() {
        Logger.log("OfferController.purchase(), no billing, the app stays unpaid");
    }
}
