/*
 * Drives the dealer-locator screen under Robolectric. Each test builds LocateUsActivity and waits
 * for dealer pages that arrive from the network, pumping the main looper while it waits, then
 * types into the search box, scrolls the list or clicks rows and dialog rows. It then checks the
 * rows, the no-data message and any call intent that was started. serverUnreachable replaces the
 * JVM-wide default ProxySelector, so a test that calls it must put the saved selector back in a
 * finally block. answerCallRequest hands a permission answer back as an activity result, so it
 * must come right after a click that asked for the permission.
 */
package com.priviren.bergerpaintsnepal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.adapter.DealerAdapter;
import com.priviren.bergerpaintsnepal.category.DealerOptionDialog;
import com.priviren.bergerpaintsnepal.model.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Locate us against the stand-in: 25 dealers, ids 1-25 (19-22 in Kaski). */
@RunWith(RobolectricTestRunner.class)
public class LocateUsActivityTest {

    /**
     * Polls done for up to 10 seconds. Between checks it idles the main looper and sleeps 50 ms,
     * so replies posted from request threads get delivered. On timeout it fails with the named
     * step. The condition is checked first, so a condition that is already true returns without
     * running the looper.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Runs the main-thread tasks that finished requests have posted; without this the
            // adapter would never see their results while this loop spins.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /**
     * Starts the activity and waits until at least 10 rows are listed. The RecyclerView goes back
     * to the caller through a one-slot array, so the caller gets it as well as the activity.
     */
    private static LocateUsActivity openWithFirstPage(RecyclerView[] list) throws InterruptedException {
        LocateUsActivity activity = Robolectric.buildActivity(LocateUsActivity.class).setup().get();
        list[0] = activity.findViewById(R.id.rvDealer);
        // The adapter may be null until the first reply is handled, so it is checked before its
        // count is read.
        waitFor("the first page", () -> list[0].getAdapter() != null && list[0].getAdapter().getItemCount() >= 10);
        return activity;
    }

    /**
     * Reads the name from the adapter's data, not from a bound view, so it works for rows that are
     * not laid out, such as positions 10 and 19 after a scroll.
     */
    private static String name(RecyclerView rv, int position) {
        return ((DealerAdapter) rv.getAdapter()).getStore(position).getName();
    }

    /**
     * The contact and mobile values are passed through raw; the tests use null, the literal text
     * "null" and slash-joined parts.
     */
    private static Store store(String contact, String mobile) {
        Store store = new Store();
        store.setName("HILL PAINTS");
        store.setContact(contact);
        store.setMobile(mobile);
        return store;
    }

