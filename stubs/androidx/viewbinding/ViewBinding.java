/*
 * Stand-in for androidx.viewbinding.ViewBinding (androidx.databinding:viewbinding): the versions
 * served here are 8.x builds made for newer build tools, so the one interface the bindings
 * implement is written here.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
