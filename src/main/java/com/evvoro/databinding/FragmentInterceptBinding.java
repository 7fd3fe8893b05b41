/*
 * Binds the fragment_intercept layout to typed, final fields: a text input, four buttons, three
 * LinearLayout containers and seven text views under a NestedScrollView root. Both inflate
 * overloads create the layout and pass its root to bind. bind looks up each view by ID in a fixed
 * order and stops at the first one absent; otherwise it builds the binding through the private
 * constructor. getRoot returns that same root.
 */
package com.evvoro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evvoro.R;

public final class FragmentInterceptBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout boxResult;

  @NonNull
  public final Button btnGrantShizuku;

  @NonNull
  public final Button btnInspect;

  @NonNull
  public final Button btnOpenQuarantine;

  @NonNull
  public final Button btnUnfreezeAll;

  @NonNull
  public final LinearLayout containerAudit;

  @NonNull
  public final LinearLayout containerFrozen;

  /**
   * Typed as EditText. If the layout declares a different widget class under this ID, bind fails
   * with ClassCastException rather than the missing-view message.
   */
  @NonNull
  public final EditText etTarget;

  @NonNull
  public final TextView tvCapBadge;

  @NonNull
  public final TextView tvCapNote;

  @NonNull
  public final TextView tvNetStats;

  @NonNull
  public final TextView tvResultAdvice;

  @NonNull
  public final TextView tvResultCategory;

  @NonNull
  public final TextView tvResultEvidence;

  @NonNull
  public final TextView tvResultVerdict;

  /**
   * Private; instances come only from bind, after every lookup has returned non-null.
   */
  private FragmentInterceptBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout boxResult, @NonNull Button btnGrantShizuku, @NonNull Button btnInspect,
      @NonNull Button btnOpenQuarantine, @NonNull Button btnUnfreezeAll,
      @NonNull LinearLayout containerAudit, @NonNull LinearLayout containerFrozen,
      @NonNull EditText etTarget, @NonNull TextView tvCapBadge, @NonNull TextView tvCapNote,
      @NonNull TextView tvNetStats, @NonNull TextView tvResultAdvice,
      @NonNull TextView tvResultCategory, @NonNull TextView tvResultEvidence,
      @NonNull TextView tvResultVerdict) {
    this.rootView = rootView;
    this.boxResult = boxResult;
    this.btnGrantShizuku = btnGrantShizuku;
    this.btnInspect = btnInspect;
    this.btnOpenQuarantine = btnOpenQuarantine;
    this.btnUnfreezeAll = btnUnfreezeAll;
    this.containerAudit = containerAudit;
    this.containerFrozen = containerFrozen;
    this.etTarget = etTarget;
    this.tvCapBadge = tvCapBadge;
    this.tvCapNote = tvCapNote;
    this.tvNetStats = tvNetStats;
    this.tvResultAdvice = tvResultAdvice;
    this.tvResultCategory = tvResultCategory;
    this.tvResultEvidence = tvResultEvidence;
    this.tvResultVerdict = tvResultVerdict;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInterceptBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and attachToParent false. The caller is
    // left to attach getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInterceptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is deliberately not forwarded. The parent only supplies layout parameters
    // here, and the attach happens on the following lines.
    View root = inflater.inflate(R.layout.fragment_intercept, parent, false);
    // Requires a non-null parent whenever attachToParent is true; a null parent makes addView
    // throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInterceptBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path below, with id
    // already holding that view's ID, without flags or nested ifs.
    missingId: {
      id = R.id.boxResult;
      // Returns null when no view beneath rootView carries this ID, which triggers the break.
      LinearLayout boxResult = ViewBindings.findChildViewById(rootView, id);
      if (boxResult == null) {
        break missingId;
      }

      id = R.id.btnGrantShizuku;
      Button btnGrantShizuku = ViewBindings.findChildViewById(rootView, id);
      if (btnGrantShizuku == null) {
        break missingId;
      }

      id = R.id.btnInspect;
      Button btnInspect = ViewBindings.findChildViewById(rootView, id);
      if (btnInspect == null) {
        break missingId;
      }

      id = R.id.btnOpenQuarantine;
      Button btnOpenQuarantine = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenQuarantine == null) {
        break missingId;
      }

      id = R.id.btnUnfreezeAll;
      Button btnUnfreezeAll = ViewBindings.findChildViewById(rootView, id);
      if (btnUnfreezeAll == null) {
        break missingId;
      }

      id = R.id.containerAudit;
      LinearLayout containerAudit = ViewBindings.findChildViewById(rootView, id);
      if (containerAudit == null) {
        break missingId;
      }

      id = R.id.containerFrozen;
      LinearLayout containerFrozen = ViewBindings.findChildViewById(rootView, id);
      if (containerFrozen == null) {
        break missingId;
      }

      id = R.id.etTarget;
      EditText etTarget = ViewBindings.findChildViewById(rootView, id);
      if (etTarget == null) {
        break missingId;
      }

      id = R.id.tvCapBadge;
      TextView tvCapBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvCapBadge == null) {
        break missingId;
      }

      id = R.id.tvCapNote;
      TextView tvCapNote = ViewBindings.findChildViewById(rootView, id);
      if (tvCapNote == null) {
        break missingId;
      }

      id = R.id.tvNetStats;
      TextView tvNetStats = ViewBindings.findChildViewById(rootView, id);
      if (tvNetStats == null) {
        break missingId;
      }

      id = R.id.tvResultAdvice;
      TextView tvResultAdvice = ViewBindings.findChildViewById(rootView, id);
      if (tvResultAdvice == null) {
        break missingId;
      }

      id = R.id.tvResultCategory;
      TextView tvResultCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvResultCategory == null) {
        break missingId;
      }

      id = R.id.tvResultEvidence;
      TextView tvResultEvidence = ViewBindings.findChildViewById(rootView, id);
      if (tvResultEvidence == null) {
        break missingId;
      }

      id = R.id.tvResultVerdict;
      TextView tvResultVerdict = ViewBindings.findChildViewById(rootView, id);
      if (tvResultVerdict == null) {
        break missingId;
      }

      // Runs only after all fifteen lookups succeed. The cast requires the layout's top view to be
      // a NestedScrollView.
      return new FragmentInterceptBinding((NestedScrollView) rootView, boxResult, btnGrantShizuku,
          btnInspect, btnOpenQuarantine, btnUnfreezeAll, containerAudit, containerFrozen, etTarget,
          tvCapBadge, tvCapNote, tvNetStats, tvResultAdvice, tvResultCategory, tvResultEvidence,
          tvResultVerdict);
    }
    // Example: if boxResult is absent, the very first check breaks and the message names
    // id/boxResult. No other view is looked up.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as NullPointerException with the resource name appended, so the failure names the
    // ID to look for in the layout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
