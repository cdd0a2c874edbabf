// Stand-in for Minecraft's BoneMealItem: only the members that the mod calls.
package net.minecraft.world.item;

public class BoneMealItem extends Item {
    public BoneMealItem(Item.Properties properties) {
        super(properties);
    }
}
