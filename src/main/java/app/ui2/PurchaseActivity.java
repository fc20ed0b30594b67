/*
 * Shows whether Premium is owned; the buy handler first makes sure a user is stored, running
 * Google sign-in when none is, then passes that user's account to the billing service and writes
 * the outcome into the status text.
 */
package app.ui2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.tplayer.R;

import app.core.BaseActivity;
import app.core.PremiumHelper;
import app.core.UserStore;
import billing.PlayBilling;

/**
 * The Premium screen: buying goes through the billing service and needs a signed-in user.
 */
public class PurchaseActivity extends BaseActivity {

    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase);
        statusText = getView(R.id.status, TextView.class);
        statusText.setText(PremiumHelper.isPremium() ? "Premium is active" : "Not purchased");
    }

    public void buy(View view) {
        if (UserStore.getUserInfo() == null) {
            statusText.setText("Purchasing Premium version you need login first");
            // purchase runs only after sign-in succeeds and the user is saved, so its
            // getUserInfo() call finds the new user.
            GoogleSignInActivity.runOnSignIn(getActivity(), this::purchase);
        } else {
            purchase();
        }
    }

    private void purchase() {
        PlayBilling.purchase(getActivity(), PremiumHelper.PRODUCT_ID, UserStore.getUserInfo().account,
                (bought, message) -> statusText.setText(bought ? "Premium is active" : "Purchase failed: " + message));
    }

    public static void launch(Activity activity) {
        // PurchaseActivity is a BaseActivity hosted by ProxyActivity, so it is started through
        // ProxyDelegate.createIntent rather than a plain Intent.
        activity.startActivity(ProxyDelegate.createIntent(activity, PurchaseActivity.class));
    }
}
