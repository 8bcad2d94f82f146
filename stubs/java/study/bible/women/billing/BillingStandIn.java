/*
 * Stand-in for the store's billing service (in-app subscriptions). There is no store here, so every
 * purchase answers unpaid: purchase() returns false and never sets "isPurchased". The app reads the
 * purchase state from "isPurchased" in the BiblePreferences file (AppHelper.getPreferences), where
 * a completed store purchase would record it. Only a test may record one, through
 * setPurchasedForTest; the app never calls that.
 */
package study.bible.women.billing;

import android.content.Context;

import study.bible.women.helpers.AppHelper;

public final class BillingStandIn {

    private BillingStandIn() {
    }

    /**
     * Asks the store to buy the product. The stand-in store never completes a purchase, so the
     * answer is always unpaid (false) and the stored state stays as it was.
     */
    public static boolean purchase(Context context, String productId) {
        return false;
    }

    /** For tests only: records (or clears) a completed purchase as the store would. */
    public static void setPurchasedForTest(Context context, boolean purchased) {
        AppHelper.INSTANCE.getPreferences(context).edit().putBoolean("isPurchased", purchased).commit();
    }
}
