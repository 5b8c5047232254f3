/*
 * Turns a user-drawn outline into a cut-out image. drawEdgePath paints the outline as a
 * colour-coded map, MaskBitmapFactory.createMask builds a mask from that map and the photo, and
 * makeFinalBitmap softens the mask with highlightImage and keeps only the photo pixels it covers;
 * convertImage then crops the result. computeMask produces a mask as an int array instead: native
 * code turns the map's pixels into labels, separateEdges spreads those labels over pixels of
 * similar brightness, and native code converts the labels back. The static resultBitmap and the
 * two mode flags are shared by these calls, so one call's state can carry into the next.
 */
package com.km.edgedetection;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;

import com.vm.cutpastephoto.removephotobackground.util.AppStorage;

import java.util.Arrays;

public class EdgeMaskBuilder {

    static Path cachedPath=new Path();

    // Flags for separateEdges: skip already-labelled pixels and keep the best neighbour value found so far.
    private static int skipCheckMode;
    private static int maxUpdateMode;


    /**
     * Holds the latest output of convertImage or makeFinalBitmap, and each call overwrites it, so
     * a caller that needs an earlier result must keep its own reference.
     */
    public static Bitmap resultBitmap;

    /**
     * Returns null for a null image. cropDim must lie inside the image bounds, or
     * Bitmap.createBitmap throws. makeFinalBitmap recycles originalImage, so the caller must not
     * draw that bitmap afterwards.
     */
    public static Bitmap convertImage(Bitmap originalImage,Path outlinePath,Rect cropDim){
        long timeStart = System.currentTimeMillis();
        if(originalImage!=null) {
            int width = originalImage.getWidth();
            int height = originalImage.getHeight();
            resultBitmap = drawEdgePath(outlinePath,width,height);
            // The argument is evaluated first, so createMask reads originalImage before
            // makeFinalBitmap recycles it.
            resultBitmap =makeFinalBitmap(originalImage,MaskBitmapFactory.createMask(originalImage,resultBitmap),width,height);
            resultBitmap = Bitmap.createBitmap(resultBitmap, cropDim.left, cropDim.top, cropDim.width(), cropDim.height());
            Log.i("convertImageClient: ",""+(System.currentTimeMillis()-timeStart) );
            return resultBitmap;
        }else {
            return  null;
        }
    }

    public static int[] computeMask(Bitmap originalImage,Bitmap edgeBitmap){
        long timeStart = System.currentTimeMillis();
        // separateEdges reads these flags, so they must be set before it runs. skipCheckMode 1
        // skips pixels already at full confidence, and maxUpdateMode 1 keeps the strongest
        // candidate for each pixel.
        skipCheckMode=1;
        maxUpdateMode=1;

        int imageWidth=edgeBitmap.getWidth();
        int imageHeight=edgeBitmap.getHeight();
        int[] pixels =  new int[imageWidth * imageHeight];
        edgeBitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

        // The pixels were copied out just above, so recycling is possible here. Callers must not
        // reuse edgeBitmap after this call.
        if (edgeBitmap!=null && !edgeBitmap.isRecycled())
        {
            edgeBitmap.recycle();
            System.gc();
        }

       float[] sideArr=EdgeDetectionNative.createSideArrFromRG(pixels);
        // Radius 1 compares each pixel with its 3×3 neighbourhood, for at most 100 passes.
        // originalImage must have the same size as edgeBitmap, because both are indexed as y *
        // width + x.
        float[] mask=EdgeMaskBuilder.separateEdges(originalImage, sideArr,1,100);
        Log.i("convert: ",""+(System.currentTimeMillis()-timeStart) );
        return EdgeDetectionNative.getMask(mask);
    }

