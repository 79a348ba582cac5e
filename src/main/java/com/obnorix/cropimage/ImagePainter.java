/*
 * An ImageView subclass that lets the user trace a freehand outline over the shown image and then
 * crops the image to that outline. Touch down and move events add the touch point to the shared
 * point list, along with interpolated points that fill the gap from the previous point. They also
 * extend a red Path and build a round magnified "camera" bitmap from a pre-scaled copy of the
 * image, plus the outline points mapped into that circle. onDraw strokes the path and hands the
 * camera state to the GlassLayout. setClipImageActivity must run before any touch or draw, and
 * createZoomBitmap before the magnifier can appear.
 */
package com.obnorix.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.ui.CropImageActivity;

import java.util.ArrayList;

public class ImagePainter extends ImageView {

    /**
     * Radius in dp; setClipImageActivity multiplies it by the display density, so density 2.0
     * gives a 140 px camera radius.
     */
    private static final int RADIUS = 70;
    /**
     * Scale of the zoom bitmap relative to the source, and therefore the magnification shown
     * inside the camera circle.
     */
    public static final float ZOOM_RATIO = 1.5f;
    /**
     * Extra pixels of gap between the camera circle and the finger; also part of the coordinates
     * of the marker point used in mCameraPointList.
     */
    public static final float OFFSET_RADIUS = 10.0f;

    /**
     * Outline points in view coordinates, in drawing order, including interpolated ones; read by
     * cropImage and shared by reference through getPointList and setPointList.
     */
    private ArrayList<Point> mPointList = new ArrayList<Point>();
    /**
     * Outline points in camera coordinates, with marker points (-mCircleRadius, -mCircleRadius -
     * OFFSET_RADIUS) where the outline leaves the magnified area.
     */
    private ArrayList<Point> mCameraPointList = new ArrayList<Point>();
    private Bitmap mZoomBitmap, mCameraBitmap;
    private Paint mPaint;
    private Path mPath;
    /**
     * mFirstTouch decides whether the next down event starts the path with moveTo; mOnDraw is true
     * only between a down event and the end of that gesture.
     */
    private boolean mFingerDrawingMode = true, mEndDrawing = false,
            mOnDraw = false, mFirstTouch = true;
    /**
     * mCameraX and mCameraY are the top-left of the camera bitmap; mOffsetY is the vertical offset
     * of the image inside the view, set by createZoomBitmap.
     */
    private int mCircleRadius = 0, mCameraY = 0, mCameraX = 0, mOffsetY;
    private CropImageActivity mClipImageActivity = null;
    private GlassLayout mGlassLayout;
    
    public ImagePainter(Context context) {
        super(context);
        setOnTouchListener(mTouchListener);
    }

    /**
     * mPaint, mPath and mGlassLayout stay null until this runs, so touch handling and onDraw
     * depend on it being called first.
     */
    public void setClipImageActivity(CropImageActivity pActivity) {
        mClipImageActivity = pActivity;
        mGlassLayout = mClipImageActivity.getGlassLayout();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ALog.i("Density", metrics.density + "_");
        // For example, density 1.5 gives 105 px.
        mCircleRadius = (int) (metrics.density * RADIUS);
        mPaint = new Paint();
        mPath = new Path();
    }
    
