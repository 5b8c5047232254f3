/*
 * Shows a drawing toolbar with brush, color, undo and redo buttons and a brush-size seek bar, and
 * forwards each action to the host activity through DrawListener. The host is captured in onAttach
 * only if it implements DrawListener, and initViews then pushes the starting brush size of 10 to
 * it. Tapping the brush button toggles the seek bar panel, while color, undo and redo hide that
 * panel before calling the host. The size is kept in brushSize while the bar moves and is only
 * sent to the host when the user lets go of the bar.
 */
package com.vm.cutpastephoto.removephotobackground.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.vm.cutpastephoto.removephotobackground.R;

public class DrawFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private View rootView;
    private Context context;
    private DrawListener listener;

    public interface DrawListener {
        void setBrushSize(int size);

        void onColorClicked();

        void onUndoClicked();

        void onRedoClicked();
    }

    private ImageView brushButton,colorButton,undoButton,redoButton;
    private SeekBar brushSizeBar;
    private LinearLayout seekbarLayout;
    /**
     * Starting and minimum brush size; the seek bar is set to it and the host receives it as soon
     * as the views are built.
     */
    private int brushSize = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_draw, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        brushButton = (ImageView) rootView.findViewById(R.id.imageViewBrush);
        colorButton = (ImageView) rootView.findViewById(R.id.imageViewColor);
        undoButton = (ImageView) rootView.findViewById(R.id.imageViewUndo);
        redoButton = (ImageView) rootView.findViewById(R.id.imageViewRedo);
        brushSizeBar = (SeekBar) rootView.findViewById(R.id.seekbar_brushsize);
        brushSizeBar.setProgress(brushSize);
        seekbarLayout =(LinearLayout) rootView.findViewById(R.id.seekbar_layout);
        brushButton.setOnClickListener(this);
        colorButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        brushSizeBar.setOnSeekBarChangeListener(this);
        // Sends the initial size at once, so the host has a brush size before the bar is touched;
        // relies on listener having been set in onAttach, which runs before onCreateView.
        listener.setBrushSize(brushSize);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.imageViewBrush:
                toggleBrushSizeBar();
                break;
            case R.id.imageViewColor:
                // Hiding the size panel here keeps it from staying open while another tool is
                // used; undo and redo below do the same.
                seekbarLayout.setVisibility(View.INVISIBLE);
                listener.onColorClicked();
                break;
            case R.id.imageViewUndo:
                seekbarLayout.setVisibility(View.INVISIBLE);
                listener.onUndoClicked();
                break;
            case R.id.imageViewRedo:
                seekbarLayout.setVisibility(View.INVISIBLE);
                listener.onRedoClicked();
                break;
        }
    }

    /**
     * Only VISIBLE counts as shown; any other state switches the panel to VISIBLE.
     */
    private void toggleBrushSizeBar() {
        if (seekbarLayout.getVisibility() == View.VISIBLE)
            seekbarLayout.setVisibility(View.INVISIBLE);
        else
            seekbarLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Clamps to at least 10: a progress of 3 gives 10, and 25 stays 25. The value is only
        // stored here, so dragging does not call the host on every step.
        brushSize = progress<10?10:progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Reports the final clamped size once per drag.
        listener.setBrushSize(brushSize);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement DrawListener leaves listener and context null.
        if (activity instanceof DrawListener) {
            listener = (DrawListener) activity;
            context = activity.getBaseContext();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
