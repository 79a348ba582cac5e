/*
 * Screen for naming a new album. Done rejects a name already in the album table with an error
 * dialog. Otherwise, when the name is non-empty, it inserts a non-default, non-draft album, then
 * hides the keyboard, sends an analytics event and closes. Cancel hides the keyboard and closes
 * without writing anything.
 */
package com.obnorix.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.AnalyticUtils;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.SessionData;

public class EditAlbumNameActivity extends BaseActivity {

    private EditText mEdAlbum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_save_photo_editalbum);

        mEdAlbum = (EditText) findViewById(R.id.ed_EditAlbum_Name);
    }

    @Override
    public void onBtnCancelClick(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEdAlbum.getWindowToken(), 0);
        finish();
    }

    public void onBtnDoneClick(View v) {
        // Surrounding whitespace is trimmed before both the existence check and the insert.
        String name = mEdAlbum.getText().toString().trim();
        if (TableAlbum.isExistAlbum(SessionData.getWriteableDb(), name)) {
            DialogUtil.showDialog(this, R.string.error, R.string.mes_album_existed);
        } else {
            // An empty name passes the existence check and only skips the insert. The screen still
            // hides the keyboard, sends the analytics event and finishes.
            if (!name.isEmpty()) {
                TableAlbum newAlbum = new TableAlbum();
                newAlbum.setName(name);
                newAlbum.setIsDefault(false);
                newAlbum.setIsDraft(false);
                try {
                    TableAlbum.insertAlbum(SessionData.getWriteableDb(), newAlbum);
                } catch (Exception e) {
                    // An insert failure is only logged. The code below still runs, so the screen
                    // closes and the event is sent as if the album were created.
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEdAlbum.getWindowToken(), 0);
            AnalyticUtils.sendEvent("EditAlbumNameActivity", "NewAlbumCreated ", "Done", 1L);
            finish();
        }
    }
}
