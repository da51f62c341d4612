/*
 * Edits and persists connection settings for the bill, kitchen, label and kiosk printers plus
 * three general print switches, all kept in the "printer_settings" SharedPreferences file.
 * onCreate inflates the layout, copies stored values into the views, then wires listeners, in that
 * order. Picking a Bluetooth printer first passes through ensureBluetoothEnabled, which may park
 * the next step in pendingBluetoothCallback until onActivityResult reports the system enable
 * dialog's outcome. saveSettings validates and writes everything in one editor and then broadcasts
 * a reload request. Test prints read the saved preferences, render a text receipt to a base64 PNG
 * and send it through PrinterService, or through TSPLLabelService for the label printer.
 */
package com.alrorix.tinhtien;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = "SettingsActivity";
    /**
     * Every read and write in this class uses this file name, and testPrintByType reads back
     * exactly what saveSettings stored, so renaming it would separate the test print from the
     * saved settings.
     */
    private static final String PREFS_NAME = "printer_settings";
    /**
     * Only REQUEST_ENABLE_BLUETOOTH (3) is passed to startActivityForResult; codes 1, 2, 4 and 5
     * never reach onActivityResult and only tell the device-picker dialog in selectBluetoothDevice
     * which printer's address and text view to update.
     */
    private static final int REQUEST_SELECT_BILL_BLUETOOTH = 1;
    private static final int REQUEST_SELECT_KITCHEN_BLUETOOTH = 2;
    private static final int REQUEST_ENABLE_BLUETOOTH = 3;
    // Request code cho Label
    private static final int REQUEST_SELECT_LABEL_BLUETOOTH = 4;
    
    // Request code cho Kiosk
    private static final int REQUEST_SELECT_KIOSK_BLUETOOTH = 5;

    /**
     * Views come from findViewById and stay null when the layout lacks an id; the label-printer
     * views are treated as optional and are null-checked before use.
     */
    private SwitchMaterial switchBillEnabled, switchKitchenEnabled, switchLabelEnabled, switchKioskEnabled;
    private SwitchMaterial switchAutoCut, switchPrintBeep, switchAutoOpenCashDrawer;
    private RadioGroup radioBillConnectionType, radioKitchenConnectionType, radioLabelConnectionType, radioKioskConnectionType;
    private TextInputEditText editBillIP, editKitchenIP, editLabelIP, editKioskIP;
    private MaterialButton btnTestBillPrint, btnTestKitchenPrint, btnTestLabelPrint, btnTestKioskPrint;
    private MaterialButton btnLogout;
    private MaterialButton btnSelectBillBluetooth, btnSelectKitchenBluetooth, btnSelectLabelBluetooth, btnSelectKioskBluetooth;
    private TextView textBillBluetoothDevice, textKitchenBluetoothDevice, textLabelBluetoothDevice, textKioskBluetoothDevice;
    private MaterialButton btnSaveSettings;
    private TextView textStatusMessage;

    /**
     * Hold the device chosen on screen, starting empty; loadSettings fills bill, kitchen and kiosk
     * from preferences, the picker dialog overwrites them, and saveSettings persists them only
     * when that printer's connection type is Bluetooth.
     */
    private String selectedBillBluetoothAddress = "";
    private String selectedKitchenBluetoothAddress = "";
    private String selectedLabelBluetoothAddress = "";
    private String selectedKioskBluetoothAddress = ""; // Địa chỉ Bluetooth cho Kiosk

    // Printer service for Bill, Kitchen, and Kiosk
    private PrinterService printerService;
    // TSPL label service for label test prints (50x30)
    private TSPLLabelService tsplLabelService;

    // Biến để lưu callback sau khi bật Bluetooth
    private Runnable pendingBluetoothCallback;

    /**
     * Runs initViews, loadSettings and setupListeners in that order, which matters: loadSettings
     * checks the radio buttons before any listener exists, so setupListeners sets the
     * LAN/Bluetooth panel visibility itself from the stored values. The services are built
     * afterwards because the "action" extra may start a test print that needs printerService.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // IllegalStateException gets its own handler that retries setup under a platform theme;
        // any other exception ends the screen with a toast.
        try {
            // Set theme NoActionBar before setContentView
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            
            setContentView(R.layout.activity_settings);
            
            // Setup toolbar - ensure it's visible
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                // Closes the screen from the toolbar's navigation icon, matching what
                // onOptionsItemSelected does for the home item.
                toolbar.setNavigationOnClickListener(v -> finish());
                toolbar.setVisibility(View.VISIBLE); // Ensure toolbar is visible
            }
            
            // Must come first: loadSettings and setupListeners write into and attach listeners to
            // the fields this assigns.
            initViews();
            loadSettings();
            setupListeners();

            // Khởi tạo PrinterService
            printerService = new PrinterService(this, message -> {
                Log.d(TAG, "PrinterService: " + message);
            });
            // Khởi tạo TSPLLabelService để in test label theo kích thước tùy chỉnh (50x30)
            tsplLabelService = new TSPLLabelService(this, message -> {
                Log.d(TAG, message);
            });

            // Lệnh từ màn hình chính: in thử theo loại máy in, hoặc đăng xuất
            String action = getIntent().getStringExtra("action");
            if ("logout".equals(action)) {
                confirmLogout();
            } else if (action != null) {
                // The test print uses only what is already stored, since no field has been edited
                // yet at this point.
                testPrintByType(action);
            }
            
        } catch (IllegalStateException e) {
            // Repeats the normal setup under the framework's own NoActionBar theme; this path
            // builds the same views, settings and services but does not read the "action" extra.
            Log.e(TAG, "ActionBar conflict error", e);
            // Fallback: use different theme without ActionBar
            try {
                // Applied before inflating again so the re-created views pick up this theme
                // instead of the AppCompat one.
                setTheme(android.R.style.Theme_Material_Light_NoActionBar);
                setContentView(R.layout.activity_settings);
                
                Toolbar toolbar = findViewById(R.id.toolbar);
                if (toolbar != null) {
                    toolbar.setNavigationOnClickListener(v -> finish());
                }
                
                initViews();
                loadSettings();
                setupListeners();
                
                printerService = new PrinterService(this, message -> {
                    Log.d(TAG, "PrinterService: " + message);
                });
                tsplLabelService = new TSPLLabelService(this, message -> Log.d(TAG, message));
            } catch (Exception e2) {
                // If the retry also fails there is no usable screen, so the error is shown and the
                // activity closes.
                Log.e(TAG, "Failed to fix ActionBar conflict", e2);
                Toast.makeText(this, "Lỗi khởi tạo: " + e2.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (Exception e) {
            // Any other failure during setup is reported and the activity is closed rather than
            // left half-built.
            Log.e(TAG, "Error in onCreate", e);
            Toast.makeText(this, "Lỗi khởi tạo: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Assigns each view field from the inflated layout; ids missing from the layout give null and
     * the method carries on, so later code has to null-check the optional views.
     */
    private void initViews() {
        try {
            switchBillEnabled = findViewById(R.id.switchBillEnabled);
            switchKitchenEnabled = findViewById(R.id.switchKitchenEnabled);
            switchLabelEnabled = findViewById(R.id.switchLabelEnabled); // Có thể null nếu không có trong layout
            switchKioskEnabled = findViewById(R.id.switchKioskEnabled);

            switchAutoCut = findViewById(R.id.switchAutoCut);
            switchPrintBeep = findViewById(R.id.switchPrintBeep);
            switchAutoOpenCashDrawer = findViewById(R.id.switchAutoOpenCashDrawer);

            radioBillConnectionType = findViewById(R.id.radioBillConnectionType);
            radioKitchenConnectionType = findViewById(R.id.radioKitchenConnectionType);
            radioLabelConnectionType = findViewById(R.id.radioLabelConnectionType); // Có thể null nếu không có trong layout
            radioKioskConnectionType = findViewById(R.id.radioKioskConnectionType);

            editBillIP = findViewById(R.id.editBillIP);
            editKitchenIP = findViewById(R.id.editKitchenIP);
            editLabelIP = findViewById(R.id.editLabelIP); // Có thể null nếu không có trong layout
            editKioskIP = findViewById(R.id.editKioskIP);

            btnTestBillPrint = findViewById(R.id.btnTestBillPrint);
            btnTestKitchenPrint = findViewById(R.id.btnTestKitchenPrint);
            btnTestLabelPrint = findViewById(R.id.btnTestLabelPrint);
            btnTestKioskPrint = findViewById(R.id.btnTestKioskPrint);
            btnLogout = findViewById(R.id.btnLogout); // Có thể null nếu không có trong layout
            btnSelectBillBluetooth = findViewById(R.id.btnSelectBillBluetooth);
            btnSelectKitchenBluetooth = findViewById(R.id.btnSelectKitchenBluetooth);
            btnSelectLabelBluetooth = findViewById(R.id.btnSelectLabelBluetooth); // Có thể null nếu không có trong layout
            btnSelectKioskBluetooth = findViewById(R.id.btnSelectKioskBluetooth);

            textBillBluetoothDevice = findViewById(R.id.textBillBluetoothDevice);
            textKitchenBluetoothDevice = findViewById(R.id.textKitchenBluetoothDevice);
            textLabelBluetoothDevice = findViewById(R.id.textLabelBluetoothDevice); // Có thể null nếu không có trong layout
            textKioskBluetoothDevice = findViewById(R.id.textKioskBluetoothDevice);

            btnSaveSettings = findViewById(R.id.btnSaveSettings);
            textStatusMessage = findViewById(R.id.textStatusMessage);
            
            // Validate critical views (other views are optional)
            if (switchBillEnabled == null || switchKitchenEnabled == null ||
                radioBillConnectionType == null || radioKitchenConnectionType == null ||
                editBillIP == null || btnSaveSettings == null) {
                // Missing core views are only reported; the screen stays open, so later calls that
                // assume these views exist can still run.
                Log.e(TAG, "Some views are null!");
                Toast.makeText(this, "Lỗi: Không tìm thấy một số thành phần giao diện", Toast.LENGTH_LONG).show();
            }
            
            // Label card is optional - just log if not found
            if (switchLabelEnabled == null || radioLabelConnectionType == null || editLabelIP == null) {
                // A warning only: every label-related step elsewhere checks these fields for null
                // and skips itself.
                Log.w(TAG, "Label printer views not found - label printing will be disabled");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in initViews", e);
            Toast.makeText(this, "Lỗi khởi tạo giao diện: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Attaches click and radio listeners to every view that exists and sets the starting
     * LAN/Bluetooth panel visibility from stored preferences; a view that is null is skipped.
     */
    private void setupListeners() {
        try {
            // Bill connection type radio group
            if (radioBillConnectionType != null) {
                // Shows the IP panel for the LAN radio and the Bluetooth panel for any other
                // checked id, including -1 when the group is cleared.
                radioBillConnectionType.setOnCheckedChangeListener((group, checkedId) -> {
                    try {
                        // Panels are looked up on each change and may be absent, so each
                        // visibility call is guarded.
                        View layoutLAN = findViewById(R.id.layoutBillLAN);
                        View layoutBT = findViewById(R.id.layoutBillBluetooth);
                        if (checkedId == R.id.radioBillLAN) {
                            if (layoutLAN != null) layoutLAN.setVisibility(View.VISIBLE);
                            if (layoutBT != null) layoutBT.setVisibility(View.GONE);
                        } else {
                            if (layoutLAN != null) layoutLAN.setVisibility(View.GONE);
                            if (layoutBT != null) layoutBT.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error in radioBillConnectionType listener", e);
                    }
                });

                // Load saved setting
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // The listener above was attached after loadSettings already checked a radio, so
                // it never fired for the starting state; this applies that state directly. Any
                // stored value other than "LAN", for example "Bluetooth", hides the IP panel and
                // shows the Bluetooth panel.
                String billType = prefs.getString("billConnectionType", "LAN");
                
                View layoutLAN = findViewById(R.id.layoutBillLAN);
                View layoutBT = findViewById(R.id.layoutBillBluetooth);
                
                if ("LAN".equals(billType)) {
                    if (layoutLAN != null) layoutLAN.setVisibility(View.VISIBLE);
                    if (layoutBT != null) layoutBT.setVisibility(View.GONE);
                } else {
                    if (layoutLAN != null) layoutLAN.setVisibility(View.GONE);
                    if (layoutBT != null) layoutBT.setVisibility(View.VISIBLE);
                }
            }

            // Kitchen connection type radio group
            if (radioKitchenConnectionType != null) {
                radioKitchenConnectionType.setOnCheckedChangeListener((group, checkedId) -> {
                    try {
                        View layoutLAN = findViewById(R.id.layoutKitchenLAN);
                        View layoutBT = findViewById(R.id.layoutKitchenBluetooth);
                        if (checkedId == R.id.radioKitchenLAN) {
                            if (layoutLAN != null) layoutLAN.setVisibility(View.VISIBLE);
                            if (layoutBT != null) layoutBT.setVisibility(View.GONE);
                        } else {
                            if (layoutLAN != null) layoutLAN.setVisibility(View.GONE);
                            if (layoutBT != null) layoutBT.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error in radioKitchenConnectionType listener", e);
                    }
                });

                // Load saved setting
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // Same starting-visibility step as for the bill printer, driven by
                // "kitchenConnectionType" with the same "LAN" default.
                String kitchenType = prefs.getString("kitchenConnectionType", "LAN");
                
                View layoutLAN = findViewById(R.id.layoutKitchenLAN);
                View layoutBT = findViewById(R.id.layoutKitchenBluetooth);
                
                if ("LAN".equals(kitchenType)) {
                    if (layoutLAN != null) layoutLAN.setVisibility(View.VISIBLE);
                    if (layoutBT != null) layoutBT.setVisibility(View.GONE);
                } else {
                    if (layoutLAN != null) layoutLAN.setVisibility(View.GONE);
                    if (layoutBT != null) layoutBT.setVisibility(View.VISIBLE);
                }
            }

            // Bluetooth device selection buttons
            if (btnSelectBillBluetooth != null) {
                // The device picker only lists bonded devices of an enabled adapter, so the
                // request is routed through ensureBluetoothEnabled, which may run
                // selectBluetoothDevice later from onActivityResult.
                btnSelectBillBluetooth.setOnClickListener(v -> {
                    ensureBluetoothEnabled(() -> {
                        selectBluetoothDevice(REQUEST_SELECT_BILL_BLUETOOTH);
                    });
                });
            }

            if (btnSelectKitchenBluetooth != null) {
                btnSelectKitchenBluetooth.setOnClickListener(v -> {
                    ensureBluetoothEnabled(() -> {
                        selectBluetoothDevice(REQUEST_SELECT_KITCHEN_BLUETOOTH);
                    });
                });
            }

            // Label printer listener
            if (btnSelectLabelBluetooth != null) {
                btnSelectLabelBluetooth.setOnClickListener(v -> {
                    ensureBluetoothEnabled(() -> {
                        selectBluetoothDevice(REQUEST_SELECT_LABEL_BLUETOOTH);
                    });
                });
            }

            // Label connection type radio group setup
            // Label printer ALWAYS uses LAN only - hide Bluetooth option
            if (radioLabelConnectionType != null) {
                // Force LAN only for Label printer
                radioLabelConnectionType.check(R.id.radioLabelLAN);
                
                // No change listener is attached to the label group, so the Bluetooth panel stays
                // hidden whatever is tapped, and saveSettings always stores "LAN" for the label
                // printer.
                View layoutLAN = findViewById(R.id.layoutLabelLAN);
                View layoutBT = findViewById(R.id.layoutLabelBluetooth);
                if (layoutLAN != null) layoutLAN.setVisibility(View.VISIBLE);
                if (layoutBT != null) layoutBT.setVisibility(View.GONE);
            }

            // Kiosk connection type radio group
            if (radioKioskConnectionType != null) {
                radioKioskConnectionType.setOnCheckedChangeListener((group, checkedId) -> {
                    try {
                        View layoutLAN = findViewById(R.id.layoutKioskLAN);
                        View layoutBT = findViewById(R.id.layoutKioskBluetooth);
                        if (checkedId == R.id.radioKioskLAN) {
                            if (layoutLAN != null) layoutLAN.setVisibility(View.VISIBLE);
                            if (layoutBT != null) layoutBT.setVisibility(View.GONE);
                        } else {
                            if (layoutLAN != null) layoutLAN.setVisibility(View.GONE);
                            if (layoutBT != null) layoutBT.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error in radioKioskConnectionType listener", e);
                    }
                });

                // Load saved setting
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // Kiosk uses the same pattern as bill and kitchen, but with its own preference key
                // and layout ids.
                String kioskType = prefs.getString("kioskConnectionType", "LAN");
                
                View layoutLAN = findViewById(R.id.layoutKioskLAN);
                View layoutBT = findViewById(R.id.layoutKioskBluetooth);
                
                if ("LAN".equals(kioskType)) {
                    if (layoutLAN != null) layoutLAN.setVisibility(View.VISIBLE);
                    if (layoutBT != null) layoutBT.setVisibility(View.GONE);
                } else {
                    if (layoutLAN != null) layoutLAN.setVisibility(View.GONE);
                    if (layoutBT != null) layoutBT.setVisibility(View.VISIBLE);
                }
            }

            // Kiosk Bluetooth device selection
            if (btnSelectKioskBluetooth != null) {
                // Same deferred flow as the other picker buttons; the request code makes the
                // dialog write into selectedKioskBluetoothAddress.
                btnSelectKioskBluetooth.setOnClickListener(v -> {
                    ensureBluetoothEnabled(() -> {
                        selectBluetoothDevice(REQUEST_SELECT_KIOSK_BLUETOOTH);
                    });
                });
            }

            // Save button
            if (btnSaveSettings != null) {
                // Validation and writing both happen inside saveSettings; a failed check leaves
                // the stored preferences unchanged.
                btnSaveSettings.setOnClickListener(v -> saveSettings());
            }

            // Test print buttons
            if (btnTestBillPrint != null) {
                // Test buttons print from stored preferences, not from the current fields, so
                // unsaved edits are not exercised until Save is pressed.
                btnTestBillPrint.setOnClickListener(v -> testPrintByType("bill"));
            }
            if (btnTestKitchenPrint != null) {
                btnTestKitchenPrint.setOnClickListener(v -> testPrintByType("kitchen"));
            }
            // Test label print button
            if (btnTestLabelPrint != null) {
                btnTestLabelPrint.setOnClickListener(v -> testPrintByType("label"));
            }
            // Test kiosk print button
            if (btnTestKioskPrint != null) {
                btnTestKioskPrint.setOnClickListener(v -> testPrintByType("kiosk"));
            }

            // Logout button
            if (btnLogout != null) {
                // Goes through a confirmation dialog; performLogout runs only when the user
                // accepts.
                btnLogout.setOnClickListener(v -> confirmLogout());
            }
        } catch (Exception e) {
            // One failing step here skips every listener after it, since they all share this
            // single try block.
            Log.e(TAG, "Error in setupListeners", e);
            Toast.makeText(this, "Lỗi thiết lập listeners: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies preferences into the views and address fields, using these defaults when a key is
     * missing: bill and kitchen enabled, label and kiosk disabled, connection type "LAN", empty
     * IPs and addresses, auto-cut and beep on, cash drawer off.
     */
    private void loadSettings() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

            // Bill settings
            if (switchBillEnabled != null) {
                switchBillEnabled.setChecked(prefs.getBoolean("billEnabled", true));
            }

            if (radioBillConnectionType != null) {
                // Any stored string other than "LAN" selects the Bluetooth radio, mirroring the
                // starting-panel logic in setupListeners.
                String billConnectionType = prefs.getString("billConnectionType", "LAN");
            if ("LAN".equals(billConnectionType)) {
                radioBillConnectionType.check(R.id.radioBillLAN);
            } else {
                radioBillConnectionType.check(R.id.radioBillBluetooth);
            }
            }

            if (editBillIP != null) {
                editBillIP.setText(prefs.getString("billIP", ""));
            }

            // Loaded regardless of connection type; saveSettings removes the key when LAN is
            // saved, so after a LAN save this comes back empty and the display shows the "not
            // selected" text.
            selectedBillBluetoothAddress = prefs.getString("billBluetoothAddress", "");
            if (textBillBluetoothDevice != null) {
                updateBluetoothDeviceDisplay(textBillBluetoothDevice, selectedBillBluetoothAddress);
            }

            // Kitchen settings
            if (switchKitchenEnabled != null) {
                switchKitchenEnabled.setChecked(prefs.getBoolean("kitchenEnabled", true));
            }

            if (radioKitchenConnectionType != null) {
                String kitchenConnectionType = prefs.getString("kitchenConnectionType", "LAN");
            if ("LAN".equals(kitchenConnectionType)) {
                radioKitchenConnectionType.check(R.id.radioKitchenLAN);
            } else {
                radioKitchenConnectionType.check(R.id.radioKitchenBluetooth);
            }
            }

            if (editKitchenIP != null) {
                editKitchenIP.setText(prefs.getString("kitchenIP", ""));
            }

            // Read into the field even while LAN is active, so a later switch to Bluetooth starts
            // with whatever address is still stored.
            selectedKitchenBluetoothAddress = prefs.getString("kitchenBluetoothAddress", "");
            if (textKitchenBluetoothDevice != null) {
                updateBluetoothDeviceDisplay(textKitchenBluetoothDevice, selectedKitchenBluetoothAddress);
            }

            // Label settings - Label printer is always LAN only
            if (switchLabelEnabled != null) {
                // The label printer defaults to disabled, so a fresh install does not ask for a
                // label IP when saving.
                switchLabelEnabled.setChecked(prefs.getBoolean("labelEnabled", false));
            }
            
            if (radioLabelConnectionType != null) {
                // Force LAN only for Label
                radioLabelConnectionType.check(R.id.radioLabelLAN);
            }
            
            if (editLabelIP != null) {
                editLabelIP.setText(prefs.getString("labelIP", ""));
            }
            
            // Kiosk settings
            if (switchKioskEnabled != null) {
                // Kiosk also defaults to disabled, but its IP check in saveSettings does not look
                // at this switch.
                switchKioskEnabled.setChecked(prefs.getBoolean("kioskEnabled", false));
            }

            if (radioKioskConnectionType != null) {
                String kioskConnectionType = prefs.getString("kioskConnectionType", "LAN");
                if ("LAN".equals(kioskConnectionType)) {
                    radioKioskConnectionType.check(R.id.radioKioskLAN);
                } else {
                    radioKioskConnectionType.check(R.id.radioKioskBluetooth);
                }
            }

            if (editKioskIP != null) {
                editKioskIP.setText(prefs.getString("kioskIP", ""));
            }

            // Filled before updateBluetoothDeviceDisplay so the kiosk text shows the stored device
            // or the "not selected" text.
            selectedKioskBluetoothAddress = prefs.getString("kioskBluetoothAddress", "");
            if (textKioskBluetoothDevice != null) {
                updateBluetoothDeviceDisplay(textKioskBluetoothDevice, selectedKioskBluetoothAddress);
            }

            // General settings
            if (switchAutoCut != null) {
                // The general switches have no per-printer split; saveSettings writes them as
                // single shared keys.
                switchAutoCut.setChecked(prefs.getBoolean("autoCut", true));
            }
            if (switchPrintBeep != null) {
                switchPrintBeep.setChecked(prefs.getBoolean("printBeep", true));
            }
            if (switchAutoOpenCashDrawer != null) {
                switchAutoOpenCashDrawer.setChecked(prefs.getBoolean("autoOpenCashDrawer", false));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in loadSettings", e);
            Toast.makeText(this, "Lỗi tải cài đặt: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty or null address shows the "not selected" text; otherwise it shows name, newline,
     * address, and falls back to the address alone when there is no adapter, the name is null, or
     * the lookup throws, for example IllegalArgumentException from getRemoteDevice on a malformed
     * address or SecurityException without Bluetooth permission.
     */
    private void updateBluetoothDeviceDisplay(TextView textView, String address) {
        if (TextUtils.isEmpty(address)) {
            textView.setText("Chưa chọn máy in");
        } else {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                try {
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                    String deviceName = device.getName();
                    if (deviceName != null) {
                        textView.setText(deviceName + "\n" + address);
                    } else {
                        textView.setText(address);
                    }
                } catch (Exception e) {
                    textView.setText(address);
                }
            } else {
                textView.setText(address);
            }
        }
    }

    /**
     * Runs onEnabled at once when the adapter is on; with no adapter it only shows a toast and
     * drops the callback. When the adapter is off it asks first; "Bật" launches the system enable
     * request and parks the callback, "Hủy" drops it.
     */
    private void ensureBluetoothEnabled(Runnable onEnabled) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Thiết bị không hỗ trợ Bluetooth", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            new AlertDialog.Builder(this)
                    .setTitle("Yêu cầu bật Bluetooth")
                    .setMessage("Cần bật Bluetooth để sử dụng tính năng này. Bạn có muốn bật Bluetooth ngay bây giờ?")
                    .setPositiveButton("Bật", (dialog, which) -> {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // The result is delivered later on the main thread, after this click
                        // handler returns, so storing the callback on the next line is still in
                        // time for onActivityResult.
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
                        
                        // Lưu callback để gọi sau khi bật Bluetooth thành công
                        pendingBluetoothCallback = onEnabled;
                    })
                    .setNegativeButton("Hủy", null)
                    .show();
        } else {
            // Bluetooth đã bật, gọi callback ngay
            onEnabled.run();
        }
    }

    /**
     * Handles only the Bluetooth enable request; the other request codes are never sent through
     * startActivityForResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, "✅ Bluetooth đã được bật", Toast.LENGTH_SHORT).show();
                
                // Gọi callback đã lưu
                if (pendingBluetoothCallback != null) {
                    // Runs the parked step, normally selectBluetoothDevice, which checks the
                    // adapter state again before listing devices, then clears the slot so a later
                    // result cannot run it twice.
                    pendingBluetoothCallback.run();
                    pendingBluetoothCallback = null;
                }
            } else {
                Toast.makeText(this, "❌ Bluetooth chưa được bật", Toast.LENGTH_SHORT).show();
                // A refusal drops the parked step, so the user has to tap the select button again.
                pendingBluetoothCallback = null;
            }
        }
    }

    /**
     * Lists bonded devices in a dialog and, on a tap, stores the address in the field matching
     * requestCode and refreshes its text. The choice lives only in memory until saveSettings.
     */
    private void selectBluetoothDevice(int requestCode) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            try {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

                // An empty or null bonded set ends with a toast, because the dialog would have
                // nothing to show.
                if (pairedDevices == null || pairedDevices.isEmpty()) {
                    Toast.makeText(this, "Không có thiết bị Bluetooth đã ghép đôi", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Two parallel arrays share one index: with two paired devices both have length 2,
                // and tapping the second row gives which = 1, which reads deviceAddresses[1].
                String[] deviceNames = new String[pairedDevices.size()];
                String[] deviceAddresses = new String[pairedDevices.size()];

                int i = 0;
                for (BluetoothDevice device : pairedDevices) {
                    String name = device.getName();
                    // A device with no readable name is shown as "Unknown Device", still followed
                    // by its address.
                    if (name == null) name = "Unknown Device";
                    deviceNames[i] = name + "\n" + device.getAddress();
                    deviceAddresses[i] = device.getAddress();
                    i++;
                }

                new AlertDialog.Builder(this)
                        .setTitle("Chọn máy in Bluetooth")
                        .setItems(deviceNames, (dialog, which) -> {
                            if (requestCode == REQUEST_SELECT_BILL_BLUETOOTH) {
                                selectedBillBluetoothAddress = deviceAddresses[which];
                                updateBluetoothDeviceDisplay(textBillBluetoothDevice, selectedBillBluetoothAddress);
                            } else if (requestCode == REQUEST_SELECT_KITCHEN_BLUETOOTH) {
                                selectedKitchenBluetoothAddress = deviceAddresses[which];
                                updateBluetoothDeviceDisplay(textKitchenBluetoothDevice, selectedKitchenBluetoothAddress);
                            } else if (requestCode == REQUEST_SELECT_LABEL_BLUETOOTH) {
                                selectedLabelBluetoothAddress = deviceAddresses[which];
                                updateBluetoothDeviceDisplay(textLabelBluetoothDevice, selectedLabelBluetoothAddress);
                            } else if (requestCode == REQUEST_SELECT_KIOSK_BLUETOOTH) {
                                selectedKioskBluetoothAddress = deviceAddresses[which];
                                updateBluetoothDeviceDisplay(textKioskBluetoothDevice, selectedKioskBluetoothAddress);
                            }
                        })
                        .show();

            } catch (SecurityException e) {
                // getBondedDevices and getName throw SecurityException when the runtime Bluetooth
                // permission has not been granted.
                Toast.makeText(this, "Không có quyền truy cập Bluetooth", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Bluetooth permission error", e);
            }
        } else {
            // Reached when the adapter is missing or was switched off between the request and this
            // call.
            Toast.makeText(this, "Bluetooth chưa được bật", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Validates and stages each printer in turn on one editor and calls apply only at the end, so
     * an early return on any check discards everything staged, including parts that passed. Only
     * the active connection's address is kept; the other key is removed.
     */
    private void saveSettings() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Validate Bill IP if LAN selected
        String billIP = editBillIP.getText().toString().trim();
        // A LAN bill printer needs a non-empty trimmed IP; a Bluetooth bill printer needs a chosen
        // address.
        if (radioBillConnectionType.getCheckedRadioButtonId() == R.id.radioBillLAN) {
            if (TextUtils.isEmpty(billIP)) {
                Toast.makeText(this, "Vui lòng nhập địa chỉ IP cho Bill", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Validate Bill Bluetooth if Bluetooth selected
        else if (radioBillConnectionType.getCheckedRadioButtonId() == R.id.radioBillBluetooth) {
            if (TextUtils.isEmpty(selectedBillBluetoothAddress)) {
                Toast.makeText(this, "Vui lòng chọn máy in Bluetooth cho Bill", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The exact strings "LAN" and "Bluetooth" written here are what loadSettings,
        // setupListeners and testPrintByType compare against.
        String billConnectionType = radioBillConnectionType.getCheckedRadioButtonId() == R.id.radioBillLAN
                ? "LAN" : "Bluetooth";

        editor.putBoolean("billEnabled", switchBillEnabled.isChecked());
        editor.putString("billConnectionType", billConnectionType);
        // The port is fixed at 9100 and has no field on this screen; the test receipt text also
        // prints 9100 directly.
        editor.putInt("billPort", 9100);

        // Chỉ lưu thông tin kết nối của loại đang được chọn
        if ("LAN".equals(billConnectionType)) {
            // Removing the other key makes the saved connection type the only usable one;
            // switching back later requires entering or choosing again.
            editor.putString("billIP", billIP);
            editor.remove("billBluetoothAddress");  // Xóa Bluetooth address cũ
            Log.d(TAG, "Saved Bill LAN config: IP=" + billIP + ", removed BluetoothAddress");
        } else {
            editor.putString("billBluetoothAddress", selectedBillBluetoothAddress);
            editor.remove("billIP");  // Xóa IP cũ
            Log.d(TAG, "Saved Bill Bluetooth config: BT=" + selectedBillBluetoothAddress + ", removed IP");
        }

        // Validate Kitchen IP if LAN selected
        String kitchenIP = editKitchenIP.getText().toString().trim();
        if (radioKitchenConnectionType.getCheckedRadioButtonId() == R.id.radioKitchenLAN) {
            if (TextUtils.isEmpty(kitchenIP)) {
                Toast.makeText(this, "Vui lòng nhập địa chỉ IP cho Kitchen", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Validate Kitchen Bluetooth if Bluetooth selected
        else if (radioKitchenConnectionType.getCheckedRadioButtonId() == R.id.radioKitchenBluetooth) {
            if (TextUtils.isEmpty(selectedKitchenBluetoothAddress)) {
                Toast.makeText(this, "Vui lòng chọn máy in Bluetooth cho Kitchen", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        String kitchenConnectionType = radioKitchenConnectionType.getCheckedRadioButtonId() == R.id.radioKitchenLAN
                ? "LAN" : "Bluetooth";

        // Kitchen follows the same validate, stage and clear-the-other-key sequence as bill.
        editor.putBoolean("kitchenEnabled", switchKitchenEnabled.isChecked());
        editor.putString("kitchenConnectionType", kitchenConnectionType);
        editor.putInt("kitchenPort", 9100);

        // Chỉ lưu thông tin kết nối của loại đang được chọn
        if ("LAN".equals(kitchenConnectionType)) {
            editor.putString("kitchenIP", kitchenIP);
            editor.remove("kitchenBluetoothAddress");  // Xóa Bluetooth address cũ
            Log.d(TAG, "Saved Kitchen LAN config: IP=" + kitchenIP + ", removed BluetoothAddress");
        } else {
            editor.putString("kitchenBluetoothAddress", selectedKitchenBluetoothAddress);
            editor.remove("kitchenIP");  // Xóa IP cũ
            Log.d(TAG, "Saved Kitchen Bluetooth config: BT=" + selectedKitchenBluetoothAddress + ", removed IP");
        }

        // Kiểm tra và lưu Label settings (LAN only) - Optional
        if (switchLabelEnabled != null && editLabelIP != null) {
            // A disabled label printer may be saved with an empty IP, which is stored as an empty
            // string.
            String labelIP = editLabelIP.getText().toString().trim();
            if (switchLabelEnabled.isChecked() && TextUtils.isEmpty(labelIP)) {
                Toast.makeText(this, "Vui lòng nhập địa chỉ IP cho Label", Toast.LENGTH_SHORT).show();
                return;
            }

            editor.putBoolean("labelEnabled", switchLabelEnabled.isChecked());
            // Always "LAN", independent of the radio group, matching the forced selection in
            // setupListeners and loadSettings.
            editor.putString("labelConnectionType", "LAN");  // Always LAN for Label
            editor.putInt("labelPort", 9100);
            editor.putString("labelIP", labelIP);
            editor.remove("labelBluetoothAddress");  // Xóa Bluetooth address nếu có
            Log.d(TAG, "Saved Label LAN config: IP=" + labelIP);
        }

        // Kiểm tra và lưu Kiosk settings
        if (switchKioskEnabled != null && radioKioskConnectionType != null && editKioskIP != null) {
            // Unlike the label section, these checks ignore switchKioskEnabled, so a LAN kiosk
            // with an empty IP blocks saving even while disabled.
            String kioskIP = editKioskIP.getText().toString().trim();

            // Validate Kiosk IP if LAN selected
            if (radioKioskConnectionType.getCheckedRadioButtonId() == R.id.radioKioskLAN) {
                if (TextUtils.isEmpty(kioskIP)) {
                    Toast.makeText(this, "Vui lòng nhập địa chỉ IP cho Kiosk", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Validate Kiosk Bluetooth if Bluetooth selected
            else if (radioKioskConnectionType.getCheckedRadioButtonId() == R.id.radioKioskBluetooth) {
                if (TextUtils.isEmpty(selectedKioskBluetoothAddress)) {
                    Toast.makeText(this, "Vui lòng chọn máy in Bluetooth cho Kiosk", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Same rule as bill and kitchen: the LAN radio gives "LAN", any other checked id gives
            // "Bluetooth".
            String kioskConnectionType = radioKioskConnectionType.getCheckedRadioButtonId() == R.id.radioKioskLAN
                    ? "LAN" : "Bluetooth";

            editor.putBoolean("kioskEnabled", switchKioskEnabled.isChecked());
            editor.putString("kioskConnectionType", kioskConnectionType);
            editor.putInt("kioskPort", 9100);

            if ("LAN".equals(kioskConnectionType)) {
                editor.putString("kioskIP", kioskIP);
                editor.remove("kioskBluetoothAddress");
                Log.d(TAG, "Saved Kiosk LAN config: IP=" + kioskIP + ", removed BluetoothAddress");
            } else {
                editor.putString("kioskBluetoothAddress", selectedKioskBluetoothAddress);
                editor.remove("kioskIP");
                Log.d(TAG, "Saved Kiosk Bluetooth config: BT=" + selectedKioskBluetoothAddress + ", removed IP");
            }
        }

        // Written last, after every printer check has passed.
        editor.putBoolean("autoCut", switchAutoCut.isChecked());
        editor.putBoolean("printBeep", switchPrintBeep.isChecked());
        editor.putBoolean("autoOpenCashDrawer", switchAutoOpenCashDrawer.isChecked());

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a receiver in this process reading the same file after the broadcast sees the new
        // values.
        editor.apply();

        // Gọi broadcast để MainActivity reload config
        notifyMainActivityReloadConfig();

        // Only reached when every check passed; an early return leaves the previous status text in
        // place.
        textStatusMessage.setText("✅ Đã lưu cài đặt");
        textStatusMessage.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        Toast.makeText(this, "✅ Đã lưu cài đặt", Toast.LENGTH_SHORT).show();
    }

    // Gửi broadcast để MainActivity reload config
    private void notifyMainActivityReloadConfig() {
        // Sends an implicit broadcast restricted to this app's package; the receiving component
        // must listen for the same action string for the saved settings to be reloaded.
        try {
            // Gửi broadcast chỉ trong cùng package app
            Intent reloadIntent = new Intent("com.alrorix.tinhtien.RELOAD_CONFIG");
            reloadIntent.setPackage(getPackageName()); // Chỉ gửi trong package của app
            sendBroadcast(reloadIntent);

            Log.d(TAG, "Sent reload config broadcast to package: " + getPackageName());
        } catch (Exception e) {
            Log.e(TAG, "Failed to notify MainActivity", e);
        }
    }

    // Test print theo loại máy in
    private void testPrintByType(String printerType) {
        // Builds a test receipt for one printer type from stored preferences and sends it. "bill",
        // "kitchen", "label" and "kiosk" are the only accepted values; anything else shows a
        // toast. Errors from JSON or services land in the catch and are shown in the status text.
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

            String printerName;
            String connectionType;
            String address = "";
            String bluetoothAddress = "";

            switch (printerType) {
                case "bill":
                    printerName = "Bill";
                    connectionType = prefs.getString("billConnectionType", "LAN");
                    address = prefs.getString("billIP", "");
                    bluetoothAddress = prefs.getString("billBluetoothAddress", "");
                    break;

                case "kitchen":
                    printerName = "Bếp";
                    connectionType = prefs.getString("kitchenConnectionType", "LAN");
                    address = prefs.getString("kitchenIP", "");
                    bluetoothAddress = prefs.getString("kitchenBluetoothAddress", "");
                    break;

                case "label":
                    printerName = "Tem";
                    // Label has no Bluetooth key, so bluetoothAddress stays empty and only the IP
                    // is checked.
                    connectionType = "LAN";  // Label luôn dùng LAN
                    address = prefs.getString("labelIP", "");
                    break;

                case "kiosk":
                    printerName = "Kiosk";
                    connectionType = prefs.getString("kioskConnectionType", "LAN");
                    address = prefs.getString("kioskIP", "");
                    bluetoothAddress = prefs.getString("kioskBluetoothAddress", "");
                    break;

                default:
                    Toast.makeText(this, "Loại máy in không hợp lệ", Toast.LENGTH_SHORT).show();
                    return;
            }

            // Validate before test print
            if ("LAN".equals(connectionType) && TextUtils.isEmpty(address)) {
                Toast.makeText(this, "❌ Chưa cấu hình IP cho máy in " + printerName, Toast.LENGTH_SHORT).show();
                return;
            }

            if ("Bluetooth".equals(connectionType) && TextUtils.isEmpty(bluetoothAddress)) {
                Toast.makeText(this, "❌ Chưa chọn thiết bị Bluetooth cho máy in " + printerName, Toast.LENGTH_SHORT).show();
                return;
            }

            // Tạo nội dung test đơn giản (text-based)
            StringBuilder testContent = new StringBuilder();
            testContent.append("===========================\n");
            testContent.append("  ATPOS TEST PRINT\n");
            testContent.append("===========================\n\n");
            testContent.append("Máy in: ").append(printerName).append("\n");
            testContent.append("Loại kết nối: ").append(connectionType).append("\n");

            // Every non-LAN type is printed as Bluetooth, matching the two-way split used when
            // saving.
            if ("LAN".equals(connectionType)) {
                testContent.append("IP: ").append(address).append("\n");
                testContent.append("Port: 9100\n");
            } else {
                testContent.append("Bluetooth: ").append(bluetoothAddress).append("\n");
            }

            testContent.append("\n");
            // Timestamp uses year/month/day and 24-hour time in the device locale.
            testContent.append("Thời gian: ").append(
                    new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date())
            ).append("\n\n");
            testContent.append("---------------------------\n");
            testContent.append("IN THỬ THÀNH CÔNG!\n");
            testContent.append("Máy in hoạt động tốt!\n");
            testContent.append("\n===========================\n\n");

            // Convert text to bitmap ảnh
            String testImageBase64 = createTestImageBase64(testContent.toString());

            // An empty string is how createTestImageBase64 reports failure.
            if (testImageBase64.isEmpty()) {
                Toast.makeText(this, "❌ Lỗi tạo ảnh test", Toast.LENGTH_SHORT).show();
                return;
            }

            // Tạo JSONObject giả lập
            JSONObject testOrder = new JSONObject();
            // The order payload carries the type string and the PNG as base64; only the
            // PrinterService branch below uses it.
            testOrder.put("type", printerType);
            testOrder.put("imageBase64", testImageBase64);

            // Hiển thị trạng thái
            if (textStatusMessage != null) {
                textStatusMessage.setText("🖨️ Đang in thử " + printerName + "...");
                textStatusMessage.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
            }

            // Use TSPLLabelService for label test prints via LAN (custom 50x30)
            if ("label".equals(printerType) && "LAN".equals(connectionType) && tsplLabelService != null) {
                Log.d(TAG, "Using TSPL for label test (50mm x 30mm)");
                // Reads the stored label port, which saveSettings always writes as 9100.
                int labelPort = prefs.getInt("labelPort", 9100);

                // The rendered image is not passed here; TSPLLabelService builds its own test
                // label for the given IP and port.
                tsplLabelService.printTestLabel(address, labelPort, (success, message) -> {
                    runOnUiThread(() -> {
                        if (success) {
                            if (textStatusMessage != null) {
                                textStatusMessage.setText("✅ In thử " + printerName + " (TSPL) thành công!");
                                textStatusMessage.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                            }
                            Toast.makeText(this, "✅ In thử " + printerName + " thành công!", Toast.LENGTH_SHORT).show();
                        } else {
                            if (textStatusMessage != null) {
                                textStatusMessage.setText("❌ Lỗi " + printerName + " (TSPL): " + message);
                                textStatusMessage.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                            }
                            Toast.makeText(this, "❌ Lỗi " + printerName + ": " + message, Toast.LENGTH_LONG).show();
                        }
                    });
                });
            } else {
                // PrinterService flow (LAN/Bluetooth or other types)
                printerService.print(testOrder, (success, message) -> {
                    // Results are posted back with runOnUiThread so the status text and toasts are
                    // updated from the main thread, whichever thread the service calls back on.
                    runOnUiThread(() -> {
                        if (success) {
                            if (textStatusMessage != null) {
                                textStatusMessage.setText("✅ In thử " + printerName + " thành công!");
                                textStatusMessage.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                            }
                            Toast.makeText(this, "✅ In thử " + printerName + " thành công!", Toast.LENGTH_SHORT).show();
                        } else {
                            if (textStatusMessage != null) {
                                textStatusMessage.setText("❌ Lỗi " + printerName + ": " + message);
                                textStatusMessage.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                            }
                            Toast.makeText(this, "❌ Lỗi " + printerName + ": " + message, Toast.LENGTH_LONG).show();
                        }
                    });
                });
            }
        } catch (Exception e) {
            // Caught failures show their message both in the status line and in a long toast.
            Log.e(TAG, "Test print error for " + printerType, e);
            if (textStatusMessage != null) {
                textStatusMessage.setText("❌ Lỗi: " + e.getMessage());
                textStatusMessage.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            }
            Toast.makeText(this, "❌ Lỗi: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // Confirm logout
    private void confirmLogout() {
        // Cancel does nothing; only the positive button runs performLogout.
        new AlertDialog.Builder(this)
                .setTitle("Xác nhận đăng xuất")
                .setMessage("Bạn có chắc chắn muốn đăng xuất khỏi ứng dụng?")
                .setPositiveButton("Đăng xuất", (dialog, which) -> {
                    performLogout();
                })
                .setNegativeButton("Hủy", null)
                .show();
    }

    // Perform logout
    private void performLogout() {
        // Xóa thông tin đăng nhập
        SharedPreferences loginPrefs = getSharedPreferences("AtposPrefs", MODE_PRIVATE);
        // Clears only the "AtposPrefs" file, so printer settings in "printer_settings" survive
        // logout.
        loginPrefs.edit().clear().apply();

        // Dừng Foreground Service nếu đang chạy
        try {
            // stopService on a service that is not running has no effect, and any exception is
            // only logged so logout continues.
            Intent stopServiceIntent = new Intent(this, PrinterForegroundService.class);
            stopService(stopServiceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Error stopping service", e);
        }

        // Chuyển về LoginActivity
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every existing activity of the task, so Back
        // cannot return to screens used while logged in.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

        Toast.makeText(this, "Đã đăng xuất", Toast.LENGTH_SHORT).show();
    }

    // Tạo ảnh test từ text (để in qua PrinterService)
    private String createTestImageBase64(String text) {
        // Renders text as black lines on a 576-pixel-wide white bitmap. Height is 2 × 20 + lines ×
        // 30: the LAN test text splits into 16 lines (trailing empty strings are dropped by
        // split), giving 520 px, and the Bluetooth text has one fewer line, giving 490 px.
        int width = 576;
        int padding = 20;
        int lineHeight = 30;

        try {
            // Calculate height
            String[] lines = text.split("\n");
            int height = padding * 2 + lines.length * lineHeight;

            // Create bitmap
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            // Draw text
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(20);
            paint.setAntiAlias(true);

            // The first baseline is at 50, padding plus one line, because drawText positions text
            // by baseline; with 16 lines the last baseline is 500, leaving 20 px below it.
            int y = padding + lineHeight;
            for (String line : lines) {
                canvas.drawText(line, padding, y, paint);
                y += lineHeight;
            }

            // Convert to base64
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect; the pixels are copied into
            // the stream before recycle frees the bitmap.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            byte[] bytes = outputStream.toByteArray();
            bitmap.recycle();

            // Base64.DEFAULT wraps its output with line breaks, so the base64 string contains
            // newlines.
            return Base64.encodeToString(bytes, Base64.DEFAULT);

        } catch (Exception e) {
            Log.e(TAG, "Error creating test image", e);
            // An empty string tells the caller that rendering failed; testPrintByType checks for
            // it before sending.
            return "";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up item closes the screen like the toolbar's navigation icon; every other item
        // goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
