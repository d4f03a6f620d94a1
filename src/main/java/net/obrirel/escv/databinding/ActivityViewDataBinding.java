/*
 * Holds the TableLayout root of the activity_view_data layout together with a TouchImageView and a
 * ListView, so callers can use them without finding them again. The inflate overloads inflate the
 * layout, attach it only when asked, then pass it to bind. bind requires both children and throws
 * a NullPointerException naming the first absent one.
 */
package net.obrirel.escv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ortiz.touchview.TouchImageView;

import net.obrirel.escv.R;

public final class ActivityViewDataBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final TouchImageView imgRectified;

  @NonNull
  public final ListView lstQuestionnaires;

  private ActivityViewDataBinding(@NonNull TableLayout rootView,
      @NonNull TouchImageView imgRectified, @NonNull ListView lstQuestionnaires) {
    this.rootView = rootView;
    this.imgRectified = imgRectified;
    this.lstQuestionnaires = lstQuestionnaires;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityViewDataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityViewDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes layout parameters here. The view is added to it
    // separately, which needs parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_view_data, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityViewDataBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    // imgRectified is checked first, so a root missing both children reports imgRectified.
    missingId: {
      id = R.id.imgRectified;
      TouchImageView imgRectified = ViewBindings.findChildViewById(rootView, id);
      if (imgRectified == null) {
        break missingId;
      }

      id = R.id.lstQuestionnaires;
      ListView lstQuestionnaires = ViewBindings.findChildViewById(rootView, id);
      if (lstQuestionnaires == null) {
        break missingId;
      }

      // Casting fails with ClassCastException unless the root is a TableLayout.
      return new ActivityViewDataBinding((TableLayout) rootView, imgRectified, lstQuestionnaires);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
