package nl.qualero.guhs.feature.vadsrijk.zone6.wezens;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob.Z6Wezen;

import org.slf4j.LoggerFactory;

/**
 * Publieke hooks van deze feature: andere systemen voegen hier een abonnee
 * toe. Elke gebeurtenis wordt daarnaast via {@link NpcApi} gemeld.
 */
public final class Z6WezensApi {

    private Z6WezensApi() {}

    /** Een wezen is verslagen. */
    public static final List<BiConsumer<ServerPlayer, Z6Wezen>> WEZEN = new CopyOnWriteArrayList<>();

    /** Een baas is verslagen. */
    public static final List<BiConsumer<ServerPlayer, String>> BAAS = new CopyOnWriteArrayList<>();

    /** Het kompas in de sterrenwacht is gebruikt. */
    public static final List<Consumer<ServerPlayer>> KOMPAS = new CopyOnWriteArrayList<>();

    public static void verslagen(ServerPlayer p, Z6Wezen w) {
        // Each hook runs on its own, so one failing hook does not stop the others. NpcApi is told
        // after all hooks.
        for (var h : WEZEN) veilig(() -> h.accept(p, w));
        // Ook melden aan NpcApi, voor systemen die niet los registreren.
        veilig(() -> NpcApi.meld(p, "z6_wezen", w.naam()));
    }

    public static void baas(ServerPlayer p, String id) {
        for (var h : BAAS) veilig(() -> h.accept(p, id));
        veilig(() -> NpcApi.meld(p, "z6_baas", id));
    }

    public static void kompas(ServerPlayer p) {
        for (var h : KOMPAS) veilig(() -> h.accept(p));
        veilig(() -> NpcApi.meld(p, "z6_sterrenwacht", "kompas"));
    }

    // Een falende hook wordt gelogd en houdt de rest niet tegen.
    private static void veilig(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            LoggerFactory.getLogger("guhs/z6wezens").warn("z6wezens hook failed", e);
        }
    }
}
