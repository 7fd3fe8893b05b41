/*
 * Gives typed access to the four controls of the shield screen layout: a keep-alive button, a
 * realtime switch and two text labels. inflate builds the tree from R.layout.fragment_shield and
 * passes its root to bind. bind finds the four views by id under that root and returns a binding
 * only if none is missing. Otherwise it throws with the name of the first missing id. The root
 * must be a NestedScrollView, or the final cast fails.
 */
package com.evvoro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evvoro.R;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class FragmentShieldBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button btnKeepAlive;

  @NonNull
  public final MaterialSwitch switchRealtime;

  @NonNull
  public final TextView tvPermSummary;

  @NonNull
  public final TextView tvQuarantine;

  private FragmentShieldBinding(@NonNull NestedScrollView rootView, @NonNull Button btnKeepAlive,
      @NonNull MaterialSwitch switchRealtime, @NonNull TextView tvPermSummary,
      @NonNull TextView tvQuarantine) {
    this.rootView = rootView;
    this.btnKeepAlive = btnKeepAlive;
    this.switchRealtime = switchRealtime;
    this.tvPermSummary = tvPermSummary;
    this.tvQuarantine = tvQuarantine;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentShieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToRoot is always false during inflation so the returned view is the layout root, not
   * parent; a true attachToParent with a null parent fails at addView.
   */
  @NonNull
  public static FragmentShieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_shield, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks btnKeepAlive, switchRealtime, tvPermSummary and tvQuarantine in that order. For
   * example, if only tvPermSummary is absent, the first two lookups succeed and the exception
   * names tvPermSummary, leaving tvQuarantine unchecked.
   */
  @NonNull
  public static FragmentShieldBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with its id in "id".
    int id;
    missingId: {
      id = R.id.btnKeepAlive;
      Button btnKeepAlive = ViewBindings.findChildViewById(rootView, id);
      if (btnKeepAlive == null) {
        break missingId;
      }

      id = R.id.switchRealtime;
      MaterialSwitch switchRealtime = ViewBindings.findChildViewById(rootView, id);
      if (switchRealtime == null) {
        break missingId;
      }

      id = R.id.tvPermSummary;
      TextView tvPermSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvPermSummary == null) {
        break missingId;
      }

      id = R.id.tvQuarantine;
      TextView tvQuarantine = ViewBindings.findChildViewById(rootView, id);
      if (tvQuarantine == null) {
        break missingId;
      }

      return new FragmentShieldBinding((NestedScrollView) rootView, btnKeepAlive, switchRealtime,
          tvPermSummary, tvQuarantine);
    }
    // getResourceName turns the int id into a readable package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
