/*
 * Shows a full-screen WebView that loads the embed page for the video id passed in the "KEY"
 * extra, adding autoplay=1 and fs=1 to the query; with no id the page stays blank.
 */
package com.vm.cutpastephoto.removephotobackground.util.youtubeplayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Plays the help video whose id comes in "KEY" full-screen, through the video site's embed page.
 */
public class FullscreenPlayerActivity extends Activity {

    public static final String EMBED_ADDRESS = "https://www.youtube.com/embed/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WebView player = new WebView(this);
        player.getSettings().setJavaScriptEnabled(true);
        // Lets the autoplay=1 request start playback without a tap inside the page.
        player.getSettings().setMediaPlaybackRequiresUserGesture(false);
        player.setWebChromeClient(new WebChromeClient());
        setContentView(player);
        String videoId = getIntent().getStringExtra("KEY");
        if (videoId != null) {
            player.loadUrl(EMBED_ADDRESS + videoId + "?autoplay=1&fs=1");
        }
    }
}
