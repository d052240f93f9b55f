// Stand-in for Fotoapparat (camera library, not served): combines selectors, taking the first that
// finds something.
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;

public final class SelectorsKt {
    private SelectorsKt() {
    }

    @SafeVarargs
    public static <T> Function1<Iterable<T>, T> firstAvailable(Function1<Iterable<T>, T>... selectors) {
        final Function1<Iterable<T>, T>[] all = selectors.clone();
        return available -> {
            for (Function1<Iterable<T>, T> s : all) {
                T found = s.invoke(available);
                if (found != null) {
                    return found;
                }
            }
            return null;
        };
    }

    /** Selects the given value if it is among the available ones, else null. */
    static <T> Function1<Iterable<T>, T> single(final T wanted) {
        return available -> {
            for (T t : available) {
                if (wanted.equals(t)) {
                    return t;
                }
            }
            return null;
        };
    }
}
