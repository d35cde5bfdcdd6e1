/*
 * Shows the catalog servers fetched by ServerListViewModel and lets the user pick one.
 * onCreateView subscribes to the view model's LiveData and starts a load only when no result is
 * held yet, so a recreated view reuses the earlier list. The reload menu item starts a fresh load.
 * One SpinnerDialog is shown while loading and while checking a chosen server. Tapping a row calls
 * TextlibViewModel.login with empty credentials and token; on success the server and token are
 * stored and the settings screen is requested.
 */
package hu.weltarex.textlibapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.net.UnknownHostException;
import java.util.ArrayList;

public class ServerListFragment extends FragmentImpl {
    /**
     * Scoped to this fragment by ViewModelProvider(this, ...), so its list outlives configuration
     * changes while the fragment itself lives.
     */
    private ServerListViewModel serverListViewModel;
    /**
     * Obtained through getTextlibViewModel(); used for the login check, storing the chosen server
     * and showing toasts.
     */
    private TextlibViewModel textlibViewModel;
    /**
     * One dialog serves both list loading and the server check, so its message is set again before
     * each show.
     */
    private SpinnerDialog spinnerDialog;

    public static ServerListFragment newInstance() {
        return new ServerListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_server_list, container, false);
        spinnerDialog = new SpinnerDialog(getActivity(), R.string.catalog_list_loading);
        serverListViewModel = new ViewModelProvider(this, new ServerListViewModelFactory(getActivity().getApplication())).get(ServerListViewModel.class);
        textlibViewModel = getTextlibViewModel();
        setHasOptionsMenu(true);

        // Bound to the view lifecycle; LiveData replays its current value on subscribe, which
        // refills the list after view recreation without another request.
        serverListViewModel.getServerList().observe(getViewLifecycleOwner(), new Observer<AsyncResult<ArrayList<ServerItem>>>() {
            @Override
            public void onChanged(AsyncResult<ArrayList<ServerItem>> serverList) {
                // Looked up through getView() because the callback runs after onCreateView has
                // returned.
                final ListView serverListView =  getView().findViewById(R.id.serverListView);
                if (serverList.isSuccess()) {
                    serverListView.setAdapter(new ServerListViewAdapter(serverList.getResult()));
                } else {
                    // Message priority: an ExceptionText's string resource, then the generic
                    // catalog error for an UnknownHostException cause, then the error's own text,
                    // and the generic error again if that text is empty.
                    String msg = serverList.getErrorText();
                    if (serverList.getError() instanceof ExceptionText) {
                        msg = getActivity().getString(((ExceptionText)serverList.getError()).getId());
                    } else if (serverList.getError().getCause() instanceof UnknownHostException) {
                        msg = getActivity().getString(R.string.catalog_list_error);
                    } else if (msg.isEmpty()) {
                        msg = getActivity().getString(R.string.catalog_list_error);
                    }
                    textlibViewModel.toastNotify(msg);
                    // On any failure the user is sent back to the previous screen.
                    getFragmentSwitcher().switchToPreviousFragment();
                }
                // Hidden for both outcomes, closing the spinner that loadCatalog showed.
                spinnerDialog.hide();
            }
        });

        // Null means no load has finished for this view model yet; a stored success or failure is
        // replayed by the observer instead.
        if (serverListViewModel.getServerList().getValue() == null) {
            loadCatalog();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getFragmentSwitcher().setActionBarTitle(R.string.title_catalogs);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Keeps the dialog off screen while the fragment is not in the foreground.
        spinnerDialog.hide();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.serverlist_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Reloads even when a list is shown; the observer then replaces the adapter with the new
        // result.
        if (item.getItemId() == R.id.action_reload) {
            loadCatalog();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses rather than hides, releasing the dialog window.
        spinnerDialog.destroy();
    }

    /**
     * Resets the text because a server check may have left the capability-check message in the
     * shared dialog.
     */
    private void loadCatalog() {
        spinnerDialog.setMessage(R.string.catalog_list_loading);
        spinnerDialog.show();
        serverListViewModel.load();
    }

    /**
     * Binds each ServerItem to an item_server row showing Name and KvtUrl; every row gets its own
     * click handler instead of a list item-click listener.
     */
    class ServerListViewAdapter extends ArrayAdapter<ServerItem> {
        public ServerListViewAdapter(ArrayList<ServerItem> serverList) {
            super(ServerListFragment.this.getContext(), 0 , serverList);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Get the data item for this position
            final ServerItem item = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_server, parent, false);
            }

            final TextView tvDescription = convertView.findViewById(R.id.tvDescription);
            final TextView tvDetails = convertView.findViewById(R.id.tvDetails);

            tvDescription.setText(item.Name);
            tvDetails.setText(item.KvtUrl);

            // The tag holds the item of the row's current binding, so the click handler stays
            // correct when views are recycled.
            convertView.setTag(item);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ServerItem item = (ServerItem)view.getTag();

                    spinnerDialog.setMessage(R.string.catalog_check_capabilities);
                    spinnerDialog.show();

                    // Checks the server with a new UserCredentials and a default ServerToken whose
                    // strings are all empty; the reply arrives through LoginResult.
                    textlibViewModel.login(item, new UserCredentials(), new ServerToken(), new LoginResult() {
                        @Override
                        public void onServerReply(AsyncResult<ServerToken> serverToken) {
                            spinnerDialog.hide();
                            if (serverToken.isSuccess()) {
                                // store() is called after all three setters so the new
                                // credentials, token and server are in place when it runs.
                                textlibViewModel.setUserCredentials(new UserCredentials());
                                textlibViewModel.setServerToken(serverToken.getResult());
                                textlibViewModel.setServer(item);
                                textlibViewModel.store();
                                textlibViewModel.fireSwitchFragmentEvent(SettingsFragment.newInstance());
                            } else {
                                // On failure the user stays on the list and sees the error text.
                                textlibViewModel.toastNotify(TextlibViewModel.getErrorText(getActivity(), serverToken.getError()));
                            }
                        }
                    });
                }
            });

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
