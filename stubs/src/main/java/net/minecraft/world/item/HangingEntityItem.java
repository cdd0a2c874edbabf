// Stand-in for Minecraft's HangingEntityItem: only the members that the mod calls.
package net.minecraft.world.item;

public class HangingEntityItem extends Item {
    private final net.minecraft.world.entity.EntityType<?> type;

    public HangingEntityItem(net.minecraft.world.entity.EntityType<?> type, Item.Properties properties) {
        super(properties);
        this.type = type;
    }
}
