/*
 * Template screen. onCreate fills the message and the button label from getMessage and
 * getButtonLabel. The button starts MainActivity with the action from getStartAction, then closes
 * this screen. StartScreen2 overrides all three hooks to point at the paste flow.
 */
package com.vm.cutpastephoto.removephotobackground;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shown where a flow needs cuts and there are none: it says so and starts the cut flow.
 */
public class StartScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_screen);
        ((TextView) findViewById(R.id.text_message)).setText(getMessage());
        Button start = (Button) findViewById(R.id.button_start);
        start.setText(getButtonLabel());
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartScreen.this, MainActivity.class);
                intent.setAction(getStartAction());
                startActivity(intent);
                // Finishing means Back from MainActivity does not land on this empty-state screen
                // again.
                finish();
            }
        });
    }

    /**
     * Subclasses override these three hooks to reuse the layout with different text and a
     * different action.
     */
    protected int getMessage() {
        return R.string.msg_no_cuts;
    }

    protected int getButtonLabel() {
        return R.string.label_start_cut;
    }

    protected String getStartAction() {
        // MainActivity receives this string as the intent action, which selects the cut flow.
        return "com.vm.cutpastephoto.removephotobackground.util.QUICKSTARTCUT";
    }
}
