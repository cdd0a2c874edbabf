/*
 * Broadcasts zone 8 creature kills to listeners and then to the NPC layer. The listeners live in
 * WEZEN and are called in list order. Each call is wrapped in veilig, so one failing hook cannot
 * stop the rest.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wezens;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.mob.Z8Wezen;

import org.slf4j.LoggerFactory;

/** Wat andere pakketten kunnen horen van de wezens van zone 8. */
public final class Z8WezensApi {
    /**
     * CopyOnWriteArrayList lets hooks be added while verslagen iterates, without a
     * ConcurrentModificationException.
     */
    public static final List<BiConsumer<ServerPlayer, Z8Wezen>> WEZEN = new CopyOnWriteArrayList<>();

    private Z8WezensApi() { }

    public static void verslagen(ServerPlayer p, Z8Wezen wezen) {
        for (var h : WEZEN) {
            veilig(() -> h.accept(p, wezen));
        }
        // report the slain creature to the NPC layer
        veilig(() -> NpcApi.meld(p, "z8_wezen", wezen.naam()));
    }

    private static void veilig(Runnable r) {
        // Only RuntimeException is caught and logged, so an Error still propagates out of
        // verslagen.
        try {
            r.run();
        } catch (RuntimeException e) {
            LoggerFactory.getLogger("guhs/z8wezens").warn("z8wezens hook failed", e);
        }
    }
}
