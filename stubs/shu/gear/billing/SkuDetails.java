package shu.gear.billing;

/**
 * Stand-in for SkuDetails of the Google Play In-app Billing helper (Play Billing sample code):
 * a product's store listing, here only its formatted price.
 */
public class SkuDetails {
    private final String price;

    public SkuDetails(String price) {
        this.price = price;
    }

    /**
     * @return the formatted price, e.g. "$1.99"
     */
    public String getPrice() {
        return price;
    }
}
