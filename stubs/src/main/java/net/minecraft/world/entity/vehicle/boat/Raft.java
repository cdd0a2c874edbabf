// Stand-in for Minecraft's Raft: only the members that the mod calls.
package net.minecraft.world.entity.vehicle.boat;

/** A raft: the bamboo kind of boat. */
public class Raft extends net.minecraft.world.entity.vehicle.boat.AbstractBoat {
    public Raft(net.minecraft.world.entity.EntityType<? extends Raft> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
