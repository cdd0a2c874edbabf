// Stand-in for Minecraft's Marker: only the members that the mod calls.
package net.minecraft.world.entity;

/** An invisible entity without physics that only marks a place. */
public class Marker extends Entity {
    public Marker(EntityType<?> type, net.minecraft.world.level.Level level) {
        super(type, level);
        this.noPhysics = true;
    }
}
