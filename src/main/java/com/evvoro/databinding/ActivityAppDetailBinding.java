/*
 * Wraps the views of the activity_app_detail layout in one object, so callers read typed fields
 * instead of looking each view up themselves. Callers either inflate the layout through one of the
 * two inflate overloads, which both end in bind, or pass an already inflated view straight to
 * bind. bind looks up all thirty-three child views by id in a fixed order. It then either hands
 * every one to the private constructor or throws, naming the first id it could not find. The
 * resulting object holds only final references, so it does not change after construction.
 */
package com.evvoro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evvoro.R;

public final class ActivityAppDetailBinding implements ViewBinding {
  /**
   * The inflated layout's top view. It is kept private and exposed through getRoot, and its type
   * is fixed as NestedScrollView by the cast in bind.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Each public final view field is set once in the constructor. Because of bind's null checks,
   * none of them is ever null, so callers can use them directly.
   */
  @NonNull
  public final Button btnBlockOverlay;

  @NonNull
  public final Button btnCloudAnalyze;

  @NonNull
  public final Button btnForceStop;

  @NonNull
  public final Button btnFreeze;

  @NonNull
  public final Button btnIgnore;

  @NonNull
  public final Button btnQuarantine;

  @NonNull
  public final Button btnUninstall;

  /**
   * Declared as LinearLayout, so bind casts whatever view carries this id to that class. A view of
   * another class with the same id makes bind fail with a ClassCastException rather than the
   * missing-view message.
   */
  @NonNull
  public final LinearLayout cardAppOps;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final TextView tvAppOps;

  @NonNull
  public final TextView tvB;

  @NonNull
  public final TextView tvBackup;

  @NonNull
  public final TextView tvBadge;

  @NonNull
  public final TextView tvCloudResult;

  @NonNull
  public final TextView tvComponents;

  @NonNull
  public final TextView tvComponentsCount;

  @NonNull
  public final TextView tvConfidence;

  @NonNull
  public final TextView tvDebug;

  @NonNull
  public final TextView tvFirstInstall;

  @NonNull
  public final TextView tvInstaller;

  @NonNull
  public final TextView tvInterceptCap;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvP;

  @NonNull
  public final TextView tvPerms;

  @NonNull
  public final TextView tvPkg;

  @NonNull
  public final TextView tvPotential;

  @NonNull
  public final TextView tvScore;

  @NonNull
  public final TextView tvSigner;

  @NonNull
  public final TextView tvStrong;

  @NonNull
  public final TextView tvTargetSdk;

  @NonNull
  public final TextView tvUid;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final TextView tvVirusHit;

  private ActivityAppDetailBinding(@NonNull NestedScrollView rootView, @NonNull Button btnBlockOverlay,
      @NonNull Button btnCloudAnalyze, @NonNull Button btnForceStop, @NonNull Button btnFreeze,
      @NonNull Button btnIgnore, @NonNull Button btnQuarantine, @NonNull Button btnUninstall,
      @NonNull LinearLayout cardAppOps, @NonNull ImageView ivIcon, @NonNull TextView tvAppOps,
      @NonNull TextView tvB, @NonNull TextView tvBackup, @NonNull TextView tvBadge,
      @NonNull TextView tvCloudResult, @NonNull TextView tvComponents,
      @NonNull TextView tvComponentsCount, @NonNull TextView tvConfidence, @NonNull TextView tvDebug,
      @NonNull TextView tvFirstInstall, @NonNull TextView tvInstaller, @NonNull TextView tvInterceptCap,
      @NonNull TextView tvName, @NonNull TextView tvP, @NonNull TextView tvPerms, @NonNull TextView tvPkg,
      @NonNull TextView tvPotential, @NonNull TextView tvScore, @NonNull TextView tvSigner,
      @NonNull TextView tvStrong, @NonNull TextView tvTargetSdk, @NonNull TextView tvUid,
      @NonNull TextView tvVersion, @NonNull TextView tvVirusHit) {
    this.rootView = rootView;
    this.btnBlockOverlay = btnBlockOverlay;
    this.btnCloudAnalyze = btnCloudAnalyze;
    this.btnForceStop = btnForceStop;
    this.btnFreeze = btnFreeze;
    this.btnIgnore = btnIgnore;
    this.btnQuarantine = btnQuarantine;
    this.btnUninstall = btnUninstall;
    this.cardAppOps = cardAppOps;
    this.ivIcon = ivIcon;
    this.tvAppOps = tvAppOps;
    this.tvB = tvB;
    this.tvBackup = tvBackup;
    this.tvBadge = tvBadge;
    this.tvCloudResult = tvCloudResult;
    this.tvComponents = tvComponents;
    this.tvComponentsCount = tvComponentsCount;
    this.tvConfidence = tvConfidence;
    this.tvDebug = tvDebug;
    this.tvFirstInstall = tvFirstInstall;
    this.tvInstaller = tvInstaller;
    this.tvInterceptCap = tvInterceptCap;
    this.tvName = tvName;
    this.tvP = tvP;
    this.tvPerms = tvPerms;
    this.tvPkg = tvPkg;
    this.tvPotential = tvPotential;
    this.tvScore = tvScore;
    this.tvSigner = tvSigner;
    this.tvStrong = tvStrong;
    this.tvTargetSdk = tvTargetSdk;
    this.tvUid = tvUid;
    this.tvVersion = tvVersion;
    this.tvVirusHit = tvVirusHit;
  }

