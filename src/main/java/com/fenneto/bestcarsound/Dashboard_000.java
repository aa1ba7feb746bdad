/*
 * Sets up the app's root dashboard screen. The screen is a grid of tiles whose order follows the
 * activity_000 titles and classes arrays. Overrides of DashboardActivity hooks return fixed
 * layout, decoration, toolbar, share and ad settings, and supply the adapter, the binding class
 * and the resource arrays. A tap enters through the ViewHolder overload of onItemClick, which
 * looks up the class name at the tile's adapter position and starts it with ActivityLauncher. When
 * shared elements are enabled, it first reads the target's theme to choose transition names for
 * the tile's card, image and title, and afterwards clears the static ItemClickState lock and
 * counter.
 */
package com.fenneto.bestcarsound;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenneto.bestcarsound.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, BindingListener {

    /**
     * Because this is true, isParentReachable always returns false and parentChecker is never
     * consulted by this class.
     */
    private static final boolean rootDashboard = true;
    /**
     * Static, so one helper is created on the first getItemBindingUtils call and reused by every
     * later instance of this activity.
     */
    private static ItemBindingHelper itemBindingUtils;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private boolean flagEnabled = true;
    private boolean secondFlagEnabled = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isParentReachable() {
        // The && short-circuits on the root flag, so the reachability check runs only for a
        // non-root dashboard.
        return !isRootDashboard() && parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Same array as getClassNamesArray and onItemClick, so a tile's position, its parent class
        // name and the launched class all index one list.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    @Override
    protected float getDecorationSize() {
        return 4;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected DashboardAdapter createAdapter() {
        // The activity itself is passed for both leading arguments, since it implements both
        // ItemClickListener and BindingListener.
        return new DashboardAdapter(this, this, "16:9");
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same string resource as getActivityTitleForAnalytics, so the toolbar and the
        // analytics title stay identical.
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created lazily on the first request and cached in the static field.
        if (itemBindingUtils == null)
            itemBindingUtils = new ItemBindingHelper();

        return itemBindingUtils;
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    public DashboardItemBinding getBinding(ViewDataBinding viewDataBinding) throws ClassCastException {
        // Class.cast returns null for a null binding and throws ClassCastException for any binding
        // that is not a DashboardItemBinding.
        return DashboardItemBinding.class.cast(viewDataBinding);
    }

    public static Intent createIntent(Context context) {
        final Intent intent = new Intent(context, Dashboard_000.class);
        // CLEAR_TOP makes an existing instance in the task come to the front, finishing the
        // activities above it, instead of stacking a second dashboard.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    @Override
    public void onItemClick(final View view, final ItemViewHolder holder) {
       // getAdapterPosition yields -1 when the holder has no current position, and the overload
       // below treats that as a cancelled tap.
       this.onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }

    /**
     * The position must index R.array.activity_000_classes. A position at or beyond its length
     * does nothing and leaves ItemClickState untouched; a tile tapped while the list changes has
     * no position (-1), opens nothing and frees the next tap.
     */
    public void onItemClick(final View view, final int position, final long itemId, final ViewDataBinding binding) {
        // map item IDs to activities using strings array
        final String[] gridOptions = getResources().getStringArray(R.array.activity_000_titles); // activity titles
        final String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes); // activity class names

        if (position < 0) {
            ItemClickState.clickLocked = false;
            ItemClickState.clickCount = 0;
            return;
        }

        if (position < activityClasses.length) {

            String targetActivityName = activityClasses[position];

            // sharedElementsEnabled is inherited; when it is false, the launch skips all
            // transition-name work.
            if (sharedElementsEnabled) {

                // Resolves the target activity's theme from its class name and reads its
                // app_bar_layout attribute to learn how the destination's app bar is built.
                int window_layout_id = ThemeUtils.getAttributeValue(ThemeUtils.resolveTheme(this, targetActivityName), R.attr.app_bar_layout);
                boolean usingCollapsingToolbar;
                boolean usingColorDrawable = true;

                // Collapsing layouts set usingCollapsingToolbar; only the two no-image layouts
                // keep usingColorDrawable true, and any other layout clears both.
                switch (window_layout_id) {
                    case R.layout.collapsing_app_bar_no_image:
                        usingCollapsingToolbar = true;
                        break;
                    case R.layout.collapsing_app_bar_with_image:
                        usingCollapsingToolbar = true;
                        usingColorDrawable = false;
                        break;
                    case R.layout.standard_app_bar_no_image:
                        usingCollapsingToolbar = false;
                        break;
                    default:
                        usingCollapsingToolbar = false;
                        usingColorDrawable = false;
                        break;
                }

                // The cast relies on the adapter having inflated this tile with
                // DashboardItemBinding, the class getItemBindingClass reports.
                final DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
                final CardView item_root = itemBinding.itemRoot;
                if (item_root != null) {
                    // The itemId suffix makes names unique per tile; for example, itemId 3 gives
                    // "item_root_3".
                    ViewCompat.setTransitionName(item_root, "item_root_" + itemId);
                }

                final ImageView item_image = itemBinding.itemImage;
                if (item_image != null) {
                    ViewCompat.setTransitionName(item_image, "item_image_" + itemId);
                }

                final View statusBar = findViewById(android.R.id.statusBarBackground);
                final View navigationBar = findViewById(android.R.id.navigationBarBackground);

                List<Pair<View, String>> participants = new ArrayList<>(8);

                if (item_image != null) {
                    // add the item image as a transitioning piece
                    if (!(item_image.getDrawable() instanceof ColorDrawable) && !usingColorDrawable) {
                        // The image is paired with "activity_image" only when it holds a real
                        // picture and the target's layout is not a colour one, e.g.
                        // collapsing_app_bar_with_image; for standard_app_bar_no_image,
                        // usingColorDrawable is true and the image maps to "app_bar_layout".
                        participants.add(Pair.create(item_image, "activity_image"));
                    } else {
                        participants.add(Pair.create(item_image, "app_bar_layout"));
                    }
                }

                final TextView item_title = itemBinding.itemTitle;
                if (item_title != null) {
                    ViewCompat.setTransitionName(item_title, "item_title_" + itemId);
                    // Either collapsing layout maps the title to "collapsing_toolbar"; standard
                    // and unknown layouts map it to "toolbar".
                    if (usingCollapsingToolbar) {
                        participants.add(Pair.create(item_title, "collapsing_toolbar"));
                    } else {
                        participants.add(Pair.create(item_title, "toolbar"));
                    }
                }

                // The system bar backgrounds and this activity's toolbar are appended after the
                // tile views for every layout.
                participants.add(Pair.create(statusBar, "android:status:background"));
                participants.add(Pair.create(navigationBar, "android:navigation:background"));
                participants.add(Pair.create(toolbar, "toolbar"));

                // the participants are collected, but the activity is launched without transition options
                Pair<View, String>[] transitionParticipants = participants.toArray(new Pair[participants.size()]);

                ActivityLauncher.launch(this, targetActivityName);

            } else {
                // no shared element transitions
                ActivityLauncher.launch(this, activityClasses[position]);
            }

            // enable single clicks
            ItemClickState.clickLocked = false;
            ItemClickState.clickCount = 0;
        }
    }

    /**
     * Walks the tree depth-first, detaching each background drawable's callback before a ViewGroup
     * removes its children, so every descendant is visited before removal.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }
}
