/*
 * Gives typed, final references to the views of the fragment_dashboard layout, so callers need not
 * look them up by ID. Either inflate overload creates the layout and hands its root to bind. bind
 * finds each required view under that root and wraps the two engine status views in their own
 * ItemEngineStatusBinding objects. It then passes everything to the private constructor. Callers
 * reach the top view through getRoot and the children through the public fields, each set once and
 * never changed.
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
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class FragmentDashboardBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button btnAudit;

  @NonNull
  public final Button btnScanNow;

  @NonNull
  public final LinearLayout containerAudit;

  @NonNull
  public final ItemEngineStatusBinding engineC;

  @NonNull
  public final ItemEngineStatusBinding engineP;

  @NonNull
  public final CircularProgressIndicator ringHealth;

  @NonNull
  public final TextView tvAppsCount;

  @NonNull
  public final TextView tvAuditLabel;

  @NonNull
  public final TextView tvAuditScore;

  @NonNull
  public final TextView tvHealthLabel;

  @NonNull
  public final TextView tvHealthScore;

  @NonNull
  public final TextView tvHigh;

  @NonNull
  public final TextView tvIgnored;

  @NonNull
  public final TextView tvLastScan;

  @NonNull
  public final TextView tvLow;

  @NonNull
  public final TextView tvMid;

  @NonNull
  public final TextView tvQuarantined;

  @NonNull
  public final TextView tvThreatCount;

  /**
   * Private, so bind is the only way to build an instance. Every reference stored here has
   * therefore already passed its null check.
   */
  private FragmentDashboardBinding(@NonNull NestedScrollView rootView, @NonNull Button btnAudit,
      @NonNull Button btnScanNow, @NonNull LinearLayout containerAudit,
      @NonNull ItemEngineStatusBinding engineC, @NonNull ItemEngineStatusBinding engineP,
      @NonNull CircularProgressIndicator ringHealth, @NonNull TextView tvAppsCount,
      @NonNull TextView tvAuditLabel, @NonNull TextView tvAuditScore,
      @NonNull TextView tvHealthLabel, @NonNull TextView tvHealthScore, @NonNull TextView tvHigh,
      @NonNull TextView tvIgnored, @NonNull TextView tvLastScan, @NonNull TextView tvLow,
      @NonNull TextView tvMid, @NonNull TextView tvQuarantined, @NonNull TextView tvThreatCount) {
    this.rootView = rootView;
    this.btnAudit = btnAudit;
    this.btnScanNow = btnScanNow;
    this.containerAudit = containerAudit;
    this.engineC = engineC;
    this.engineP = engineP;
    this.ringHealth = ringHealth;
    this.tvAppsCount = tvAppsCount;
    this.tvAuditLabel = tvAuditLabel;
    this.tvAuditScore = tvAuditScore;
    this.tvHealthLabel = tvHealthLabel;
    this.tvHealthScore = tvHealthScore;
    this.tvHigh = tvHigh;
    this.tvIgnored = tvIgnored;
    this.tvLastScan = tvLastScan;
    this.tvLow = tvLow;
    this.tvMid = tvMid;
    this.tvQuarantined = tvQuarantined;
    this.tvThreatCount = tvThreatCount;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to the three-argument form with a null parent and no attach. The root gets no
    // layout parameters from a container, and the caller must add getRoot to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout parameters are generated for it. Attaching is
    // always left false here and done on the next lines, so bind receives the same root either
    // way.
    View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // Each step sets id before its lookup, so when a lookup returns null and the break leaves this
    // block, id still names the missing view. Swapping those two lines would report the previous
    // view instead.
    missingId: {
      id = R.id.btnAudit;
      // findChildViewById returns null when no view under rootView has this ID. If a view with the
      // ID exists but is not a Button, this assignment throws ClassCastException rather than
      // reaching the missing-view error.
      Button btnAudit = ViewBindings.findChildViewById(rootView, id);
      if (btnAudit == null) {
        break missingId;
      }

      id = R.id.btnScanNow;
      Button btnScanNow = ViewBindings.findChildViewById(rootView, id);
      if (btnScanNow == null) {
        break missingId;
      }

      id = R.id.containerAudit;
      LinearLayout containerAudit = ViewBindings.findChildViewById(rootView, id);
      if (containerAudit == null) {
        break missingId;
      }

      id = R.id.engineC;
      // Fetched as a plain View because it is passed on to ItemEngineStatusBinding.bind rather
      // than stored directly. That call runs only once the null check has passed.
      View engineC = ViewBindings.findChildViewById(rootView, id);
      if (engineC == null) {
        break missingId;
      }
      ItemEngineStatusBinding binding_engineC = ItemEngineStatusBinding.bind(engineC);

      id = R.id.engineP;
      View engineP = ViewBindings.findChildViewById(rootView, id);
      if (engineP == null) {
        break missingId;
      }
      ItemEngineStatusBinding binding_engineP = ItemEngineStatusBinding.bind(engineP);

      id = R.id.ringHealth;
      CircularProgressIndicator ringHealth = ViewBindings.findChildViewById(rootView, id);
      if (ringHealth == null) {
        break missingId;
      }

      id = R.id.tvAppsCount;
      TextView tvAppsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvAppsCount == null) {
        break missingId;
      }

      id = R.id.tvAuditLabel;
      TextView tvAuditLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvAuditLabel == null) {
        break missingId;
      }

      id = R.id.tvAuditScore;
      TextView tvAuditScore = ViewBindings.findChildViewById(rootView, id);
      if (tvAuditScore == null) {
        break missingId;
      }

      id = R.id.tvHealthLabel;
      TextView tvHealthLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvHealthLabel == null) {
        break missingId;
      }

      id = R.id.tvHealthScore;
      TextView tvHealthScore = ViewBindings.findChildViewById(rootView, id);
      if (tvHealthScore == null) {
        break missingId;
      }

      id = R.id.tvHigh;
      TextView tvHigh = ViewBindings.findChildViewById(rootView, id);
      if (tvHigh == null) {
        break missingId;
      }

      id = R.id.tvIgnored;
      TextView tvIgnored = ViewBindings.findChildViewById(rootView, id);
      if (tvIgnored == null) {
        break missingId;
      }

      id = R.id.tvLastScan;
      TextView tvLastScan = ViewBindings.findChildViewById(rootView, id);
      if (tvLastScan == null) {
        break missingId;
      }

      id = R.id.tvLow;
      TextView tvLow = ViewBindings.findChildViewById(rootView, id);
      if (tvLow == null) {
        break missingId;
      }

      id = R.id.tvMid;
      TextView tvMid = ViewBindings.findChildViewById(rootView, id);
      if (tvMid == null) {
        break missingId;
      }

      id = R.id.tvQuarantined;
      TextView tvQuarantined = ViewBindings.findChildViewById(rootView, id);
      if (tvQuarantined == null) {
        break missingId;
      }

      id = R.id.tvThreatCount;
      TextView tvThreatCount = ViewBindings.findChildViewById(rootView, id);
      if (tvThreatCount == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups found a view.
      return new FragmentDashboardBinding((NestedScrollView) rootView, btnAudit, btnScanNow,
          containerAudit, binding_engineC, binding_engineP, ringHealth, tvAppsCount, tvAuditLabel,
          tvAuditScore, tvHealthLabel, tvHealthScore, tvHigh, tvIgnored, tvLastScan, tvLow, tvMid,
          tvQuarantined, tvThreatCount);
    }
    // Turns the failing ID into its resource name, of the form package:id/entry. Example: if every
    // view through tvHealthScore exists but tvHigh does not, the eleven earlier checks pass, id is
    // R.id.tvHigh at the break, and the message ends in id/tvHigh.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException, so a caller catching only other exception
    // types will not intercept it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
