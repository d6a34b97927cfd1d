package app.account;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.drararia.westore.ui.CustomDialog;

public class DialogUtil {

    /**
     * Shows a message with an OK button and, when cancelText is not empty, a cancel button. A
     * button closes the dialog, then runs its listener (which may be null).
     */
    public static CustomDialog showDialog(Context context, String message, String cancelText, String okText,
            View.OnClickListener cancelListener, View.OnClickListener okListener, boolean cancelable,
            PopupWindow.OnDismissListener dismissListener) {
        CustomDialog dialog = new CustomDialog((Activity) context).setMessage(message)
                .setCancelButton(cancelText, cancelListener).setOkButton(okText, okListener)
                .setCancelable(cancelable);
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
        return dialog.show();
    }
}
