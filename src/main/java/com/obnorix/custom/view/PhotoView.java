/*
 * Keeps a bottom-to-top list of item, photo and text entities, draws them with an outline around
 * the selected one, and lets the user move, scale and rotate them through a multi-touch controller
 * to which this view supplies its callbacks. Entities come from database rows, either as a saved
 * draft or as a template, or from the add methods; positions and zoom are multiplied by the
 * activity's aspect factor and the list is sorted by z-order. Each change pushes a record on one
 * stack, and redo pops the newest record and reverses it, writing to the database on a new thread.
 * onDraw and getBitmap render the list to the screen or to an export bitmap. A press held still
 * for 500 ms after a selection is detected by a polling thread, which posts to a static handler
 * that shows the activity's bar.
 */
package com.obnorix.custom.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.obnorix.R;
import com.obnorix.config.Define;
import com.obnorix.custom.ALog;
import com.obnorix.custom.RedoObject;
import com.obnorix.custom.RedoObject.RedoType;
import com.obnorix.db.table.TableItem;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.db.table.TablePhoto;
import com.obnorix.db.table.TableText;
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment.FontItem;
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment.StyleItem;
import com.obnorix.ui.dialog.add_text.TextDrawable;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;
import com.obnorix.utils.DecodeImageUtil;
import com.obnorix.utils.EncodeImageUtil;
import com.obnorix.utils.SessionData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Stack;

import org.lorlatix.multitouch.controller.ImageEntity.ImageEntityType;
import org.lorlatix.multitouch.controller.ImageItem;
import org.lorlatix.multitouch.controller.MultiTouchController;
import org.lorlatix.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas;
import org.lorlatix.multitouch.controller.MultiTouchController.PointInfo;
import org.lorlatix.multitouch.controller.MultiTouchController.PositionAndScale;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

/**
 * Is the canvas for a MultiTouchController built on this view. The controller calls back into
 * getDraggableObjectAtPoint, getPositionAndScale, setPositionAndScale and selectObject while a
 * gesture runs.
 */
public class PhotoView extends View implements MultiTouchObjectCanvas<MultiTouchEntity> {

	/*************************************** ATTRIBUTES ***********************************************************************************************************/
	

	private int mWidth, mHeight;
	
	/**
	 * Z-ordered model list. Index 0 is drawn first and sits at the bottom; the last entry is on
	 * top. Hit testing walks it from the end, and redo records store indices into it.
	 */
	private ArrayList<MultiTouchEntity> mImages = new ArrayList<MultiTouchEntity>();
	
	/**
	 * Receives a copy of the latest touch point given to selectObject or setPositionAndScale.
	 */
	private MultiTouchController.PointInfo currTouchPoint = new MultiTouchController.PointInfo();
	/**
	 * Holds bit flags. Only the ROTATE bit (1) is set, so the anisotropic bit (2) is clear. Every
	 * PositionAndScale built here therefore uses uniform scale with rotation enabled.
	 */
	private int mUIMode = UI_MODE_ROTATE;

	/**
	 * Is true while the pin and menu are shown, set by showPinAndMenu or by the hold thread. It is
	 * volatile because that thread polls it. The next getDraggableObjectAtPoint clears it, and
	 * setPositionAndScale ignores moves while it is set.
	 */
	private volatile boolean mIsDisplay = false;
	/**
	 * Set by setPositionAndScale once a drag starts. It ends the hold-polling loop in
	 * selectObject.
	 */
	private volatile boolean mIsDrag = false;
	/**
	 * Holds the time of the last selection. It is the base for the 500 ms hold check and the 200
	 * ms check on release.
	 */
	private long mPreviousTime = 0;
	
	/**
	 * Holds the last entity selected by selectObject. Because it is static, every PhotoView shares
	 * it. Touch handling compares touches against its bounds to decide whether the outline stays.
	 */
	private static ImageItem mPreviousEntity;
	
	private Paint mPaint = new Paint();
	private Path mPath;
	/**
	 * Holds the bounds of the selected entity widened by the line size. onDraw fills them and uses
	 * them for the outline.
	 */
	private float mMinX, mMaxX, mMinY, mMaxY;
	/**
	 * Holds the centre of the widened bounds. The outline is rotated around this point.
	 */
	private float mDx, mDy;
	private float mAngle;
	/**
	 * Reused corner points of the outline, allocated once in the constructors so onDraw creates no
	 * new objects.
	 */
	private PointF mPointMinMin, mPointMaxMax, mPointMaxMin, mPointMinMax;
	/**
	 * Is the list onDraw actually draws. Almost every change refills it from mImages.
	 * moveFrontSelect reorders only this list, so an entity can be raised on screen without
	 * changing mImages.
	 */
	private ArrayList<MultiTouchEntity> mImagesSelected = new ArrayList<MultiTouchEntity>();
	/**
	 * Index of the selected entity, or -1 for none. Readers such as getCurrentSelectedImg and redo
	 * clamp values past the end to the last entry.
	 */
	private int mPositionImageSelected = -1;
	public static boolean sSelected = false;
	/**
	 * Is true when an entity counts as selected. When it is false on release the activity's
	 * buttons are hidden, and onDraw draws the outline only while this flag or !mIsMultitouch
	 * holds.
	 */
	public static Boolean sIsSelectObject = false; // check select for redo
	/**
	 * Is false while touches stay on the previously selected entity, which keeps its outline. It
	 * becomes true when a touch lands elsewhere or after a delete.
	 */
	public Boolean mIsMultitouch = false;
	
	/**
	 * Holds the plus-button overlays for template photos. A photo finds its overlay by its
	 * getIndexOfPlus value, and the overlay's isTemplate flag decides whether onDraw shows it.
	 */
	private ArrayList<MultiTouchEntity> mImagesPlus = new ArrayList<MultiTouchEntity>(); // save data of plus button on template
	
