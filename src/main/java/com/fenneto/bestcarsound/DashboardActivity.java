/*
 * Base for tile screens. onCreate sets the subclass's content view, installs the toolbar as the
 * action bar when it is enabled, and fills recycler_view with a column grid sized by
 * getLayoutColumns and the adapter from createAdapter. Subclasses answer many abstract queries
 * about layout spans, decoration, background, sharing, ads, navigation and analytics. Of these,
 * onCreate itself calls only setContentView, isToolbarEnabled, getLayoutColumns and createAdapter.
 */
package com.fenneto.bestcarsound;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.Toolbar;

/**
 * A screen of tiles: the subclass names the layout, the column count and the adapter.
 */
public abstract class DashboardActivity extends AndromoActivity {

    protected Toolbar toolbar;
    /**
     * Fixed per instance from the running API level: true on 21 and above.
     */
    protected final boolean sharedElementsEnabled = Build.VERSION.SDK_INT >= 21;

    protected abstract boolean isDetailActivity();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getClassNamesArray(Context context);

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract int getLayoutColumns();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMinSpans();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract DashboardAdapter createAdapter();

    protected abstract boolean isShareActionEnabled();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any findViewById, because toolbar and recycler_view exist only in the
        // layout this sets.
        setContentView();

        if (isToolbarEnabled()) {
            // toolbar stays null when the toolbar is disabled, so subclasses must check it before
            // use.
            toolbar = findViewById(R.id.toolbar);
            setActionBar(toolbar);
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getLayoutColumns()));
        // createAdapter runs on every onCreate, so a recreated activity gets a new adapter.
        recyclerView.setAdapter(createAdapter());
    }

    /**
     * The toolbar shows the activity's title once it is set as the action bar.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }
}
