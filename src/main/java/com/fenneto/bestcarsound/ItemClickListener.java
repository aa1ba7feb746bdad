/*
 * Receives a tile tap, which DashboardAdapter posts after the press is drawn.
 */
package com.fenneto.bestcarsound;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, ItemViewHolder holder);
}
