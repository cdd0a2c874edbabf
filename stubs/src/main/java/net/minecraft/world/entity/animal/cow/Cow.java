// Stand-in for Minecraft's Cow: only the members that the mod calls.
package net.minecraft.world.entity.animal.cow;

public class Cow extends net.minecraft.world.entity.animal.Animal {
    public Cow(net.minecraft.world.entity.EntityType<? extends Cow> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
