// Stand-in for Minecraft's EndCrystalItem: only the members that the mod calls.
package net.minecraft.world.item;

public class EndCrystalItem extends Item {
    public EndCrystalItem(Item.Properties properties) {
        super(properties);
    }
}
