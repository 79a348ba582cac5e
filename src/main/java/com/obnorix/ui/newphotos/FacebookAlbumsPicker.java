/*
 * Lists the user's Facebook albums and lets them pick one, handing the choice to
 * FacebookPhotoPickerActivity and returning that activity's result. onCreate makes sure a Facebook
 * session is open, then sends a /me request and a me/albums request. The albums callback parses
 * the reply in setListData into mAlbums and mAlbumDataList, which share one index order, and
 * loadAlbumList shows them. Each row's getView sends its own request for the album's first photo
 * to use as a thumbnail. A RESULT_OK from the photo picker becomes this activity's result; every
 * other result goes to the active session.
 */
package com.obnorix.ui.newphotos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumsPicker extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private static final String SOURCE = "source";
	private static final String PICTURE = "picture";
	/**
	 * Permission name looked for among the session's granted permissions and requested if absent.
	 */
	private static final String USER_PHOTOS_PERS = "user_photos";

	private ListView mLvAlbumsFacebooks;
	/**
	 * Replaced with a new adapter on every reply that parses; null until the first one.
	 */
	FacebookAlbumAdapter mAdapter;

	/**
	 * Request code for the photo picker; onActivityResult uses it to tell picker results from
	 * session results.
	 */
	public static final int FACEBOOK_PHOTOS_PICKER_REQUEST_CODE = 9994;

	// Constants
	public static final String ID_KEY = "id";
	public static final String NAME_KEY = "name";
	public static final String COVER_PHOTO_KEY = "cover_photo";
	public static final String COUNT_KEY = "count";
	public static final String URL_KEY = "url";

	// Variables
	private ArrayList<Album> mAlbums;
	/**
	 * Holds the same albums as mAlbums as string maps, index for index; rows and clicks read the
	 * album id, name and count from here by list position.
	 */
	private ArrayList<HashMap<String, String>> mAlbumDataList;
	private Session mSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook_albums_picker);
		mLvAlbumsFacebooks = (ListView) findViewById(R.id.lvAlbumsFacebooks);
		mLvAlbumsFacebooks.setOnItemClickListener(this);
		mAlbums = new ArrayList<Album>();
		mAlbumDataList = new ArrayList<HashMap<String, String>>();

		// There are three paths: with no session, one is opened and the requests are sent once it
		// reports open; an open session requests right away; a closed one is reopened the same
		// way. A session in any other state gets no request here.
		mSession = Session.getActiveSession();

		if (mSession == null) {
			Log.e("FacebookAlbumsPicker", "mSession == null");

			Session.openActiveSession(this, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state,
						Exception exception) {
					Log.e("FacebookAlbumsPicker", "mSession == null call");
					// Requests are sent only from callbacks in which the session is open.
					if (session.isOpened()) {
						Log.e("FacebookAlbumsPicker",
								"mSession == null call session.isOpened()");
						// make request to the /me API
						makeMeRequest(session);
						makeAlbumsRequest(session);
					}
				}
			});

		} else if (mSession.isOpened()) {
			Log.e("FacebookAlbumsPicker", "mSession != null mSession.isOpened()");
			makeMeRequest(mSession);
			makeAlbumsRequest(mSession);
		} else if (mSession.isClosed()) {
			Log.e("FacebookAlbumsPicker", "mSession != null mSession.isClosed()");

			Session.openActiveSession(this, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state,
						Exception exception) {
					Log.e("FacebookAlbumsPicker",
							"mSession != null mSession.isClosed() call");
					if (session.isOpened()) {
						Log.e("FacebookAlbumsPicker",
								"mSession != null mSession.isClosed() call session.isOpened()");
						// make request to the /me API
						makeMeRequest(session);
						makeAlbumsRequest(session);
					}
				}
			});
		}

	}

	/**
	 * Sends a /me request asynchronously; its callback takes no action on the result, and the
	 * album list does not depend on it.
	 */
	private void makeMeRequest(final Session session) {
		Request request = Request.newMeRequest(session,
				new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (session == Session.getActiveSession()) {
						}
						if (response.getError() != null) {
						}
					}
				});
		request.executeAsync();
	}

	private void makeAlbumsRequest(final Session session) {
		// Scans the granted permissions for "user_photos"; an empty list leaves the flag false.
		boolean hasUserPhotoPermission = false;
		List<String> permissions = session.getPermissions();
		for (String s : permissions) {
			if (s.equals(USER_PHOTOS_PERS)) {
				hasUserPhotoPermission = true;
				break;
			}
		}

		// A read permission request is started only when "user_photos" is missing and
		// Session.isLogin is false; the albums request below is sent either way, without waiting
		// for that permission result.
		if (!hasUserPhotoPermission && !Session.isLogin) {
			ArrayList<String> per = new ArrayList<String>();
			per.add(USER_PHOTOS_PERS);
			session.requestNewReadPermissions(new Session.NewPermissionsRequest(this,
					per));
		}

		Request request = new Request(session, "me/albums", null, HttpMethod.GET,
				new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						// A failed request gives no graph object, so setListData is skipped and
						// only the progress bar is hidden.
						GraphObject gObject = response.getGraphObject();
						if (gObject != null
								&& gObject.getInnerJSONObject() != null) {
							setListData(gObject.getInnerJSONObject());
						}
						// The bar is hidden on every reply, success or not; it was shown just
						// before the request was sent.
						ProgressBar prb = (ProgressBar) findViewById(R.id.prbWait);
						prb.setVisibility(View.GONE);
					}
				});
		ProgressBar prb = (ProgressBar) findViewById(R.id.prbWait);
		prb.setVisibility(View.VISIBLE);
		request.executeAsync();
	}

	/**
	 * Replaces the contents of mAlbums and mAlbumDataList with the albums, then builds the adapter from all of
	 * mAlbums. An entry without id or name stops parsing with a JSONException, and the list is
	 * then not shown.
	 */
	private void setListData(JSONObject jsonObject) {
		{
			try {
				JSONArray jsArrAlbums = jsonObject.getJSONArray("data");
				mAlbums.clear();
				mAlbumDataList.clear();
				for (int i = 0; i < jsArrAlbums.length(); i++) {
					JSONObject jsObject = jsArrAlbums.getJSONObject(i);
					String id = jsObject.getString(ID_KEY);
					String name = jsObject.getString(NAME_KEY);
					// count stays 0 when the entry has no readable "count"; the error is logged
					// and the album is still listed.
					int count = 0;
					try {
						count = jsObject.getInt(COUNT_KEY);
					} catch (Exception e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
					// No cover photo is read from the reply; row thumbnails come from
					// makeAlbumThumbRequest instead.
					String coverPhoto = null;
					mAlbums.add(new Album(name, id, count, coverPhoto));
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(ID_KEY, id);
					map.put(NAME_KEY, name);
					// Stored as text because the map holds strings; FacebookPhotoPickerActivity
					// turns it back into an int with Integer.parseInt.
					map.put(COUNT_KEY, count + "");
					mAlbumDataList.add(map);
				}

				// The array is sized to the list, so toArray fills this same array.
				Album[] albums = new Album[mAlbums.size()];
				albums = mAlbums.toArray(albums);
				loadAlbumList(albums);

			} catch (JSONException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}

		}

	}

	/**
	 * Does nothing if the list view was not found; otherwise a new adapter replaces any earlier
	 * one.
	 */
	private void loadAlbumList(Album[] albums) {
		if (mLvAlbumsFacebooks != null) {
			mAdapter = new FacebookAlbumAdapter(getApplicationContext(),
					R.layout.facebook_album_list_item, albums);
			mLvAlbumsFacebooks.setAdapter(mAdapter);
		}
	}

	class Album {
		public String title;
		public String id;
		public String coverPhoto;
		public int count;

		public Album(String title, String id, int count, String coverPhoto) {
			this.title = title;
			this.id = id;
			this.coverPhoto = coverPhoto;
			this.count = count;
		}
	}

	/*
	 * The adapter displaying the contents of an individual cell in the list of
	 * albums.
	 */
	class FacebookAlbumAdapter extends ArrayAdapter<Album> {
		private final Context context;
		/**
		 * The same array given to ArrayAdapter; getView indexes it directly by position.
		 */
		Album[] albums;

		public FacebookAlbumAdapter(Context context, int textViewResourceId,
				Album[] objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.albums = objects;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = convertView;
			// reuse views
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.facebook_album_list_item,
						null);
			} else {
				// On a reused row, any bitmap left in R.id.imgView is cleared before the row is
				// filled again.
				ImageView image = (ImageView) rowView.findViewById(R.id.imgView);
				if (image != null) {
					image.setImageBitmap(null);
				}
			}
			TextView tv = (TextView) rowView
					.findViewById(R.id.txvAlbumTitleName);
			tv.setText(albums[position].title);

			TextView tvCount = (TextView) rowView.findViewById(R.id.txvAlbumCount);
			tvCount.setText("(" + albums[position].count + ")");

			final ImageView thumb = (ImageView) rowView.findViewById(R.id.ibtAlbumThumb);
			// Cancels any load still pending for this view from an earlier position and shows the
			// placeholder. The view is then tagged with this row's album id, so late thumbnail
			// replies for another album are ignored.
			ImageLoader.getInstance().cancelDisplayTask(thumb);
			thumb.setImageResource(R.drawable.img_fb_load_thumb);
			thumb.setTag(mAlbumDataList.get(position).get(ID_KEY));
			// With no session, one is opened and the thumbnail request is posted to the UI thread
			// from its callback; with an open session the request is sent now; in any other state
			// the placeholder stays.
			Session session = Session.getActiveSession();
			if (session == null) {
				Session.openActiveSession(FacebookAlbumsPicker.this, true,
						new Session.StatusCallback() {
							@Override
							public void call(final Session session, SessionState state,
									Exception exception) {
								FacebookAlbumsPicker.this
										.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												makeAlbumThumbRequest(
														session,
														mAlbumDataList.get(
																position).get(
																ID_KEY),
														thumb, position);
											}
										});
							}
						});
			} else if (session.isOpened()) {
				makeAlbumThumbRequest(session,
						mAlbumDataList.get(position).get(ID_KEY), thumb, position);
			}
			final View view = rowView;
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Routes a row tap to onItemClick, passing the position as both position and
					// id.
					onItemClick(mLvAlbumsFacebooks, view, position, position);
				}
			});
			return rowView;
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a RESULT_OK from the photo picker closes this screen, forwarding the picker's
		// intent as the result; a cancel leaves the user on the album list.
		switch (requestCode) {
			case FACEBOOK_PHOTOS_PICKER_REQUEST_CODE:
				if(resultCode==RESULT_OK){
					setResult(resultCode, data);
					finish();
				}
				break;
	
			default:	
				// Every other request code, such as the login and permission screens the session
				// opens, goes to the active session so it can finish its flow.
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// Every extra is a string taken from mAlbumDataList; the picker parses the count back into
		// an int.
		Intent i = new Intent(this,FacebookPhotoPickerActivity.class);
		i.putExtra("id", mAlbumDataList.get(position).get(ID_KEY));
		i.putExtra("name", mAlbumDataList.get(position).get(NAME_KEY));
		
		i.putExtra("count", mAlbumDataList.get(position).get(COUNT_KEY));
		startActivityForResult(i, FACEBOOK_PHOTOS_PICKER_REQUEST_CODE);
		
	}

	/**
	 * Asks for the album's photos with the fields picture and source and shows the source URL of
	 * the first photo in iv. The tag check drops replies for a row that has since been reused: a
	 * reply for album A that arrives after the view was tagged with album B is ignored. An empty
	 * album leaves the placeholder, and errors, including a reply with no graph object, are only
	 * logged.
	 */
	public void makeAlbumThumbRequest(final Session session, final String mAlbumId,
			final ImageView iv, final int position) {
		String path = mAlbumId + "/photos";
		Bundle b = new Bundle();
		b.putString("fields", "picture,source");
		Request request = new Request(session, path, b, HttpMethod.GET,
				new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						if (!mAlbumId.equals(iv.getTag())) {
							return;
						}
						try {
							GraphObject gObject = response.getGraphObject();

							JSONArray jsonArr = gObject.getInnerJSONObject()
									.getJSONArray("data");
							if (jsonArr.length() > 0) {
								JSONObject object = jsonArr.getJSONObject(0);
								String url = object.getString(SOURCE);
								ImageLoader.getInstance().displayImage(url, iv);
							}
						} catch (JSONException e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}

					}
				});
		// Errors from executeAsync are caught and logged, so a failed thumbnail request does not
		// break getView.
		try {
			request.executeAsync();
		}catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}

	}

}
