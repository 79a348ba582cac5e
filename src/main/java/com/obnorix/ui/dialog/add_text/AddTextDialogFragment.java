/*
 * Runs a full-screen dialog for editing a TextDrawable's text, colour and font, and writes the
 * result back to it when the user confirms. Three segment buttons (TEXT, COLOR, FONT) are tracked
 * in mCurrentSelected and decide which lower panel is visible and whether the soft keyboard is up.
 * The keyboard's height is measured once from window and root heights, and the colour pager and
 * font list are then given that same height. A global layout listener watches the keyboard and
 * dismisses the dialog when it closes in TEXT mode. Timed flags keep keyboard movement caused by
 * the code itself from counting. The host activity must forward its pause and resume through
 * onPauseFromActivity and onResumeFromActivity.
 */
package com.obnorix.ui.dialog.add_text;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.ui.dialog.add_text.CustomWheelView.CustomWheelViewCallback;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;
import com.obnorix.ui.newphotos.newUI.CirclePageIndicator;
import com.obnorix.ui.newphotos.newUI.ColorSlidePageFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.WheelView;

/**
 * Needs the four-argument constructor to work. After a system recreation through the empty
 * constructor, mCallback is null and onCreateView closes the dialog at once.
 */
public class AddTextDialogFragment extends DialogFragment {

	/**
	 * Font preselected for new text. getFontItemArial falls back to the first font when no font
	 * has this name.
	 */
	public static final String DEFAULT_FONT_NAME = "Arial";
	/**
	 * Style name that adds no suffix to a font's display name. FontStyle.getName and the
	 * preselection in initDialog both compare against it.
	 */
	public static final String DEFAULT_FONT_STYLE = "-";

	int numberBreak=0;
	/**
	 * Set by showSoftKeyboard and hideSoftKeyboard, and flipped by the layout listener when the
	 * height difference crosses its threshold.
	 */
	private boolean mIsShowingKeyboard = false;
	/**
	 * While true, the layout listener ignores keyboard changes and so cannot dismiss. It is raised
	 * by showSoftKeyboard and onPauseFromActivity, and cleared by ignoreFlagMethod one second
	 * after a show or a resume.
	 */
	private boolean mIgnoreFlag = false;
	/**
	 * Guards onResumeFromActivity against running again within two seconds of a previous run.
	 */
	private boolean mIgnoreFlagOnResumeFromActivity = false;
	private AddTextDialogRootRelativeLayout mRlRoot;
	private LinearLayout mLlKeyboardArea;
	private LinearLayout mLlChangeColorArea;
	private LinearLayout mLlChangeFontArea;
	private ViewPager mColorPager;
	/**
	 * Root height saved by reloadPreviousHeight_mRlRoot. Zero means nothing was saved, and
	 * setLayoutsHeight then uses the current root height instead.
	 */
	private int mPreviousHeight_mRlRoot = 0;
	/**
	 * Static so that the static setTextColor can reach it. It always points to the EditText of the
	 * dialog that ran initDialog most recently.
	 */
	private static EditText sEtInputText;
	private ButtonColorOnClickListener mButtonColorOnClickListener;
	/**
	 * Zero until setLayoutsHeight measures it. The shown code never resets it, so it is computed
	 * at most once per instance. It is also passed to each colour page.
	 */
	private int mKeyboardHeight;
	/**
	 * Display height minus status bar height. It is the reference from which setLayoutsHeight
	 * subtracts the root height.
	 */
	private int mPreviousWindowHeight;
	private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

	private ArrayList<FontItem> mFonts = new ArrayList<>();
	/**
	 * One entry per (font, style) pair, in font order and then style order. List view positions
	 * are one higher than indexes here because of the header row.
	 */
	private ArrayList<FontStyle> mFontStyles;
	private FontStyleAdapter mFontStyleAdapter;
	private ListView mLvFontStyle;

	private TextDrawable mTextDrawable;
	private Context mContext;
	private OnFinishCallback mCallback;

	private SegmentButton mCurrentSelected;
	private enum SegmentButton {
		TEXT, COLOR, FONT
	}

	private final Runnable ignoreFlagMethod= new Runnable(){
		@Override
		public void run(){
			mIgnoreFlag = false;
		}
	};

	private final Runnable ignoreFlagOnResumeFromActivityMethod= new Runnable(){
		@Override
		public void run(){
			mIgnoreFlagOnResumeFromActivity = false;
		}
	};
	private View view;

	/**
	 * Used when the system recreates the fragment. No fields are set, which onCreateView detects.
	 */
	public AddTextDialogFragment(){}

