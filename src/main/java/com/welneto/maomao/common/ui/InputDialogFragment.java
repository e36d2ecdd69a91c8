package com.welneto.maomao.common.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welneto.maomao.R;

/**
 * Dialog asking for one line of text. The arguments give its "title" and the "min_len" and
 * "max_len" of the text; the text goes to the listener with the id given to newInstance.
 */
public class InputDialogFragment extends BaseDialogFragment {

    /**
     * The id tells apart several inputs that share one listener.
     */
    public interface InputListener {
        void onInputEntered(String text, int id);
    }

    private InputListener listener;
    private EditText input;

    public static InputDialogFragment newInstance(int id) {
        InputDialogFragment fragment = new InputDialogFragment();
        Bundle args = new Bundle();
        args.putInt("input_id", id);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(InputListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        input = new EditText(getActivity());
        // Typing is capped at max_len characters, or 100 if the argument is missing. The cap
        // counts spaces that trim removes later.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getArguments().getInt("max_len", 100))});
        // The OK listener is null here because onStart replaces it. The builder's default would
        // dismiss the dialog on every tap.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setView(input)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * The OK button is taken over so that a text shorter than min_len keeps the dialog open.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces do not count toward min_len and are not passed on.
                String text = input.getText().toString().trim();
                int minLen = getArguments().getInt("min_len", 0);
                if (text.length() < minLen) {
                    Toast.makeText(getActivity(), getString(R.string.toast_input_too_short, minLen), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (listener != null) {
                    // The id is 0 if newInstance was bypassed.
                    listener.onInputEntered(text, getArguments().getInt("input_id"));
                }
                // The dialog closes only after text long enough has been passed on.
                dismiss();
            }
        });
    }
}
