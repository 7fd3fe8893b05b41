/*
 * Binds the fragment_plugin layout: three buttons, two LinearLayout containers and one text view,
 * held as final fields under a NestedScrollView root. The inflate overloads create the layout and
 * pass its root to bind. bind checks the six IDs in declaration order and either builds the
 * binding or throws, naming the first absent one.
 */
package com.evvoro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evvoro.R;

public final class FragmentPluginBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button btnCheckUpdate;

  @NonNull
  public final Button btnTemplate;

  @NonNull
  public final Button btnUpload;

  @NonNull
  public final LinearLayout containerInstalled;

  @NonNull
  public final LinearLayout containerMarket;

  @NonNull
  public final TextView tvUpdateStatus;

  /**
   * Private, so bind is the only caller and each argument is non-null by the time it is stored.
   */
  private FragmentPluginBinding(@NonNull NestedScrollView rootView,
      @NonNull Button btnCheckUpdate, @NonNull Button btnTemplate, @NonNull Button btnUpload,
      @NonNull LinearLayout containerInstalled, @NonNull LinearLayout containerMarket,
      @NonNull TextView tvUpdateStatus) {
    this.rootView = rootView;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnTemplate = btnTemplate;
    this.btnUpload = btnUpload;
    this.containerInstalled = containerInstalled;
    this.containerMarket = containerMarket;
    this.tvUpdateStatus = tvUpdateStatus;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPluginBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach; the root gets no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPluginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used only for layout parameters. The attach, if requested, happens below, and
    // needs a non-null parent then.
    View root = inflater.inflate(R.layout.fragment_plugin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPluginBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // id is reassigned before each lookup, so at the break it holds the ID that returned null.
    missingId: {
      id = R.id.btnCheckUpdate;
      Button btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnTemplate;
      Button btnTemplate = ViewBindings.findChildViewById(rootView, id);
      if (btnTemplate == null) {
        break missingId;
      }

      id = R.id.btnUpload;
      Button btnUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnUpload == null) {
        break missingId;
      }

      id = R.id.containerInstalled;
      LinearLayout containerInstalled = ViewBindings.findChildViewById(rootView, id);
      if (containerInstalled == null) {
        break missingId;
      }

      id = R.id.containerMarket;
      LinearLayout containerMarket = ViewBindings.findChildViewById(rootView, id);
      if (containerMarket == null) {
        break missingId;
      }

      id = R.id.tvUpdateStatus;
      TextView tvUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateStatus == null) {
        break missingId;
      }

      // The cast needs the layout's top view to be a NestedScrollView. Otherwise a
      // ClassCastException is thrown here even though all six views were found.
      return new FragmentPluginBinding((NestedScrollView) rootView, btnCheckUpdate, btnTemplate,
          btnUpload, containerInstalled, containerMarket, tvUpdateStatus);
    }
    // Example: with btnCheckUpdate and btnTemplate present but btnUpload absent, the third check
    // breaks and the message ends in id/btnUpload.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
