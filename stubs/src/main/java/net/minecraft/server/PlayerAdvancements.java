// Stand-in for Minecraft's PlayerAdvancements: one player's progress on each advancement.
package net.minecraft.server;

public class PlayerAdvancements {
    private final java.util.Map<net.minecraft.resources.Identifier, net.minecraft.advancements.AdvancementProgress> progress =
            new java.util.HashMap<>();

    public net.minecraft.advancements.AdvancementProgress getOrStartProgress(net.minecraft.advancements.AdvancementHolder holder) {
        return progress.computeIfAbsent(holder.id(), k -> new net.minecraft.advancements.AdvancementProgress(holder.criteria()));
    }

    /** Grants one criterion; true when it was not done yet. */
    public boolean award(net.minecraft.advancements.AdvancementHolder holder, String criterion) {
        // Only marks the criterion; unlike the game, a completed advancement gives no rewards or
        // announcement.
        return getOrStartProgress(holder).grantProgress(criterion);
    }

    /** Takes one criterion back; true when it was done. */
    public boolean revoke(net.minecraft.advancements.AdvancementHolder holder, String criterion) {
        return getOrStartProgress(holder).revokeProgress(criterion);
    }
}
