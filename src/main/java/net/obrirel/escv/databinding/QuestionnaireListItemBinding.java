/*
 * Binds one row of the questionnaire_list_item layout: a LinearLayout root and its TextView
 * txtData. A row comes either from inflate, which inflates the layout and optionally adds it to a
 * parent, or from bind on an already inflated row view. bind requires txtData and throws if it is
 * missing.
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

public final class QuestionnaireListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtData;

  private QuestionnaireListItemBinding(@NonNull LinearLayout rootView, @NonNull TextView txtData) {
    this.rootView = rootView;
    this.txtData = txtData;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuestionnaireListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuestionnaireListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout parameters. The row is added to it only when
    // attachToParent is true, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.questionnaire_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuestionnaireListItemBinding bind(@NonNull View rootView) {
    int id = R.id.txtData;
    TextView txtData = ViewBindings.findChildViewById(rootView, id);
    if (txtData == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast throws ClassCastException unless the row root is a LinearLayout.
    return new QuestionnaireListItemBinding((LinearLayout) rootView, txtData);
  }
}
