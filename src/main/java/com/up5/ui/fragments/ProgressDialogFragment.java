package com.up5.ui.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.up5.R;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.EFragment;

/**
 * A dialog fragment displayed when user should wait until the operation is finished
 *
 */
@EFragment
public class ProgressDialogFragment extends DialogFragment {

    public static final String TAG = LogUtils.makeLogTag(ProgressDialogFragment_.class.getSimpleName());

    /**
     * Back presses cannot dismiss it, so whoever shows it must dismiss it.
     */
    public static ProgressDialogFragment newInstance() {
        ProgressDialogFragment f = new ProgressDialogFragment_();
        f.setCancelable(false);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A copy restored with a re-created screen belongs to no request any more, and nobody
        // would dismiss it.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.label_progress_bar_message));
        // Touches outside must not dismiss it either, because setCancelable does not cover them.
        progressDialog.setCanceledOnTouchOutside(false);

        return progressDialog;
    }
}
