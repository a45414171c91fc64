// Stand-in for the store's billing service, which is not available here: nothing can be bought, so every product answers unpaid.
package fennevio.apps.rootcallblocker.billing;

import android.content.Context;
import android.widget.Toast;

/**
 * Answers what the store's billing service would: whether billing works, whether a product is
 * owned, and the outcome of a purchase. Without a store every answer is unpaid; nothing here sets
 * paid (only a helper among the tests does).
 */
public final class BillingStandIn {

    /**
     * Told the owned state after a purchase flow and whenever that state changes.
     */
    public interface PurchasesListener {
        void onPurchasesUpdated(boolean paid);
    }

    private static boolean paid = false;
    private static PurchasesListener listener;

    private BillingStandIn() {
    }

    public static boolean isBillingSupported() {
        return true;
    }

    public static boolean isPurchased(String productId) {
        return paid;
    }

    public static void setPurchasesListener(PurchasesListener purchasesListener) {
        listener = purchasesListener;
    }

    /**
     * The store's purchase screen is not here, so the flow ends at once with the product still
     * unpaid. Call it on the main thread.
     */
    public static void launchPurchaseFlow(Context context, String productId) {
        Toast.makeText(context, "The store's billing service is not available here; nothing was bought.", Toast.LENGTH_LONG).show();
        if (listener != null) {
            listener.onPurchasesUpdated(paid);
        }
    }
}
