/*
 * Wraps the activity_about layout, whose root must be a ScrollView, around its one Button and two
 * TextViews. Either inflate overload reads the layout and hands the tree to bind, which finds each
 * child by id and builds the instance through the private constructor. bind also accepts a tree
 * that was inflated elsewhere. Callers use the final public fields, and getRoot for the whole
 * tree.
 */
package net.obrirel.escv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.obrirel.escv.R;

public final class ActivityAboutBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button cmdReadMe;

  @NonNull
  public final TextView txtThanks;

  @NonNull
  public final TextView txtVersion;

  private ActivityAboutBinding(@NonNull ScrollView rootView, @NonNull Button cmdReadMe,
      @NonNull TextView txtThanks, @NonNull TextView txtVersion) {
    this.rootView = rootView;
    this.cmdReadMe = cmdReadMe;
    this.txtThanks = txtThanks;
    this.txtVersion = txtVersion;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // If parent is given, it supplies the layout params while attaching is left to the next step.
    // It must be non-null whenever attachToParent is true, or addView fails.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be named.
    int id;
    missingId: {
      id = R.id.cmdReadMe;
      Button cmdReadMe = ViewBindings.findChildViewById(rootView, id);
      if (cmdReadMe == null) {
        break missingId;
      }

      id = R.id.txtThanks;
      TextView txtThanks = ViewBindings.findChildViewById(rootView, id);
      if (txtThanks == null) {
        break missingId;
      }

      id = R.id.txtVersion;
      TextView txtVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtVersion == null) {
        break missingId;
      }

      return new ActivityAboutBinding((ScrollView) rootView, cmdReadMe, txtThanks, txtVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The name comes from getResourceName in package:type/entry form, so a missing txtThanks gives
    // a message ending in id/txtThanks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
