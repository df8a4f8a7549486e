/*
 * Binds the drawer_view_free_magnet layout to typed fields: a RelativeLayout root with an
 * ImageView icon and a TextView text. Both root and rootLayout hold the same root view. inflate
 * always inflates the layout unattached and then hands the result to bind. bind resolves the
 * children by ID and throws if one is missing.
 */
package com.alnoro.jallator.main.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalrolix.fpfr.R;

public final class DrawerMagnetBinding implements androidx.viewbinding.ViewBinding {
  @NonNull
  private final RelativeLayout rootLayout;

  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView text;

  private DrawerMagnetBinding(@NonNull RelativeLayout rootLayout, @NonNull RelativeLayout root,
      @NonNull ImageView icon, @NonNull TextView text) {
    this.rootLayout = rootLayout;
    this.root = root;
    this.icon = icon;
    this.text = text;
  }

  @NonNull
  public RelativeLayout getRootLayout() {
    return rootLayout;
  }

  @Override
  public View getRoot() {
    return getRootLayout();
  }

  @NonNull
  public static DrawerMagnetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so the returned view is the layout root. attachToParent true then
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.drawer_view_free_magnet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerMagnetBinding bind(@NonNull View rootView) {
    // The root is cast before any lookup, so a root that is not a RelativeLayout fails with
    // ClassCastException before the IDs are checked.
    RelativeLayout root = (RelativeLayout) rootView;

    int id;
    // A failed lookup leaves id on the missing view's ID, which getResourceName below turns into a
    // readable name for the exception message.
    missingId: {
      id = R.id.sliding_menu_free_pcu_icon;
      ImageView icon = rootView.findViewById(R.id.sliding_menu_free_pcu_icon);
      if (icon == null) {
        break missingId;
      }

      id = R.id.sliding_menu_free_pcu_text;
      TextView text = rootView.findViewById(R.id.sliding_menu_free_pcu_text);
      if (text == null) {
        break missingId;
      }

      return new DrawerMagnetBinding((RelativeLayout) rootView, root, icon, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
