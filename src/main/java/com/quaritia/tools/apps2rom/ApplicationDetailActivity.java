package com.quaritia.tools.apps2rom;

import android.content.Intent;
import android.os.Bundle;

import com.quaritia.tools.apps2rom.fragments.ApplicationDetailFragment;
import com.quaritia.tools.apps2rom.pojo.AppRowModel;

/**
 * Shows the detail of the application handed over by the main screen. When the application is
 * removed from the system, returns RESULT_REMOVED with its package name and finishes.
 */
public class ApplicationDetailActivity extends AbstractApps2ROMActivity implements
        ApplicationDetailFragment.OnApplicationRemovedListener {

    public static final String EXTRA_APP = "com.quaritia.tools.apps2rom.ApplicationDetailActivity.App";
    public static final String EXTRA_APP_PACKAGE = "com.quaritia.tools.apps2rom.ApplicationDetailActivity.AppPackage";
    public static final int RESULT_REMOVED = 10;

    private ApplicationDetailFragment detailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        detailFragment = (ApplicationDetailFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (detailFragment == null) {
            detailFragment = new ApplicationDetailFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, detailFragment).commit();
        }
        detailFragment.setApplicationRemovedListener(this);
    }

    @Override
    protected void onStart() {
        // The fragment's view is made while the activity starts.
        super.onStart();
        detailFragment.setApplicationDetail((AppRowModel) getIntent().getSerializableExtra(EXTRA_APP));
    }

    @Override
    public void onApplicationRemoved(AppRowModel appRemoved) {
        Intent data = new Intent();
        data.putExtra(EXTRA_APP_PACKAGE, appRemoved.getPackageName());
        setResult(RESULT_REMOVED, data);
        finish();
    }
}
