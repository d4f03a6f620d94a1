/*
 * Binds the alert_dialog_refresh_list layout: its LinearLayout root, exposed through getRoot and
 * again as dlgRoot, and the TextView txtMessage inside it. The inflate overloads inflate the
 * layout, add it to a parent only on request, and pass it to bind. bind checks for txtMessage and
 * throws if it is absent.
 */
package net.obrirel.escv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.obrirel.escv.R;

public final class AlertDialogRefreshListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout dlgRoot;

  @NonNull
  public final TextView txtMessage;

  private AlertDialogRefreshListBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout dlgRoot, @NonNull TextView txtMessage) {
    this.rootView = rootView;
    this.dlgRoot = dlgRoot;
    this.txtMessage = txtMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AlertDialogRefreshListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AlertDialogRefreshListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so a true attachToParent requires a non-null parent for
    // the manual addView.
    View root = inflater.inflate(R.layout.alert_dialog_refresh_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AlertDialogRefreshListBinding bind(@NonNull View rootView) {
    // The same root object fills both rootView and dlgRoot, so either field reaches the dialog's
    // top-level layout.
    LinearLayout dlgRoot = (LinearLayout) rootView;

    int id = R.id.txtMessage;
    TextView txtMessage = ViewBindings.findChildViewById(rootView, id);
    if (txtMessage == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new AlertDialogRefreshListBinding((LinearLayout) rootView, dlgRoot, txtMessage);
  }
}
