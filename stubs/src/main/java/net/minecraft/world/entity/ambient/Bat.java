// Stand-in for Minecraft's Bat: only the members that the mod calls.
package net.minecraft.world.entity.ambient;

public class Bat extends AmbientCreature {
    public Bat(net.minecraft.world.entity.EntityType<? extends Bat> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
