/*
 * Background picker panel: a row of tiles built from StickerColors.CATEGORY_COLORS, OK and cancel
 * buttons, paging arrows, a custom color picker and a photo picker, all reporting to the host
 * activity through TextureListener. A tile tap stores its value in selectedColor and reports it at
 * once, and OK reports the last stored value. The color picker turns the chosen color into a solid
 * bitmap of aspectWidth by aspectHeight. The photo path runs from the gallery activity to the
 * cropper with the same aspect, and the result returns to the host as a bitmap. setAspectRatio
 * must be called before either background path is used.
 */
package com.vm.cutpastephoto.removephotobackground.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;

import com.km.cropperlibrary.CropperLibMainActivity;
import com.km.cropperlibrary.CropperResult;
import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.GalleryTabsPagerActivity;
import com.vm.cutpastephoto.removephotobackground.stickerview.StickerColors;
import com.vm.cutpastephoto.removephotobackground.utility.ColorPrefs;
import com.vm.cutpastephoto.removephotobackground.utility.RoundedImageView;

import java.io.File;

public class TextureFragment extends Fragment {
    private View rootView;
    private Context context;
    /**
     * Stays 0 until a tile is tapped, so OK before any tap reports 0.
     */
    private int selectedColor = 0;
    private TextureListener listener;
    private LinearLayout colorContainer;
    private TextView okButton, cancelButton;
    private HorizontalScrollView colorScroll;
    private ImageView prevButton, nextButton, addBgButton, addBgColorButton;
    /**
     * Set only through setAspectRatio; used as the solid bitmap size and as the cropper's aspect
     * extras.
     */
    private int aspectWidth, aspectHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_texture, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        colorScroll = (HorizontalScrollView) rootView.findViewById(R.id.horizontalScrollView_color);
        colorContainer = (LinearLayout) rootView.findViewById(R.id.containerTextures);

        okButton = (TextView) rootView.findViewById(R.id.textViewOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTextureColorChosen(selectedColor);
            }
        });
        cancelButton = (TextView) rootView.findViewById(R.id.textViewCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancelled();
            }
        });
        prevButton = (ImageView) rootView.findViewById(R.id.imageViewPrevious);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorScroll.pageScroll(View.FOCUS_LEFT);
            }
        });
        nextButton = (ImageView) rootView.findViewById(R.id.imageViewNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorScroll.pageScroll(View.FOCUS_RIGHT);
            }
        });
        addBgButton = (ImageView) rootView.findViewById(R.id.imageViewAddBg);
        addBgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), GalleryTabsPagerActivity.class);
                intent.putExtra("title", getString(R.string.title_choose_photo_to_collage));
                // Request code 341 is matched in onActivityResult, which passes the picked path on
                // to the cropper.
                startActivityForResult(intent, 341);
            }
        });
        addBgColorButton = (ImageView) rootView.findViewById(R.id.imageViewAddBgColor);
        addBgColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorPicker();
            }
        });
        // loadCategories inflates through the context field, which onAttach sets only for a
        // TextureListener host.
        loadCategories();
    }

    private void loadCategories() {

        LayoutInflater inflaterRoot = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Builds one clickable tile per entry, in array order.
        for (int index = 0; index < StickerColors.CATEGORY_COLORS.length; index++) {

            RelativeLayout view = (RelativeLayout) inflaterRoot.inflate(R.layout.free_collage_layout_category, null);
            // the view id encodes the category index, offset by 1000
            view.setId(1000 + index);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Recovers the index from the tapped view's id, so a tile with id 1003 selects
                    // CATEGORY_COLORS[3]; the loop variable cannot be used here because an
                    // anonymous class can only capture final locals.
                    selectedColor = StickerColors.CATEGORY_COLORS[view.getId() - 1000];
                    listener.onCategorySelected(selectedColor);
                }
            });
            ((RoundedImageView) view.findViewById(R.id.circularImageView)).setImageResource(StickerColors.CATEGORY_COLORS[index]);


            colorContainer.addView(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement TextureListener leaves listener and context null.
        if (activity instanceof TextureListener) {
            listener = (TextureListener) activity;
            context = activity.getBaseContext();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Both the color picker and the cropper read these values, so set them before either is
     * opened.
     */
    public void setAspectRatio(int widthRatio, int heightRatio) {
        aspectWidth = widthRatio;
        aspectHeight = heightRatio;
    }

    private void showColorPicker() {
        // A stored value of 0 is treated as no saved color, and the picker then starts on white.
        int currentColor = ColorPrefs.getColor(getContext());
        if (currentColor == 0)
            currentColor = Color.WHITE;
        final ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), currentColor);
        dialog.setTitle(getString(R.string.msg_pickcolor));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog1, int which) {
                // Saves the choice first so the picker opens on it next time, then sends the host
                // a bitmap filled with that color.
                ColorPrefs.saveColor(getContext(), dialog.getColor());
                listener.onBackgroundSelected(TextureFragment.createColorBitmap(aspectWidth, aspectHeight, dialog.getColor()));
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
    }

    /**
     * Fills a new ARGB_8888 bitmap with one color; for example, 3, 4 and Color.RED give a 3 by 4
     * red image. Width and height must be positive, because Bitmap.createBitmap rejects zero.
     */
    public static Bitmap createColorBitmap(int width, int height, int color) {
        Bitmap background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(0, 0, width, height, paint);
        return background;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 341:
                if (data != null) {
                    String path = data.getStringExtra("path");
                    if (!TextUtils.isEmpty(path)) {

                        Intent intentCropImageActivity = new Intent(getActivity(), CropperLibMainActivity.class);
                        // The cropper receives the picked file as a file URI, along with the
                        // aspect and styling extras set below.
                        intentCropImageActivity.setData(Uri.fromFile(new File(path)));

                        intentCropImageActivity.putExtra("IS_LANDSCAPE", false);
                        intentCropImageActivity.putExtra("ASPECT_WIDTH", aspectWidth);
                        intentCropImageActivity.putExtra("ASPECT_HEIGHT", aspectHeight);
                        intentCropImageActivity.putExtra("extra_cropper_rect",true);
                        intentCropImageActivity.putExtra("background color for shape",R.drawable.selector_cropper_button);
                        intentCropImageActivity.putExtra("top bar background",getResources().getColor(R.color.colorPrimary));

                        // Request code 331 is matched below to collect the cropped image.
                        startActivityForResult(intentCropImageActivity, 331);
                    }
                }

                break;
            case 331:
                // The cropped image is read from CropperResult's static field rather than from the
                // result Intent; resultCode is not checked, only that a bitmap is present.
                if (CropperResult.croppedBitmap != null) {
                    listener.onBackgroundSelected(CropperResult.croppedBitmap);
                }

                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Host callbacks: onCategorySelected fires on each tile tap, onTextureColorChosen fires on OK
     * with the last tapped value, and onBackgroundSelected receives either a solid color bitmap or
     * a cropped photo.
     */
    public interface TextureListener {
        void onCancelled();

        void onTextureColorChosen(int color);

        void onCategorySelected(int color);

        void onBackgroundSelected(Bitmap bitmap);
    }
}
