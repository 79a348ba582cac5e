package com.obnorix.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A list of Bundles that can be put into a Bundle (NewXmlHandler keeps repeated elements in it).
 */
public class ParcelableBundleArrayList extends ArrayList<Bundle> implements Parcelable {

	public ParcelableBundleArrayList() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(this);
	}

	public static final Parcelable.Creator<ParcelableBundleArrayList> CREATOR = new Parcelable.Creator<ParcelableBundleArrayList>() {
		@Override
		public ParcelableBundleArrayList createFromParcel(Parcel source) {
			ParcelableBundleArrayList list = new ParcelableBundleArrayList();
			source.readTypedList(list, Bundle.CREATOR);
			return list;
		}

		@Override
		public ParcelableBundleArrayList[] newArray(int size) {
			return new ParcelableBundleArrayList[size];
		}
	};
}
