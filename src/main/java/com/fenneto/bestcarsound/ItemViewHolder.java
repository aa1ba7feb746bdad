/*
 * Keeps the tile's data binding with its holder, so binding reaches the views without
 * findViewById. The binding's root becomes itemView.
 */
package com.fenneto.bestcarsound;

import android.support.v7.widget.RecyclerView;

import com.fenneto.bestcarsound.databinding.DashboardItemBinding;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public final DashboardItemBinding binding;

    public ItemViewHolder(DashboardItemBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
