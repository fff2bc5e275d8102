/*
 * A view holding a video's local path and remote URL. Its play button opens
 * FullScreenVideoActivity with the path when one is present, otherwise with the URL, and shows an
 * error toast when both are empty. Both strings are saved and restored with the view state.
 */
package com.dev.claireit.claireitdev.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.FullScreenVideoActivity;

public class VideoUploadView extends RelativeLayout {

    private String path;
    private String url;

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the parent state in a Bundle beside path and url, so onRestoreInstanceState must
        // unwrap it under the same superState key.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putString("path", path);
        bundle.putString("url", url);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            path = bundle.getString("path");
            url = bundle.getString("url");
            // The parent must receive its own saved state, not this Bundle.
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    public VideoUploadView(Context context) {
        super(context);
    }

    public VideoUploadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoUploadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getId() == View.NO_ID) {
            setId(View.generateViewId());
        }
        // The handler is bound only here, and the framework calls onFinishInflate after inflating
        // this view's XML children, so an instance built in code gets no click handling unless
        // this method runs.
        findViewById(R.id.play_button).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if ((url == null || url.equals("")) && (path == null || path.equals(""))) {
                    Toast.makeText(getContext(), R.string.com_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                String uri = path == null || path.equals("") ? url : path;
                Intent intent = new Intent(getContext(), FullScreenVideoActivity.class);
                intent.putExtra("com.dev.claireit.claireitdev.fullscreen_video.uri", uri);
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * Null reads as empty, so neither getter ever returns null.
     */
    public String getPath() {
        return path == null ? "" : path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url == null ? "" : url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
