/*
 * Binds the main settings screen layout to typed fields. Both inflate overloads build
 * R.layout.activity_main and hand the tree to bind. bind finds each of the twenty-five child views
 * by ID in a fixed order and, only if all are present, passes them with the CoordinatorLayout root
 * to the private constructor. Callers then reach the toolbar, the per-printer layouts, the IP
 * labels, the settings and test-print buttons, and the log and version text directly through the
 * public final fields.
 */
package com.alrorix.tinhtien.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.tinhtien.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it with its CoordinatorLayout
   * type.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * The bill, kiosk, kitchen and label groups each have a LinearLayout, an IP TextView, a settings
   * button and a test-print button, named alike across the four.
   */
  @NonNull
  public final LinearLayout billPrinterLayout;

  @NonNull
  public final MaterialButton btnBillSettings;

  @NonNull
  public final MaterialButton btnCopyLog;

  @NonNull
  public final MaterialButton btnKioskSettings;

  @NonNull
  public final MaterialButton btnKitchenSettings;

  @NonNull
  public final MaterialButton btnLabelSettings;

  @NonNull
  public final MaterialButton btnLanguage;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnPermissions;

  @NonNull
  public final MaterialButton btnTestBillPrint;

  @NonNull
  public final MaterialButton btnTestKioskPrint;

  @NonNull
  public final MaterialButton btnTestKitchenPrint;

  @NonNull
  public final MaterialButton btnTestLabelPrint;

  @NonNull
  public final MaterialButton btnUpdate;

  @NonNull
  public final LinearLayout kioskPrinterLayout;

  @NonNull
  public final LinearLayout kitchenPrinterLayout;

  @NonNull
  public final LinearLayout labelPrinterLayout;

  /**
   * The ScrollView is bound like any other child; bind does not check what it contains.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView textBillIP;

  @NonNull
  public final TextView textKioskIP;

  @NonNull
  public final TextView textKitchenIP;

  @NonNull
  public final TextView textLabelIP;

  @NonNull
  public final TextView textLog;

  @NonNull
  public final TextView textVersion;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so instances come only from bind, where every argument has already been checked for
   * null. All arguments are positional and many share a type, so a swapped pair in the call from
   * bind would still compile but bind the wrong views.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout billPrinterLayout, @NonNull MaterialButton btnBillSettings,
      @NonNull MaterialButton btnCopyLog, @NonNull MaterialButton btnKioskSettings,
      @NonNull MaterialButton btnKitchenSettings, @NonNull MaterialButton btnLabelSettings,
      @NonNull MaterialButton btnLanguage, @NonNull MaterialButton btnLogout,
      @NonNull MaterialButton btnPermissions, @NonNull MaterialButton btnTestBillPrint,
      @NonNull MaterialButton btnTestKioskPrint, @NonNull MaterialButton btnTestKitchenPrint,
      @NonNull MaterialButton btnTestLabelPrint, @NonNull MaterialButton btnUpdate,
      @NonNull LinearLayout kioskPrinterLayout, @NonNull LinearLayout kitchenPrinterLayout,
      @NonNull LinearLayout labelPrinterLayout, @NonNull ScrollView scrollView,
      @NonNull TextView textBillIP, @NonNull TextView textKioskIP,
      @NonNull TextView textKitchenIP, @NonNull TextView textLabelIP, @NonNull TextView textLog,
      @NonNull TextView textVersion, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.billPrinterLayout = billPrinterLayout;
    this.btnBillSettings = btnBillSettings;
    this.btnCopyLog = btnCopyLog;
    this.btnKioskSettings = btnKioskSettings;
    this.btnKitchenSettings = btnKitchenSettings;
    this.btnLabelSettings = btnLabelSettings;
    this.btnLanguage = btnLanguage;
    this.btnLogout = btnLogout;
    this.btnPermissions = btnPermissions;
    this.btnTestBillPrint = btnTestBillPrint;
    this.btnTestKioskPrint = btnTestKioskPrint;
    this.btnTestKitchenPrint = btnTestKitchenPrint;
    this.btnTestLabelPrint = btnTestLabelPrint;
    this.btnUpdate = btnUpdate;
    this.kioskPrinterLayout = kioskPrinterLayout;
    this.kitchenPrinterLayout = kitchenPrinterLayout;
    this.labelPrinterLayout = labelPrinterLayout;
    this.scrollView = scrollView;
    this.textBillIP = textBillIP;
    this.textKioskIP = textKioskIP;
    this.textKitchenIP = textKitchenIP;
    this.textLabelIP = textLabelIP;
    this.textLog = textLog;
    this.textVersion = textVersion;
    this.toolbar = toolbar;
  }

  /**
   * The return type narrows ViewBinding's View to CoordinatorLayout, so callers can use it without
   * a cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_ attributes from the XML are not turned into LayoutParams;
   * the three-argument form with a real parent keeps them.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so LayoutParams can be built, and attach stays false so the call
    // returns the layout root rather than the parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // With attachToParent true the caller must supply a parent; a null one throws a
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Leaving this labelled block by break skips the return and falls through to the error path.
    // id then still holds the ID whose lookup came back null.
    missingId: {
      // The order of lookups matters only for reporting: when several views are missing, the first
      // one in this order is the one named.
      id = R.id.billPrinterLayout;
      // findChildViewById searches the root's descendants, not the root itself. Its generic result
      // is cast to the variable's type, so a view of another class under this ID throws a
      // ClassCastException here.
      LinearLayout billPrinterLayout = ViewBindings.findChildViewById(rootView, id);
      if (billPrinterLayout == null) {
        break missingId;
      }

      id = R.id.btnBillSettings;
      MaterialButton btnBillSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnBillSettings == null) {
        break missingId;
      }

      id = R.id.btnCopyLog;
      MaterialButton btnCopyLog = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyLog == null) {
        break missingId;
      }

      id = R.id.btnKioskSettings;
      MaterialButton btnKioskSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnKioskSettings == null) {
        break missingId;
      }

      id = R.id.btnKitchenSettings;
      MaterialButton btnKitchenSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnKitchenSettings == null) {
        break missingId;
      }

      id = R.id.btnLabelSettings;
      MaterialButton btnLabelSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnLabelSettings == null) {
        break missingId;
      }

      id = R.id.btnLanguage;
      MaterialButton btnLanguage = ViewBindings.findChildViewById(rootView, id);
      if (btnLanguage == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnPermissions;
      MaterialButton btnPermissions = ViewBindings.findChildViewById(rootView, id);
      if (btnPermissions == null) {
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

      id = R.id.btnUpdate;
      MaterialButton btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.kioskPrinterLayout;
      LinearLayout kioskPrinterLayout = ViewBindings.findChildViewById(rootView, id);
      if (kioskPrinterLayout == null) {
        break missingId;
      }

      id = R.id.kitchenPrinterLayout;
      LinearLayout kitchenPrinterLayout = ViewBindings.findChildViewById(rootView, id);
      if (kitchenPrinterLayout == null) {
        break missingId;
      }

      id = R.id.labelPrinterLayout;
      LinearLayout labelPrinterLayout = ViewBindings.findChildViewById(rootView, id);
      if (labelPrinterLayout == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.textBillIP;
      TextView textBillIP = ViewBindings.findChildViewById(rootView, id);
      if (textBillIP == null) {
        break missingId;
      }

      id = R.id.textKioskIP;
      TextView textKioskIP = ViewBindings.findChildViewById(rootView, id);
      if (textKioskIP == null) {
        break missingId;
      }

      id = R.id.textKitchenIP;
      TextView textKitchenIP = ViewBindings.findChildViewById(rootView, id);
      if (textKitchenIP == null) {
        break missingId;
      }

      id = R.id.textLabelIP;
      TextView textLabelIP = ViewBindings.findChildViewById(rootView, id);
      if (textLabelIP == null) {
        break missingId;
      }

      id = R.id.textLog;
      TextView textLog = ViewBindings.findChildViewById(rootView, id);
      if (textLog == null) {
        break missingId;
      }

      id = R.id.textVersion;
      TextView textVersion = ViewBindings.findChildViewById(rootView, id);
      if (textVersion == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all twenty-five lookups returned views. The cast requires the layout
      // root to be a CoordinatorLayout, or a ClassCastException is thrown.
      return new ActivityMainBinding((CoordinatorLayout) rootView, billPrinterLayout,
          btnBillSettings, btnCopyLog, btnKioskSettings, btnKitchenSettings, btnLabelSettings,
          btnLanguage, btnLogout, btnPermissions, btnTestBillPrint, btnTestKioskPrint,
          btnTestKitchenPrint, btnTestLabelPrint, btnUpdate, kioskPrinterLayout,
          kitchenPrinterLayout, labelPrinterLayout, scrollView, textBillIP, textKioskIP,
          textKitchenIP, textLabelIP, textLog, textVersion, toolbar);
    }
    // A missing view ends in an exception, so a binding with a null field is never returned.
    // getResourceName gives the package:type/entry form of the failed ID for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
