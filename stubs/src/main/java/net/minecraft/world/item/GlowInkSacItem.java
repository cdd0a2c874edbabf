// Stand-in for Minecraft's GlowInkSacItem: only the members that the mod calls.
package net.minecraft.world.item;

public class GlowInkSacItem extends Item {
    public GlowInkSacItem(Item.Properties properties) {
        super(properties);
    }
}
