/*
 * Lets the user set cut-screen preferences: three switches for the magnifiers and screen hints,
 * and a choice of four cut styles shown as icons with labels. onCreate must call initViews before
 * refreshState, which reads the stored values from ColorPrefs and mirrors them onto the views.
 * Switch changes and style taps write straight back to ColorPrefs, so there is no separate save
 * step. When the ad client has an interstitial ready, it is shown on entry and on both exit paths.
 */
package com.vm.cutpastephoto.removephotobackground;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renberel.adclient.AdController;
import com.vm.cutpastephoto.removephotobackground.utility.ColorPrefs;

public class SettingScreen extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private Toolbar toolbar;
    private SwitchCompat magnifyCutSwitch, advEditSwitch, screenHintsSwitch;
    private ImageView smartCutIcon, exactCutIcon, circleCutIcon, squareCutIcon;
    /**
     * Label names differ from the icon names: straightCutLabel pairs with exactCutIcon and
     * rectCutLabel with squareCutIcon.
     */
    private TextView smartCutLabel, straightCutLabel, circleCutLabel, rectCutLabel;
    static final String[] cutColors = {"#ffffff", "#fdc006", "#e91d62", "#9b27b0", "#3e50b4", "#2095f2", "#019587", "#4baf4f", "#FC0828"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_screen);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // refreshState uses the fields that initViews fills in, so these two calls must stay in
        // this order.
        initViews();
        // Because the listeners are already attached, setChecked here can invoke onCheckedChanged,
        // which writes the just-read value back to ColorPrefs and so leaves the stored value
        // unchanged.
        refreshState();

        if (AdController.isInterstitialReady(getApplication()))
            AdController.showInterstitial();

    }

    /**
     * The up arrow shows a ready interstitial and finishes, then still passes the item to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (AdController.isInterstitialReady(getApplication()))
                    AdController.showInterstitial();
                finish();
                break;
        }
        return (super.onOptionsItemSelected(item));
    }

    /**
     * A ready interstitial appears before the default back behaviour closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (AdController.isInterstitialReady(getApplication()))
            AdController.showInterstitial();
        super.onBackPressed();
    }

    /**
     * All three switches share this activity as their listener; onCheckedChanged tells them apart
     * by view id.
     */
    private void initViews() {
        magnifyCutSwitch = findViewById(R.id.switch_checkbox_mgnify_cut);
        advEditSwitch = findViewById(R.id.switch_checkbox_mgnify_adv_edit);
        screenHintsSwitch = findViewById(R.id.switch_checkbox_screen_hints);

        screenHintsSwitch.setOnCheckedChangeListener(this);
        magnifyCutSwitch.setOnCheckedChangeListener(this);
        advEditSwitch.setOnCheckedChangeListener(this);

        smartCutIcon = findViewById(R.id.imageButtonIcSmartCut);
        exactCutIcon = findViewById(R.id.imageButtonIcExactCut);
        circleCutIcon = findViewById(R.id.imageButtonIcCircleCut);
        squareCutIcon = findViewById(R.id.imageButtonIcSquareCut);
        smartCutLabel = findViewById(R.id.textViewSmartCut);
        straightCutLabel = findViewById(R.id.textViewStraightCut);
        circleCutLabel = findViewById(R.id.textViewCircleCut);
        rectCutLabel = findViewById(R.id.textViewRectCut);
    }

    /**
     * Cut style codes are 0 smart, 1 exact (straight label), 2 circle and 3 square (rect label).
     * All icons are cleared first, so exactly one ends up selected for codes 0 to 3. Any other
     * stored value leaves none selected and the labels in their layout colours.
     */
    private void refreshState() {

        if (ColorPrefs.isMagnifyCutEnabled(this)) {
            magnifyCutSwitch.setChecked(true);
        } else {
            magnifyCutSwitch.setChecked(false);
        }

        if (ColorPrefs.isMagnifyAdvEditEnabled(this)) {
            advEditSwitch.setChecked(true);
        } else {
            advEditSwitch.setChecked(false);
        }

        if (ColorPrefs.isScreenHintsEnabled(this)) {
            screenHintsSwitch.setChecked(true);
        } else {
            screenHintsSwitch.setChecked(false);
        }

        smartCutIcon.setSelected(false);
        exactCutIcon.setSelected(false);
        circleCutIcon.setSelected(false);
        squareCutIcon.setSelected(false);

        // For example, stored code 2 selects circleCutIcon and gives circleCutLabel colorAccent,
        // while the other three labels get the tab text colour.
        switch (ColorPrefs.getCutStyle(this)) {
            case 0:
                smartCutIcon.setSelected(true);
                smartCutLabel.setTextColor(getResources().getColor(R.color.colorAccent));
                straightCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                rectCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                circleCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                break;
            case 1:
                exactCutIcon.setSelected(true);
                smartCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                straightCutLabel.setTextColor(getResources().getColor(R.color.colorAccent));
                rectCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                circleCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                break;
            case 2:
                circleCutIcon.setSelected(true);
                smartCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                straightCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                rectCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                circleCutLabel.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 3:
                squareCutIcon.setSelected(true);
                smartCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                straightCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                rectCutLabel.setTextColor(getResources().getColor(R.color.colorAccent));
                circleCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                break;
        }
    }

    /**
     * Colour choices live on ColorSettingScreen; this screen only opens it.
     */
    public void startEditColorScreen(View v) {
        startActivity(new Intent(this, ColorSettingScreen.class));
    }

    /**
     * Click handler shared by the four style icons. Each case selects its icon, highlights its
     * label and stores the same code that refreshState reads. The two mappings must stay aligned
     * for a chosen style to reappear when the screen is reopened.
     */
    public void onCutStyleClick(View v) {

        switch (v.getId()) {
            case R.id.imageButtonIcSmartCut:
                smartCutIcon.setSelected(true);
                exactCutIcon.setSelected(false);
                circleCutIcon.setSelected(false);
                squareCutIcon.setSelected(false);

                smartCutLabel.setTextColor(getResources().getColor(R.color.colorAccent));
                straightCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                rectCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                circleCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));

                // Stored as 0, which refreshState maps back to the smart cut icon.
                ColorPrefs.setCutStyle(this, 0);
                break;
            case R.id.imageButtonIcExactCut:
                exactCutIcon.setSelected(true);
                smartCutIcon.setSelected(false);
                circleCutIcon.setSelected(false);
                squareCutIcon.setSelected(false);

                smartCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                straightCutLabel.setTextColor(getResources().getColor(R.color.colorAccent));
                rectCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                circleCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));

                ColorPrefs.setCutStyle(this, 1);
                break;
            case R.id.imageButtonIcCircleCut:
                smartCutIcon.setSelected(false);
                exactCutIcon.setSelected(false);
                squareCutIcon.setSelected(false);
                circleCutIcon.setSelected(true);

                smartCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                straightCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                rectCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                circleCutLabel.setTextColor(getResources().getColor(R.color.colorAccent));

                ColorPrefs.setCutStyle(this, 2);
                break;
            case R.id.imageButtonIcSquareCut:
                squareCutIcon.setSelected(true);
                smartCutIcon.setSelected(false);
                exactCutIcon.setSelected(false);
                circleCutIcon.setSelected(false);

                smartCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                straightCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));
                rectCutLabel.setTextColor(getResources().getColor(R.color.colorAccent));
                circleCutLabel.setTextColor(getResources().getColor(R.color.gallery_tab_text_color));

                ColorPrefs.setCutStyle(this, 3);
                break;
        }
    }

    /**
     * Each case persists the new state through the application context. The setChecked call
     * repeats the state the switch already has, and CompoundButton only notifies listeners on an
     * actual change, so it does not call back into this method.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch_checkbox_mgnify_cut:
                if (isChecked) {
                    magnifyCutSwitch.setChecked(true);
                    ColorPrefs.setMagnifyCutEnabled(getApplicationContext(), true);
                } else {
                    magnifyCutSwitch.setChecked(false);
                    ColorPrefs.setMagnifyCutEnabled(getApplicationContext(), false);
                }
                break;
            case R.id.switch_checkbox_mgnify_adv_edit:
                if (isChecked) {
                    advEditSwitch.setChecked(true);
                    ColorPrefs.setMagnifyAdvEditEnabled(getApplicationContext(), true);
                } else {
                    advEditSwitch.setChecked(false);
                    ColorPrefs.setMagnifyAdvEditEnabled(getApplicationContext(), false);
                }
                break;
            case R.id.switch_checkbox_screen_hints:
                if (isChecked) {
                    screenHintsSwitch.setChecked(true);
                    ColorPrefs.setScreenHintsEnabled(getApplicationContext(), true);
                } else {
                    screenHintsSwitch.setChecked(false);
                    ColorPrefs.setScreenHintsEnabled(getApplicationContext(), false);
                }
                break;
        }
    }
}
