/*
 * Binds the activity_ftp_settings layout to one object with a final public field per view: a
 * ScrollView root holding two RadioButtons, a CheckBox, three Buttons, six TextViews and six
 * EditTexts. inflate reads the layout and passes the tree to bind. bind looks up all eighteen ids
 * in the order the fields are declared and constructs the binding only when every lookup succeeds.
 * Code that reads or writes these views goes through the fields, so a layout lacking one of these
 * ids surfaces as an exception at bind time rather than as a null field later.
 */
package net.obrirel.escv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.obrirel.escv.R;

public final class ActivityFtpSettingsBinding implements ViewBinding {
  /**
   * rootView is kept private and exposed only through getRoot, typed as ScrollView so callers need
   * no cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * chkFTPEnable and chkTCPEnable are RadioButtons, not CheckBoxes. Whether they exclude each
   * other depends on how the layout groups them; this class does not enforce it.
   */
  @NonNull
  public final RadioButton chkFTPEnable;

  @NonNull
  public final CheckBox chkGetImages;

  @NonNull
  public final RadioButton chkTCPEnable;

  @NonNull
  public final Button cmdFTPCheck;

  @NonNull
  public final Button cmdShowFTPPassword;

  @NonNull
  public final Button cmdTCPCheck;

  @NonNull
  public final TextView lblFTPHost;

  @NonNull
  public final TextView lblFTPPassword;

  @NonNull
  public final TextView lblFTPPath;

  @NonNull
  public final TextView lblFTPUsername;

  @NonNull
  public final TextView lblTCPHost;

  @NonNull
  public final TextView lblTCPPort;

  /**
   * The EditText fields hold the widgets themselves, not their text, so values have to be read
   * from them at the time of use.
   */
  @NonNull
  public final EditText txtFTPHost;

  @NonNull
  public final EditText txtFTPPassword;

  @NonNull
  public final EditText txtFTPPath;

  @NonNull
  public final EditText txtFTPUsername;

  @NonNull
  public final EditText txtTCPHost;

  @NonNull
  public final EditText txtTCPPort;

