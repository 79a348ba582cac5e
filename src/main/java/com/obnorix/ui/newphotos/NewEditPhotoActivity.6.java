package com.obnorix.ui.newphotos;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.view.PhotoView;
import com.obnorix.db.table.TableDraftFile;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.http.HttpUtils;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.buyproduct.activities.FeaturedActivity;
import com.obnorix.ui.buyproduct.web.WebStoreActivity;
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment;
import com.obnorix.ui.newphotos.newUI.CirclePageIndicator;
import com.obnorix.ui.newphotos.newUI.ScreenSlidePageFragment;
import com.obnorix.utils.BitmapUtil;
import com.obnorix.utils.DecodeImageUtil;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.NewXmlReader;
import com.obnorix.utils.ParcelableBundleArrayList;
import com.obnorix.utils.SessionData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.lorlatix.multitouch.controller.ImageEntity;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {


	
	private ViewPager mBackgroundPager;
	private PhotoView photoView;

	private String mBackgroundPath;
	private String[] mBackgroundFileName;
	private String mBackgroundName;
	public Boolean isNewBackground = false;
	private Drawable mBackgroundDrawable;
	private String mBackgroundProductIdentifier;

	private FrameLayout  mFlPager;
	private AsyncTask<Void, Void, Void> mLoadBackgroundCategoryAsync;
	private AsyncTask<Void, Void, Void> mLoadItemCategoryAsync;
	
	private int mBackgroundCategoryID;
	private RelativeLayout mRlBackgroundPager;
	
	// For donwloaded background
	private ArrayList<TableItemCategory> mBackgroundCategoryList;
	private ArrayList<TableItemCategory> mFontCategoryList;
	
	private int mDraftUsedId;
	public boolean mHasNotLoadedDraft;
	
	private ArrayList<String> mListProductUsed;
	private ArrayList<Integer> mListProducrUsedCount;
	private boolean mFirstItemClick;
	private int mCurrentItemCategoryIndex;
	private boolean mIsShowAllBackground;
	
	private ArrayList<AddTextDialogFragment.FontItem> mFonts;
	
	// --------------------------------------------------------------
	//							New Background UI
	// --------------------------------------------------------------
		
	private void backgroundPickDialogNewUI() {
		
		mFlPager.setVisibility(View.VISIBLE);
		mFlPager.removeAllViews();
		mFlPager.addView(mRlBackgroundPager);
		mBackgroundPager.removeAllViews();
		
		ImageView ivNewBackground=(ImageView)findViewById(R.id.iv_new_background);
		// The badge follows HomeScreenActivity.sIsNewBackground, which is cleared when the store
		// is opened.
		if(HomeScreenActivity.sIsNewBackground) {
			ivNewBackground.setVisibility(View.VISIBLE);
		}
		else {
			ivNewBackground.setVisibility(View.INVISIBLE);
		}
		final CirclePageIndicator indicator=(CirclePageIndicator)mRlBackgroundPager.findViewById(R.id.indicator);
		// Set root click event
		RelativeLayout mRlRoot = (RelativeLayout)mRlBackgroundPager.findViewById(R.id.rlRootOnTop);
		mRlRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mFlPager.setVisibility(View.GONE);
			}
		});
		// not close when click on pager
		View llShowArea=mRlBackgroundPager.findViewById(R.id.llShowArea);
		// Consumes clicks so they do not reach rlRootOnTop, whose listener closes the panel.
		llShowArea.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			}
		});
		// close when click on close button
		TextView tvBackgroundClose=(TextView)mRlBackgroundPager.findViewById(R.id.tvBackgroundClose);
		tvBackgroundClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					mFlPager.setVisibility(View.GONE);
				} catch(Exception e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
		});
		
		// The click handler never produces 0, so this reset forces a reload on the first thumbnail
		// click.
		mCurrentItemCategoryIndex=0;
		
		final ViewSwitcher vsher=(ViewSwitcher)mRlBackgroundPager.findViewById(R.id.vscherBackground);
		vsher.setDisplayedChild(0);
		
		// Load
		final LinearLayout llCategory = (LinearLayout) mRlBackgroundPager.findViewById(R.id.llBackgroundCategory);
		llCategory.removeAllViews();
		int width = getResources().getDimensionPixelSize(R.dimen.item_picker_width); 
		
		// 8 dp in pixels, e.g. 16 px at density 2.0.
		int pad=(int)(8 * getResources().getDisplayMetrics().density);
		
		
		LinearLayout.LayoutParams llLps = new LinearLayout.LayoutParams(width, width);
		final ArrayList<ImageView> imv = new ArrayList<ImageView>();
		
		final TextView tvBackgroundName=(TextView)mRlBackgroundPager.findViewById(R.id.tvBackgroundName);
		// Load from downloaded background
		if (mBackgroundCategoryList == null || mBackgroundCategoryList.size()<=0) {
		} else {
			for (int i = 0; i < mBackgroundCategoryList.size(); i++) {
                final TableItemCategory category = mBackgroundCategoryList.get(i);
				// check if item category no longer used, removed from db
				if (TableItemProduct.countItemsOfCategory(SessionData.getReadableDb(), category.getId()) == 0) {
					TableItemCategory.deleteCategory(SessionData.getWriteableDb(), category.getId());
				} else {
					Bitmap bm = BitmapUtil.resizePreviewByte(TableItemCategory.getBytesOfCategoryById(SessionData.getDb(), category.getId()));
					
					// crop the preview to a square
					if(bm!=null) {
						// Crops a square from the top-left corner with side min(width, height): a
						// 120x200 preview becomes 120x120.
						if(bm.getWidth()<bm.getHeight()) {
							bm=Bitmap.createBitmap(bm, 0, 0,bm.getWidth(), bm.getWidth());
						}
						else {
							bm=Bitmap.createBitmap(bm, 0, 0,bm.getHeight(), bm.getHeight());
						}
					}
					// With no stored preview the thumbnail stays empty. The icon is fetched only
					// when mFirstItemClick is set.
					if(bm==null) {
						if(mFirstItemClick) {
							// From API 11 a plain execute() runs tasks one at a time, so the
							// thread pool lets icon loads run in parallel.
							if (android.os.Build.VERSION.SDK_INT >= 11) {
								new LoadIconOfPack(category.getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, category.getProductIdentifier());
							}
							else {
								new LoadIconOfPack(category.getId()).execute(category.getProductIdentifier());
							}
						}
					}
					
					// Usable
					ImageView imgv = new ImageView(this);
					LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(width, width);
					imgv.setPadding(pad, pad, pad, pad);
					imgv.setLayoutParams(imgLayoutParams);
					imgv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					// The shared llLps replaces the params set two lines up. Both are width by
					// width.
					imgv.setLayoutParams(llLps);
					imgv.setImageBitmap(bm);
					imv.add(imgv);
					// add index
					final int position = imv.indexOf(imgv);
					
					View.OnClickListener listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							indicator.setVisibility(View.VISIBLE);
							mBackgroundPager.setVisibility(View.VISIBLE);
							//Reset
							ScreenSlidePageFragment.sLastIvChecked=null;
							
							
							
							// Turns the list position back into a number that is never 0: with 3
							// thumbnails, positions 0, 1, 2 give 3, 2, 1. Because the index is
							// reset to 0 each time the panel opens, the first click always loads,
							// even on the preselected last category.
							int onClickedIndex = mBackgroundCategoryList.size() - position; 
							
							ALog.e("NormalCategory", "onClick at index: "+onClickedIndex);
							if (mCurrentItemCategoryIndex!=onClickedIndex) {
								ALog.e("NormalCategory", "Load normal category");
								mCurrentItemCategoryIndex = onClickedIndex;
								vsher.setDisplayedChild(0);
								
								v.setBackgroundColor(Color.parseColor("#4C4C4C"));
								for (int i = 0; i < imv.size(); i++) {
									if (i != position) {
										imv.get(i).setBackgroundColor(0);
									}
								}
								
								ALog.e("", "v.getId(): "+v.getId());
								tvBackgroundName.setText(category.getName());
								loadBackgroundCategoryAsync(new LoadBackgroundProductNew(mRlBackgroundPager, category.getId(), category.getProductIdentifier()));
							}
						}
					};
					imgv.setOnClickListener(listener);
					
					// Inserting at 0 reverses the order, so the last category in the list appears
					// leftmost.
					llCategory.addView(imgv, 0);
					
					// Only the last list entry is preselected. If that category was removed above,
					// no thumbnail is highlighted.
					if (i == mBackgroundCategoryList.size() - 1) {
						imgv.setBackgroundColor(Color.parseColor("#4C4C4C"));
						tvBackgroundName.setText(category.getName());
					}
					
				}
				HorizontalScrollView hsvBackground=(HorizontalScrollView)mRlBackgroundPager.findViewById(R.id.hsv_background);
				hsvBackground.scrollTo(0, 0);
			}
			
			// Loads the last list entry up front, matching the leftmost thumbnail.
			int index = mBackgroundCategoryList.size() - 1;
			loadBackgroundCategoryAsync(new LoadBackgroundProductNew(mRlBackgroundPager, mBackgroundCategoryList.get(index).getId(), 
						mBackgroundCategoryList.get(index).getProductIdentifier()));
		}
	}
	

	public void onBtnMoreBackgroundClick(View v) {
		if (HttpUtils.internetAvailable(this)) {
			Boolean login = false;
			AccountManager manager = AccountManager.get(this);
			Account[] accounts = manager.getAccounts();
			for (Account account : accounts) {
				// Any account of type "com.google" counts as logged in. Without one, a dialog
				// offers to open Google Play instead of the store.
				if (account.type.equals("com.google")) {
					login = true;
				}
			}	
			if(login) {
				HomeScreenActivity.sIsNewBackground=false;
				SessionData.PRODUCT_TYPE = "background";
				// The two store screens use different request codes, 1010 and 1001. On the older
				// path, sNumberBackground is saved to prefs before leaving.
				if (android.os.Build.VERSION.SDK_INT >= 14){
					Intent i=new Intent(this, WebStoreActivity.class);
					startActivityForResult(i, 1010);
				}
				else {
					         
					SharedPreferences.Editor editor=SessionData.getPrefs().edit();
					editor.putInt("number_background", HomeScreenActivity.sNumberBackground).commit();
					Intent i = new Intent(this, FeaturedActivity.class);
					startActivityForResult(i, 1001);
				}
			}
			else {
				//dialog suggest open google play
				AlertDialog.Builder helpBuilder = new AlertDialog.Builder(
						this);
				helpBuilder.setTitle(getString(R.string.error));
				helpBuilder
						.setMessage(getString(R.string.setup_ggPlay));
				helpBuilder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse(String
													.format(getResources()
															.getString(
																	R.string.app_google_play_app,
																	""))))
													);
								} catch (ActivityNotFoundException ex) {
									// Falls back to the web link when no app handles the first
									// URI.
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse(String
													.format(getResources()
															.getString(
																	R.string.app_google_play_html,
																	""))))
													);
								}
							}
						});
				helpBuilder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				// Remember, create doesn't show the dialog

				AlertDialog helpDialog = helpBuilder.create();

				helpDialog.show();
			}
		} else {
			DialogUtil.showDialog(this, R.string.error, R.string.internet_error_message).show();
		}
		// The picker panel is closed on every branch, including errors.
		mFlPager.setVisibility(View.GONE);
	}

	public void onBtnBackgroundGalleryClick(View v) {
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Request code 1000 marks a gallery pick.
		startActivityForResult(i, 1000);
	}
	
	
	private synchronized void loadItemCategoryAsync(AsyncTask<Void, Void, Void> async) {
		// At most one item category load is active: the previous task is cancelled before the new
		// one replaces it.
		if (mLoadItemCategoryAsync != null && !mLoadItemCategoryAsync.isCancelled()) {
			mLoadItemCategoryAsync.cancel(true);
		}
		mLoadItemCategoryAsync = async;
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			mLoadItemCategoryAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mLoadItemCategoryAsync.execute();
		}
	}
	
	private void loadBackgroundCategoryAsync(AsyncTask<Void, Void, Void> async) {
		// Same single-task rule as the item loader, but this one uses the serial execute(), so on
		// API 11+ it queues behind other tasks started that way.
		if (mLoadBackgroundCategoryAsync != null && !mLoadBackgroundCategoryAsync.isCancelled()) {
			mLoadBackgroundCategoryAsync.cancel(true);
		}	
		mLoadBackgroundCategoryAsync = async;
		mLoadBackgroundCategoryAsync.execute();
	}
	
	/********
	Load Font
	********/

	private void loadFontCategory() {
		// Sets the shared product type as a side effect.
		SessionData.PRODUCT_TYPE = "font";
		mFontCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb(), "font");
		ArrayList<AddTextDialogFragment.FontItem> fontsProduct = new ArrayList<AddTextDialogFragment.FontItem>();
		if(mFontCategoryList!=null && mFontCategoryList.size()>0) {
			// Categories are visited from last to first, and each category yields at most one
			// FontItem.
			for (int i=mFontCategoryList.size() - 1; i>=0; i--) {
				AddTextDialogFragment.FontItem fontItem = null; 
                TableItemCategory category = mFontCategoryList.get(i);
                int cateId = category.getId();
				ArrayList<TableItemProduct> itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(), cateId);
				List<String> dirList = new ArrayList<String>();
				for (int j=0; j<itemProductList.size(); j++) {
					//Get dir path
					String dirFont = itemProductList.get(j).getName();
					dirList.add(dirFont);

                    ALog.e("", j + " - dirFont: " + dirFont);
				}
				// Sorting puts identical paths next to each other so the dirBefore check drops
				// duplicates.
				Collections.sort(dirList);
				
				// Get style and font
				String dirBefore = null;

				for (String dirFont : dirList) {
					// skip duplicate entries
					if (!dirFont.equals(dirBefore)) {
						File rootDir = Environment.getExternalStorageDirectory();
	                    File fontDir = new File(rootDir.toString()+"/"+"obnorix"+"/"+"papefont");
	                    String keySplit = fontDir.toString() +"/";
	                    ALog.e("keySplit", "keySplit: "+keySplit);
						// Keeps the part after "<external storage>/obnorix/papefont/", or the
						// whole name if that prefix is absent.
						String[] fontNameFull = dirFont.split(keySplit);
						String fontNameSimple;
						if (fontNameFull.length > 1) {
							fontNameSimple = fontNameFull[1];
						}
						else {
							fontNameSimple = fontNameFull[0];
						}
						// "Roboto_Bold.ttf" gives name "Roboto" and style "Bold", and "Roboto.ttf"
						// gives style "-". Only the first two parts are used, so "A_B_C.ttf" gives
						// style "B".
						String[] fontComponent = fontNameSimple.split("_");
						String fontName;
						String fontStyle;
						if (fontComponent.length >= 2) { // Has style
							fontName = fontComponent[0];
							fontStyle = fontComponent[1].split(".ttf|.TTF|.otf|.OTF")[0];
						}
						else {
							fontName = fontComponent[0].split(".ttf|.TTF|.otf|.OTF")[0];
							fontStyle = "-";
						}

                        ALog.e("", " ******* Font dir: " + dirFont + " - Font name : " + fontName + "- Font style: " + fontStyle);
						// The first file of a category builds the FontItem and later files only
						// add styles to it. A category with no products adds nothing.
						if (fontItem == null) {
							fontItem = getFontFromSdcard(fontName, fontStyle, dirFont);
						}
						else {
							fontItem.addStyle(getStyleFromSdcard(fontStyle, dirFont));
						}
						dirBefore = dirFont;
					}
				}
				// Add item at category to list;
				if (fontItem!=null) {
					fontItem.setProductIdentifier(category.getProductIdentifier());
					fontsProduct.add(fontItem);
				}
			}
		}

		try {
		   AssetManager assetManager = getAssets();
		   InputStream input;
		   input = assetManager.open("fonts/fonts.xml");
		   int size = input.available();
		   byte[] buffer = new byte[size];
		   input.read(buffer);
		   input.close();
		   String text = new String(buffer);
		   NewXmlReader xmlReader = new NewXmlReader(); 
		   Bundle bundle = xmlReader.getBundleFromXML(text);
		   Parcelable fontListParcelable = bundle.getBundle("font-list").getParcelable("font");
		   
			// The XML reader gives a single Bundle when there is one font entry and a list when
			// there are several.
			if (!(fontListParcelable instanceof Bundle)) {
				ParcelableBundleArrayList list = (ParcelableBundleArrayList) fontListParcelable;
				for (int i = 0; i < list.size(); i++) {
					fontsProduct.add(parseFontBundle(list.get(i)));
				}
			}
			else {
				Bundle fontBundle = (Bundle) fontListParcelable;
				fontsProduct.add(parseFontBundle(fontBundle));
			}
	   }
	   catch(IOException e)
	   {
           ALog.e("TAG", "ERROR = " + e.getMessage());
	   }
				
		
		// update data
		mFonts = fontsProduct;
	}
	
	public void itemProductOnClick(TableItemProduct product) {
		TableItemCategory cate=TableItemCategory.getCategoryById(SessionData.getDb(), product.getCategoryId());
		String cateProductIdentifier=cate.getProductIdentifier();
		Drawable d = null;
		try {
            d = DecodeImageUtil.decodeBlobToDrawble(TableItemProduct.getBytesOfItemById(SessionData.getDb(), product.getId()), getResources());
        } catch(Exception e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		
		if (d != null) {
			// Add on listProduct
			if (!mListProductUsed.contains(cateProductIdentifier)) {
				mListProductUsed.add(cateProductIdentifier);
				mListProducrUsedCount.add(1);
			} else {
				int index = mListProductUsed.indexOf(cateProductIdentifier);
				int count = mListProducrUsedCount.get(index);
				mListProducrUsedCount.set(index, count + 1);
			}
			
			// backgroundProductOnClick parses the id back from text after this prefix.
			String name="__ITEMDOWNLOADEDPREFIX"+product.getId();
			ALog.i("item name",name);
			photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, name);
			
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					saveImageItemDraft();
				}
			};
			// The draft is saved off the UI thread.
			Thread t = new Thread(runner);
			t.start();
		}
	}

	public void backgroundProductOnClick(int positision,TableItemProduct product) {
        // save state when change background
        photoView.pushChangeBackgroundToStack(mBackgroundDrawable);
		isNewBackground=true;
		String name=mBackgroundFileName[positision];
		// A null name clears the background to white and resets every background field.
		if(name==null) {
			isNewBackground=false;
			mBackgroundPath=null;
			mBackgroundCategoryID=-1;
			mBackgroundDrawable=null;
			mBackgroundProductIdentifier=null;
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					updateBackgroundDraft();
				}
			};
			Thread t = new Thread(runner);
			t.start();
			photoView.setBackgroundColor(Color.WHITE);
		}
		else {
			float screenW=photoView.getWidth();
			float screenH=photoView.getHeight();
			if(name.contains("__ITEMDOWNLOADEDPREFIX")) {
				mBackgroundPath=name;
				TableItemProduct itemById=TableItemProduct.getItemById(SessionData.getReadableDb(), 
						Integer.parseInt(mBackgroundPath.replace("__ITEMDOWNLOADEDPREFIX","")));
				// Cropped to the view size unless all backgrounds are shown, in which case the
				// image is decoded uncropped.
				if(!mIsShowAllBackground) {
					mBackgroundDrawable=DecodeImageUtil.decodeAndCropBackground(itemById.getItemBytes(), (int)screenW, (int)screenH, getResources());
				}
				else {
					mBackgroundDrawable=DecodeImageUtil.decodeBlobToDrawable(itemById.getItemBytes(), (int)screenW,(int) screenH, getResources());
				}
				mBackgroundCategoryID=itemById.getCategoryId();
				mBackgroundName=itemById.getName();
				try {
                    TableItemCategory cate = TableItemCategory.getCategoryById(SessionData.getReadableDb(), itemById.getCategoryId());
                    String productIdentifier = cate.getProductIdentifier();

                    ALog.e("PRODUCT IDENTIFIER", productIdentifier + "___");
                    mBackgroundProductIdentifier = productIdentifier;
                    Runnable runner = new Runnable() {
                        @Override
                        public void run() {
                            updateBackgroundDraft();
                        }
                    };
                    Thread t = new Thread(runner);
                    t.start();
                } catch(IllegalArgumentException e) {
                    ALog.i("Failure delivering result ResultInfo", "Failure delivering result ResultInfo");
				}
			}
			else {
				mBackgroundPath="background/"+name;
				AssetManager manager = getAssets();
		        InputStream is;
				try {
					is = manager.open(mBackgroundPath);
					mBackgroundDrawable=DecodeImageUtil.decodeStreamToDrawable(is, (int)screenW, (int)screenH, getResources());
					// A category id of -1 marks a background that does not come from a downloaded
					// category.
					mBackgroundCategoryID=-1;
					mBackgroundName="";
					Runnable runner = new Runnable() {
						@Override
						public void run() {
							updateBackgroundDraft();
						}
					};
					Thread t = new Thread(runner);
					t.start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(mBackgroundDrawable!=null) {
				// setBackground exists from API 16. Older versions need setBackgroundDrawable.
				if(android.os.Build.VERSION.SDK_INT >= 16) {
					photoView.setBackground(mBackgroundDrawable);
				}
				else {
					photoView.setBackgroundDrawable(mBackgroundDrawable);
				}
			}
			else {
				photoView.setBackgroundColor(Color.WHITE);
			}
		}
	}
	
	public void showBackgroundFromGallery(final String path) {
		mBackgroundPath=path;
		mBackgroundCategoryID=-1;
		mBackgroundName="";
		// The flag is cleared first so a pending draft loads only once. The draft load replaces
		// adding the background directly.
		if(mHasNotLoadedDraft) {
			mHasNotLoadedDraft=false;
			if(mDraftUsedId<0) {
				(new LoadDraftFromDatabase(true)).execute(mDraftUsedId);
				ALog.e("onActivityResult", "mRunDraft true "+mDraftUsedId);
			}
			else {
				// If no draft row exists, nothing is put on screen for this pick.
				TableDraftFile tdf=TableDraftFile.getDraftFile(SessionData.getWriteableDb());
				if(tdf!=null) {
					(new LoadDraftFromDatabase(true)).execute(tdf.getId());
					ALog.e("onActivityResult", "mRunDraft true");
				}
			}
		}
		else {
			addBackgroundToScreen();
		}
	}


}
