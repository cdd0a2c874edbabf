/*
 * Connects world protection and structure occupancy to the NeoForge game event bus. Block breaks
 * and entity block placements go to Bescherming, and the post phase of every level tick goes to
 * Bezetting. The payload and creative hooks add nothing.
 */
package nl.qualero.guhs.feature.wereld;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** De wereld om de features heen: de bescherming en de bewoners van eigen structuren. */
public final class WereldFeature {
    private WereldFeature() {
    }

    public static void register(IEventBus modBus) {
        // These listeners go on NeoForge.EVENT_BUS, the game bus, not on the mod bus passed in.
        NeoForge.EVENT_BUS.addListener((BreakBlockEvent e) -> Bescherming.breek(e));
        NeoForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent e) -> Bescherming.bouw(e));
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            // Client levels also tick; the check keeps Bezetting on server levels only.
            if (e.getLevel() instanceof ServerLevel level) Bezetting.tik(level);
        });
    }

    /** Geen eigen berichten. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** Geen eigen items. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
