/*
 * A list row for one attachment that shows its name, a reformatted date and one of a download,
 * progress, complete or delete icon. setAttachment fills the text and picks the icon from the
 * attachment's own flags, asking DownloadManager for the status of an earlier download when one is
 * recorded. Tapping download enqueues a system download into the public Downloads folder and
 * stores its id on the attachment. The completion receiver then matches that id, updates the icons
 * and opens the file. The receiver is built in onFinishInflate, registered only while the view is
 * attached to a window, and the child views must be found before setAttachment is called.
 */
package com.dev.claireit.claireitdev.view;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.model.AttachmentInterface;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The attachment object is state shared with the model: its download reference and downloaded flag
 * are written here, so the next bind of the same attachment can restore the right icon.
 */
public class DialogAttachmentsItem extends RelativeLayout {
    public TextView fileName;
    public TextView fileDate;
    public ImageView downloadIcon;
    public ImageView completeIcon;
    public ImageView deleteIcon;
    public ProgressBar progressBar;

    /**
     * Stays null until setAttachment runs, and while it is null a tap on the download icon does
     * nothing.
     */
    public AttachmentInterface attachment;
    /**
     * Used for the DownloadManager and FileProvider calls; the complete-icon click casts it to
     * AppCompatActivity, so the row must be inflated with an activity context.
     */
    public Context context;
    /**
     * Created in onFinishInflate and tied to the window lifecycle through onAttachedToWindow and
     * onDetachedFromWindow.
     */
    private BroadcastReceiver onComplete;

    public DialogAttachmentsItem(Context context) {
        super(context);
        this.context = context;
    }

