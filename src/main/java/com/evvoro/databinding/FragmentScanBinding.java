/*
 * Binds the fragment_scan layout, whose top view is a LinearLayout, to three final fields: a
 * GridLayout, a RecyclerView and a TextView. inflate builds the layout and passes its root to
 * bind. bind finds the three views in order and throws, naming the first one missing.
 */
package com.evvoro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evvoro.R;

public final class FragmentScanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is the androidx GridLayout, not the platform class of the same name. The layout must
   * declare this class, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final GridLayout gridProgress;

  @NonNull
  public final RecyclerView recyclerApps;

  @NonNull
  public final TextView tvProgress;

  private FragmentScanBinding(@NonNull LinearLayout rootView, @NonNull GridLayout gridProgress,
      @NonNull RecyclerView recyclerApps, @NonNull TextView tvProgress) {
    this.rootView = rootView;
    this.gridProgress = gridProgress;
    this.recyclerApps = recyclerApps;
    this.tvProgress = tvProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout parameters. Attaching is done separately, so the parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentScanBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // id is set before each lookup so the error path below can name whichever view returned null.
    missingId: {
      id = R.id.gridProgress;
      GridLayout gridProgress = ViewBindings.findChildViewById(rootView, id);
      if (gridProgress == null) {
        break missingId;
      }

      id = R.id.recyclerApps;
      RecyclerView recyclerApps = ViewBindings.findChildViewById(rootView, id);
      if (recyclerApps == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      // Casts to LinearLayout, unlike the NestedScrollView roots of the other bindings, so this
      // layout's top view must be a LinearLayout.
      return new FragmentScanBinding((LinearLayout) rootView, gridProgress, recyclerApps,
          tvProgress);
    }
    // Example: if only tvProgress is missing, the first two checks pass and the message ends in
    // id/tvProgress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
