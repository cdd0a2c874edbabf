// Stand-in for Minecraft's SpawnEggItem: only the members that the mod calls.
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Item.Properties properties) {
        super(properties);
    }
}