    public DialogAttachmentsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public DialogAttachmentsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Needs onFinishInflate to have run first, since it writes into the child views found there.
     */
    public void setAttachment(AttachmentInterface attachment) {
        this.attachment = attachment;

        fileName.setText(attachment.getName());
        try {
            // The 'Z' is matched as a literal, so no time zone change happens: both formats use
            // the default zone, and the clock time passes through unchanged with only the order
            // reversed to day-month-year and a leading space added.
            SimpleDateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            SimpleDateFormat toFormat = new SimpleDateFormat(" dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);

            Date date = fromFormat.parse(attachment.getDate());
            fileDate.setText(toFormat.format(date));
        } catch (ParseException e) {
            // A date in any other shape is shown exactly as received instead of being dropped.
            fileDate.setText(attachment.getDate());
        }

        // A deletable attachment always gets the delete icon, whatever its download state.
        if (this.attachment.canBeDeleted()) {
            downloadIcon.setVisibility(GONE);
            deleteIcon.setVisibility(VISIBLE);
        } else if (this.attachment.get_downloadReference() > 0) {
            if (this.attachment.is_downloaded()) {
                downloadIcon.setVisibility(GONE);
                completeIcon.setVisibility(VISIBLE);
            } else {
                try {
                    DownloadManager.Query query = new DownloadManager.Query();

                    query.setFilterById(this.attachment.get_downloadReference());
                    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = manager.query(query);

                    // An id the DownloadManager no longer knows gives an empty cursor, so no icon
                    // changes and the download icon stays.
                    if (c.moveToFirst() && c.getCount() > 0) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        switch (status) {
                            // Every state that is not yet finished shows the spinner; the
                            // completion broadcast later swaps it for the final icon.
                            case DownloadManager.STATUS_PAUSED:
                            case DownloadManager.STATUS_PENDING:
                            case DownloadManager.STATUS_RUNNING:
                                downloadIcon.setVisibility(GONE);
                                progressBar.setVisibility(VISIBLE);

                                break;
                            case DownloadManager.STATUS_SUCCESSFUL:
                                downloadIcon.setVisibility(GONE);
                                completeIcon.setVisibility(VISIBLE);

                                // Caching success on the attachment lets later binds skip this
                                // query through the is_downloaded branch.
                                this.attachment.set_downloaded(true);
                                break;

                            case DownloadManager.STATUS_FAILED:
                                // Clearing the reference makes the next bind treat the file as
                                // never downloaded, so the download icon remains available to
                                // retry.
                                this.attachment.set_downloadReference(0);
                                break;
                        }
                    }
                    c.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Looks up the children and wires all three click listeners plus the completion receiver, so
     * it must run before setAttachment and onAttachedToWindow.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        fileName = findViewById(R.id.file_name);
        fileDate = findViewById(R.id.file_date);
        downloadIcon = findViewById(R.id.download_icon);
        completeIcon = findViewById(R.id.complete_icon);
        deleteIcon = findViewById(R.id.delete_icon);
        progressBar = findViewById(R.id.download_progress);

        downloadIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (attachment != null) {
                    try {
                        // Up to API 28, writing to the public Downloads folder needs
                        // WRITE_EXTERNAL_STORAGE; it is only checked here, and when it is missing
                        // a toast is shown without starting the download.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(getContext(), getContext().getString(R.string.no_external_storage), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // With an empty URL the tap does nothing and the icons stay as they were.
                        if (!attachment.getUrl().equals("")) {
                            // The file is saved under the attachment's name, and the system shows
                            // a notification when it completes.
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(attachment.getUrl()))
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, attachment.getName());
                            DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);

                            // The icons switch before enqueue so the spinner shows at once; the
                            // catch below puts the download icon back if building the request or
                            // enqueueing throws.
                            progressBar.setVisibility(VISIBLE);
                            downloadIcon.setVisibility(GONE);
                            completeIcon.setVisibility(GONE);

                            long downloadId = manager.enqueue(request);

                            // The stored id is what the completion receiver and setAttachment use
                            // to find this download again.
                            attachment.set_downloadReference(downloadId);
                            attachment.set_downloaded(false);
                        }
                    } catch (Exception e) {
                        progressBar.setVisibility(GONE);
                        downloadIcon.setVisibility(VISIBLE);
                    }
                }
            }
        });

        completeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Acts only once a finished download is recorded; otherwise the tap is
                    // ignored.
                    if (attachment.is_downloaded() && attachment.get_downloadReference() > 0) {
                        DownloadManager.Query query = new DownloadManager.Query();

                        query.setFilterById(attachment.get_downloadReference());
                        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        Cursor c = manager.query(query);

                        try {
                            if (c.moveToFirst() && c.getCount() > 0) {
                                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                                if (status == DownloadManager.STATUS_SUCCESSFUL) {

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // COLUMN_LOCAL_URI holds a file URI, so its path becomes a
                                    // File and is wrapped as a content URI under the configured
                                    // provider authority. If the path lies outside the provider's
                                    // paths, getUriForFile throws and the generic catch ends the
                                    // click.
                                    intent.setData(FileProvider.getUriForFile(context, context.getString(R.string.file_provider_auth_uri), new File(Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath())));
                                    // Lets the receiving app read the content URI without holding
                                    // storage permission.
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                    ((AppCompatActivity)context).startActivity(intent);

                                }
                            }
                        } finally {
                            // The cursor is closed on every path, including when building or
                            // starting the intent throws.
                            c.close();
                        }
                    }
                } catch (ActivityNotFoundException e) {
                    // Thrown when no installed app handles the file's type.
                    Toast.makeText(getContext(), "Unknown file type, cannot open it", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {

                }
            }
        });

        deleteIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // What deleting means is left to the attachment; this view changes no icons
                    // itself.
                    attachment.isDeleted();
                } catch (Exception e) {
                    Toast.makeText(getContext(), getContext().getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                }
            }

        });

        // Every row's receiver gets every DOWNLOAD_COMPLETE broadcast, so the id comparison limits
        // each row to its own download. A missing extra gives -1, which never matches a stored
        // reference.
        onComplete = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                try {
                    long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                    if (referenceId == attachment.get_downloadReference()) {
                        // The icons are reset to download first, so a failed or cancelled download
                        // leaves the retry icon; only a successful one switches to complete below.
                        progressBar.setVisibility(GONE);
                        downloadIcon.setVisibility(VISIBLE);
                        completeIcon.setVisibility(GONE);

                        DownloadManager.Query query = new DownloadManager.Query();

                        query.setFilterById(attachment.get_downloadReference());
                        DownloadManager manager = (DownloadManager) ctxt.getSystemService(Context.DOWNLOAD_SERVICE);
                        Cursor c = manager.query(query);

                        try {
                            if (c.moveToFirst() && c.getCount() > 0) {
                                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    // On success the flag is set and the file opens right away,
                                    // using the same content URI path as the complete-icon click.
                                    attachment.set_downloaded(true);

                                    downloadIcon.setVisibility(GONE);
                                    completeIcon.setVisibility(VISIBLE);

                                    Intent intent2 = new Intent(Intent.ACTION_VIEW);

                                    intent2.setData(FileProvider.getUriForFile(ctxt, ctxt.getString(R.string.file_provider_auth_uri), new File(Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath())));
                                    intent2.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                    getContext().startActivity(intent2);
                                }
                            }
                        } finally {
                            c.close();
                        }
                    }
                } catch (Exception e) {
                    // Any exception is logged at debug level, including one from a broadcast that
                    // arrives before setAttachment has run.
                    Log.d("oyo", e.toString());
                }
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The completion broadcast comes from the download provider, so the receiver must be exported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Each attach registers the receiver once, and the matching onDetachedFromWindow
            // unregisters it.
            context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        } else {
            // Before API 33 there is no exported flag argument, so the plain two-argument form is
            // used.
            context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the context from keeping this row's receiver after the row leaves the window.
        context.unregisterReceiver(onComplete);
    }
}
