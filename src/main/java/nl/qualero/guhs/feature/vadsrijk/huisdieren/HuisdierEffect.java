package nl.qualero.guhs.feature.vadsrijk.huisdieren;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Stats;

/** Een speciaal effect van een huisdier. */
public interface HuisdierEffect {

    /**
     * By default the pet does nothing per tick.
     */
    default void tick(ServerPlayer eigenaar, HuisdierEntity huisdier) {
    }

    /** Extra stats voor de eigenaar, of null. */
    default Stats extraStats(ServerPlayer eigenaar) {
        // null means no extra stats; callers must handle that.
        return null;
    }
}
