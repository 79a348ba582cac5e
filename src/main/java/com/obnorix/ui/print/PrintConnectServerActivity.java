/*
 * Shows a looping sprite animation while it saves a print-history row for the photo ids passed in
 * the intent, uploads their preview images, and then picks the next screen from the server's JSON
 * answer. onCreate calls loadSprite, which starts SaveHistoryData; its background step builds
 * image byte lists for the current print type and makes one HttpUtils upload, and its
 * onPostExecute branches on that same type. For type 19, a successful upload chains SendEntry,
 * which fetches a session, and then the order task, which posts a SendOrderPackage and opens a web
 * view with the returned URL. The tasks pass state through the activity's fields: mPrintType and
 * mPrintHisId are set in the background step, and the URL and MD5 fields are set by
 * responsePrintNewYear before SendEntry reads them. Each failure path deletes the new history row
 * and shows a dialog that returns to the home screen with the back stack cleared.
 */
package com.obnorix.ui.print;

import com.obnorix.http.ServerUrl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.db.table.TablePrintHistory;
import com.obnorix.db.table.TablePrintHistoryData;
import com.obnorix.http.HttpUtils;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.DecodeImageUtil;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.EncodeImageUtil;
import com.obnorix.utils.PapeUtils;
import com.obnorix.utils.SessionData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintConnectServerActivity extends BaseActivity {
	/**
	 * JSON keys read from the upload answer for print types other than 16 and 18.
	 */
	public static final String MESSAGE_KEY = "message";
	public static final String PRINT_ID_KEY = "printID";
	public static final String RESULT_CODE_KEY = "resultCode";
	/**
	 * Read from shared preferences on the background thread, then read again on the UI thread in
	 * onPostExecute and by the later tasks.
	 */
	private int mPrintType;
	/**
	 * Row id returned by the history insert; showDialogWhenRequestError deletes this row on any
	 * failure, and it stays 0 if the insert never ran.
	 */
	private int mPrintHisId;
	/**
	 * A nonzero value means the photo rows already carry divide, order and front-resource data, so
	 * they are read from the database instead of from the intent lists.
	 */
	private int mOldPrintHisId;
	private String mUrlResult;
	/**
	 * These two fields and mUrlResult are filled by responsePrintNewYear and then copied into
	 * every SendOrderPackage that SendEntry builds.
	 */
	private String mOrgMd5;
	private String mUrlThumb;
	private int mPrintNYOption;
	private ArrayList<Integer> mListPhotoId;
	/**
	 * Parallel to mListPhotoId by index: entry i belongs to the photo at index i.
	 */
	private ArrayList<Integer> listNumber;
	private ArrayList<Integer> listDivider;
	private ArrayList<Integer> mListMusubiFrontRes;

	/**
	 * Serves both as the time each sprite frame is shown and as the polling interval of
	 * checkIfAnimationDone.
	 */
	private static final int DURATION = 50;

	private ImageView mIvIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_connect_server_activity);
		mIvIndicator = (ImageView) findViewById(R.id.ivIndicator);
		mListPhotoId = getIntent().getIntegerArrayListExtra("list_photo_id");
		mOldPrintHisId = getIntent().getIntExtra("old_print_his_id", 0);
		ALog.i("", "mOldPrintHisId:" + mOldPrintHisId);
		mPrintNYOption = getIntent().getIntExtra("print_ny_option", 0);
		// The three lists may be absent from the intent; they are replaced with empty lists below
		// so the old-history branch can append to them.
		listNumber = getIntent().getIntegerArrayListExtra("list_number");
		listDivider = getIntent().getIntegerArrayListExtra("list_divide");
		mListMusubiFrontRes = getIntent().getIntegerArrayListExtra("list_front_res");

		if (listNumber == null) {
			listNumber = new ArrayList<Integer>();
		}
		if (listDivider == null) {
			listDivider = new ArrayList<Integer>();
		}
		if (mListMusubiFrontRes == null) {
			mListMusubiFrontRes = new ArrayList<Integer>();
		}
		// Starts both the indicator animation and the save-and-upload chain.
		loadSprite("");
	}

	/**
	 * Back presses are ignored, so the screen can only be left through one of the result paths.
	 */
	@Override
	public void onBackPressed() {
	}

	public void showAlertChooseEmail() {
		// The chosen address is passed to loadSprite and becomes params[0] of SaveHistoryData,
		// which only type 15 sends with its upload.
		final ArrayList<String> listEmail = PapeUtils.getListEmailInPhone(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.print_choose_email_title);
		// convert array list to array
		builder.setItems(listEmail.toArray(new String[listEmail.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ALog.i("PHOTO DIALOG", "ID: " + which);
						dialog.dismiss();
						loadSprite(listEmail.get(which));
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void loadSprite(String email) {
		Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.sprite_sheet);
		ALog.i("UpdateDatabaseActivity", "loadSprite: height-width:" + source.getHeight() + "-" + source.getWidth());
		// Frames are square, as tall as the sheet, and laid side by side; an 800x100 sheet gives 8
		// frames of 100x100. Any leftover width narrower than the height is dropped.
		final int spriteNums = source.getWidth() / source.getHeight();
		final AnimationDrawable anim = new AnimationDrawable();
		for (int i = 0; i < spriteNums; i++) {
			// Frame i is cut at x = i * height, so for a 100-pixel-high sheet the frames start at
			// x = 0, 100, 200 and so on.
			Bitmap bmp = Bitmap.createBitmap(source, i * source.getHeight(), 0, source.getHeight(), source.getHeight());
			BitmapDrawable draw = new BitmapDrawable(getResources(), bmp);
			anim.addFrame(draw, DURATION);
		}
		ALog.i("UpdateDatabaseActivity", "loadSprite:" + spriteNums);
		mIvIndicator.setImageDrawable(anim);
		// The upload starts at once, while the animation start is posted to the view's queue so it
		// runs after this call returns.
		new SaveHistoryData().execute(email);
		mIvIndicator.post(new Runnable() {
			public void run() {
				anim.start();
				checkIfAnimationDone(anim);
			}
		});
	}

	/**
	 * This polls every DURATION ms. When the last frame is current, the animation is restarted, so
	 * it loops until the screen is finishing.
	 */
	private void checkIfAnimationDone(final AnimationDrawable anim) {
		final AnimationDrawable animation = anim;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
					public void run() {
						// Ends the polling chain once the activity is finishing; otherwise each
						// pass schedules the next one.
						if (isFinishing()) {
							return;
						}
						// The current drawable is compared by identity with the last frame; when
						// they match, stop and start rewind to frame 0.
						if (animation.getCurrent() != animation.getFrame(animation.getNumberOfFrames() - 1)) {
							checkIfAnimationDone(animation);
						} else {
							animation.stop();
							animation.start();
							checkIfAnimationDone(animation);
						}
					}
				}, DURATION);
	}

	private void showDialogWhenRequestError(String message) {
		// Removes the row inserted by SaveHistoryData before any dialog is shown, so a failed
		// upload leaves no history entry.
		TablePrintHistory.deletePrintHistory(SessionData.getWriteableDb(), mPrintHisId);
		// A null message shows the fixed connection-error text; any other message is shown as the
		// server sent it.
		if (message == null) {
			DialogUtil.showDialogOkClick(this, R.string.error, R.string.internet_error_message, R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(PrintConnectServerActivity.this, HomeScreenActivity.class);
							// CLEAR_TOP removes the screens above the home screen if it is already
							// in the task.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finishWithoutAnimation();
						}
					});
		} else {
			DialogUtil.showDialogOkClick(this, R.string.error, message, R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(PrintConnectServerActivity.this, HomeScreenActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finishWithoutAnimation();
				}
			});
		}

	}

	private void deleteOldPrintHisAndUpdatePrintHisData() {
		// Delete old print history
		ALog.e("deleteOldPrint",
				"deleted: " + TablePrintHistory.deletePrintHistory(SessionData.getWriteableDb(), mOldPrintHisId));
		// Update new print history back to database
		for (Integer walletId : mListPhotoId) {
			// When the old id is 0, doInBackground already re-pointed each photo row to
			// mPrintHisId and mPrintType, so only the old-history case needs this update after the
			// upload succeeds.
			if (mOldPrintHisId > 0) {
				TablePrintHistoryData.updateHistoryIdAndType(SessionData.getWriteableDb(), walletId, mPrintHisId,
						mPrintType);
			}
		}
	}

	private void receiveOK() {
		DialogUtil.ConfirmDialogOnClickListener clickListener = new DialogUtil.ConfirmDialogOnClickListener() {
			@Override
			public void onOKButtonOnClick() {
				new SendEntry().execute();
			}

			@Override
			public void onCancelButtonOnClick() {
			}
		};
		Dialog dialog = DialogUtil.showConfirmDialog(this, "urlResult", mUrlResult, clickListener);
		dialog.show();
	}

	/**
	 * Saves the history row and uploads the images off the UI thread; params[0] is the e-mail
	 * address given to loadSprite.
	 */
	private class SaveHistoryData extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(PrintConnectServerActivity.this);
			dialog.setMessage(getResources().getString(R.string.saving));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			SQLiteDatabase db = SessionData.getWriteableDb();
			Calendar c = Calendar.getInstance();
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String listId = "";
			if (mListPhotoId != null) {
				// Removes only the first element equal to 0, not the element at index 0.
				mListPhotoId.remove(Integer.valueOf(0));
				for (Integer photoId : mListPhotoId) {
					listId += photoId + "_";
				}
				// Joins ids with underscores and drops the trailing one: ids [0, 5, 7] become [5,
				// 7], then "5_7_", then "5_7".
				listId = listId.substring(0, listId.length() - 1);

				// Get value from shared preferences
				SharedPreferences prefs = getSharedPreferences("obnorix prefs", Context.MODE_PRIVATE);
				// Get print type
				mPrintType = prefs.getInt("print_type_key", 0);
				// A missing preference returns null before any insert, which onPostExecute treats
				// as a connection error.
				if (mPrintType == 0) {
					return null;
				}
				// save history data
				TablePrintHistory printHis = new TablePrintHistory();
				printHis.setCreateTime(df.format(c.getTime()).toString());
				printHis.setListPhotoId(listId);
				printHis.setPrintType(mPrintType);
				printHis.setPhotoCount(mListPhotoId.size());
				// Only types 16 and 18 record the old history id on the new row.
				if ((mOldPrintHisId != 0) && ((mPrintType == 16) || (mPrintType == 18))) {
					printHis.setOldHisId(mOldPrintHisId);
				}
				// The returned row id is kept for the later updates, for the print-number write,
				// and for the delete on error.
				mPrintHisId = (int) TablePrintHistory.insertPrintHistory(db, printHis);
				ALog.i("printcombini", "savehistorydata mListPreviewBytes:" + mListPhotoId.size());
				ArrayList<byte[]> byteArray = new ArrayList<byte[]>();
				ArrayList<byte[]> byteArraySmall = new ArrayList<byte[]>();
				ArrayList<byte[]> byteArrayFront = new ArrayList<byte[]>();
				for (Integer printHisDataId : mListPhotoId) {
					// With no old history, the divide, order and front-resource values come from
					// the intent lists at the photo's index. indexOf gives the first match, so
					// duplicate ids share the first entry's values.
					if (mOldPrintHisId == 0) {
						TablePrintHistoryData.updateHistoryIdAndType(db, printHisDataId, mPrintHisId, mPrintType);
						if (mPrintType == 16) {
							int i = mListPhotoId.indexOf(printHisDataId);
							int numDivide = listDivider.get(i);
							int orderNum = listNumber.get(i);
							TablePrintHistoryData.updateDivideNumAndOrderNum(db, printHisDataId, numDivide,
									orderNum);
						}else if (mPrintType == 18) {
							TablePrintHistoryData.updateMusubiFrontRes(db, printHisDataId,mListMusubiFrontRes.get(mListPhotoId.indexOf(printHisDataId)));
							TablePrintHistoryData.updateDivideNumAndOrderNum(db, printHisDataId, 0, listNumber.get(mListPhotoId.indexOf(printHisDataId)));
						}
					} else {
						// With old history, the values are read from each stored row and appended,
						// so the lists line up with mListPhotoId in loop order.
						if (mPrintType == 16) {
							TablePrintHistory.updatePrintOldHisID(db, mPrintHisId, mOldPrintHisId);
							
							// get data
							TablePrintHistoryData  printHisData = TablePrintHistoryData.getPrintHistoryDataById(db, printHisDataId);
							int divideNum = printHisData.getDivideNum();
							int orderNum = printHisData.getOrderNum();	
							
							// update to Listnumber
							listDivider.add(divideNum);
							listNumber.add(orderNum);
						}else if (mPrintType == 18) {
							TablePrintHistory.updatePrintOldHisID(db, mPrintHisId, mOldPrintHisId);
							TablePrintHistoryData  printHisData = TablePrintHistoryData.getPrintHistoryDataById(db, printHisDataId);
							mListMusubiFrontRes.add(printHisData.getMusubiFrontRes());
							listNumber.add(printHisData.getOrderNum());
							ALog.i("mListMusubiFrontRes", "size : " + mListMusubiFrontRes.size());
						}

					}
					byte[] btImgData = TablePrintHistoryData.getPrintPreviewBytesById(db, printHisDataId);
					// Thêm 23 pixel ở mỗi mép
					if (mPrintType == 15) {
						Bitmap bitmap = BitmapFactory.decodeByteArray(btImgData, 0, btImgData.length);
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						ALog.i("ConnectServer", "bitmap decode:" + height + "-" + width);
						// The canvas is the image plus a 23-pixel margin on each side: a 1076x1525
						// image plus 46 pixels each way gives exactly 1122x1571.
						Bitmap outputBitmap = Bitmap.createBitmap(
								1122,
								1571,
								Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(outputBitmap);
						canvas.drawColor(Color.WHITE);
						Paint paint = new Paint();

						// The first and last column and row are stretched into the margins. Column
						// 0 fills x 0..24, the inner columns fill 24..width+23, the last column
						// fills width+23..1122, and the top and bottom rows fill y 0..24 and
						// height+23..1571. The four corners stay white.
						canvas.drawBitmap(bitmap, new Rect(0, 0, 1, height), new Rect(0, 23, 24, height+23), paint);
						canvas.drawBitmap(bitmap, new Rect(1, 0, width-1, height), new Rect(24, 23, width+23, height+23), paint);
						canvas.drawBitmap(bitmap, new Rect(width-1, 0, width, height), new Rect(width+23, 23, 1122, height+23), paint);
						canvas.drawBitmap(bitmap, new Rect(0, 0, width, 1), new Rect(23, 0, width+23, 24), paint);
						canvas.drawBitmap(bitmap, new Rect(0, height-1, width, height), new Rect(23, height+23, width+23, 1571), paint);
						byteArray.add(EncodeImageUtil
								.encodeBitmapPreview(outputBitmap));

					} else {
						if (mPrintType == 16) {
							Bitmap bm = BitmapFactory.decodeByteArray(btImgData, 0, btImgData.length);
							// Type 16 sends a 270x398 thumbnail in byteArraySmall, next to the
							// untouched original in byteArray.
							Bitmap resized = Bitmap.createScaledBitmap(bm, 270, 398, true);
							byteArraySmall.add(EncodeImageUtil.encodeBitmapPreview(resized));
							byteArray.add(btImgData);
						}else if (mPrintType == 18) {
							ALog.i("mListMusubiFrontRes", "res id : " + mListMusubiFrontRes.get(mListPhotoId.indexOf(printHisDataId)));
							Bitmap bmFront = BitmapFactory.decodeResource(getResources(), mListMusubiFrontRes.get(mListPhotoId.indexOf(printHisDataId)));
							
							// The front resource is scaled to 744x1144; the thumbnail combines it
							// with the decoded photo, and the scaled front is sent as well.
							bmFront = Bitmap.createScaledBitmap(bmFront, 744, 1144, false);
							byteArraySmall.add(EncodeImageUtil
									.encodeBitmapPreview(PrintCombiniActivity.createMusubiThumbnail(PrintConnectServerActivity.this,bmFront, DecodeImageUtil.decodeBlobToBitmap(btImgData))));
							byteArrayFront.add(EncodeImageUtil.encodeBitmapPreview(bmFront));
							byteArray.add(btImgData);
						}else{
							byteArray.add(btImgData);
						}
						
					}
				}

				// Runs only after every photo has been processed and before the upload.
				TablePrintHistoryData.deleteAllPrintDataByType(SessionData.getWriteableDb(),
						0);
				// Each print type has its own upload call; any type other than 15, 16, 18 or 19
				// returns null and ends in the connection-error dialog.
				if (mPrintType == 15) {
					return HttpUtils.postFilePrintConveni(byteArray, params[0]);
				} else {
					if (mPrintType == 16) {
						// call API new
						return HttpUtils.postFilePrintNew(byteArray, byteArraySmall,listDivider,listNumber);
					} else if (mPrintType == 19) {
						return HttpUtils.postFilePrintNewYearCard(byteArray);
					}
					else if (mPrintType == 18) {
						// call API musubi
						return HttpUtils.postFilePrintMusubi(byteArray, byteArrayFront,byteArraySmall,listNumber);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			ALog.i("PrintConnect", "result:" + result);
			dialog.dismiss();
			if (result != null) {
				try {
					JSONObject json = new JSONObject(result);
					// Types 16 and 18 answer with a boolean "sts" and an integer "msg", which is
					// passed on as the photo id of the next screen. A false "sts" simply closes
					// this screen.
					if ((mPrintType == 16) || (mPrintType == 18)) {
						boolean stat = json.getBoolean("sts");
						if (stat) {
							int id = json.getInt("msg");
							Intent intent = new Intent(PrintConnectServerActivity.this, PrintSealWebviewActivity.class);
							intent.putExtra("photo_id", id);
							startActivity(intent);
							finishWithoutAnimation();
						} else {
							finish();
						}
					} else {
						// print insert to server successfully
						int resultCode = json.getInt(RESULT_CODE_KEY);
						if (resultCode != 0) {
							// there is problem when insert to server
							String message = json.getString(MESSAGE_KEY);
							showDialogWhenRequestError(message);
						} else {
							// insert to server successfully
							if (mPrintType == 15) {
								String printID = json.getString(PRINT_ID_KEY);
								responsePrintConveni(printID);
							} else {
								// The same answer text is parsed again to read its URL and MD5
								// fields.
								responsePrintNewYear(result);
							}
						}
					}
				} catch (JSONException e) {
					// Any missing key or answer that is not valid JSON ends here, including a
					// missing "sts" or "msg".
					e.printStackTrace();
					// An answer that can't be read is shown as the connection error.
					showDialogWhenRequestError(null);
				}
				super.onPostExecute(result);
			} else {
				// There is problem with the internet connection
				showDialogWhenRequestError(result);
			}

		}

		private void responsePrintConveni(String printID) {
			// Must come after the upload succeeds, because it deletes the old history row and
			// moves the photo rows to the new one.
			deleteOldPrintHisAndUpdatePrintHisData();
			// update print id
			TablePrintHistory.updatePrintNumber(SessionData.getWriteableDb(), mPrintHisId, printID);

			Intent intent = new Intent(PrintConnectServerActivity.this, PrintProcedureNumberActivity.class);
			intent.putExtra("printID", printID);
			startActivity(intent);
			finishWithoutAnimation();
		}

		private void responsePrintNewYear(String response) {
			String resultCode = "";
			String message = "";
			try {
				JSONObject obj = new JSONObject(response);
				// getString also accepts a numeric value, so a resultCode of 0 becomes "0". If
				// parsing fails, resultCode keeps its initial value and the error branch runs.
				resultCode = obj.getString("resultCode");
				mUrlResult = obj.getString("urlResult");
				mOrgMd5 = obj.getString("OrgMd5");
				mUrlThumb = obj.getString("urlThumb");
				message = obj.getString("message");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (resultCode.equals("0")) {
				new SendEntry().execute();
			} else {
				showDialogWhenRequestError(message);
			}
		}
	}

	/**
	 * Asks the order service for a session id, then hands it to the order-sending task.
	 */
	public class SendEntry extends AsyncTask<String, String, String> {

		private ProgressDialog dialog;

		protected void onPreExecute() {
			dialog = new ProgressDialog(PrintConnectServerActivity.this);
			dialog.setMessage("Processing...");
			dialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			String response;
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(ServerUrl.of("https://" + "m.fujifilmmall.jp/V4/api/Entry/" + 21100));
			httpget.setHeader("Accept", "application/json");
			httpget.setHeader("Content-type", "application/json");
			// Sets a 10-second socket read timeout in milliseconds; a timeout lands in the catch
			// and returns null.
			httpclient.getParams().setIntParameter("http.socket.timeout", 10000);
			try {
				// create fujimall session id
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws for status codes of 300 and above, so any error
				// status also becomes a null response.
				response = httpclient.execute(httpget, responseHandler);
			} catch (Exception ex) {
				response = null;
				ALog.e("ERROR Response", ex.getMessage());

			}
			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			ALog.i("PrintConnectSv", "SendEntry:" + response);
			dialog.dismiss();
			if (response != null) {
				String session = "";
				String code = "";
				String message = "";
				try {
					// parse response
					JSONObject jsonObject = new JSONObject(response);
					JSONObject data = jsonObject.getJSONObject("Data");
					JSONObject result = jsonObject.getJSONObject("Result");
					// Session is read before Code, so a missing Data object leaves code at its
					// initial value, which is handled as a connection error.
					session = data.getString("Session");
					code = result.getString("Code");
					message = result.getString("Message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (code.equals("0")) {
					String seccionID = session;

					// Each option value builds a package with fixed numbers; any other value
					// starts no order, and the screen stays on the animation.
					switch (mPrintNYOption) {
					case 669: {
						// Arguments five and six are Option2 and then FileID, the reverse of the
						// field order: here Option2 is 2000 and FileID is -1.
						SendOrderPackage sendPackage = new SendOrderPackage(seccionID, -1, -1, 35001, 2000, -1,
								mUrlResult, mOrgMd5, "image/jpeg", mUrlThumb, "image/jpeg", 0);
						new SendOrdertoFujifilmServerTask().execute(sendPackage);
						break;
					}
					case 696: {
						SendOrderPackage sendPackage = new SendOrderPackage(seccionID, 13, -1, 35002, 2001, -1,
								mUrlResult, mOrgMd5, "image/jpeg", mUrlThumb, "image/jpeg", 3);
						new SendOrdertoFujifilmServerTask().execute(sendPackage);
						break;
					}
					case 699: {
						SendOrderPackage sendPackage = new SendOrderPackage(seccionID, -1, -1, 35002, 2001, -1,
								mUrlResult, mOrgMd5, "image/jpeg", mUrlThumb, "image/jpeg", 3);
						new SendOrdertoFujifilmServerTask().execute(sendPackage);
						break;
					}
					}
				} else if (code.equals("")) {
					// There is some problem with the internet connection
					showDialogWhenRequestError(null);
				} else {
					// There is some error from fuji mall
					showDialogWhenRequestError(message);
				}
			} else {
				// There is some problem with the internet connection
				showDialogWhenRequestError(response);
			}
		}

	}

	/**
	 * Holds the values of one order request; the order-sending task copies its public fields into
	 * the JSON body.
	 */
	public class SendOrderPackage {
		public String Session;
		public int DeliveryForce;
		public int CarrierPaymentForce;
		public int ArticleID;
		public long FileID;
		public int Option2;
		public String OrgUrl;
		public String OrgMD5;
		public String OrgType;
		public String ThumbUrl;
		public String ThumbType;
		public int CooperationType;

		public SendOrderPackage() {
		}

		public SendOrderPackage(String s, int df, int paymentForce, int articleId, int option2, long fileId,
				String orgUrl, String md5, String orgType, String thumbUrl, String thumbType, int type) {
			this.Session = s;
			this.DeliveryForce = df;
			this.CarrierPaymentForce = paymentForce;
			this.ArticleID = articleId;
			this.Option2 = option2;
			this.FileID = fileId;
			this.OrgUrl = orgUrl;
			this.OrgMD5 = md5;
			this.OrgType = orgType;
			this.ThumbUrl = thumbUrl;
			this.ThumbType = thumbType;
			this.CooperationType = type;
		}
	}

	public class SendOrdertoFujifilmServerTask extends AsyncTask<SendOrderPackage, String, String> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(PrintConnectServerActivity.this);
			dialog.setMessage("Processing ...");
			dialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(SendOrderPackage... params) {
			String response;
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(ServerUrl.of("https://" + "m.fujifilmmall.jp/V4/api/SendOrder"));
			try {
				// 1 create json object
				JSONObject objectFile = new JSONObject();
				// Builds one article with one file: {Session, DeliveryForce, CarrierPaymentForce,
				// Articles: [{ArticleID, Files: [file], Option2, PostCardSpecificInfo:
				// {CooperationType}}]}.
				objectFile.put("FileID", params[0].FileID);
				objectFile.put("OrgUrl", params[0].OrgUrl);
				objectFile.put("OrgMD5", params[0].OrgMD5);
				objectFile.put("OrgType", params[0].OrgType);
				objectFile.put("ThumbUrl", params[0].ThumbUrl);
				objectFile.put("ThumbType", params[0].ThumbType);

				JSONArray arrFile = new JSONArray();
				arrFile.put(objectFile);

				JSONObject articleObject = new JSONObject();

				JSONObject postCardSObject = new JSONObject();
				postCardSObject.put("CooperationType", params[0].CooperationType);

				articleObject.put("ArticleID", params[0].ArticleID);
				articleObject.put("Files", arrFile);
				articleObject.put("Option2", params[0].Option2);
				articleObject.put("PostCardSpecificInfo", postCardSObject);

				JSONArray arrArticle = new JSONArray();
				arrArticle.put(articleObject);

				JSONObject jsonRequest = new JSONObject();
				jsonRequest.put("Session", params[0].Session);
				jsonRequest.put("DeliveryForce", params[0].DeliveryForce);
				jsonRequest.put("CarrierPaymentForce", params[0].CarrierPaymentForce);
				jsonRequest.put("Articles", arrArticle);

				StringEntity se;

				// The body is the compact JSON text of the whole request.
				se = new StringEntity(jsonRequest.toString());

				// 9. set httpPost Entity
				se.setContentType("application/json;charset=UTF-8");
				se.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));

				httppost.setEntity(se);

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// As in SendEntry, an error status or network failure throws and becomes a null
				// response, which is shown as the connection error.
				response = httpclient.execute(httppost, responseHandler);

			} catch (Exception ex) {
				response = null;
				ALog.e("ERROR Response", ex.getMessage());
			}
			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			// Dismiss dialog here
			ALog.e("PrintConnectSv", "SendOrdertoFuji:" + response);
			dialog.dismiss();
			if (response != null) {
				String entranceUrl = "";
				String code = "";
				String message = "";
				try {
					// parse response
					JSONObject jsonObject = new JSONObject(response);
					JSONObject data = jsonObject.getJSONObject("Data");
					JSONObject result = jsonObject.getJSONObject("Result");
					// EntranceUrl is read before Code, so a missing Data object leaves code at its
					// initial value and goes to the connection-error branch.
					entranceUrl = data.getString("EntranceUrl");
					code = result.getString("Code");
					message = result.getString("Message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// check code
				if (code.equals("0")) {
					// The history rows are moved to the new history id only once the order is
					// accepted; on every other path the new row is deleted instead.
					deleteOldPrintHisAndUpdatePrintHisData();
					// redirect to next screen webview
					Intent intent = new Intent(PrintConnectServerActivity.this, PrintNewYearWebviewActivity.class);
					intent.putExtra("print_ny_url", entranceUrl);
					startActivity(intent);
					finishWithoutAnimation();
				} else if (code.equals("")) {
					// There is some problem with the internet connection
					showDialogWhenRequestError(null);
				} else {
					// show message call back from fuji server
					showDialogWhenRequestError(message);
				}
			} else {
				// There is some problem with the internet connection
				showDialogWhenRequestError(response);
			}
		}
	}
}
