/*
 * Drives the app's launcher activity under Robolectric and checks its dashboard grid: the toolbar
 * title, one tile per title with its image loaded, one started activity per tap, the span count by
 * screen width, and the adapter being dropped on detach. launcher() finds the activity through the
 * manifest instead of naming it, and tests idle the main looper after setup so that layout and
 * posted work have finished. The static click lock and counter are reset before each test and
 * Glide is torn down after it, so no click state or image loader carries over.
 */
package com.fenneto.bestcarsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toolbar;

import com.bumptech.glide.GlideReset;
import com.fenneto.bestcarsound.databinding.DashboardItemBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ItemClickState.clickLocked = false;
        ItemClickState.clickCount = 0;
    }

    @After
    public void tearDown() {
        GlideReset.tearDown();
    }

    /** The manifest's MAIN/LAUNCHER activity, with the intent the system would start it with. */
    private ActivityController<? extends Activity> launcher() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // resolveActivity picks the manifest's MAIN/LAUNCHER match in this package; with no such
        // match, the field access throws NullPointerException.
        ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent);
    }

    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    @Test
    public void opensWithTitledToolbarAndOneTilePerTitle() throws Exception {
        Activity activity = launcher().setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(context.getString(R.string.Dashboard_000_activity_title), toolbar.getTitle().toString());
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(titles.length, grid(activity).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // Reading the holder's binding checks the text actually bound to each tile, not just
            // the adapter count.
            DashboardItemBinding tile = ((ItemViewHolder) grid(activity).findViewHolderForAdapterPosition(i)).binding;
            assertEquals(titles[i], tile.itemTitle.getText().toString());
            // Images load asynchronously, so the test waits until each tile has a drawable.
            Broadcasts.await(() -> tile.itemImage.getDrawable() != null);
        }
    }

    @Test
    public void tapStartsTheActivityAtItsPositionOnce() throws Exception {
        Activity activity = launcher().setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        View card = grid(activity).findViewHolderForAdapterPosition(2).itemView;

        // Two taps land before the looper runs, and only the first may start an activity.
        card.performClick();
        card.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(classes[2], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The started class's manifest theme must resolve app_bar_layout to
        // standard_app_bar_no_image.
        assertEquals(R.layout.standard_app_bar_no_image,
                ThemeUtils.getAttributeValue(ThemeUtils.resolveTheme(activity, classes[2]), R.attr.app_bar_layout));

        // After the looper runs, the lock is free again, so a later tap opens the activity once
        // more.
        card.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tapWhileTheListChangesOpensNothingAndFreesTheNextTap() throws Exception {
        Activity activity = launcher().setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        grid(activity).findViewHolderForAdapterPosition(2).itemView.performClick();
        // Changing the data between the tap and the looper run makes the pending tap open nothing.
        grid(activity).getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The tap that was dropped must still unlock, so the next tap works.
        grid(activity).findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The span count the launcher's grid settles on when the list is twice the screen wide. */
    private int spanCountOfListTwiceScreenWide() throws ClassNotFoundException {
        ActivityController<? extends Activity> controller = launcher().create();
        // The width is set after create but before layout, so the grid measures at twice the
        // screen width.
        grid(controller.get()).getLayoutParams().width = 2 * context.getResources().getDisplayMetrics().widthPixels;
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridLayoutManager) grid(controller.get()).getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp")
    public void tabletSpanCountHasColumnsNearestScreenWidthOverColumnsGiven() throws Exception {
        // 4 columns given: the target is 1200 / 4 = 300 px; 2400 px / 8 columns is exactly that.
        assertEquals(8, spanCountOfListTwiceScreenWide());

        // On a 360 dp phone screen the doubled width still yields 4 columns, so the width-based
        // count applies only to tablets.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        assertEquals(4, spanCountOfListTwiceScreenWide());
    }

    @Test
    public void listDropsItsAdapterWhenItLeavesTheWindow() throws Exception {
        RecyclerView grid = grid(launcher().setup().get());
        ((ViewGroup) grid.getParent()).removeView(grid);
        // Removing the view detaches it from the window, and the adapter is cleared in response.
        assertNull(grid.getAdapter());
    }
}
