/*
 * Shows one page of a paged product grid for stamps or backgrounds, chosen by the session's
 * product type: backgrounds are shown four per page and everything else eight. The product list is
 * a static field set by the second create call and sliced per page when the adapter is built.
 * Thumbnails are decoded from database bytes off the UI thread. Tapping a stamp hands the product
 * to the editing activity, while tapping a background moves a check mark shared across pages and
 * reports the background's overall index.
 */
package com.obnorix.ui.newphotos.newUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;
import com.obnorix.utils.BitmapUtil;
import com.obnorix.utils.SessionData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ScreenSlidePageFragment extends Fragment {
	/**
	 * The argument key for the page number this fragment represents.
	 */
	public static final String ARG_PAGE = "page";

	/**
	 * The fragment's page number, which is set to the argument value for
	 * {@link #ARG_PAGE}.
	 */
	private int mPageNumber;

	/**
	 * Check mark of the selected background, shared by all pages; reset by create and by
	 * onDestroyView.
	 */
	public static ImageView sLastIvChecked;
	private static ArrayList<TableItemProduct> mProducts;

	/**
	 * Factory method for this fragment class. Constructs a new fragment for the
	 * given page number.
	 */
	public static ScreenSlidePageFragment create(int pageNumber) {
		ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public static ScreenSlidePageFragment create(int pageNumber,
			ArrayList<TableItemProduct> products) {
		// Clears the previous selection mark before a new product list is shown.
		sLastIvChecked = null;
		mProducts = products;
		ALog.e("ScreenSlidePageFragment", "mProducts size:" + mProducts.size());
		ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public ScreenSlidePageFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPageNumber = getArguments().getInt(ARG_PAGE);
		ALog.e("page", "page: " + mPageNumber);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ALog.e("oncreateview", "abc");
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_item_slide_page, container, false);
		final GridView gvItem = (GridView) rootView.findViewById(R.id.gv_item);
		// Without a product list the grid gets no adapter and stays empty.
		if (mProducts != null)
			gvItem.setAdapter(new ImageAdapter(mProducts));
		return rootView;
	}

	@Override
	public void onDestroyView() {
		View root = getView();
		// Only the cells cached by this page's adapter are searched; if one holds the shared mark,
		// the mark is dropped so later clicks don't hide a view that is leaving the screen.
		if (sLastIvChecked != null && root != null) {
			GridView gvItem = (GridView) root.findViewById(R.id.gv_item);
			if (gvItem.getAdapter() instanceof ImageAdapter) {
				for (View cell : ((ImageAdapter) gvItem.getAdapter()).mView) {
					if (cell.findViewById(R.id.ivChecked) == sLastIvChecked) {
						sLastIvChecked = null;
						break;
					}
				}
			}
		}
		super.onDestroyView();
	}

	/**
	 * Returns the page number represented by this fragment object.
	 */
	public int getPageNumber() {
		return mPageNumber;
	}

	private class ImageAdapter extends BaseAdapter {

		private final int NUMBER_IN_PAGE_STAMP = 8;
		private final int NUMBER_IN_PAGE_BACKGROUND = 4;

		private List<TableItemProduct> mItemProductList;
		private ArrayList<View> mView;

		public ImageAdapter(ArrayList<TableItemProduct> itemProductList) {
			int NUMBER_IN_PAGE;
			if (SessionData.PRODUCT_TYPE == "background") {
				NUMBER_IN_PAGE = NUMBER_IN_PAGE_BACKGROUND;
			} else {
				NUMBER_IN_PAGE = NUMBER_IN_PAGE_STAMP;
			}
			// Page n covers indices n*size to n*size+size-1. With 10 stamps, page 1 gets indexEnd
			// 16 and takes indices 8 and 9; unlike the color pages, a short last page is not
			// padded.
			int indexEnd = NUMBER_IN_PAGE * (mPageNumber + 1);
			if (itemProductList.size() >= indexEnd)
				mItemProductList = itemProductList.subList(indexEnd
						- NUMBER_IN_PAGE, indexEnd);
			else
				mItemProductList = itemProductList.subList(indexEnd
						- NUMBER_IN_PAGE, itemProductList.size());
			mView = new ArrayList<View>();
		}

		@Override
		public int getCount() {
			return mItemProductList.size();
		}

		@Override
		public Object getItem(int position) {
			return mItemProductList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view;
			// Cells are cached by position so each keeps its own check mark and loaded image;
			// convertView is not used.
			if (mView.size() > position)
				view = mView.get(position);
			else {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				RelativeLayout flView = (RelativeLayout) inflater.inflate(
						R.layout.grid_bg_items, null);

				ImageView iv = (ImageView) flView.getChildAt(0);
				final ImageView ivChecked = (ImageView) flView
						.findViewById(R.id.ivChecked);

				if (SessionData.PRODUCT_TYPE == "background"
						&& mItemProductList.get(position) != null) {
					// The cell starts checked when its prefixed id matches the background path the
					// activity currently reports.
					String backgroundPath = "__ITEMDOWNLOADEDPREFIX"
							+ mItemProductList.get(position).getId();
					if (backgroundPath
							.equals(NewEditPhotoActivity.getInstance()
									.getBackgroundPath())) {
						ivChecked.setVisibility(View.VISIBLE);
						sLastIvChecked = ivChecked;
					} else
						ivChecked.setVisibility(View.INVISIBLE);
				}

				DisplayMetrics displaymetrics = new DisplayMetrics();
				if (NewEditPhotoActivity.getInstance() != null) {
					NewEditPhotoActivity.getInstance().getWindowManager()
							.getDefaultDisplay().getMetrics(displaymetrics);
				}

				// Four columns across the width minus 60dp, capped at half of stamp_pager_height
				// minus two paddings. With width 1080 and density 3 this gives 225 with padding
				// 15; a pager height of 300 pixels would cap it at 120.
				int ivSize = (int) ((displaymetrics.widthPixels - 60
						* displaymetrics.density) / 4f);
				int ivPadding = (int) (5f * displaymetrics.density);
				ALog.e("slide", "ivsize:" + ivSize + "||" + getResources().getDimension(R.dimen.stamp_pager_height)/2 );
				if (ivSize > getResources().getDimension(R.dimen.stamp_pager_height)/2 - 2*ivPadding) {
					ivSize =  (int) (getResources().getDimension(R.dimen.stamp_pager_height)/2) - 2*ivPadding;
				}

				RelativeLayout.LayoutParams lps;
				// Backgrounds ignore that size and use a quarter of the width minus ten paddings,
				// e.g. (1080 - 150)/4 = 232, with outer margins instead of inner padding.
				if (SessionData.PRODUCT_TYPE == "background") {
					ivSize = (displaymetrics.widthPixels - 10 * ivPadding) / 4;
					lps = new RelativeLayout.LayoutParams(ivSize, ivSize);
					lps.topMargin = 2 * ivPadding;
					lps.rightMargin = ivPadding;
					lps.leftMargin = ivPadding;
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
				} else {
					lps = new RelativeLayout.LayoutParams(ivSize, ivSize);
					iv.setPadding(ivPadding, ivPadding, ivPadding, ivPadding);
				}
				iv.setLayoutParams(lps);
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (SessionData.PRODUCT_TYPE == "stamp") {
							NewEditPhotoActivity.getInstance()
									.itemProductOnClick(
											mItemProductList.get(position));
						} else {
							ALog.i("sLastIvChecked", sLastIvChecked + "");
							// The previous background's mark, possibly on another page, is hidden
							// before this cell's mark is shown and recorded.
							if (sLastIvChecked != null) {
								sLastIvChecked.setVisibility(View.INVISIBLE);
							}
							ivChecked.setVisibility(View.VISIBLE);
							sLastIvChecked = ivChecked;
							// The index passed on spans all pages, page times four plus position,
							// so page 2 position 1 reports 9.
							NewEditPhotoActivity.getInstance()
									.backgroundProductOnClick(
											mPageNumber
													* NUMBER_IN_PAGE_BACKGROUND
													+ position,
											mItemProductList.get(position));
						}
					}
				});

				// the first background cell is the "none" option
				if (position == 0 && mPageNumber == 0 && SessionData.PRODUCT_TYPE == "background")
					iv.setImageResource(R.drawable.edit_bg_none_2x);
				else
					new LoadImage(new WeakReference<ImageView>(iv), position)
							.execute();
				// Every built cell is cached, which is what lets onDestroyView find the shared
				// mark among this page's cells.
				mView.add(position, flView);
				view = flView;
			}

			return view;
		}

		private class LoadImage extends AsyncTask<Void, Void, Bitmap> {
			/**
			 * A weak reference lets the cell be collected while decoding runs; the result is then
			 * dropped.
			 */
			WeakReference<ImageView> wrImageView;
			int position;

			private LoadImage(WeakReference<ImageView> wrImageView, int position) {
				this.wrImageView = wrImageView;
				this.position = position;
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bmp = null;
				try {
					// Reads the product's stored bytes by id and decodes a preview; backgrounds
					// are then cropped to a square of their width from the top-left corner.
					TableItemProduct product = mItemProductList.get(position);
					byte[] buffer = TableItemProduct.getBytesOfItemById(
							SessionData.getDb(), product.getId());
					if (SessionData.PRODUCT_TYPE == "stamp") {
						bmp = BitmapUtil.resizePreviewByte(buffer);
					} else {
						bmp = BitmapUtil.resizePreviewByteBitmap565(buffer);
						bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
								bmp.getWidth());
					}
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				} catch (OutOfMemoryError oome) {
					oome.printStackTrace();
				}
				// Errors, including out-of-memory, are logged, and whatever bitmap was produced so
				// far is returned, possibly null.
				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// onPostExecute runs on the UI thread, so the image is set here only if the view
				// still exists.
				ImageView iv = wrImageView.get();
				if (iv != null)
					iv.setImageBitmap(result);
				super.onPostExecute(result);
			}

		}

	}

}
