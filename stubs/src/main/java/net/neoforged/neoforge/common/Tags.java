// Stand-in for NeoForge's Tags: only the members that the mod calls.
package net.neoforged.neoforge.common;

public class Tags {
    public static class Blocks {
        public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> GLASS_BLOCKS = net.minecraft.tags.TagKey.create(
                net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "glass_blocks"));
        public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> GLASS_PANES = net.minecraft.tags.TagKey.create(
                net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "glass_panes"));
    }
    public static class Items {
        public static final net.minecraft.tags.TagKey<net.minecraft.world.item.Item> DYES = net.minecraft.tags.TagKey.create(
                net.minecraft.core.registries.Registries.ITEM, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "dyes"));
    }
}
