/*
 * Lets the user pick or type a buddy phone number, shows the matching contact name, and sets two
 * on/off options, all read from and written back to the shared Settings object. onCreate fills the
 * views from settings. A text watcher checks each edit against phone_pattern and looks up a
 * contact name. The search button opens the contacts picker if READ_CONTACTS is held; otherwise it
 * shows a disclosure alert whose OK requests the permission, and the grant reopens the picker
 * through @AfterPermissionGranted. OK saves through updateBuddyTextOption unless the field shows
 * an error, and Cancel finishes without saving.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;
import com.seldalio.utils.LOG;

import java.util.List;

import org.apache.commons.collections4.IterableUtils;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedBuddyActivity extends FragmentActivity implements
        View.OnClickListener, SeldalioSharedAlertDialogFragment.AlertDialogListener, EasyPermissions.PermissionCallbacks {

    private static final String TAG = "BOOKER";

    Settings settings;
    CheckBox buddyArriveSwitch, buddyCompleteSwitch;
    TextView tvBuddyTOA, tvBuddyTOC, textViewBuddyDetailsTitle, buddyName;
    Button buttonOk, buttonCancel, buddySearchButton;
    EditText editBuddyPhoneNumber;
    SeldalioSharedSaveCancelView viewSaveCancel;
    /**
     * Request code for the contacts picker, matched in onActivityResult.
     */
    final int REQ_CONTACT_PHONE = 3;
    /**
     * matches() must cover the whole string: zero or more leading plus signs, then at least one
     * digit or space. So "+44 123" passes, while "12-34" fails because of the dash.
     */
    final String phone_pattern = "^[+]*[ 0-9]+";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buddy_fragment);
        // The Settings fields are changed in place and only persisted when updateBuddyTextOption
        // calls update().
        settings = DefaultSettings.getInstance().getSettings();

        buttonOk = findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);
        buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);
        buddySearchButton = findViewById(R.id.buddySearchButton);
        buddySearchButton.setOnClickListener(this);
        editBuddyPhoneNumber = findViewById(R.id.phoneNumberField);
        buddyName = findViewById(R.id.buddyName);
        // Because the watcher is attached here, the setText calls in setBuddyNameAndPhone run its
        // lookup. For a number that passes phone_pattern, the shown name therefore ends up as the
        // contact-list match, or blank, replacing the name set just before.
        editBuddyPhoneNumber.addTextChangedListener(buddyPhoneTextWatcher);

        textViewBuddyDetailsTitle = findViewById(R.id.textViewBuddyDetailsTitle);
        tvBuddyTOA = findViewById(R.id.textViewBuddyTextOnArrive);
        tvBuddyTOC = findViewById(R.id.textViewBuddyTextOnComplete);
        buddyArriveSwitch = findViewById(R.id.arriveSwitch);
        buddyCompleteSwitch = findViewById(R.id.completeSwitch);
        viewSaveCancel = findViewById(R.id.viewSaveCancelBuddy);
        viewSaveCancel.SetSubTitle(getString(R.string.buddy_details));
        viewSaveCancel.DisplayBackWithInfoIcon();
        try {
            viewSaveCancel.setVisibility(View.VISIBLE);
        } catch (Exception ex) {

        }
        viewSaveCancel.SetClickListener(this);
        // A hidden row's checkbox is not set from settings, yet updateBuddyTextOption still saves
        // whatever state it has.
        if (!SeldalioSharedApplication.getInstance().buddyArriveText())
            findViewById(R.id.linLayoutToa).setVisibility(View.GONE);
        else
            setBuddyArriveTextOnOff();
        if (!SeldalioSharedApplication.getInstance().buddyCompleteText())
            findViewById(R.id.linLayoutToc).setVisibility(View.GONE);
        else
            setBuddyCompleteTextOnOff();
        setBuddyNameAndPhone();

        textViewBuddyDetailsTitle.setVisibility(View.GONE);
        tvBuddyTOA.setText(R.string.buddy_arrive_text);
        tvBuddyTOC.setText(R.string.buddy_complete_text);
    }

    private void setBuddyNameAndPhone() {
        setBuddyNameAndPhone(settings.buddyName, settings.buddy_phone);
    }

    private void setBuddyNameAndPhone(String name, String phone) {
        // INVISIBLE rather than GONE keeps the name's space in the layout.
        if (name == null || name.length() == 0) {
            buddyName.setVisibility(View.INVISIBLE);
        } else {
            buddyName.setVisibility(View.VISIBLE);
            buddyName.setText(name);
        }
        // A null or whitespace-only number leaves the field empty, which through the watcher also
        // clears the name.
        if (phone != null && phone.trim().length() > 0) {
            phone = formatPhone(phone);
            editBuddyPhoneNumber.setText(phone);
        } else
            editBuddyPhoneNumber.setText("");
    }

    /**
     * Strips brackets and dashes and drops a bracketed trunk zero that is not at the start. For
     * example, "+44 (0)20 1234-5678" has "(0" at index 4, giving "+44 )20 1234-5678", then "+44 20
     * 1234-5678", then "+44 20 12345678". In "(020) 1234" the "(0" is at index 0, so only the
     * brackets go and the result is "020 1234".
     */
    private String formatPhone(String phone) {
        if (phone.contains("(") && phone.contains(")")) {

            if (phone.indexOf("(0") > 0) {
                phone = phone.replace("(0", "");
                phone = phone.replace(")", "");
            } else {
                phone = phone.replace("(", "");
                phone = phone.replace(")", "");
            }
        }
        // These also remove a lone bracket that the paired check above skipped.
        phone = phone.replace("(", "");
        phone = phone.replace(")", "");
        phone = phone.replace("-", "");
        return phone;
    }

    private void setBuddyArriveTextOnOff() {
        buddyArriveSwitch.setChecked(settings.buddyArriveText);
    }

    private void setBuddyCompleteTextOnOff() {
        buddyCompleteSwitch.setChecked(settings.buddyCompleteText);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // This is the back-with-info button of viewSaveCancel; it opens the HTML help dialog and
        // does not close the screen.
        if (id == R.id.imageButtonBack) {
            showBuddyInfo();
        } else if (id == R.id.buttonCancel) {
            finish();
        } else if (id == R.id.buttonOk) {
            // An invalid number keeps the screen open with its error shown, and nothing is saved.
            if (editBuddyPhoneNumber.getError() != null) return;
            updateBuddyTextOption();
            finish();
        } else if (id == R.id.buddySearchButton) {
            showContactList();
        }
    }

    /**
     * With the reversed button set, ALERT_OK comes only from the ok_ex button in the negative
     * slot; back or outside taps arrive as ALERT_CANCEL through onCancel.
     */
    @Override
    public void onAlertDialogDone(int request_id, int button_id, int choice_made) {
        // RC_READ_CONTACTS_FOR_BUDDY_TEXT is also the @AfterPermissionGranted id, so granting it
        // calls showContactList again.
        if (request_id == REQ_CONTACT_LIST_ACCESS && choice_made == SeldalioSharedAlertDialogFragment.ALERT_OK)
            EasyPermissions.requestPermissions(this, null, RC_READ_CONTACTS_FOR_BUDDY_TEXT, contactListPerms);
    }

    /**
     * Runs on the search button and again after RC_READ_CONTACTS_FOR_BUDDY_TEXT is granted;
     * without the permission it shows the disclosure first instead of requesting straight away.
     */
    @AfterPermissionGranted(RC_READ_CONTACTS_FOR_BUDDY_TEXT)
    private void showContactList() {
        if (EasyPermissions.hasPermissions(this, contactListPerms))
            _showContactList();
        else {
            SeldalioSharedAlertDialogFragment alertDlg = SeldalioSharedAlertDialogFragment.instance(REQ_CONTACT_LIST_ACCESS,
                    getString(R.string.disclosure_contacts), getString(R.string.contact_list_access), SeldalioSharedAlertDialogFragment.BUTTON_OKCANCEL_EX_REVERSE_ORDER, 0);
            alertDlg.setClickListener(this);
            alertDlg.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Limiting the picker to phone entries makes the returned URI point at a phone data row, which
     * onActivityResult reads for name and number.
     */
    private void _showContactList() {
        Intent intentPick = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        intentPick.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intentPick, REQ_CONTACT_PHONE);
    }

    final String contactListPerms[] = new String[]{Manifest.permission.READ_CONTACTS};
    private static final int RC_READ_CONTACTS_FOR_BUDDY_TEXT = 0x001;
    /**
     * Request id for the disclosure alert, checked in onAlertDialogDone.
     */
    final int REQ_CONTACT_LIST_ACCESS = 0x22;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results go to EasyPermissions only on M and later; it then calls onPermissionsGranted or
        // onPermissionsDenied and the @AfterPermissionGranted method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + list.size());

        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            // Shown only after a "never ask again" denial, since a plain request would no longer
            // show a prompt.
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + list.size());
        // RC_READ_CONTACTS_FOR_BUDDY_TEXT is left to the @AfterPermissionGranted call to
        // showContactList, so one picker opens.
        if (requestCode != RC_READ_CONTACTS_FOR_BUDDY_TEXT && IterableUtils.contains(list, Manifest.permission.READ_CONTACTS))
            _showContactList();
    }

    private void updateBuddyTextOption() {
        // An empty trimmed number clears both the stored phone and the stored name.
        String buddyPhoneNumStr = editBuddyPhoneNumber.getText().toString().trim();
        if (buddyPhoneNumStr != null && buddyPhoneNumStr.length() > 0) {
            settings.buddy_phone = buddyPhoneNumStr;
            settings.buddyName = buddyName.getText().toString();
        } else {
            settings.buddy_phone = "";
            settings.buddyName = "";
        }
        settings.buddyArriveText = buddyArriveSwitch.isChecked();
        settings.buddyCompleteText = buddyCompleteSwitch.isChecked();
        // Persists the fields changed above.
        DefaultSettings.getInstance().update();
    }

    private void showBuddyInfo() {
        // Request id 0 and no listener, so closing this info dialog reports nothing. ShowHtmlText
        // follows instance(), which would otherwise reset the flag.
        SeldalioSharedAlertDialogFragment dlgFragment = SeldalioSharedAlertDialogFragment.instance(0,
                SeldalioSharedApplication.getInstance().getBuddyInfoTextHtml(), null,
                SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
        dlgFragment.ShowHtmlText();
        dlgFragment.show(getSupportFragmentManager(), null);

    }

    TextWatcher buddyPhoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Clearing the error before each edit means afterTextChanged sets it again only if the
            // new text is still invalid, and OK is blocked while an error remains.
            editBuddyPhoneNumber.setError(null);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String phone = s.toString().trim();
            int len = phone.length();
            // An empty field clears the name text but leaves its visibility unchanged.
            if (len == 0) buddyName.setText("");
            else if (!phone.matches(phone_pattern)) {
                editBuddyPhoneNumber.setError(getString(R.string.invalid_user_phone));
            } else {
                // A lookup runs after every edit that leaves a valid number, including text set
                // from code.
                String name = SeldalioSharedApplication.getInstance().getContactListName(phone);
                buddyName.setText(name == null ? "" : name);
                buddyName.setVisibility(name == null ? View.INVISIBLE : View.VISIBLE);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == REQ_CONTACT_PHONE) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Cursor cursor = null;
                    try {
                        Uri uriPhone = data.getData();
                        // Column 0 is the display name and column 1 is DATA1, which for a phone
                        // data row is the number.
                        cursor = getContentResolver().
                                query(uriPhone, new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Data.DATA1}, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            String phone = cursor.getString(1);
                            String name = cursor.getString(0);
                            // Setting the phone text fires the watcher, so the picked name may be
                            // replaced by the contact-list lookup for that number.
                            setBuddyNameAndPhone(name, phone);
                        }
                    } catch (Exception ex) {
                        // A failed query is only logged, and the fields keep their previous
                        // values.
                        LOG.i(TAG, "Error in selected phone " + ex.getMessage());
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                }
            }
        }
    }
}
