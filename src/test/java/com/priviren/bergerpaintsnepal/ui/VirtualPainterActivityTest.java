/*
 * Follows the painter hub's navigation under Robolectric. Each hop clicks a card and reads the
 * next started intent from the activity's shadow. It checks the target class name, then builds the
 * next activity from that same intent. The template test is different: it idles the main looper
 * until the category list fills, clicks a row and checks the parcelled category slug. It then
 * opens the template list from that intent and checks its row count and title.
 */
package com.priviren.bergerpaintsnepal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.model.SlugBanner;
import com.priviren.bergerpaintsnepal.ui.bedroom.BedroomListActivity;
import com.priviren.bergerpaintsnepal.ui.exterior.ExteriorListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VirtualPainterActivityTest {
    /**
     * Joined with a relative name to give a full class name, e.g. "bedroom.Bedroom" + 3 +
     * "Activity" gives the third bedroom activity under this package.
     */
    private static final String UI = "com.priviren.bergerpaintsnepal.ui.";

    /** Clicks the view and returns the activity it started, checked by class name. */
    private static Intent click(Activity activity, int viewId, String expectedClass) {
        activity.findViewById(viewId).performClick();
        // Takes the intent the click queued from the shadow's queue; null here means the click
        // started nothing.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started for " + expectedClass, started);
        assertEquals(expectedClass, started.getComponent().getClassName());
        return started;
    }

    /** Runs the main looper until the list holds `count` rows (the stand-in answers asynchronously). */
    private static RecyclerView awaitRows(Activity activity, int count) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.rvTemplates);
        // Polls at most 200 times with 50 ms sleeps, about ten seconds, idling the main looper
        // each pass so posted results reach the adapter; it stops early once the count matches.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getItemCount() != count); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // A missing adapter counts as zero rows, so a timeout fails on the count instead of
        // throwing.
        assertEquals(count, list.getAdapter() == null ? 0 : list.getAdapter().getItemCount());
        // Measuring and laying out at 1000x5000 makes the list bind view holders; without it
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    private static void everyCardStartsItsRoom(Activity list, int[] cards, String roomPrefix) {
        // Cards are numbered from 1, so card n sits at index n-1 and must start roomPrefix + n,
        // e.g. cvExterior2 starts exterior.Exterior2Activity.
        for (int n = 1; n <= cards.length; n++) {
            click(list, cards[n - 1], UI + roomPrefix + n + "Activity");
        }
    }

    @Test
    public void interiorLeadsToTheBedroomsAndExteriorToTheExteriors() {
        Activity hub = Robolectric.buildActivity(VirtualPainterActivity.class).setup().get();

        Intent interior = click(hub, R.id.cvInterior, UI + "InteriorListActivity");
        Activity interiorList = Robolectric.buildActivity(InteriorListActivity.class, interior).setup().get();
        Intent bedrooms = click(interiorList, R.id.cvBedroom, UI + "bedroom.BedroomListActivity");
        everyCardStartsItsRoom(Robolectric.buildActivity(BedroomListActivity.class, bedrooms).setup().get(),
                new int[]{R.id.cvBedroom1, R.id.cvBedroom2, R.id.cvBedroom3, R.id.cvBedroom4, R.id.cvBedroom5,
                        R.id.cvBedroom6}, "bedroom.Bedroom");

        // The hub is clicked again after the interior branch; the earlier intent was already taken
        // from the queue, so this reads only the exterior one.
        Intent exteriors = click(hub, R.id.cvExterior, UI + "exterior.ExteriorListActivity");
        everyCardStartsItsRoom(Robolectric.buildActivity(ExteriorListActivity.class, exteriors).setup().get(),
                new int[]{R.id.cvExterior1, R.id.cvExterior2, R.id.cvExterior3}, "exterior.Exterior");
    }

    @Test
    public void aTemplateCategoryOpensItsTemplates() throws InterruptedException {
        Activity hub = Robolectric.buildActivity(VirtualPainterActivity.class).setup().get();
        RecyclerView categories = awaitRows(hub, 2);

        // Position 1 is the second of the two categories, expected to carry the slug "bedroom".
        categories.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = Shadows.shadowOf(hub).getNextStartedActivity();
        assertEquals(TemplateListActivity.class.getName(), intent.getComponent().getClassName());
        SlugBanner category = intent.getParcelableExtra("TEMPLATE_CATEGORY");
        assertEquals("bedroom", category.getSlug());

        Activity templates = Robolectric.buildActivity(TemplateListActivity.class, intent).setup().get();
        awaitRows(templates, 3);
        // The slug is "bedroom" but the title shown is expected as "Bedroom", so the title does
        // not simply echo the slug.
        assertEquals("Bedroom", ((TextView) templates.findViewById(R.id.tvTitle)).getText().toString());
    }
}
