/*
 * The tile binder that DashboardAdapter obtains through BindingListener.
 */
package com.fenneto.bestcarsound;

import com.fenneto.bestcarsound.databinding.DashboardItemBinding;

public interface ItemBindingUtils {
    void bind(DashboardItemBinding binding, String title, int imageResourceId);
}
