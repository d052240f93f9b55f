// Stand-in for Fotoapparat (camera library, not served): a log sink.
package io.fotoapparat.log;

public interface Logger {
    void log(String message);
}
