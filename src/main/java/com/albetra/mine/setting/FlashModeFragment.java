/*
 * Dialog that lists the camera flash modes as radio buttons and preselects the mode passed in the
 * "flashMode" argument. On OK it reports the chosen Camera.Parameters constant to the host
 * activity through OnFlashModeSelectedListener, then dismisses itself.
 */
package com.albetra.mine.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.RadioGroup;

import com.albetra.R;

public final class FlashModeFragment extends DialogFragment {

    interface OnFlashModeSelectedListener {
        void onFlashModeSelected(String flashMode);
    }

    private OnFlashModeSelectedListener onFlashModeSelectedListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface; any other host makes this cast throw
        // ClassCastException when the fragment attaches.
        onFlashModeSelectedListener = (OnFlashModeSelectedListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.fragment_flash_mode, null);
        final RadioGroup modesRadioGroup = (RadioGroup) view.findViewById(R.id.modes);
        // Arguments must hold a non-null "flashMode" string, since switching on null throws. A
        // value matching none of the four constants, such as an empty string, leaves every radio
        // button unchecked.
        String flashMode = getArguments().getString("flashMode");

        switch (flashMode) {
            case Parameters.FLASH_MODE_TORCH:
                modesRadioGroup.check(R.id.torch);
                break;
            case Parameters.FLASH_MODE_ON:
                modesRadioGroup.check(R.id.on);
                break;
            case Parameters.FLASH_MODE_AUTO:
                modesRadioGroup.check(R.id.auto);
                break;
            case Parameters.FLASH_MODE_RED_EYE:
                modesRadioGroup.check(R.id.red_eye);
                break;
        }

        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked the id is -1, no case matches, and the dialog closes
                // without calling the listener.
                switch (modesRadioGroup.getCheckedRadioButtonId()) {
                    case R.id.torch:
                        onFlashModeSelectedListener.onFlashModeSelected(Parameters.FLASH_MODE_TORCH);
                        break;
                    case R.id.on:
                        onFlashModeSelectedListener.onFlashModeSelected(Parameters.FLASH_MODE_ON);
                        break;
                    case R.id.auto:
                        onFlashModeSelectedListener.onFlashModeSelected(Parameters.FLASH_MODE_AUTO);
                        break;
                    case R.id.red_eye:
                        onFlashModeSelectedListener.onFlashModeSelected(Parameters.FLASH_MODE_RED_EYE);
                        break;
                }
                FlashModeFragment.this.dismiss();
            }
        });

        // Cancel only dismisses, so the host learns of a mode solely through the OK button.
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlashModeFragment.this.dismiss();
            }
        });

        builder.setView(view);
        return builder.create();
    }
}
