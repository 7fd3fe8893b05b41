/*
 * Binds one row layout that shows an icon, a badge, a name and a package label. inflate creates
 * the row from R.layout.item_app, and bind collects the four child views by id. bind either
 * returns an object whose fields are all non-null or throws on the first id not found. The row
 * root must be a LinearLayout.
 */
package com.evvoro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evvoro.R;

public final class ItemAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final TextView tvBadge;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPkg;

  private ItemAppBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivIcon,
      @NonNull TextView tvBadge, @NonNull TextView tvName, @NonNull TextView tvPkg) {
    this.rootView = rootView;
    this.ivIcon = ivIcon;
    this.tvBadge = tvBadge;
    this.tvName = tvName;
    this.tvPkg = tvPkg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With a parent and attachToParent false, the row gets that parent's layout params but is not
   * added, so adding it is left to the caller. With true, parent must be non-null since addView is
   * called on it.
   */
  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with its id in "id".
    int id;
    missingId: {
      id = R.id.ivIcon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.tvBadge;
      TextView tvBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvBadge == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvPkg;
      TextView tvPkg = ViewBindings.findChildViewById(rootView, id);
      if (tvPkg == null) {
        break missingId;
      }

      // The lookups above do not check rootView's own type; this LinearLayout cast is where a
      // different root fails.
      return new ItemAppBinding((LinearLayout) rootView, ivIcon, tvBadge, tvName, tvPkg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
