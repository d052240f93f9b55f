// Stand-in for Fotoapparat (camera library, not served): flash selectors.
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Flash;
import kotlin.jvm.functions.Function1;

public final class FlashSelectorsKt {
    private FlashSelectorsKt() {
    }

    public static Function1<Iterable<Flash>, Flash> off() {
        return SelectorsKt.single(Flash.Off.INSTANCE);
    }

    public static Function1<Iterable<Flash>, Flash> on() {
        return SelectorsKt.single(Flash.On.INSTANCE);
    }

    public static Function1<Iterable<Flash>, Flash> autoFlash() {
        return SelectorsKt.single(Flash.Auto.INSTANCE);
    }

    public static Function1<Iterable<Flash>, Flash> torch() {
        return SelectorsKt.single(Flash.Torch.INSTANCE);
    }
}
