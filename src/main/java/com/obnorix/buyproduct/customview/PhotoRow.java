/*
 * Plain data holder for one photo row: a thumbnail drawable, a title, and a photo count kept as
 * text.
 */
package com.obnorix.buyproduct.customview;

import android.graphics.drawable.Drawable;

public class PhotoRow {

  public String title;
  public String photoCount;
  public Drawable thumbnail;

  public PhotoRow() {  }

	public PhotoRow(Drawable pThumbnail, String pTitle, String pPhotoCount){
		thumbnail = pThumbnail;
		title = pTitle;
		photoCount = pPhotoCount;
	}
}
