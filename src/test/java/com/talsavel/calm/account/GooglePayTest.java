/*
 * Checks the paywall's plans and Play purchases, and the main screen's subscription flag.
 * IabHelper's test hooks decide what Play holds: addPurchaseForTest adds a product,
 * clearPurchasesForTest empties the inventory, and forgetAnswers empties it between tests. row is
 * shared with DomesticTest and binds a fresh view holder, so it can read rows that are not on
 * screen.
 */
package com.talsavel.calm.account;

import android.Manifest;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talsavel.calm.R;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.ui.activity.foreign.GooGlePayInfoActivity;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.util.googlepay.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest extends AccountTestBase {

    @Test
    public void paywallShowsTheServersPlans() throws Exception {
        GooGlePayInfoActivity paywall = open(GooGlePayInfoActivity.class);
        RecyclerView plans = plans(paywall);
        assertEquals(View.VISIBLE, plans.getVisibility());
        assertEquals(View.VISIBLE, paywall.findViewById(R.id.bt_try_free).getVisibility());
        assertEquals("Members play every track in every tab. Subscriptions renew until cancelled.",
                ((TextView) paywall.findViewById(R.id.tv_tip)).getText().toString());
        assertEquals("Monthly member | Every track for one month | $2.99", row(plans, 0));
        assertEquals("Annual member | Every track for one year | $19.99", row(plans, 2));
    }

    @Test
    public void purchaseEndsUnpaidAndThePageSaysSo() throws Exception {
        // Storage write is granted before the screen opens, and the purchase cases run with it in
        // place.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GooGlePayInfoActivity paywall = open(GooGlePayInfoActivity.class);
        plans(paywall);
        // The Play inventory is empty, so the purchase fails and the page stays open.
        tap(paywall.findViewById(R.id.bt_try_free));
        await(() -> text(R.string.subscribe_to_the_failure).equals(toast()));
        assertFalse(paywall.isFinishing());
    }

    @Test
    public void purchaseBuysTheChosenRowsProductAndClosesThePageWhenPaid() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only this product is held, and it belongs to row 2. The first purchase, on the row
        // chosen by default, still fails, and only row 2 succeeds.
        IabHelper.addPurchaseForTest("12com.felix.calm");
        GooGlePayInfoActivity paywall = open(GooGlePayInfoActivity.class);
        RecyclerView plans = plans(paywall);
        tap(paywall.findViewById(R.id.bt_try_free));
        await(() -> text(R.string.subscribe_to_the_failure).equals(toast()));

        // 100 ms of looper time lets the rows lay out, so row 2 has a holder to tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(plans.findViewHolderForAdapterPosition(2).itemView);
        tap(paywall.findViewById(R.id.bt_try_free));
        await(paywall::isFinishing);
        assertEquals(text(R.string.subscribe_to_the_success), toast());
    }

    @Test
    public void subscriptionStatusFollowsThePlayInventory() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // With a product held, the main screen stores isSubscribed as true once it has read the
        // inventory.
        IabHelper.addPurchaseForTest("3com.felix.calm");
        // Left finished, not destroyed, as a launch leaves it: its tab fragments are static and live on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The default is false, so a missing key cannot end the wait.
        await(() -> PrefsHelper.getRelaxBoolean(app(), "isSubscribed", false));

        IabHelper.clearPurchasesForTest();
        // Posting 12 on the bus makes the main screen read the inventory again. The inventory is
        // now empty, so the flag must turn false; the default of true keeps a missing key from
        // ending the wait.
        RxBus.getInstance().post(12);
        await(() -> !PrefsHelper.getRelaxBoolean(app(), "isSubscribed", true));
        // main was built outside open, so closeScreens never sees it and it is finished here.
        main.finish();
    }

    /** The row's plan, text and price as the list shows them. */
    static String row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A new holder is created and bound for the position, so rows off screen or not yet laid
        // out read the same as visible ones.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.tv_member_type)).getText() + " | "
                + ((TextView) holder.itemView.findViewById(R.id.tv_money)).getText()
                + (holder.itemView.findViewById(R.id.tv_price) instanceof TextView
                ? " | " + ((TextView) holder.itemView.findViewById(R.id.tv_price)).getText() : "");
    }
}
