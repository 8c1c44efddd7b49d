package yo.host.ui.landscape.viewmodel;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/**
 * A LiveData that the view model sets. Null clears it: a view that observes it hears no null,
 * also when it comes back after a recreate.
 */
public class ObservableValue<T> extends MutableLiveData<T> {
    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        super.observe(owner, value -> {
            if (value != null) {
                observer.onChanged(value);
            }
        });
    }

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
