// Stand-in for Minecraft's BoatItem: only the members that the mod calls.
package net.minecraft.world.item;

public class BoatItem extends Item {
    public BoatItem(Properties properties) {
        super(properties);
    }
}
