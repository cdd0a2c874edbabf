package nl.qualero.guhs.feature.vadsrijk.tijd;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import nl.qualero.guhs.world.TikWacht;

/**
 * Bedraadt de dag/nacht-tuning: laadt de config bij serverstart, stelt elke tick vooraf het
 * kloktempo bij en registreert het commando.
 */
public final class TijdRegistry {
    private TijdRegistry() {}

    public static void register(IEventBus modBus) {
        // Rereads the file at each server start, so edits made between runs take effect.
        NeoForge.EVENT_BUS.addListener((ServerStartingEvent e) -> TijdConfig.lees());
        // Resets the clock rate before every tick, so the rate switches as soon as the clock
        // crosses into the other half.
        TikWacht.pre("TijdRegistry:18", e -> VadsrijkTijd.pas(e.getServer()));
        NeoForge.EVENT_BUS.addListener(TijdCommando::register);
    }
}
