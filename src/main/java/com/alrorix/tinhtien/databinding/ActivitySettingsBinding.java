/*
 * Binds the views of the settings screen layout to typed final fields so callers reach each
 * control without their own lookups. A caller gets an instance from inflate, which inflates
 * R.layout.activity_settings and passes its root to bind, or from bind directly with a view
 * already inflated from that layout. bind looks up every required child by ID in a fixed order and
 * stops at the first one it cannot find, throwing a NullPointerException that names it. Only when
 * all are found does it call the private constructor, which stores each reference once. After that
 * the fields never change, and getRoot returns the LinearLayout at the top of the layout.
 */
package com.alrorix.tinhtien.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.tinhtien.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. bind casts the view it receives to
   * LinearLayout, so the layout's top view must be a LinearLayout or a ClassCastException is
   * thrown.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnSaveSettings;

  /**
   * The select buttons repeat once for each of Bill, Kiosk, Kitchen and Label. The test-print
   * buttons, IP fields, Bluetooth and LAN containers, radio groups, enable switches and device
   * texts below follow the same four-way pattern, so adding a fifth role means adding a field, a
   * constructor parameter, an assignment and a lookup in bind.
   */
  @NonNull
  public final MaterialButton btnSelectBillBluetooth;

  @NonNull
  public final MaterialButton btnSelectKioskBluetooth;

  @NonNull
  public final MaterialButton btnSelectKitchenBluetooth;

  @NonNull
  public final MaterialButton btnSelectLabelBluetooth;

  @NonNull
  public final MaterialButton btnTestBillPrint;

  @NonNull
  public final MaterialButton btnTestKioskPrint;

  @NonNull
  public final MaterialButton btnTestKitchenPrint;

  @NonNull
  public final MaterialButton btnTestLabelPrint;

  /**
   * Found by its own ID among all descendants of the root. It is therefore bound as a separate
   * field, apart from any container it sits in within the layout.
   */
  @NonNull
  public final TextInputEditText editBillIP;

  @NonNull
  public final TextInputEditText editKioskIP;

  @NonNull
  public final TextInputEditText editKitchenIP;

  @NonNull
  public final TextInputEditText editLabelIP;

  /**
   * Each role has a Bluetooth container and a LAN container as separate fields. The binding sets
   * no visibility on either, so any switching between them is up to the code that uses these
   * fields.
   */
  @NonNull
  public final LinearLayout layoutBillBluetooth;

  /**
   * Typed as TextInputLayout, unlike the LinearLayout containers beside it. If the layout gave
   * this ID to a view of another class, the assignment in bind would throw a ClassCastException
   * instead of reporting the view as missing.
   */
  @NonNull
  public final TextInputLayout layoutBillIP;

  @NonNull
  public final LinearLayout layoutBillLAN;

  @NonNull
  public final LinearLayout layoutKioskBluetooth;

  @NonNull
  public final TextInputLayout layoutKioskIP;

  @NonNull
  public final LinearLayout layoutKioskLAN;

  @NonNull
  public final LinearLayout layoutKitchenBluetooth;

  @NonNull
  public final TextInputLayout layoutKitchenIP;

  @NonNull
  public final LinearLayout layoutKitchenLAN;

  @NonNull
  public final LinearLayout layoutLabelBluetooth;

  @NonNull
  public final TextInputLayout layoutLabelIP;

  @NonNull
  public final LinearLayout layoutLabelLAN;

  @NonNull
  public final RadioButton radioBillBluetooth;

  /**
   * The RadioGroup is exposed alongside the two Bill radio buttons. A caller can listen on the
   * group or read each button's checked state, and the binding imposes neither.
   */
  @NonNull
  public final RadioGroup radioBillConnectionType;

  @NonNull
  public final RadioButton radioBillLAN;

  @NonNull
  public final RadioButton radioKioskBluetooth;

  @NonNull
  public final RadioGroup radioKioskConnectionType;

  @NonNull
  public final RadioButton radioKioskLAN;

  @NonNull
  public final RadioButton radioKitchenBluetooth;

  @NonNull
  public final RadioGroup radioKitchenConnectionType;

  @NonNull
  public final RadioButton radioKitchenLAN;

  @NonNull
  public final RadioButton radioLabelBluetooth;

  @NonNull
  public final RadioGroup radioLabelConnectionType;

  @NonNull
  public final RadioButton radioLabelLAN;

  /**
   * switchAutoCut, switchAutoOpenCashDrawer and switchPrintBeep carry no role in their names, so
   * there is one view each rather than one per role. The enable switches that follow are per role.
   */
  @NonNull
  public final SwitchMaterial switchAutoCut;

  @NonNull
  public final SwitchMaterial switchAutoOpenCashDrawer;

  @NonNull
  public final SwitchMaterial switchBillEnabled;

  @NonNull
  public final SwitchMaterial switchKioskEnabled;

  @NonNull
  public final SwitchMaterial switchKitchenEnabled;

  @NonNull
  public final SwitchMaterial switchLabelEnabled;

  @NonNull
  public final SwitchMaterial switchPrintBeep;

  /**
   * A plain TextView that bind only checks for presence. Nothing in this class writes its text.
   */
  @NonNull
  public final TextView textBillBluetoothDevice;

  @NonNull
  public final TextView textKioskBluetoothDevice;

  @NonNull
  public final TextView textKitchenBluetoothDevice;

  @NonNull
  public final TextView textLabelBluetoothDevice;

  @NonNull
  public final TextView textStatusMessage;

  /**
   * Looked up last in bind. If the toolbar and an earlier view are both absent, only the earlier
   * view is named in the exception.
   */
  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so instances come only from bind, which passes views it has just found and checked
   * for null. Many parameters share a type, so swapping two in this list or in the call in bind
   * would still compile but wire the wrong view to a field; the order here must match that call
   * exactly.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnLogout,
      @NonNull MaterialButton btnSaveSettings, @NonNull MaterialButton btnSelectBillBluetooth,
      @NonNull MaterialButton btnSelectKioskBluetooth,
      @NonNull MaterialButton btnSelectKitchenBluetooth,
      @NonNull MaterialButton btnSelectLabelBluetooth, @NonNull MaterialButton btnTestBillPrint,
      @NonNull MaterialButton btnTestKioskPrint, @NonNull MaterialButton btnTestKitchenPrint,
      @NonNull MaterialButton btnTestLabelPrint, @NonNull TextInputEditText editBillIP,
      @NonNull TextInputEditText editKioskIP, @NonNull TextInputEditText editKitchenIP,
      @NonNull TextInputEditText editLabelIP, @NonNull LinearLayout layoutBillBluetooth,
      @NonNull TextInputLayout layoutBillIP, @NonNull LinearLayout layoutBillLAN,
      @NonNull LinearLayout layoutKioskBluetooth, @NonNull TextInputLayout layoutKioskIP,
      @NonNull LinearLayout layoutKioskLAN, @NonNull LinearLayout layoutKitchenBluetooth,
      @NonNull TextInputLayout layoutKitchenIP, @NonNull LinearLayout layoutKitchenLAN,
      @NonNull LinearLayout layoutLabelBluetooth, @NonNull TextInputLayout layoutLabelIP,
      @NonNull LinearLayout layoutLabelLAN, @NonNull RadioButton radioBillBluetooth,
      @NonNull RadioGroup radioBillConnectionType, @NonNull RadioButton radioBillLAN,
      @NonNull RadioButton radioKioskBluetooth, @NonNull RadioGroup radioKioskConnectionType,
      @NonNull RadioButton radioKioskLAN, @NonNull RadioButton radioKitchenBluetooth,
      @NonNull RadioGroup radioKitchenConnectionType, @NonNull RadioButton radioKitchenLAN,
      @NonNull RadioButton radioLabelBluetooth, @NonNull RadioGroup radioLabelConnectionType,
      @NonNull RadioButton radioLabelLAN, @NonNull SwitchMaterial switchAutoCut,
      @NonNull SwitchMaterial switchAutoOpenCashDrawer, @NonNull SwitchMaterial switchBillEnabled,
      @NonNull SwitchMaterial switchKioskEnabled, @NonNull SwitchMaterial switchKitchenEnabled,
      @NonNull SwitchMaterial switchLabelEnabled, @NonNull SwitchMaterial switchPrintBeep,
      @NonNull TextView textBillBluetoothDevice, @NonNull TextView textKioskBluetoothDevice,
      @NonNull TextView textKitchenBluetoothDevice, @NonNull TextView textLabelBluetoothDevice,
      @NonNull TextView textStatusMessage, @NonNull MaterialToolbar toolbar) {
    // Plain assignments with no checks. The @NonNull annotations guide tools at compile time and
    // do not reject null at run time.
    this.rootView = rootView;
    this.btnLogout = btnLogout;
    this.btnSaveSettings = btnSaveSettings;
    this.btnSelectBillBluetooth = btnSelectBillBluetooth;
    this.btnSelectKioskBluetooth = btnSelectKioskBluetooth;
    this.btnSelectKitchenBluetooth = btnSelectKitchenBluetooth;
    this.btnSelectLabelBluetooth = btnSelectLabelBluetooth;
    this.btnTestBillPrint = btnTestBillPrint;
    this.btnTestKioskPrint = btnTestKioskPrint;
    this.btnTestKitchenPrint = btnTestKitchenPrint;
    this.btnTestLabelPrint = btnTestLabelPrint;
    this.editBillIP = editBillIP;
    this.editKioskIP = editKioskIP;
    this.editKitchenIP = editKitchenIP;
    this.editLabelIP = editLabelIP;
    this.layoutBillBluetooth = layoutBillBluetooth;
    this.layoutBillIP = layoutBillIP;
    this.layoutBillLAN = layoutBillLAN;
    this.layoutKioskBluetooth = layoutKioskBluetooth;
    this.layoutKioskIP = layoutKioskIP;
    this.layoutKioskLAN = layoutKioskLAN;
    this.layoutKitchenBluetooth = layoutKitchenBluetooth;
    this.layoutKitchenIP = layoutKitchenIP;
    this.layoutKitchenLAN = layoutKitchenLAN;
    this.layoutLabelBluetooth = layoutLabelBluetooth;
    this.layoutLabelIP = layoutLabelIP;
    this.layoutLabelLAN = layoutLabelLAN;
    this.radioBillBluetooth = radioBillBluetooth;
    this.radioBillConnectionType = radioBillConnectionType;
    this.radioBillLAN = radioBillLAN;
    this.radioKioskBluetooth = radioKioskBluetooth;
    this.radioKioskConnectionType = radioKioskConnectionType;
    this.radioKioskLAN = radioKioskLAN;
    this.radioKitchenBluetooth = radioKitchenBluetooth;
    this.radioKitchenConnectionType = radioKitchenConnectionType;
    this.radioKitchenLAN = radioKitchenLAN;
    this.radioLabelBluetooth = radioLabelBluetooth;
    this.radioLabelConnectionType = radioLabelConnectionType;
    this.radioLabelLAN = radioLabelLAN;
    this.switchAutoCut = switchAutoCut;
    this.switchAutoOpenCashDrawer = switchAutoOpenCashDrawer;
    this.switchBillEnabled = switchBillEnabled;
    this.switchKioskEnabled = switchKioskEnabled;
    this.switchKitchenEnabled = switchKitchenEnabled;
    this.switchLabelEnabled = switchLabelEnabled;
    this.switchPrintBeep = switchPrintBeep;
    this.textBillBluetoothDevice = textBillBluetoothDevice;
    this.textKioskBluetoothDevice = textKioskBluetoothDevice;
    this.textKitchenBluetoothDevice = textKitchenBluetoothDevice;
    this.textLabelBluetoothDevice = textLabelBluetoothDevice;
    this.textStatusMessage = textStatusMessage;
    this.toolbar = toolbar;
  }

  /**
   * Satisfies ViewBinding with a covariant LinearLayout return, so code that needs the
   * LinearLayout itself gets it without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and attachToParent false. With no parent, LayoutInflater creates
   * no layout parameters from the root's layout_ attributes.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is given but attachToParent is false, parent only supplies layout parameters for
   * the inflated root and the root is not added to it.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false for attaching, so inflate returns the layout's own root rather
    // than the parent. bind needs that root, because it searches the root's descendants and casts
    // the root to LinearLayout.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // Attaching is done by hand after inflation. If attachToParent is true and parent is null, the
    // addView call throws a NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Precondition: rootView is the root of this layout, is a LinearLayout, and has a view for every
   * listed ID among its descendants. For example, if both textStatusMessage and toolbar were
   * absent, the search would stop at textStatusMessage, id would hold R.id.textStatusMessage, and
   * only that name would appear in the exception.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labeled block: each break skips the return and jumps to the throw below, with id still
    // holding the ID of the view that was just looked up. The block never ends by falling through,
    // because its last statement returns.
    missingId: {
      // id is set before each lookup, not after, so that at any break it names exactly the view
      // that was not found.
      id = R.id.btnLogout;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when no view has the ID. The generic result is cast to the local's declared type at
      // this assignment.
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnSaveSettings;
      MaterialButton btnSaveSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveSettings == null) {
        break missingId;
      }

      id = R.id.btnSelectBillBluetooth;
      MaterialButton btnSelectBillBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectBillBluetooth == null) {
        break missingId;
      }

      id = R.id.btnSelectKioskBluetooth;
      MaterialButton btnSelectKioskBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectKioskBluetooth == null) {
        break missingId;
      }

      id = R.id.btnSelectKitchenBluetooth;
      MaterialButton btnSelectKitchenBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectKitchenBluetooth == null) {
        break missingId;
      }

      id = R.id.btnSelectLabelBluetooth;
      MaterialButton btnSelectLabelBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectLabelBluetooth == null) {
        break missingId;
      }

      id = R.id.btnTestBillPrint;
      MaterialButton btnTestBillPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnTestBillPrint == null) {
        break missingId;
      }

      id = R.id.btnTestKioskPrint;
      MaterialButton btnTestKioskPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnTestKioskPrint == null) {
        break missingId;
      }

      id = R.id.btnTestKitchenPrint;
      MaterialButton btnTestKitchenPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnTestKitchenPrint == null) {
        break missingId;
      }

      id = R.id.btnTestLabelPrint;
      MaterialButton btnTestLabelPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnTestLabelPrint == null) {
        break missingId;
      }

      id = R.id.editBillIP;
      TextInputEditText editBillIP = ViewBindings.findChildViewById(rootView, id);
      if (editBillIP == null) {
        break missingId;
      }

      id = R.id.editKioskIP;
      TextInputEditText editKioskIP = ViewBindings.findChildViewById(rootView, id);
      if (editKioskIP == null) {
        break missingId;
      }

      id = R.id.editKitchenIP;
      TextInputEditText editKitchenIP = ViewBindings.findChildViewById(rootView, id);
      if (editKitchenIP == null) {
        break missingId;
      }

      id = R.id.editLabelIP;
      TextInputEditText editLabelIP = ViewBindings.findChildViewById(rootView, id);
      if (editLabelIP == null) {
        break missingId;
      }

      // The containers are looked up like any other view. Being present is all that bind checks,
      // and their children are reached only through their own IDs.
      id = R.id.layoutBillBluetooth;
      LinearLayout layoutBillBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (layoutBillBluetooth == null) {
        break missingId;
      }

      id = R.id.layoutBillIP;
      TextInputLayout layoutBillIP = ViewBindings.findChildViewById(rootView, id);
      if (layoutBillIP == null) {
        break missingId;
      }

      id = R.id.layoutBillLAN;
      LinearLayout layoutBillLAN = ViewBindings.findChildViewById(rootView, id);
      if (layoutBillLAN == null) {
        break missingId;
      }

      id = R.id.layoutKioskBluetooth;
      LinearLayout layoutKioskBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (layoutKioskBluetooth == null) {
        break missingId;
      }

      id = R.id.layoutKioskIP;
      TextInputLayout layoutKioskIP = ViewBindings.findChildViewById(rootView, id);
      if (layoutKioskIP == null) {
        break missingId;
      }

      id = R.id.layoutKioskLAN;
      LinearLayout layoutKioskLAN = ViewBindings.findChildViewById(rootView, id);
      if (layoutKioskLAN == null) {
        break missingId;
      }

      id = R.id.layoutKitchenBluetooth;
      LinearLayout layoutKitchenBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (layoutKitchenBluetooth == null) {
        break missingId;
      }

      id = R.id.layoutKitchenIP;
      TextInputLayout layoutKitchenIP = ViewBindings.findChildViewById(rootView, id);
      if (layoutKitchenIP == null) {
        break missingId;
      }

      id = R.id.layoutKitchenLAN;
      LinearLayout layoutKitchenLAN = ViewBindings.findChildViewById(rootView, id);
      if (layoutKitchenLAN == null) {
        break missingId;
      }

      id = R.id.layoutLabelBluetooth;
      LinearLayout layoutLabelBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (layoutLabelBluetooth == null) {
        break missingId;
      }

      id = R.id.layoutLabelIP;
      TextInputLayout layoutLabelIP = ViewBindings.findChildViewById(rootView, id);
      if (layoutLabelIP == null) {
        break missingId;
      }

      id = R.id.layoutLabelLAN;
      LinearLayout layoutLabelLAN = ViewBindings.findChildViewById(rootView, id);
      if (layoutLabelLAN == null) {
        break missingId;
      }

      // Radio buttons and their groups are looked up independently by ID. bind does not check that
      // a button lies inside the group that shares its role.
      id = R.id.radioBillBluetooth;
      RadioButton radioBillBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (radioBillBluetooth == null) {
        break missingId;
      }

      id = R.id.radioBillConnectionType;
      RadioGroup radioBillConnectionType = ViewBindings.findChildViewById(rootView, id);
      if (radioBillConnectionType == null) {
        break missingId;
      }

      id = R.id.radioBillLAN;
      RadioButton radioBillLAN = ViewBindings.findChildViewById(rootView, id);
      if (radioBillLAN == null) {
        break missingId;
      }

      id = R.id.radioKioskBluetooth;
      RadioButton radioKioskBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (radioKioskBluetooth == null) {
        break missingId;
      }

      id = R.id.radioKioskConnectionType;
      RadioGroup radioKioskConnectionType = ViewBindings.findChildViewById(rootView, id);
      if (radioKioskConnectionType == null) {
        break missingId;
      }

      id = R.id.radioKioskLAN;
      RadioButton radioKioskLAN = ViewBindings.findChildViewById(rootView, id);
      if (radioKioskLAN == null) {
        break missingId;
      }

      id = R.id.radioKitchenBluetooth;
      RadioButton radioKitchenBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (radioKitchenBluetooth == null) {
        break missingId;
      }

      id = R.id.radioKitchenConnectionType;
      RadioGroup radioKitchenConnectionType = ViewBindings.findChildViewById(rootView, id);
      if (radioKitchenConnectionType == null) {
        break missingId;
      }

      id = R.id.radioKitchenLAN;
      RadioButton radioKitchenLAN = ViewBindings.findChildViewById(rootView, id);
      if (radioKitchenLAN == null) {
        break missingId;
      }

      id = R.id.radioLabelBluetooth;
      RadioButton radioLabelBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (radioLabelBluetooth == null) {
        break missingId;
      }

      id = R.id.radioLabelConnectionType;
      RadioGroup radioLabelConnectionType = ViewBindings.findChildViewById(rootView, id);
      if (radioLabelConnectionType == null) {
        break missingId;
      }

      id = R.id.radioLabelLAN;
      RadioButton radioLabelLAN = ViewBindings.findChildViewById(rootView, id);
      if (radioLabelLAN == null) {
        break missingId;
      }

      // The lookup order follows the field order, which is alphabetical, so role-less switches sit
      // among the per-role ones. That order decides which view is named when several are missing.
      id = R.id.switchAutoCut;
      SwitchMaterial switchAutoCut = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoCut == null) {
        break missingId;
      }

      id = R.id.switchAutoOpenCashDrawer;
      SwitchMaterial switchAutoOpenCashDrawer = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoOpenCashDrawer == null) {
        break missingId;
      }

      id = R.id.switchBillEnabled;
      SwitchMaterial switchBillEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchBillEnabled == null) {
        break missingId;
      }

      id = R.id.switchKioskEnabled;
      SwitchMaterial switchKioskEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchKioskEnabled == null) {
        break missingId;
      }

      id = R.id.switchKitchenEnabled;
      SwitchMaterial switchKitchenEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchKitchenEnabled == null) {
        break missingId;
      }

      id = R.id.switchLabelEnabled;
      SwitchMaterial switchLabelEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchLabelEnabled == null) {
        break missingId;
      }

      id = R.id.switchPrintBeep;
      SwitchMaterial switchPrintBeep = ViewBindings.findChildViewById(rootView, id);
      if (switchPrintBeep == null) {
        break missingId;
      }

      // The four device texts and the status message are typed only as TextView, so any TextView
      // subclass with these IDs passes the cast.
      id = R.id.textBillBluetoothDevice;
      TextView textBillBluetoothDevice = ViewBindings.findChildViewById(rootView, id);
      if (textBillBluetoothDevice == null) {
        break missingId;
      }

      id = R.id.textKioskBluetoothDevice;
      TextView textKioskBluetoothDevice = ViewBindings.findChildViewById(rootView, id);
      if (textKioskBluetoothDevice == null) {
        break missingId;
      }

      id = R.id.textKitchenBluetoothDevice;
      TextView textKitchenBluetoothDevice = ViewBindings.findChildViewById(rootView, id);
      if (textKitchenBluetoothDevice == null) {
        break missingId;
      }

      id = R.id.textLabelBluetoothDevice;
      TextView textLabelBluetoothDevice = ViewBindings.findChildViewById(rootView, id);
      if (textLabelBluetoothDevice == null) {
        break missingId;
      }

      id = R.id.textStatusMessage;
      TextView textStatusMessage = ViewBindings.findChildViewById(rootView, id);
      if (textStatusMessage == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after every lookup has succeeded, so every argument is non-null. The cast of
      // rootView happens here, after all lookups, so a root of the wrong class passes every lookup
      // and then fails with a ClassCastException.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnLogout, btnSaveSettings,
          btnSelectBillBluetooth, btnSelectKioskBluetooth, btnSelectKitchenBluetooth,
          btnSelectLabelBluetooth, btnTestBillPrint, btnTestKioskPrint, btnTestKitchenPrint,
          btnTestLabelPrint, editBillIP, editKioskIP, editKitchenIP, editLabelIP,
          layoutBillBluetooth, layoutBillIP, layoutBillLAN, layoutKioskBluetooth, layoutKioskIP,
          layoutKioskLAN, layoutKitchenBluetooth, layoutKitchenIP, layoutKitchenLAN,
          layoutLabelBluetooth, layoutLabelIP, layoutLabelLAN, radioBillBluetooth,
          radioBillConnectionType, radioBillLAN, radioKioskBluetooth, radioKioskConnectionType,
          radioKioskLAN, radioKitchenBluetooth, radioKitchenConnectionType, radioKitchenLAN,
          radioLabelBluetooth, radioLabelConnectionType, radioLabelLAN, switchAutoCut,
          switchAutoOpenCashDrawer, switchBillEnabled, switchKioskEnabled, switchKitchenEnabled,
          switchLabelEnabled, switchPrintBeep, textBillBluetoothDevice, textKioskBluetoothDevice,
          textKitchenBluetoothDevice, textLabelBluetoothDevice, textStatusMessage, toolbar);
    }
    // Turns the numeric ID into its full resource name, for example
    // "com.alrorix.tinhtien:id/toolbar", so the message names the missing view. getResourceName
    // throws Resources.NotFoundException if the ID has no name.
    String missingId = rootView.getResources().getResourceName(id);
    // concat builds a message such as "Missing required view with ID:
    // com.alrorix.tinhtien:id/btnLogout". The exception type is NullPointerException, although no
    // null reference is dereferenced.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
