/*
 * Wraps a chat row layout whose LinearLayout root is also the row container and holds a text
 * bubble. bind takes the root itself as rowChat instead of searching for it. It then looks up
 * tvBubble by id and throws if that view is absent.
 */
package com.evvoro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evvoro.R;

public final class ItemChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rowChat;

  @NonNull
  public final TextView tvBubble;

  private ItemChatBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout rowChat,
      @NonNull TextView tvBubble) {
    this.rootView = rootView;
    this.rowChat = rowChat;
    this.tvBubble = tvBubble;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with its id in "id".
    int id;
    missingId: {
      // rowChat is the root view itself, so it needs no lookup and can never be the missing view,
      // and rowChat and getRoot return the same object. A root that is not a LinearLayout fails
      // this cast before any lookup runs.
      LinearLayout rowChat = (LinearLayout) rootView;

      id = R.id.tvBubble;
      TextView tvBubble = ViewBindings.findChildViewById(rootView, id);
      if (tvBubble == null) {
        break missingId;
      }

      return new ItemChatBinding((LinearLayout) rootView, rowChat, tvBubble);
    }
    // id can only hold tvBubble's value here, since that is the single lookup that can leave the
    // block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
