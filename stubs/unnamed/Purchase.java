package unnamed;

/**
 * Stand-in for a purchase as the in-app billing helper reports it (the helper cannot be had here):
 * the item's SKU and its state (0 purchased).
 */
public final class Purchase {
    public final String sku;
    public final int purchaseState;

    public Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }
}