	/**
	 * The given font list is copied into mFonts, then flattened into mFontStyles. Example: font A
	 * with styles "-" and "Bold", plus font B with style "-", gives three entries named "A", "A
	 * Bold" and "B".
	 */
	public AddTextDialogFragment(Context context, TextDrawable textDrawable, ArrayList<FontItem> mFonts, OnFinishCallback callback){
		ALog.i("AddTextDialogFragment", "AddTextDialogFragment");
		this.mContext = context;
		this.mTextDrawable = textDrawable;
		this.mFonts.addAll(mFonts);
		this.mCallback = callback;
		this.mFontStyles = new ArrayList<>();

		for (FontItem font : this.mFonts) {
			ArrayList<StyleItem> styles = font.getStyles();
			for (StyleItem style : styles) {
				FontStyle fontStyle = new FontStyle(font, style);
				this.mFontStyles.add(fontStyle);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		ALog.i("AddTextDialogFragment", "onCreateView");
		// When the system recreates the dialog through the empty constructor, its text, fonts and
		// callback are gone, so it closes instead of being built.
		if (mCallback == null) {
			super.dismiss();
			return null;
		}
		// initDialog looks up every widget through this field, so it must be assigned before
		// initDialog runs.
		view = inflater.inflate(R.layout.dialog_add_text, container);

		initDialog(mContext);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ALog.i("AddTextDialogFragment", "onCreate");
		super.onCreate(savedInstanceState);
		// Translucent theme without a title bar. The dialog draws its own backdrop, and a tap on
		// the root dismisses it.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	public void dismiss() {
		ALog.i("AddTextDialog", "dismiss");
		NewEditPhotoActivity.sIsShowingTextDialog = false;
		hideSoftKeyboard();
		ColorSlidePageFragment.sColor = null;
		ColorSlidePageFragment.sLastIvChecked = null;
		try {
			super.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must be called after initDialog, which creates the adapter. mFonts takes the given list
	 * itself, while mFontStyles is emptied and refilled in place. The adapter was built over that
	 * same list object, so notifying it is enough to show the new entries.
	 */
	public void updateFontList(ArrayList<FontItem> fonts) {
		ALog.i("addtext", "updateFontList:" + fonts.size() + " || " + mFonts.size());
		mFonts = fonts;
		mFontStyles.removeAll(mFontStyles);
		for (FontItem font : mFonts) {
			ArrayList<StyleItem> styles = font.getStyles();
			for (StyleItem style : styles) {
				FontStyle fontStyle = new FontStyle(font, style);
				this.mFontStyles.add(fontStyle);
			}
		}
		mFontStyleAdapter.notifyDataSetChanged();
	}

	/**
	 * Re-measures the window height and re-enters the segment that was active. Precondition:
	 * initDialog has run, so mCurrentSelected is set. The flag makes a second call within two
	 * seconds a no-op.
	 */
	public void onResumeFromActivity() {
		if (!mIgnoreFlagOnResumeFromActivity) {
			mIgnoreFlagOnResumeFromActivity = true;
			ALog.i("onResumeFromActivity", "mCurrentSelected:" + mCurrentSelected);
			// get window height when resume
			DisplayMetrics displaymetrics = new DisplayMetrics();
			if (getDialog() != null) {
				getDialog().getWindow().getWindowManager().getDefaultDisplay()
						.getMetrics(displaymetrics);
			}
			mPreviousWindowHeight = displaymetrics.heightPixels
					- getStatusBarHeight();
			ALog.e("onResumeFromActivity", "mPreviousWindowHeight: "
					+ mPreviousWindowHeight);
			// restore the previously selected segment when resume
			switch (mCurrentSelected) {
			case TEXT:
				// Cleared so that onBtnShowKeyboardClick passes its "not already TEXT" check and
				// shows the keyboard panel again.
				mCurrentSelected = null;
				if (!sEtInputText.getText().toString().equals("")) {
					hideSoftKeyboard();
				}
				// Measures the keyboard now if no earlier edit or segment switch has done so.
				if (mKeyboardHeight == 0) {
					setLayoutsHeight();
				}
				onBtnShowKeyboardClick(view.findViewById(R.id.btnShowKeyboard));
				break;
			case COLOR:
				sEtInputText.setFocusableInTouchMode(false);
				onBtnChangeColorClick(view.findViewById(R.id.btnChangeColor));
				if (getDialog() != null) {
					getDialog().getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
				break;
			case FONT:
				sEtInputText.setFocusableInTouchMode(false);
				onBtnChangeFontClick(view.findViewById(R.id.btnChangeFont));
				if (getDialog() != null) {
					getDialog().getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
				break;
			default:
				break;
			}
			// The resume guard lasts two seconds. The layout listener stays blocked for one
			// second, covering any keyboard movement the restore causes.
			new Handler().postDelayed(ignoreFlagOnResumeFromActivityMethod,
					2000);
			new Handler().postDelayed(ignoreFlagMethod, 1000);
		}
	}

	/**
	 * Blocks keyboard-close dismissal while the activity is away. Only a later delayed
	 * ignoreFlagMethod clears it again.
	 */
	public void onPauseFromActivity() {
		mIgnoreFlag = true;
	}

	@SuppressLint("NewApi")
	private void initDialog(Context context) {
		ALog.i("AddTextDialogFragment", "initDialog");
		if (getDialog() != null) {
			getDialog()
					.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		mRlRoot = (AddTextDialogRootRelativeLayout) view
				.findViewById(R.id.rlRoot);
		mLlKeyboardArea = (LinearLayout) view
				.findViewById(R.id.llKeyboardArea);
		mLlChangeColorArea = (LinearLayout) view
				.findViewById(R.id.llChangeColorArea);
		mLlChangeFontArea = (LinearLayout) view
				.findViewById(R.id.llChangeFontArea);
		mLvFontStyle = (ListView) view.findViewById(R.id.lvFontStyle);
		mColorPager = (ViewPager) view.findViewById(R.id.pager_color);
		
		// Header row that starts the host's add-font action. It sits at list position 0, which is
		// why every item position is shifted by one.
		View headerView = ((Activity) context).getLayoutInflater().inflate(
				R.layout.font_style_list_header_add_new, null, false);
		headerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				  NewEditPhotoActivity.getInstance().onBtnFontPlusClick();
			}
		});
		
		if (HomeScreenActivity.sIsNewFont) {
			ImageView ivNewFont = (ImageView) headerView.findViewById(R.id.ivNewFont);
			ivNewFont.setVisibility(View.VISIBLE);
		}
		
		mLvFontStyle.addHeaderView(headerView);
		
		sEtInputText = (EditText) view.findViewById(R.id.etInputText);
		sEtInputText.setText(mTextDrawable.getText());
		// Puts the cursor after the last character of the existing text.
		sEtInputText.setSelection(mTextDrawable.getText().length());
		setTextColor(mTextDrawable.getTextColor());
		mRlRoot.setAddTextDialog(this);
		addOnGlobalLayoutListenerToRlRootIfNeed();

		mFontStyleAdapter = new FontStyleAdapter(
				mContext, 
				R.layout.font_style_list_item, 
				mFontStyles);

		// Builds the display name to preselect so that it matches FontStyle.getName. Example: for
		// old text in font "Arial" with style "Bold" the name is "Arial Bold"; with style "-" it
		// is just "Arial". New text always uses the default font's name.
		String fontStyleName = mTextDrawable.getFontName();
		ALog.i("addtextdialogfragment", "fontStyleName:" + fontStyleName);
		if (TextDrawable.isOldText) {
			if (!mTextDrawable.getFontStyle().equals(DEFAULT_FONT_STYLE)) {
				fontStyleName += " " + mTextDrawable.getFontStyle();
			}
		} else {
			fontStyleName = getFontItemArial().getName();
		}
		mFontStyleAdapter.setFontStyleSelected(fontStyleName);
		
		mFontStyleAdapter.notifyDataSetChanged();
		mLvFontStyle.setAdapter(mFontStyleAdapter);
		mLvFontStyle.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position - 1 converts the list position to an mFontStyles index, skipping the
				// header.
				updateInputArea(mFontStyles.get(position-1).getStyle().getTf());
				mFontStyleAdapter.setFontStyleSelected(mFontStyles.get(position-1).getName());
				mFontStyleAdapter.notifyDataSetChanged();
			}
		});
		// index is a list position, so it is the matching mFontStyles index plus one. Example: a
		// match at index 2 gives position 3. The list then scrolls to position 2 and checks
		// position 3. With no match, index stays 0, so the header position is checked, and
		// onBtnDoneClick then falls back to the first entry.
		int index = 0;
		for (FontStyle fs : mFontStyles) {
			if (fs.getName().equals(fontStyleName)) {
				index = mFontStyles.indexOf(fs) + 1;
				break;
			}
		}
		ALog.i("addtextdialogfragment", "index:" + index);
		mLvFontStyle.setSelection(index - 1);
		mLvFontStyle.setItemChecked(index, true);
		
		// The dialog always opens in the TEXT segment with the keyboard requested.
		onBtnShowKeyboardClick(view.findViewById(R.id.btnShowKeyboard));

		registOnClickListener();
		initColorPager();

		sEtInputText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// The keyboard's Done action finishes editing exactly like the Done
						// button.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							ALog.e("editor", "keyboard OK");
							onBtnDoneClick(view.findViewById(R.id.btnDone));
							handled = true;
						}
						return handled;
					}
				});

		sEtInputText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// On the first edit this measures the keyboard while it is still open. Later calls
				// do nothing because mKeyboardHeight is already set.
				setLayoutsHeight();
				// Runs after setLayoutsHeight, so ADJUST_RESIZE replaces the pan mode that
				// setLayoutsHeight may have just set.
				if (getDialog() != null) {
					getDialog().getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}

				mLlKeyboardArea.setVisibility(View.GONE);

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// With no dialog the metrics keep their zero defaults, and the stored height becomes minus
		// the status bar height.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		if (getDialog() != null) {
			getDialog().getWindow().getWindowManager().getDefaultDisplay()
					.getMetrics(displaymetrics);
		}
		mPreviousWindowHeight = displaymetrics.heightPixels
				- getStatusBarHeight();
		ALog.e("AddTextDialog", "mPreviousWindowHeight: "
				+ mPreviousWindowHeight);

		initOnClickForLayouts();

		// Old text keeps its saved typeface. New text starts with style 0 of the default font.
		if (TextDrawable.isOldText) {
			updateInputArea(mTextDrawable.getFontTf());
		} else {
			updateInputArea(getFontItemArial(), 0);
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void addOnGlobalLayoutListenerToRlRootIfNeed() {
		if (Build.VERSION.SDK_INT >= 16) {
			if (mOnGlobalLayoutListener == null) {
				mOnGlobalLayoutListener = new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						ALog.d("DEVLOG",
								"DEVLOG AddTextDialog onGlobalLayout mIsShowingKeyboard = "
										+ mIsShowingKeyboard);
						// track keyboard visibility; dismiss when the keyboard closes
						if (mCurrentSelected == SegmentButton.TEXT && !mIgnoreFlag) {
							int heightDiff = mRlRoot.getRootView().getHeight()
									- mRlRoot.getHeight();
							if (mIsShowingKeyboard && heightDiff < 100) {
								dismiss();
								mIsShowingKeyboard = false;
							} else if (mIsShowingKeyboard == false
									&& heightDiff > 100) {
								mIsShowingKeyboard = true;
							}
							ALog.d("DEVLOG", "DEVLOG heightDiff = " + heightDiff
									+ " mIsShowingKeyboard = "
									+ mIsShowingKeyboard);
						}
					}
				};
			}
			mRlRoot.getViewTreeObserver()
					.addOnGlobalLayoutListener(mOnGlobalLayoutListener);
		}
	}

	/**
	 * Saves the root's current height for setLayoutsHeight to compare against.
	 */
	public void reloadPreviousHeight_mRlRoot() {
		mPreviousHeight_mRlRoot = mRlRoot.getHeight();
	}

	/**
	 * A tap on the root dismisses the dialog. The bottom area, the button row and the input field
	 * get empty listeners, which makes them clickable, so taps on them are consumed and do not
	 * count as taps outside.
	 */
	private void initOnClickForLayouts() {
		OnClickListener dismissListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					dismiss();
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
		};
		OnClickListener donothingListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		};

		mRlRoot.setOnClickListener(dismissListener);

		view.findViewById(R.id.flBottomArea).setOnClickListener(
				donothingListener);
		view.findViewById(R.id.llButtonArea).setOnClickListener(
				donothingListener);
		view.findViewById(R.id.etInputText).setOnClickListener(
				donothingListener);
	}

	/**
	 * Fills the font and style wheels and selects the TextDrawable's font and style on them. The
	 * search stops at the first font whose name and style both match. If only the name matches,
	 * the last font with that name is kept, with style 0. If nothing matches, font 0 and style 0
	 * are used. For new text the font name is first reset to the default font.
	 */
	private void initChangeFontListView() {
		FontItem defaultFont = getFontItemArial();
		updateSelectFontWheelView(mFonts);
		updateSelectStyleWheelView(defaultFont);

		// set font name & style
		if (TextDrawable.isOldText) {
			mTextDrawable.setFontName(mTextDrawable.getFontName());
		} else {
			mTextDrawable.setFontName(defaultFont.getName());
		}
		String fontName = mTextDrawable.getFontName();
		String fontStyle = mTextDrawable.getFontStyle();
		int newFontIndex = 0;
		int newStyleIndex = -1;
		for (int i = 0; i < mFonts.size(); i++) {
			if (mFonts.get(i).getName().equals(fontName)) {
				newFontIndex = i;
				for (int j = 0; j < mFonts.get(newFontIndex).getStyles()
						.size(); j++) {
					if (mFonts.get(newFontIndex).getStyles().get(j).getName()
							.equals(fontStyle)) {
						newStyleIndex = j;
						break;
					}
				}
				if (newStyleIndex >= 0) {
					break;
				}
			}
		}
		ALog.e("initChangeFontListView", "font name :" + fontName + " Style:"
				+ fontStyle + " StyleIndex:" + newStyleIndex);
		if (newStyleIndex < 0) {
			newStyleIndex = 0;
		}
		CustomWheelView wvFonts = (CustomWheelView) view
				.findViewById(R.id.wvChangeFont);
		CustomWheelView wvStyles = (CustomWheelView) view
				.findViewById(R.id.wvChangeFontStyle);
		wvFonts.setCurrentItem(newFontIndex);
		wvStyles.setCurrentItem(newStyleIndex);
		// The style wheel was filled with the default font's styles. When the style index is 0, it
		// is refilled from the chosen font.
		if (newStyleIndex == 0) {
			updateSelectStyleWheelView(mFonts.get(newFontIndex));
		}

	}

	/**
	 * Colours come from the color_list array resource. The page that opens as selected holds the
	 * old text's colour, or black for new text.
	 */
	private void initColorPager() {
		String[] colorArray = mContext.getResources().getStringArray(
				R.array.color_list);
		List<String> colorList = Arrays.asList(colorArray);
		ColorSlidePagerAdapter colorAdapter;
		if (TextDrawable.isOldText) {
			colorAdapter = new ColorSlidePagerAdapter(
					getChildFragmentManager(), 
					colorList, 
					mTextDrawable.getTextColor());
		} else {
			colorAdapter = new ColorSlidePagerAdapter(
					getChildFragmentManager(), 
					colorList, 
					Color.BLACK);
		}
		mColorPager.setAdapter(colorAdapter);
				
		CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		indicator.invalidate();
		// The indicator tracks the pager and starts at page 0.
		indicator.setViewPager(mColorPager, 0);
		indicator.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
			
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	/**
	 * Requires a non-empty font list, because get(0) is the fallback. It returns the first font
	 * named DEFAULT_FONT_NAME.
	 */
	private FontItem getFontItemArial() {
		FontItem arialFont = mFonts.get(0);
		for (int i = 0; i < mFonts.size(); i++) {
			if (mFonts.get(i).getName().equals(DEFAULT_FONT_NAME)) {
				arialFont = mFonts.get(i);
				break;
			}
		}
		return arialFont;
	}

	/**
	 * Shows the colour list in pages of 15 swatches. Each page is created through
	 * ColorSlidePageFragment.create with the page number, the full list, the keyboard height and
	 * the current colour.
	 */
	private class ColorSlidePagerAdapter extends FragmentStatePagerAdapter {
		private List<String> colors;
		private int currentColor;
		
		public ColorSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		public ColorSlidePagerAdapter(FragmentManager fm, List<String> colorList, int currentColor) {
			super(fm);
			this.colors = colorList;
			this.currentColor = currentColor;
			getItem(0);
		}
		
		@Override
		public Fragment getItem(int position) {
			// Alpha is dropped and the RGB part is formatted as six hex digits. Example:
			// 0xFF12AB34 becomes "#12AB34".
			String hexColor = String.format("#%06X", (0xFFFFFF & currentColor));
			
			return ColorSlidePageFragment.create(position, colors, mKeyboardHeight, hexColor);
		}
		
		@Override
		public int getCount() {
			// Ceiling division by 15. Example: 31 colours give (31 + 14) / 15 = 3 pages, and an
			// empty list gives 0.
			int round = ((colors.size() + 14) / 15);
			return round;
		}
	}

	/**
	 * Reads the platform's status_bar_height dimension. Returns 0 when the resource is not found.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = mContext.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = mContext.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Choosing a font on the wheel rebuilds the style wheel for that font and applies its first
	 * style to the input field.
	 */
	private void updateSelectFontWheelView(final ArrayList<FontItem> fonts) {
		CustomWheelView wvFonts = (CustomWheelView) view
				.findViewById(R.id.wvChangeFont);

		int size = fonts.size();

		String[] fontList = new String[size];
		for (int i = 0; i < size; i++) {
			fontList[i] = fonts.get(i).getName();
		}
		final FontItem[] items = new FontItem[size];
		for (int i = 0; i < size; i++) {
			items[i] = fonts.get(i);
		}
		FontSelectAdapter fontAdapter = new FontSelectAdapter(
				this.mContext, items);
		wvFonts.setViewAdapter(fontAdapter);
		wvFonts.setCallback(new CustomWheelViewCallback() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateSelectStyleWheelView(fonts.get(newValue));
				updateInputArea(fonts.get(newValue), 0);
			}
		});
	}

	/**
	 * Replaces the style wheel's adapter and resets it to item 0. Choosing a style applies that
	 * style of this font to the input field.
	 */
	private void updateSelectStyleWheelView(final FontItem fontItem) {
		CustomWheelView wvStyles = (CustomWheelView) view
				.findViewById(R.id.wvChangeFontStyle);

		ArrayList<StyleItem> styles = fontItem.getStyles();
		int size = styles.size();

		String[] styleList = new String[size];
		for (int i = 0; i < size; i++) {
			styleList[i] = styles.get(i).getName();
		}
		final StyleItem[] items = new StyleItem[size];
		for (int i = 0; i < size; i++) {
			items[i] = styles.get(i);
		}
		ALog.e("updateSelectStyleWheelView", "styleList:" + size + " item:"
				+ items.length);
		StyleSelectAdapter styleAdapter = new StyleSelectAdapter(
				this.mContext, items);
		wvStyles.setViewAdapter(styleAdapter);
		wvStyles.setCallback(new CustomWheelViewCallback() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateInputArea(fontItem, newValue);
			}
		});
		wvStyles.setCurrentItem(0);
	}

	/**
	 * styleIndex must be a valid index into the font's styles, or get throws.
	 */
	private void updateInputArea(FontItem fontItem, int styleIndex) {
		sEtInputText.setTypeface(fontItem.getStyles().get(styleIndex).getTf());
	}

	private void updateInputArea(Typeface typeFace) {
		sEtInputText.setTypeface(typeFace);
	}

	/**
	 * Expects each child of the colour area to be a LinearLayout whose children are all
	 * ImageButtons. Every button shares a single ButtonColorOnClickListener.
	 */
	private void registOnClickListenerForColorsButton() {
		for (int i = 0; i < mLlChangeColorArea.getChildCount(); i++) {
			LinearLayout llList = (LinearLayout) mLlChangeColorArea
					.getChildAt(i);
			for (int j = 0; j < llList.getChildCount(); j++) {
				ImageButton ibtnColor = (ImageButton) llList.getChildAt(j);
				if (mButtonColorOnClickListener == null) {
					mButtonColorOnClickListener = new ButtonColorOnClickListener();
				}
				ibtnColor.setOnClickListener(mButtonColorOnClickListener);
			}
		}
	}

	/**
	 * Runs only while mKeyboardHeight is 0. The height is the window height minus the root height
	 * while the keyboard is open, never less than keyboard_min_height. A saved root height is used
	 * instead when it differs from the current one. Example: window 1800, root 1000 and minimum
	 * 600 give 800. The keyboard placeholder, colour area and font list are all set to that
	 * height.
	 */
	private void setLayoutsHeight() {
		if (mKeyboardHeight == 0) {
			int keyboardMinHeight = mContext.getResources().getDimensionPixelSize(R.dimen.keyboard_min_height);
			// get keyboard height
			if (mPreviousHeight_mRlRoot != 0) {
				if (mPreviousHeight_mRlRoot != mRlRoot.getHeight()) {
					mKeyboardHeight = Math.max(keyboardMinHeight, mPreviousWindowHeight - mPreviousHeight_mRlRoot);
				} else {
					mKeyboardHeight = Math.max(keyboardMinHeight, mPreviousWindowHeight - mRlRoot.getHeight());
				}
			} else {
				mKeyboardHeight = Math.max(keyboardMinHeight, mPreviousWindowHeight - mRlRoot.getHeight());
			}
			
			ALog.e("AddTextDialog", "KeyboardMinHeight: " + keyboardMinHeight + 
					"KeyboardHeight:" + mKeyboardHeight);
			ALog.e("AddTextDialog", "mPreviousWindowHeight: "
					+ mPreviousWindowHeight + "Root height"
					+ mRlRoot.getHeight() + " mPreviousHeight_mRlRoot = "
					+ mPreviousHeight_mRlRoot);

			// set height for layouts
			FrameLayout.LayoutParams lpChangeColorArea = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, mKeyboardHeight);
			mLlChangeColorArea.setLayoutParams(lpChangeColorArea);

			FrameLayout.LayoutParams lpChangeFontArea = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, mKeyboardHeight);
			mLvFontStyle.setLayoutParams(lpChangeFontArea);

			FrameLayout.LayoutParams lpKeyboardArea = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, mKeyboardHeight);
			mLlKeyboardArea.setLayoutParams(lpKeyboardArea);

			// Set soft input mode
			if (getDialog() != null) {
				getDialog().getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
								| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}
		}
	}

	private void registOnClickListener() {

		Button btnShowKeyboard = (Button) view
				.findViewById(R.id.btnShowKeyboard);
		Button btnChangeColor = (Button) view.findViewById(R.id.btnChangeColor);
		Button btnChangeFont = (Button) view.findViewById(R.id.btnChangeFont);
		Button btnDone = (Button) view.findViewById(R.id.btnDone);

		btnShowKeyboard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBtnShowKeyboardClick(v);
			}
		});

		btnChangeColor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBtnChangeColorClick(v);
			}
		});

		btnChangeFont.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBtnChangeFontClick(v);
			}
		});

		btnDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBtnDoneClick(v);
			}
		});
	}

	/**
	 * Blocks the layout listener for one second, so the layout passes caused by the keyboard
	 * opening cannot dismiss the dialog.
	 */
	public void showSoftKeyboard() {
		ALog.i("AddTextDialog", "showSoftKeyboard");
		mIgnoreFlag = true;
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(sEtInputText, 0);
		mIsShowingKeyboard = true;
		new Handler().postDelayed(ignoreFlagMethod, 1000);
	}

	/**
	 * Switches the window to pan mode before hiding, then marks the keyboard as hidden.
	 */
	private void hideSoftKeyboard() {
		ALog.i("AddTextDialog", "hideSoftKeyboard");
		if (getDialog() != null) {
			getDialog().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}

		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(sEtInputText.getWindowToken(), 0);
		mIsShowingKeyboard = false;
	}

	/**
	 * A BitmapDrawable yields its own bitmap. Any other drawable is drawn into a new ARGB bitmap
	 * at its intrinsic size, using 50 px for any side that is unknown or zero.
	 */
	public Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;

		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();
			// Drawables without an intrinsic size are drawn at 50x50
			if (width <= 0) {
				width = 50;
			}
			if (height <= 0) {
				height = 50;
			}

			bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		return bitmap;
	}

	/**
	 * mCurrentSelected must already be set, because switching on null throws. Each caller assigns
	 * it first. The active tab gets the highlight background and black text, the others get no
	 * background and white text.
	 */
	private void updateUIOfSegmentButton() {
		Button btnShowKeyboard = (Button) view
				.findViewById(R.id.btnShowKeyboard);
		Button btnChangeColor = (Button) view.findViewById(R.id.btnChangeColor);
		Button btnChangeFont = (Button) view.findViewById(R.id.btnChangeFont);

		switch (mCurrentSelected) {
		case TEXT:

			btnShowKeyboard.setBackgroundResource(R.drawable.edit_font_tab_select);
			btnChangeColor.setBackgroundResource(0);
			btnChangeFont.setBackgroundResource(0);

			btnShowKeyboard.setTextColor(Color.BLACK);
			btnChangeColor.setTextColor(Color.WHITE);
			btnChangeFont.setTextColor(Color.WHITE);

			break;
		case COLOR:

			btnShowKeyboard.setBackgroundResource(0);
			btnChangeColor.setBackgroundResource(R.drawable.edit_font_tab_select);
			btnChangeFont.setBackgroundResource(0);

			btnShowKeyboard.setTextColor(Color.WHITE);
			btnChangeColor.setTextColor(Color.BLACK);
			btnChangeFont.setTextColor(Color.WHITE);

			break;
		case FONT:

			btnShowKeyboard.setBackgroundResource(0);
			btnChangeColor.setBackgroundResource(0);
			btnChangeFont.setBackgroundResource(R.drawable.edit_font_tab_select);

			btnShowKeyboard.setTextColor(Color.WHITE);
			btnChangeColor.setTextColor(Color.WHITE);
			btnChangeFont.setTextColor(Color.BLACK);

			break;
		default:
			break;
		}
	}

	/**
	 * Applies the colour to both text and hint, so the placeholder previews the colour too. On
	 * Done, the current text colour is what gets saved.
	 */
	public static void setTextColor(int color) {
		sEtInputText.setTextColor(color);
		sEtInputText.setHintTextColor(color);
	}

	/**
	 * Focus is requested on every call. The panels switch and the keyboard shows only when TEXT is
	 * not already active, so a repeat tap does not re-trigger showSoftKeyboard.
	 */
	private void onBtnShowKeyboardClick(View view) {
		ALog.d("AddTextDialog", "onBtnShowKeyboardClick");
		sEtInputText.setFocusableInTouchMode(true);
		sEtInputText.setFocusable(true);
		sEtInputText.requestFocus();
		if (mCurrentSelected != SegmentButton.TEXT) {
			mCurrentSelected = SegmentButton.TEXT;
			updateUIOfSegmentButton();
			mLlKeyboardArea.setVisibility(View.VISIBLE);
			mLlChangeColorArea.setVisibility(View.GONE);
			mLlChangeFontArea.setVisibility(View.GONE);
			mLvFontStyle.setVisibility(View.GONE);
			showSoftKeyboard();
		}
	}

	private void onBtnChangeColorClick(View view) {
		ALog.d("AddTextDialog", "onBtnChangeColorClick");
		hideSoftKeyboard();
		sEtInputText.setFocusable(false);
		sEtInputText.setFocusableInTouchMode(false);
		mCurrentSelected = SegmentButton.COLOR;
		updateUIOfSegmentButton();
		// Measures the keyboard, if not yet done, before its area is hidden. The colour panel then
		// takes the same height.
		if (mKeyboardHeight == 0) {
			setLayoutsHeight();
		}
		mLlKeyboardArea.setVisibility(View.GONE);
		mLlChangeColorArea.setVisibility(View.VISIBLE);
		mLlChangeFontArea.setVisibility(View.GONE);
		mLvFontStyle.setVisibility(View.GONE);

	}

	private void onBtnChangeFontClick(View view) {
		ALog.d("AddTextDialog", "onBtnChangeFontClick");
		hideSoftKeyboard();
		sEtInputText.setFocusable(false);
		sEtInputText.setFocusableInTouchMode(false);

		mCurrentSelected = SegmentButton.FONT;
		updateUIOfSegmentButton();
		// Measures the keyboard, if not yet done, before its area is hidden. The font list then
		// takes the same height.
		if (mKeyboardHeight == 0) {
			setLayoutsHeight();
		}
		mLlKeyboardArea.setVisibility(View.GONE);
		mLlChangeColorArea.setVisibility(View.GONE);
		mLvFontStyle.setVisibility(View.VISIBLE);

	}

	/**
	 * With empty text it only dismisses. Text containing line breaks is saved only if some line
	 * has a character other than a space; for example "  \n " saves nothing. Text without breaks
	 * is saved as is, even if it is only spaces. The dialog is dismissed in every case.
	 */
	private void onBtnDoneClick(View view) {
		if (sEtInputText.length() > 0) {
			ALog.d("AddTextDialog", "onBtnDoneClick");

			String text = sEtInputText.getText().toString();
			ALog.e("", "text: " + text);
			Boolean notNull =true;
			
			if(text.indexOf("\r\n")>-1||text.indexOf("\r")>-1||text.indexOf("\n")>-1){
				notNull=false;
				String[] texts= text.split("\r\n|\r|\n");
				for(String s: texts){
					if(s.replace(" ", "").length()>0){
						notNull=true;
					}
				}
			}
			
			
			if(notNull){
			int textColor = sEtInputText.getCurrentTextColor();
			// The typeface is read from the field itself. The font and style names below come from
			// the checked list row, and a checked position of 0 or less maps to the first entry.
			Typeface fontTf = sEtInputText.getTypeface();

			FontStyle selectedFS;
			if (mLvFontStyle.getCheckedItemPosition() > 0) {
				selectedFS = mFontStyles.get(mLvFontStyle.getCheckedItemPosition() - 1);
			} else {
				selectedFS = mFontStyles.get(0);
			}
			FontItem fontItem = selectedFS.getFont();
			StyleItem styleItem = selectedFS.getStyle();

			mTextDrawable.setText(text);
			mTextDrawable.setTextColor(textColor);
			mTextDrawable.setFontTf(fontTf);
			mTextDrawable.setFontName(fontItem.getName());
			mTextDrawable.setFontStyle(styleItem.getName());
		  
			if (mCallback != null) {
				// The host receives the updated drawable and the chosen font's product identifier,
				// which is null for fonts built without one.
				mCallback.onFinished(mTextDrawable, fontItem.getProductIdentifier());
	  		}
			}
		}
		try {
			dismiss();
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
	}

	/**
	 * Takes the swatch's colour from the centre pixel of its image. Example: a 50x50 bitmap is
	 * sampled at (25, 25).
	 */
	private class ButtonColorOnClickListener implements OnClickListener {

		@SuppressLint("NewApi")
		@Override
		public void onClick(View view) {
			ImageButton ibtnColor = (ImageButton) view;
			Bitmap bmp = drawableToBitmap(ibtnColor.getDrawable());
			int color = bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
			ALog.d("AddTextDialog", "Color: " + color);
			setTextColor(color);
		}
	}

	public static interface OnFinishCallback {
		void onFinished(TextDrawable textDrawable, String productIdentifier);
	}

	/**
	 * False before the dialog exists or after it is gone.
	 */
	public boolean isShowing() {
		if (getDialog() != null) {
			return getDialog().isShowing();
		}
		return false;
	}

	/**
	 * A font name with its styles and an optional product identifier. The list passed in is stored
	 * and returned as the same object, so changes to it are seen here.
	 */
	public static class FontItem {
		private String mName;
		private ArrayList<StyleItem> mStyles;
		private String productIdentifier;

		public FontItem(String name) {
			this.mName = name;
			this.mStyles = new ArrayList<AddTextDialogFragment.StyleItem>();
		}

		public FontItem(String name, ArrayList<StyleItem> styles) {
			this.mName = name;
			this.mStyles = styles;
		}
		
		public FontItem(String name, ArrayList<StyleItem> styles, String productIdentifier) {
			this.mName = name;
			this.mStyles = styles;
			this.productIdentifier = productIdentifier;
		}

		public String getName() {
			return mName;
		}

		public void setName(String name) {
			this.mName = name;
		}

		public ArrayList<StyleItem> getStyles() {
			return mStyles;
		}

		public void setStyles(ArrayList<StyleItem> styles) {
			this.mStyles = styles;
		}

		public void addStyle(StyleItem styleItem) {
			this.mStyles.add(styleItem);
		}

		public String getProductIdentifier() {
			return productIdentifier;
		}

		public void setProductIdentifier(String productIdentifier) {
			this.productIdentifier = productIdentifier;
		}
	}

	public static class StyleItem {
		private String mName;
		private String mRes;
		private Typeface mTf;

		/**
		 * Tries res as an asset path first, then as a file path. If both fail, the typeface stays
		 * null.
		 */
		public StyleItem(Context context, String name, String res) {
			this.mName = name;
			this.mRes = res;
			try {
				this.mTf = Typeface.createFromAsset(context.getAssets(), res);
			} catch (Exception e) {
				try {
					this.mTf = Typeface.createFromFile(res);
				} catch (Exception e2) {
					e2.printStackTrace();
				} 
			    ALog.e("StyleItem", "StyleItem - get font style from sdcard");
			}
		}

		public String getName() {
			return mName;
		}

		public void setName(String name) {
			this.mName = name;
		}

		public String getRes() {
			return mRes;
		}

		public void setRes(String res) {
			this.mRes = res;
		}

		public Typeface getTf() {
			return mTf;
		}

		public void setTf(Typeface tf) {
			this.mTf = tf;
		}
	}

	public static class FontStyle {

		private FontItem font;
		private StyleItem style;

		public FontStyle(FontItem font, StyleItem style) {
			this.font = font;
			this.style = style;
		}

		public FontItem getFont() {
			return font;
		}

		public void setFont(FontItem font) {
			this.font = font;
		}

		public StyleItem getStyle() {
			return style;
		}

		public void setStyle(StyleItem style) {
			this.style = style;
		}

		/**
		 * Display name used for list rows and preselection. It is the font name alone for the "-"
		 * style, otherwise the font name, a space and the style name.
		 */
		public String getName() {
			return style.getName().equals(DEFAULT_FONT_STYLE) ? font.getName() : font.getName() + " " + style.getName();
		}
	}

}
