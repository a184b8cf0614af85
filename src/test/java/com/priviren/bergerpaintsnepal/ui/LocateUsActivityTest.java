package com.priviren.bergerpaintsnepal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.adapter.DealerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Locate us against the stand-in: 25 dealers, ids 1-25 (19-22 in Kaski). */
@RunWith(RobolectricTestRunner.class)
public class LocateUsActivityTest {

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private static LocateUsActivity openWithFirstPage(RecyclerView[] list) throws InterruptedException {
        LocateUsActivity activity = Robolectric.buildActivity(LocateUsActivity.class).setup().get();
        list[0] = activity.findViewById(R.id.rvDealer);
        waitFor("the first page", () -> list[0].getAdapter() != null && list[0].getAdapter().getItemCount() >= 10);
        return activity;
    }

    private static String name(RecyclerView rv, int position) {
        return ((DealerAdapter) rv.getAdapter()).getStore(position).getName();
    }

    @Test
    public void listsTenDealersLoadsTenMoreAtTheEndAndSearchesADistrict() throws InterruptedException {
        RecyclerView[] list = new RecyclerView[1];
        LocateUsActivity activity = openWithFirstPage(list);
        RecyclerView rv = list[0];
        assertEquals(10, rv.getAdapter().getItemCount());
        TextView firstName = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvName);
        assertEquals("Everest Paint House", firstName.getText().toString());

        rv.scrollToPosition(9);
        waitFor("the second page", () -> rv.getAdapter().getItemCount() == 20);
        assertEquals("Kupondole Paints & Hardware", name(rv, 10));
        assertEquals("Mahendrapul Paints", name(rv, 19));

        RecyclerView.Adapter<?> before = rv.getAdapter();
        ((EditText) activity.findViewById(R.id.etSearch)).setText("Kaski");
        waitFor("the search result", () -> rv.getAdapter() != before && rv.getAdapter().getItemCount() > 0);
        assertEquals(4, rv.getAdapter().getItemCount());
        for (int i = 0; i < 4; i++) {
            assertEquals("Kaski", ((DealerAdapter) rv.getAdapter()).getStore(i).getDistrict());
        }

        ((EditText) activity.findViewById(R.id.etSearch)).setText("Nowhere");
        TextView noData = activity.findViewById(R.id.tvNoData);
        waitFor("the no-match message", () -> noData.getVisibility() == View.VISIBLE);
        assertEquals("No store available with given details.", noData.getText().toString());
    }

    @Test
    public void tappingADealerThenItsPhoneRowCallsTheNumber() throws InterruptedException {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        RecyclerView[] list = new RecyclerView[1];
        LocateUsActivity activity = openWithFirstPage(list);

        // Store 2 has the single phone number 01-4781002.
        list[0].findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DEALER_OPTION_FRAGMENT");
        dialog.getView().findViewById(R.id.clPhone).performClick();

        Intent call = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01-4781002", call.getDataString());
    }
}
