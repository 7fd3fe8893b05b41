/*
 * Binds the fragment_assistant layout's six child views under a LinearLayout root into one object
 * whose fields do not change after construction. The three-argument inflate overload accepts a
 * parent for layout parameters and can attach the root to it, and both overloads end in bind. bind
 * checks each id in a fixed order and throws on the first one absent.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evvoro.R;

public final class FragmentAssistantBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAskScan;

  @NonNull
  public final Button btnClear;

  @NonNull
  public final Button btnSend;

  /**
   * Typed EditText, so a view of another class under this id makes bind fail with
   * ClassCastException instead of the missing-view message.
   */
  @NonNull
  public final EditText etInput;

  @NonNull
  public final RecyclerView recyclerChat;

  @NonNull
  public final TextView tvCloudStatus;

  private FragmentAssistantBinding(@NonNull LinearLayout rootView, @NonNull Button btnAskScan,
      @NonNull Button btnClear, @NonNull Button btnSend, @NonNull EditText etInput,
      @NonNull RecyclerView recyclerChat, @NonNull TextView tvCloudStatus) {
    this.rootView = rootView;
    this.btnAskScan = btnAskScan;
    this.btnClear = btnClear;
    this.btnSend = btnSend;
    this.etInput = etInput;
    this.recyclerChat = recyclerChat;
    this.tvCloudStatus = tvCloudStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAssistantBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since it is dereferenced to add the
   * root.
   */
  @NonNull
  public static FragmentAssistantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so the inflater returns the layout's own root rather than
    // parent, which is the view bind searches beneath.
    View root = inflater.inflate(R.layout.fragment_assistant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAssistantBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id, which is reported below.
    int id;
    // Same labelled-block scheme as the other bindings. For instance, if etInput is missing,
    // btnAskScan, btnClear and btnSend are found, id is left at R.id.etInput, and recyclerChat and
    // tvCloudStatus are never looked up.
    missingId: {
      id = R.id.btnAskScan;
      Button btnAskScan = ViewBindings.findChildViewById(rootView, id);
      if (btnAskScan == null) {
        break missingId;
      }

      id = R.id.btnClear;
      Button btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnSend;
      Button btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.etInput;
      EditText etInput = ViewBindings.findChildViewById(rootView, id);
      if (etInput == null) {
        break missingId;
      }

      id = R.id.recyclerChat;
      RecyclerView recyclerChat = ViewBindings.findChildViewById(rootView, id);
      if (recyclerChat == null) {
        break missingId;
      }

      id = R.id.tvCloudStatus;
      TextView tvCloudStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCloudStatus == null) {
        break missingId;
      }

      // Casting requires the layout's root to be a LinearLayout; any other type throws
      // ClassCastException after all six lookups succeed.
      return new FragmentAssistantBinding((LinearLayout) rootView, btnAskScan, btnClear, btnSend,
          etInput, recyclerChat, tvCloudStatus);
    }
    // Reached only by a break, when id still holds the failed lookup. Its full resource name, such
    // as one ending in id/etInput, goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