	public static Boolean sIsPreviousObject= false;
	/*************** Redo Undo *************** */
	private ArrayList<PointF> mPoints = new ArrayList<PointF>();
	/**
	 * Holds undo records, the newest on top. The add, move, delete, edit, select and background
	 * methods push; redo pops. checkLimitedRedo may drop the oldest record.
	 */
	private Stack<RedoObject> mRedoStack = new Stack<RedoObject>();
	/**
	 * Clears and then sets ANTI_ALIAS_FLAG on every paint used with this filter, so all bitmaps
	 * and paths drawn through it come out anti-aliased.
	 */
	DrawFilter mCanvasFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG);
	private Context mContext;
	
	/***************************************************************************************************************************************************************/
	
	private Thread mThread;
	
	/**
	 * Both constructors reset this static flag to false.
	 */
	public static boolean sShowDialogTemplate = false;

	/**
	 * Rotation bit of mUIMode.
	 */
	private static final int UI_MODE_ROTATE = 1;
	/**
	 * Anisotropic-scale bit of mUIMode. It is never set, so x and y scale stay equal.
	 */
	private static final int UI_MODE_ANISOTROPIC_SCALE = 2;
	
	/**
	 * Used when inflating from XML. It does the same setup as the other constructor: red outline
	 * paint and reusable path and corner objects.
	 */
	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mPaint.setColor(Color.RED);
		sShowDialogTemplate = false;
		mPath = new Path();
		mPointMaxMax = new PointF();
		mPointMaxMin = new PointF();
		mPointMinMax = new PointF();
		mPointMinMin = new PointF();
	}

	/**
	 * Used when creating the view from code. It does the same setup as the XML constructor.
	 */
	public PhotoView(Context context) {
		super(context);
		mContext = context;
		mPaint.setColor(Color.RED);
		sShowDialogTemplate = false;
		mPath = new Path();
		mPointMaxMax = new PointF();
		mPointMaxMin = new PointF();
		mPointMinMax = new PointF();
		mPointMinMin = new PointF();
	}
	
	public int getmWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		this.mWidth = width;
	}

	public int getmHeight() {
		return mHeight;
	}

	public void setHeight(int height) {
		this.mHeight = height;
	}

	public ArrayList<MultiTouchEntity> getmImages() {
		return mImages;
	}

	/**
	 * Replaces the list reference only. onDraw keeps drawing mImagesSelected until some other call
	 * refills it.
	 */
	public void setmImages(ArrayList<MultiTouchEntity> mImagesObject) {
		this.mImages = mImagesObject;
	}

	/**
	 * 
	 * @return number of image in view.
	 * 
	 */
	public int getSizeImagesList() {
		return mImages.size();
	}
	
	/**
	 * Counts entries of type PHOTO. Every entry is cast to ImageItem, so the list may hold only
	 * ImageItem instances.
	 */
	public int getNumberPhoto() {
		int n = 0;
		for (MultiTouchEntity image : mImages) {
			if (((ImageItem) image).getmType() == ImageEntityType.PHOTO) {
				n += 1;
			}
		}
		return n;
	}
	
	/**
	 * Removes the entry just below the top one. For [A, B, C], B is removed. It needs at least two
	 * entries, or remove throws IndexOutOfBoundsException. The draw list is then rebuilt.
	 */
	public void deleteBeforeLastImage() {
		mImages.remove(mImages.size() - 2);
		mImagesSelected.clear();
		mImagesSelected.addAll(mImages);
	}

	/**
	 * Load album from database.
	 * 
	 * @param itemList
	 * @param photoList
	 * @param textList
	 */
	public void loadFromDb(ArrayList<TableItem> itemList,
			ArrayList<TablePhoto> photoList, ArrayList<TableText> textList) {
		
		ALog.d("Load from database", "loading..");

		// New list objects replace the old ones, so any reference handed out earlier by getmImages
		// keeps the old content.
		mImages = new ArrayList<MultiTouchEntity>();
		mImagesSelected = new ArrayList<MultiTouchEntity>();

		// Keys are z-orders. A later put with the same key overwrites an earlier one, and rows are
		// put as items, then photos, then text, so text wins a tie.
		SparseArray<MultiTouchEntity> temp = new SparseArray<MultiTouchEntity>();
		// Holds plus-button overlays keyed by z-order. They are copied into mImagesPlus after the
		// main list is built.
		SparseArray<MultiTouchEntity> btnPlus = new SparseArray<MultiTouchEntity>();
		// Products flagged as deleted are only collected here and counted in the final log line.
		ArrayList<TableItemProduct> mDeletedItemList = new ArrayList<TableItemProduct>();

		ALog.i("", "NewEditPhotoActivity.sPhotoviewAspect:"	+ NewEditPhotoActivity.sPhotoviewAspect);

		for (TableItem item : itemList) {
			String iFileName = item.getItemFilename();
			ALog.d("TableItem", "item=" + iFileName);
			ImageItem entity;
			Drawable iDrawable = null;
			try {
				// A file name containing the marker refers to a downloaded product whose id is the
				// rest of the name. For example, the marker followed by 42 gives id 42. A
				// non-numeric remainder throws NumberFormatException, which the IOException catch
				// doesn't handle.
				if (iFileName != null && iFileName.contains("__ITEMDOWNLOADEDPREFIX")) {
					// Downloaded Item --> get from database.
					int id = Integer.parseInt(iFileName.replace("__ITEMDOWNLOADEDPREFIX", ""));
					TableItemProduct product = TableItemProduct.getItemById(SessionData.getReadableDb(), id);
					
					// A product flagged as deleted is recorded. It is then skipped by the else
					// branch below, like a missing product or one whose bytes don't decode.
					if (product != null && product.getIsDeleted() > 0) {
						mDeletedItemList.add(product);
					}
					if (product != null && product.getIsDeleted() <= 0) {
						iDrawable = DecodeImageUtil.decodeBlobToDrawble(product.getItemBytes(), getResources());
						if (iDrawable == null) {
							continue;
						}
					} else {
						continue;
					}

				} else {
					// item from assets.
					InputStream is = getResources().getAssets().open(iFileName);
					iDrawable = DecodeImageUtil.decodeStreamToDrawble(is, getResources());
					ALog.d("Load drawable from database", "from asset folder.");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			entity = new ImageItem(iDrawable, getResources(), ImageEntityType.ITEM);
			entity.setId(item.getId());
			entity.setZOrder(item.getZOrder());

			PositionAndScale pos = new PositionAndScale();
			// Stored positions are in saved units and are scaled to this view. With posX 100 and
			// an aspect of 1.5, x becomes 150; a zoom of 0.8 becomes 1.2.
			float xItem = (float) item.getPosX() * NewEditPhotoActivity.sPhotoviewAspect;
			float yItem = (float) item.getPosY() * NewEditPhotoActivity.sPhotoviewAspect;
			
			ALog.e("ITEM POSITION", "X-Y: " + xItem + "----" + yItem);
			
			float scaleXItem = item.getZoomLevel() * NewEditPhotoActivity.sPhotoviewAspect;
			float scaleYItem = scaleXItem;
			
			ALog.e("ITEM POSITION", "SCALEX-SCALEY: " + scaleXItem + "----"	+ item.getZoomLevel());
			float angle = item.getRotation();
			int index = item.getZOrder();

			// Because the anisotropic bit is clear, the uniform flag is true and the uniform scale
			// is the average of two equal values, which is just scaleXItem. Rotation is on, so the
			// stored angle is applied.
			pos.set(xItem, yItem, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (scaleXItem + scaleYItem) / 2, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, scaleXItem, scaleYItem, (mUIMode & UI_MODE_ROTATE) != 0, angle);
			entity.setPos(pos);
			entity.setmFileName(iFileName);
			
			temp.put(index, entity);
		}
		
		// Assigns each temporary photo a plus-button index, 0, 1, 2 and so on, in the order the
		// photo rows arrive.
		int count = 0;
		
		for (TablePhoto photo : photoList) {
			byte[] iBytes = photo.getBytes();
			float xPhoto = (float) photo.getPosX() * NewEditPhotoActivity.sPhotoviewAspect;
			float yPhoto = (float) photo.getPosY() * NewEditPhotoActivity.sPhotoviewAspect;

			float scaleXPhoto = (float) photo.getZoomLevel() * NewEditPhotoActivity.sPhotoviewAspect;
			float scaleYPhoto = (float) scaleXPhoto;
			float angle = (float) photo.getRotation();
			int index = photo.getZOrder();
			
			ALog.e("loaddraftFromDb", "table photo id = " + photo.getId());
			
			// A photo row without image bytes is skipped entirely: it gets no entity and no plus
			// button.
			if (iBytes == null) {
				ALog.i("loaddraftFromDb", "data of photo is null.");
				continue;
			}
			try {
				Drawable iDrawable = DecodeImageUtil.decodeBlobToDrawble(iBytes, getResources());
				ImageItem entity;
				entity = new ImageItem(iDrawable, getResources(), ImageEntityType.PHOTO);
				entity.setId(photo.getId());
				entity.setZOrder(photo.getZOrder());
				// set position
				PositionAndScale pos = new PositionAndScale();
				pos.set(xPhoto, yPhoto, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (scaleXPhoto + scaleYPhoto) / 2, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, scaleXPhoto, scaleYPhoto, (mUIMode & UI_MODE_ROTATE) != 0, angle);
				entity.setPos(pos);
	
				ALog.e("photo.getIsTempPhoto", "" + photo.getIsTempPhoto());
				
				// A temporary photo is a template slot. It keeps its mask data and is paired,
				// through count, with a plus-button overlay.
				if (photo.getIsTempPhoto() > 0) {
					entity.setMaskId(photo.getMaskId());
					entity.setMaskProductId(photo.getMaskProductId());
					entity.setMaskRotation(photo.getMaskRotation());
					entity.setIndexOfPlus(count);
					entity.setIsTemplate(true);
					++count;
					
					/******** draw plus button *******/
					Drawable drawable = getResources().getDrawable(R.drawable.btn_template_plus);
					ImageItem enti = new ImageItem(drawable, getResources(), ImageEntityType.PHOTO);
					enti.setId(photo.getId());
					enti.setZOrder(photo.getZOrder());
					enti.setIsTemplate(true);
					PositionAndScale position = new PositionAndScale();
					// The overlay shares the photo's centre but always has scale 1 and angle 0, so
					// it does not follow the photo's zoom or rotation.
					position.set(xPhoto, yPhoto, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, 1, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, 1, 1, (mUIMode & UI_MODE_ROTATE) != 0, 0);
					
					enti.setPos(position);
					btnPlus.put(index, enti);
				}
	
				// The photo is stored under its z-order whether or not it is a template, and any
				// earlier entry with the same key is replaced.
				temp.put(index, entity);
	
				ALog.d("loadDraftFromDb", "temp put photo at index " + index);
			}
			catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		}
		
		for (TableText text : textList) {
			float xText = text.getPosX() * NewEditPhotoActivity.sPhotoviewAspect;
			float yText = text.getPosY() * NewEditPhotoActivity.sPhotoviewAspect;
			float scaleXText = text.getZoomLevel() * NewEditPhotoActivity.sPhotoviewAspect;
			float scaleYText = (float) scaleXText;

			float angle = text.getRotation();
			int textColor = text.getColor();
			String textFont = text.getFont();
			float textSize = text.getFontSize();
			String textString = text.getText();
			String textStyle = text.getStyle();
			int index = text.getZOrder();
			String iProductIdentifier = text.getProductIdentifier();
			
			// Font lookup depends on the activity singleton, so the activity must exist before
			// this runs. If no font and style names match, tf stays null.
			ArrayList<FontItem> fontList = NewEditPhotoActivity.getInstance().getmFonts();
			Typeface tf = null;
			
			// Here the search moves on to later fonts with the same name when the style isn't
			// found. It stops only once a typeface has been set.
			for (FontItem fontItem : fontList) {
				if (fontItem.getName().equals(textFont)) {
					ArrayList<StyleItem> styleList = fontItem.getStyles();
					for (StyleItem styleItem : styleList) {
						if (styleItem.getName().equals(textStyle)) {
							tf = styleItem.getTf();
							break;
						}
					}
					if (tf != null) {
						break;
					}
				}
			}
			// The row's version value is passed to TextDrawable as the shadow flag.
			int hasShadow = text.getNewVersion();
			Drawable textDrawable = new TextDrawable(textString, textColor, textSize, tf, textFont, textStyle, hasShadow);
			ImageItem entity ;
			entity = new ImageItem(textDrawable, getResources(), ImageEntityType.TEXT, iProductIdentifier);
			entity.setId(text.getId());
			entity.setZOrder(text.getZOrder());

			PositionAndScale pos = new PositionAndScale();
			
			pos.set(xText, yText, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (scaleXText + scaleYText) / 2, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, scaleXText, scaleYText, (mUIMode & UI_MODE_ROTATE) != 0, angle);
			entity.setPos(pos);

			temp.put(index, entity);
		}

		// Copies the z-order keys out so the entities can be appended in ascending order. For
		// example, z-orders 5, 2 and 9 give the order 2, 5, 9, with 2 drawn at the bottom.
		int[] keys = new int[temp.size()];
		
		for (int i = 0; i < keys.length; ++i) {
			keys[i] = temp.keyAt(i);
		}
		
		Arrays.sort(keys);

		for (int i = 0; i < keys.length; ++i) {
			MultiTouchEntity entity = temp.get(keys[i]);
			
			if (entity != null) {
				mImages.add(entity);
				if (getContext() != null) {
					// Reloads with the view's context, or with the context saved at construction
					// when getContext is null.
					entity.reload(getContext());
				} else {
					entity.reload(mContext);
				}
			} else {
				ALog.d("loaddraftFromDb", "Entity is null at " + i);
			}
		}

		// Overlays are appended to mImagesPlus in key order, and onDraw looks them up by each
		// photo's plus index.
		for (int i = 0; i < btnPlus.size(); ++i) {
			MultiTouchEntity entity = btnPlus.get(btnPlus.keyAt(i));
			if (entity != null) {
				ALog.d("loaddraftFromDb", "Add plus button " + i);
				
				mImagesPlus.add(entity);
				if (getContext() != null) {
					entity.reload(getContext());
				} else {
					entity.reload(mContext);
				}
			} else {
				ALog.d("loaddraftFromDb", "Entity is null at " + i);
			}
		}
		
		ALog.d("loadFromDb", "mImages size = " + mImages.size() + ", temp size = " + temp.size() + mDeletedItemList.size());
		
		// The draw list mirrors the sorted model, and the top entity (the last index) starts out
		// selected. With an empty list this index is -1.
		mImagesSelected.clear();
		mImagesSelected.addAll(mImages);
		mPositionImageSelected = mImagesSelected.size() - 1;

	}
	
	/**
	 * Works like loadFromDb but for a template. Every photo becomes a template slot with a
	 * plus-button overlay, bytes are decoded with the template decoder, and rows for deleted
	 * products are skipped without being recorded. A null file name leaves the drawable null, and
	 * nothing ends up selected.
	 */
	public void loadTemplateFromDb(ArrayList<TableItem> itemList,
			ArrayList<TablePhoto> photoList, ArrayList<TableText> textList) {

		ALog.d("Load from database", "loading..");

		mImages = new ArrayList<MultiTouchEntity>();
		mImagesSelected = new ArrayList<MultiTouchEntity>();

		SparseArray<MultiTouchEntity> temp = new SparseArray<MultiTouchEntity>();
		SparseArray<MultiTouchEntity> btnPlus = new SparseArray<MultiTouchEntity>();
		
		ALog.i("", "NewEditPhotoActivity.sPhotoviewAspect:"+ NewEditPhotoActivity.sPhotoviewAspect);

		for (TableItem item : itemList) {
			String iFileName = item.getItemFilename();
			
			ALog.d("TableItem", "item=" + iFileName);
			
			ImageItem entity;
			Drawable iDrawable = null;
			try {
				if (iFileName != null
						&& iFileName.contains("__ITEMDOWNLOADEDPREFIX")) {
					// Downloaded Item --> get from database.
					int id = Integer.parseInt(iFileName.replace(
							"__ITEMDOWNLOADEDPREFIX", ""));
					TableItemProduct product = TableItemProduct.getItemById(
							SessionData.getReadableDb(), id);
					if (product != null && product.getIsDeleted() > 0) {
					}
					if (product != null && product.getIsDeleted() <= 0) {
						// Uses the template decoder. A null result skips the item, just as a
						// missing or deleted product does.
						iDrawable = DecodeImageUtil.decodeBlobToDrawbleTemplate(product.getItemBytes(), getResources());
						if (iDrawable == null) {
							continue;
						}
					} else {
						continue;
					}

				} else if (iFileName != null) {
					// item from assets.
					InputStream is = getResources().getAssets().open(iFileName);
					
					iDrawable = DecodeImageUtil.decodeStreamToDrawble(is, getResources());
					
					ALog.d("Load drawable from database",
							"from asset folder.");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			entity = new ImageItem(iDrawable, getResources(), ImageEntityType.ITEM);
			entity.setId(item.getId());
			entity.setZOrder(item.getZOrder());

			PositionAndScale pos = new PositionAndScale();
			float xItem = item.getPosX() * NewEditPhotoActivity.sPhotoviewAspect;
			float yItem = item.getPosY() * NewEditPhotoActivity.sPhotoviewAspect;
			
			ALog.e("ITEM POSITION", "X-Y: " + xItem + "----" + yItem);
			
			float scaleXItem = (float) item.getZoomLevel() * NewEditPhotoActivity.sPhotoviewAspect;
			float scaleYItem = (float) scaleXItem;
			float angle = item.getRotation();
			int index = item.getZOrder();

			pos.set(xItem, yItem,(mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,(scaleXItem + scaleYItem) / 2,(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0,scaleXItem,scaleYItem,(mUIMode & UI_MODE_ROTATE) != 0,angle);
			entity.setPos(pos);
			entity.setmFileName(iFileName);
			temp.put(index, entity);
		}
		int count = 0;
		for (TablePhoto photo : photoList) {
			byte[] iBytes = photo.getBytes();
			// Uses the same aspect scaling as loadFromDb. For example, posY 40 at aspect 2 becomes
			// 80.
			float xPhoto = photo.getPosX() * NewEditPhotoActivity.sPhotoviewAspect;
			float yPhoto = photo.getPosY() * NewEditPhotoActivity.sPhotoviewAspect;

			float scaleXPhoto = photo.getZoomLevel() * NewEditPhotoActivity.sPhotoviewAspect;
			float scaleYPhoto = (float) scaleXPhoto;
			float angle = photo.getRotation();
			int index = photo.getZOrder();
			Log.e("loadTempFromDb","table photo id = " + photo.getId() + " - index: "+ index);
			if (iBytes == null) {
				ALog.i("loadTempFromDb", "data of photo is null.");
				continue;
			}
			try {
				Drawable iDrawable = DecodeImageUtil.decodeBlobToDrawbleTemplate(iBytes, getResources());
				// A null drawable throws here. The catch at the end of this block then drops the
				// photo and its overlay.
				ALog.i("loadTempFromDb", "photo drawable:"+ iDrawable.getIntrinsicHeight());
				ImageItem entity;
				entity = new ImageItem(iDrawable, getResources(), ImageEntityType.PHOTO);

				entity.setId(photo.getId());
				entity.setZOrder(photo.getZOrder());

				// Unlike the draft loader, every photo here gets mask data, a plus index and the
				// template flag, without checking a temporary-photo flag.
				entity.setMaskId(photo.getMaskId());
				entity.setMaskProductId(photo.getMaskProductId());
				entity.setMaskRotation(photo.getMaskRotation());
				entity.setIndexOfPlus(count);
				entity.setIsTemplate(true);
				++count;
				
				PositionAndScale pos = new PositionAndScale();
				pos.set(xPhoto, yPhoto,(mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,(scaleXPhoto + scaleYPhoto) / 2,(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0,scaleXPhoto,scaleYPhoto,(mUIMode & UI_MODE_ROTATE) != 0,angle);
				entity.setPos(pos);

				temp.put(index, entity);

				ALog.d("loadtempFromDb", "temp put photo at index " + index);
				
				/******** draw plus button *******/
				Drawable drawable = getResources().getDrawable(R.drawable.btn_template_plus);
				ImageItem enti = new ImageItem(drawable, getResources(), ImageEntityType.PHOTO);
				enti.setId(photo.getId());
				enti.setZOrder(photo.getZOrder());
				enti.setIsTemplate(true);
				
				PositionAndScale position = new PositionAndScale();
				// The overlay sits at the photo's centre with scale 1 and angle 0.
				position.set(xPhoto, yPhoto, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, 1, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, 1, 1, (mUIMode & UI_MODE_ROTATE) != 0, 0);
				
				enti.setPos(position);
				btnPlus.put(index, enti);
			}
			catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		}
		
		for (TableText text : textList) {
			float xText = text.getPosX() * NewEditPhotoActivity.sPhotoviewAspect;
			float yText = text.getPosY() * NewEditPhotoActivity.sPhotoviewAspect;
			float scaleXText = text.getZoomLevel() * NewEditPhotoActivity.sPhotoviewAspect;
			float scaleYText = (float) scaleXText;
			float angle = text.getRotation();
			int textColor = text.getColor();
			String textFont = text.getFont();
			float textSize = text.getFontSize();
			String textString = text.getText();
			String textStyle = text.getStyle();
			int index = text.getZOrder();
			String productIdentifier = text.getProductIdentifier();
			ArrayList<FontItem> fontList = NewEditPhotoActivity.getInstance().getmFonts();
			Typeface tf = null;
			
			// only the first font with a matching name is searched
			for (FontItem fontItem : fontList) {
				if (fontItem.getName().equals(textFont)) {
					ArrayList<StyleItem> styleList = fontItem.getStyles();
					for (StyleItem styleItem : styleList) {
						if (styleItem.getName().equals(textStyle)) {
							tf = styleItem.getTf();
							break;
						}
					}
					break;
				}
			}
			
			// The shadow flag comes from the row's version value, as in loadFromDb.
			int hasShadow = text.getNewVersion();
			Drawable textDrawable = new TextDrawable(textString, textColor, textSize, tf, textFont, textStyle,hasShadow);
			ImageItem entity;
			entity = new ImageItem(textDrawable, getResources(),ImageEntityType.TEXT, productIdentifier);

			entity.setId(text.getId());
			entity.setZOrder(text.getZOrder());

			PositionAndScale pos = new PositionAndScale();
			pos.set(xText, yText,(mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,(scaleXText + scaleYText) / 2,(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0,scaleXText,scaleYText,(mUIMode & UI_MODE_ROTATE) != 0,angle);
			entity.setPos(pos);

			temp.put(index, entity);
		}

		// Builds the list in ascending z-order, the same way as in loadFromDb.
		int[] keys = new int[temp.size()];
		for (int i = 0; i < keys.length; ++i) {
			keys[i] = temp.keyAt(i);
		}
		Arrays.sort(keys);

		for (int i = 0; i < keys.length; ++i) {
			MultiTouchEntity entity = temp.get(keys[i]);
			if (entity != null) {
				mImages.add(entity);
				if (getContext() != null) {
					entity.reload(getContext());
				} else {
					entity.reload(mContext);
				}
			} else {
				ALog.d("loadtempFromDb", "Entity is null at " + i);
			}
		}

		// Overlays are appended in key order to mImagesPlus, which is not cleared first.
		for (int i = 0; i < btnPlus.size(); ++i) {
			MultiTouchEntity entity = btnPlus.get(btnPlus.keyAt(i));
			if (entity != null) {
				mImagesPlus.add(entity);
				if (getContext() != null) {
					entity.reload(getContext());
				} else {
					entity.reload(mContext);
				}
			} else {
				ALog.d("loadtempFromDb", "Entity is null at " + i);
			}
		}
		
		ALog.d("loadTempFromDb", "mImages size = " + mImages.size()
				+ ", temp size = " + temp.size());

		mImagesSelected.clear();
		mImagesSelected.addAll(mImages);
		
		// After a template load nothing is selected, so onDraw draws no outline until the user
		// touches an entity.
		mPositionImageSelected = -1;
	}
	
	/*
	 * handle click undo button 
	 */
	public void redo() {
		// Pops the newest record and reverses that change. The pin is hidden first, and
		// sIsSelectObject is set so the restored entity can show its outline.
		NewEditPhotoActivity.getInstance().mImgvPin.setVisibility(View.INVISIBLE);
		sIsSelectObject = true;
		if (mRedoStack.size() > 0) {
			RedoObject r = mRedoStack.pop();
			RedoType type = r.getmType();
			ALog.e("", "redo type: " + type);
			// Reverses an add by removing the entity at the index it was appended at. The list
			// must not have been reordered since then.
			if (type == RedoType.ADD) {
				int index = r.getmIndex();
				final ImageItem item = (ImageItem) mImages.remove(index);
				// Pops the next record and pushes it back, which works as a peek. The selection
				// moves to the index that record refers to, and the stack is left unchanged.
				if (mRedoStack.size() > 0) {
					RedoObject redoPre = mRedoStack.pop();
					mPositionImageSelected = redoPre.getmIndex();
					mRedoStack.push(redoPre);
				}
				// The database delete runs on a new thread, so the UI thread does not block. The
				// list has already been updated.
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						NewEditPhotoActivity.getInstance().deleteImageItemDraft(item);
					}
				};
				Thread t = new Thread(runnable);
				t.start();
				
			} else if (type == RedoType.DELETE) {
				// Reverses a delete by inserting the saved entity back at its old index and
				// selecting it. The database row is then re-inserted with the entity's existing id
				// on a new thread.
				int index = r.getmIndex();
				mPositionImageSelected = index;
				mImages.add(index, r.getmEntity());
				if (getContext() != null) {
					mImages.get(index).reload(getContext());
				} else {
					mImages.get(index).reload(mContext);
				}
				final ImageItem item  = (ImageItem) r.getmEntity();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						ALog.d("redo", "index, zOrder = " + item.getZOrder());
						NewEditPhotoActivity.getInstance().insertImageItemWithId(item);
					}
				};
				
				Thread t = new Thread(runnable);
				t.start();
			} else if (type == RedoType.MOVE_FRONT) {
				int currentIndex = mImages.indexOf(r.getmEntity());
				mPositionImageSelected = r.getmIndex();
				mImages.remove(currentIndex);
				mImages.add(r.getmIndex(), r.getmEntity());
				if (getContext() != null) {
					mImages.get(r.getmIndex()).reload(getContext());
				} else {
					mImages.get(r.getmIndex()).reload(mContext);
				}
				
			} else if (type == RedoType.EDIT) {
				// Reverses an edit by swapping in the saved entity: the old text, or the photo as
				// it was before cropping. The activity's current selection is pointed at the
				// restored entity.
				int index = r.getmIndex();
				mPositionImageSelected = index;
				mImages.remove(index);
				mImages.add(index, r.getmEntity());
				if (getContext() != null) {
					mImages.get(index).reload(getContext());
				} else {
					mImages.get(index).reload(mContext);
				}
				
				final ImageItem item  = (ImageItem) r.getmEntity();
				NewEditPhotoActivity.getInstance().mCurrentSelectedImg = r.getmEntity();
				if (item.getmType().equals(ImageEntityType.PHOTO)) {
					ALog.e("redo", "photo is template:" + item.isTemplate());
					// Restoring a template photo makes its plus overlay visible again, reversing
					// what setCroppedImaged hid.
					if (item.isTemplate()) {
						int indexOfPlus = item.getIndexOfPlus();
						if (indexOfPlus != -1 && !mImagesPlus.isEmpty()) {
							((ImageItem) mImagesPlus.get(indexOfPlus)).setIsTemplate(true);
						}
					}
					// Encodes the restored photo's drawable and writes the bytes to its photo row
					// on a new thread.
					Runnable runner = new Runnable() {
						
						@Override
						public void run() {
							SQLiteDatabase db = SessionData.getWriteableDb();
							Drawable d = item.getmDrawable();	
							byte[] photoData = EncodeImageUtil.encodeDrawable(d);
							TablePhoto.updatePhotoBytes(db, (int)item.getId(), photoData);					
						}
					};
					Thread t = new Thread(runner);
					t.start();
				} else if (item.getmType().equals(ImageEntityType.TEXT)){
					// Builds a text row from the restored drawable and the entity's current
					// centre, scale and angle. It then updates the row with the same id on a new
					// thread.
					Runnable runner = new Runnable() {
						
						@Override
						public void run() {
							SQLiteDatabase db = SessionData.getWriteableDb();
							TableText text = new TableText();
							text.setId((int)item.getId());
							TextDrawable textDrawable =  (TextDrawable) item.getmDrawable();
							
							text.setColor(textDrawable.getTextColor());
							text.setFont(textDrawable.getFontName());
							String style = textDrawable.getFontStyle();
							text.setStyle(style);
							text.setText(textDrawable.getText());
							text.setFontSize(textDrawable.getTextSize());
							
							text.setPosX(item.getCenterX());
							text.setPosY(item.getCenterY());
							text.setZoomLevel(item.getScaleX());
							text.setRotation(item.getAngle());	
							TableText.updateText(db, text);
						}
					};
					Thread t = new Thread(runner);
					t.start();
				}
			} else if (type == RedoType.TRANSITION) {
				// Reverses a move, scale or rotate by applying the position saved when the entity
				// was selected. The metadata is then saved on a new thread.
				int index = r.getmIndex();
				mPositionImageSelected = index;
				
				mImages.get(index).setPos(r.getmPos());
				
				final ImageItem item  = (ImageItem) mImages.get(index);
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						NewEditPhotoActivity.getInstance().updateMetadataImageItemDraft(item);
					}
				};

				Thread t = new Thread(runnable);
				t.start();
				
				ALog.i("", "Redo Position X: " + r.getmPos().getXOff() + " --- Y: " + r.getmPos().getYOff());
				// Keeps the restored offsets in mOldXRedo and mOldYRedo.
				mOldXRedo = r.getmPos().getXOff();
				mOldYRedo = r.getmPos().getYOff();
			} else if (type == RedoType.MOVE_BOTTOM) {
				// Reverses a one-step lower in the same way as MOVE_FRONT: the entity returns to
				// its recorded index.
				int currentIndex = mImages.indexOf(r.getmEntity());
				mPositionImageSelected = r.getmIndex();
				mImages.remove(currentIndex);
				mImages.add(r.getmIndex(), r.getmEntity());
				if (getContext() != null) {
					mImages.get(r.getmIndex()).reload(getContext());
				} else {
					mImages.get(r.getmIndex()).reload(mContext);
				}
			} else if (type == RedoType.CHANGE_BACKGROUND) {
				// Gives the previous background drawable back to the activity, which applies it.
				Drawable drawable = r.getBackgroundOldDrawable();
				ALog.e("", "CHANGE_BACKGROUND CHANGE_BACKGROUND: " + drawable);
				NewEditPhotoActivity.getInstance().setBackgroundFromStack(drawable);
			}
			
			// Syncs the draw list with the changed model before redrawing.
			mImagesSelected.clear();
			mImagesSelected.addAll(mImages);
			
			invalidate();
			
			// For entity changes, the activity's buttons show for the selected entity, clamped to
			// the last entry when the index is past the end. If no entities remain, the buttons
			// are hidden.
			if (type != RedoType.CHANGE_BACKGROUND) {
				if (mImagesSelected.size() > 0) {
					if (mPositionImageSelected > -1) {
						if (mPositionImageSelected >= mImagesSelected.size()) {
							ImageItem image = (ImageItem) mImagesSelected.get(mImagesSelected.size() - 1);
							NewEditPhotoActivity.getInstance().displayButton(0, image.getmType(), image);
						} else {
							ImageItem image = (ImageItem) mImagesSelected.get(mPositionImageSelected);
							NewEditPhotoActivity.getInstance().displayButton(0, image.getmType(), image);
						}
					}
				} else {
					NewEditPhotoActivity.getInstance().hideButton();
				}
			}
		}

		// Once the stack is empty nothing is left to reverse, so the buttons are hidden and the
		// undo control is disabled.
		if (mRedoStack.size() == 0) {
			NewEditPhotoActivity.getInstance().hideButton();
			NewEditPhotoActivity.getInstance().undoDisable();
		}
	}
	
	/**
	 * check if redo is available.
	 * @return
	 */
	public boolean redoable() {
		// Is true while at least one record is on the stack.
		return !mRedoStack.isEmpty();
	}
	
	/**
	 * add image to view
	 * @param drawable
	 * @param type
	 * @param fileName
	 */
	public void addImage(Drawable drawable, ImageEntityType type, String fileName) {
		// Only ITEM entities keep the file name; every other type gets an empty name.
		ImageItem entity = new ImageItem(drawable, getResources(), type);
		if (type == ImageEntityType.ITEM) {
			entity.setmFileName(fileName);
		} else {
			entity.setmFileName("");
		}
		mImages.add(entity);
		int n = mImages.size();
		
		// The size is cached on first use. Before layout, getWidth returns 0, and the entity is
		// then centred at (0, 0).
		if (mWidth == 0) {
			mWidth = this.getWidth();
			mHeight = this.getHeight();
		}
		if (getContext() != null) {
			mImages.get(n - 1).load(getContext(), mWidth / 2, mHeight / 2);
		} else {
			mImages.get(n - 1).load(mContext, mWidth / 2, mHeight / 2);
		}

		// Records the appended index, so redo can remove the entity again from that position.
		RedoObject r = new RedoObject(n - 1, null, null, RedoType.ADD);
		mRedoStack.push(r);
		// Is called after the push, so the new record counts toward the limit.
		checkLimitedRedo();
		
		mImagesSelected.clear();
		mImagesSelected.addAll(mImages);
		
		// The new entity starts unselected. showPinAndMenu then sets mIsDisplay, so the next touch
		// clears any stale selection in getDraggableObjectAtPoint.
		mPositionImageSelected = -1;
		sIsSelectObject = true;

		invalidate();
		
		showPinAndMenu(entity);
	}

	
	/**
	 * Marks the pin and menu as displayed and, when the activity exists, enables the undo control.
	 */
	private void showPinAndMenu(ImageItem entity) {
		ALog.e("", "showPinAndMenu showPinAndMenu " +mWidth+":"+mHeight);
		int y = (int) (mHeight / 2) + 50;
		int x = (int) Math.min((int) entity.getMaxX(), (int) mWidth);
		if (x <= 0) {
			x = entity.getWidth();
		}
		int z = Math.max((int) entity.getMaxY(), 0);
		if (z >= mHeight) {
			z = mHeight - entity.getHeight();
		}
		
		if (ImageEntityType.PHOTO.equals(entity.getmType())) {
		}
		// Setting this flag stops a hold-polling thread that is still running. It also makes
		// setPositionAndScale ignore moves until the next touch clears it.
		mIsDisplay = true;
		
		if (NewEditPhotoActivity.getInstance() != null) {
			NewEditPhotoActivity.getInstance().undoEnable();
		}
	}

	/**
	 * Adds an entity the same way as the file-name variant, but keeps whatever file name the
	 * ImageItem constructor gives it.
	 */
	public void addImage(Drawable drawable, ImageEntityType type) {
		ImageItem entity = new ImageItem(drawable, getResources(), type);
		if (entity != null) {
			mImages.add(entity);
			int n = mImages.size();
			
			if (mWidth == 0) {
				mWidth = this.getWidth();
				mHeight = this.getHeight();
			}
			
			if (getContext() != null) {
				mImages.get(n - 1).load(getContext(), mWidth / 2, mHeight / 2);
			} else {
				mImages.get(n -1).load(mContext, mWidth / 2, mHeight / 2);
			}

			RedoObject r = new RedoObject(n - 1, null, null, RedoType.ADD);
			mRedoStack.push(r);
			checkLimitedRedo();
			
			mImagesSelected.clear();
			mImagesSelected.addAll(mImages);
			
			mPositionImageSelected = -1;
			sIsSelectObject = true;

			invalidate();
			
			
			showPinAndMenu(entity);
		}
		
	}
	
	/**
	 * Adds an entity built with a product identifier, then centres it, records it and selects
	 * nothing, like the other variants.
	 */
	public void addImage(Drawable drawable, String productIdentifier, ImageEntityType type) {
		ImageItem entity = new ImageItem(drawable, getResources(), type, productIdentifier);
		if (entity != null) {
			mImages.add(entity);
			int n = mImages.size();
			
			if (mWidth == 0) {
				mWidth = this.getWidth();
				mHeight = this.getHeight();
			}
			
			if (getContext() != null) {
				mImages.get(n - 1).load(getContext(), mWidth / 2, mHeight / 2);
			} else {
				mImages.get(n -1).load(mContext, mWidth / 2, mHeight / 2);
			}

			RedoObject r = new RedoObject(n - 1, null, null, RedoType.ADD);
			mRedoStack.push(r);
			checkLimitedRedo();
			
			mImagesSelected.clear();
			mImagesSelected.addAll(mImages);
			
			mPositionImageSelected = -1;
			sIsSelectObject = true;

			invalidate();
			
			
			showPinAndMenu(entity);
		}
		
	}

	/**
	 * Adds an entity created with a starting angle, then centres it and records it like the other
	 * variants.
	 */
	public void addImage(Drawable drawable, ImageEntityType type, float angle) {
		ImageItem entity = new ImageItem(drawable, getResources(), type, angle);
		if (entity != null) {
			mImages.add(entity);
			int n = mImages.size();
			
			if (mWidth == 0) {
				mWidth = this.getWidth();
				mHeight = this.getHeight();
			}
			
			if (getContext() != null) {
				mImages.get(n - 1).load(getContext(), mWidth / 2, mHeight / 2);
			} else {
				mImages.get(n -1).load(mContext, mWidth / 2, mHeight / 2);
			}

			RedoObject r = new RedoObject(n - 1, null, null, RedoType.ADD);
			mRedoStack.push(r);
			checkLimitedRedo();
			
			mImagesSelected.clear();
			mImagesSelected.addAll(mImages);
			
			sIsSelectObject = true;
			mPositionImageSelected = -1;

			invalidate();
			
			showPinAndMenu(entity);
		}
		
	}
	
	/**
	 * Places the entity with loadMulti and the given translate instead of the view centre, so the
	 * cached size is neither read nor set here.
	 */
	public void addImage(Drawable drawable, ImageEntityType type, int translate) {
		ImageItem entity = new ImageItem(drawable, getResources(), type);
		if (entity != null) {
			mImages.add(entity);
			int n = mImages.size();
						
			if (getContext() != null) {
				mImages.get(n - 1).loadMulti(getContext(), translate);
			} else {
				mImages.get(n -1).loadMulti(mContext, translate);
			}

			RedoObject r = new RedoObject(n - 1, null, null, RedoType.ADD);
			mRedoStack.push(r);
			checkLimitedRedo();
			
			mImagesSelected.clear();
			mImagesSelected.addAll(mImages);
			
			sIsSelectObject = true;
			mPositionImageSelected = -1;

			invalidate();
			
			showPinAndMenu(entity);
		}
		
	}
	
	/**
	 * Move multitouch entity one step towards the end of the list image
	 * 
	 * @param img
	 * 
	 */
	public void moveToFront(MultiTouchEntity img) {
		if (img != null) {
			int index = mImages.indexOf(img);
			// Raises the entity one step. For example, in a list of 4, index 1 moves to 2. The top
			// entry is left in place and no record is pushed for it.
			if (index < mImages.size() - 1) {
				// Keeps the old index, so redo can move the entity back down.
				RedoObject r = new RedoObject(index, img, null,
						RedoType.MOVE_FRONT);
				mRedoStack.push(r);
				checkLimitedRedo();
				mImages.remove(img);
				mImages.add(index + 1, img);
				mImagesSelected.clear();
				mImagesSelected.addAll(mImages);
				mPositionImageSelected = index + 1;
				invalidate();
			}
		}
	}
	
	public void moveToBottom(MultiTouchEntity img) {
		if (img != null) {
			int index = mImages.indexOf(img);
			// Lowers the entity one step. For example, index 2 moves to 1. The bottom entry is
			// left in place and no record is pushed for it.
			if (index > 0) {
				RedoObject r = new RedoObject(index, img, null,
						RedoType.MOVE_BOTTOM);
				mRedoStack.push(r);
				checkLimitedRedo();
				mImages.remove(img);
				mImages.add(index - 1, img);
				mImagesSelected.clear();
				mImagesSelected.addAll(mImages);
				mPositionImageSelected = index - 1;
				invalidate();
			}
		}
	}
	
	public void moveFrontSelect(MultiTouchEntity img) {
		if (img!= null) {
			// Moves the entity to the end of the draw list only, so it is drawn on top and
			// selected. mImages and the undo stack are left unchanged.
			mImagesSelected.remove(img);
			mImagesSelected.add(img);
			
			mPositionImageSelected = mImagesSelected.size() - 1;
			invalidate();
		}
	}
	
	/**
	 * Delete image from list image
	 * @param img
	 */
	public void delete(MultiTouchEntity img) {
		NewEditPhotoActivity.getInstance().mImgvPin.setVisibility(View.INVISIBLE);
		// These flags hide the outline once the entity is gone.
		mIsMultitouch = true;
		sIsSelectObject = false;
		// Removes the entry at mPositionImageSelected, so the selection index must point into the
		// list. The DELETE record keeps the entity and the index found by indexOf for redo.
		if (img != null && mPositionImageSelected < mImages.size()) {
			int index = mImages.indexOf(img);
			RedoObject r = new RedoObject(index, img, null, RedoType.DELETE);
			mRedoStack.push(r);
			checkLimitedRedo();
			mImages.remove(mPositionImageSelected);
			
			mImagesSelected.clear();
			mImagesSelected.addAll(mImages);
			
			invalidate();
		}
	}
	
	/**
	 * edit text
	 * @param img
	 */
	public void editText(MultiTouchEntity img, TextDrawable oldText) {
		// Leaves the list entry in place and reloads it. The EDIT record holds a new entity built
		// from oldText at the entry's current position, so redo can put the old text back where it
		// is now.
		if (img != null) {
			int index = mImages.indexOf(img);
			ImageItem oldImg = new ImageItem(
					oldText,
					getResources(), ImageEntityType.TEXT);
			oldImg.setPos(retrievePositionFromEntity(img));
			
			RedoObject r = new RedoObject(index, oldImg, null,
			RedoType.EDIT);
			mRedoStack.push(r);
			checkLimitedRedo();
			
			if (getContext() != null) {
				mImages.get(index).reload(getContext());
			} else {
				mImages.get(index).reload(mContext);
			}
			
			mImagesSelected.clear();
			mImagesSelected.addAll(mImages);
			
			invalidate();
		}
	}
	
	
	/**
	 * Works like the two-argument editText, but also gives the saved old text its product
	 * identifier.
	 */
	public void editText(MultiTouchEntity img, TextDrawable oldText, String productIdentifier) {
		if (img != null) {
			int index = mImages.indexOf(img);
			ImageItem oldImg = new ImageItem(
					oldText,
					getResources(), ImageEntityType.TEXT, productIdentifier);
			oldImg.setPos(retrievePositionFromEntity(img));
			
			RedoObject r = new RedoObject(index, oldImg, null, RedoType.EDIT);
			mRedoStack.push(r);
			checkLimitedRedo();
			
			if (getContext() != null) {
				mImages.get(index).reload(getContext());
			} else {
				mImages.get(index).reload(mContext);
			}
			
			mImagesSelected.clear();
			mImagesSelected.addAll(mImages);
			
			invalidate();
		}
	}
	
	
	public void setCroppedImaged(MultiTouchEntity img, Drawable drawable) {
		if (img != null && drawable!= null) {
			ALog.e("setCroppedImaged", "is template  :" + ((ImageItem)img).isTemplate());
			
			// Hides the template's plus overlay, because the slot now holds a real picture.
			int indexOfPlus = ((ImageItem)img).getIndexOfPlus();
			if (indexOfPlus != -1 && !mImagesPlus.isEmpty()) {
				((ImageItem)mImagesPlus.get(indexOfPlus)).setIsTemplate(false);
			}
			
			long id = ((ImageItem)img).getId();
			int zOrder = ((ImageItem)img).getZOrder();
			int index = mImages.indexOf(img);
			// The replacement keeps the id, z-order and position of the old entity. Mask, template
			// and plus-index fields are not copied.
			ImageItem newEntity = new ImageItem(drawable, getResources(), ImageEntityType.PHOTO);
			newEntity.setId(id);
			newEntity.setZOrder(zOrder);
			
			PositionAndScale position = retrievePositionFromEntity(img);			
			newEntity.setPos(position);
			
			ALog.e("setCroppedImaged", "is template:" + ((ImageItem)img).isTemplate());
			
			// Pushes the original entity as an EDIT record, so redo can swap it back in at the
			// same index.
			RedoObject r = new RedoObject(index, img, null, RedoType.EDIT);			
			mRedoStack.push(r);
			checkLimitedRedo();
			
			mImages.set(index, newEntity);
			if (getContext() != null) {
				mImages.get(index).reload(getContext());
			} else {
				mImages.get(index).reload(mContext);
			}

			mImagesSelected.clear();
			mImagesSelected.addAll(mImages);
			
			invalidate();
		}
	}
	
	/**
	 * Hold the offsets of the last position restored by redo.
	 */
	float mOldXRedo, mOldYRedo;
	private long timeDown, timeUp, timeMove;
	
	/**
	 * Keeps the entity's centre and sets a uniform scale and a new angle. The entity must be in
	 * mImages, because indexOf returns -1 otherwise and get(-1) throws.
	 */
	public void setPinTransform(MultiTouchEntity obj, float scale, float angle) {
		int index = mImages.indexOf(obj);
		PositionAndScale pos = new PositionAndScale();
		pos.set(obj.getCenterX(), obj.getCenterY(), (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, scale,(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, scale, scale, (mUIMode & UI_MODE_ROTATE) != 0, angle);
		mImages.get(index).setPos(pos);
		mImagesSelected.clear();
		mImagesSelected.addAll(mImages);
		invalidate();
	}
	
	/**
	 * Goes up on ACTION_DOWN and down on ACTION_UP. Extra pointers arrive with other action codes,
	 * so they don't change it.
	 */
	int numOfTouch = 0;
	/**
	 * Is set on ACTION_DOWN when a touch lands outside the previously selected entity.
	 */
	Boolean isNotSelected = false;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch cancels a pending asynchronous draft save.
		if (NewEditPhotoActivity.getInstance() != null) {
			NewEditPhotoActivity.getInstance().cancelSaveDraftAsync();
		}
		// getAction includes pointer-index bits for secondary pointers. Only the first down, the
		// moves and the last up match these cases.
		switch (event.getAction()) {
		
		case MotionEvent.ACTION_DOWN: {
			ALog.e("ACTION", "ACTION_DOWN ACTION_DOWN ACTION_DOWN ");
			isNotSelected = false;
			timeDown = System.currentTimeMillis();
			numOfTouch++;
			if (numOfTouch < 1) {
				FFF = false;
			}
			// FFF is set by selectObject during a gesture with two or more points. While it is
			// set, DOWN and MOVE skip the selection checks until the last finger lifts.
			if (!FFF) {
				mImagesSelected.clear();
				mImagesSelected.addAll(mImages);
				sSelected = false;
				if (mPreviousEntity != null) {
					ALog.e("ACTION***********","ACTION_DOWN mPreviousEntity != null: "+ sIsSelectObject +"- "+mPositionImageSelected);
					// Hit-tests the previous selection by its axis-aligned min and max bounds.
					// Inside, the outline stays; outside, the selection flags are cleared.
					if (event.getY() < mPreviousEntity.getMaxY() && event.getY() > mPreviousEntity.getMinY() && event.getX() < mPreviousEntity.getMaxX() && event.getX() > mPreviousEntity.getMinX()) {
						mIsMultitouch = false;
					} else {
						sIsSelectObject = false;
						mIsMultitouch = true;
						isNotSelected = true;
						ALog.e("", "0000000000000000000000000000000000000000000000");
					}
					
				} else {
					// With no previous selection, every down clears the selection and hides the
					// activity's buttons.
					sIsSelectObject = false;
					mIsMultitouch = true;
					ALog.e("", "1111111111111111111111111111111111111111111111");
					if (NewEditPhotoActivity.getInstance() != null) {
						
						NewEditPhotoActivity.getInstance().hideButton();
					}
				}
				invalidate();
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			ALog.e("ACTION", "ACTION_MOVE ACTION_MOVE ACTION_MOVE ACTION_MOVE");
			if (!FFF) {
				timeMove = System.currentTimeMillis();
				if (mPreviousEntity != null) {
					// A move back inside the previous selection's bounds restores its outline. A
					// move outside doesn't clear it here.
					if (event.getY() < mPreviousEntity.getMaxY() && event.getY() > mPreviousEntity.getMinY() && event.getX() < mPreviousEntity.getMaxX() && event.getX() > mPreviousEntity.getMinX()) {
						mIsMultitouch = false;
					}
				} else {
					sIsSelectObject = false;
					mIsMultitouch = true;
				}
				invalidate();
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			// A release with nothing selected hides the activity's buttons.
			if (!sIsSelectObject) {
				if (NewEditPhotoActivity.getInstance() != null) {
					NewEditPhotoActivity.getInstance().hideButton();
				}
			}
			
			numOfTouch--;
			ALog.e("ACTION", "ACTION_UP ACTION_UP ACTION_UP ACTION_UP");
			timeUp = System.currentTimeMillis();
			// When the last finger lifts, FFF is cleared, so the next gesture runs the normal
			// selection checks.
			if (numOfTouch < 1) {
				FFF = false;
			}
			
			if (mIsMultitouch==false) {
				if (mImages.size() > 0) {
					if (mPreviousEntity != null) {
						int tempX = (int) mPreviousEntity.getMaxX();
						int tempY = (int) mPreviousEntity.getMaxY();
					}
				}
			}
			
			invalidate();
			break;
		}
		}
		
		// Every event, whatever happened above, goes to the controller, and its result tells
		// Android whether the event was consumed.
		return multiTouchController.onTouchEvent(event);
	}
	
	public void loadImages(Context context) {
		int n = mImages.size();
		for (int i = 0; i < n; i++) {
			// Every entity is loaded at the centre of the cached view size.
			float cx = mWidth / 2;
			float cy = mHeight / 2;
			mImages.get(i).load(context, cx, cy);
		}
	}
	
	public void unloadImages() {
		int n = mImages.size();
		for (int i = 0; i < n; i++) {
			mImages.get(i).unload();
		}
	}
	
	
	/**
	 * Initialised with this view as the canvas. Field initialisers run before the constructor
	 * bodies.
	 */
	private MultiTouchController<MultiTouchEntity> multiTouchController = new MultiTouchController<MultiTouchEntity>(this);

	@Override
	public MultiTouchEntity getDraggableObjectAtPoint(PointInfo touchPoint) {
		// If the pin was showing, the first hit test of a new touch hides it and clears the
		// selection.
		if (mIsDisplay) {
			mIsDisplay = false;
			
			NewEditPhotoActivity.getInstance().mImgvPin.setVisibility(View.INVISIBLE);
			mPreviousEntity = null;
			mPositionImageSelected = -1;
			ALog.i("", "getDraggableObjectAtPoint mPreviousEntity = null; mPositionImageSelected = -1;");
		}
		
		float x = touchPoint.getX();
		float y = touchPoint.getY();
		int n = mImages.size();
		// The topmost hit wins. If entries 0 and 2 both contain the point, entry 2 is returned and
		// selected.
		for (int i = n - 1; i >= 0; i--) { // Check from end to begin (z-order)
			ImageItem im = (ImageItem) mImages.get(i);
			if (im.containsPoint(x, y)) {
				mPositionImageSelected = i;
				return im;
			}
		}
		
		return null;
	}
	

	@Override
	public boolean pointInObjectGrabArea(PointInfo touchPoint, MultiTouchEntity obj) {
		// Always returns false.
		return false;
	}

	@Override
	public void getPositionAndScale(MultiTouchEntity obj,
			PositionAndScale objPosAndScaleOut) {
		// Reports the entity's current centre, average scale, per-axis scale and angle.
		objPosAndScaleOut.set(obj.getCenterX(), obj.getCenterY(), 
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, 
				(obj.getScaleX() + obj.getScaleY()) / 2, 
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, 
				obj.getScaleX(), obj.getScaleY(), 
				(mUIMode & UI_MODE_ROTATE) != 0, 
				obj.getAngle());
	}
	
	boolean FFF = false;

	@Override
	public boolean setPositionAndScale(MultiTouchEntity obj,
			PositionAndScale newObjPosAndScale, PointInfo touchPoint) {
		boolean ok = false;
		// Ignores moves while the pin or menu is shown. Otherwise it marks a drag, which ends the
		// hold-polling loop, and waits for that thread before moving the entity.
		if (!mIsDisplay) {
			currTouchPoint.set(touchPoint);
			mIsDrag = true;
			if (mThread != null) {
				try {
					mThread.join();
				} catch (InterruptedException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
			// Redraws only when setPos accepts the new position.
			ok = ((ImageItem) obj).setPos(newObjPosAndScale);			
			if (ok) {
				invalidate();
			}
		} else {
			mIsDrag = false;
		}
		
		return ok;
	}

	@Override
	public void selectObject(MultiTouchEntity obj, PointInfo touchPoint) {
		ALog.e("PhotoView", "selectObject :obj:" + obj);
		currTouchPoint.set(touchPoint);
		// A non-null obj means an entity was picked. A null obj is handled in the else branch
		// below.
		if (obj != null) {
			sSelected = true;
			sIsSelectObject = true;
			
			mPositionImageSelected = mImages.indexOf(obj);
			mPreviousEntity = (ImageItem) obj;
			// A single-finger pick pushes the position the entity had before the drag, so redo can
			// put it back.
			if (!touchPoint.isMultiTouch()) {
				PositionAndScale position = retrievePositionFromEntity(obj);
				RedoObject redo = new RedoObject(mPositionImageSelected, null, position, RedoType.TRANSITION);
				mRedoStack.push(redo);
				checkLimitedRedo();
			} 
			
			mPreviousTime = new Date().getTime();
			
			final int i ;
			// Puts the menu 100 px above the touch. For example, y 50 gives -50, which is moved to
			// 70; a value beyond mHeight is moved up another 100.
			int tempY = (int) touchPoint.getY() - 100;
			final int pinX = (int) mPreviousEntity.getMaxX();
			final int pinY = (int) mPreviousEntity.getMaxY();
			if (tempY < 0) {
				i = tempY + 120;
			} else if (tempY > mHeight) {
				i = tempY - 100;
			} else {
				i = tempY ;
			}
			
			// The thread spins until a drag starts or the pin shows. If 500 ms pass first, it
			// posts a message with the menu position, pin corner and entity type.
			if (!mIsDisplay && !touchPoint.isMultiTouch()) {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						while (!mIsDrag & !mIsDisplay) {
							long rateTime = new Date().getTime() - mPreviousTime;
							if (!mIsDisplay && rateTime > 500) {
								
								mIsDisplay = true;
								Bundle bundle = new Bundle();
								bundle.putInt("y", i);
								bundle.putInt("pinX", pinX);
								bundle.putInt("pinY", pinY);
								
								if (mPreviousEntity != null && mPreviousEntity.getmType() == ImageEntityType.ITEM) 
								{
									bundle.putString("type", "ITEM");
								} else if (mPreviousEntity != null && mPreviousEntity.getmType() == ImageEntityType.PHOTO) 
								{
									bundle.putString("type", "PHOTO");
								} else {
									bundle.putString("type", "TEXT");
								}
								Message msg = new Message();
								msg.setData(bundle);
								
								MultiTouchEntity image = mPreviousEntity;
								mPositionImageSelected = mImages.indexOf(image);
								// The message goes to the static handler, which asks the activity
								// to display the bar on the handler's thread.
								mHandler.sendMessage(msg);
								break;
							}
						}
					}
				};
				mThread = new Thread(runnable);
				mThread.start();
			} else {
				// A multi-finger pick, or a pick while the pin is showing, clears the pin and the
				// previous entity. Two or more points also set FFF so touch handling skips its
				// checks.
				mIsDisplay = false;
				mPreviousEntity = null;
				
				NewEditPhotoActivity.getInstance().mImgvPin.setVisibility(View.INVISIBLE);
				
				if (touchPoint.getNumTouchPoints() > 1) {
					FFF = true;
				} else {
					mPositionImageSelected = -1;
				}
				ALog.i("", "mPreviousEntity = null; mPositionImageSelected = -1;");
			}
		} else {
			// Obj is null here. If less than 200 ms have passed since the pick and a drag was
			// flagged, the pin counts as displayed and the previous entity stays selected.
			// Otherwise the drag flag is just cleared.
			if ((new Date().getTime() - mPreviousTime) < 200 && mIsDrag && !mIsDisplay) {
				try {
					mIsDrag = false;
					mIsDisplay = true;
					int tempY = (int) touchPoint.getY() - 100;
					int i;
					if (tempY < 0) {
						i = tempY + 120;
					} else if (tempY > mHeight) {
						i = tempY - 100;
					} else {
						i = tempY;
					} 
					
					int pinX = (int) mPreviousEntity.getMaxX();
					int pinY = (int) mPreviousEntity.getMaxY();
					
					MultiTouchEntity image = mPreviousEntity;
					mPositionImageSelected = mImages.indexOf(image);
					
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			} else {
				mIsDrag = false;
			}
		}
	}
	
	/**
	 * The handler is static, so it is bound to the looper of the thread that loads this class. It
	 * maps the type string, then calls the activity's displayBar.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String key = bundle.getString("type");
			bundle.getInt("y");
			ImageEntityType type;
			if (key.equalsIgnoreCase("ITEM")) {
				type = ImageEntityType.ITEM;
			} else if (key.equalsIgnoreCase("PHOTO")) {
				type = ImageEntityType.PHOTO;
			} else {
				type = ImageEntityType.TEXT;
			}
			bundle.getInt("pinX");
			bundle.getInt("pinY");
			NewEditPhotoActivity.getInstance().displayBar();
		}
	};

	/**
	 * Captures the entity's centre, scales and angle as a new PositionAndScale, used as a snapshot
	 * for undo records and replacements.
	 */
	private PositionAndScale retrievePositionFromEntity(
			MultiTouchEntity obj) {
		float scaleX = obj.getScaleX();
		float scaleY = obj.getScaleY();
		PositionAndScale position = new PositionAndScale();
		position.set(obj.getCenterX(), obj.getCenterY(),
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (scaleX + scaleY)
						/ 2, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0,
				scaleX, scaleY, (mUIMode & UI_MODE_ROTATE) != 0, obj.getAngle());
		return position;
	}

	/*
	 * Drop the oldest entry when the redo stack is full.
	 */
	private void checkLimitedRedo() {
		// Trimming happens only when LIMITED_REDO is on.
		if (!Define.LIMITED_REDO) {
			return;
		}
		// Runs after a push. With a limit of N, pushing the Nth record removes the bottom (oldest)
		// record, leaving N-1.
		if (mRedoStack.size() >= Define.MAX_REDO_NUMBER) {
			mRedoStack.remove(mRedoStack.firstElement());
		}
	}
	
	/**
	 * display infor about all images on background
	 */
	@Override
	public String toString() {
		String mImagesLeng = "mImages leng: " + mImages.size();
		String mImagesString = "mImages toString: " + mImages.toString();
		return "photoView: " + mImagesLeng + mImagesString;
	}

	public Bitmap getBitmap(int mFullWidth, int mFullHeight, Drawable bgDrawble) {
		// Renders the export image. The background is stretched to the full size, or the bitmap is
		// filled white when there is none. The entities are drawn on top in mImages order.
		Bitmap bmpBackground = EncodeImageUtil.drawableToBitmap(bgDrawble);
		Bitmap overlayBitmap = null;
		// If either dimension is zero, no new bitmap is made and the background bitmap itself is
		// returned.
		if (mFullHeight != 0 & mFullWidth != 0) {
			try {
				overlayBitmap = Bitmap.createBitmap(mFullWidth, mFullHeight,
						Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return null;
			}

			Canvas canvas = new Canvas(overlayBitmap);
			canvas.setDrawFilter(mCanvasFilter);
			if (bmpBackground != null) {
				Rect src = new Rect(0, 0, bmpBackground.getWidth(),bmpBackground.getHeight());
				Rect dst = new Rect(0, 0, mFullWidth, mFullHeight);
				canvas.drawBitmap(bmpBackground, src, dst, null);
			} else {
				Paint paint = new Paint();
				paint.setColor(Color.WHITE);
				canvas.drawRect(0, 0, mFullWidth, mFullHeight, paint);
			}
			
			for (int i = 0; i < mImages.size(); i++) {
				try {
					// Draws each entity with its own stored position; no extra canvas scaling is
					// applied here. If one entity throws a RuntimeException, it is logged and the
					// rest are still drawn.
					mImages.get(i).draw(canvas);
				} catch (RuntimeException e) {
					ALog.e("trying to use a recycled bitmap", "trying to use a recycled bitmap");
				}
			}
		} else {
			overlayBitmap = bmpBackground;
		}
		return overlayBitmap;
	}

	private void checkPositionImageSelected(int n) {
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(mCanvasFilter);
		
		ALog.e("", "mPositionImageSelected : " + mPositionImageSelected + " - mIsMultitouch : " + mIsMultitouch + " - mIsSelectObject : " + sIsSelectObject);
		
		// An empty draw list is refilled from mImages, so a list that was replaced directly still
		// gets drawn.
		if (mImagesSelected.isEmpty()) {
			mImagesSelected.addAll(mImages);
		}
		
		int n = mImagesSelected.size();
		
		checkPositionImageSelected(n);
		
		Boolean isPositionTemplate = false;
		
		for (int i = 0; i < n; i++) {
			MultiTouchEntity image = mImagesSelected.get(i);
			try {
				// A drawing failure on one entity is printed and the loop continues.
				image.draw(canvas);
			} catch (RuntimeException re) {
				re.printStackTrace();
			}
			
			// Keeps the selected entity's bounds, widened by the line size, and their centre for
			// the outline drawn after the last entity.
			if (i == mPositionImageSelected) {
				mMinX = image.getMinX() - Define.SIZE_LINE_AND_DISTANCE_BETWEEN_IMAGE_LINE;
				mMinY = image.getMinY() - Define.SIZE_LINE_AND_DISTANCE_BETWEEN_IMAGE_LINE;
				mMaxX = image.getMaxX() + Define.SIZE_LINE_AND_DISTANCE_BETWEEN_IMAGE_LINE;
				mMaxY = image.getMaxY() + Define.SIZE_LINE_AND_DISTANCE_BETWEEN_IMAGE_LINE;
				mAngle = image.getAngle();
				mDx = (mMinX + mMaxX) / 2;
				mDy = (mMinY + mMaxY) / 2;
			}

			
			int indexOfPlus = ((ImageItem) image).getIndexOfPlus();
			// A template photo's plus overlay is drawn right after the photo while its flag is
			// set. If that photo is selected, no outline is drawn.
			if (indexOfPlus != -1 && !mImagesPlus.isEmpty()) {
				ImageItem imagePlus = (ImageItem) mImagesPlus.get(indexOfPlus);
				if (imagePlus.isTemplate()) {
					imagePlus.draw(canvas);
					
					if (i == mPositionImageSelected	) {
						isPositionTemplate = true;
					}
				}
			}
			
			// The outline is drawn only after the last entity, so it sits on top. It also needs
			// the activity's unsaved flag, a selection, and either a touch on the selection or
			// sIsSelectObject.
			if (i == n -1 && NewEditPhotoActivity.sIsNotSave) {
				if ((!mIsMultitouch || sIsSelectObject) && mPositionImageSelected != -1 && !isPositionTemplate) {
					mPaint.setAlpha(150);
					mPaint.setAntiAlias(true);
					mPaint.setStyle(Style.STROKE);
					mPaint.setStrokeJoin(Join.ROUND);
					mPaint.setStrokeCap(Cap.ROUND);
					mPaint.setStrokeWidth(Define.SIZE_LINE_AND_DISTANCE_BETWEEN_IMAGE_LINE);
					// Rotates around the centre of the outline box. Angles are in radians, so π/2
					// becomes 90 degrees.
					canvas.translate(mDx, mDy);
					canvas.rotate(mAngle * 180 / (float) Math.PI);
					canvas.translate(-mDx, -mDy);
					
					mPointMaxMax.set(mMaxX, mMaxY);
					mPointMinMin.set(mMinX, mMinY);
					mPointMaxMin.set(mMaxX, mMinY);
					mPointMinMax.set(mMinX, mMaxY);
					
					mPoints.clear();
					mPoints.add(mPointMinMin);
					mPoints.add(mPointMaxMin);
					mPoints.add(mPointMaxMax);
					mPoints.add(mPointMinMax);
					mPath.reset();
					// Moves to the first corner, draws lines through the other three, then back to
					// the first, giving a closed box.
					for (int j = 0; j < mPoints.size(); j++) {
						PointF point = mPoints.get(j);
						if(j == 0){
							mPath.moveTo(point.x, point.y);
						}else{
							mPath.lineTo(point.x, point.y);
							if(j == mPoints.size() - 1){
								 PointF poi = mPoints.get(0);
								 mPath.lineTo(poi.x, poi.y);
							}
						}
					}
					canvas.drawPath(mPath, mPaint);
					// Undoes the rotation by hand instead of saving and restoring the canvas, so
					// any later drawing is not rotated.
					canvas.translate(mDx, mDy);
					canvas.rotate(-mAngle * 180 / (float) Math.PI);
					canvas.translate(-mDx, -mDy);
				}
			}
		}
	}

	public MultiTouchEntity getCurrentSelectedImg() {
		// Returns null with no selection or an empty draw list. An index past the end falls back
		// to the last entry.
		return ((!mImagesSelected.isEmpty()) && (mPositionImageSelected != -1)) ? 
				(mPositionImageSelected >= mImagesSelected.size() ? 
						mImagesSelected.get(mImagesSelected.size() - 1) : mImagesSelected.get(mPositionImageSelected))
				: null;
	}

	public void pushChangeBackgroundToStack(Drawable backgroundOldDrawable) {
		// Background changes are not trimmed by checkLimitedRedo.
		RedoObject r = new RedoObject(backgroundOldDrawable, RedoType.CHANGE_BACKGROUND);
		mRedoStack.push(r);
	}
	
	public void displayBar() {
		ALog.e("displayBar", "mPreviousEntity: " + mPreviousEntity + " - mPositionImageSelected: " + mPositionImageSelected);
		// Does nothing for no selection or an index outside mImages.
		if (mPositionImageSelected != -1) {
			if(mPositionImageSelected >= 0 && mPositionImageSelected < mImages.size()) {
				ImageItem entity = (ImageItem) mImages.get(mPositionImageSelected);
				// An empty template slot opens the template photo dialog. Any other entity gets
				// the activity's buttons and a pin at its max-x, max-y corner.
				if (entity.getmType() == ImageEntityType.PHOTO && entity.isTemplate()) {
					NewEditPhotoActivity.getInstance().showPhotoDialogTemplate();
				} else {
					int pinX = (int) entity.getMaxX();
					int pinY = (int) entity.getMaxY();
					NewEditPhotoActivity.getInstance().displayButton(0, entity.getmType(), entity);
					NewEditPhotoActivity.getInstance().displayPin(pinX, pinY, entity.getmType(), entity);
				}
			}
		}
	}

	public void setPositionImageSelected (int position) {
		// Sets the index without checking it, so callers must pass -1 or an index that fits the
		// draw list.
		mPositionImageSelected = position;
	}
}
