package com.obnorix.ui.newphotos;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.view.PhotoView;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.db.table.TablePrintHistoryData;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.newphotos.newUI.ScreenSlidePageFragment;
import com.obnorix.ui.print.PrintCombiniActivity;
import com.obnorix.utils.EncodeImageUtil;
import com.obnorix.utils.SessionData;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {

    private PhotoView photoView;
    private boolean mIsClickDonePrint;
    private boolean mFromPrintCombini;
    private int mPrintType;
    private int divideNum;
    private ArrayList<Integer> divideNumArr;

    /**
     * Renders the edited photo at the size the selected print type needs and encodes it. When
     * opened from the print flow, it also stores the result as print history. The draft is then
     * removed.
     */
    private class SavePrintPhotoTempToDatabase extends AsyncTask<Void, Integer, Void> {
        private static final float COMBINI_WIDTH = 1076.0F;
        private static final float COMBINI_HEIGHT = 1525.0F;
        private static final float NYC_WIDTH = 1228.0F;
        private static final float NYC_HEIGHT = 1748.0F;
        private static final float BROTHER_HAGAKI_WIDTH = 1252.0F;
        private static final float BROTHER_HAGAKI_HEIGHT = 1819.0F;
        private static final float BROTHER_LPAN_WIDTH = 1121.0F;
        private static final float BROTHER_LPAN_HEIGHT = 1571.0F;
        private static final float SEAL_WIDTH = 1205.0F;
        private static final float SEAL_HEIGHT = 1772.0F;
        private int printHisDataId;
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(NewEditPhotoActivity.this);
            dialog.setMessage(getResources().getString(R.string.saving));
            // Not cancelable, so the user cannot dismiss it while the save is still running in the
            // background.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            byte[] previewBytes;
            Bitmap bmp = getBitmapScreen();

            // Fall back to the view's drawing cache
            if (bmp == null) {
                photoView.setDrawingCacheEnabled(true);
                bmp = photoView.getDrawingCache();
                photoView.setDrawingCacheEnabled(false);
            }

            if (mPrintType == 15) { //combi
                float scale = (float) COMBINI_HEIGHT / bmp.getHeight();
                ALog.e("NewPhotoScreenActivity", "print scale:" + scale + " || " + (float) 1113 / bmp.getWidth());
                // This centres a crop that is COMBINI_WIDTH / scale source pixels wide, so after
                // scaling it becomes about 1076 x 1525. For example, with a 1000 x 1000 capture,
                // scale = 1.525, crop width ≈ 705 and offset = 147. The crop only fits when the
                // source is at least that wide relative to its height.
                int offsetXDistance = (int) ((bmp.getWidth() - COMBINI_WIDTH / scale) / 2);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                Bitmap resizedBitmap = Bitmap.createBitmap(bmp, offsetXDistance, 0, (int) (COMBINI_WIDTH / scale), bmp.getHeight(), matrix, true);

                previewBytes = EncodeImageUtil.encodeBitmapPrint(resizedBitmap);

            } else if (mPrintType == 19) {
                float scale = (float) NYC_HEIGHT / bmp.getHeight();
                ALog.e("NewPhotoScreenActivity", "print scale:" + scale + " || " + (float) 1228 / bmp.getWidth());
                int offsetXDistance = (int) ((bmp.getWidth() - NYC_WIDTH / scale) / 2);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                Bitmap resizedBitmap = Bitmap.createBitmap(bmp, offsetXDistance, 0, (int) (NYC_WIDTH / scale), bmp.getHeight(), matrix, true);
                ALog.i("NewPhotoScreenActivity", "nyc bitmap:" + resizedBitmap.getWidth());
                previewBytes = EncodeImageUtil.encodeBitmapPrint(resizedBitmap);
            } else if (mPrintType == 12) {
                //brother L-pan: width=1121 height=1571
                float scale = (float) BROTHER_LPAN_HEIGHT / bmp.getHeight();
                ALog.e("NewPhotoScreenActivity", "print scale:" + scale + " || " + (float) 1121 / bmp.getWidth());
                int offsetXDistance = (int) ((bmp.getWidth() - BROTHER_LPAN_WIDTH / scale) / 2);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                Bitmap resizedBitmap = Bitmap.createBitmap(bmp, offsetXDistance, 0, (int) (BROTHER_LPAN_WIDTH / scale), bmp.getHeight(), matrix, true);
                ALog.i("NewPhotoScreenActivity", "BROTHER_LPAN_WIDTH bitmap:" + resizedBitmap.getWidth());
                previewBytes = EncodeImageUtil.encodeBitmapPrint(resizedBitmap);
            } else if (mPrintType == 17) {
                //brother HAGAKI: width=1252 height=1819
                float scale = (float) BROTHER_HAGAKI_HEIGHT / bmp.getHeight();
                ALog.e("NewPhotoScreenActivity", "print scale:" + scale + " || " + (float) 1252 / bmp.getWidth());
                int offsetXDistance = (int) ((bmp.getWidth() - BROTHER_HAGAKI_WIDTH / scale) / 2);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                Bitmap resizedBitmap = Bitmap.createBitmap(bmp, offsetXDistance, 0, (int) (BROTHER_HAGAKI_WIDTH / scale), bmp.getHeight(), matrix, true);
                ALog.i("NewPhotoScreenActivity", "BROTHER_HAGAKI_WIDTH bitmap:" + resizedBitmap.getWidth());
                previewBytes = EncodeImageUtil.encodeBitmapPrint(resizedBitmap);
            } else if (mPrintType == 16) {
                //Seal: WIDTH = 1205 HEIGHT = 1772
                int offsetYDistance = (int) (bmp.getHeight() * 0.020547945F);
                float scale = (float) SEAL_HEIGHT / (bmp.getHeight() - (offsetYDistance * 2));
                int offsetXDistance = (int) ((bmp.getWidth() - SEAL_WIDTH / scale) / 2);
                ALog.e("NewPhotoScreenActivity", "print scale:" + scale + " || " + (float) 1205 / bmp.getWidth() + "\nOffsetX-Y:" + offsetXDistance + " - " + offsetYDistance);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);

                int NEW_WIDTH = (int) SEAL_WIDTH;
                int NEW_HEIGHT = (int) SEAL_HEIGHT;
                Bitmap tempBMP = Bitmap.createBitmap(bmp, offsetXDistance, offsetYDistance, (int) (SEAL_WIDTH / scale), (int) (SEAL_HEIGHT / scale));
                // Truncating SEAL_WIDTH / scale and SEAL_HEIGHT / scale can leave the crop a pixel
                // short, so the result is forced to exactly 1205 x 1772.
                tempBMP = Bitmap.createScaledBitmap(tempBMP, NEW_WIDTH, NEW_HEIGHT, false);
                ALog.i("NewPhotoScreenActivity", "NEW_WIDTH bitmap:" + tempBMP.getWidth() + "NEW_HEIGHT bitmap:" + tempBMP.getHeight());
                previewBytes = EncodeImageUtil.encodeBitmapPrint(tempBMP);
            } else if (mPrintType == 18) { //Print Musubi
                int W = 744;
                int H = 1144;
                // This value is height / width. If it is below H / W, the capture is relatively
                // wider than 744 x 1144, so the height is fitted and the sides are cropped.
                // Otherwise the width is fitted and the top and bottom are cropped. For example,
                // 1080 x 1080 scales to 1144 x 1144, and 200 px is dropped from each side.
                float bmpRatioWH = (float) bmp.getHeight() / bmp.getWidth();
                if (bmpRatioWH < (float) H / W) {
                    // fix chieu cao
                    int newHeight = H;
                    float ratioScale = (float) newHeight / bmp.getHeight();
                    int newWidth = (int) (bmp.getWidth() * ratioScale);
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);
                    int distance = (newWidth - W) / 2;

                    bmp = Bitmap.createBitmap(resizedBitmap, distance, 0, W, H);
                    ALog.i("NewPhotoScreenActivity", "Musubi size :" + bmp.getWidth() + " - " + bmp.getHeight());
                } else {
                    // fix chieu ngang
                    int newWidth = W;
                    float ratioScale = (float) newWidth / bmp.getWidth();
                    int newHeight = (int) (bmp.getHeight() * ratioScale);
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);
                    int distance = (newHeight - H) / 2;

                    bmp = Bitmap.createBitmap(resizedBitmap, 0, distance, W, H);
                }

                SharedPreferences prefs = getSharedPreferences("obnorix prefs", Context.MODE_PRIVATE);
                int markRes = prefs.getInt("musubi_mark_res", 0);
                Bitmap markBM = BitmapFactory.decodeResource(NewEditPhotoActivity.this.getResources(), markRes);

                // Canvas needs a mutable bitmap, so the cropped image is first copied into a new
                // ARGB_8888 bitmap before the mark is drawn on it.
                Bitmap composedBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(composedBitmap);
                Paint paint = new Paint();
                c.drawBitmap(bmp, 0, 0, paint);

                //draw mark
                float bitmapRatioWH2 = (float) markBM.getWidth() / markBM.getHeight();

                float ratioMark2Width = 0.17777778F;
                // The mark is 744 * 0.17777778 ≈ 132 px wide, and its height keeps the mark's own
                // aspect ratio.
                int MARK_WIDTH = (int) (W * ratioMark2Width);
                int MARK_HEIGHT = (int) (MARK_WIDTH / bitmapRatioWH2);

                // The same 58 px is used as the left margin and the bottom margin. Despite its
                // name, the mark sits at the bottom left.
                int xRightMargin = 58;

                int xLeft = xRightMargin;
                int yTop = H - MARK_HEIGHT - xRightMargin;
                int xRight = xLeft + MARK_WIDTH;
                int yBottom = H - xRightMargin;


                Rect src = new Rect(0, 0, markBM.getWidth(), markBM.getHeight());
                Rect dst = new Rect(xLeft, yTop, xRight, yBottom); //draw mark on bottom left, margin 58px

                paint = new Paint();
                c.drawBitmap(markBM, src, dst, paint);

                previewBytes = EncodeImageUtil.encodeBitmapPrint(composedBitmap);

            } else {
                previewBytes = EncodeImageUtil.encodeBitmapPrint(bmp);
            }
            // A history row is only written in the print flow. Otherwise printHisDataId stays 0,
            // but it is also only read under this same condition.
            if (mFromPrintCombini) {
                TablePrintHistoryData printData = new TablePrintHistoryData();
                printData.setPreviewBytes(previewBytes);
                printHisDataId = (int) TablePrintHistoryData
                        .insertPrintHistoryData(SessionData.getWriteableDb(),
                                printData);
            }
            // Runs for every print type, after the image has been encoded.
            deleteDraft();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissing can throw if the dialog's window is already gone, so this is caught to
            // let navigation still continue.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
            SessionData.IS_EDIT_PHOTO = false;
            if (mFromPrintCombini && mIsClickDonePrint) {
                // The current photo's divide number is appended before the list is passed on.
                divideNumArr.add(divideNum);
                Intent intent = new Intent(NewEditPhotoActivity.this,
                        PrintCombiniActivity.class);
                intent.putExtra("photo_id", printHisDataId);
                intent.putExtra("divide_num", divideNum);
                ALog.e("TAG", "DiviceNum = " + divideNum);
                intent.putIntegerArrayListExtra("list_divide", divideNumArr);
                ALog.e("TAG", "ListDiviceNum = " + divideNumArr.toString());
                intent.putIntegerArrayListExtra("list_photo_id", getIntent()
                        .getIntegerArrayListExtra("list_photo_id"));

                // The front resource list is only forwarded for print type 18, the same type that
                // draws the mark.
                if (mPrintType == 18) {
                    intent.putIntegerArrayListExtra("list_front_res", getIntent()
                            .getIntegerArrayListExtra("list_front_res"));
                }
                // CLEAR_TOP returns to an existing PrintCombiniActivity instead of stacking a new
                // one. This screen then finishes.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }

    }

    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        private ArrayList<TableItemProduct> products;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public ScreenSlidePagerAdapter(FragmentManager fm, ArrayList<TableItemProduct> itemProductList) {
            super(fm);
            products = itemProductList;
            ALog.e("ScreenSlidePagerAdapter", "size :" + products.size());
            this.getItem(0);
        }

        @Override
        public Fragment getItem(int position) {
            return ScreenSlidePageFragment.create(position, products);
        }

        @Override
        public int getCount() {
            // Rounds up to whole pages: backgrounds show 4 per page and other products show 8. For
            // example, 9 items give 3 pages or 2 pages respectively.
            return SessionData.PRODUCT_TYPE == "background" ? (products.size() + 3) / 4 : (products.size() + 7) / 8;
        }
    }
}
