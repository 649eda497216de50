/*
 * Immutable invoice record; callers compare status and productId as strings, and expiresAt is a
 * primitive long, so unlike paymentUrl it has no null case.
 */
package app.billing;

// An invoice: payment id, status (active, paid, expired), amount in rubles, pay URL (only while
// active), the new expiry it grants, offer code, provider code and product code.
public final class Invoice {
    public final String id;
    public final String status;
    public final String amount;
    public final String paymentUrl;
    public final long expiresAt;
    public final String period;
    public final String provider;
    public final String productId;

    public Invoice(String id, String status, String amount, String paymentUrl, long expiresAt, String period, String provider, String productId) {
        this.id = id;
        this.status = status;
        this.amount = amount;
        this.paymentUrl = paymentUrl;
        this.expiresAt = expiresAt;
        this.period = period;
        this.provider = provider;
        this.productId = productId;
    }
}
