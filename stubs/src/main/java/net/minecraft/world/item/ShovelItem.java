// Stand-in for Minecraft's ShovelItem: only the members that the mod calls.
package net.minecraft.world.item;

public class ShovelItem extends Item {
    public ShovelItem(ToolMaterial material, float attackDamage, float attackSpeed, Item.Properties properties) {
        // Null mineable tag, where Minecraft passes the shovel tag.
        super(material.applyToolProperties(properties, null, attackDamage, attackSpeed, 0.0F));
    }
}
