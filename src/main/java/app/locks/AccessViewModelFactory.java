package app.locks;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Creates the LockListViewModel of the access screen with the screen's context and the site id
 * that the lock list is filtered by.
 */
public class AccessViewModelFactory implements ViewModelProvider.Factory {

    private Context context;
    private String siteId;

    public AccessViewModelFactory(Context context, String siteId) {
        this.context = context;
        this.siteId = siteId;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if (modelClass.isAssignableFrom(LockListViewModel.class)) {
            return (T) new LockListViewModel(context, siteId);
        }
        throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }
}
