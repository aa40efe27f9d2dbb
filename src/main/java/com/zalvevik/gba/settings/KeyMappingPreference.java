/*
 * A preference that stores one key code and shows its name as the summary. Its dialog has only a
 * cancel button and ends at the first key pressed. The dialog's key listener passes the code
 * through the preference's change listener, which may veto it, then sets the code and dismisses
 * the dialog.
 */
package com.zalvevik.gba.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.emulator.R;

/**
 * One key's mapping: the key code of the physical key, shown by its name. Its dialog takes the
 * next key pressed.
 */
public class KeyMappingPreference extends DialogPreference {

    private int keyCode;

    public KeyMappingPreference(Context context) {
        super(context, null);
        setDialogMessage(R.string.key_mapping_prompt);
        // No OK button, so a key press is the only way to accept a mapping.
        setPositiveButtonText(null);
        setNegativeButtonText(android.R.string.cancel);
    }

    public int getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
        // keyCodeToString gives names such as KEYCODE_A, which become the summary.
        setSummary(KeyEvent.keyCodeToString(keyCode));
    }

    /**
     * Hands the next key pressed while it is open to its preference.
     */
    public static class PreferenceDialog extends PreferenceDialogFragmentCompat {

        public static PreferenceDialog newInstance(String key) {
            var dialog = new PreferenceDialog();
            var args = new Bundle(1);
            args.putString(ARG_KEY, key);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            super.onPrepareDialogBuilder(builder);
            builder.setOnKeyListener((dialog, keyCode, event) -> {
                // Only key down acts, so one press sets one mapping and the matching key up is
                // ignored.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    var preference = (KeyMappingPreference) getPreference();
                    if (preference.callChangeListener(keyCode)) {
                        preference.setKeyCode(keyCode);
                    }
                    dismiss();
                }
                // Every key, Back too, is taken as a mapping while the dialog is open.
                return true;
            });
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
        }
    }
}
