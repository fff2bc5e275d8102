/*
 * Lets a driver hand a key back by choosing a locker and a recipient, then confirming. onStart
 * resets the views and checks that the appointment has some reachable recipient. It then loads
 * Sharebox cabinets and Acses lockers in parallel, and the later of the two callbacks builds the
 * locker spinner. Choosing a locker fills the recipient spinner, and choosing a recipient enables
 * confirm. Confirm then either opens the QR scanner for the Claire keylocker, or posts the drop to
 * the Sharebox or Acses client. The positions chosen in both spinners are kept in fields that the
 * confirm handlers turn back into cabinets, lockers and notes.
 */
package com.dev.claireit.claireitdev.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.AcsesLocker;
import com.dev.claireit.claireitdev.model.AcsesLockers;
import com.dev.claireit.claireitdev.model.AcsesPin;
import com.dev.claireit.claireitdev.model.Appointment;
import com.dev.claireit.claireitdev.model.Dealer;
import com.dev.claireit.claireitdev.model.Driver;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.model.Note;
import com.dev.claireit.claireitdev.model.ShareboxCabinet;
import com.dev.claireit.claireitdev.model.ShareboxCabinets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Both spinner positions are stored as ints, so the confirm handlers must rebuild lists in the
 * same order and with the same filters that the spinners were built from.
 */
public class DropKeyBackDialog extends DialogFragment {
  /**
   * Takes -1 when nothing is chosen and -2 for the Claire keylocker. From 0 to cabinets.size()-1
   * it is a Sharebox cabinet, and from there up to cabinets.size()+acsesLockers.size()-1 it is an
   * Acses locker.
   */
  private int lockerSelection = -1;
  /**
   * Position in the recipient spinner, or -1 when none is chosen; confirm does nothing while it is
   * negative.
   */
  private int customerSelection = -1;

  /**
   * Set in onStart when the location has the Claire keylocker; it adds the "scan QR code" entry at
   * spinner position 0.
   */
  private boolean claireKeylockerIsEnabled = false;
  /**
   * Filled by the Sharebox callback and emptied on each onStart.
   */
  final ArrayList<ShareboxCabinet> cabinets = new ArrayList<>();
  final ArrayList<AcsesLocker> acsesLockers = new ArrayList<>();
  /**
   * Built only in keylocker mode, holding one Note per recipient spinner entry in the same order,
   * so customerSelection indexes it directly.
   */
  final ArrayList<Note> notes = new ArrayList<>();

  private Button confirm;
  private Button cancel;
  private ProgressBar progress;
  private TextView noLockersAvailable;
  private TextView noCustomerAvailable;
  private TextView dropInWhichKeylocker;
  private Spinner lockers;
  private TextView shareboxLocationLabel;
  private EditText shareboxLocationId;
  private TextView customerLabel;
  private Spinner customers;
  private TextView acsesInstruction;
  private TextView acsesPin;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    LayoutInflater inflater = getActivity().getLayoutInflater();

    // Inflate and set the layout for the dialog
    // Pass null as the parent view because its going in the dialog layout
    builder.setView(inflater.inflate(R.layout.dialog_drop_key_back, null))
        .setNegativeButton(R.string.cancel, (dialog, b) -> dialog.dismiss())
        .setPositiveButton(R.string.confirm, (dialog, b) -> {});

    AlertDialog dialog = builder.create();
    // The dialog is shown here because getButton returns the buttons only after show(); without
    // it, confirm and cancel would be null in onStart.
    dialog.show();

    // The positive button's builder listener is empty; onStart replaces the button's own click
    // listener so that confirm does not close the dialog by itself.
    confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
    progress = dialog.findViewById(R.id.drop_key_back_progress);
    dropInWhichKeylocker = dialog.findViewById(R.id.drop_key_back_choose_keylocker);
    noLockersAvailable = dialog.findViewById(R.id.no_lockers_available);
    noCustomerAvailable = dialog.findViewById(R.id.no_reachable_customer_available);
    lockers = dialog.findViewById(R.id.drop_key_back_keylocker_dropdown);
    shareboxLocationLabel = dialog.findViewById(R.id.drop_back_sharebox_location_label);
    shareboxLocationId = dialog.findViewById(R.id.drop_back_sharebox_location_id);
    customerLabel = dialog.findViewById(R.id.drop_key_back_choose_customer);
    customers = dialog.findViewById(R.id.drop_key_back_customer_dropdown);
    acsesInstruction = dialog.findViewById(R.id.drop_key_back_enter_acses_pin);
    acsesPin = dialog.findViewById(R.id.drop_key_back_acses_pin);

