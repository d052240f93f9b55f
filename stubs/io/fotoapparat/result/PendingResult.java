// Stand-in for Fotoapparat (camera library, not served): a result already computed, handed to the
// callback on the main looper (null on failure).
package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class PendingResult<T> {
    /**
     * The value is fixed when the object is made, unlike Fotoapparat, which wraps a background
     * Future.
     */
    private final T value;

    PendingResult(T value) {
        this.value = value;
    }

    public static <T> PendingResult<T> of(T value) {
        return new PendingResult<>(value);
    }

    public static <T> PendingResult<T> failed() {
        return new PendingResult<>(null);
    }

    public void whenAvailable(final Function1<? super T, Unit> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.invoke(value));
    }

    public void whenDone(final WhenDoneListener<? super T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.whenDone(value));
    }
}
