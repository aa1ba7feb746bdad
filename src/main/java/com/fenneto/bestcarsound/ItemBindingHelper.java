/*
 * Fills one dashboard tile: the title is set directly and the image resource is loaded through
 * Glide with the tile view's context. Glide loads asynchronously, so the image can appear after
 * bind returns.
 */
package com.fenneto.bestcarsound;

import com.bumptech.glide.Glide;
import com.fenneto.bestcarsound.databinding.DashboardItemBinding;

/**
 * Shows a tile's title, and loads its image through Glide.
 */
public class ItemBindingHelper implements ItemBindingUtils {

    @Override
    public void bind(DashboardItemBinding binding, String title, int imageResourceId) {
        binding.itemTitle.setText(title);
        Glide.with(binding.getRoot().getContext()).load(imageResourceId).into(binding.itemImage);
    }
}
