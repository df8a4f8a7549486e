/*
 * Binds the activity_dialog layout to typed fields: a ConstraintLayout root holding three
 * AppCompatTextView children for the OK button, the message and the title. Callers either inflate
 * the layout through one of the inflate overloads, both of which end in bind, or call bind on a
 * view that is already inflated. bind looks up each child by ID in a fixed order and throws if one
 * is absent, so a constructed binding never holds a null view.
 */
package com.alnoro.jallator.main.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalrolix.fpfr.R;

public final class ActivityDialogBinding implements androidx.viewbinding.ViewBinding {
  @NonNull
  private final ConstraintLayout rootLayout;

  @NonNull
  public final AppCompatTextView btOk;

  @NonNull
  public final AppCompatTextView message;

  @NonNull
  public final AppCompatTextView title;

  private ActivityDialogBinding(@NonNull ConstraintLayout rootLayout,
      @NonNull AppCompatTextView btOk, @NonNull AppCompatTextView message,
      @NonNull AppCompatTextView title) {
    this.rootLayout = rootLayout;
    this.btOk = btOk;
    this.message = message;
    this.title = title;
  }

  @NonNull
  public ConstraintLayout getRootLayout() {
    return rootLayout;
  }

  @Override
  public View getRoot() {
    return getRootLayout();
  }

  @NonNull
  public static ActivityDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached, so inflate returns the layout's own root rather
    // than the parent. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDialogBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still holding the ID that was not found,
    // so the exception names the first missing view.
    missingId: {
      id = R.id.bt_ok;
      AppCompatTextView btOk = rootView.findViewById(R.id.bt_ok);
      if (btOk == null) {
        break missingId;
      }

      id = R.id.message;
      AppCompatTextView message = rootView.findViewById(R.id.message);
      if (message == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = rootView.findViewById(R.id.title);
      if (title == null) {
        break missingId;
      }

      // The root is cast without a check; a root of any other type throws ClassCastException.
      return new ActivityDialogBinding((ConstraintLayout) rootView, btOk, message, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