    /** Answers the pending call permission request as the system does: with no result when cancelled, else with these. */
    private static void answerCallRequest(ShadowActivity activity, int... results) {
        // With no results the names array is empty too, as for a cancelled request; otherwise the
        // single CALL_PHONE name lines up by index with the single result.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", results.length == 0 ? new String[0] : new String[]{Manifest.permission.CALL_PHONE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The pending request is taken as the next started activity. This must run before anything
        // else starts an activity, or a different intent is answered.
        activity.receiveResult(activity.getNextStartedActivity(), results.length == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** From now on requests fail as if the server were down (until the old selector is set back); counts them. */
    private static AtomicInteger serverUnreachable() {
        // Counts the URIs the selector is asked about, so a test can wait until at least one
        // request has really been tried.
        AtomicInteger tries = new AtomicInteger();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                tries.incrementAndGet();
                // Every request is routed through an HTTP proxy on the local host's port 1, so the
                // connection fails and the request reports an error.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            // Failures are ignored, so the selector keeps returning the same proxy for every later
            // request.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return tries;
    }

    @Test
    public void listsTenDealersLoadsTenMoreAtTheEndAndSearchesADistrict() throws InterruptedException {
        RecyclerView[] list = new RecyclerView[1];
        LocateUsActivity activity = openWithFirstPage(list);
        RecyclerView rv = list[0];
        // The first page is exactly 10 rows, although openWithFirstPage only waits for 10 or more.
        assertEquals(10, rv.getAdapter().getItemCount());
        TextView firstName = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvName);
        assertEquals("Everest Paint House", firstName.getText().toString());

        // Reaching the last of the 10 rows asks for the next page; the wait for exactly 20 means
        // one page of 10 was appended once.
        rv.scrollToPosition(9);
        waitFor("the second page", () -> rv.getAdapter().getItemCount() == 20);
        assertEquals("Kupondole Paints & Hardware", name(rv, 10));
        assertEquals("Mahendrapul Paints", name(rv, 19));

        // The search replaces the adapter instead of refilling it, so the old one is kept to tell
        // the search result apart from the paging list.
        RecyclerView.Adapter<?> before = rv.getAdapter();
        ((EditText) activity.findViewById(R.id.etSearch)).setText("Kaski");
        waitFor("the search result", () -> rv.getAdapter() != before && rv.getAdapter().getItemCount() > 0);
        assertEquals(4, rv.getAdapter().getItemCount());
        // Every returned row must carry the searched district, not just any match on the text.
        for (int i = 0; i < 4; i++) {
            assertEquals("Kaski", ((DealerAdapter) rv.getAdapter()).getStore(i).getDistrict());
        }

        ((EditText) activity.findViewById(R.id.etSearch)).setText("Nowhere");
        TextView noData = activity.findViewById(R.id.tvNoData);
        // The reply is asynchronous, so the test waits for the message to become visible.
        waitFor("the no-match message", () -> noData.getVisibility() == View.VISIBLE);
        assertEquals("No store available with given details.", noData.getText().toString());

        // Spaces and '&' in a keyword reach the server as typed.
        ((EditText) activity.findViewById(R.id.etSearch)).setText("Paints & Hardware");
        // The test waits for the list itself to be visible again, because the previous miss showed
        // the no-data text in its place.
        waitFor("the '&' search", () -> rv.getVisibility() == View.VISIBLE && rv.getAdapter().getItemCount() > 0);
        // A single row means the whole phrase, spaces and '&' included, was sent as one keyword
        // and not split or cut off at '&'.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Kupondole Paints & Hardware", name(rv, 0));
    }

    @Test
    public void aFailedPageIsAskedForAgainAndAFailedSearchLeavesPagingFree() throws InterruptedException {
        RecyclerView[] list = new RecyclerView[1];
        LocateUsActivity activity = openWithFirstPage(list);
        RecyclerView rv = list[0];
        View loadMore = activity.findViewById(R.id.rlLoadMore);
        View spinner = activity.findViewById(R.id.pbLoading);
        EditText search = activity.findViewById(R.id.etSearch);
        // Kept so that each step and the finally block can restore working connections; the
        // selector is JVM-wide, so leaving the failing one would break later tests.
        ProxySelector reachable = ProxySelector.getDefault();
        try {
            // The second page fails, then comes whole at the next scroll to the end.
            AtomicInteger tries = serverUnreachable();
            rv.scrollToPosition(9);
            // Done once a request was tried and the load-more footer is hidden again, that is,
            // once the failed page has finished.
            waitFor("the failed page", () -> tries.get() > 0 && loadMore.getVisibility() != View.VISIBLE);
            ProxySelector.setDefault(reachable);
            // Moving away from the end and back produces a fresh scroll to the end, which is what
            // asks for the page again.
            rv.scrollToPosition(0);
            ShadowLooper.idleMainLooper();
            rv.scrollToPosition(9);
            waitFor("the page again", () -> rv.getAdapter().getItemCount() > 10);
            // Row 10 holds the second page's first dealer, so the retried page was appended after
            // the first and nothing was skipped.
            assertEquals("Kupondole Paints & Hardware", name(rv, 10));

            // A search fails: its spinner goes, and paging works again once the box is cleared.
            serverUnreachable();
            search.setText("Kaski");
            waitFor("the failed search to hide its spinner", () -> spinner.getVisibility() != View.VISIBLE);
            ProxySelector.setDefault(reachable);
            // Clearing the box goes back to paging; the wait for exactly 20 shows that the failed
            // search left paging able to load.
            search.setText("");
            rv.scrollToPosition(9);
            waitFor("paging after the failed search", () -> rv.getAdapter().getItemCount() == 20);
        } finally {
            ProxySelector.setDefault(reachable);
        }
    }

    @Test
    public void searchResultsShowAfterAnEmptyOfflineStartAndAnOfflineMiss() throws InterruptedException {
        ShadowConnectivityManager network = Shadows.shadowOf((ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        // The default active network is saved so it can be put back after offline is simulated
        // with a null active network.
        NetworkInfo online = ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Set before the build, so the activity starts with no network and shows the no-data text.
        network.setActiveNetworkInfo(null);
        LocateUsActivity activity = Robolectric.buildActivity(LocateUsActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rvDealer);
        TextView noData = activity.findViewById(R.id.tvNoData);
        EditText search = activity.findViewById(R.id.etSearch);
        assertEquals(View.VISIBLE, noData.getVisibility());

        // Online again, a search's stores show although the empty start hid the list.
        network.setActiveNetworkInfo(online);
        search.setText("Kaski");
        // The adapter may still be null after the empty start, so it is checked before the count
        // of 4 is read.
        waitFor("the search result", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 4);
        // The container hidden by the empty start must come back, or the results would stay out of
        // sight.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llDataContainer).getVisibility());

        // Offline, a keyword with no cached match and then one with a match.
        network.setActiveNetworkInfo(null);
        search.setText("Nowhere");
        assertEquals(View.VISIBLE, noData.getVisibility());
        search.setText("Lakeside");
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals(View.GONE, noData.getVisibility());
        assertEquals("Lakeside Paint House", name(rv, 0));
    }

    @Test
    public void aRecycledDealerRowShowsOnlyTheRealNumbers() {
        ArrayList<Store> stores = new ArrayList<>();
        stores.add(store("null", "null"));
        stores.add(store("null/01-4781002", "9851000102/null"));
        stores.add(store(null, null));
        DealerAdapter adapter = new DealerAdapter(RuntimeEnvironment.getApplication(), stores);
        // One view holder is created and then rebound to each row in turn, as RecyclerView does
        // when it recycles. A layout made visible for row 1 must be hidden again for row 2.
        DealerAdapter.DealerViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        // Row 0: both fields hold the text "null", which must count as no number.
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.GONE, row.getPhoneLayout().getVisibility());
        assertEquals(View.GONE, row.getMobileLayout().getVisibility());

        // Row 1: in each slash-joined value only the real part is shown and the "null" part is
        // dropped.
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.getPhoneLayout().getVisibility());
        assertEquals("01-4781002", row.getPhone().getText().toString());
        assertEquals(View.VISIBLE, row.getMobileLayout().getVisibility());
        assertEquals("9851000102", row.getMobile().getText().toString());

        // Row 2: real nulls must also hide both layouts after row 1 showed them.
        adapter.onBindViewHolder(row, 2);
        assertEquals(View.GONE, row.getPhoneLayout().getVisibility());
        assertEquals(View.GONE, row.getMobileLayout().getVisibility());
    }

    @Test
    public void tappingADealerThenItsPhoneRowCallsTheNumber() throws InterruptedException {
        // With CALL_PHONE already granted, the click dials straight away and asks for nothing.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        RecyclerView[] list = new RecyclerView[1];
        LocateUsActivity activity = openWithFirstPage(list);

        // Store 2 has the single phone number 01-4781002.
        list[0].findViewHolderForAdapterPosition(1).itemView.performClick();
        // Lets the dialog fragment commit so it can be found by its tag.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DEALER_OPTION_FRAGMENT");
        dialog.getView().findViewById(R.id.clPhone).performClick();

        // The call is ACTION_CALL with a tel: URI of the number exactly as shown, dashes kept.
        Intent call = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01-4781002", call.getDataString());
    }

    @Test
    public void theDealerDialogCallsAfterAGrantAndSkipsMissingNumbers() throws InterruptedException {
        RecyclerView[] list = new RecyclerView[1];
        LocateUsActivity activity = openWithFirstPage(list);
        ShadowActivity shadow = Shadows.shadowOf(activity);

        // Store 2's mobile row without the call permission: a cancelled request does nothing, a grant calls.
        list[0].findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DEALER_OPTION_FRAGMENT");
        // Without the permission this click asks for it and does not call.
        dialog.getView().findViewById(R.id.clMobile).performClick();
        answerCallRequest(shadow);
        // The request itself was taken by answerCallRequest, so nothing else has been started
        // after a cancel.
        assertNull(shadow.getNextStartedActivity());
        // A second click asks again, and that request gets the grant below.
        dialog.getView().findViewById(R.id.clMobile).performClick();
        // The app-level grant is set as well, so a permission check made after the answer also
        // passes.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        answerCallRequest(shadow, PackageManager.PERMISSION_GRANTED);
        assertEquals("tel:9851000102", shadow.getNextStartedActivity().getDataString());
        dialog.dismiss();

        // A dealer with a "null" landline part and no mobile: one number shown and dialled, no mobile row.
        Bundle args = new Bundle();
        // The dialog reads its dealer from the DEALER_DETAIL argument, so it can be shown directly
        // without the list.
        args.putParcelable("DEALER_DETAIL", store("null/01-4781002", null));
        DealerOptionDialog other = new DealerOptionDialog();
        other.setArguments(args);
        other.showNow(activity.getSupportFragmentManager(), "OTHER");
        assertEquals("01-4781002", ((TextView) other.getView().findViewById(R.id.tvPhone)).getText().toString());
        assertEquals(View.GONE, other.getView().findViewById(R.id.clMobile).getVisibility());
        other.getView().findViewById(R.id.clPhone).performClick();
        assertEquals("tel:01-4781002", shadow.getNextStartedActivity().getDataString());
    }
}
