/*
 * A ViewModelProvider factory that builds a TextlibViewModel with the Application given to its
 * constructor. Any other requested class is rejected with IllegalArgumentException.
 */
package hu.weltarex.textlibapp;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

class TextlibViewModelFactory implements ViewModelProvider.Factory {
    final Application application;

    public TextlibViewModelFactory(Application application) {
        this.application = application;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom also accepts a request for a supertype, such as ViewModel itself.
        if (modelClass.isAssignableFrom(TextlibViewModel.class)) {
            return (T) new TextlibViewModel(application);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
