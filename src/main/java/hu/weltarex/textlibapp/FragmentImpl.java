package hu.weltarex.textlibapp;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

/**
 * Base of the app's fragments: gives the activity's view model and the activity as switcher.
 */
public class FragmentImpl extends Fragment {

    protected TextlibViewModel getTextlibViewModel() {
        return new ViewModelProvider(requireActivity(), new TextlibViewModelFactory(requireActivity().getApplication())).get(TextlibViewModel.class);
    }

    protected FragmentSwitcher getFragmentSwitcher() {
        return (FragmentSwitcher) getActivity();
    }
}