    return dialog;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Confirm stays disabled and greyed out until the recipient spinner reports a selection.
    confirm.setEnabled(false);
    confirm.setBackgroundColor(getContext().getColor(R.color.dark_grey));
    confirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clicks are ignored while a request is in flight, so a second tap cannot send a second
        // drop.
        if (progress.getVisibility() == View.VISIBLE)
          return;

        if (customerSelection < 0)
          return;

        // Example with keylocker on, 2 cabinets and 1 Acses locker: -2 scans a QR code, 0 or 1 is
        // a cabinet, and 2 is Acses locker 0.
        if (lockerSelection == -2 && claireKeylockerIsEnabled) {
          showQRCodeScanner();
        } else if (!cabinets.isEmpty() && lockerSelection > -1 && lockerSelection < cabinets.size()) {
          dropBackInCabinet();
        } else if (!acsesLockers.isEmpty() && lockerSelection >= cabinets.size() && lockerSelection < cabinets.size() + acsesLockers.size()) {
          dropBackInAcsesLocker();
        }
      }
    });

    // Every optional view starts hidden, and later steps reveal only the ones that apply.
    noLockersAvailable.setVisibility(View.GONE);
    noCustomerAvailable.setVisibility(View.GONE);
    shareboxLocationLabel.setVisibility(View.GONE);
    shareboxLocationId.setVisibility(View.GONE);
    customerLabel.setVisibility(View.GONE);
    customers.setVisibility(View.GONE);
    dropInWhichKeylocker.setVisibility(View.GONE);
    lockers.setVisibility(View.GONE);
    // A second start (the app back from the background) loads the lockers again.
    cabinets.clear();
    acsesLockers.clear();

    Location me = ClaireApplication.getLocation(getContext());
    Appointment appointment = ClaireApplication.getAppointment(getContext());
    if (me != null && appointment != null) {
      Driver customer = appointment.getCustomer_driver();
      // With no customer email or mobile and no note of type 9, there is nobody to notify, so
      // nothing is loaded and only the warning is shown.
      if (customer.getEmail_business().equals("")
          && customer.getEmail_private().equals("")
          && customer.getTel_mobile_business().equals("")
          && customer.getTel_mobile_private().equals("")
          && appointment.getNotes().stream().noneMatch(note -> note.getAppointment_note_type_id() == 9)) {
        noCustomerAvailable.setVisibility(View.VISIBLE);
      } else {
        // An array is used because the anonymous callbacks cannot reassign a captured local but
        // can change its elements. Each flag stays true until its own request finishes, and
        // whichever callback clears the last flag renders the dropdown.
        final boolean[] shareboxAcsesLoading = {me.is_sharebox_enabled(), me.is_acses_enabled()};
        if (shareboxAcsesLoading[0] || shareboxAcsesLoading[1])
          showProgress(true);

        if (shareboxAcsesLoading[0]) {
          Map<String, Integer> args = new HashMap<>();
          args.put("appointment_id", appointment.getId());
          ClaireApplication.getShareboxClient(getContext()).listAvailableCabinets(args).enqueue(new Callback<Envelope<ShareboxCabinets>>() {
            @Override
            public void onResponse(Call<Envelope<ShareboxCabinets>> call, Response<Envelope<ShareboxCabinets>> response) {
              // Without this check, a response arriving after the fragment is detached would crash
              // in getString or getContext.
              if (!isAdded())
                return;
              Envelope<ShareboxCabinets> res = response.body();

              if (response.isSuccessful() && res != null) {
                cabinets.addAll(res.getData(new ShareboxCabinets()).getCabinets());
              } else if (response.code() == 401) {
                Toast.makeText(getContext(), getString(R.string.unauthorized), Toast.LENGTH_SHORT).show();
              } else {
                Toast.makeText(getContext(), getString(R.string.com_refresh), Toast.LENGTH_SHORT).show();
              }

              // The flag is cleared on success and on error alike, so an error response still
              // leads to a render with whatever else was loaded.
              shareboxAcsesLoading[0] = false;

              // If the Acses request is still pending, rendering waits for its callback.
              if (!shareboxAcsesLoading[1])
                renderLockerDropdown();
            }

            @Override
            public void onFailure(Call<Envelope<ShareboxCabinets>> call, Throwable t) {
              if (!isAdded())
                return;
              // A network failure counts as finished too, so the other request's callback can
              // still render the dropdown.
              shareboxAcsesLoading[0] = false;

              Toast.makeText(getContext(), getString(R.string.com_refresh), Toast.LENGTH_SHORT).show();

              if (!shareboxAcsesLoading[1])
                renderLockerDropdown();
            }
          });
        }

        if (shareboxAcsesLoading[1]) {
          Map<String, Integer> args = new HashMap<>();
          args.put("dealer_location_id", appointment.getDealer_location_id());
          ClaireApplication.getAcsesClient(getContext()).listAvailableLockers(args).enqueue(new Callback<Envelope<AcsesLockers>>() {
            @Override
            public void onResponse(Call<Envelope<AcsesLockers>> call, Response<Envelope<AcsesLockers>> response) {
              if (!isAdded())
                return;
              Envelope<AcsesLockers> res = response.body();

              if (response.isSuccessful() && res != null) {
                acsesLockers.addAll(res.getData(new AcsesLockers()).getLockers());
              } else if (response.code() == 401) {
                Toast.makeText(getContext(), getString(R.string.unauthorized), Toast.LENGTH_SHORT).show();
              } else {
                Toast.makeText(getContext(), getString(R.string.com_refresh), Toast.LENGTH_SHORT).show();
              }

              // Mirrors the Sharebox callback: it marks Acses done and renders only if Sharebox is
              // no longer loading.
              shareboxAcsesLoading[1] = false;

              if (!shareboxAcsesLoading[0])
                renderLockerDropdown();
            }

            @Override
            public void onFailure(Call<Envelope<AcsesLockers>> call, Throwable t) {
              if (!isAdded())
                return;
              shareboxAcsesLoading[1] = false;

              Toast.makeText(getContext(), getString(R.string.com_refresh), Toast.LENGTH_SHORT).show();

              if (!shareboxAcsesLoading[0])
                renderLockerDropdown();
            }
          });
        }

        // With only the keylocker enabled there is no locker list to wait for, so the recipient
        // spinner is shown at once. When other systems are enabled too, the keylocker appears as
        // the first locker entry instead.
        if (me.is_keylocker_enabled()) {
          claireKeylockerIsEnabled = true;
          if (!me.is_sharebox_enabled() && !me.is_acses_enabled())
            renderCustomerDropdown(false, false);
        }
      }
    }
  }

  public void renderLockerDropdown() {
    showProgress(false);

    // Nothing was loaded and no keylocker is enabled, so there is nothing to choose from.
    if (!claireKeylockerIsEnabled && cabinets.isEmpty() && acsesLockers.isEmpty()) {
      noLockersAvailable.setVisibility(View.VISIBLE);
    } else if (cabinets.isEmpty() && acsesLockers.isEmpty()) {
      // If only claire system is enabled and it is enabled select it by default and continue
      renderCustomerDropdown(false, false);
    } else {
      dropInWhichKeylocker.setVisibility(View.VISIBLE);
      lockers.setVisibility(View.VISIBLE);

      // Array length is cabinets plus lockers plus one QR entry when the keylocker is on; for
      // example, 2 cabinets, 1 locker and the keylocker give 4 entries.
      String[] items = new String[cabinets.size() + acsesLockers.size() + (claireKeylockerIsEnabled ? 1 : 0)];
      int index = 0;
      if (claireKeylockerIsEnabled)
        items[index++] = getString(R.string.scan_qr_code);
      for (ShareboxCabinet shareboxCabinet : cabinets)
        items[index++] = shareboxCabinet.getLocation();
      for (AcsesLocker acsesLocker : acsesLockers)
        items[index++] = acsesLocker.getName();
      ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, items);
      adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
      lockers.setAdapter(adapter);
      lockers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
          // Position 0 is the QR entry only when the keylocker is on; otherwise position 0 is the
          // first cabinet.
          if (claireKeylockerIsEnabled && i == 0) {
            lockerSelection = -2;
            renderCustomerDropdown(false, false);
          } else {
            // Removes the QR entry's offset so that i uses the cabinets-then-lockers numbering of
            // lockerSelection; for example, position 3 becomes 2, which is Acses locker 0 when
            // there are 2 cabinets.
            if (claireKeylockerIsEnabled) --i;
            lockerSelection = i;

            // The location id field appears only for cabinets, because dropBackInCabinet compares
            // the typed text with the cabinet's serial number.
            if (i < cabinets.size()) {
              shareboxLocationLabel.setVisibility(View.VISIBLE);
              shareboxLocationId.setVisibility(View.VISIBLE);
            }

            renderCustomerDropdown(i < cabinets.size(), i >= cabinets.size());
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
          // Clears the locker choice and hides the recipient views, so confirm cannot act on a
          // stale selection.
          lockerSelection = -1;
          confirm.setEnabled(false);
          confirm.setBackgroundColor(getContext().getColor(R.color.dark_grey));
          shareboxLocationLabel.setVisibility(View.GONE);
          shareboxLocationId.setVisibility(View.GONE);
          customerLabel.setVisibility(View.GONE);
          customers.setVisibility(View.GONE);
        }
      });
    }
  }

  /**
   * Builds the recipient spinner for one of three modes, chosen by the flags: Sharebox, Acses, or
   * (both false) the Claire keylocker. In Sharebox and Acses mode the list is the customer's name,
   * if reachable, followed by note names. The drop methods rebuild that order with the same
   * filters, taking position 0 as the customer and shifting notes by one.
   */
  private void renderCustomerDropdown(boolean sharebox, boolean acses) {
    Appointment appointment = ClaireApplication.getAppointment(getContext());
    if (appointment == null)
      return;

    Driver customer = appointment.getCustomer_driver();
    ArrayList<Object> data = new ArrayList<>();

    if (sharebox) {
      // For Sharebox, any email or mobile number makes the customer reachable, and every type-9
      // note is listed.
      Boolean customerExists = !(customer.getEmail_business().isEmpty()
          && customer.getEmail_private().isEmpty()
          && customer.getTel_mobile_business().isEmpty()
          && customer.getTel_mobile_private().isEmpty());

      Note[] otherRecipients = appointment.getNotes()
          .stream()
          .filter(note -> note.getAppointment_note_type_id() == 9)
          .toArray(Note[]::new);

      if (customerExists)
        data.add(customer.getName());
      for (Note otherRecipient : otherRecipients)
        data.add(otherRecipient.getName());
    } else if (acses) {
      // Acses counts only email addresses, for the customer and for notes alike, so recipients
      // without one are left out.
      Boolean customerExists = !(customer.getEmail_business().isEmpty() && customer.getEmail_private().isEmpty());

      Note[] otherRecipients = appointment.getNotes()
          .stream()
          .filter(note -> note.getAppointment_note_type_id() == 9 && !note.getEmail().isEmpty())
          .toArray(Note[]::new);

      if (customerExists)
        data.add(customer.getName());
      for (Note otherRecipient : otherRecipients)
        data.add(otherRecipient.getName());
    } else {
      // Forces keylocker mode, because this branch is reached directly from onStart when only the
      // keylocker is enabled.
      lockerSelection = -2;

      Dealer dealer = ClaireApplication.getDealer(getContext());
      // Without a dealer, the spinner is never set up, so confirm stays disabled.
      if (dealer == null)
        return;

      boolean smsIsEnabled = dealer.canSendSMS();

      // Mobile numbers count only when the dealer can send SMS; without SMS, the customer needs an
      // email to be listed.
      Boolean customerExists = !(customer.getEmail_business().isEmpty()
          && customer.getEmail_private().isEmpty()
          && (!dealer.canSendSMS() || (customer.getTel_mobile_business().isEmpty()
          && customer.getTel_mobile_private().isEmpty())));

      Note[] otherRecipients = appointment.getNotes()
          .stream()
          .filter(note -> note.getAppointment_note_type_id() == 9 && (dealer.canSendSMS() || !note.getEmail().isEmpty()))
          .toArray(Note[]::new);

      // Cleared so that a repeated call does not append to entries from an earlier build and shift
      // the indexes.
      notes.clear();
      if (customerExists) {
        // Each contact channel is its own entry, and a matching Note is added at the same index;
        // for example, a private email plus a business mobile with SMS gives two entries.
        if (!customer.getEmail_private().isEmpty()) {
          data.add(getString(R.string.email_private) + ": " + customer.getEmail_private());
          notes.add(new Note(customer.getEmail_private()));
        }
        if (!customer.getEmail_business().isEmpty()) {
          data.add(getString(R.string.email_business) + ": " + customer.getEmail_business());
          notes.add(new Note(customer.getEmail_business()));
        }
        if (smsIsEnabled && !customer.getTel_mobile_private().isEmpty()) {
          data.add(getString(R.string.mobile_private) + ": " + customer.getTel_mobile_private());
          notes.add(new Note(customer.getTel_mobile_private()));
        }
        if (smsIsEnabled && !customer.getTel_mobile_business().isEmpty()) {
          data.add(getString(R.string.mobile_business) + ": " + customer.getTel_mobile_business());
          notes.add(new Note(customer.getTel_mobile_business()));
        }
      }
      // A note can give up to two entries, a phone entry when SMS is on and an email entry when it
      // has an email; each gets a Note carrying the note's id.
      for (Note otherRecipient : otherRecipients) {
        if (smsIsEnabled) {
          data.add(getString(R.string.temporary_mobile) + ": " + otherRecipient.getName() + " " + otherRecipient.getPhone_nr());
          notes.add(new Note(otherRecipient.getId(), otherRecipient.getPhone_nr()));
        }
        if (!otherRecipient.getEmail().isEmpty()) {
          data.add(getString(R.string.temporary_email) + ": " + otherRecipient.getName() + " " + otherRecipient.getEmail());
          notes.add(new Note(otherRecipient.getId(), otherRecipient.getEmail()));
        }
      }
    }

    ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, data.toArray());
    adapter.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
    customers.setAdapter(adapter);
    customers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Any selection counts as valid, because the list holds only reachable recipients.
        customerSelection = i;
        confirm.setEnabled(true);
        confirm.setBackgroundColor(getContext().getColor(R.color.colorPrimaryDark));
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
        customerSelection = -1;
        confirm.setEnabled(false);
        confirm.setBackgroundColor(getContext().getColor(R.color.dark_grey));
      }
    });

    customerLabel.setVisibility(View.VISIBLE);
    customers.setVisibility(View.VISIBLE);
  }

  private void showProgress(boolean progressOn) {
    progress.setVisibility(progressOn ? View.VISIBLE : View.GONE);
  }

  /**
   * The keylocker drop happens in ScanKeyLockerQRCodeDialog. The selected Note's name and id are
   * passed to it, and this dialog closes.
   */
  private void showQRCodeScanner() {
    Note selectedNote = notes.get(customerSelection);
    // Open ScanKeyLockerQRCodeDialog
    ScanKeyLockerQRCodeDialog qrCodeDialog = ScanKeyLockerQRCodeDialog.newDropBackInstance(selectedNote.getName(), selectedNote.getId());
    // The cast assumes the dialog was shown from an AppCompatActivity.
    qrCodeDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "ScanKeyLockerQRCodeDialog");
    dismiss();
  }

  /**
   * Sends the drop for the selected cabinet, but only after the typed location id matches the
   * cabinet's serial number.
   */
  private void dropBackInCabinet() {
    ShareboxCabinet cabinet = cabinets.get(lockerSelection);
    Appointment appointment = ClaireApplication.getAppointment(getContext());
    if (appointment == null)
      return;

    // Verify that entered location id is correct
    if (!cabinet.getLocation_serial_no().equals(shareboxLocationId.getText().toString())) {
      Toast.makeText(getContext(), getString(R.string.drop_back_location_id_invalid), Toast.LENGTH_SHORT).show();
      return;
    }

    // The progress bar also blocks further confirm clicks until the callback hides it.
    showProgress(true);

    HashMap<String, Object> args = new HashMap<>();
    args.put("appointment_id", appointment.getId());
    args.put("location_id", cabinet.getLocation_id());
    Boolean customerExists;
    Driver customer = appointment.getCustomer_driver();
    if (!(customer.getEmail_business().isEmpty() && customer.getEmail_private().isEmpty() && customer.getTel_mobile_business().isEmpty() && customer.getTel_mobile_private().isEmpty())) {
      customerExists = true;
    } else {
      customerExists = false;
    }
    // Position 0 with a reachable customer means the customer, and no note id is sent. Any other
    // position is a type-9 note, in the order renderCustomerDropdown listed them.
    if (customerSelection == 0 && customerExists) {
    } else {
      Note[] otherRecipients = appointment.getNotes()
          .stream()
          .filter(note -> note.getAppointment_note_type_id() == 9)
          .toArray(Note[]::new);

      Note recipient;
      // Example: with the customer listed and two notes, position 2 is otherRecipients[1]; without
      // the customer, position 1 is otherRecipients[1].
      if (customerExists)
        recipient = otherRecipients[customerSelection - 1];
      else
        recipient = otherRecipients[customerSelection];

      args.put("appointment_note_id", recipient.getId());
    }

    ClaireApplication.getShareboxClient(getContext()).dropKeyBack(args).enqueue(new Callback<Object>() {
      @Override
      public void onResponse(Call<Object> call, Response<Object> response) {
        if (!isAdded())
          return;
        showProgress(false);

        if (!response.isSuccessful()) {
          if (response.code() == 401)
            Toast.makeText(getContext(), getString(R.string.unauthorized), Toast.LENGTH_SHORT).show();
          else
            Toast.makeText(getContext(), getString(R.string.com_refresh), Toast.LENGTH_SHORT).show();
        } else {
          // The dialog closes only on success; on any error it stays open so the driver can try
          // again.
          dismiss();
        }
      }

      @Override
      public void onFailure(Call<Object> call, Throwable t) {
        if (!isAdded())
          return;
        showProgress(false);
        Toast.makeText(getContext(), getString(R.string.com_refresh), Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * lockerSelection counts cabinets first, so the cabinet count is subtracted to get the Acses
   * index; for example, 2 cabinets and selection 2 gives locker 0.
   */
  private void dropBackInAcsesLocker() {
    AcsesLocker acsesLocker = acsesLockers.get(lockerSelection - cabinets.size());
    Appointment appointment = ClaireApplication.getAppointment(getContext());
    if (appointment == null)
      return;

    showProgress(true);

    HashMap<String, Object> args = new HashMap<>();
    args.put("appointment_id", appointment.getId());
    args.put("locker_system_id", acsesLocker.getTablekey());
    Boolean customerExists;
    Driver customer = appointment.getCustomer_driver();
    // Uses the same email-only rule as the Acses recipient list, so the positions line up with the
    // spinner.
    if (!(customer.getEmail_business().isEmpty() && customer.getEmail_private().isEmpty())) {
      customerExists = true;
    } else {
      customerExists = false;
    }
    if (customerSelection == 0 && customerExists) {
    } else {
      // The email filter must match the one in renderCustomerDropdown, or the position would point
      // at a different note.
      Note[] otherRecipients = appointment.getNotes()
          .stream()
          .filter(note -> note.getAppointment_note_type_id() == 9 && !note.getEmail().isEmpty())
          .toArray(Note[]::new);

      Note recipient;
      if (customerExists)
        recipient = otherRecipients[customerSelection - 1];
      else
        recipient = otherRecipients[customerSelection];

      args.put("appointment_note_id", recipient.getId());
    }

    ClaireApplication.getAcsesClient(getContext()).dropKeyBack(args).enqueue(new Callback<Envelope<AcsesPin>>() {
      @Override
      public void onResponse(Call<Envelope<AcsesPin>> call, Response<Envelope<AcsesPin>> response) {
        if (!isAdded())
          return;
        showProgress(false);
        Envelope<AcsesPin> res = response.body();

        if (response.isSuccessful() && res != null) {
          acsesInstruction.setVisibility(View.VISIBLE);
          acsesPin.setVisibility(View.VISIBLE);
          acsesPin.setText(res.getData(new AcsesPin()).getAcses_pin());

          // On success the dialog stays open to show the PIN. Confirm is hidden and both spinners
          // are locked, so the same drop cannot be sent again, and cancel becomes close.
          confirm.setVisibility(View.GONE);
          confirm.setBackgroundColor(getContext().getColor(R.color.dark_grey));
          cancel.setText(R.string.close);
          lockers.setEnabled(false);
          customers.setEnabled(false);
        } else {
          if (response.code() == 401) {
            Toast.makeText(getContext(), getString(R.string.unauthorized), Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(getContext(), getString(R.string.com_refresh), Toast.LENGTH_SHORT).show();
          }
        }
      }

      @Override
      public void onFailure(Call<Envelope<AcsesPin>> call, Throwable t) {
        if (!isAdded())
          return;
        // A failed call leaves the choices enabled, so confirm can be pressed again.
        showProgress(false);
        Toast.makeText(getContext(), getString(R.string.com_refresh), Toast.LENGTH_SHORT).show();
      }
    });
  }
}
