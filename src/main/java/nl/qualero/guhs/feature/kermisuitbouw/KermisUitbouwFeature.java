package nl.qualero.guhs.feature.kermisuitbouw;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import nl.qualero.guhs.world.TikWacht;

/**
 * Aansluiting van {@link KermisUitbouw} op de server: de tik en het opruimen.
 */
public final class KermisUitbouwFeature {

    public static void register() {
        // Works on at most one job per server tick.
        TikWacht.post("KermisUitbouwFeature:10", event -> KermisUitbouw.tick());
        // Clears static jobs so none carry over into the next server run.
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> KermisUitbouw.stop());
    }

    private KermisUitbouwFeature() {}
}
