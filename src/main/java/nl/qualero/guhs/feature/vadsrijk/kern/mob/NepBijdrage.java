/*
 * Credits amount n on a mob to a player, both in the per-player total and split by that player's
 * current klasse.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.mob;

import java.util.HashMap;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;

public final class NepBijdrage {

    private NepBijdrage() {}

    public static void namens(VadsrijkMob m, ServerPlayer eigenaar, double n) {
        // Ignored once the mob has exploded, or when n is not positive.
        if (m.geplofd() || n <= 0) return;
        m.bijdrage.merge(eigenaar.getUUID(), n, Double::sum);
        m.klasseBijdrage.computeIfAbsent(eigenaar.getUUID(), x -> new HashMap<>())
                .merge(Spelers.data(eigenaar).klasse, n, Double::sum);
    }
}
