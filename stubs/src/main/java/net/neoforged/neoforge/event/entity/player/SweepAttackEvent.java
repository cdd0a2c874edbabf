// Stand-in for NeoForge's SweepAttackEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** A player's attack may sweep; listeners can turn the sweep on or off. */
public class SweepAttackEvent extends PlayerEvent {
    private final Entity target;
    private boolean sweeping;

    public SweepAttackEvent(Player player, Entity target, boolean sweeping) {
        super(player);
        this.target = target;
        this.sweeping = sweeping;
    }

    public Entity getTarget() { return target; }

    public boolean isSweeping() { return sweeping; }

    public void setSweeping(boolean sweeping) { this.sweeping = sweeping; }
}
