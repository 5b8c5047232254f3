/*
 * Hosts SmartBlendFragment and lays a PhotoGalleryFragment paste list over the same container,
 * relaying callbacks between the two. A paste request opens the list, a pick from the list goes to
 * addStickerFromPath, and the list's add button opens the fragment's gallery flow. Back, OK and
 * cancel all close an attached list and restore the bottom toolbar before the screen is left. An
 * interstitial ad is shown on create and on leaving when one is ready, and a non-null "licence"
 * extra enables a menu item that opens the licence screen.
 */
package com.vm.cutpastephoto.removephotobackground.smartblend;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.renberel.adclient.AdController;
import com.vm.cutpastephoto.removephotobackground.PhotoLicenseActivity;
import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.fragments.PhotoGalleryFragment;
import com.vm.cutpastephoto.removephotobackground.util.youtubeplayer.FullscreenPlayerActivity;

public class SmartBlendScreen extends AppCompatActivity implements PhotoGalleryFragment.PhotoPickerListener,
		SmartBlendFragment.SmartBlendListener {

	/**
	 * Set on first creation, or by onAttachFragment when the fragment manager restores the
	 * fragment.
	 */
	private SmartBlendFragment blendFragment;
	private PhotoGalleryFragment pasteListFragment;
	private Toolbar toolbar;
	/**
	 * Null hides the licence menu item and makes its handler do nothing.
	 */
	private String licence;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_blend);
		Intent intent = getIntent();
		if (intent != null) {
			licence = intent.getStringExtra("licence");
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		// After recreation the fragment manager re-adds the saved fragment, so adding here again
		// would stack a second copy.
		if (savedInstanceState == null) {
			blendFragment = new SmartBlendFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_smartblend, blendFragment).commit();
		}
		if (AdController.isInterstitialReady(getApplication())) {
			AdController.showInterstitial();
		}
	}

	// Also called for the fragments that the fragment manager restores after recreation.
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof SmartBlendFragment) {
			blendFragment = (SmartBlendFragment) fragment;
		} else if (fragment instanceof PhotoGalleryFragment) {
			pasteListFragment = (PhotoGalleryFragment) fragment;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_smartblend, menu);
		// The licence item shows only when the intent carried a licence.
		if (licence == null) {
			menu.findItem(R.id.imgShowLicence).setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_save) {
			blendFragment.saveImage();
		} else if (id == R.id.action_help) {
			Intent intent = new Intent();
			intent.setClass(this, FullscreenPlayerActivity.class);
			intent.putExtra("KEY", getString(R.string.smartblendphotos));
			this.startActivity(intent);
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (id == R.id.imgShowLicence) {
			if (licence != null) {
				Intent intent = new Intent(this, PhotoLicenseActivity.class);
				intent.putExtra("license", licence);
				startActivity(intent);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	// Callback from fragment
	@Override
	public void onPasteRequested() {

		Bundle bundleArgument = new Bundle();
		bundleArgument.putInt("orientation", 1);
		bundleArgument.putBoolean("isAddVisible", true);

		// A new list is built on each request; addFragment adds it only if it is not already
		// added.
		pasteListFragment = PhotoGalleryFragment.newInstance();
		pasteListFragment.setArguments(bundleArgument);

		addFragment(R.id.fragment_smartblend, pasteListFragment, null, R.anim.paste_cut_list_slide_in_from_left, R.anim.paste_cut_list_slide_out_to_right);

	}

	@Override
	public void onStickerPicked() {
		// Asks the paste list to reload after a cut comes back from the cut screen.
		pasteListFragment.reloadPhotos();
	}

	/**
	 * Commits an add with the given animations, but only when the fragment is not already added.
	 */
	private void addFragment(int container, Fragment fragment, String tag, int startAnimation, int endAnimation) {
		if (!fragment.isAdded()) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(startAnimation, endAnimation);
			transaction.add(container, fragment, tag);
			transaction.commit();

		}
	}

	private void removeFragment(Fragment fragment, int startAnimation, int endAnimation) {

		// Commits a plain remove; the animation arguments are not applied.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.remove(fragment);
		transaction.commit();

	}

	/*
	 * Process selected image from the PasteList fragment
	 */
	@Override
	public void onPhotoPicked(String imagePath) {
		// Relays the chosen path to the blend fragment, which replaces its current sticker.
		blendFragment.addStickerFromPath(imagePath);
	}

	@Override
	public void onAddCutClicked() {
		blendFragment.onOpenGalleryClicked();
	}

	@Override
	public void onOkClicked() {
		onBackPressed();
	}

	@Override
	public void onCancelClicked() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {

		// When the paste list exists and is added, back closes the list and restores the bottom
		// toolbar instead of leaving the screen.
		if (pasteListFragment != null && pasteListFragment.isAdded()) {
			removeFragment(pasteListFragment, R.anim.paste_cut_list_slide_in_from_left,
					R.anim.paste_cut_list_slide_out_to_right);
			blendFragment.showBottomLayout();
		} else {
			// Shown only when leaving the screen, not when just closing the list.
			if (AdController.isInterstitialReady(getApplication())) {
				AdController.showInterstitial();
			}

			super.onBackPressed();
		}
	}

}
