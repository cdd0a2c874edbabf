package nl.qualero.guhs.feature.erfenis;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Bron voor de kracht die een speler in De Erfenis beschikbaar heeft; zonder geïnstalleerde bron
 * is dat altijd 0.
 */
@FunctionalInterface
public interface ErfenisVadskracht {

    int beschikbaar(MinecraftServer server, UUID speler);

    /** Installeert de bron; null zet de standaardbron (altijd 0) terug. */
    static void zet(ErfenisVadskracht bron) {
        // Null maps to the zero source, so huidig() never returns null and callers never need a
        // null check.
        Bron.bron = bron == null ? (s, e) -> 0 : bron;
    }

    static ErfenisVadskracht huidig() {
        return Bron.bron;
    }

    /** Houdt de geïnstalleerde bron vast. */
    final class Bron {
        static ErfenisVadskracht bron = (s, e) -> 0;
        private Bron() {
        }
    }
}
