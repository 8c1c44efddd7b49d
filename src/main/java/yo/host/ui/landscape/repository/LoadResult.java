/*
 * An immutable three-state result made only through the static factories: loading() and error()
 * carry null data, success() carries the data given.
 */
package yo.host.ui.landscape.repository;

/**
 * A load that runs, failed or brought its data.
 */
public class LoadResult<T> {
    private final boolean loading;
    private final boolean error;
    private final T data;

    private LoadResult(boolean loading, boolean error, T data) {
        this.loading = loading;
        this.error = error;
        this.data = data;
    }

    public static <T> LoadResult<T> loading() {
        return new LoadResult<>(true, false, null);
    }

    public static <T> LoadResult<T> error() {
        return new LoadResult<>(false, true, null);
    }

    /**
     * success(null) still reports isSuccess(), with null data.
     */
    public static <T> LoadResult<T> success(T data) {
        return new LoadResult<>(false, false, data);
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isError() {
        return error;
    }

    public boolean isSuccess() {
        // Derived from the other two flags, so for any instance exactly one of the three checks is
        // true.
        return !loading && !error;
    }

    public T getData() {
        return data;
    }
}
