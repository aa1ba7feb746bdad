/*
 * Feeds a grid of tiles. The constructor reads titles and image ids from resources once. Each new
 * holder gets a layout listener that keeps its image at the given aspect ratio, and a click
 * handler gated by ItemClickState. Binding is delegated to the ItemBindingUtils of the hosting
 * activity. The item count is the number of titles.
 */
package com.fenneto.bestcarsound;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenneto.bestcarsound.databinding.DashboardItemBinding;

/**
 * One tile per entry of R.array.activity_000_titles, with the image at the same index of
 * R.array.activity_000_images.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private final Context context;
    private final ItemClickListener listener;
    private final String[] titles;
    private final int[] imageIds;
    private final int ratioWidth;
    private final int ratioHeight;

    /**
     * @param imageAspectRatio width:height of the tile images, for example "16:9".
     */
    public DashboardAdapter(Context context, ItemClickListener listener, String imageAspectRatio) {
        this.context = context;
        this.listener = listener;
        titles = context.getResources().getStringArray(R.array.activity_000_titles);
        TypedArray images = context.getResources().obtainTypedArray(R.array.activity_000_images);
        imageIds = new int[images.length()];
        for (int i = 0; i < imageIds.length; i++) {
            // An entry that is not a resource gives id 0.
            imageIds[i] = images.getResourceId(i, 0);
        }
        // The TypedArray must be recycled once the ids are copied out.
        images.recycle();
        // Expects two integers around one colon: "16:9" gives ratioWidth 16 and ratioHeight 9. A
        // string without a colon throws ArrayIndexOutOfBoundsException, and a non-number throws
        // NumberFormatException.
        String[] ratio = imageAspectRatio.split(":");
        ratioWidth = Integer.parseInt(ratio[0]);
        ratioHeight = Integer.parseInt(ratio[1]);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder holder = new ItemViewHolder(
                DashboardItemBinding.inflate(LayoutInflater.from(context), parent, false));

        // The image's width comes from the grid's columns; its height follows once it is known.
        holder.binding.itemImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // With 16:9 and a laid-out width of 320 px, the height is 320 * 9 / 16 = 180.
                // Integer division truncates any remainder.
                int height = (right - left) * ratioHeight / ratioWidth;
                // A new layout is requested only when the height changes, so the listener stops
                // once the height has settled.
                if (view.getLayoutParams().height != height) {
                    view.getLayoutParams().height = height;
                    // A request made while laying out is dropped: ask after this pass.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.requestLayout();
                        }
                    });
                }
            }
        });

        // The tap is handled after the press shows; until then further taps are ignored.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Ignored taps are still counted.
                ItemClickState.clickCount++;
                if (ItemClickState.clickLocked) {
                    return;
                }
                ItemClickState.clickLocked = true;
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // The holder is captured when it is created, so the listener gets the
                        // holder this tile belongs to.
                        listener.onItemClick(view, holder);
                    }
                });
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        ((BindingListener) context).getItemBindingUtils().bind(holder.binding, titles[position], imageIds[position]);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }
}
