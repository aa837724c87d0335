/*
 * Stand-in for the androidx ViewBinding interface (androidx.databinding:viewbinding), which Maven
 * Central does not serve. The generated-style binding classes in com.talrator.autotest.databinding
 * implement it; this is the whole interface they need.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A class that holds the views of one inflated layout. */
public interface ViewBinding {
    /** Returns the outermost view of the bound layout. */
    @NonNull
    View getRoot();
}
