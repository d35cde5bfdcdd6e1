/*
 * Wraps a non-cancelable spinner ProgressDialog so callers can show, hide and re-label one dialog
 * by string resource ID. hide keeps the dialog for reuse, while destroy dismisses it. Each method
 * does nothing when the dialog is null.
 */
package hu.weltarex.textlibapp;

import android.app.ProgressDialog;
import android.content.Context;

public class SpinnerDialog {
    private final ProgressDialog progressDialog;

    SpinnerDialog(Context context, int message) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(context.getString(message));
        // Back press and outside taps can't close it, so callers must hide it themselves.
        progressDialog.setCancelable(false);
    }

    public void setMessage(int message) {
        if (progressDialog != null) {
            // Resolves the string resource through the dialog's own context.
            progressDialog.setMessage(progressDialog.getContext().getString(message));
        }
    }

    public void show() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    public void hide() {
        if (progressDialog != null) {
            progressDialog.hide();
        }
    }

    public void destroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
