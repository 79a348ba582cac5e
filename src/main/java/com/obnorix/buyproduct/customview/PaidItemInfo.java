/*
 * Carries one purchased item's display fields as strings and passes them between components as a
 * Parcelable. All six fields travel as one string array, and the slot order in writeToParcel must
 * match the order read back by the Parcel constructor.
 */
package com.obnorix.buyproduct.customview;

import android.os.Parcel;
import android.os.Parcelable;

public class PaidItemInfo implements Parcelable{
	private String mImageUrl;
	private String mOwner;
	private String mProductName;
	private String mExprirationDate;
	private String mPrice;
	private String mSellType;

	public PaidItemInfo(){  }

	/**
	 * Leaves the sell type null; callers set it afterwards with setSellType.
	 */
	public PaidItemInfo (String imageUrl, String owner, String productName, String expirationDate, String price ) {
		mImageUrl = imageUrl;
		mOwner = owner;
		mProductName = productName;
		mExprirationDate = expirationDate;
		mPrice = price;
	}

	public String getImageUrl(){return mImageUrl;}

	public void setImageUrl(String imageUrl){mImageUrl = imageUrl;}

	public void setOwner(String owner){mOwner = owner;}

	public void setExprirationDate (String date) {mExprirationDate = date;}

	public void setProductName (String productName){mProductName = productName;}

	public void setPrice(String price) {mPrice = price; }

	public String getOwner(){return mOwner;}

	public String getExprirationDate(){return mExprirationDate;}

	public String getProductName(){return mProductName;}

	public String getPrice() {return mPrice;}

	public String getSellType() { return mSellType; }

	public void setSellType(String sellType) { this.mSellType = sellType; }

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public PaidItemInfo createFromParcel(Parcel in) {
			return new PaidItemInfo(in);
		}

		@Override
		public PaidItemInfo[] newArray(int size) {
			return new PaidItemInfo[size];
		}
	};

	public PaidItemInfo(Parcel in){
		// The array is sized 6 to match what writeToParcel wrote, because readStringArray fills an
		// array allocated beforehand; the slots follow the same order.
		String [] data = new String[6];
		in.readStringArray(data);
		mImageUrl  = data[0];
		mOwner = data[1];
		mProductName = data[2];
		mExprirationDate = data[3];
		mPrice = data[4];
		mSellType = data[5];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any reordering here must be mirrored in the Parcel constructor, or fields come back in
		// the wrong slots.
		dest.writeStringArray(new String[] {mImageUrl,
				mOwner,
				mProductName,
				mExprirationDate,
				mPrice,
				mSellType});
	}
}
