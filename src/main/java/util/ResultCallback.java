package util;

/**
 * Hands the result of an asynchronous call back to its caller; the result may be null when the
 * call failed, and it may arrive on any thread.
 */
public interface ResultCallback<T> {
    /**
     * Implementations must accept a null result.
     */
    void onResult(T result);
}
