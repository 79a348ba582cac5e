/*
 * Contact screen that shows the contact_screen layout and handles its buttons. Back finishes the
 * activity. Comment builds a support email with app and device details and hands it to MyEmail.
 * Terms and credits start HomeMenuTermActivity and CreditsActivity.
 */
package com.obnorix.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.email.MyEmail;
import com.obnorix.ui.base.BaseActivity;

public class ContactUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_screen);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBtnBackClick(View v) {
        finish();
    }

    public void onBtnCommentClick(View v) {
        String[] to = {this.getString(R.string.edStr_SupportEmail)};
        String[] cc = null;
        String[] bcc = null;
        String subject = this.getString(R.string.tvStr_Support_obnorixSupport);
        String body;
        // The body includes the app versionName when the package lookup succeeds. If
        // getPackageInfo throws NameNotFoundException, the other body string is used, filled with
        // only the device model and Android release.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            body = String.format(this.getString(R.string.edStr_Support_Body_AppVersion),
                    pInfo.versionName, Build.MODEL, Build.VERSION.RELEASE);
        } catch (PackageManager.NameNotFoundException e) {
            body = String.format(this.getString(R.string.edStr_Support_Body),
                    Build.MODEL, Build.VERSION.RELEASE);
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }

        // There is one recipient, and cc and bcc are passed to MyEmail as null.
        MyEmail email = new MyEmail(this, to, cc, bcc, subject, body);
        email.sendMail();
    }

    public void onBtnTermsClick(View v) {
        Intent i = new Intent(ContactUsActivity.this, HomeMenuTermActivity.class);
        startActivity(i);
    }

    public void onBtnCreditClick(View v) {
        Intent i = new Intent(ContactUsActivity.this, CreditsActivity.class);
        startActivity(i);
    }
}
