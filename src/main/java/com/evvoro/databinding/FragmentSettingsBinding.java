/*
 * Wraps the settings screen layout in an object with typed references to its buttons, text fields,
 * theme radio buttons, mask slider, provider spinner, two switches and two status labels. Callers
 * get an instance in one of two ways. inflate builds the view tree from R.layout.fragment_settings
 * and passes it on, and bind takes a tree that is already built. bind looks up each of the
 * eighteen child views by id in a fixed order and constructs the object only once all of them are
 * found, so every public field is non-null afterwards. A tree missing any of them makes bind throw
 * instead of returning a partial object.
 */
package com.evvoro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evvoro.R;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

/**
 * Instances never change: every field is final and is set once by the private constructor, which
 * only bind calls.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * The top of the inflated tree, kept private and exposed through getRoot as a NestedScrollView
   * so callers need no cast.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button btnPrivacy;

  @NonNull
  public final Button btnReset;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnShizukuAuth;

  @NonNull
  public final Button btnTestConn;

  @NonNull
  public final EditText etApiKey;

  @NonNull
  public final EditText etEndpoint;

  @NonNull
  public final EditText etModel;

  @NonNull
  public final RadioButton rbThemeMaterial;

  @NonNull
  public final RadioButton rbThemePixel;

  @NonNull
  public final RadioButton rbThemeTerminal;

  @NonNull
  public final RadioGroup rgTheme;

  @NonNull
  public final Slider sliderMask;

  @NonNull
  public final Spinner spinnerProvider;

  @NonNull
  public final MaterialSwitch switchCloud;

  @NonNull
  public final MaterialSwitch switchLocalP;

  @NonNull
  public final TextView tvCloudStatus;

  @NonNull
  public final TextView tvShizukuStatus;

  /**
   * Stores the views exactly as bind found them and does no lookups or checks of its own, so the
   * non-null guarantee rests on bind.
   */
  private FragmentSettingsBinding(@NonNull NestedScrollView rootView, @NonNull Button btnPrivacy,
      @NonNull Button btnReset, @NonNull Button btnSave, @NonNull Button btnShizukuAuth,
      @NonNull Button btnTestConn, @NonNull EditText etApiKey, @NonNull EditText etEndpoint,
      @NonNull EditText etModel, @NonNull RadioButton rbThemeMaterial,
      @NonNull RadioButton rbThemePixel, @NonNull RadioButton rbThemeTerminal,
      @NonNull RadioGroup rgTheme, @NonNull Slider sliderMask, @NonNull Spinner spinnerProvider,
      @NonNull MaterialSwitch switchCloud, @NonNull MaterialSwitch switchLocalP,
      @NonNull TextView tvCloudStatus, @NonNull TextView tvShizukuStatus) {
    this.rootView = rootView;
    this.btnPrivacy = btnPrivacy;
    this.btnReset = btnReset;
    this.btnSave = btnSave;
    this.btnShizukuAuth = btnShizukuAuth;
    this.btnTestConn = btnTestConn;
    this.etApiKey = etApiKey;
    this.etEndpoint = etEndpoint;
    this.etModel = etModel;
    this.rbThemeMaterial = rbThemeMaterial;
    this.rbThemePixel = rbThemePixel;
    this.rbThemeTerminal = rbThemeTerminal;
    this.rgTheme = rgTheme;
    this.sliderMask = sliderMask;
    this.spinnerProvider = spinnerProvider;
    this.switchCloud = switchCloud;
    this.switchLocalP = switchLocalP;
    this.tvCloudStatus = tvCloudStatus;
    this.tvShizukuStatus = tvShizukuStatus;
  }

  /**
   * Returns the field set from the view passed to bind; it does no new lookup.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root's layout_ attributes are not turned into layout params; use
   * the three-argument form when the container is known.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot always false, because a true value would return parent instead of
   * the layout root and bind would then cast the wrong view. The root is added to parent only when
   * attachToParent is set. In that case parent must be non-null, since addView is called on it
   * directly.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be the NestedScrollView at the top of the settings layout; any other type
   * passes every lookup and then fails at the cast in the constructor call. Views are searched by
   * id under rootView in field order, and the first absent one decides the error. For example, a
   * tree lacking both btnSave and etModel reports btnSave, because the block is left before
   * etModel is looked up.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with its id in "id".
    int id;
    missingId: {
      id = R.id.btnPrivacy;
      Button btnPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacy == null) {
        break missingId;
      }

      id = R.id.btnReset;
      Button btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnShizukuAuth;
      Button btnShizukuAuth = ViewBindings.findChildViewById(rootView, id);
      if (btnShizukuAuth == null) {
        break missingId;
      }

      id = R.id.btnTestConn;
      Button btnTestConn = ViewBindings.findChildViewById(rootView, id);
      if (btnTestConn == null) {
        break missingId;
      }

      id = R.id.etApiKey;
      EditText etApiKey = ViewBindings.findChildViewById(rootView, id);
      if (etApiKey == null) {
        break missingId;
      }

      id = R.id.etEndpoint;
      EditText etEndpoint = ViewBindings.findChildViewById(rootView, id);
      if (etEndpoint == null) {
        break missingId;
      }

      id = R.id.etModel;
      EditText etModel = ViewBindings.findChildViewById(rootView, id);
      if (etModel == null) {
        break missingId;
      }

      id = R.id.rbThemeMaterial;
      RadioButton rbThemeMaterial = ViewBindings.findChildViewById(rootView, id);
      if (rbThemeMaterial == null) {
        break missingId;
      }

      id = R.id.rbThemePixel;
      RadioButton rbThemePixel = ViewBindings.findChildViewById(rootView, id);
      if (rbThemePixel == null) {
        break missingId;
      }

      id = R.id.rbThemeTerminal;
      RadioButton rbThemeTerminal = ViewBindings.findChildViewById(rootView, id);
      if (rbThemeTerminal == null) {
        break missingId;
      }

      id = R.id.rgTheme;
      RadioGroup rgTheme = ViewBindings.findChildViewById(rootView, id);
      if (rgTheme == null) {
        break missingId;
      }

      id = R.id.sliderMask;
      Slider sliderMask = ViewBindings.findChildViewById(rootView, id);
      if (sliderMask == null) {
        break missingId;
      }

      id = R.id.spinnerProvider;
      Spinner spinnerProvider = ViewBindings.findChildViewById(rootView, id);
      if (spinnerProvider == null) {
        break missingId;
      }

      id = R.id.switchCloud;
      MaterialSwitch switchCloud = ViewBindings.findChildViewById(rootView, id);
      if (switchCloud == null) {
        break missingId;
      }

      id = R.id.switchLocalP;
      MaterialSwitch switchLocalP = ViewBindings.findChildViewById(rootView, id);
      if (switchLocalP == null) {
        break missingId;
      }

      id = R.id.tvCloudStatus;
      TextView tvCloudStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCloudStatus == null) {
        break missingId;
      }

      id = R.id.tvShizukuStatus;
      TextView tvShizukuStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvShizukuStatus == null) {
        break missingId;
      }

      // Reached only when every lookup above found its view, so the cast is the only step here
      // that can still fail.
      return new FragmentSettingsBinding((NestedScrollView) rootView, btnPrivacy, btnReset, btnSave,
          btnShizukuAuth, btnTestConn, etApiKey, etEndpoint, etModel, rbThemeMaterial, rbThemePixel,
          rbThemeTerminal, rgTheme, sliderMask, spinnerProvider, switchCloud, switchLocalP,
          tvCloudStatus, tvShizukuStatus);
    }
    // Turns the int id into a "package:type/name" string for the message, e.g.
    // "com.evvoro:id/btnSave".
    String missingId = rootView.getResources().getResourceName(id);
    // Fails at bind time rather than leaving a null in a @NonNull field, with the message ending
    // in the resource name built above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
