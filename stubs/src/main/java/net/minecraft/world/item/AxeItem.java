// Stand-in for Minecraft's AxeItem: only the members that the mod calls.
package net.minecraft.world.item;

public class AxeItem extends Item {
    public AxeItem(ToolMaterial material, float attackDamage, float attackSpeed, Item.Properties properties) {
        // A null mineable tag; Minecraft's axe uses the axe tag.
        super(material.applyToolProperties(properties, null, attackDamage, attackSpeed, 0.0F));
    }
}
