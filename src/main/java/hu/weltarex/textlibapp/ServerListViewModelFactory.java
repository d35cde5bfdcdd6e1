/*
 * Builds ServerListViewModel with the Application so the fragment can get this AndroidViewModel
 * through ViewModelProvider; any other requested class throws IllegalArgumentException.
 */
package hu.weltarex.textlibapp;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

class ServerListViewModelFactory implements ViewModelProvider.Factory {
    final Application application;

    public ServerListViewModelFactory(Application application) {
        this.application = application;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        //noinspection unchecked
        if (modelClass.isAssignableFrom(ServerListViewModel.class)) {
            return (T) new ServerListViewModel(application);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
