/*
 * Stand-in for the data-binding runtime's ViewDataBinding, which no Maven registry serves: a plain
 * base that holds the root view of a bound layout, so that generated-style bindings can extend it.
 */
package android.databinding;

import android.view.View;

/**
 * Holds only the root view; the library's class takes more constructor arguments and also runs
 * pending bindings, which this stub does not.
 */
public abstract class ViewDataBinding {

    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
