// Stand-in for Fotoapparat (camera library, not served): hears a result (null on failure).
package io.fotoapparat.result;

public interface WhenDoneListener<T> {
    void whenDone(T result);
}
