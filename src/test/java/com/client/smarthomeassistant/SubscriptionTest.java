/*
 * Runs the subscription flow on the launched MainActivity in three stages: a Subscribe menu tap
 * that ends in a failed purchase update with code 3, a hand-delivered OK purchase, and a landscape
 * rotation. assertSubscribed checks that three places agree: the Subscribe menu item, the logo
 * drawable and the static Get_Subscription_Buys flag. The tab count shows whether the extra view
 * is unlocked: 3 while unpaid, 4 once paid and reconnected.
 */
package com.client.smarthomeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The subscription, from MainActivity's start with the billing stand-in (which answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    @Rule
    public final AppHarness app = new AppHarness();

    /** My_Toast drops a toast that follows another within a second or two. */
    static void later() {
        // Advancing the main looper's clock by three seconds, longer than that gap, also runs any
        // delayed main-thread work queued in the meantime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static void assertSubscribed(MainActivity activity, boolean subscribed) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The Subscribe item is offered exactly while the user is not subscribed.
        assertEquals(!subscribed, menu.findItem(R.id.Subscribe).isVisible());
        // The logo is compared by the resource id its drawable was created from, which
        // Robolectric's shadow records.
        assertEquals(subscribed ? R.drawable.splash_icon_registered : R.drawable.splash_icon,
                shadowOf(((ImageView) activity.findViewById(R.id.registered_logo_id)).getDrawable()).getCreatedFromResId());
        assertEquals(subscribed, MainActivity.Get_Subscription_Buys());
    }

    @Test
    public void subscribeEndsUnpaidAndADeliveredPurchaseUnlocksAllTabs() throws Exception {
        MainActivity activity = app.connect();
        // Lets the clock pass the toast gap before the subscribe flow shows its own toast.
        later();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.Subscribe, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OnPurchases Updated Fail.  [3]", ShadowToast.getTextOfLatestToast());
        assertSubscribed(activity, false);
        // Unpaid, the app builds only three tabs.
        assertEquals(3, AppHarness.tabs());

        later();
        // The purchase is unacknowledged (acknowledged false, purchaseState 0), so the activity's
        // acknowledgement, shown by the toast below, is what marks it subscribed.
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"productId\":\"unlimited_tabs\",\"purchaseState\":0,\"purchaseToken\":\"tok\","
                        + "\"acknowledged\":false,\"packageName\":\"com.client.smarthomeassistant\"}", "sig")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Subscription has been acknowledged", ShadowToast.getTextOfLatestToast());
        assertSubscribed(activity, true);

        // Rotation rebuilds the screen and reconnects: now every view gets its tab
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange recreates the activity, and the reconnect runs asynchronously, so
        // the tab count is polled for up to 20 s.
        app.controller.configurationChange();
        assertTrue(AppHarness.waitFor(() -> AppHarness.tabs() == 4, 20000));
        // The unlocked fourth tab, at index 3, is the one titled Extras.
        assertEquals("Extras", AppHarness.adapter().getPageTitle(3));
        assertSubscribed(activity, true);
    }
}
