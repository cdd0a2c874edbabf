// Stand-in for Minecraft's Chicken: only what the mod needs (the game's chicken, made through
// EntityType.CHICKEN).
package net.minecraft.world.entity.animal.chicken;

public class Chicken extends net.minecraft.world.entity.animal.Animal {
    public Chicken(net.minecraft.world.entity.EntityType<? extends Chicken> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
