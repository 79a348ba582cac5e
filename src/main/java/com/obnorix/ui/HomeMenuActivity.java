/*
 * Home menu screen that fills a ListView with four fixed entries and maps each tapped position to
 * an action. Tips, terms and push settings start their screens with a slide-in-from-right
 * transition. Comment composes the same support email as the contact screen through MyEmail. The
 * inner ListAdapter inflates one row layout per item and writes its label into the row's tv_text
 * view. Back finishes with the reverse slide animation.
 */
package com.obnorix.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.email.MyEmail;
import com.obnorix.ui.newphotos.TutorialScreenActivity;

import java.util.ArrayList;

public class HomeMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_menu);
        ListView lv = (ListView) findViewById(R.id.lvHomeMenu);

        // The order of these adds fixes the positions that onItemClick switches on: 0 is tips, 1
        // comment, 2 terms and 3 push settings. Inserting or reordering an entry means changing
        // the matching cases too.
        ArrayList<String> menuList = new ArrayList<String>();
        menuList.add(getResources().getString(R.string.tvStr_HomeNew_Tips));
        menuList.add(getResources().getString(R.string.tvStr_Contact_Comment));
        menuList.add(getResources().getString(R.string.tvStr_Contact_Terms));
        menuList.add(getResources().getString(R.string.push_notification_setting));
        ListAdapter adapter = new ListAdapter(this, R.layout.home_menu_item_list, menuList);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                switch (position) {
                    case 0:
                        Intent i = new Intent(HomeMenuActivity.this, TutorialScreenActivity.class);
                        i.putExtra("from_home", true);
                        startActivity(i);
                        overridePendingTransition(R.anim.slice_in_right, R.anim.slice_out_left);
                        break;

                    case 1:
                        String[] to = {HomeMenuActivity.this.getString(R.string.edStr_SupportEmail)};
                        String[] cc = null;
                        String[] bcc = null;
                        String subject = HomeMenuActivity.this.getString(R.string.tvStr_Support_obnorixSupport);
                        String body;
                        // If the package lookup throws NameNotFoundException, the body falls back
                        // to the string without an app version, filled with only Build.MODEL and
                        // the Android release.
                        try {
                            PackageInfo pInfo = HomeMenuActivity.this.getPackageManager().getPackageInfo(HomeMenuActivity.this.getPackageName(), 0);
                            body = String.format(HomeMenuActivity.this.getString(R.string.edStr_Support_Body_AppVersion), pInfo.versionName, Build.MODEL, Build.VERSION.RELEASE);
                        } catch (PackageManager.NameNotFoundException e) {
                            body = String.format(HomeMenuActivity.this.getString(R.string.edStr_Support_Body), Build.MODEL, Build.VERSION.RELEASE);
                            ALog.e("TAG", "ERROR = " + e.getMessage());
                        }

                        MyEmail email = new MyEmail(HomeMenuActivity.this, to, cc, bcc, subject, body);
                        email.sendMail();
                        break;
                    case 2:
                        Intent itTerm = new Intent(HomeMenuActivity.this, HomeMenuTermActivity.class);
                        startActivity(itTerm);
                        overridePendingTransition(R.anim.slice_in_right, R.anim.slice_out_left);
                        break;
                    case 3:
                        Intent it = new Intent(HomeMenuActivity.this, PushNotiSettingActivity.class);
                        startActivity(it);
                        overridePendingTransition(R.anim.slice_in_right, R.anim.slice_out_left);
                        break;

                    // This runs only for a position outside 0 to 3, which the four list items
                    // above do not produce. It closes the menu with the back animation.
                    default:
                        HomeMenuActivity.this.finish();
                        overridePendingTransition(R.anim.slice_in_left, R.anim.slice_out_right);
                        break;
                }
            }
        });
    }

    /**
     * Adapter that binds each string to the tv_text view of the layout passed as
     * textViewResourceId. It reads labels from the same list object it gives to ArrayAdapter, so
     * both see the same items and count.
     */
    public class ListAdapter extends ArrayAdapter<String> {
        private ArrayList<String> textList;
        private Context mContext;
        private int layoutResourceId;

        public ListAdapter(Context context, int textViewResourceId, ArrayList<String> textList) {
            super(context, textViewResourceId, textList);
            this.textList = textList;
            mContext = context;
            layoutResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A non-null convertView is reused, so a row is inflated only when no recycled view is
            // offered. The text is set on every call because a recycled row still holds its
            // previous label.
            if (v == null) {
                // mContext is cast to Activity to reach its inflater, so the adapter must be built
                // with an Activity context; any other Context throws ClassCastException here.
                LayoutInflater vi = ((Activity) mContext).getLayoutInflater();
                v = vi.inflate(layoutResourceId, parent, false);
            }
            TextView tv = (TextView) v.findViewById(R.id.tv_text);

            tv.setText(textList.get(position));
            return v;
        }
    }

    /**
     * Uses the slide-in-left/out-right pair, the reverse of the forward transitions used for the
     * menu entries.
     */
    public void onBtnBackClick(View v) {
        finish();
        overridePendingTransition(R.anim.slice_in_left, R.anim.slice_out_right);
    }
}
