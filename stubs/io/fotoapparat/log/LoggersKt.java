// Stand-in for Fotoapparat (camera library, not served): logger factories (logcat, several at once).
package io.fotoapparat.log;

import android.util.Log;

public final class LoggersKt {
    private LoggersKt() {
    }

    public static Logger logcat() {
        return message -> Log.d("Fotoapparat", message);
    }

    public static Logger loggers(Logger... loggers) {
        final Logger[] all = loggers.clone();
        return message -> {
            for (Logger l : all) {
                l.log(message);
            }
        };
    }
}
