// Stands in for the support library's AlertDialog and its Builder, under the short names the code
// calls (b_2, builder b_2.a_2 with its parameters in field a); built over the framework AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class b_2 implements DialogInterface {
    private final AlertDialog dialog;

    private b_2(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void cancel() {
        dialog.cancel();
    }

    /** The dialog's parameters as the builder's field {@code a} holds them. */
    public static final class Params {
        CharSequence title;
        CharSequence message;
        boolean cancelable = true;
        CharSequence positiveText;
        DialogInterface.OnClickListener positiveListener;
        CharSequence negativeText;
        DialogInterface.OnClickListener negativeListener;
        DialogInterface.OnDismissListener dismissListener;
        /** items */
        public CharSequence[] s;
        /** items' click listener */
        public DialogInterface.OnClickListener u;
        /** checked item */
        public int F = -1;
        /** single choice */
        public boolean E;
        /** cancel listener */
        public DialogInterface.OnCancelListener p;
    }

    public static final class a_2 {
        public final Params a = new Params();
        private final Context context;

        public a_2(Context context) {
            this.context = context;
        }

        /** title */
        public a_2 a(CharSequence title) {
            a.title = title;
            return this;
        }

        /** message */
        public a_2 b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** not cancelable */
        public a_2 a() {
            a.cancelable = false;
            return this;
        }

        /** positive button */
        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            a.positiveText = text;
            a.positiveListener = listener;
            return this;
        }

        /** negative button */
        public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
            a.negativeText = text;
            a.negativeListener = listener;
            return this;
        }

        public a_2 a(DialogInterface.OnDismissListener listener) {
            a.dismissListener = listener;
            return this;
        }

        /** create */
        public b_2 b() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(a.title)
                    .setMessage(a.message)
                    .setCancelable(a.cancelable)
                    .setOnCancelListener(a.p)
                    .setOnDismissListener(a.dismissListener);
            if (a.positiveText != null) {
                builder.setPositiveButton(a.positiveText, a.positiveListener);
            }
            if (a.negativeText != null) {
                builder.setNegativeButton(a.negativeText, a.negativeListener);
            }
            if (a.s != null) {
                if (a.E) {
                    builder.setSingleChoiceItems(a.s, a.F, a.u);
                } else {
                    builder.setItems(a.s, a.u);
                }
            }
            return new b_2(builder.create());
        }
    }
}
