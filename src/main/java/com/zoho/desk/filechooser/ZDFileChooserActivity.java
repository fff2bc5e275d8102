/*
 * Lets the user pick a media file from shared storage. The activity reads a MIME type, an optional
 * MIME_TYPES list, a title and an isGCEnabled flag from its launch intent, then checks the read
 * permission that fits the type. Once that permission is granted it sets the list layout and
 * queries MediaStore for matching rows, newest first. The cursor goes to MediaViewModel, whose
 * files list FileListObserver watches while MediaAdapter shows it in the RecyclerView. A RESULT_OK
 * result with request code 100 is passed back to the caller, along with the launching intent's
 * payLoad extra and the flag.
 */
package com.zoho.desk.filechooser;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.desk.filechooser.adapter.MediaAdapter;
import com.zoho.gc.gc_base.Logger;
import com.zoho.gc.gc_base.ZDThemeUtil;

import java.util.ArrayList;

public class ZDFileChooserActivity extends AppCompatActivity {

    public MediaViewModel viewModel;
    public MediaAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * Stays null unless the MIME_TYPES extra is present, and is handed as is to
     * ZDFileChooserUtil.getMimeTypeSelection to build the query's selection.
     */
    public ArrayList<String> mimeTypes = null;
    public String title, mimeType = "*/*";
    public ViewModelFactory viewModelFactory = new ViewModelFactory();
    /**
     * Taken from the isGCEnabled extra, passed to viewModel.setLoading and echoed back in the
     * result intent.
     */
    public boolean gcEnabled = false;

    public final void loadMedia() {

        if(mimeType == null) {
            return;
        }
        try {
            Uri uri;
            Cursor cursor;
            if (mimeType.contains("image")) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if (mimeType.contains("video")) {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (mimeType.contains("audio")) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                uri = MediaStore.Files.getContentUri("external");
            }

            // A null projection returns all columns, and no selection arguments are passed.
            // DATE_ADDED DESC puts the most recently added items first.
            cursor = getContentResolver().query(
                    uri, null, ZDFileChooserUtil.getMimeTypeSelection(mimeTypes),
                    null, MediaStore.MediaColumns.DATE_ADDED + " DESC");

            // A cursor with rows is handed to the view model and not closed here. An empty cursor
            // is closed at once, leaving the list as it was. Any exception from the query is
            // swallowed, so a failed load shows nothing.
            if (cursor != null && cursor.getCount() > 0)
                viewModel.loadFiles(cursor);
            else if (cursor != null)
                cursor.close();
        }catch (Exception ignored){}

    }

