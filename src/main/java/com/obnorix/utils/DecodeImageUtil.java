/*
 * Decodes images from byte arrays, input streams, app resources and files into Bitmap or Drawable
 * objects, mostly shrinking them while decoding. Most decoders use BitmapFactory in two passes: a
 * bounds-only pass fills the options with the image size, an inSampleSize is picked, and the same
 * options object then decodes the pixels. The sample size comes either from a halving loop against
 * SizeUtil.getPhotoRequiredSize() or from calculateInSampleSize against a requested width and
 * height. Stream variants first copy the stream into a byte array through readStream so the data
 * can be read twice. Most methods catch an OutOfMemoryError from the final decode, log it and
 * return null.
 */
package com.obnorix.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.obnorix.custom.ALog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecodeImageUtil {
	
	/**
	 * Returns null for null input, for data the decoder cannot read, or when memory runs out
	 * during the pixel decode.
	 */
	public static Bitmap decodeBlobToBitmap(byte[] image_data){
		Bitmap bitmap = null;
		if(image_data!=null){
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, no pixels are allocated; only outWidth and outHeight
			// are filled in.
			BitmapFactory.decodeByteArray(image_data, 0, image_data.length, options);
			int scale = 1;
			int width_tmp = options.outWidth;
			int height_tmp = options.outHeight;
			final int REQUIRED_SIZE = SizeUtil.getPhotoRequiredSize();
			while (true) {
				// Halves only while both sides, halved, stay above the required size. For example,
				// a required size of 400 and a 2000x1500 image give 1000x750 and scale 2; 500x375
				// fails the check, so the decode uses sample size 2.
				if (width_tmp / 2 > REQUIRED_SIZE && height_tmp / 2 > REQUIRED_SIZE) {
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				} else {
					break;
				}
			}
			options.inSampleSize = scale;
			// Must be cleared before the second call, or that call would again decode only the
			// bounds and return no bitmap.
			options.inJustDecodeBounds = false;
			try{
				bitmap = BitmapFactory.decodeByteArray(image_data, 0, image_data.length, options);
			}catch (OutOfMemoryError e) {
				ALog.e("resize decodeBlobToBitmap","Out Of Memory");
				ALog.e("TAG","ERROR = "+e.getMessage());
			}
			
		}
		return bitmap;
	}
	
	public static Drawable decodeBlobToDrawable(byte[] image_data, int width, int height,Resources res){
		Drawable d= null;
		ALog.i("DecodeImageUtil","decodeBlobToDrawable");
		if (image_data != null) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(image_data, 0, image_data.length, options);
			
			// A non-positive width or height skips sampling, so the image decodes at full size
			// with the default sample size of 1.
			if(width>0&&height>0){
				options.inSampleSize = calculateInSampleSize(options, width, height);
			}
			
			options.inJustDecodeBounds = false;
			try{
				d = new BitmapDrawable(res,BitmapFactory.decodeByteArray(image_data,0,image_data.length,options));
			}catch (OutOfMemoryError e) {
				e.printStackTrace();
				ALog.e("decodeBlobToDrawable","ERROR = "+e.getMessage());
			}
		}
		
		return d;	
	}
	
	/**
	 * Decodes a sampled bitmap, then crops it from the top-left corner to the width:height ratio
	 * of the target size. The crop is not centred.
	 */
	public static Drawable decodeAndCropBackground(byte[] image_data, int width, int height,Resources res){
		Drawable d = null;
		if (image_data != null) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(image_data, 0, image_data.length, options);
			
			if(width>0&&height>0){
				options.inSampleSize = calculateInSampleSize(options, width, height);
			}
			
			options.inJustDecodeBounds = false;
			Bitmap bmtmp,bmNew;
			bmtmp = BitmapFactory.decodeByteArray(image_data, 0, image_data.length, options);
			// Returns early so createBitmap is never handed a null source.
			if(bmtmp == null){
				return null;
			}
			//Crop for background
			if(width<=0||height<=0){
				bmNew = bmtmp;
			}else if(bmtmp.getHeight()>=(bmtmp.getWidth() * height / width)){
				bmNew = Bitmap.createBitmap(bmtmp, 0, 0, bmtmp.getWidth(), (bmtmp.getWidth() * height / width));
			}else{
				bmNew = Bitmap.createBitmap(bmtmp, 0, 0, (bmtmp.getHeight() * width / height), bmtmp.getHeight());
			}
			try{
				d = new BitmapDrawable(res, bmNew);
			}catch (OutOfMemoryError e) {
				ALog.e("TAG", "ERROR = "+ e.getMessage());
			}
		}
		return d;	
	}
	
	public static Bitmap decodeBlobToBitmap(byte[] image_data, int width, int height,Resources res){
		Bitmap Bm = null;
		if (image_data != null) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(image_data, 0, image_data.length, options);
			// Unlike decodeBlobToDrawable, sampling is applied whatever width and height are
			// passed.
			options.inSampleSize = calculateInSampleSize(options, width, height);			
			options.inJustDecodeBounds = false;
			try{
				Bm = BitmapFactory.decodeByteArray(image_data,0,image_data.length,options);			
			}catch (OutOfMemoryError e) {
				ALog.e("TAG", "ERROR = "+ e.getMessage());
			}			
		}		
		return Bm;	
	}
	
	public static Bitmap decodeBlobToBitmap565(byte[] image_data, int width){
		Bitmap bitmapDecoded = null;
		if(image_data != null){
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Set before the bounds pass, but it carries into the pixel pass because both passes
			// share this options object, giving two bytes per pixel.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			BitmapFactory.decodeByteArray(image_data, 0, image_data.length, options);
			
			// Samples by width only, so height has no say in the reduction.
			options.inSampleSize = calculateInSampleSize(options, width);			
			options.inJustDecodeBounds = false;
			try{
				bitmapDecoded = BitmapFactory.decodeByteArray(image_data,0,image_data.length,options);			
			}catch (OutOfMemoryError e) {
				ALog.e("TAG", "ERROR = "+ e.getMessage());
			}			
		}
		return bitmapDecoded;	
	}
	
	/**
	 * Uses the same halving loop as decodeBlobToBitmap(byte[]), then wraps the result. Returns
	 * null for null input, undecodable data, or an OutOfMemoryError.
	 */
	public static Drawable decodeBlobToDrawble(byte[] image_data, Resources res){
		Drawable toReturn = null;
		if (image_data == null) {
			return null;
		} else {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(image_data, 0, image_data.length, options);
			int scale = 1;
			int width_tmp = options.outWidth;
			int height_tmp = options.outHeight;
			final int REQUIRED_SIZE = SizeUtil.getPhotoRequiredSize();
			while (true) {
				if (width_tmp / 2 > REQUIRED_SIZE && height_tmp / 2 > REQUIRED_SIZE) {
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				} else {
					break;
				}
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			Bitmap bm = null;
			try {
				bm = BitmapFactory.decodeByteArray(image_data, 0, image_data.length, options);				
				if(bm == null){
					return null;
				}
				toReturn = new BitmapDrawable(res, bm );
				ALog.d("resize decodeBlobToDrawble", "WH: "+bm.getWidth()+", "+ bm.getHeight()+"||"+ toReturn.getIntrinsicWidth());
			} catch (OutOfMemoryError e) {
				ALog.d("resize decodeBlobToDrawble", "out of memory");
				ALog.e("TAG", "ERROR = "+ e.getMessage());
				toReturn = null;
			}			
			return toReturn;
		}
	}
	/**
	 * Decodes at full resolution with sample size 1, so unlike decodeBlobToDrawble the image is
	 * never shrunk.
	 */
	public static Drawable decodeBlobToDrawbleTemplate(byte[] image_data, Resources res){
		Drawable toReturn = null;
		if (image_data == null) {
			return null;
		} else {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(image_data, 0, image_data.length, options);
			int scale = 1;
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			
			Bitmap bm = null;
			try {
				bm = BitmapFactory.decodeByteArray(image_data, 0, image_data.length, options);				
				if(bm == null){
					return null;
				}
				toReturn = new BitmapDrawable(res, bm );
				ALog.d("resize decodeBlobToDrawble", "WH: "+bm.getWidth()+", "+ bm.getHeight()+"||"+ toReturn.getIntrinsicWidth());
			} catch (OutOfMemoryError e) {
				ALog.d("resize decodeBlobToDrawble", "out of memory");
				ALog.e("TAG", "ERROR = "+ e.getMessage());
				toReturn = null;
			}			
			return toReturn;
		}
	}

	public static Drawable decodeStreamToDrawble(InputStream is, Resources res){
		// The whole stream is read into memory first, because the bounds pass consumes it and the
		// pixel pass needs the same bytes again. A null stream yields an empty array.
		byte[] data = readStream(is);
		is = new ByteArrayInputStream(data);
		Drawable dwbitmap = null;
		Rect outPadding = new Rect();
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;		
		// outPadding is filled by the decoder and passed again to the second decode.
		BitmapFactory.decodeStream(is,outPadding,options);
		int scale = 1;
		int width_tmp = options.outWidth;
		int height_tmp = options.outHeight;
		final int REQUIRED_SIZE = SizeUtil.getPhotoRequiredSize();
		while (true) {
			if (width_tmp / 2 > REQUIRED_SIZE && height_tmp / 2 > REQUIRED_SIZE) {
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			} else {
				break;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		try {
			// A fresh ByteArrayInputStream over the same bytes starts the second pass from the
			// beginning.
			dwbitmap = new BitmapDrawable(res, BitmapFactory.decodeStream(new ByteArrayInputStream(data),outPadding,options));
		} catch (OutOfMemoryError e) {
			ALog.e("TAG", "ERROR = "+ e.getMessage());
		}
		return dwbitmap;
	}
	
	public static Bitmap decodeStreamToBitmap(InputStream is){
		byte[] data = readStream(is);
		is = new ByteArrayInputStream(data);
		Bitmap bStream = null;
		Rect outPadding = new Rect();
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;		
		BitmapFactory.decodeStream(is,outPadding,options);
		int scale = 1;
		int width_tmp = options.outWidth;
		int height_tmp = options.outHeight;
		final int REQUIRED_SIZE = SizeUtil.getPhotoRequiredSize();
		while (true) {
			if (width_tmp / 2 > REQUIRED_SIZE && height_tmp / 2 > REQUIRED_SIZE) {
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			} else {
				break;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		try {
			bStream = BitmapFactory.decodeStream(new ByteArrayInputStream(data), outPadding, options);
		} catch (OutOfMemoryError e) {
			ALog.e("TAG", "ERROR = "+ e.getMessage());
		}
		return bStream;
	}
	
	/**
	 * Same buffering as the other stream decoders, but the sample size comes from
	 * calculateInSampleSize against the given size.
	 */
	public static Bitmap decodeStreamToBitmap(InputStream is, int width, int height){
		byte[] data = readStream(is);
		is = new ByteArrayInputStream(data);
		Bitmap bitmap = null;
		Rect outPadding = new Rect();
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;		
		BitmapFactory.decodeStream(is,outPadding,options);
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		
		try {
			bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data), outPadding, options);
		} catch (OutOfMemoryError e) {
			ALog.e("TAG", "ERROR = "+ e.getMessage());
		}
		return bitmap;
	}
	
	/**
	 * On an OutOfMemoryError only a stack trace is printed, and null is returned.
	 */
	public static Drawable decodeStreamToDrawable(InputStream is, int width, int height, Resources res){
		byte[] data = readStream(is);
		is = new ByteArrayInputStream(data);
		Drawable drawable = null;
		Rect outPadding = new Rect();
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;		
		BitmapFactory.decodeStream(is,outPadding,options);
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;		
		try {
			drawable = new BitmapDrawable(res, BitmapFactory.decodeStream(new ByteArrayInputStream(data),outPadding,options));
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return drawable;
	}
	
	/**
	 * Copies in 8 KB chunks until read returns -1. After an IOException the bytes read so far are
	 * returned. The stream is left open; closing it stays with the caller.
	 */
	private static byte[] readStream(InputStream is){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if(is != null){
			byte[] buffer = new byte[8192];
			int n;
			try {
				while((n = is.read(buffer)) != -1){
					bos.write(buffer, 0, n);
				}
			} catch (IOException e) {
				ALog.e("TAG", "ERROR = "+ e.getMessage());
			}
		}
		return bos.toByteArray();
	}
	
	/**
	 * Runs the same two-pass decode on a resource id instead of raw bytes.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, resId, options);
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);	 
	    options.inJustDecodeBounds = false;
	    Bitmap bitmap = null;
	    
	    try {
			bitmap = BitmapFactory.decodeResource(res, resId, options);
		} catch (OutOfMemoryError e) {
			ALog.e("TAG", "ERROR = "+ e.getMessage());
		}
		return bitmap;
  	}

	public static Drawable decodeSampledDrawableFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, resId, options);
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);	 
	    options.inJustDecodeBounds = false;
	    Drawable drawable = null;
	    try {
	    	drawable = new BitmapDrawable(res,BitmapFactory.decodeResource(res, resId, options));
		} catch (OutOfMemoryError e) {
			ALog.e("TAG", "ERROR = "+ e.getMessage());
		}
		return drawable;
  	}
	
	/**
	 * Returns 1 when the image already fits, otherwise the larger of the two rounded ratios, so
	 * the tighter dimension decides. For example, a 2000x1500 image with a 500x500 request gives
	 * round(3.0) = 3 for height and round(4.0) = 4 for width, so 4. BitmapFactory rounds the value
	 * down to a power of two when decoding. Rounding can also give 1 while still oversized: 1400
	 * against 1000 rounds 1.4 down to 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {	
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {		
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);        	        
	        inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
		}
	    return inSampleSize;
	}
	
	/**
	 * Width-only version. For example, 1600 wide with a request of 600 gives round(2.67) = 3.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {	
	    final int width = options.outWidth;
	    int inSampleSize = 1;
		if (width > reqWidth) {		
	        final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = widthRatio;
		}
	    return inSampleSize;
	}
	
	 
	/**
	 * Crops a centred region of the file whose aspect ratio matches the screen, decoding just that
	 * region at full resolution with BitmapRegionDecoder. Wtimes and Htimes say how many screen
	 * widths and heights the image spans. The side with the larger ratio is trimmed equally on
	 * both ends. Returns null if the file cannot be opened.
	 */
	public static Drawable decodeFileToDrawable(Context context, String pathFile, float screenW, float screenH){
		BitmapDrawable bd = null;
		try {
			BitmapRegionDecoder bmRegion = BitmapRegionDecoder.newInstance(pathFile,false);
			float pW = bmRegion.getWidth();
			float pH = bmRegion.getHeight();
			float Wtimes = pW/screenW;
			float Htimes = pH/screenH;		
			float margin;
			Rect r;			
			if(Htimes>=1 && Wtimes>=1){
				if(Wtimes>Htimes){
					// screenW*Htimes is the width that matches the screen ratio at the height's
					// scale. For example, a 3000x2000 image on a 1000x1000 screen gives Wtimes 3
					// and Htimes 2, so margin = (3000-2000)/2 = 500 and the region is 500..2500 by
					// 0..2000, a 2000x2000 square.
					margin = (pW-screenW*Htimes)/2;
					ALog.i("", "11111111111111111");
					r = new Rect((int)margin, 0 , (int)(pW-margin), (int)pH);
					bd = new BitmapDrawable(context.getResources(), bmRegion.decodeRegion(r, null));					
				}else{
					margin = ( pH-screenH*Wtimes )/2;
					ALog.i("", "22222222222222222");
					r = new Rect(0,(int)(margin),(int)pW,(int)(pH-margin));
					bd =  new BitmapDrawable(context.getResources(), bmRegion.decodeRegion(r, null));
				}				
			}else{
				if(Wtimes>Htimes){
					// Same trim for images smaller than the screen in at least one dimension. For
					// example, 800x400 on 1000x1000 gives Wtimes 0.8 and Htimes 0.4, so margin =
					// (800-400)/2 = 200 and a 400x400 region is kept.
					margin = (pW-screenW*Htimes)/2;
					if(margin<0){
						margin = -margin;
					}
					ALog.i("", "33333333333333");
					r = new Rect((int)margin,0,(int)(pW-margin),(int)pH);
					bd =  new BitmapDrawable(context.getResources(), bmRegion.decodeRegion(r, null));
				}else{
					margin = (pH-screenH*Wtimes)/2;
					if(margin<0){
						margin = -margin;
					}
					ALog.i("", "444444444444444");
					r = new Rect(0,(int)margin,(int)pW,(int)(pH-margin));
					bd =  new BitmapDrawable(context.getResources(), bmRegion.decodeRegion(r, null));
				}
			}		
		} catch (IOException e) {
			ALog.e("TAG", "ERROR = "+ e.getMessage());			
		}
		return bd;	
	}
	
	
	/**
	 * Doubles the scale until the item fits within a third of the screen in both directions;
	 * either side being too large forces another halving. For example, on a 1080x1920 screen the
	 * limits are 360 and 640, and a 1000x800 item goes 500x400 at scale 2, then 250x200 at scale
	 * 4.
	 */
	public static int getScaleItem(Resources res,int width_tmp,int height_tmp){
		DisplayMetrics metrics = res.getDisplayMetrics();
		int widthScreen = metrics.widthPixels;
		int heightScreen = metrics.heightPixels;
		int scale = 1;
		while (true) {
			if (width_tmp > widthScreen/3|| height_tmp >heightScreen/3) {
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			} else {
				break;
			}
		}
		return scale;
	}
}
