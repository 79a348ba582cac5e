/*
 * Lets the user pick one front design from the category chosen on the previous screen, and keeps a
 * per-photo list of chosen front resources. The category extra selects a pair of five-entry
 * arrays, fronts and marks, where the same index gives the matching color in both. Tapping a grid
 * cell saves that mark resource to shared preferences and appends or replaces the front for the
 * current photo. It then opens the album screen with both lists, which come back through the
 * intent when the flow returns here for another photo.
 */
package com.obnorix.ui.print;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.ui.AlbumActivityNew;
import com.obnorix.ui.base.BaseActivity;

import java.util.ArrayList;

public class PrintMusubiChooseFrontActivity extends BaseActivity {

    /**
     * Each front array is index-aligned by color with its mark array below, so one grid position
     * picks both the front and its mark.
     */
    private final int[] MUSUBI_FRONT_RES_CHILD = {
            R.drawable.musubi_child_blue, R.drawable.musubi_child_green, R.drawable.musubi_child_orange,
            R.drawable.musubi_child_pink, R.drawable.musubi_child_violet};
    private final int[] MUSUBI_FRONT_RES_LOVE = {
            R.drawable.musubi_love_blue, R.drawable.musubi_love_green, R.drawable.musubi_love_orange,
            R.drawable.musubi_love_pink, R.drawable.musubi_love_violet};
    private final int[] MUSUBI_FRONT_RES_WIN = {
            R.drawable.musubi_win_blue, R.drawable.musubi_win_green, R.drawable.musubi_win_orange,
            R.drawable.musubi_win_pink, R.drawable.musubi_win_violet};
    private final int[] MUSUBI_FRONT_RES_REQUEST = {
            R.drawable.musubi_request_blue, R.drawable.musubi_request_green, R.drawable.musubi_request_orange,
            R.drawable.musubi_request_pink, R.drawable.musubi_request_violet};
    /**
     * Mark arrays must keep the same length and color order as the front arrays, since the click
     * handler indexes both with one grid position.
     */
    private final int[] MUSUBI_MARK_RES_CHILD = {
            R.drawable.musubi_mark_child_blue, R.drawable.musubi_mark_child_green, R.drawable.musubi_mark_child_orange,
            R.drawable.musubi_mark_child_pink, R.drawable.musubi_mark_child_violet};
    private final int[] MUSUBI_MARK_RES_LOVE = {
            R.drawable.musubi_mark_love_blue, R.drawable.musubi_mark_love_green, R.drawable.musubi_mark_love_orange,
            R.drawable.musubi_mark_love_pink, R.drawable.musubi_mark_love_violet};
    private final int[] MUSUBI_MARK_RES_WIN = {
            R.drawable.musubi_mark_win_blue, R.drawable.musubi_mark_win_green, R.drawable.musubi_mark_win_orange,
            R.drawable.musubi_mark_win_pink, R.drawable.musubi_mark_win_violet};
    private final int[] MUSUBI_MARK_RES_REQUEST = {
            R.drawable.musubi_mark_request_blue, R.drawable.musubi_mark_request_green, R.drawable.musubi_mark_request_orange,
            R.drawable.musubi_mark_request_pink, R.drawable.musubi_mark_request_violet};
    /**
     * Both stay null when the type extra matches none of the four constants; the grid then shows
     * no cells.
     */
    private int[] mMusubiFrontRes;
    private int[] mMusubiMarkRes;

    /**
     * Both start empty for the first photo; onCreate replaces them when the intent carries earlier
     * selections.
     */
    private ArrayList<Integer> mListPhotoId = new ArrayList<>();
    private ArrayList<Integer> mListFrontRes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_musubi_choose_front);

        // Both lists are read only when the front list extra is present; the photo id list is
        // expected to travel with it.
        if (getIntent().hasExtra("list_front_res")) {
            mListFrontRes = getIntent().getIntegerArrayListExtra("list_front_res");
            mListPhotoId = getIntent().getIntegerArrayListExtra("list_photo_id");
        }

        // A missing extra gives 0, which matches no type constant and leaves both arrays null.
        int typeFront = getIntent().getIntExtra(PrintMusubiChooseTypeActivity.FRONT_TYPE_KEY, 0);
        if (typeFront == PrintMusubiChooseTypeActivity.MusubiFrontType.TYPE_CHILD) {
            mMusubiFrontRes = MUSUBI_FRONT_RES_CHILD;
            mMusubiMarkRes = MUSUBI_MARK_RES_CHILD;
        } else if (typeFront == PrintMusubiChooseTypeActivity.MusubiFrontType.TYPE_LOVE) {
            mMusubiFrontRes = MUSUBI_FRONT_RES_LOVE;
            mMusubiMarkRes = MUSUBI_MARK_RES_LOVE;
        } else if (typeFront == PrintMusubiChooseTypeActivity.MusubiFrontType.TYPE_WIN) {
            mMusubiFrontRes = MUSUBI_FRONT_RES_WIN;
            mMusubiMarkRes = MUSUBI_MARK_RES_WIN;
        } else if (typeFront == PrintMusubiChooseTypeActivity.MusubiFrontType.TYPE_REQUEST) {
            mMusubiFrontRes = MUSUBI_FRONT_RES_REQUEST;
            mMusubiMarkRes = MUSUBI_MARK_RES_REQUEST;
        }

        GridView gvFrontImage = (GridView) findViewById(R.id.gv_musubi_front);
        gvFrontImage.setAdapter(new GridAdapter());
        gvFrontImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // save markResource
                SharedPreferences.Editor editor = getSharedPreferences("obnorix prefs", Context.MODE_PRIVATE).edit();
                editor.putInt("musubi_mark_res", mMusubiMarkRes[position]);
                editor.apply();

                ALog.i("MusubiChooseFront", "mListFrontRes.size():"+mListFrontRes.size()+"  mListPhotoId.size():"+mListPhotoId.size());
                // Example: 2 photo ids with 2 fronts appends a third front; returning with 2 ids
                // and 3 fronts overwrites index 2. Any other size difference leaves the front list
                // unchanged.
                if (mListFrontRes.size() == mListPhotoId.size()) { // user select new musubi front
                    mListFrontRes.add(mMusubiFrontRes[position]);
                } else if (mListFrontRes.size() == mListPhotoId.size() + 1) { // user change musubi front
                    mListFrontRes.set(mListFrontRes.size() - 1, mMusubiFrontRes[position]);
                }
                Intent i = new Intent(PrintMusubiChooseFrontActivity.this, AlbumActivityNew.class);
                i.putExtra("from_print_combini", true);
                i.putIntegerArrayListExtra("list_photo_id", mListPhotoId);
                i.putIntegerArrayListExtra("list_front_res", mListFrontRes);
                startActivity(i);
            }
        });
    }

    @Override
    public void onBtnBackClick(View v) {
        finish();
    }

    private class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // With no matching type the grid has zero cells, so neither getView nor the click
            // handler ever indexes a null array.
            return (mMusubiFrontRes != null) ? mMusubiFrontRes.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a fresh ImageView on every call and leaves convertView unused;
            // adjustViewBounds keeps each front's aspect ratio.
            ImageView iv = new ImageView(PrintMusubiChooseFrontActivity.this);
            iv.setImageResource(mMusubiFrontRes[position]);
            iv.setAdjustViewBounds(true);
            return iv;
        }
    }
}
