/*
 * Shows a settings dialog for the signed-in user: it fills in the email, the role name, a language
 * spinner and a spinner of active dealer locations from the user and dealer stored in
 * ClaireApplication, and sends changes to the server when the user confirms. onAttach must run
 * first, because it stores the host as UserSettingDialogInterface and keeps the context used by
 * the adapters and toasts. onCreateDialog builds and fills the views and keeps the filtered
 * locations and both spinners in fields. onStart then installs the confirm handler, which reads
 * those fields. A changed location is sent first and, on success, a changed language follows
 * through setLanguage; both report progress to the host and end by closing the dialog or showing
 * an error toast.
 */
package com.dev.claireit.claireitdev.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.Location;
import com.dev.claireit.claireitdev.model.Role;
import com.dev.claireit.claireitdev.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserSettingDialog extends DialogFragment {
    private List<Location> locations;
    private UserSettingDialogInterface userSettingInterface;
    private Spinner location_spinner;
    private Context context;
    private Spinner language_spinner;


    /**
     * The cast fails fast with a clear message if the host does not implement the callback
     * interface; the stored context is reused later for adapters and toasts.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            userSettingInterface = (UserSettingDialogInterface) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement UserSettingDialogInterface");
        }
        this.context = context;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_user_setting, null);

        builder.setView(view)
                .setTitle(ClaireApplication.getUser(requireContext()).getFirst_name() + " " + ClaireApplication.getUser(requireContext()).getLast_name())
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton(R.string.discard, null);

        final AlertDialog d = builder.create();
        // Showing the dialog here builds its content, so the findViewById calls on d below can
        // reach the inflated views.
        d.show();

        // Roles come from the fragment arguments; when the key is absent, the empty list leaves
        // the account type as N/A.
        ArrayList<Role> roles = (ArrayList<Role>) getArguments().getSerializable("ROLES");

        if(roles==null){
            roles = new ArrayList<>();
        }

        User user = ClaireApplication.getUser(requireContext());
        String role = "N/A";
        // Finds the role name by matching the user's role id and stops at the first match.
        for (Role r : roles) {
            if (r.getId() == user.getRole_id()) {
                role = r.getName();
                break;
            }
        }

        //User info
        ((TextView) d.findViewById(R.id.email)).setText(user.getEmail());
        ((TextView) d.findViewById(R.id.account_type)).setText(role);

        //Language
        language_spinner = d.findViewById(R.id.language_spinner);
        // Entries are shown as raw codes, and their order must match the indexes chosen in the
        // switch below.
        String[] languages = {"nl-NL", "en-GB", "fr-FR", "th-FR", "de-DE"};
        int k = 0;
        // A code that is not listed leaves k at 0, so the first entry, nl-NL, is preselected;
        // en-GB, for example, gives index 1.
        switch (user.getLanguageCode()) {
            case "nl-NL":
                k = 0;
                break;
            case "en-GB":
                k = 1;
                break;
            case "fr-FR":
                k = 2;
                break;
            case "th-FR":
                k = 3;
                break;
            case "de-DE":
                k = 4;
                break;
        }

        ArrayAdapter<String> language_adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, languages);
        language_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        language_spinner.setAdapter(language_adapter);
        language_spinner.setSelection(k);

        //Locations
        locations = ClaireApplication.getDealer(requireContext()).getLocations();
        // Only active locations reach the spinner, so positions in locations match the spinner
        // positions read on confirm.
        locations = locations.stream().filter(Location::isActive).collect(Collectors.toList());

        location_spinner = d.findViewById(R.id.location_spinner);
        int index = -1;

        String[] spinner_values = new String[locations.size()];
        // Records the spinner index of the user's current location; with locations [id 3, id 7]
        // and a user location of 7, index ends as 1.
        for (int i = 0; i < locations.size(); i++) {
            spinner_values[i] = locations.get(i).getName();
            if (locations.get(i).getId() == user.getDealer_location_id()) {
                index = i;
            }

        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinner_values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        location_spinner.setAdapter(adapter);


        // If the user's location is inactive or unknown, index stays -1 and the spinner keeps its
        // default first entry.
        if (index > -1) {
            location_spinner.setSelection(index);
        }

        // Users with a non-empty dms_nr or a positive planning id cannot change location here, so
        // the picker is hidden; the confirm handler checks the same condition before it sends
        // anything.
        if (!user.getDms_nr().equals("") || user.getOnei_planning_monteur_id() > 0 || user.getPlanit_planning_mechanic_id() > 0) {
            d.findViewById(R.id.location_container).setVisibility(View.GONE);
        }

        return d;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog can be null if no dialog was created, and then no handler is installed.
        final AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {


            Button positive = d.getButton(Dialog.BUTTON_POSITIVE);
            // A listener set directly on the button does not close the dialog by itself, so each
            // early return below leaves it open with a toast, and only the dismiss calls close it.
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty spinner reports a negative position, which this guard turns into a
                    // retry toast instead of an index error.
                    int position = location_spinner.getSelectedItemPosition();
                    if (position < 0 || position >= locations.size()) {
                        Toast.makeText(context, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //Location must be active
                    if (!locations.get(position).isActive()) {
                        Toast.makeText(context, getString(R.string.location_disabled), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The selections are read now and captured by the callbacks, so later spinner
                    // changes do not affect the request.
                    int location_id = locations.get(position).getId();
                    String selected_language = language_spinner.getSelectedItem().toString();
                    if(language_spinner.getSelectedItem()== null){
                        Toast.makeText(context, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    User user = ClaireApplication.getUser(requireContext());
                    // A location request goes out only when the user may change location and
                    // picked a different one; otherwise the else branch handles only the language.
                    // Example: current location 3, chosen 7, empty dms_nr and zero planning ids,
                    // so location_id 7 is sent.
                    if (user.getDms_nr().equals("") && user.getOnei_planning_monteur_id() == 0 && user.getPlanit_planning_mechanic_id() == 0 && user.getDealer_location_id() != location_id) {
                        Map<String, Integer> jsonBody = new HashMap<>();
                        jsonBody.put("location_id", location_id);
                        userSettingInterface.showProgress(true);
                        ClaireApplication.getClientV2(requireContext()).userEditRequest(jsonBody).enqueue(new Callback<Object>() {
                            @Override
                            public void onResponse(Call<Object> call, Response<Object> response) {
                                // The response can arrive after the fragment is detached;
                                // returning early keeps requireContext from throwing.
                                if (!isAdded()) return;

                                if (response.isSuccessful() && getContext() != null) {
                                    // Saves the new location id in the stored user so the local
                                    // copy matches the server before the host reloads its
                                    // locations.
                                    User user = ClaireApplication.getUser(requireContext());
                                    user.setDealer_location_id(location_id);
                                    ClaireApplication.setUser(requireContext(), user);
                                    userSettingInterface.loadLocations();

                                    // The language request is chained after a successful location
                                    // change, so a failed location update also skips the language
                                    // update.
                                    if(!selected_language.equals(user.getLanguageCode())){
                                        setLanguage(selected_language);
                                    }else{
                                        d.dismiss();
                                    }

                                } else {
                                    userSettingInterface.showProgress(false);
                                    if (getContext() != null)
                                        Toast.makeText(requireContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();

                                    // A 401 status opens the login dialog after the error toast.
                                    if (response.code() == 401 && getFragmentManager() != null) {
                                        LoginDialog loginDialog = new LoginDialog();
                                        loginDialog.show(getFragmentManager(), "LoginDialog");
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<Object> call, Throwable t) {
                                if (!isAdded()) return;

                                userSettingInterface.showProgress(false);
                                Toast.makeText(requireContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // No location request is needed here, so only a changed language sends a
                        // request; an unchanged language just closes the dialog.
                        if(!selected_language.equals(user.getLanguageCode())){
                            setLanguage(selected_language);
                        }else{
                            d.dismiss();
                        }

                    }
                }

            });
        }
    }

    /**
     * Sends the chosen language code to the server; on success the stored user and then the host
     * get the new code and the dialog closes; on any failure progress is hidden and an error toast
     * is shown.
     */
    private void setLanguage(String language){
        Map<String, String> jsonBody = new HashMap<>();
        jsonBody.put("language_code", language);

        userSettingInterface.showProgress(true);
        ClaireApplication.getClientV2(requireContext()).updateUser(jsonBody).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (!isAdded()) return;

                if (response.isSuccessful() && getContext() != null) {
                    User user = ClaireApplication.getUser(requireContext());
                    user.setLanguageCode(language);
                    ClaireApplication.setUser(requireContext(), user);

                    // The host is told only after the stored user already holds the new code.
                    userSettingInterface.setLanguage(language);
                    dismiss();
                } else {
                    userSettingInterface.showProgress(false);
                    if (getContext() != null)
                        Toast.makeText(requireContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();

                    if (response.code() == 401 && getFragmentManager() != null) {
                        LoginDialog loginDialog = new LoginDialog();
                        loginDialog.show(getFragmentManager(), "LoginDialog");
                    }
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                if (!isAdded()) return;

                userSettingInterface.showProgress(false);
                Toast.makeText(requireContext(), getString(R.string.com_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

}
