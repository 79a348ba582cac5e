/*
 * Maps each of four category buttons to a type constant and opens the front chooser with it,
 * passing on the photo and front lists when this screen received them.
 */
package com.obnorix.ui.print;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obnorix.R;
import com.obnorix.ui.base.BaseActivity;

public class PrintMusubiChooseTypeActivity extends BaseActivity implements View.OnClickListener {

    public static final String FRONT_TYPE_KEY = "front_type";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_musubi_choose_type);

        findViewById(R.id.btn_type_child).setOnClickListener(this);
        findViewById(R.id.btn_type_love).setOnClickListener(this);
        findViewById(R.id.btn_type_win).setOnClickListener(this);
        findViewById(R.id.btn_type_request).setOnClickListener(this);
    }

    @Override
    public void onBtnBackClick(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        // An unmatched id keeps 0, which the front chooser treats as no type and answers with an
        // empty grid.
        int frontType = 0;
        switch (v.getId()) {
            case R.id.btn_type_child:
                frontType = MusubiFrontType.TYPE_CHILD;
                break;
            case R.id.btn_type_love:
                frontType = MusubiFrontType.TYPE_LOVE;
                break;
            case R.id.btn_type_win:
                frontType = MusubiFrontType.TYPE_WIN;
                break;
            case R.id.btn_type_request:
                frontType = MusubiFrontType.TYPE_REQUEST;
                break;
        }
        Intent intent = new Intent(this, PrintMusubiChooseFrontActivity.class);
        intent.putExtra(FRONT_TYPE_KEY, frontType);
        // Lists are forwarded only when present, so a first pass starts the front chooser with
        // empty lists.
        if (getIntent().hasExtra("list_front_res")) {
            intent.putIntegerArrayListExtra("list_front_res", getIntent().getIntegerArrayListExtra("list_front_res"));
            intent.putIntegerArrayListExtra("list_photo_id", getIntent().getIntegerArrayListExtra("list_photo_id"));
        }
        startActivity(intent);
    }

    /**
     * The values only need to be distinct and to match the comparisons in the front chooser's
     * onCreate; none may be 0, the default for a missing type.
     */
    class MusubiFrontType {
        public static final int TYPE_CHILD = 5001;
        public static final int TYPE_LOVE = 5002;
        public static final int TYPE_WIN = 5003;
        public static final int TYPE_REQUEST = 5004;
    }
}
