// Stand-in for androidx.appcompat's AlertDialog and its Builder, which no registry here serves:
// the dialog is android.app.AlertDialog, and the Builder sets just what MainActivity calls on it.
package androidx.appcompat.app;

import android.content.Context;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context);
        }

        public Builder setView(View view) {
            dialog.setView(view);
            return this;
        }

        public Builder setTitle(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        /**
         * Each call returns the one dialog built in the constructor, unlike androidx, where each
         * create() builds a new dialog.
         */
        public AlertDialog create() {
            return dialog;
        }
    }
}
