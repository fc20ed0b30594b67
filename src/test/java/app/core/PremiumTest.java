/*
 * Robolectric tests that drive sign-in, purchase and the premium-gated settings against a local
 * back-end that is started for each test. setUp starts AppBackend with a fixed config and
 * credentials, publishes its URL in the tplayer.api.url system property, clears the test purchase
 * flag for the premium product and registers one device account. tearDown stops the back-end and
 * undoes the property and the flag, so no state carries into the next test. Screens are
 * ProxyDelegate classes hosted in ProxyActivity. Sign-in is finished by building the sign-in
 * activity the host started, picking the account and handing its result back to the host.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static app.ui.MusicKit.idleUntil;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.tplayer.PlayerApplication;
import com.jalriro.tplayer.R;
import com.jalriro.tplayer.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import app.media.SettingsActivity;
import app.ui2.GoogleSignInActivity;
import app.ui2.PurchaseActivity;
import backend.AppBackend;
import billing.PlayBilling;
import storage.AppPreferences;
import storage.SessionHelper;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Shared application context, used for the account manager, permission grants and building
     * screen intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The exact object the config test expects to find stored; the check compares parsed JSON, so
     * key order and spacing in the stored text do not matter.
     */
    private final JSONObject config = JSON.parseObject("{\"notice\":\"Welcome\",\"minVersion\":3}");

    @Before
    public void setUp() throws Exception {
        // The URL returned by start must be in place before any screen opens, because the app
        // reads its API base from this property.
        System.setProperty("tplayer.api.url", AppBackend.start(config, "subuser", "subpass"));
        // Every test starts unpaid; premiumGatesOpenWhenPaid is the only test that sets the flag
        // to true.
        PlayBilling.setPurchasedForTest(PremiumHelper.PRODUCT_ID, false);
        Bundle data = new Bundle();
        data.putString("name", "Ann Lee");
        // The "name" extra and the account name are the two values the sign-in flow later shows in
        // Settings.
        AccountManager.get(app).addAccountExplicitly(new Account("ann@example.com", "com.google"), null, data);
    }

    @After
    public void tearDown() {
        AppBackend.stop();
        System.clearProperty("tplayer.api.url");
        PlayBilling.setPurchasedForTest(PremiumHelper.PRODUCT_ID, false);
    }

    @Test
    public void startFetchesAndStoresAppConfig() {
        // Both media read permissions are granted before setup, so MainActivity is created with
        // them already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The config is fetched off the test thread, so the test waits until the Global_Config key
        // has a value before comparing it.
        idleUntil(() -> KeyValueUtil.getString("Global_Config", null) != null);
        assertEquals(config, JSON.parseObject(KeyValueUtil.getString("Global_Config", null)));
        // Runs the activity through to destroy so it does not outlive the test.
        main.pause().stop().destroy();
    }

    @Test
    public void signInStoresUserAndSigningInAgainChecksSession() throws Exception {
        // Clicking signin starts the sign-in screen for a result, which completeSignIn then
        // consumes.
        ActivityController<ProxyActivity> settings = open(SettingsActivity.class);
        settings.get().findViewById(R.id.signin).performClick();
        completeSignIn(settings.get());
        // The pause/resume cycle makes the screen show the user that sign-in just stored.
        settings.pause().resume();
        assertEquals("Ann Lee", text(settings.get(), R.id.name));
        assertEquals("ann@example.com", text(settings.get(), R.id.account));
        // The session id is kept so later steps can tell a kept session from a new one.
        String sid = UserStore.getUserInfo().sid;

        // A live session passes the check: the user stays, no new sign-in.
        settings.get().findViewById(R.id.signin).performClick();
        // A kept session changes nothing visible, so there is no condition to wait on; the main
        // looper is run for 300 ms instead.
        idleFor(300);
        assertEquals(sid, UserStore.getUserInfo().sid);
        // Null means that no sign-in screen was started for a result.
        assertNull(shadowOf(settings.get()).getNextStartedActivityForResult());

        // The back-end restarted and forgot the session: the user is cleared and signs in again.
        System.setProperty("tplayer.api.url", AppBackend.start(config, "subuser", "subpass"));
        // The new back-end has no record of the stored session, so this check fails.
        settings.get().findViewById(R.id.signin).performClick();
        // Waits until the user is cleared; completeSignIn then consumes the sign-in screen started
        // after the failed check.
        idleUntil(() -> UserStore.getUserInfo() == null);
        completeSignIn(settings.get());
        // A different sid shows that a new session was created rather than the old one kept.
        assertFalse(sid.equals(UserStore.getUserInfo().sid));
    }

    @Test
    public void purchaseNeedsSignInAndStaysUnpaid() {
        ActivityController<ProxyActivity> purchase = open(PurchaseActivity.class);
        // Initial status shown for an unpaid product.
        assertEquals("Not purchased", text(purchase.get(), R.id.status));
        purchase.get().findViewById(R.id.buy).performClick();
        // Without a signed-in user, buy shows this prompt and starts the sign-in screen that the
        // next call completes.
        assertEquals("Purchasing Premium version you need login first", text(purchase.get(), R.id.status));
        completeSignIn(purchase.get());
        // The purchase outcome arrives asynchronously, so the test waits for the failure prefix
        // before checking the full message.
        idleUntil(() -> text(purchase.get(), R.id.status).startsWith("Purchase failed"));
        assertEquals("Purchase failed: Google Play billing is not available on this device", text(purchase.get(), R.id.status));
        // A failed purchase must leave the premium check false.
        assertFalse(PremiumHelper.isPremium());
    }

    @Test
    public void premiumGatesRefuseUnpaidUser() {
        // With the paid flag cleared, the default night mode is MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        ActivityController<ProxyActivity> settings = open(SettingsActivity.class);
        // An unpaid user gets no change stored; the toggle starts the purchase screen instead.
        assertFalse(backgroundPlayStored(settings.get()));
        // ProxyActivity intents name their delegate class in the "proxyClass" extra.
        assertEquals(PurchaseActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getStringExtra("proxyClass"));
    }

    @Test
    public void premiumGatesOpenWhenPaid() {
        PlayBilling.setPurchasedForTest(PremiumHelper.PRODUCT_ID, true);
        // Settings are applied again after marking the product paid; with the paid flag set, night
        // mode follows the system.
        SessionHelper.applySettings(PlayerApplication.fromContext(app), true);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        ActivityController<ProxyActivity> settings = open(SettingsActivity.class);
        assertTrue(backgroundPlayStored(settings.get()));
        // A paid user is not sent to the purchase screen.
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
    }

    private ActivityController<ProxyActivity> open(Class<? extends ProxyDelegate> screen) {
        // setup runs the hosting activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(ProxyActivity.class, ProxyDelegate.createIntent(app, screen)).setup();
    }

    /** Picks the account in the sign-in screen the host started and hands its result back. */
    private void completeSignIn(Activity host) {
        // Precondition: the host has just started an activity for a result; if it has not, started
        // is null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(GoogleSignInActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity signIn = Robolectric.buildActivity(GoogleSignInActivity.class, started.intent).setup().get();
        // The sign-in screen shows a chooser dialog; item 0 is the one account registered in
        // setUp.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idleUntil(signIn::isFinishing);
        // The sign-in activity's result code and intent are delivered to the host as if it had
        // returned.
        shadowOf(host).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // With 0 ms, idleFor still runs one idle pass, so the host handles the result before the
        // caller continues.
        idleFor(0);
    }

    /** Switches background play on in Settings and reports what was stored. */
    private boolean backgroundPlayStored(Activity settings) {
        View toggle = settings.findViewById(R.id.backgroundPlaying);
        toggle.performClick();
        idleFor(0);
        // Reads the stored preference rather than the toggle's state, so the check reflects what
        // was persisted.
        return AppPreferences.isBackgroundPlaying(settings);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Repeats idle passes until the given wall-clock time has passed; the do-while ensures at
     * least one pass even for 0 ms.
     */
    private static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Yielding gives other threads a chance to post their results between passes.
            Thread.yield();
        } while (System.currentTimeMillis() < end);
    }
}