    public ImagePainter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(mTouchListener);
    }

    public ImagePainter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(mTouchListener);
    }
    
    public void setImagePainterTouchListener(){
        setOnTouchListener(mTouchListener);
    }

    public ArrayList<Point> getPointList() {
        return mPointList;
    }
    
    /**
     * Builds the 1.5x copy that the magnifier samples, then centres the source in the view size
     * reported by the activity. For example, a 720x1000 view with a 600x800 bitmap gives offsets
     * 60 and 100. Only offsetX is clamped at 0, so mOffsetY can be negative. On OutOfMemoryError
     * the earlier zoom bitmap and offsets are left as they were.
     */
    public synchronized void createZoomBitmap(Bitmap srcBitmap) {
        try {
            mZoomBitmap = Bitmap.createScaledBitmap(srcBitmap,
                    (int) (srcBitmap.getWidth()*ZOOM_RATIO), (int)(ZOOM_RATIO * srcBitmap.getHeight()), true);
            int[] dimension = mClipImageActivity.getImagePainterDimension();
            int offsetX = (dimension[0] - srcBitmap.getWidth()) / 2;
            if (offsetX < 0) {
                offsetX = 0;
            }
            mOffsetY = (dimension[1] - srcBitmap.getHeight()) / 2;
            mGlassLayout.setOffset(offsetX, mOffsetY);
        } catch (OutOfMemoryError out) {
            out.printStackTrace();
        }
    }

    /**
     * The list is stored by reference; a non-empty one puts the activity into the same state a
     * touch-down does: clear text, done button shown, thumbnails hidden.
     */
    public void setPointList(ArrayList<Point> pointList) {
        mPointList = pointList;
        if (mPointList != null && mPointList.size() > 0) {
            mClipImageActivity.setTextForCancelButton(mClipImageActivity.getString(R.string.clear_text));
            mClipImageActivity.showDoneBtn();
            mClipImageActivity.hideAllThumbnails();
        }
    }
    
    /**
     * Passing true closes the outline: the next onDraw joins the path back to the first point and
     * turns finger drawing off.
     */
    public void setEndDrawing(boolean endDrawing) {
        mEndDrawing = endDrawing;
        invalidate();
    }   
    
    public boolean getEndDrawing() {
        return mEndDrawing;
    }
    
    public void setFingerDrawingMode(boolean pFingerDrawing) {
        mFingerDrawingMode = pFingerDrawing;
    }
    
    public boolean isFingerDrawingMode() {
        return mFingerDrawingMode;
    }
    
    /**
     * Fills the gap between two touch samples with one point per whole step along the longer axis.
     * For example, (0,0) to (4,2) gives (1,0.5), (2,1) and (3,1.5). Equal spans use the y branch,
     * and identical points give an empty list.
     */
    public ArrayList<Point> getPointsBetween2Point(Point p1, Point p2) {
        ArrayList<Point> pointList = new ArrayList<Point>();
        if (Math.abs(p1.x - p2.x) > Math.abs(p1.y - p2.y)) {
            if (p1.x > p2.x) {
                // A descending loop starts at (int) p1.x, so p1's own column is added again; p2 is
                // never included.
                for (int j = (int) p1.x; j > p2.x; j--) {
                    pointList.add(new Point(j, getYOfPath(p1, p2, j)));
                }
                return pointList;
            }
            for (int j = (int) (p1.x + 1); j < p2.x; j++) {
                pointList.add(new Point(j, getYOfPath(p1, p2, j)));
            }
        }
        else {
            if (p1.y > p2.y) {
                for (int j = (int) p1.y; j > p2.y; j--) {
                    pointList.add(new Point(getXOfPath(p1, p2, j), j));
                }
            } else {
                for (int j = (int) (p1.y + 1); j < p2.y; j++) {
                    pointList.add(new Point(getXOfPath(p1, p2, j), j));
                }
            }
        }
        return pointList;
    }

    /**
     * Solves x = a*y + b on the line through p1 and p2, with a = dx/dy. For (0,0) and (4,2) at y =
     * 1, a = 2 and x = 2. A horizontal pair returns p1.x, which avoids division by zero.
     */
    public float getXOfPath(Point p1, Point p2, float y) {
        float a, b;
        float res;
        if (p1.y == p2.y) {
            return p1.x;
        } else {
            a = (p2.x - p1.x) / (p2.y - p1.y);
            b = p1.x - a * p1.y;
            res = a * y + b;
            return res;
        }
    }

    /**
     * Same as getXOfPath with the axes swapped; a vertical pair returns p1.y.
     */
    public float getYOfPath(Point p1, Point p2, float x) {
        float a, b;
        float res;
        if (p1.x == p2.x) {
            return p1.y;
        } else {
            a = (p2.y - p1.y) / (p2.x - p1.x);
            b = p1.y - a * p1.x;
            res = a * x + b;
            return res;
        }
    }    
    
    /**
     * Puts the camera above the finger: its top is two radii plus OFFSET_RADIUS above the touch.
     * It is pinned to -mOffsetY when it would reach the image's top edge. Example: radius 140 and
     * touch y 200 give -90; with mOffsetY 100 the sum is 10, so it stays.
     */
    private void setCameraPosition(float touchX, float touchY) {
        mCameraY = (int) (touchY - mCircleRadius * 2 - OFFSET_RADIUS);
        if(mCameraY + mOffsetY <= 0){
            mCameraY = -mOffsetY;
        }
        mCameraX = (int) (touchX - mCircleRadius);
    }

    /**
     * Create circle camera bitmap
     * */
    protected Bitmap createCircleCameraBitmap(int x, int y, int radius) {
        Bitmap result;
        // A non-positive radius, or a missing zoom bitmap, returns null before the camera
        // position is updated.
        if (radius <= 0 || mZoomBitmap == null) {
            return null;
        } else {
            long tempTime = System.currentTimeMillis();
            setCameraPosition(x, y);
            // The touch point is scaled into zoom-bitmap coordinates and a 2*radius square around
            // it is copied. Touch (100,100) with radius 140 gives source rect (10,10)-(290,290).
            int xZoom = (int)(x * ZOOM_RATIO), yZoom = (int)(y * ZOOM_RATIO);
            int left = xZoom - radius;
            int right = xZoom + radius;
            int top = yZoom - radius;
            int bottom = yZoom + radius;
            Rect srcRect = new Rect(left, top, right, bottom);
            try {
                result = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
            	e.printStackTrace();
                return null;
            }
            Canvas canvas = new Canvas(result);
            // Clearing to transparent, filling a circle and then drawing with SRC_IN keeps zoomed
            // pixels only inside the circle, leaving the corners transparent.
            canvas.drawARGB(0, 0, 0, 0);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(getResources().getColor(R.color.clip_background));
            canvas.drawCircle(radius, radius, radius, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(mZoomBitmap, srcRect, new Rect(0, 0, result.getWidth(),
                    result.getHeight()), paint);
            Path path = new Path();
            path.moveTo(radius, radius);
            path.lineTo(0, radius);
            canvas.drawPath(path, paint);
            ALog.i("Create bitmap time", (System.currentTimeMillis() - tempTime) + " ms___");
        }
        return result;
    }
    
    /**
     * Compares squared distances with a strict inequality, so a point exactly on the edge counts
     * as outside.
     */
    private boolean insideCircle(float px, float py, float centerX,
            float centerY, float radius) {
        double d = (px - centerX) * (px - centerX) + (py - centerY)
                * (py - centerY);
        if (d < radius * radius) {
            return true;
        }
        return false;
    }    
    

    /**
     * Rebuilds mCameraPointList for a camera centred on touch (x,y). Points inside the magnified
     * area are scaled by ZOOM_RATIO about the touch and shifted into camera coordinates. With
     * radius 140, a point 10 px right of the touch lands at mCameraX + 155. Points outside the
     * view or the area collapse into one marker, never at the start and never twice in a row.
     */
    public void getCameraPointList(int x, int y, int radius) {
        long tempTime = System.currentTimeMillis();
        mCameraPointList.clear();
        Point cPoint;
        for (Point p : mPointList) {
            if(p.x < 0 || p.y < 0 || p.x > getWidth() || p.y > getHeight()){
                if(!mCameraPointList.isEmpty()){
                    Point lastPoint = mCameraPointList.get(mCameraPointList.size() - 1);
                    if(lastPoint.x != -mCircleRadius || lastPoint.y != -mCircleRadius - OFFSET_RADIUS){
                        mCameraPointList.add(new Point(-mCircleRadius, -mCircleRadius - OFFSET_RADIUS));                        
                    }
                }
                continue;
            }
            // radius/ZOOM_RATIO is the source area the circle shows, for example 140/1.5 ≈ 93 px.
            if (insideCircle(p.x, p.y, x, y, radius/ZOOM_RATIO)) {
                cPoint = new Point(mCameraX + radius + (p.x - x) * ZOOM_RATIO,
                        mCameraY + radius + (p.y - y) * ZOOM_RATIO);
                mCameraPointList.add(cPoint);
            } else {
                if (!mCameraPointList.isEmpty()) {
                    Point lastPoint = mCameraPointList
                            .get(mCameraPointList.size() - 1);
                    if (lastPoint.x == -mCircleRadius
                            && lastPoint.y == -mCircleRadius - OFFSET_RADIUS) {
                        continue;
                    }
                    mCameraPointList.add(new Point(-mCircleRadius, -mCircleRadius - OFFSET_RADIUS));
                }
            }
        }
        ALog.i("get camerapoint list time ", (System.currentTimeMillis() - tempTime) + " ms___");
    }
    
    /**
     * The next down event then starts a fresh path with moveTo; mFingerDrawingMode and mEndDrawing
     * are left unchanged.
     */
    public void clear() {
        mPointList.clear();
        mPath.reset();
        mFirstTouch = true;
        invalidate();
    }

    /**
     * Returns null if there are no points or allocation fails. Otherwise it crops the drawable's
     * bitmap to the points' bounding box, clamped to the view size, and masks it by the outline;
     * point coordinates are used directly as bitmap coordinates.
     */
    public Bitmap cropImage() {
        if (!mPointList.isEmpty()) {
            Bitmap bit = ((BitmapDrawable) getDrawable()).getBitmap();
            Rect mMaskRect = new Rect();
            // Sentinel extremes so the first point sets all four edges.
            mMaskRect.top = Integer.MAX_VALUE;
            mMaskRect.bottom = -1;
            mMaskRect.left = Integer.MAX_VALUE;
            mMaskRect.right = -1;

            for (Point p : mPointList) {
                if (p.x < mMaskRect.left) {
                    mMaskRect.left = (int) p.x;
                }
                if (p.x > mMaskRect.right) {
                    mMaskRect.right = (int) p.x;
                }
                if (p.y < mMaskRect.top) {
                    mMaskRect.top = (int) p.y;
                }
                if (p.y > mMaskRect.bottom) {
                    mMaskRect.bottom = (int) p.y;
                }
            }
            mMaskRect.left = Math.max(mMaskRect.left, 0);
            mMaskRect.top = Math.max(mMaskRect.top, 0);
            mMaskRect.right = Math.min(mMaskRect.right, getWidth());
            mMaskRect.bottom = Math.min(mMaskRect.bottom, getHeight());
            
            ALog.d("MaskRect", "top=" + mMaskRect.top + ", left = " + mMaskRect.left
                    + ", bottom = " + mMaskRect.bottom + ", right = " + mMaskRect.right);
            Bitmap bitMapCrop;
            try {
                // +1 because right and bottom are inclusive point coordinates, so left 10 and
                // right 50 give width 41.
                bitMapCrop = Bitmap.createBitmap(mMaskRect.right - mMaskRect.left + 1,
                        mMaskRect.bottom - mMaskRect.top + 1, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                ALog.e("bit map crop is null", "bit map crop is null");
                return null;
            }
            Canvas canCrop = new Canvas(bitMapCrop);
            // Copies the bounding-box region of the source bitmap into the crop.
            canCrop.drawBitmap(bit, mMaskRect, new Rect(0, 0, bitMapCrop.getWidth(), bitMapCrop.getHeight()),
                    new Paint());

            Bitmap bitmapMask = Bitmap.createBitmap( bitMapCrop.getWidth(), bitMapCrop.getHeight(), Bitmap.Config.ARGB_8888);                 
            canCrop.setBitmap(bitmapMask);  
            // Sets every mask pixel to 0 (transparent) before the outline is filled.
            for(int r = 0; r<bitMapCrop.getWidth(); r++){
                for(int c=0; c<bitMapCrop.getHeight(); c++){
                    bitmapMask.setPixel(r, c, 0);
                }
            }
            
            Paint paintMask = new Paint();
            paintMask.setAntiAlias(true);
            paintMask.setStyle(Style.FILL_AND_STROKE);
            paintMask.setColor(Color.BLACK);
            
            
            // Each point is shifted by the box's top-left so the path lies in crop-bitmap
            // coordinates; filling it closes the shape implicitly.
            Path pathCrop = new Path();
            for(int i =0 ; i<mPointList.size(); i++){
                if (i==0) {
                    pathCrop.moveTo( mPointList.get(i).x - mMaskRect.left , mPointList.get(i).y - mMaskRect.top);
                } else {
                    pathCrop.lineTo(mPointList.get(i).x - mMaskRect.left, mPointList.get(i).y - mMaskRect.top);
                }
            }
            canCrop.drawPath(pathCrop, paintMask);
            canCrop.save(Canvas.MATRIX_SAVE_FLAG);
            canCrop.clipPath(pathCrop);
            canCrop.restore();
            canCrop.setBitmap(bitMapCrop);
            paintMask.setFilterBitmap(true);
            // DST_IN keeps crop pixels only where the mask is opaque, so everything outside the
            // outline becomes transparent.
            paintMask.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
            canCrop.drawBitmap(bitmapMask, 0, 0, paintMask);
            paintMask.setXfermode(null); 
            // Only the mask is recycled here; the returned crop is left for the caller.
            bitmapMask.recycle();

            return bitMapCrop;
        }
        return null;
    }

    /**
     * Consumes every event while finger drawing mode is on; once it is off, for example after the
     * outline is closed, it returns false and events pass through.
     */
    private OnTouchListener mTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mFingerDrawingMode) {
                // A down event continues the existing outline: the gap from the last point is
                // filled, so lifting and touching elsewhere joins the two with a straight run.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mClipImageActivity.showDoneBtn();
                    mOnDraw = true;
                    mClipImageActivity.setTextForCancelButton(mClipImageActivity.getString(R.string.clear_text));
                    mEndDrawing = false;
                    mClipImageActivity.hideAllThumbnails();

                    Point newPoint = new Point(event.getX(), event.getY());
                    if (!mPointList.isEmpty()) {
                        Point lastPoint = mPointList.get(mPointList.size() - 1);
                        mPointList.addAll(getPointsBetween2Point(lastPoint, newPoint));
                    }
                    mPointList.add(newPoint);
                    // The previous camera bitmap is recycled before it is replaced;
                    // createCircleCameraBitmap may return null.
                    if (mCameraBitmap != null)
                        mCameraBitmap.recycle();
                    mCameraBitmap = createCircleCameraBitmap((int) event.getX(), (int) event.getY(), mCircleRadius);
                    getCameraPointList((int) event.getX(), (int) event.getY(), mCircleRadius);
                    if (mFirstTouch) {
                        mPath.moveTo(event.getX(), event.getY());
                        mFirstTouch = false;
                    } else {
                        mPath.lineTo(event.getX(), event.getY());
                    }
                    invalidate();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    Point newPoint = new Point(event.getX(), event.getY());
                    if (!mPointList.isEmpty()) {
                        Point lastPoint = mPointList.get(mPointList.size() - 1);
                        mPointList.addAll(getPointsBetween2Point(lastPoint, newPoint));
                    }
                    mPointList.add(newPoint);
                    if (mCameraBitmap != null)
                        mCameraBitmap.recycle();
                    mCameraBitmap = createCircleCameraBitmap((int) event.getX(), (int) event.getY(), mCircleRadius);
                    getCameraPointList((int) event.getX(), (int) event.getY(), mCircleRadius);

                    mPath.lineTo(event.getX(), event.getY());

                    invalidate();
                } else {
                    // Any other action, such as up or cancel, drops the camera bitmap so that
                    // onDraw switches the magnifier off.
                    if (mCameraBitmap != null) {
                        mCameraBitmap.recycle();
                        mCameraBitmap = null;
                    }
                    mOnDraw = false;
                    invalidate();
                }
                return true;
            }
            return false;            
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        // Strokes the outline red and 3 px wide; an empty point list draws nothing more than the
        // image.
        super.onDraw(canvas);
        ALog.i("On draw", "point list :" + mPointList.size());
        if (!mPointList.isEmpty()) {
            long tempTime = System.currentTimeMillis();
            mPaint.setColor(Color.RED);
            mPaint.setStyle(Style.STROKE);
            mPaint.setStrokeWidth(3);
            mPaint.setAntiAlias(true);
            if (mEndDrawing) {
                mPath.lineTo(mPointList.get(0).x, mPointList.get(0).y);
                mFingerDrawingMode = false;
            }
            mPaint.setColor(Color.RED);
            canvas.drawPath(mPath, mPaint);

            // The magnifier is drawn by GlassLayout; this passes it the camera position, radius,
            // bitmap and mapped points computed during touch handling.
            if (mCameraBitmap != null) {
                mPaint.setColor(Color.BLACK);
                mPaint.setAntiAlias(true);
                mGlassLayout.setOnDraw(true);
                mGlassLayout.setFields(mCameraX, mCameraY, mCircleRadius, mPaint,
                        mCameraBitmap, mCameraPointList);
                if (mEndDrawing) {
                    mGlassLayout.setEndDrawing(mEndDrawing);
                    mFingerDrawingMode = false;
                }
            } else {
                mGlassLayout.setOnDraw(false);
            }
            ALog.i("draw time", (System.currentTimeMillis() - tempTime) + " __");
        }
    }
}
