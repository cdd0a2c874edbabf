package nl.qualero.guhs.feature.vadsrijk.zone6.raid;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/**
 * De haken van de raid naar andere onderdelen: luisteraars en, als het er is,
 * Z6Verhaal via reflectie. Fouten in een haak worden geslikt.
 */
public final class Z6RaidHaken {
    private Z6RaidHaken() {}

    /** Iemand heeft Ringeling opgevrolijkt; de luisteraars lezen mee. */
    public static final List<Consumer<ServerPlayer>> OPGEVROLIJKT = new CopyOnWriteArrayList<>();

    /** Kale teller, ook zonder verhaal. */
    public static int geroepen;

    /** Z6Verhaal wordt één keer opgezocht; ontbreekt het, dan blijft verhaal null. */
    private static boolean gezocht;
    private static @Nullable Method verhaal;

    static void opgevrolijkt(ServerPlayer p) {
        // The counter rises on every call, even without Z6Verhaal.
        geroepen++;
        for (Consumer<ServerPlayer> c : OPGEVROLIJKT) c.accept(p);
        if (!gezocht) {
            // The flag is set before the lookup, so a failed lookup is never retried.
            gezocht = true;
            try {
                verhaal = Class.forName("nl.qualero.guhs.feature.vadsrijk.zone6.verhaal.Z6Verhaal")
                        .getMethod("ringelingOpgevrolijkt", ServerPlayer.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                verhaal = null;
            }
        }
        if (verhaal == null) return;
        try {
            // The method is static, hence the null receiver. Anything it throws is swallowed.
            verhaal.invoke(null, p);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }
}
