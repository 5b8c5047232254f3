/*
 * Shows one instruction message, taken from the "msgForInstruction" argument when arguments exist
 * and otherwise from the default cut message string, and lets the host swap it for a hint about a
 * cut mode chosen by position.
 */
package com.vm.cutpastephoto.removephotobackground.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vm.cutpastephoto.removephotobackground.R;

public class InstructionFragment extends Fragment {

    private TextView messageView;
    private View rootView;
    private LinearLayout instructionContainer;

    public static InstructionFragment newInstance() {
        return new InstructionFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fragment_instruction, container, false);
        instructionContainer= (LinearLayout) rootView.findViewById(R.id.instruction);
        messageView = (TextView) rootView.findViewById(R.id.textViewActivityStickerInfoSticker);
        String message = getString(R.string.label_screen_1_cut_message);
        // If arguments exist but lack the key, Bundle.getString returns null and the view is given
        // null text, which replaces the default message.
        if (getArguments() != null) {
            message = getArguments().getString("msgForInstruction");
        }
        messageView.setText(message);
        return rootView;
    }

    /**
     * Positions 0 to 3 map to the smart, straight, circle and rectangle cut hints; any other
     * position leaves the current text. Call only after onCreateView, since messageView is
     * assigned there.
     */
    public void showHint(int position) {
        switch (position) {
            case 0:
                messageView.setText(getString(R.string.hint_text_smart_cut));
                break;
            case 1:
                messageView.setText(getString(R.string.hint_text_straight_cut));
                break;
            case 2:
                messageView.setText(getString(R.string.hint_text_circle_cut));
                break;
            case 3:
                messageView.setText(getString(R.string.hint_text_rectangle_cut));
                break;
            default:
                break;
        }
    }
}
