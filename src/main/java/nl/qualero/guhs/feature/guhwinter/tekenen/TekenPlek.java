package nl.qualero.guhs.feature.guhwinter.tekenen;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

import nl.qualero.guhs.feature.guhwinter.plein.GuhwinterAnkers;

/**
 * De plekken van de tekenfeature, opgezocht via de ankers van Plein, zonder eigen cache.
 */
public final class TekenPlek {

    private TekenPlek() {}

    /**
     * De kerstboom — het anker "kerstboom" van Plein.
     */
    @Nullable
    public static BlockPos kerstboom(MinecraftServer server) {
        // Looked up on every call. The result is null as long as Plein has no "kerstboom" anchor.
        GuhwinterAnkers.Anker a = GuhwinterAnkers.zoek("kerstboom");
        return a == null ? null : a.pos();
    }

    /** Doet niets; er wordt niets gecachet. */
    public static void vergeet() {
    }
}
