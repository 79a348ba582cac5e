package com.obnorix.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obnorix.R;
import com.obnorix.ui.base.BaseActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Share sheet of the preview: the apps of PreviewPhotoActivityNew.NAME_PACKAGE_APP (after its
 * four placeholders). The photo at the path_file extra is sent to the chosen app; when that app
 * is not installed, its store page is searched for instead.
 */
public class PreviewPhotoShareNew extends BaseActivity {
	private List<String> mPackages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPackages = Arrays.asList(PreviewPhotoActivityNew.NAME_PACKAGE_APP).subList(4, PreviewPhotoActivityNew.NAME_PACKAGE_APP.length);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mPackages));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				share(mPackages.get(position));
			}
		});
		setContentView(list);
	}

	private void share(String packageName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(PreviewPhotoActivityNew.TYPE_SHARE);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(PreviewPhotoActivityNew.KEY_FILE
				+ getIntent().getStringExtra(PreviewPhotoActivityNew.PATH_FILE)));
		intent.setPackage(packageName);
		if (getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(getString(R.string.search_google_play), packageName)));
		}
		startActivity(intent);
	}
}
