package com.vm.cutpastephoto.removephotobackground;

/**
 * Shown where there are no creations yet: it says so and starts the paste flow.
 */
public class StartScreen2 extends StartScreen {

    @Override
    protected int getMessage() {
        return R.string.msg_no_creations;
    }

    @Override
    protected int getButtonLabel() {
        return R.string.label_start_paste;
    }

    @Override
    protected String getStartAction() {
        return "com.vm.cutpastephoto.removephotobackground.util.QUICKSTARTPASTE";
    }
}
