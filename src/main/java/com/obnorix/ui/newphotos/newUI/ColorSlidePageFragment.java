/*
 * Shows one page of a paged color picker: each page is a grid of up to 15 swatches cut from a
 * shared color list, and tapping a swatch sets the text color in AddTextDialogFragment. The color
 * list, the available area height and the selected color live in static fields. The second create
 * call sets them, and each page's adapter reads them when it is built. The selected color and the
 * visible check mark are shared across pages, so a tap on any page clears the mark last shown on
 * another.
 */
package com.obnorix.ui.newphotos.newUI;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;

import java.util.ArrayList;
import java.util.List;

public class ColorSlidePageFragment extends Fragment {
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
	 * Check mark of the selected swatch, shared by all pages so a new selection can hide the
	 * previous one wherever it is.
	 */
	public static ImageView sLastIvChecked;
	private static int sAreaHeight;
	/**
	 * Selected color string, compared with each list entry to decide which swatch starts checked.
	 */
	public static String sColor;
	private static List<String> sColors;

	/**
	 * Factory method for this fragment class. Constructs a new fragment for the
	 * given page number.
	 */
	public static ColorSlidePageFragment create(int pageNumber) {
		ColorSlidePageFragment fragment = new ColorSlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public static ColorSlidePageFragment create(int pageNumber,
			List<String> colors, int areaHeight, String color) {
		// Only the first call seeds the selection; later calls keep whatever the user picked
		// since.
		if (sColor == null) {
			sColor = color;
		}

		// These statics are overwritten on every call, so all pages use the list and height from
		// the most recent call.
		sColors = colors;
		sAreaHeight = areaHeight;
		ALog.e("ScreenSlidePageFragment", "colors size:" + sColors.size());
		ColorSlidePageFragment fragment = new ColorSlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public ColorSlidePageFragment() {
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
				R.layout.fragment_color_slide_page, container, false);
		final GridView gvItem = (GridView) rootView.findViewById(R.id.gv_item);
		gvItem.setAdapter(new ColorAdapter(sColors));
		return rootView;
	}

	/**
	 * Returns the page number represented by this fragment object.
	 */
	public int getPageNumber() {
		return mPageNumber;
	}

	private class ColorAdapter extends BaseAdapter {
		private final int NUMBER_IN_PAGE_COLOR = 15;
		private final int THREE_ROW = 11;

		private List<String> mColorList = new ArrayList<String>();
		private ArrayList<View> mView;

		public ColorAdapter(List<String> colorList) {
			// Page n covers list indices 15n to 15n+14. For 20 colors, page 1 gets indexEnd 30,
			// takes indices 15 to 19, then pads those 5 colors with empty strings up to 11 cells.
			int indexEnd = NUMBER_IN_PAGE_COLOR * (mPageNumber + 1);
			if (colorList.size() >= indexEnd)
				mColorList = colorList.subList(indexEnd
						- NUMBER_IN_PAGE_COLOR, indexEnd);
			else {
				List<String> subList = colorList.subList(indexEnd
						- NUMBER_IN_PAGE_COLOR, colorList.size());
				// The tail is copied into the adapter's own ArrayList so that padding does not add
				// entries to the shared list behind the subList view.
				mColorList.addAll(subList);
				// pad a short last page with empty cells
				if (mColorList.size() < THREE_ROW) {
					for (int i = mColorList.size(); i < THREE_ROW; i++) {
						mColorList.add("");
					}
				}
			}
			mView = new ArrayList<View>();
		}

		@Override
		public int getCount() {
			return mColorList.size();
		}

		@Override
		public Object getItem(int position) {
			return mColorList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view;
			// Cells are cached by position and reused on later calls, so each swatch keeps its own
			// check-mark view instead of recycling convertView.
			if (mView.size() > position)
				view = mView.get(position);
			else {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				RelativeLayout rlView = (RelativeLayout) inflater.inflate(
						R.layout.grid_color_items, null);
				view = rlView;
				final ImageView iv = (ImageView) rlView.getChildAt(0);
				final ImageView ivChecked = (ImageView) rlView
						.findViewById(R.id.ivChecked);
				ALog.i("sColor", sColor + "");
				if (sColor.equals(mColorList.get(position))) {
					ivChecked.setVisibility(View.VISIBLE);
					sLastIvChecked = ivChecked;
				} else
					ivChecked.setVisibility(View.INVISIBLE);

				DisplayMetrics displaymetrics = new DisplayMetrics();
				NewEditPhotoActivity.getInstance().getWindowManager()
						.getDefaultDisplay().getMetrics(displaymetrics);
				// Five columns across the screen width minus 50dp, then capped so three rows with
				// their margins fit in sAreaHeight. With width 1080, density 3 and area 600: 930/5
				// gives 186, padding is 9, and (600 - 63)/3 - 18 gives 161, so 161 is used.
				int ivSize = (int) ((displaymetrics.widthPixels - 50
						* displaymetrics.density) / 5f);
				int ivPadding = (int) (3f * displaymetrics.density);
				if (ivSize > (sAreaHeight - 7 * ivPadding) / 3 - 2 * ivPadding) {
					ivSize = (sAreaHeight - 7 * ivPadding) / 3 - 2 * ivPadding;
				}
				RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
						ivSize, ivSize);
				lps.topMargin = ivPadding;
				lps.rightMargin = ivPadding;
				lps.leftMargin = ivPadding;
				lps.bottomMargin = ivPadding;
				iv.setLayoutParams(lps);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);

				// Padding cells stay blank, get no click listener and are not cached, so they are
				// rebuilt on each call.
				if (!mColorList.get(position).isEmpty()) {
					iv.setImageResource(R.drawable.btn_button_color_pos_15);
					// The drawable is mutated so recoloring this swatch does not change the shared
					// drawable state of the other swatches.
					GradientDrawable bgDrawable = (GradientDrawable) iv
							.getDrawable().mutate();
					bgDrawable.setColor(Color
							.parseColor(mColorList.get(position)));
					ALog.i("ColorSlide", "color : " + mColorList.get(position));
					// White gets a 2-pixel black outline so it stays visible against the
					// background; other colors get no outline.
					if (mColorList.get(position).equals("#FFFFFF")) {
						ALog.i("ColorSlide",
								"color : white" + mColorList.get(position));
						bgDrawable.setStroke(2, Color.BLACK);
					} else
						bgDrawable.setStroke(0, Color.WHITE);
					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AddTextDialogFragment
									.setTextColor(Color.parseColor(mColorList
											.get(position)));
							sColor = mColorList.get(position);
							ALog.i("sColor", "again:" + sColor + " || "
									+ mColorList.get(position));
							// The previous mark, possibly on another page, is hidden before this
							// one is shown and recorded.
							if (sLastIvChecked != null) {
								sLastIvChecked.setVisibility(View.INVISIBLE);
							}
							ivChecked.setVisibility(View.VISIBLE);
							sLastIvChecked = ivChecked;

						}
					});
					mView.add(position, view);
				}
			}

			return view;
		}

	}

}
