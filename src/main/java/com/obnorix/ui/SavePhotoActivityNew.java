/*
 * Lists the non-draft albums from the session database. On Done, it stores the chosen album in a
 * static field that getTableAlbum returns to later screens, starts AdvActivity with the comment
 * text and the incoming list_product extra, and then closes with RESULT_OK.
 */
package com.obnorix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.obnorix.R;
import com.obnorix.custom.HomeSaveCustomListAlbum;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.SessionData;

import java.util.ArrayList;

/**
 * Save screen of the editor: the user picks an album (the default one is checked) and may write a
 * comment. Done hands the photo on to AdvActivity, which saves it through the editor.
 */
public class SavePhotoActivityNew extends BaseActivity {
	private static TableAlbum sTableAlbum;
	private ArrayList<TableAlbum> mAlbums;
	private ListView mLvAlbum;

	public static TableAlbum getTableAlbum() {
		return sTableAlbum;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_photo_new);
		mAlbums = TableAlbum.getAllAlbumsWithoutDraft(SessionData.getReadableDb());
		mLvAlbum = (ListView) findViewById(R.id.lvSaveAlbum);
		mLvAlbum.setAdapter(new HomeSaveCustomListAlbum(this, mAlbums));
	}

	public void onBtnDoneClick(View v) {
		// Falls back to the first album when no box is checked, and to null when there are no
		// albums.
		sTableAlbum = mAlbums.isEmpty() ? null : mAlbums.get(0);
		// Only visible rows exist as children, so the child index is offset by the first visible
		// position: first visible 3 and checked child 1 pick album 4. If several boxes are
		// checked, the last one wins.
		for (int i = 0; i < mLvAlbum.getChildCount(); i++) {
			CheckBox ck = (CheckBox) mLvAlbum.getChildAt(i).findViewById(R.id.ck_HomeSave_Album);
			if (ck.isChecked()) {
				sTableAlbum = mAlbums.get(mLvAlbum.getFirstVisiblePosition() + i);
			}
		}
		Intent intent = new Intent(this, AdvActivity.class);
		intent.putExtra("AlbumName", ((EditText) findViewById(R.id.etSaveComment)).getText().toString());
		intent.putStringArrayListExtra("list_product", getIntent().getStringArrayListExtra("list_product"));
		startActivity(intent);
		setResult(RESULT_OK);
		finish();
	}
}