    public TextView titleTextView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ZDThemeUtil zdThemeUtil = ZDThemeUtil.INSTANCE;
        this.getWindow().setStatusBarColor(zdThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_PRIMARY_DARK));

        setContentView(R.layout.zd_activity_file_chooser);

        View view = findViewById(R.id.file_chooser_bg);

        zdThemeUtil = ZDThemeUtil.INSTANCE;

        view.setBackgroundColor(zdThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.WINDOW_BACKGROUND));
        Intent intent = getIntent();
        if(intent != null) {
            mimeType = getIntent().getType();
            if (mimeType == null) {
                mimeType = "*/*";
            }
            if (intent.hasExtra("MIME_TYPES")) {
                mimeTypes = (ArrayList<String>) intent.getExtras().get("MIME_TYPES");
            }
            if(intent.hasExtra("title")) {
                title = intent.getExtras().getString("title");
            }
            if (intent.hasExtra("isGCEnabled")) {
                gcEnabled = intent.getExtras().getBoolean("isGCEnabled");
            }
            // The fallback title is only applied inside the non-null intent branch.
            if (title == null) {
                title = getString(R.string.ZohoDesk_FileChooser_Select);
            }
        }
        // The factory-backed provider ties the MediaViewModel to this activity, so the same
        // instance is returned across configuration changes.
        viewModel = new ViewModelProvider(this,viewModelFactory).get(MediaViewModel.class);
        viewModel.setLoading(gcEnabled);
        recyclerView = (RecyclerView) findViewById(R.id.media_list);
        titleTextView = (TextView) findViewById(R.id.title);
        adapter = new MediaAdapter(viewModel);
        recyclerView.setAdapter(adapter);
        titleTextView.setText(title);
        zdThemeUtil = ZDThemeUtil.INSTANCE;
        titleTextView.setTextColor(zdThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY));
        Toolbar toolbar = findViewById(R.id.desktoolbar);
        // If the theme already gives an action bar, the layout's toolbar is hidden. Otherwise the
        // toolbar becomes the action bar, with a back arrow tinted to the on-primary colour.
        if(getSupportActionBar() != null){
            ZDFileChooserUtil.setActionBarIcon(R.drawable.zd_baseline_arrow_back_24,getSupportActionBar(),title);
            toolbar.setVisibility(View.GONE);
        }else {
            Drawable drawable = ContextCompat.getDrawable(ZDFileChooserActivity.this, R.drawable.zd_baseline_arrow_back_24);
            if (drawable != null) {
                zdThemeUtil = ZDThemeUtil.INSTANCE;
                drawable.setTint(zdThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY));
                setSupportActionBar(toolbar);
                getSupportActionBar().setHomeAsUpIndicator(drawable);
            }
        }
        zdThemeUtil = ZDThemeUtil.INSTANCE;
        toolbar.setBackgroundColor(zdThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_PRIMARY));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Observing with this activity as owner limits updates to the activity's lifecycle.
        viewModel.files.observe(this, new FileListObserver(this));

        // Media permission matching the requested MIME type
        String permission;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (mimeType.contains("image")) {
                permission = Manifest.permission.READ_MEDIA_IMAGES;
            } else if (mimeType.contains("video")) {
                permission = Manifest.permission.READ_MEDIA_VIDEO;
            } else if (mimeType.contains("audio")) {
                permission = Manifest.permission.READ_MEDIA_AUDIO;
            } else {
                permission = Manifest.permission.READ_MEDIA_IMAGES;
            }
        }else{
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        // Request code 55 must match the check in onRequestPermissionsResult. When the permission
        // is already held, layout and loading happen right away in onCreate.
        if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            String[] mPermission = {permission};
            requestPermissions(mPermission, 55);
        } else {
            setupLayoutManager();
            loadMedia();
        }

    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 55 is handled. An empty grantResults array, as when the request is cancelled,
        // takes neither branch and leaves the list empty.
        if (requestCode == 55) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupLayoutManager();
                loadMedia();
            } else if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_DENIED){
                // Works out the same permission as onCreate so the rationale check asks about the
                // one that was actually requested.
                String permission;
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    if (mimeType.contains("image")) {
                        permission = Manifest.permission.READ_MEDIA_IMAGES;
                    } else if (mimeType.contains("video")) {
                        permission = Manifest.permission.READ_MEDIA_VIDEO;
                    } else if (mimeType.contains("audio")) {
                        permission = Manifest.permission.READ_MEDIA_AUDIO;
                    } else {
                        permission = Manifest.permission.READ_MEDIA_IMAGES;
                    }
                }else{
                    permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                }
                // Permanently denied: send the user to the app's settings page
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                }
                // On denial the activity always closes, whether or not the settings page was
                // opened.
                finish();
            }
        }
    }

    public final void setupLayoutManager() {
        if(mimeType == null)
            return;
        if(!(mimeType.contains("image") || mimeType.contains("video"))) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        else
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // The path and display message are read from the returned intent. A null data intent
        // throws inside the try, so the failure is logged and the activity stays open.
        if(resultCode == RESULT_OK && requestCode == 100){
            try {
                String filePath = data.getStringExtra("uri");
                String displayMessage = data.getStringExtra("displayMessage");
                Intent intent = new Intent();
                intent.putExtra("uri", filePath);
                intent.putExtra("displayMessage", displayMessage);
                // The payLoad extra from the launching intent is returned to the caller as it is.
                intent.putExtra("payLoad", (Parcelable) getIntent().getParcelableExtra("payLoad"));
                intent.putExtra("isGCEnabled",gcEnabled);
                setResult(RESULT_OK, intent);
                finish();
            }catch (Exception e){
                Logger.INSTANCE.checkAndLogMessage("File choosing exception "+e.getMessage());
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Finishing through the home arrow sets no result here, so the caller gets RESULT_CANCELED
        // unless a result was set earlier.
        if(id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
