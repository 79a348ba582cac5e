/*
 * A RelativeLayout that, while two flags are on, paints a black circle with a white glow, a bitmap
 * at the circle's top-left, and red stroked polylines built from a point list. Callers set the
 * offset first, then setFields, which stores the position plus the offset, the paint, bitmap and
 * point list, and requests a redraw. Points far to the left or above act as breaks that end one
 * polyline and start the next.
 */
package com.obnorix.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class GlassLayout extends RelativeLayout{
	private boolean mEndDrawing = false;
	private boolean mOnDraw = false;
	private boolean mTonggleStatus = true;
	private Path mPath = new Path(); 

	private float x, y, offsetY, offsetX;
	private float radius;
	private Bitmap mBitmapCamera;
	private Paint mPaint;
	private ArrayList<Point> mCameraPointList = new ArrayList<Point>();
	
	public GlassLayout(Context context) {
		super(context);		
		// ViewGroups skip onDraw by default; this turns it back on.
		this.setWillNotDraw(false);
	}
	
	public GlassLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setWillNotDraw(false);
	}
	
	public void setOnDraw(boolean draw) {
		mOnDraw = draw;
	}

	public void setTonggleStatus(boolean draw)
	{
		mTonggleStatus = draw;
	}
	
	public void setEndDrawing(boolean draw) {
		mEndDrawing = draw;
	}
	
	/**
	 * The circle position takes the offset only on the next setFields call, but the point list
	 * reads it each time it is drawn.
	 */
	public void setOffset(float pOlffsetX, float pOffsetY) {		
		offsetX = pOlffsetX;
		offsetY = pOffsetY;		
	}
	
	public void setFields(float x, float y, float r, Paint paint, Bitmap bitmapCamera , ArrayList<Point> cameraPointList ){
		
		this.x = offsetX + x;
		this.y = offsetY + y;
		this.radius = r;
		this.mBitmapCamera = bitmapCamera;
		this.mPaint = paint;
		// The caller's list is kept, so later changes to it show on the next redraw.
		this.mCameraPointList = cameraPointList;
		
		invalidate();
	}
	
    /**
     * Inserts a point at each whole-number step between consecutive points and leaves out the
     * final point. Tracing (0,0) to (3,6) gives (0,0), (1,2), (2,4).
     */
    public ArrayList<Point> createNewListPoint(ArrayList<Point> listPoint){
    	
    	ArrayList<Point> newListPoint = new ArrayList<Point>();
    	
    	for (int i = 0; i < listPoint.size() - 1; i++) {
    		
			Point p1 = listPoint.get(i);
			Point p2 = listPoint.get(i + 1);					
			
			newListPoint.add(p1);							
						
			// check line is verticle
			if (p1.x == p2.x) {	
				// check line y is decreasing
				if (p1.y > p2.y) {
					for (int y = (int) (p1.y); y > p2.y; y--) {
						Point p = new Point(p1.x, y);
						newListPoint.add(p);
					}
				} else {
					for (int y = (int) (p1.y + 1); y < p2.y; y++) {
						Point p = new Point(p1.x, y);
						newListPoint.add(p);
					}
				}
			} else {
				// check line x is decreasing			
				if (p1.x > p2.x) {					
					for (int x = (int) (p1.x); x > p2.x; x--) {																		
						Point p = new Point(x, getYOfPath(p1, p2, x));
						newListPoint.add(p);
					}
				} else {
					for (int x = (int) (p1.x + 1); x < p2.x; x++) {
						
						Point p = new Point(x, getYOfPath(p1, p2, x));
						newListPoint.add(p);
					}
				}
			}
		}    	    	    
		
		return newListPoint;
    }
    
    /**
     * Line through p1 and p2 in slope-intercept form; callers must pass points with different x.
     */
    public float getYOfPath(Point p1, Point p2, float x) {		
		float k = (p2.y - p1.y) / (p2.x - p1.x);
		float b = p1.y - k * p1.x;		
		return k * x + b;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(mOnDraw && mTonggleStatus){		
			
			mPaint.setColor(Color.BLACK);
			mPaint.setShadowLayer(4, 0, 0, Color.WHITE);
			// The circle's centre is offset by the radius, so (x, y) is the top-left of its
			// bounding box, where the bitmap is drawn.
			canvas.drawCircle(x+radius, y+radius, radius, mPaint);
			if (!mBitmapCamera.isRecycled())
				canvas.drawBitmap(mBitmapCamera, x,y, null);
			
			
			mPath.reset();
			boolean newpath = true;
			for (int i = 0; i < mCameraPointList.size(); i++) {
				// A point with x at or below -radius, or y at or below -radius-10, is a break: the
				// path so far is stroked and the next valid point starts a new path.
				if(mCameraPointList.get(i).x>-radius && mCameraPointList.get(i).y>-radius-10 && newpath){
				
					mPath.moveTo(offsetX + mCameraPointList.get(i).x, offsetY + mCameraPointList.get(i).y);
					newpath = false;
				}else if(mCameraPointList.get(i).x>-radius && mCameraPointList.get(i).y>-radius-10){					
						
					mPath.lineTo(offsetX + mCameraPointList.get(i).x, offsetY + mCameraPointList.get(i).y);
					
				}else{					
					mPaint.setShadowLayer(0, 0,2, Color.WHITE);
					mPaint.setColor(Color.RED);
					mPaint.setStyle(Paint.Style.STROKE);
					mPaint.setStrokeJoin(Paint.Join.ROUND);
					mPaint.setStrokeCap(Paint.Cap.ROUND);
					canvas.drawPath(mPath, mPaint);
					mPath.reset();	
					newpath = true;
				}
			}
			
			// Closes the outline back to the first point, so the list must not be empty when this
			// flag is on.
			if(mEndDrawing){
				mPath.lineTo(offsetX + mCameraPointList.get(0).x, offsetY + mCameraPointList.get(0).y);		
			}				
			
			mPaint.setShadowLayer(0, 0,2, Color.WHITE);
			mPaint.setColor(Color.RED);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			canvas.drawPath(mPath, mPaint);			
			
		}
		// The base onDraw runs after the custom drawing.
		super.onDraw(canvas);		
	}

}
