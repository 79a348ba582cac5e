/*
 * Activity with no layout of its own, whose creation only defers to BaseActivity.
 */
package com.obnorix.ui;

import android.os.Bundle;

import com.obnorix.ui.base.BaseActivity;

public class ExampleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
