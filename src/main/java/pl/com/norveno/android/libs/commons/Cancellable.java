package pl.com.norveno.android.libs.commons;

/**
 * A long operation that can be asked to stop.
 */
public interface Cancellable {

    void cancel();

    boolean isCancelled();
}
