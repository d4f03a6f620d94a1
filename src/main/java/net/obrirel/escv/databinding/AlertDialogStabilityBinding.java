/*
 * Binds the alert_dialog_stability layout, giving typed access to its LinearLayout root, exposed
 * both through getRoot and as dlgRoot, and to the EditText txtStability. Every creation path ends
 * in bind, which fails with a NullPointerException naming txtStability when that view is not found
 * beneath the root.
 */
package net.obrirel.escv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.obrirel.escv.R;

public final class AlertDialogStabilityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout dlgRoot;

  @NonNull
  public final EditText txtStability;

  private AlertDialogStabilityBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout dlgRoot, @NonNull EditText txtStability) {
    this.rootView = rootView;
    this.dlgRoot = dlgRoot;
    this.txtStability = txtStability;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AlertDialogStabilityBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form inflates with no parent and attaches nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AlertDialogStabilityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.alert_dialog_stability, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AlertDialogStabilityBinding bind(@NonNull View rootView) {
    // dlgRoot is just the root cast to LinearLayout; a root of another class throws
    // ClassCastException before any child lookup.
    LinearLayout dlgRoot = (LinearLayout) rootView;

    int id = R.id.txtStability;
    EditText txtStability = ViewBindings.findChildViewById(rootView, id);
    // getResourceName turns the numeric ID into a name of the form package:id/txtStability for the
    // message.
    if (txtStability == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new AlertDialogStabilityBinding((LinearLayout) rootView, dlgRoot, txtStability);
  }
}
