/*
 * Shows one Facebook album's photos in a grid, 30 at a time, and returns the source URL of the
 * tapped photo. The album id, name and count arrive as string extras, and once a session is open
 * makePhotosRequest fetches the first page and sets up the adapter. The adapter adds a trailing
 * load-more cell. Tapping it calls loadMorePhotoRequest with the loaded total as the offset, and
 * the new page is appended to the same two lists. mThumbnailUrlList and mOriginUrlList grow in
 * step, so one index gives a photo's picture and source URLs.
 */
package com.obnorix.ui.newphotos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.ui.base.BaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPhotoPickerActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private static final String PICTURE = "picture";
	private static final String SOURCE = "source";
	private static final String PHOTOS_PATH = "/photos";

	private ArrayList<String> mThumbnailUrlList;
	private ArrayList<String> mOriginUrlList;

	private TextView mTvPhotoPickerAlbumName;
	private GridView mGvPhotoPicker;
	private SimpleImageAdapter mAdapter;

	private String mAlbumId;
	private String mAlbumName;
	/**
	 * Parsed from the "count" extra, which must hold a number or parseInt throws; getCount
	 * compares the loaded total against it.
	 */
	private int mAlbumCount;
	/**
	 * Only the session callback sets this; the direct path for an already open session does not
	 * use it.
	 */
	private boolean mFirstPageRequested;
	/**
	 * True from a load-more tap until that page's reply arrives.
	 */
	private boolean mLoadingMore;
	/**
	 * Set when a load-more page comes back empty, which makes getCount drop the extra cell.
	 */
	private boolean mNoMorePhotos;

	public FacebookPhotoPickerActivity(){
		mThumbnailUrlList = new ArrayList<String>();
		mOriginUrlList = new ArrayList<String>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook_photos_picker);

		Intent i = getIntent();
		mAlbumId = i.getStringExtra("id");
		mAlbumName = i.getStringExtra("name");
		
		mAlbumCount = Integer.parseInt(i.getStringExtra("count"));

		mTvPhotoPickerAlbumName = (TextView) findViewById(R.id.tvPhotoPickerAlbumName);
		mGvPhotoPicker = (GridView) findViewById(R.id.grvPhotoPicker);
		mGvPhotoPicker.setOnItemClickListener(this);

		mTvPhotoPickerAlbumName.setText(mAlbumName);

		Session session = Session.getActiveSession();
		// The callback sends the first request once, when the session reports it is open.
		if (session == null || !session.isOpened()) {
			Session.openActiveSession(FacebookPhotoPickerActivity.this, true,
					new Session.StatusCallback() {
						@Override
						public void call(Session session,
								SessionState state, Exception exception) {
							if (state.isOpened() && !mFirstPageRequested) {
								mFirstPageRequested = true;
								makePhotosRequest(session, mAlbumId);
							}
						}
					});
		} else if (session.isOpened()) {
			// With a session that is already open, the first page is requested directly.
			makePhotosRequest(session, mAlbumId);
		}

	}

	private void makePhotosRequest(final Session session, String albumId) {
		// First page; its limit of 30 matches loadMorePhotoRequest, whose offsets continue from
		// here.
		String path = mAlbumId + PHOTOS_PATH+ "?limit=" + 30;
		Bundle b = new Bundle();
		b.putString("fields", PICTURE + "," + SOURCE);
		Request request = new Request(session, path, b, HttpMethod.GET,
				new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						ALog.d("TAG", response.toString());
						try {
							// A failed reply has no graph object. The resulting exception is
							// caught and logged, no adapter is set, and the grid stays empty.
							GraphObject gObject = response.getGraphObject();

							JSONArray jsonArr = gObject.getInnerJSONObject()
									.getJSONArray("data");
							ALog.d("TAG",
									"response length: " + jsonArr.length());
							for (int i = 0; i < jsonArr.length(); i++) {
								JSONObject object = jsonArr.getJSONObject(i);
								mThumbnailUrlList.add(object
										.getString(PICTURE));
								mOriginUrlList.add(object
										.getString(SOURCE));
							}
							// The adapter is created only once the first page is in, so the
							// load-more cell first appears after that.
							mAdapter = new SimpleImageAdapter();
							mGvPhotoPicker.setAdapter(mAdapter);
							mAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}

					}
				});
		request.executeAsync();
	}

	private void loadMorePhotoRequest(final Session session, String albumId, int offset ) {
		// The offset is the number of photos already loaded: after the first page it is 30, so
		// this asks for photos 31 to 60.
		String path = mAlbumId + PHOTOS_PATH + "?offset="+ offset
				+ "&limit=" + 30;
		Bundle b = new Bundle();
		b.putString("fields", PICTURE + "," + SOURCE);
		Request request = new Request(session, path, b, HttpMethod.GET,
				new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						ALog.d("TAG", response.toString());
						// Cleared before parsing, so the cell can be tapped again after a failed
						// reply.
						mLoadingMore = false;
						try {
							GraphObject gObject = response.getGraphObject();

							JSONArray jsonArr = gObject.getInnerJSONObject()
									.getJSONArray("data");
							// An empty page ends loading even if fewer than mAlbumCount photos
							// were loaded.
							if (jsonArr.length() == 0) {
								mNoMorePhotos = true;
							}
							for (int i = 0; i < jsonArr.length(); i++) {
								JSONObject object = jsonArr.getJSONObject(i);
								mThumbnailUrlList.add(object
										.getString(PICTURE));
								mOriginUrlList.add(object
										.getString(SOURCE));
							}
							mAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}

					}
				});
		request.executeAsync();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i = new Intent();
		// The position indexes mOriginUrlList, so the result carries the source URL, not the
		// picture URL shown in the grid.
		i.putExtra("url", mOriginUrlList.get(position));

		setResult(RESULT_OK, i);
		finish();
	}
	
	private class SimpleImageAdapter extends BaseAdapter {

		// One extra cell for "load more" until the whole album is loaded
		public int getCount() {
			// With mAlbumCount 45, 30 loaded gives 31 cells and 45 loaded gives 45. If the loaded
			// total passes the count or a page comes back empty, the extra cell also goes.
			if (mNoMorePhotos || mThumbnailUrlList.size() >= mAlbumCount) {
				return mThumbnailUrlList.size();
			}
			return mThumbnailUrlList.size() + 1;
		}

		public Object getItem(int position) {
			return mThumbnailUrlList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Side of one cell, for four columns across 90% of the screen width in integer math: a
			// width of 1080 gives 1080*9/10/4 = 243.
			int w = getWindowManager().getDefaultDisplay().getWidth() * 9 / 10 / 4;

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = null;
			// The index just past the last loaded photo is the extra load-more cell that getCount
			// adds.
			if (position == mThumbnailUrlList.size()) {
				v = inflater.inflate(R.layout.img_facebook_loadmore, null);
				View item = v.findViewById(R.id.txtview);
				item.setLayoutParams(new RelativeLayout.LayoutParams(w, w));

				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A tap while a page is still loading is ignored, so each offset is
						// requested once.
						if (mLoadingMore) {
							return;
						}
						mLoadingMore = true;
						// Uses the session active at tap time, with the loaded total as the
						// offset.
						loadMorePhotoRequest(Session.getActiveSession(), mAlbumId, mThumbnailUrlList.size());
					}
				});
				return v;

			} else {
				ImageView iv;
				v = inflater.inflate(R.layout.img_facebook, null);
				iv = (ImageView) v.findViewById(R.id.imgView);
				iv.setLayoutParams(new RelativeLayout.LayoutParams(w, w));

				// The grid shows the picture URL; the source URL is used only when a photo is
				// picked.
				ImageLoader.getInstance().displayImage(
						mThumbnailUrlList.get(position), iv);
			}

			return v;
		}
	}
}
