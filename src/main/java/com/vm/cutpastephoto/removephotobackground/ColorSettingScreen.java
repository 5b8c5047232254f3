/*
 * Turns each colour string of SettingScreen.cutColors into a swatch row. The swatch whose parsed
 * colour equals the stored cut colour gets a check mark. Tapping a swatch stores that colour
 * through ColorPrefs and closes the screen, so the cut screen reads the new colour on its next
 * start.
 */
package com.vm.cutpastephoto.removephotobackground;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vm.cutpastephoto.removephotobackground.utility.ColorPrefs;

/**
 * Picks the colour that the cut screen draws its outline with.
 */
public class ColorSettingScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        LinearLayout container = findViewById(R.id.color_container);
        int current = ColorPrefs.getCutColor(this);
        for (String colorText : SettingScreen.cutColors) {
            final int color = Color.parseColor(colorText);
            TextView swatch = (TextView) getLayoutInflater().inflate(R.layout.item_color_swatch, container, false);
            swatch.setBackgroundColor(color);
            // The comparison is on parsed ARGB ints. Only the label text changes; the check mark
            // is a prefix.
            swatch.setText(color == current ? "\u2713 " + colorText : colorText);
            // The text colour is chosen for contrast. An RGB sum above 384 (out of 765) gets black
            // text. Yellow #FFFF00 sums to 510, so it gets black; blue #0000FF sums to 255, so it
            // gets white.
            swatch.setTextColor(Color.red(color) + Color.green(color) + Color.blue(color) > 384 ? Color.BLACK : Color.WHITE);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ColorPrefs.saveCutColor(ColorSettingScreen.this, color);
                    finish();
                }
            });
            container.addView(swatch);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just closes the screen, with nothing saved.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
