// Stand-in for Minecraft's HoeItem: only the members that the mod calls.
package net.minecraft.world.item;

public class HoeItem extends Item {
    public HoeItem(ToolMaterial material, float attackDamage, float attackSpeed, Item.Properties properties) {
        // A null mineable tag; Minecraft's hoe uses the hoe tag.
        super(material.applyToolProperties(properties, null, attackDamage, attackSpeed, 0.0F));
    }
}
