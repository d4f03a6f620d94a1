/*
 * Holds the TableLayout root of the activity_send layout, plus its btnSend button and lstSend
 * list, built through inflate or bind. The inflate overloads inflate activity_send, optionally add
 * it to a parent, then hand it to bind. bind looks up btnSend before lstSend and throws naming the
 * first one not found.
 */
package net.obrirel.escv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.obrirel.escv.R;

public final class ActivitySendBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final Button btnSend;

  @NonNull
  public final ListView lstSend;

  private ActivitySendBinding(@NonNull TableLayout rootView, @NonNull Button btnSend,
      @NonNull ListView lstSend) {
    this.rootView = rootView;
    this.btnSend = btnSend;
    this.lstSend = lstSend;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySendBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A null parent from the one-argument overload means no layout parameters are taken from a
    // container.
    View root = inflater.inflate(R.layout.activity_send, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySendBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    // Because id is set before each lookup, a root holding btnSend but no lstSend yields a message
    // naming lstSend.
    missingId: {
      id = R.id.btnSend;
      Button btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.lstSend;
      ListView lstSend = ViewBindings.findChildViewById(rootView, id);
      if (lstSend == null) {
        break missingId;
      }

      // The root must be a TableLayout, or this cast throws.
      return new ActivitySendBinding((TableLayout) rootView, btnSend, lstSend);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
