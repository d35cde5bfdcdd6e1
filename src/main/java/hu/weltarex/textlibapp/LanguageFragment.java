/*
 * Shows the language names in a single-choice list whose positions line up with the language_codes
 * array, with the row for the stored language checked. A click looks up the code at the clicked
 * position and hands it to LocaleHelper and the view model before the activity is rebuilt.
 */
package hu.weltarex.textlibapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * Language choice. Picking one stores it, sets the catalog language and recreates the activity
 * in the new locale.
 */
public class LanguageFragment extends FragmentImpl implements AdapterView.OnItemClickListener {
    /**
     * Parallel to the displayed names, so position i of the list is codes[i]; the two resource
     * arrays must have the same length and order.
     */
    private String[] codes;

    public static LanguageFragment newInstance() {
        return new LanguageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_language, container, false);
        final ListView languageListView = view.findViewById(R.id.languageListView);
        codes = getResources().getStringArray(R.array.language_codes);

        languageListView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.language_names)));
        // indexOf gives -1 when the stored code, such as the device's language before any choice,
        // is not among the codes.
        languageListView.setItemChecked(Arrays.asList(codes).indexOf(LocaleHelper.getLanguage(getContext())), true);
        languageListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getFragmentSwitcher().setActionBarTitle(R.string.settings_change_language);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        LocaleHelper.setLanguage(getContext(), codes[i]);
        getTextlibViewModel().setServerLanguage(codes[i]);
        // Recreation runs after both updates, so the rebuilt activity already finds the new
        // language stored.
        requireActivity().recreate();
    }
}
