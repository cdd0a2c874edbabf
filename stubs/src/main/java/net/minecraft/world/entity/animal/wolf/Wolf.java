// Stand-in for Minecraft's Wolf: only the members that the mod calls.
package net.minecraft.world.entity.animal.wolf;

/** A wolf, which a player can tame. */
public class Wolf extends net.minecraft.world.entity.TamableAnimal {
    public Wolf(net.minecraft.world.entity.EntityType<? extends Wolf> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
