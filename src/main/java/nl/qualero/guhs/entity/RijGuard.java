/*
 * Decides whether one entity may mount another by checking that both are alive, that the rider is
 * no spectator, that it rides nothing yet, that no ride loop forms and that both share one level.
 */
package nl.qualero.guhs.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Mag een wezen ergens op gaan rijden? Voorkomt rij-kringen en dubbel opstappen. */
public final class RijGuard {

    private RijGuard() {}

    public static boolean mag(Entity rijder, Entity voertuig) {
        if (rijder == voertuig || !rijder.isAlive() || !voertuig.isAlive()) return false;
        if (rijder instanceof Player p && p.isSpectator()) return false;
        // Already riding something, or the vehicle rides (indirectly) on the rider: a loop.
        if (rijder.isPassenger() || voertuig.getRootVehicle() == rijder) return false;
        // Entities in different levels are refused even when every other check passes.
        return rijder.level() == voertuig.level();
    }
}
