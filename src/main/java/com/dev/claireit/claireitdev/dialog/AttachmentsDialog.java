/*
 * Shows a modal dialog that lists the current appointment's attachments and its car's attachments,
 * each list sorted in descending order of created_on, and lets the user pick several documents to
 * upload. setPickedFiles handles the picked URIs one at a time. It copies each one into a local
 * file, uploads it as multipart, turns the returned URL into an Attachment, and calls itself again
 * from the upload callback until no URIs are left. attachURLs then sends the whole collected batch
 * against an appointment note. On success it rebuilds both lists and tells the host activity.
 * While work runs, the progress bar replaces the scroll view, the OK button will not close the
 * dialog, and a 401 reply swaps the dialog for a login dialog.
 */
package com.dev.claireit.claireitdev.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Attachment;
import com.dev.claireit.claireitdev.model.CarAttachment;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.model.Note;
import com.dev.claireit.claireitdev.model.Url;
import com.dev.claireit.claireitdev.util.AppFileHelper;
import com.dev.claireit.claireitdev.util.PhotoHelper;
import com.dev.claireit.claireitdev.view.DialogAttachmentsItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AttachmentsDialog extends DialogFragment
{
	private ProgressBar progressBar;
	private ScrollView scrollView;
	private TextView appTitle;
	private LinearLayout appListView;
	private TextView carTitle;
	private LinearLayout carListView;
	/**
	 * Host activity set in onAttach and cleared in onDetach, so the upload callbacks must check it
	 * for null before calling attachmentAdded.
	 */
	private AttachmentDialogInterface listener;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try{
			// The host must implement AttachmentDialogInterface; otherwise attaching fails with a
			// ClassCastException that names the context.
			listener = (AttachmentDialogInterface) context;
		}catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement AttachmentDialogInterface");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_attachments, null);
		builder.setView(view).setPositiveButton(R.string.barcode_ok, (dialog, id)->
		{
			// Refuses to close while an upload batch is running, that is while the progress bar is
			// not GONE.
			if(progressBar.getVisibility() == View.GONE)
				AttachmentsDialog.this.dismiss();
		});
		
		// register document picker result
		ActivityResultLauncher<String[]> addAttachmentLauncher = registerForActivityResult(
				new ActivityResultContracts.OpenMultipleDocuments()
				{
					
					// Adding CATEGORY_OPENABLE limits the picker to documents that can be opened
					// as a stream, which the copy in setPickedFiles relies on through
					// openInputStream.
					@Override
					public Intent createIntent(Context context, String[] input)
					{
						// for get all file
						Intent intent = super.createIntent(context, input);
						// for get only openable file
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						return intent;
					}
				}, new ActivityResultCallback<List<Uri>>()
		{
			@Override
			public void onActivityResult(List<Uri> result)
			{
				// Each pick starts a new batch with an empty attachment list. If the user picks
				// nothing, setPickedFiles only restores the list view.
				setPickedFiles(result, new ArrayList<>());
			}
		});
		
		// Create the AlertDialog object and return it
		AlertDialog dialog = builder.create();
		// With cancel and outside touch both turned off, the OK button is the only way out, and it
		// checks the progress bar first.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// show() must run before getButton and findViewById, because the AlertDialog creates its
		// buttons and content views only when it is shown.
		dialog.show();
		// The button's own listener replaces the one that always closes the dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
		{
			if(progressBar.getVisibility() == View.GONE)
				AttachmentsDialog.this.dismiss();
		});
		
		// These view fields stay null until this point; setPickedFiles and the callbacks check
		// them for null before touching them.
		progressBar = dialog.findViewById(R.id.attachment_progress);
		scrollView = dialog.findViewById(R.id.attachments_scrollview);
		ImageButton btAdd = dialog.findViewById(R.id.add_wo_attachment);
		btAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// for get all file
				String[] mimeTypes = {"*/*"};
				addAttachmentLauncher.launch(mimeTypes);
			}
		});
		
		appTitle = dialog.findViewById(R.id.appointment_title);
		appListView = dialog.findViewById(R.id.attachments_list);
		carTitle = dialog.findViewById(R.id.car_title);
		carListView = dialog.findViewById(R.id.attachments_car_list);
		displayList();
		
		try{
			// Only on API 28 and lower, storage write permission is requested with request code 1
			// after a toast. Any exception from the check is swallowed so the dialog still opens.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
			{
				if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				{
					Toast.makeText(requireContext(), requireContext().getString(R.string.no_external_storage), Toast.LENGTH_SHORT).show();
					ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				}
			}
		} catch (Exception ignored){}
		return dialog;
	}
	
	/**
	 * Both containers are emptied before displayList runs, because displayList only appends items
	 * and would otherwise duplicate every row.
	 */
	public synchronized void invalidateList()
	{
		appListView.removeAllViews();
		carListView.removeAllViews();
		displayList();
	}
	
	private void displayList()
	{
		// no context
		if(getContext() == null || getActivity() == null) return;
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		Appointment appointment = ClaireApplication.getAppointment(requireContext());
		// no appointment
		if(appointment == null)
		{
			// Without an appointment both lists stay as they were and only a toast appears.
			Toast.makeText(requireContext(), this.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
			return;
		}
		
		List<Attachment> appointmentAttachmentList = appointment.getAttachments();
		if(!appointmentAttachmentList.isEmpty())
		{
			// Sorts the appointment's own list in place. Swapping o1 and o2 in compareTo gives
			// descending order.
			appointmentAttachmentList.sort((o1, o2)->o2.getCreated_on().compareTo(o1.getCreated_on()));
			// The try wraps each item, so one item that fails to inflate or bind is skipped and
			// the rest are still shown.
			for(Attachment attachment : appointmentAttachmentList) try
			{
				// listview item
				DialogAttachmentsItem item = (DialogAttachmentsItem) inflater.inflate(R.layout.dialog_attachments_item, null);
				item.setAttachment(attachment);
				// Margins are set after addView because an item inflated with a null root has no
				// layout params until the LinearLayout assigns its default
				// LinearLayout.LayoutParams. This leaves a 20 px gap below each row.
				appListView.addView(item);
				((LinearLayout.LayoutParams) item.getLayoutParams()).setMargins(0, 0, 0, 20);
			} catch (Exception ignored) {}
			appTitle.setVisibility(View.VISIBLE);
		}
		else appTitle.setVisibility(View.GONE);
		
		// The car list gets the same treatment: an in-place descending sort by created_on,
		// per-item error skipping, and a heading shown only when the list is non-empty.
		List<CarAttachment> carAttachmentList = appointment.getCar().getAttachments();
		if(!carAttachmentList.isEmpty())
		{
			carAttachmentList.sort(new Comparator<CarAttachment>()
			{
				@Override
				public int compare(CarAttachment o1, CarAttachment o2)
				{
					return o2.getCreated_on().compareTo(o1.getCreated_on());
				}
			});
			
			for(CarAttachment attachment : carAttachmentList) try
			{
				// listview item
				DialogAttachmentsItem item = (DialogAttachmentsItem) inflater.inflate(R.layout.dialog_attachments_item, null);
				item.setAttachment(attachment);
				carListView.addView(item);
				((LinearLayout.LayoutParams) item.getLayoutParams()).setMargins(0, 0, 0, 20);
			} catch (Exception ignored) {}
			carTitle.setVisibility(View.VISIBLE);
		}
		else carTitle.setVisibility(View.GONE);
	}
	
	/**
	 * Handles a batch by recursion across async callbacks. Each call takes the first URI from uris
	 * and uploads it, and the callback calls again with the shortened list and the growing
	 * attachments list. For example, three URIs give three uploads in sequence and then a single
	 * attachURLs call carrying three attachments.
	 */
	public void setPickedFiles(List<Uri> uris, List<Attachment> attachments)
	{
		// No view
		if(progressBar == null || scrollView == null || getContext() == null)
		{
			Toast.makeText(getActivity(), this.getString(R.string.com_error), Toast.LENGTH_SHORT).show();
			return;
		}
		// It is empty list
		if(uris.isEmpty())
		{
			// Ends the batch by showing the list again. The upload callback recurses only while
			// URIs remain, so an empty list arrives here only on the first call.
			if(this.progressBar != null && this.scrollView != null)
			{
				this.progressBar.setVisibility(View.GONE);
				this.scrollView.setVisibility(View.VISIBLE);
			}
			return;
		}
		
		// remove first element of list and save to file
		Uri attachUri = uris.remove(0);
		this.progressBar.setVisibility(View.VISIBLE);
		this.scrollView.setVisibility(View.GONE);
		// Stays empty if the display-name query finds no row or fails.
		String fileName = getFileName(attachUri);
		Appointment appointment = ClaireApplication.getAppointment(getContext());
		File file = null;
		
		try{
			// The local copy is named through PhotoHelper from the appointment id and the picked
			// file name. Any failure in creating or copying it ends the whole batch here without
			// calling attachURLs.
			file = PhotoHelper.createImageFile(getContext(), appointment.getId(), fileName, "");
			
			//开启输入输出流
			try (InputStream is = requireContext().getContentResolver().openInputStream(attachUri);
				OutputStream os = new FileOutputStream(file))
			{
				//调用输入流的read方法得到字节数组
				byte[] buffer = new byte[8192];
				int len = 0;
				// read returns -1 at end of stream. Each pass writes only the len bytes actually
				// read into the 8 KB buffer.
				while ((len = is.read(buffer)) != -1) {
					//调用输出流write方法，根据上面的字节数组写出字节流
					//0，表示从第多少位开始
					//len，表示写出了多少个字节
					os.write(buffer, 0, len);
				}
			}
		}catch(Exception e){
			Toast.makeText(getActivity(), this.getString(R.string.com_error), Toast.LENGTH_SHORT).show();
			this.progressBar.setVisibility(View.GONE);
			this.scrollView.setVisibility(View.VISIBLE);
			return;
		}
		
		// build the upload path
		Location location = ClaireApplication.getLocation(getContext());
		// With a location whose id is 12 and name is "North", this gives "12_North" and the path
		// "12_North/<bucket path>/<appointment id>_<wo_nr>". Without a location, the first segment
		// is "unknown".
		String locationPath = location == null ?  "unknown" : location.getId() + "_" + location.getName();
		String path = locationPath + "/" +
				appointment.getCreatedBucketPath() + "/" +
				appointment.getId() + "_" + appointment.getWo_nr();
		
		// create RequestBody instance from file
		File finalFile = file;
		// The MIME type is taken from the picked URI, not from the local copy, and is reused later
		// as the Attachment type.
		String mimeType = AppFileHelper.getMimeType(getContext(), attachUri);
		RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), finalFile);

		// MultipartBody.Part is used to send also the actual file name
		MultipartBody.Part body = MultipartBody.Part.createFormData("file", fileName, requestFile);

		// add another part within the multipart request
		RequestBody sPath = RequestBody.create(MediaType.parse("text/plain"), path);
		
		// Retrofit runs the callback asynchronously after the upload, so the recursion in
		// onResponse does not deepen the call stack.
		ClaireApplication.getClientV2(requireContext())
			.uploadAppointmentAttachment(body, sPath).enqueue(new Callback<Envelope<Url>>()
			{
				@Override
				public void onResponse(Call<Envelope<Url>> call, Response<Envelope<Url>> response) {
					// dialog no longer attached
					if(!isAdded())
					{
						if(AttachmentsDialog.this.progressBar != null && AttachmentsDialog.this.scrollView != null)
						{
							AttachmentsDialog.this.progressBar.setVisibility(View.GONE);
							AttachmentsDialog.this.scrollView.setVisibility(View.VISIBLE);
						}
						return;
					}
					
					// url stays null when the body is missing, which sends a successful status
					// into the error branch.
					Url url = response.body() == null ? null : response.body().getData(new Url());
					// login again
					if(response.code() == 401 && getFragmentManager() != null)
					{
						AttachmentsDialog.this.dismiss();
						new LoginDialog().show(getFragmentManager(), "LoginDialog");
					}
					else if(response.isSuccessful() && url != null)
					{
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
						// The creation time is formatted in UTC with a literal Z suffix.
						dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						String date = dateFormat.format(new Date());
						Attachment attachment = new Attachment();
						attachment.setName(fileName);
						attachment.setUrl(url.getUrl());
						attachment.setType(mimeType);
						attachment.setCreated_on(date);
						attachments.add(attachment);
						
						// is there any uri in list
						if(uris.isEmpty())
						{
							// Uses any existing note whose type id is 6; otherwise it uses a new
							// Note for this appointment. Every attachment collected in this batch
							// is appended to that note's list before it is sent.
							Note note = appointment.getNotes().stream().filter(dbNote -> dbNote.getAppointment_note_type_id() == 6)
									.findAny().orElse(new Note(appointment.getId()));
							note.getAttachments().addAll(attachments);
							attachURLs(note);
						}else{
							// upload next element
							setPickedFiles(uris, attachments);
						}
					}
					else {
						// Any other status, or a missing URL, shows an error and stops the batch;
						// the remaining URIs are not uploaded.
						Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
						if(progressBar != null && scrollView != null)
						{
							progressBar.setVisibility(View.GONE);
							scrollView.setVisibility(View.VISIBLE);
						}
					}
				}

				@Override
				public void onFailure(Call<Envelope<Url>> call, Throwable e) {
					// The views are restored before the isAdded check, so the progress state is
					// reset even when no toast can be shown. Canceled calls end silently.
					if(progressBar != null && scrollView != null)
					{
						progressBar.setVisibility(View.GONE);
						scrollView.setVisibility(View.VISIBLE);
					}
					
					if(!isAdded()) return;
					if(call.isCanceled()) return;
					Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
				}
			});
	}
	
	/**
	 * Returns the DISPLAY_NAME column of the first row, or an empty string when there is no row or
	 * the query throws. The cursor is closed in finally on every path.
	 */
	public String getFileName(Uri uri) {
		String result = "";
		Cursor cursor = null;
		try {
			cursor = getActivity().getContentResolver().query(uri, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
			}
		}  catch(Exception e){
			Toast.makeText(getActivity(), this.getString(R.string.com_error), Toast.LENGTH_SHORT).show();
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * A note with a positive id is updated by its appointment_note_id; otherwise a new one is
	 * created under appointment_id. Both requests carry the note text and the note's full
	 * attachment list.
	 */
	public void attachURLs(Note note)
	{
		// no context
		if(getContext() == null) return;
		
		// push attachments
		Map<String, Object> data = new HashMap<>();
		if(note.getId() > 0)
			data.put("appointment_note_id", note.getId());
		else data.put("appointment_id", note.getAppointment_id());
		data.put("note", note.getNote());
		data.put("attachments", note.getAttachments());
		(note.getId() > 0 ?
				ClaireApplication.getAppointmentClient(requireContext()).updateAppointmentAttachment(data) :
				ClaireApplication.getAppointmentClient(requireContext()).createAppointmentAttachment(data) )
		.enqueue(new Callback<Object>()
		{
			// Mirrors the upload callback: if detached, only the views are restored; a 401
			// triggers login; other failures show a toast and restore the views.
			@Override
			public void onResponse(Call<Object> call, Response<Object> response)
			{
				// dialog no longer attached
				if(!isAdded())
				{
					if(AttachmentsDialog.this.progressBar != null && AttachmentsDialog.this.scrollView != null)
					{
						AttachmentsDialog.this.progressBar.setVisibility(View.GONE);
						AttachmentsDialog.this.scrollView.setVisibility(View.VISIBLE);
					}
					return;
				}
				
				// login again
				if(response.code() == 401 && getFragmentManager() != null)
				{
					AttachmentsDialog.this.dismiss();
					new LoginDialog().show(getFragmentManager(), "LoginDialog");
				}
				else if(response.isSuccessful())
				{
					try
					{
						// On success the lists are redrawn from the appointment held by
						// ClaireApplication, and the host is told so it can refresh its own views.
						invalidateList();
						if(listener != null)
							listener.attachmentAdded();
						if(progressBar != null && scrollView != null)
						{
							progressBar.setVisibility(View.GONE);
							scrollView.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
						if(progressBar != null && scrollView != null)
						{
							progressBar.setVisibility(View.GONE);
							scrollView.setVisibility(View.VISIBLE);
						}
					}
				}
				else {
					Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
					if(progressBar != null && scrollView != null)
					{
						progressBar.setVisibility(View.GONE);
						scrollView.setVisibility(View.VISIBLE);
					}
				}
			}
			
			@Override
			public void onFailure(Call<Object> call, Throwable t)
			{
				failedToAttach(call);
			}
		});
	}
	
	/**
	 * Shared by attachURLs failures. It always resets the progress state, and it skips the toast
	 * when the fragment is detached or the call was canceled.
	 */
	private void failedToAttach(Call<Object> call)
	{
		if(progressBar != null && scrollView != null)
		{
			progressBar.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
		}
		if(!isAdded()) return;
		if(call != null && call.isCanceled()) return;
		Toast.makeText(getActivity(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
	}
}
