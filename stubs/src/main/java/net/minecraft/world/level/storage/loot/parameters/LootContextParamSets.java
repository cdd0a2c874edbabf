// Stand-in for Minecraft's LootContextParamSets: only the members that the mod calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
    /** What a chest's loot table is rolled with: where, and perhaps who opened it. */
    public static final net.minecraft.util.context.ContextKeySet CHEST = new net.minecraft.util.context.ContextKeySet(
            java.util.Set.of(LootContextParams.ORIGIN), java.util.Set.of(LootContextParams.THIS_ENTITY));
    /** What a killed creature's loot table is rolled with: the creature, where, and how it died. */
    public static final net.minecraft.util.context.ContextKeySet ENTITY = new net.minecraft.util.context.ContextKeySet(
            java.util.Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN, LootContextParams.DAMAGE_SOURCE), java.util.Set.of());
}
