/*
 * Shows four fixed settings rows and routes a tap by position to the catalog list, login, cache
 * clearing or language screen. The options array order must match both the onItemClick switch and
 * the adapter's detail switch, because all three are keyed on position. Detail lines read the
 * current server, token and credentials from TextlibViewModel each time a row is bound.
 */
package hu.weltarex.textlibapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SettingsFragment extends FragmentImpl implements AdapterView.OnItemClickListener {
    private TextlibViewModel textlibViewModel;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        final ListView settingsListView = view.findViewById(R.id.settingsListView);
        textlibViewModel = getTextlibViewModel();
        // This screen adds no menu items.
        setHasOptionsMenu(false);

        String[] options = new String[]{
                getString(R.string.settings_select_catalog),
                getString(R.string.settings_credentials),
                getString(R.string.settings_clear_cache),
                getString(R.string.settings_change_language)};

        settingsListView.setAdapter(new SettingsListViewAdapter(options));
        settingsListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getFragmentSwitcher().setActionBarTitle(R.string.menu_settings);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions outside 0..3 are ignored; the list has only four rows.
        switch (position) {
            case 0:
                getFragmentSwitcher().switchToFragment(ServerListFragment.newInstance());
                break;
            case 1:
                getFragmentSwitcher().switchToFragment(LoginFragment.newInstance());
                break;
            case 2:
                switchToClearCacheFragment();
                break;
            case 3:
                getFragmentSwitcher().switchToFragment(LanguageFragment.newInstance());
                break;
        }
    }

    /**
     * Passes clear=true to WwwFragment in its arguments bundle, which is set before the fragment
     * is switched in.
     */
    public void switchToClearCacheFragment() {
        final WwwFragment fragment = WwwFragment.newInstance();
        final Bundle args = new Bundle();
        args.putBoolean("clear", true);
        fragment.setArguments(args);
        getFragmentSwitcher().switchToFragment(fragment);
    }

    class SettingsListViewAdapter extends ArrayAdapter<String> {
        public SettingsListViewAdapter(String[] options) {
            super(SettingsFragment.this.getContext(), 0 , options);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            final String item = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_settings, parent, false);
            }

            final TextView tvDescription = convertView.findViewById(R.id.tvDescription);
            tvDescription.setText(item);
            final TextView tvDetails = convertView.findViewById(R.id.tvDetails);
            switch (position) {
                case 0:
                    // Shows the catalog_not_set text when no server is set or its name is empty.
                    final ServerItem server = textlibViewModel.getServer().getValue();
                    if (server == null || server.Name.isEmpty()) {
                        tvDetails.setText(getText(R.string.catalog_not_set));
                    } else {
                        tvDetails.setText(server.Name);
                    }
                    break;

                case 1:
                    // The user name comes from the token first, then from stored credentials; e.g.
                    // a token with an empty user name and credentials named x shows x, and the
                    // not-set text appears only when both are empty.
                    final ServerToken serverToken = textlibViewModel.getServerToken().getValue();
                    String userName = "";
                    if (serverToken != null && !serverToken.getUserName().isEmpty()) {
                        userName = serverToken.getUserName();
                    }

                    if (userName.isEmpty()) {
                        final UserCredentials userCredentials = textlibViewModel.getUserCredentials().getValue();
                        if (userCredentials != null) {
                            userName = userCredentials.getUserName();
                        }
                    }
                    if (userName.isEmpty()) {
                        tvDetails.setText(getString(R.string.text_credentials_not_set));
                    } else {
                        tvDetails.setText(userName);
                    }
                    break;

                case 2:
                    tvDetails.setText(getString(R.string.text_cache_details));
                    break;

                case 3:
                    tvDetails.setText(R.string.text_language_details);
                    break;
            }

            return convertView;
        }
    }
}
