package hu.weltarex.textlibapp;

import androidx.fragment.app.Fragment;

/**
 * Screen switching that the activity offers to its fragments.
 */
public interface FragmentSwitcher {
    void switchToFragment(Fragment fragment);

    void switchToPreviousFragment();

    void setActionBarTitle(int titleId);

    void setActionBarTitle(String title);

    boolean isFragmentRemoving();

    void invalidateMenu();

    void clearFragmentStack();

    void startUrl();
}
