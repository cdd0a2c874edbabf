// Stand-in for Minecraft's ItemFrame: only the members that the mod calls.
package net.minecraft.world.entity.decoration;

public class ItemFrame extends net.minecraft.world.entity.decoration.HangingEntity {
    public ItemFrame(net.minecraft.world.entity.EntityType<? extends ItemFrame> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
