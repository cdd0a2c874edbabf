// Stand-in for Minecraft's ToolMaterial: only the members that the mod calls.
package net.minecraft.world.item;

/** What tools of one material are like: what they cannot mine, durability, speed, damage bonus, repair item. */
public record ToolMaterial(net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> incorrectBlocksForDrops,
        int durability, float speed, float attackDamageBonus, int enchantmentValue,
        net.minecraft.tags.TagKey<Item> repairItems) {

    /** A tool of this material: its durability, and a stack of one. */
    public Item.Properties applyToolProperties(Item.Properties props,
            net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> mineable, float attackDamage, float attackSpeed,
            float disableBlockingSeconds) {
        // Only durability is set; Minecraft's also applies mining, attack and repair data.
        return props.durability(durability);
    }
}
