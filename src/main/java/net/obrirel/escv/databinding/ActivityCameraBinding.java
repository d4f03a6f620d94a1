/*
 * Binds the activity_camera layout, a FrameLayout holding an OpenCV JavaCameraView, a
 * TouchImageView, two Buttons, a TableLayout and a TextView. inflate reads the layout and calls
 * bind, which checks the six ids one by one in field order. It either returns a fully filled
 * binding or throws, naming the first absent id. The fields are final, so a binding stays tied to
 * one view tree, and a new tree needs a fresh inflate or bind.
 */
package net.obrirel.escv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ortiz.touchview.TouchImageView;

import net.obrirel.escv.R;

import org.opencv.android.JavaCameraView;

public final class ActivityCameraBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final JavaCameraView activityCamera;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnGetAnswers;

  @NonNull
  public final TouchImageView imgRectified;

  @NonNull
  public final TableLayout tblCamera;

  @NonNull
  public final TextView txtCamera;

  private ActivityCameraBinding(@NonNull FrameLayout rootView,
      @NonNull JavaCameraView activityCamera, @NonNull Button btnCancel,
      @NonNull Button btnGetAnswers, @NonNull TouchImageView imgRectified,
      @NonNull TableLayout tblCamera, @NonNull TextView txtCamera) {
    this.rootView = rootView;
    this.activityCamera = activityCamera;
    this.btnCancel = btnCancel;
    this.btnGetAnswers = btnGetAnswers;
    this.imgRectified = imgRectified;
    this.tblCamera = tblCamera;
    this.txtCamera = txtCamera;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // Calls the three-argument form with a null parent and false, so the returned tree is attached
    // to nothing and no parent layout params are applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_camera, parent, false);
    if (attachToParent) {
      // addView runs before bind, so if a required id is missing, the tree is already inside
      // parent when the exception is thrown.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be named.
    int id;
    missingId: {
      id = R.id.activity_camera;
      // The generic lookup casts its result to the declared type, so a view with this id but
      // another class fails with ClassCastException rather than returning null.
      JavaCameraView activityCamera = ViewBindings.findChildViewById(rootView, id);
      if (activityCamera == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnGetAnswers;
      Button btnGetAnswers = ViewBindings.findChildViewById(rootView, id);
      if (btnGetAnswers == null) {
        break missingId;
      }

      id = R.id.imgRectified;
      TouchImageView imgRectified = ViewBindings.findChildViewById(rootView, id);
      if (imgRectified == null) {
        break missingId;
      }

      id = R.id.tblCamera;
      TableLayout tblCamera = ViewBindings.findChildViewById(rootView, id);
      if (tblCamera == null) {
        break missingId;
      }

      id = R.id.txtCamera;
      TextView txtCamera = ViewBindings.findChildViewById(rootView, id);
      if (txtCamera == null) {
        break missingId;
      }

      return new ActivityCameraBinding((FrameLayout) rootView, activityCamera, btnCancel,
          btnGetAnswers, imgRectified, tblCamera, txtCamera);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // It is thrown as a NullPointerException, so callers that catch it see which id was missing
    // only in the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
