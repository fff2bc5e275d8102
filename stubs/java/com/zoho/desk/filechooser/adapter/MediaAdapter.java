package com.zoho.desk.filechooser.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import com.zoho.desk.filechooser.MediaFile;
import com.zoho.desk.filechooser.MediaViewModel;
import com.zoho.desk.filechooser.ZDFileChooserDetailedPreviewActivity;
import com.zoho.desk.filechooser.ZDFileChooserImagePreviewActivity;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: the file chooser's list, one row (the file's name) per media file; a tap opens the
 * file's preview for choosing (request 100, which ZDFileChooserActivity answers).
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.Holder> {
    private final MediaViewModel viewModel;
    private final List<MediaFile> files = new ArrayList<>();

    public MediaAdapter(MediaViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public void setFiles(List<MediaFile> newFiles) {
        files.clear();
        if (newFiles != null) {
            files.addAll(newFiles);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setPadding(24, 24, 24, 24);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        MediaFile file = files.get(position);
        holder.name.setText(file.getName());
        holder.name.setOnClickListener(v -> open(v.getContext(), file));
    }

    private static void open(Context context, MediaFile file) {
        String type = file.getMimeType() == null ? "" : file.getMimeType();
        Class<?> preview = type.startsWith("image") ? ZDFileChooserImagePreviewActivity.class
                : ZDFileChooserDetailedPreviewActivity.class;
        Intent intent = new Intent(context, preview)
                .putExtra("path", file.getPath())
                .putExtra("fileName", file.getName())
                .putExtra("isChooser", true);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 100);
        }
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(TextView view) {
            super(view);
            name = view;
        }
    }
}
