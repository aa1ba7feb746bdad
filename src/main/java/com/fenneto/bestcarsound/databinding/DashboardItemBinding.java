/*
 * Gives typed access to the views of one dashboard tile. inflate builds the layout, and the
 * private constructor looks up the card root, image and title once, so callers can keep the
 * binding instead of searching the view tree again.
 */
package com.fenneto.bestcarsound.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenneto.bestcarsound.R;

/**
 * The views of layout dashboard_item.
 */
public class DashboardItemBinding extends ViewDataBinding {
    public final CardView itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    private DashboardItemBinding(View root) {
        super(root);
        // The cast requires the layout's root view to be a CardView; any other root throws
        // ClassCastException.
        itemRoot = (CardView) root;
        itemImage = root.findViewById(R.id.item_image);
        itemTitle = root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
    }
}
