// Stand-in for the in-app billing library (billing is not rebuilt here; every product answers unpaid).
package billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class BillingManager {
    /** Owned products; no setter on purpose: only tests may fill it, by reflection. */
    private static final Set<String> owned = new HashSet<>();

    private final BillingHandler handler;

    public BillingManager(Context context, String licenceKey, String merchantId, BillingHandler handler) {
        this.handler = handler;
        if (handler != null) handler.onInitialized();
    }

    public static boolean isServiceAvailable(Context context) { return true; }

    public boolean isPurchaseSupported() { return true; }

    /** An owned product is reported purchased; otherwise the purchase is started and stays unpaid. */
    public boolean purchase(Activity activity, String productId) {
        if (owned.contains(productId)) {
            if (handler != null) handler.onProductPurchased(productId, new PurchaseDetails(productId));
            return true;
        }
        Log.i("BillingManager", "Purchase of " + productId + " started; it stays unpaid");
        return false;
    }

    public boolean isPurchased(String productId) { return owned.contains(productId); }

    public void release() { }

    public interface BillingHandler {
        void onProductPurchased(String productId, PurchaseDetails details);
        void onPurchasesRestored();
        void onBillingError(int errorCode, Throwable error);
        void onInitialized();
    }
}
