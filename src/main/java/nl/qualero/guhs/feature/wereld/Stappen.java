/*
 * Interface whose three methods each take the player whose progress they concern; implementations
 * supply the results.
 */
package nl.qualero.guhs.feature.wereld;

import net.minecraft.server.level.ServerPlayer;

/**
 * Voortgang per speler.
 */
public interface Stappen {

    int stap(ServerPlayer speler);

    boolean verder(ServerPlayer speler, int stap);

    boolean eenmalig(ServerPlayer speler, String sleutel);
}
