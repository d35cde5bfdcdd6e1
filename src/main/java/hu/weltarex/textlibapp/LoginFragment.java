/*
 * Fills the two fields from the stored credentials. On login it builds new credentials from the
 * fields, rejects them with a toast when isValid fails, and otherwise asks the view model to log
 * in while a spinner shows. Logout goes straight to the view model and refreshes the activity's
 * menu when the reply arrives, whatever its outcome. The spinner is hidden on pause and destroyed
 * with the fragment.
 */
package hu.weltarex.textlibapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Credentials: logs in with a user name and password, or logs out.
 */
public class LoginFragment extends FragmentImpl {
    /**
     * Fetched once in onCreateView and reused by the click handlers.
     */
    private TextlibViewModel textlibViewModel;
    private SpinnerDialog spinnerDialog;
    private EditText userName;
    private EditText password;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        textlibViewModel = getTextlibViewModel();
        // Created together with the view, because onPause and onDestroy call it unconditionally.
        spinnerDialog = new SpinnerDialog(getActivity(), R.string.text_logging_in);
        userName = view.findViewById(R.id.editUserName);
        password = view.findViewById(R.id.editPassword);

        // getValue is null until credentials are known, and then the fields stay empty.
        UserCredentials credentials = textlibViewModel.getUserCredentials().getValue();
        if (credentials != null) {
            userName.setText(credentials.getUserName());
            password.setText(credentials.getUserPassword());
        }

        view.findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        view.findViewById(R.id.buttonLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textlibViewModel.logout(new LoginResult() {
                    @Override
                    public void onServerReply(AsyncResult<ServerToken> result) {
                        getFragmentSwitcher().invalidateMenu();
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getFragmentSwitcher().setActionBarTitle(R.string.settings_credentials);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding on pause stops the dialog from staying up while the reply is still pending and
        // the screen is no longer visible.
        spinnerDialog.hide();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        spinnerDialog.destroy();
    }

    private void login() {
        // Read from the fields at click time, so any edits made since the screen opened are what
        // gets sent.
        final UserCredentials credentials = new UserCredentials(userName.getText().toString(), password.getText().toString());
        if (!credentials.isValid()) {
            // The check comes before the spinner is shown, so invalid input never starts a
            // request.
            textlibViewModel.toastNotify(TextlibViewModel.getErrorText(getActivity(), new ExceptionText(R.string.text_error_empty_credentials)));
            return;
        }

        spinnerDialog.show();
        // On success the credentials and the token are kept and stored, and the catalog page
        // opens; on failure the old token stays.
        textlibViewModel.login(credentials, new LoginResult() {
            @Override
            public void onServerReply(AsyncResult<ServerToken> result) {
                spinnerDialog.hide();
                if (result.isSuccess()) {
                    textlibViewModel.setUserCredentials(credentials);
                    textlibViewModel.setServerToken(result.getResult());
                    textlibViewModel.store();
                    // Called only after the new token has been set and stored.
                    getFragmentSwitcher().startUrl();
                } else {
                    textlibViewModel.toastNotify(TextlibViewModel.getErrorText(requireContext(), result.getError()));
                }
            }
        });
    }
}
