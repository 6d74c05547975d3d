/*
 * Lets the user choose a buddy contact and whether that buddy is texted on arrival and on
 * completion, shown as a cancelable dialog. The buddy name and phone are held in fields and drawn
 * by setBuddyNameAndPhone, both when the view is built and after a contact is picked. Picking
 * needs READ_CONTACTS. Without it a disclosure alert is shown first, its OK answer starts the
 * permission request through EasyPermissions, and the grant re-enters showContactList, which then
 * launches the system picker. The picker's result is read in onActivityResult, and OK or Cancel
 * records the choice in confirmed before dismissing, which notifies the optional external dismiss
 * listener.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.seldalio.utils.LOG;

import java.util.List;

import org.apache.commons.collections4.IterableUtils;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedBuddyFragment extends DialogFragment
		implements SeldalioSharedAlertDialogFragment.AlertDialogListener, EasyPermissions.PermissionCallbacks
{
    Context context;

	Button buttonOk;
	Button buttonCancel;

	Button buddySearchButton;
	EditText phoneNumberField;
	TextView buddyName;
	TextView textViewBuddyDetailsTitle;
	CheckBox buddyArriveSwitch;
	CheckBox buddyCompleteSwitch;

	/**
	 * Name and raw phone of the picked contact; null until a pick succeeds, and read again by
	 * onCreateView, so a rebuilt view shows the last pick.
	 */
	String buddyNameString;
	String phoneNumberString;
	/**
	 * Checkbox states are stored only when OK is pressed; they also seed the checkboxes in
	 * onCreateView, so a rebuilt view shows the last confirmed choice.
	 */
	boolean buddyArriveText;
	boolean buddyCompleteText;

	private static final int RC_READ_CONTACTS_FOR_BUDDY_TEXT = 6;
	/**
	 * REQ_CONTACT_PHONE tags the picker launch checked in onActivityResult;
	 * REQ_CONTACT_LIST_ACCESS tags the disclosure alert answered in onAlertDialogDone.
	 */
	final int REQ_CONTACT_PHONE = 33;
	final int REQ_CONTACT_LIST_ACCESS= 35;
    /**
     * True after OK and false after Cancel; a back press or outside touch dismisses without
     * setting it, so it keeps its previous value (false on a new instance).
     */
    boolean confirmed;
	boolean showADF = false;
	SeldalioSharedAlertDialogFragment adf;
	private DialogInterface.OnDismissListener listener = null;


    @Override
    public void onResume()
    {
        super.onResume();
        LOG.i("BOOKER", "OnResume dialog");
        // The dialog window exists by onResume, so here it is stretched to full width, sized to
        // its content in height and centred.
        getDialog().getWindow().setLayout (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setGravity(Gravity.CENTER);
    }

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onStart()
	{
		LOG.i("BOOKER" , "OnStart dialog");
		super.onStart();
	}

	@Override
	public void onDestroy()
	{
		LOG.i("BOOKER" , "OnDestroy dialog");
		super.onDestroy();
	}

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // The external listener runs after the framework's own dismiss handling, for every way the
        // dialog closes.
        if (listener != null)
            listener.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new Dialog(getActivity(), getTheme()){
			@Override
			public void onBackPressed() {
				super.onBackPressed();
			}
		};
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.buddy_fragment, container, false);

		// Back press and outside touch may close the dialog too; confirmed is what tells that
		// apart from OK.
		setCancelable(true);

        buttonOk = view.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(v -> {
            confirmed = true;
			// Copied before dismiss, so the fields are already set when onDismiss notifies the
			// external listener.
			buddyArriveText = buddyArriveSwitch.isChecked();
			buddyCompleteText = buddyCompleteSwitch.isChecked();
            SeldalioSharedBuddyFragment.this.dismiss();
        });

        buttonCancel = view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(v -> {
            confirmed = false;
            SeldalioSharedBuddyFragment.this.dismiss();
        });

        buddySearchButton = view.findViewById(R.id.buddySearchButton);
        buddySearchButton.setOnClickListener(v -> showContactList());

        phoneNumberField = view.findViewById(R.id.phoneNumberField);
		buddyName = view.findViewById(R.id.buddyName);
		setBuddyNameAndPhone();

		textViewBuddyDetailsTitle = view.findViewById(R.id.textViewBuddyDetailsTitle);
		textViewBuddyDetailsTitle.setOnClickListener(v -> showBuddyInfo());

		buddyArriveSwitch = view.findViewById(R.id.arriveSwitch);
		// A row hidden by the application flag below still keeps its checkbox, so OK stores
		// whatever state it was seeded with.
		buddyArriveSwitch.setChecked(buddyArriveText);
		// Each checkbox row is hidden when the application does not offer that kind of text.
		if (!SeldalioSharedApplication.getInstance().buddyArriveText()) {
			view.findViewById(R.id.linLayoutToa).setVisibility(View.GONE);
		}

		buddyCompleteSwitch = view.findViewById(R.id.completeSwitch);
		buddyCompleteSwitch.setChecked(buddyCompleteText);
		if (!SeldalioSharedApplication.getInstance().buddyCompleteText()) {
			view.findViewById(R.id.linLayoutToc).setVisibility(View.GONE);
		}

		return view;
	}

	/*************************************************************************************************/
	private void setBuddyNameAndPhone()
	{
		// INVISIBLE rather than GONE keeps the name's space in the layout when no name is known.
		if (buddyNameString != null && buddyNameString.length() != 0) {
			buddyName.setVisibility(View.VISIBLE);
			buddyName.setText(buddyNameString);
		} else
			buddyName.setVisibility(View.INVISIBLE);

		// A blank or whitespace-only phone clears the field instead of being formatted.
		if (phoneNumberString != null && phoneNumberString.trim().length() > 0) {
			phoneNumberField.setText(formatPhone(phoneNumberString));
		} else {
			phoneNumberField.setText("");
		}
	}

	/**
	 * Strips brackets and hyphens, and also drops a bracketed leading zero that is not at the very
	 * start. Example: "+1 (0)22-333" has "(0" at index 3, becomes "+1 22-333" and then "+1 22333";
	 * "(02) 333-44" has "(0" at index 0, so only the brackets go, giving "02 333-44" and then "02
	 * 33344". Spaces are kept.
	 */
	private String formatPhone(String phone)
	{
		phone = phone.contains("(") && phone.contains(")")
				? phone.indexOf("(0") > 0
				? phone.replace("(0", "").replace(")", "")
				: phone.replace("(", "").replace(")", "")
				: phone;
		return phone.replace("(", "")
				.replace(")", "")
				.replace("-", "");
	}

	/**************************************************************************************************/
	private void showBuddyInfo()
	{
		// Shows the application's buddy info HTML with request code 0 and only an OK button; no
		// click listener is set, so its answer is not handled here.
		SeldalioSharedAlertDialogFragment alertDlg = SeldalioSharedAlertDialogFragment.instance(
				0,
				SeldalioSharedApplication.getInstance().getBuddyInfoTextHtml(),
				null,
				SeldalioSharedAlertDialogFragment.BUTTON_OK,
				0);
		alertDlg.ShowHtmlText();
		alertDlg.show(getParentFragmentManager(), null);
	}
	/**
	 * Implements a public interface that should be used by the class to respond to 'alert' events.
	 */
	@Override
	public void onAlertDialogDone(int reqCode, int buttons, int result)
	{
		// Only an OK answer to the contacts disclosure starts the system permission request;
		// Cancel leaves the picker closed.
		if (reqCode == REQ_CONTACT_LIST_ACCESS && result == SeldalioSharedAlertDialogFragment.ALERT_OK)
			EasyPermissions.requestPermissions(this, null, RC_READ_CONTACTS_FOR_BUDDY_TEXT, contactListPerms);
	}

	/**************************************************************************************************/
	@AfterPermissionGranted(RC_READ_CONTACTS_FOR_BUDDY_TEXT)
	private void showContactList()
	{
		// Also entered by EasyPermissions after RC_READ_CONTACTS_FOR_BUDDY_TEXT is granted, when
		// this check passes and the picker opens.
		if (EasyPermissions.hasPermissions(getContext(), contactListPerms))
			_showContactList();
		else {
			// The disclosure alert reports its answer to onAlertDialogDone through the click
			// listener set below.
			SeldalioSharedAlertDialogFragment alertDlg = SeldalioSharedAlertDialogFragment.instance(
					REQ_CONTACT_LIST_ACCESS,
					getString(R.string.disclosure_contacts),
					getString(R.string.contact_list_access),
					SeldalioSharedAlertDialogFragment.BUTTON_OKCANCEL_EX_REVERSE_ORDER, 0);
			alertDlg.setClickListener(this);
			alertDlg.show(getParentFragmentManager(), null);
		}
	}

	final String[] contactListPerms = { Manifest.permission.READ_CONTACTS };

	private void _showContactList()
	{
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// Restricting the type to phone entries makes the picker return a phone data row, whose
		// Uri onActivityResult queries for name and number.
		intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(intent, REQ_CONTACT_PHONE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults)
	{
		// Results are forwarded only on API 23 and above, where runtime permissions exist; below
		// that nothing is done here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Forward results to EasyPermissions
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        }
	}

	@Override
	public void onPermissionsDenied(int requestCode,
									@NonNull List<String> perms)
	{
		Log.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + perms.size());
		// Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
		// This will display a dialog directing them to enable the permission in app settings.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
			new AppSettingsDialog.Builder(this).build().show();
	}

	@Override
	public void onPermissionsGranted(int requestCode,
									 @NonNull List<String> perms)
	{
		Log.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + perms.size());
		// The picker is opened only when READ_CONTACTS is among the permissions just granted. For
		// RC_READ_CONTACTS_FOR_BUDDY_TEXT the annotated showContactList opens it instead.
		if (requestCode != RC_READ_CONTACTS_FOR_BUDDY_TEXT && IterableUtils.contains(perms, Manifest.permission.READ_CONTACTS))
			_showContactList();
	}

	/**************************************************************************************************/
	public void setOnDismissListener(DialogInterface.OnDismissListener listener)
	{
		this.listener = listener;
	}

	/**************************************************************************************************/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Ignores other request codes, a cancelled picker and a missing result.
		if ((requestCode != REQ_CONTACT_PHONE) || (resultCode != Activity.RESULT_OK) || (data == null)) return;

		Cursor cPhones = null;
		try {
            Uri contactData = data.getData();
			cPhones = getActivity().getContentResolver().query(
					contactData,
					new String[]{ContactsContract.Contacts.DISPLAY_NAME,
							ContactsContract.Data.DATA1},
					null,
					null,
					null);
			// Only the first row is read: column 0 is the display name and column 1 is DATA1,
			// which for a phone row holds the number.
			if (cPhones != null && cPhones.moveToFirst()) {
					buddyNameString = cPhones.getString(0); //ContactsContract.Contacts.DISPLAY_NAME
                    phoneNumberString = cPhones.getString(1); //ContactsContract.Data.DATA1
                    setBuddyNameAndPhone();
			}
		} catch (Exception ex) {
			LOG.i("BOOKER" , "Error in selected phone " + ex.getMessage());
		} finally {
			if (cPhones != null)
				cPhones.close();
		}
	}
}
