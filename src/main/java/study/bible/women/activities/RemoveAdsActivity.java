package study.bible.women.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import study.bible.women.BaseActivity;
import study.bible.women.R;
import study.bible.women.billing.BillingStandIn;

/**
 * Remove ads / subscribe. The purchase goes to the billing service (here its stand-in, which
 * answers unpaid). The status comes from "isPurchased", the same preference VersesActivity and
 * ShareVerseActivity read to hide the ads.
 */
public class RemoveAdsActivity extends BaseActivity {
    private TextView statusView;
    private Button buyButton;
    private String productId;
    // Buying needs both the subscription key and the product, as the menus that open this screen
    // check too.
    private boolean billingConfigured;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ads);
        appHelper.applyWindowStyle(context, getWindow());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.remove_ads_title);
        }
        String subscriptionKey = getString(R.string.subscription_key);
        productId = getString(R.string.subscription_product);
        billingConfigured = !subscriptionKey.equals("") && !productId.equals("");
        statusView = (TextView) findViewById(R.id.remove_ads_status);
        buyButton = (Button) findViewById(R.id.remove_ads_buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics.logEvent(context, "Remove ads", "Click", "Buy");
                boolean paid = BillingStandIn.purchase(context, productId);
                analytics.logEvent(context, "Remove ads", "Purchase", paid ? "Paid" : "Not paid");
                showStatus();
            }
        });
        analytics.logScreen(this, "Remove ads");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The purchase state may have changed while this screen was in the background.
        showStatus();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void showStatus() {
        boolean purchased = prefs.getBoolean("isPurchased", false);
        statusView.setText(purchased ? R.string.remove_ads_paid : R.string.remove_ads_unpaid);
        buyButton.setVisibility(purchased ? View.GONE : View.VISIBLE);
        buyButton.setEnabled(billingConfigured);
    }
}