  /**
   * Takes the root and all eighteen views by position. Many share a type, so swapping two
   * same-typed arguments would still compile; the call in bind must keep the declared order.
   */
  private ActivityFtpSettingsBinding(@NonNull ScrollView rootView,
      @NonNull RadioButton chkFTPEnable, @NonNull CheckBox chkGetImages,
      @NonNull RadioButton chkTCPEnable, @NonNull Button cmdFTPCheck,
      @NonNull Button cmdShowFTPPassword, @NonNull Button cmdTCPCheck,
      @NonNull TextView lblFTPHost, @NonNull TextView lblFTPPassword, @NonNull TextView lblFTPPath,
      @NonNull TextView lblFTPUsername, @NonNull TextView lblTCPHost, @NonNull TextView lblTCPPort,
      @NonNull EditText txtFTPHost, @NonNull EditText txtFTPPassword, @NonNull EditText txtFTPPath,
      @NonNull EditText txtFTPUsername, @NonNull EditText txtTCPHost, @NonNull EditText txtTCPPort) {
    this.rootView = rootView;
    this.chkFTPEnable = chkFTPEnable;
    this.chkGetImages = chkGetImages;
    this.chkTCPEnable = chkTCPEnable;
    this.cmdFTPCheck = cmdFTPCheck;
    this.cmdShowFTPPassword = cmdShowFTPPassword;
    this.cmdTCPCheck = cmdTCPCheck;
    this.lblFTPHost = lblFTPHost;
    this.lblFTPPassword = lblFTPPassword;
    this.lblFTPPath = lblFTPPath;
    this.lblFTPUsername = lblFTPUsername;
    this.lblTCPHost = lblTCPHost;
    this.lblTCPPort = lblTCPPort;
    this.txtFTPHost = txtFTPHost;
    this.txtFTPPassword = txtFTPPassword;
    this.txtFTPPath = txtFTPPath;
    this.txtFTPUsername = txtFTPUsername;
    this.txtTCPHost = txtTCPHost;
    this.txtTCPPort = txtTCPPort;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFtpSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false), which returns the tree unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFtpSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the layout's own root rather than parent, and
    // bind needs that root for its ScrollView cast to hold.
    View root = inflater.inflate(R.layout.activity_ftp_settings, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFtpSettingsBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be named.
    int id;
    missingId: {
      // Lookups run in field order. If two ids are missing, for example lblFTPPath and txtTCPPort,
      // only lblFTPPath is reported, because the break happens at the first null.
      id = R.id.chkFTPEnable;
      RadioButton chkFTPEnable = ViewBindings.findChildViewById(rootView, id);
      if (chkFTPEnable == null) {
        break missingId;
      }

      id = R.id.chkGetImages;
      CheckBox chkGetImages = ViewBindings.findChildViewById(rootView, id);
      if (chkGetImages == null) {
        break missingId;
      }

      id = R.id.chkTCPEnable;
      RadioButton chkTCPEnable = ViewBindings.findChildViewById(rootView, id);
      if (chkTCPEnable == null) {
        break missingId;
      }

      id = R.id.cmdFTPCheck;
      Button cmdFTPCheck = ViewBindings.findChildViewById(rootView, id);
      if (cmdFTPCheck == null) {
        break missingId;
      }

      id = R.id.cmdShowFTPPassword;
      Button cmdShowFTPPassword = ViewBindings.findChildViewById(rootView, id);
      if (cmdShowFTPPassword == null) {
        break missingId;
      }

      id = R.id.cmdTCPCheck;
      Button cmdTCPCheck = ViewBindings.findChildViewById(rootView, id);
      if (cmdTCPCheck == null) {
        break missingId;
      }

      id = R.id.lblFTPHost;
      TextView lblFTPHost = ViewBindings.findChildViewById(rootView, id);
      if (lblFTPHost == null) {
        break missingId;
      }

      id = R.id.lblFTPPassword;
      TextView lblFTPPassword = ViewBindings.findChildViewById(rootView, id);
      if (lblFTPPassword == null) {
        break missingId;
      }

      id = R.id.lblFTPPath;
      TextView lblFTPPath = ViewBindings.findChildViewById(rootView, id);
      if (lblFTPPath == null) {
        break missingId;
      }

      id = R.id.lblFTPUsername;
      TextView lblFTPUsername = ViewBindings.findChildViewById(rootView, id);
      if (lblFTPUsername == null) {
        break missingId;
      }

      id = R.id.lblTCPHost;
      TextView lblTCPHost = ViewBindings.findChildViewById(rootView, id);
      if (lblTCPHost == null) {
        break missingId;
      }

      id = R.id.lblTCPPort;
      TextView lblTCPPort = ViewBindings.findChildViewById(rootView, id);
      if (lblTCPPort == null) {
        break missingId;
      }

      id = R.id.txtFTPHost;
      EditText txtFTPHost = ViewBindings.findChildViewById(rootView, id);
      if (txtFTPHost == null) {
        break missingId;
      }

      id = R.id.txtFTPPassword;
      EditText txtFTPPassword = ViewBindings.findChildViewById(rootView, id);
      if (txtFTPPassword == null) {
        break missingId;
      }

      id = R.id.txtFTPPath;
      EditText txtFTPPath = ViewBindings.findChildViewById(rootView, id);
      if (txtFTPPath == null) {
        break missingId;
      }

      id = R.id.txtFTPUsername;
      EditText txtFTPUsername = ViewBindings.findChildViewById(rootView, id);
      if (txtFTPUsername == null) {
        break missingId;
      }

      id = R.id.txtTCPHost;
      EditText txtTCPHost = ViewBindings.findChildViewById(rootView, id);
      if (txtTCPHost == null) {
        break missingId;
      }

      id = R.id.txtTCPPort;
      EditText txtTCPPort = ViewBindings.findChildViewById(rootView, id);
      if (txtTCPPort == null) {
        break missingId;
      }

      // Reached only once all eighteen checks have passed, so every argument is non-null, matching
      // the NonNull annotations.
      return new ActivityFtpSettingsBinding((ScrollView) rootView, chkFTPEnable, chkGetImages,
          chkTCPEnable, cmdFTPCheck, cmdShowFTPPassword, cmdTCPCheck, lblFTPHost, lblFTPPassword,
          lblFTPPath, lblFTPUsername, lblTCPHost, lblTCPPort, txtFTPHost, txtFTPPassword,
          txtFTPPath, txtFTPUsername, txtTCPHost, txtTCPPort);
    }
    // getResourceName needs id to be a real resource; here id is always one of the R.id constants
    // assigned above.
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins the fixed prefix with the full resource name, so a missing txtFTPHost
    // yields a name ending in id/txtFTPHost.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
