/*
 * Binds one row of the send_list_item layout: a LinearLayout root holding the CheckBox chkSend and
 * four TextViews. inflate inflates the row, adds it to a parent only when asked, then defers to
 * bind; bind can also take an existing row view. bind looks up the five children in a fixed order
 * and throws a NullPointerException naming the first one it cannot find, so a bound row always has
 * all five fields set.
 */
package net.obrirel.escv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.obrirel.escv.R;

public final class SendListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox chkSend;

  @NonNull
  public final TextView txtCourse;

  @NonNull
  public final TextView txtID;

  @NonNull
  public final TextView txtQuestionnaires;

  @NonNull
  public final TextView txtTitle;

  private SendListItemBinding(@NonNull LinearLayout rootView, @NonNull CheckBox chkSend,
      @NonNull TextView txtCourse, @NonNull TextView txtID, @NonNull TextView txtQuestionnaires,
      @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.chkSend = chkSend;
    this.txtCourse = txtCourse;
    this.txtID = txtID;
    this.txtQuestionnaires = txtQuestionnaires;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SendListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SendListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is left false so the returned view is the row root. With attachToParent true, a
    // null parent makes addView throw.
    View root = inflater.inflate(R.layout.send_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SendListItemBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    // The lookups run chkSend, txtCourse, txtID, txtQuestionnaires, txtTitle. A row lacking both
    // txtID and txtTitle reports txtID, because the break happens before txtTitle is tried and id
    // still holds txtID.
    missingId: {
      id = R.id.chkSend;
      CheckBox chkSend = ViewBindings.findChildViewById(rootView, id);
      if (chkSend == null) {
        break missingId;
      }

      id = R.id.txtCourse;
      TextView txtCourse = ViewBindings.findChildViewById(rootView, id);
      if (txtCourse == null) {
        break missingId;
      }

      id = R.id.txtID;
      TextView txtID = ViewBindings.findChildViewById(rootView, id);
      if (txtID == null) {
        break missingId;
      }

      id = R.id.txtQuestionnaires;
      TextView txtQuestionnaires = ViewBindings.findChildViewById(rootView, id);
      if (txtQuestionnaires == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the row root is not a LinearLayout.
      return new SendListItemBinding((LinearLayout) rootView, chkSend, txtCourse, txtID,
          txtQuestionnaires, txtTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