  /**
   * Returns the same root view that bind received, so a caller can pass it to setContentView or
   * add it to a hierarchy.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so layout_ attributes on the root element are
   * not turned into layout parameters.
   */
  @NonNull
  public static ActivityAppDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. With true and a null parent, the addView
   * call throws a NullPointerException.
   */
  @NonNull
  public static ActivityAppDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when attaching. parent still supplies the
    // root's layout parameters, and the call returns the inflated root rather than parent, which
    // is the view bind needs.
    View root = inflater.inflate(R.layout.activity_app_detail, parent, false);
    if (attachToParent) {
      // Adding the root here, after inflation, puts it in parent just as attaching during
      // inflation would, yet keeps root pointing at the layout's own top view.
      parent.addView(root);
    }
    // If any child is missing, bind throws here, possibly after root has already been added to
    // parent.
    return bind(root);
  }

  /**
   * Works on any view already inflated from this layout. It does no inflation or caching of its
   * own, so each call repeats all thirty-three lookups.
   */
  @NonNull
  public static ActivityAppDetailBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id, which is reported below.
    int id;
    // id always holds the id of the lookup in progress, so when a lookup fails and the block is
    // left, the code after it still knows which view was missing. For example, if every view
    // through tvConfidence is found but tvDebug is not, id equals R.id.tvDebug at the break and
    // the message names tvDebug.
    missingId: {
      id = R.id.btnBlockOverlay;
      // findChildViewById searches beneath rootView and returns null when the id is absent. Its
      // generic result is cast to the declared local type at this assignment.
      Button btnBlockOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnBlockOverlay == null) {
        // Stops at the first missing view and skips all later lookups, so only one missing id is
        // reported even if several are absent.
        break missingId;
      }

      id = R.id.btnCloudAnalyze;
      Button btnCloudAnalyze = ViewBindings.findChildViewById(rootView, id);
      if (btnCloudAnalyze == null) {
        break missingId;
      }

      id = R.id.btnForceStop;
      Button btnForceStop = ViewBindings.findChildViewById(rootView, id);
      if (btnForceStop == null) {
        break missingId;
      }

      id = R.id.btnFreeze;
      Button btnFreeze = ViewBindings.findChildViewById(rootView, id);
      if (btnFreeze == null) {
        break missingId;
      }

      id = R.id.btnIgnore;
      Button btnIgnore = ViewBindings.findChildViewById(rootView, id);
      if (btnIgnore == null) {
        break missingId;
      }

      id = R.id.btnQuarantine;
      Button btnQuarantine = ViewBindings.findChildViewById(rootView, id);
      if (btnQuarantine == null) {
        break missingId;
      }

      id = R.id.btnUninstall;
      Button btnUninstall = ViewBindings.findChildViewById(rootView, id);
      if (btnUninstall == null) {
        break missingId;
      }

      id = R.id.cardAppOps;
      LinearLayout cardAppOps = ViewBindings.findChildViewById(rootView, id);
      if (cardAppOps == null) {
        break missingId;
      }

      id = R.id.ivIcon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.tvAppOps;
      TextView tvAppOps = ViewBindings.findChildViewById(rootView, id);
      if (tvAppOps == null) {
        break missingId;
      }

      id = R.id.tvB;
      TextView tvB = ViewBindings.findChildViewById(rootView, id);
      if (tvB == null) {
        break missingId;
      }

      id = R.id.tvBackup;
      TextView tvBackup = ViewBindings.findChildViewById(rootView, id);
      if (tvBackup == null) {
        break missingId;
      }

      id = R.id.tvBadge;
      TextView tvBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvBadge == null) {
        break missingId;
      }

      id = R.id.tvCloudResult;
      TextView tvCloudResult = ViewBindings.findChildViewById(rootView, id);
      if (tvCloudResult == null) {
        break missingId;
      }

      id = R.id.tvComponents;
      TextView tvComponents = ViewBindings.findChildViewById(rootView, id);
      if (tvComponents == null) {
        break missingId;
      }

      id = R.id.tvComponentsCount;
      TextView tvComponentsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvComponentsCount == null) {
        break missingId;
      }

      id = R.id.tvConfidence;
      TextView tvConfidence = ViewBindings.findChildViewById(rootView, id);
      if (tvConfidence == null) {
        break missingId;
      }

      id = R.id.tvDebug;
      TextView tvDebug = ViewBindings.findChildViewById(rootView, id);
      if (tvDebug == null) {
        break missingId;
      }

      id = R.id.tvFirstInstall;
      TextView tvFirstInstall = ViewBindings.findChildViewById(rootView, id);
      if (tvFirstInstall == null) {
        break missingId;
      }

      id = R.id.tvInstaller;
      TextView tvInstaller = ViewBindings.findChildViewById(rootView, id);
      if (tvInstaller == null) {
        break missingId;
      }

      id = R.id.tvInterceptCap;
      TextView tvInterceptCap = ViewBindings.findChildViewById(rootView, id);
      if (tvInterceptCap == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvP;
      TextView tvP = ViewBindings.findChildViewById(rootView, id);
      if (tvP == null) {
        break missingId;
      }

      id = R.id.tvPerms;
      TextView tvPerms = ViewBindings.findChildViewById(rootView, id);
      if (tvPerms == null) {
        break missingId;
      }

      id = R.id.tvPkg;
      TextView tvPkg = ViewBindings.findChildViewById(rootView, id);
      if (tvPkg == null) {
        break missingId;
      }

      id = R.id.tvPotential;
      TextView tvPotential = ViewBindings.findChildViewById(rootView, id);
      if (tvPotential == null) {
        break missingId;
      }

      id = R.id.tvScore;
      TextView tvScore = ViewBindings.findChildViewById(rootView, id);
      if (tvScore == null) {
        break missingId;
      }

      id = R.id.tvSigner;
      TextView tvSigner = ViewBindings.findChildViewById(rootView, id);
      if (tvSigner == null) {
        break missingId;
      }

      id = R.id.tvStrong;
      TextView tvStrong = ViewBindings.findChildViewById(rootView, id);
      if (tvStrong == null) {
        break missingId;
      }

      id = R.id.tvTargetSdk;
      TextView tvTargetSdk = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetSdk == null) {
        break missingId;
      }

      id = R.id.tvUid;
      TextView tvUid = ViewBindings.findChildViewById(rootView, id);
      if (tvUid == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Last lookup; getting past it means all thirty-three views exist.
      id = R.id.tvVirusHit;
      TextView tvVirusHit = ViewBindings.findChildViewById(rootView, id);
      if (tvVirusHit == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a NestedScrollView. Any other root type
      // throws ClassCastException here, after all lookups have succeeded.
      return new ActivityAppDetailBinding((NestedScrollView) rootView, btnBlockOverlay,
          btnCloudAnalyze, btnForceStop, btnFreeze, btnIgnore, btnQuarantine, btnUninstall,
          cardAppOps, ivIcon, tvAppOps, tvB, tvBackup, tvBadge, tvCloudResult, tvComponents,
          tvComponentsCount, tvConfidence, tvDebug, tvFirstInstall, tvInstaller, tvInterceptCap,
          tvName, tvP, tvPerms, tvPkg, tvPotential, tvScore, tvSigner, tvStrong, tvTargetSdk, tvUid,
          tvVersion, tvVirusHit);
    }
    // Reached only through a break. getResourceName gives the full package:type/entry name of the
    // missing id, such as one ending in id/tvDebug.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as an unchecked NullPointerException, so a layout lacking any of these ids fails at
    // bind time instead of leaving a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
