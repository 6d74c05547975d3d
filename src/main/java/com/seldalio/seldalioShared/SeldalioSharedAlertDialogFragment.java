/*
 * Builds an Android alert dialog from values kept in the fragment's arguments and reports the
 * pressed button to a listener as an ALERT_* result code. instance() stores the message, title,
 * button set, icon and request id; onCreateDialog reads them back to pick the text, buttons and
 * icons; onClick turns the pressed slot into a result using the button set, and onCancel routes
 * back or outside taps through onClick. The static showNeedHelpMsg and showHtmlText flags are
 * shared by all instances and reset by instance(), so SetHideNeedHelpMsg and ShowHtmlText take
 * effect only when called after instance() and before the dialog is built.
 */
package com.seldalio.seldalioShared;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Alert fragment whose arguments Bundle holds message, title, button set, icon and request id, so
 * they are rebuilt after recreation; the listener is a plain field and is not restored.
 */
public class SeldalioSharedAlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    // dialog buttons       "alert-buttons"
    public static int BUTTON_OKCANCEL = 1;
    /**
     * Button-set codes stored under "alert-buttons"; onCreateDialog and onClick both compare
     * against these values, so the two must stay in step.
     */
    public static int BUTTON_YESNO = 2;
    public static int BUTTON_OKCALL = 3;
    public static int BUTTON_OKCANCEL_EX = 4;
    public static int BUTTON_OKCANCEL_EX_REVERSE_ORDER = 5; // reversed order
    /**
     * Any value other than 1 to 5 also gets this single OK button, placed in the negative slot, so
     * pressing it makes onClick report ALERT_NO (0).
     */
    public static int BUTTON_OK = 0; // default ok button

    // alert responses
    public static int ALERT_OK = 1;
    public static int ALERT_CANCEL = 0;
    public static int ALERT_YES = 1;
    public static int ALERT_NO = 0;
    public static int ALERT_CALL = 2; // call button selected
    /**
     * When null, onClick does nothing, so a dialog shown without setClickListener just closes.
     */
    AlertDialogListener listener = null;
    /**
     * Applied only in onCreate when there is no saved state.
     */
    private boolean allowCancel = true;
    /**
     * Static, so the flag is shared by every instance; instance() resets it, so ShowHtmlText must
     * come after instance().
     */
    private static boolean showHtmlText;
    /**
     * Reset to true by instance(); SetHideNeedHelpMsg clears it for the next dialog built.
     */
    private static boolean showNeedHelpMsg = true;

    /**
     * Same as the six-argument form with allowCancel set to true.
     */
    public static SeldalioSharedAlertDialogFragment instance(int request_id, String msg, String title, int buttons, int icon) {
        return instance(request_id, msg, title, buttons, icon, true);
    }

    public static SeldalioSharedAlertDialogFragment instance(int request_id, String msg, String title, int buttons, int icon,
                                                           boolean allowCancel) {
        SeldalioSharedAlertDialogFragment f = new SeldalioSharedAlertDialogFragment();
        f.setAllowCancel(allowCancel);
        Bundle args = new Bundle();
        args.putString("alert-message", msg);
        args.putString("alert-title", title);
        args.putInt("alert-buttons", buttons);
        args.putInt("alert-icon", icon);
        args.putInt("request-id", request_id);
        f.setArguments(args);
        // Resetting the shared flags here keeps a flag set for an earlier dialog from carrying
        // into this one.
        showNeedHelpMsg = true;
        showHtmlText = false;
        return f;
    }

    public void setAllowCancel(boolean allowCancel) {
        this.allowCancel = allowCancel;
    }

    /**
     * The result starts as ALERT_OK and is then chosen by slot and button set. For example, with
     * BUTTON_OKCANCEL_EX_REVERSE_ORDER the negative slot holds the ok_ex label, so pressing it
     * gives ALERT_OK (1) and the positive slot gives ALERT_CANCEL (0).
     */
    public void onClick(DialogInterface dialog, int whichButton) {
        int request_id = getArguments().getInt("request-id");
        int buttons = getArguments().getInt("alert-buttons");
        if (listener != null) {
            int result = ALERT_OK;
            if (whichButton == Dialog.BUTTON_NEGATIVE) {
                if (buttons == BUTTON_OKCANCEL || buttons == BUTTON_OKCANCEL_EX)
                    result = ALERT_CANCEL;
                else if (buttons == BUTTON_OKCANCEL_EX_REVERSE_ORDER)
                    result = ALERT_OK;
                else
                    result = ALERT_NO;
            } else if (whichButton == Dialog.BUTTON_POSITIVE) {
                if (buttons == BUTTON_OKCANCEL || buttons == BUTTON_OKCANCEL_EX)
                    result = ALERT_OK;
                else if (buttons == BUTTON_OKCANCEL_EX_REVERSE_ORDER)
                    result = ALERT_CANCEL;
                else
                    result = ALERT_YES;
            }
            // The neutral slot exists only for BUTTON_OKCALL with telephony, and it overrides the
            // ALERT_OK default with ALERT_CALL (2).
            if (whichButton == Dialog.BUTTON_NEUTRAL)
                result = ALERT_CALL;
            listener.onAlertDialogDone(request_id, buttons, result);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Showing commits a fragment transaction; once state is saved the call is dropped and no
        // dialog appears.
        if (manager != null && !manager.isStateSaved()) {
            super.show(manager, tag);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press or outside tap is reported as the set's cancel button, which the reversed set
        // puts in the positive slot, so callers get a cancel result on every dismissal.
        super.onCancel(dialog);
        onClick(dialog, getArguments().getInt("alert-buttons") == BUTTON_OKCANCEL_EX_REVERSE_ORDER
                ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
    }

    public void SetHideNeedHelpMsg() { // call to not display "need help" message
        SeldalioSharedAlertDialogFragment.showNeedHelpMsg = false;
    }

    public void ShowHtmlText() {
        SeldalioSharedAlertDialogFragment.showHtmlText = true;
    }

    public interface AlertDialogListener {
        void onAlertDialogDone(int request_id, int buttons, int result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the cancelable state restored by super.onCreate stays.
        if (savedInstanceState == null)
            setCancelable(allowCancel);
        // Style 0 is DialogFragment.STYLE_NORMAL, with the app's alert theme.
        setStyle(0, R.style.SeldalioAppCompat_AlertDialog);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getArguments().getString("alert-title");
        String message = getArguments().getString("alert-message");
        int buttons = getArguments().getInt("alert-buttons");
        int icon = getArguments().getInt("alert-icon");

        // Telephony support decides both whether the need-help text is added and whether the call
        // button exists.
        boolean isTelephonySupported = SeldalioSharedApplication.getInstance().isTelephonySupported();

        if (title != null) {
            builder.setTitle(title);
        }
        // Built unconditionally but used only for BUTTON_OKCALL with telephony and showNeedHelpMsg
        // still true.
        String msgNeedHelp = getString(R.string.need_help) + " " + getString(R.string.call_us);
        if (message == null) {
            if (buttons == BUTTON_OKCALL && isTelephonySupported && showNeedHelpMsg)
                builder.setMessage(msgNeedHelp);
        } else {

            if (buttons == BUTTON_OKCALL && isTelephonySupported && showNeedHelpMsg) {
                // For example, a plain message "Failed" becomes "Failed", a newline and then the
                // need-help and call-us text; in HTML mode a <br/> is used instead, because
                // Html.fromHtml would treat a newline as ordinary whitespace.
                message = message + (showHtmlText ? "<br/>" : "\n") + msgNeedHelp;
            }

            builder.setMessage(showHtmlText ? Html.fromHtml(message) : message);
        }
        if (icon != 0)
            builder.setIcon(icon);
        if (buttons == BUTTON_OKCANCEL) {
            builder.setPositiveButton(R.string.ok, this);
            builder.setNegativeButton(R.string.cancel, this);
        } else if (buttons == BUTTON_OKCANCEL_EX) {
            builder.setPositiveButton(R.string.ok_ex, this);
            builder.setNegativeButton(R.string.cancel_ex, this);
        } else if (buttons == BUTTON_OKCANCEL_EX_REVERSE_ORDER) {
            builder.setPositiveButton(R.string.cancel_ex, this);
            builder.setNegativeButton(R.string.ok_ex, this);
        } else if (buttons == BUTTON_YESNO) {
            builder.setPositiveButton(R.string.yes, this);
            builder.setNegativeButton(R.string.no, this);
        } else if (buttons == BUTTON_OKCALL) {
            builder.setPositiveButton(R.string.ok, this);
            // the call button is only offered when telephony is supported
            if (isTelephonySupported)
                builder.setNeutralButton(R.string.call_us, this);
        } else {
            // Reached by BUTTON_OK and by any unrecognised value.
            builder.setNegativeButton(R.string.ok, this);
        }

        AlertDialog alertDlg = builder.create();

        // The listener is attached only when the neutral button was added, because getButton
        // returns a button for that slot only then.
        if (buttons == BUTTON_OKCALL && isTelephonySupported) {
            // set drawables on the ok and call buttons once they exist
            alertDlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // add drawables to buttons
                    AlertDialog d = (AlertDialog) dialog;
                    Button positiveTick = d.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveTick.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tick, 0, 0, 0);
                    Button neutralCall = d.getButton(AlertDialog.BUTTON_NEUTRAL);
                    neutralCall.setCompoundDrawablesWithIntrinsicBounds(R.drawable.call, 0, 0, 0);
                }
            });
        }
        return alertDlg;
    }

    /**
     * The listener is a plain field, so after the fragment is recreated it must be set again or
     * clicks go unreported.
     */
    public void setClickListener(AlertDialogListener listener) {
        this.listener = listener;
    }
}
