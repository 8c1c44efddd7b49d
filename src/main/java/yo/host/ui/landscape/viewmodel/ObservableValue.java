package yo.host.ui.landscape.viewmodel;

import androidx.lifecycle.MutableLiveData;

/**
 * A LiveData that the view model sets.
 */
public class ObservableValue<T> extends MutableLiveData<T> {
    /**
     * The value, which must be set.
     */
    public T requireValue() {
        T value = getValue();
        if (value == null) {
            throw new IllegalStateException("No value");
        }
        return value;
    }
}
