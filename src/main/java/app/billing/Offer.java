/*
 * Immutable value holder for one subscription offer. All three fields are final and set once by
 * the constructor, with no validation.
 */
package app.billing;

// A subscription offer: period code (month, quarter, year), discount percent and price in rubles ("299.00").
public final class Offer {
    public final String period;
    public final int discountPercent;
    public final String price;

    public Offer(String period, int discountPercent, String price) {
        this.period = period;
        this.discountPercent = discountPercent;
        this.price = price;
    }
}
