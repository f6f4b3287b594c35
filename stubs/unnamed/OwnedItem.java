package unnamed;

/**
 * Stand-in for the in-app billing helper's item details (the helper cannot be had here): the
 * item's SKU and the price the store shows for it.
 */
public final class OwnedItem {
    public final String sku;
    public final String price;

    public OwnedItem(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }
}
