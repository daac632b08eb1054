// Stand-in for androidx.viewbinding, which no registry here serves: only what ActivityMainBinding calls.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated view binding: it hands out the root of the layout it was made from. */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
