package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the in-app billing helper's inventory (the helper cannot be had here): the details
 * of the items asked about, and the purchases the store reports, by SKU.
 */
public final class Inventory {
    final Map<String, OwnedItem> details = new HashMap<>();
    final Map<String, Purchase> purchases = new HashMap<>();

    public OwnedItem getOwnedItem(String sku) {
        return details.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
