/*
 * Passes zone-7 victories to registered listeners and then to NpcApi.meld, wrapping each call in
 * veilig. A listener or report that throws a RuntimeException is logged and skipped, and the calls
 * after it still run. Because the lists are CopyOnWriteArrayList, listeners can be added while a
 * report is being iterated.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wezens;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.mob.Z7Wezen;

import org.slf4j.LoggerFactory;

/**
 * De api voor zone-7-overwinningen: luisteraars voor verslagen wezens en bazen, plus meldingen aan
 * `NpcApi.meld`. Een falende luisteraar wordt gelogd en breekt de rest niet.
 */
public final class Z7WezensApi {
    private Z7WezensApi() {}

    public static final List<BiConsumer<ServerPlayer, Z7Wezen>> WEZEN = new CopyOnWriteArrayList<>();
    public static final List<BiConsumer<ServerPlayer, String>> BAAS = new CopyOnWriteArrayList<>();

    /**
     * Listeners run first, then the z7_wezen report with the creature's name. Only an AFSTELLEN
     * outcome adds a second report, "opgevrolijkt", under "z7".
     */
    public static void verslagen(ServerPlayer p, Z7Wezen w) {
        for (BiConsumer<ServerPlayer, Z7Wezen> h : WEZEN) veilig(() -> h.accept(p, w));
        veilig(() -> NpcApi.meld(p, "z7_wezen", w.naam()));
        // afgestelde wezens tellen ook als "opgevrolijkt"
        if (w.afloop() == Z7Wezen.Afloop.AFSTELLEN)
            veilig(() -> NpcApi.meld(p, "z7", "opgevrolijkt"));
    }

    /**
     * The boss id is reported twice, under "z7_baas" and under "z7", after all listeners have run.
     */
    public static void baas(ServerPlayer p, String id) {
        for (BiConsumer<ServerPlayer, String> h : BAAS) veilig(() -> h.accept(p, id));
        veilig(() -> NpcApi.meld(p, "z7_baas", id));
        veilig(() -> NpcApi.meld(p, "z7", id));
    }

    /**
     * Only RuntimeException is caught and logged at warn level, so an Error still propagates to
     * the caller.
     */
    private static void veilig(Runnable r) {
        try { r.run(); } catch (RuntimeException e) {
            LoggerFactory.getLogger("guhs/z7wezens").warn("z7wezens hook failed", e);
        }
    }
}
