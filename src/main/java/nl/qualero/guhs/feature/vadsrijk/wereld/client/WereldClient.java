/*
 * Client-side setup for the world. It hooks sky drawing after the sky stage to `WereldLucht.teken`
 * and the ambient world to `WereldSfeer.tick` after each client tick. It also exposes the `golf`
 * filter, which may be null and is read across threads.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld.client;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-kant van de wereld: de lucht ({@link WereldLucht}) en de levende omgeving ({@link WereldSfeer}). */
public final class WereldClient {

    /**
     * Filter van de guhengolf: welke blokken de golf al heel gemaakt heeft. Null als er geen golf loopt.
     * Wordt vanaf andere threads gelezen.
     */
    @Nullable
    public static volatile Predicate<BlockPos> golf;

    private WereldClient() {}

    /**
     * Both listeners go on the game event bus, not the mod bus passed in. `init` must run once,
     * because each call adds another pair.
     */
    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterSky e) -> WereldLucht.teken(e));
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> WereldSfeer.tick());
    }
}
