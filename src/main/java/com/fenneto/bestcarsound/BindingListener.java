/*
 * Lets DashboardAdapter reach, through its context, the binder that fills each tile.
 */
package com.fenneto.bestcarsound;

/**
 * Implemented by the activity that hosts a DashboardAdapter.
 */
public interface BindingListener {
    ItemBindingUtils getItemBindingUtils();
}
