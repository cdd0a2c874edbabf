package nl.qualero.guhs.feature.bouwhulp.kern;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/// De schil raakt de kern via twee aanroepen: de tick, en het herkennen
/// van oude vlaggen.
public final class KernHaken {

    public static void tick(ServerLevel niveau) {
        // Runs every tick for this level; Feestje.tick itself only does work on every twentieth
        // game tick.
        Spoken.van(niveau).tick(niveau);
        Feestje.tick(niveau);
    }

    /// Een vlag zonder timer = verweesd door een herstart.
    public static boolean oudeVlag(Entity e) {
        return Feestje.oudeVlag(e);
    }

    private KernHaken() {
    }
}
