// Stand-in for Minecraft's EnderpearlItem: only the members that the mod calls.
package net.minecraft.world.item;

public class EnderpearlItem extends Item {
    public EnderpearlItem(Item.Properties properties) {
        super(properties);
    }
}
