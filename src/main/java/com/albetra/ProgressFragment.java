/*
 * Dialog fragment that shows a ProgressDialog; it casts its host to BaseActionBarActivity, so
 * attaching it to any other activity throws ClassCastException.
 */
package com.albetra;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.albetra.view.ProgressDialog;

public final class ProgressFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new ProgressDialog((BaseActionBarActivity)getActivity());
    }
}
