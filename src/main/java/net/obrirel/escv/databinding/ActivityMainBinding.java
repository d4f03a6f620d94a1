/*
 * Holds the TableLayout root and five child views of the activity_main layout in final fields, so
 * callers reach them without repeated lookups. Both inflate overloads end in bind, which finds
 * each child by ID in a fixed order and throws if any is absent. bind can also be given a root
 * inflated elsewhere. getRoot returns the root for use as the activity's content view.
 */
package net.obrirel.escv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.obrirel.escv.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final ImageButton btnShowAverages;

  @NonNull
  public final ImageButton btnStartCamera;

  @NonNull
  public final ImageButton btnViewData;

  @NonNull
  public final ListView lstTests;

  @NonNull
  public final TextView txtTests;

  private ActivityMainBinding(@NonNull TableLayout rootView,
      @NonNull ImageButton btnShowAverages, @NonNull ImageButton btnStartCamera,
      @NonNull ImageButton btnViewData, @NonNull ListView lstTests, @NonNull TextView txtTests) {
    this.rootView = rootView;
    this.btnShowAverages = btnShowAverages;
    this.btnStartCamera = btnStartCamera;
    this.btnViewData = btnViewData;
    this.lstTests = lstTests;
    this.txtTests = txtTests;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and then adding by hand keeps the returned view the layout
    // root, while the parent still supplies layout parameters. A true attachToParent needs a
    // non-null parent, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    // id is reassigned before each lookup, so after a break it holds the failing ID. If
    // btnShowAverages is found but btnStartCamera is not, the message names btnStartCamera and the
    // later lookups are skipped.
    missingId: {
      id = R.id.btnShowAverages;
      ImageButton btnShowAverages = ViewBindings.findChildViewById(rootView, id);
      if (btnShowAverages == null) {
        break missingId;
      }

      id = R.id.btnStartCamera;
      ImageButton btnStartCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnStartCamera == null) {
        break missingId;
      }

      id = R.id.btnViewData;
      ImageButton btnViewData = ViewBindings.findChildViewById(rootView, id);
      if (btnViewData == null) {
        break missingId;
      }

      id = R.id.lstTests;
      ListView lstTests = ViewBindings.findChildViewById(rootView, id);
      if (lstTests == null) {
        break missingId;
      }

      id = R.id.txtTests;
      TextView txtTests = ViewBindings.findChildViewById(rootView, id);
      if (txtTests == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a TableLayout.
      return new ActivityMainBinding((TableLayout) rootView, btnShowAverages, btnStartCamera,
          btnViewData, lstTests, txtTests);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
