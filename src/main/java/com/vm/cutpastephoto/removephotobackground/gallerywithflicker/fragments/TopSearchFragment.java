/*
 * Shows one button per TOPICS entry and, on a tap, sends that topic's text to the host. Each
 * button's tag holds its index, and onClick uses that index to choose which of the nine listener
 * methods to call.
 */
package com.vm.cutpastephoto.removephotobackground.gallerywithflicker.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.vm.cutpastephoto.removephotobackground.R;

/**
 * Nine topic buttons; each sends its topic word to its own method of the host.
 */
public class TopSearchFragment extends Fragment implements View.OnClickListener {

    public interface OnTopSearchListener {
        void onFirstTopicSelected(String searchQuery);

        void onSecondTopicSelected(String searchQuery);

        void onThirdTopicSelected(String searchQuery);

        void onFourthTopicSelected(String searchQuery);

        void onFifthTopicSelected(String searchQuery);

        void onSixthTopicSelected(String searchQuery);

        void onSeventhTopicSelected(String searchQuery);

        void onEighthTopicSelected(String searchQuery);

        void onNinthTopicSelected(String searchQuery);
    }

    /**
     * Index order decides the listener method: index 0 goes to onFirstTopicSelected and index 8 to
     * onNinthTopicSelected.
     */
    private static final int[] TOPICS = {R.string.topic_1, R.string.topic_2, R.string.topic_3, R.string.topic_4,
            R.string.topic_5, R.string.topic_6, R.string.topic_7, R.string.topic_8, R.string.topic_9};

    private OnTopSearchListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnTopSearchListener, or this cast throws
        // ClassCastException.
        listener = (OnTopSearchListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_search, container, false);
        LinearLayout topics = (LinearLayout) view.findViewById(R.id.topics);
        for (int i = 0; i < TOPICS.length; i++) {
            Button topic = new Button(getContext());
            topic.setText(TOPICS[i]);
            // The index is boxed as an Integer, which onClick casts back.
            topic.setTag(i);
            topic.setOnClickListener(this);
            topics.addView(topic);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // Reads the label text again from the resource, so the host gets the same words shown on
        // the button.
        String topic = getString(TOPICS[(Integer) view.getTag()]);
        switch ((Integer) view.getTag()) {
            case 0:
                listener.onFirstTopicSelected(topic);
                break;
            case 1:
                listener.onSecondTopicSelected(topic);
                break;
            case 2:
                listener.onThirdTopicSelected(topic);
                break;
            case 3:
                listener.onFourthTopicSelected(topic);
                break;
            case 4:
                listener.onFifthTopicSelected(topic);
                break;
            case 5:
                listener.onSixthTopicSelected(topic);
                break;
            case 6:
                listener.onSeventhTopicSelected(topic);
                break;
            case 7:
                listener.onEighthTopicSelected(topic);
                break;
            // Handles index 8 and any other tag value.
            default:
                listener.onNinthTopicSelected(topic);
                break;
        }
    }
}