    /**
     * Produces a three-colour map. Red covers everything outside the path, green covers its filled
     * interior, and yellow covers a band of AppStorage.strokeWidth centred on the outline. Yellow
     * is drawn last so it covers the green along the border. Drawn the other way round, green
     * would cover the middle of the yellow band.
     */
    public static Bitmap drawEdgePath(Path path,int imageWidth,int imageHeight){
        Bitmap resultBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_4444);
        Paint borderPaint= new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.YELLOW);
        borderPaint.setStrokeWidth(AppStorage.strokeWidth);
        Paint greenPaint= new Paint();
        greenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStrokeWidth(AppStorage.strokeWidth/3);
        Canvas canvas=new Canvas(resultBitmap);
        canvas.drawColor(Color.RED);
        canvas.drawPath(path,greenPaint);
        canvas.drawPath(path,borderPaint);
        return resultBitmap;
    }

    /**
     * Returns a new bitmap 48 pixels larger on every side (a 1000×800 mask gives 1096×896). It
     * holds the mask's alpha, blurred with radius 10 and painted magenta. The input mask is
     * recycled here.
     */
    public static Bitmap highlightImage(Bitmap mask) {

        long timeStart = System.currentTimeMillis();
        int offsetForBlur=48;

        int neww=mask.getWidth()+offsetForBlur+offsetForBlur;
        int newh=mask.getHeight()+offsetForBlur+offsetForBlur;

        Bitmap expand = Bitmap.createBitmap(neww, newh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(expand);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        BlurMaskFilter blurFilter = new BlurMaskFilter(10,
                BlurMaskFilter.Blur.NORMAL);
        Paint shadowPaint = new Paint();
        shadowPaint.setMaskFilter(blurFilter);

        int[] offsetXY = new int[2];

        // extractAlpha applies the blur, which spreads past the mask's edges. It reports in
        // offsetXY where the blurred alpha must be drawn so that it lines up with the original.
        Bitmap blurredAlpha = mask.extractAlpha(shadowPaint, offsetXY);
        if (mask!=null && !mask.isRecycled())
        {
            mask.recycle();
            System.gc();
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.MAGENTA);

        canvas.drawBitmap(blurredAlpha, offsetXY[0], offsetXY[1], paint);
        if (blurredAlpha!=null && !blurredAlpha.isRecycled())
        {
            blurredAlpha.recycle();
            System.gc();
        }

        canvas.drawBitmap(expand, 0, 0, paint);
        Log.i("highlightImage: ",""+(System.currentTimeMillis()-timeStart) );
        return expand;
    }

    /**
     * Paints the blurred mask, then draws the photo with SRC_IN, so each photo pixel survives only
     * in proportion to the mask's alpha at that spot; this gives soft cut-out edges. The mask is
     * larger than the canvas and drawn at 0,0, so its extra right and bottom margin is clipped.
     * Both the mask and the photo are recycled before returning.
     */
    private static Bitmap makeFinalBitmap(Bitmap bitmap,Bitmap mask,int imageWidth,int imageHeight){
        long timeStart = System.currentTimeMillis();
        resultBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        mask=highlightImage(mask);
        Paint overlayPaint=new  Paint();
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Paint maskPaint=new  Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.MAGENTA);
        maskPaint.setAlpha(255);

        Canvas canvas=new Canvas(resultBitmap);
        // The mask must be drawn first, because SRC_IN keeps the source only where the destination
        // already has alpha.
        canvas.drawBitmap(mask, 0, 0, maskPaint);
        canvas.drawBitmap(bitmap, 0, 0, overlayPaint);

        if (mask!=null && !mask.isRecycled()){
            mask.recycle();
            System.gc();
        }

        if(bitmap!=null && !bitmap.isRecycled()){
            bitmap.recycle();
            System.gc();
        }

        Log.i("makeFinalBitmap: ",""+(System.currentTimeMillis()-timeStart) );
        return resultBitmap;
    }

    // Spreads edge labels to neighbouring pixels of similar brightness until nothing changes
    // or the iteration limit is reached.
    public static float[] separateEdges(Bitmap bitmap,float[] sideArr,int radius,int maximumIterations){

        long timeStart = System.currentTimeMillis();
        // currentMatrix holds each pixel's confidence: 1 for seeded pixels, 0 for unlabelled ones,
        // and the propagated similarity score for the rest.
        float[] currentMatrix=new float[sideArr.length];
        float[] brightness=new float[sideArr.length];

        int width=bitmap.getWidth();
        int height=bitmap.getHeight();
        int total;
        int iterationCount=0;
        int[] pixels =  new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            float inverse = 0;
            for (int i = 0 ; i < sideArr.length; i++) {
                // Uses the Rec. 709 luma weights, scaled to 0..1. The propagation loop indexes
                // these arrays by bitmap position, so sideArr is expected to have exactly width *
                // height entries.
                brightness[i]=(0.2126f * Color.red(pixels[i]) + 0.7152f * Color.green(pixels[i]) + 0.0722f * Color.blue(pixels[i]))/255;
                if(sideArr[i]!=0){
                    currentMatrix[i]=1;
                }else{
                    currentMatrix[i]=0;
                }
            }

        total=1;
        // The caller's sideArr is copied, so a pass never writes into it. After the first pass,
        // sideArr and currentMatrix point at these same copies. Later passes therefore read values
        // written earlier in the same pass, and a label can travel more than radius pixels per
        // pass.
        float[] sideOut= Arrays.copyOf(sideArr,sideArr.length);
        float[] matrixOut= Arrays.copyOf(currentMatrix,currentMatrix.length);

        int xStart,xEnd,yStart,yEnd;

        // Stops when a full pass changes nothing or after maximumIterations passes. If
        // maximumIterations is 0 or less, the input sideArr itself is returned.
        while (total>0 && iterationCount<maximumIterations ) {
            total=0;
            iterationCount++;
            for (int x = 0; x < width; x++) {
                xStart=Math.max(0,x-radius);
                xEnd=Math.min(x + radius + 1,width);
                for (int y = 0; y < height; y++) {
                    float current  = currentMatrix[y * width + x];

                    // Pixels at full confidence stay fixed. This covers the seeds and also any
                    // pixel that reached exactly 1 from a neighbour of identical brightness.
                    if (skipCheckMode >= 0 && current==1) {
                        continue;
                    }
                float centerBrightColor = brightness[y * width + x];
                yStart=Math.max(0,y-radius);
                yEnd=Math.min(y + radius + 1,height);
                    for (int xstep = xStart; xstep < xEnd; xstep++) {
                        for (int ystep = yStart; ystep < yEnd; ystep++) {
                            float color    =  brightness[ystep * width + xstep];
                            float inputVal =  sideArr[ystep * width + xstep];
                            float rval     =  currentMatrix[ystep * width + xstep];
                            // Worked example: a centre brightness of 0.5 and a seed neighbour of
                            // brightness 0.8 give 1 - 0.3 = 0.7, so the pixel takes that
                            // neighbour's label at confidence 0.7. A later seed neighbour at 0.55
                            // gives 0.95 and replaces it.
                            inverse        =  1 - Math.abs(color - centerBrightColor);
                            if ((inverse * rval) > current){
                                // With maxUpdateMode 0, current keeps its starting value, so the
                                // last neighbour that beats it wins rather than the strongest one.
                                if (maxUpdateMode > 0) {
                                    current = inverse*rval;
                                }
                                sideOut[y * width + x] = inputVal;
                                matrixOut[y * width + x] = inverse * rval;
                                total = total + 1;
                            }
                           }
                    }
                }
            }
            currentMatrix =  matrixOut;
            sideArr = sideOut;
        }
        Log.i("seperate: ",""+(System.currentTimeMillis()-timeStart) );
        // Returns the propagated labels, not the confidences.
        return sideArr;

    }



}
