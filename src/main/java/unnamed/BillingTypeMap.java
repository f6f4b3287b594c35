/*
 * Maps each PromoType value, at index type minus 1, to the case number that getPromoText switches
 * on. The array length follows PromoType.getValues(), so every type has a slot. TYPE_9 is never
 * assigned, so its entry stays 0 and gets no text. Each NoSuchFieldError is caught and ignored,
 * which leaves that entry at 0.
 */
package unnamed;

final class BillingTypeMap {
    static final int[] switchMap = new int[BillingManager.Promotions.PromoType.getValues().length];

    static {
        try {
            switchMap[BillingManager.Promotions.PromoType.TYPE_1 - 1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMap[BillingManager.Promotions.PromoType.TYPE_2 - 1] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            switchMap[BillingManager.Promotions.PromoType.TYPE_3 - 1] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            // TYPE_7 maps to case 4 and TYPE_4 to case 5, so case numbers do not follow type
            // numbers.
            switchMap[BillingManager.Promotions.PromoType.TYPE_7 - 1] = 4;
        } catch (NoSuchFieldError e4) {
        }
        try {
            switchMap[BillingManager.Promotions.PromoType.TYPE_4 - 1] = 5;
        } catch (NoSuchFieldError e5) {
        }
        try {
            switchMap[BillingManager.Promotions.PromoType.TYPE_5 - 1] = 6;
        } catch (NoSuchFieldError e6) {
        }
        try {
            switchMap[BillingManager.Promotions.PromoType.TYPE_6 - 1] = 7;
        } catch (NoSuchFieldError e7) {
        }
        try {
            switchMap[BillingManager.Promotions.PromoType.TYPE_8 - 1] = 8;
        } catch (NoSuchFieldError e8) {
        }
    }
}
