// Stand-in for Minecraft's UseCooldown: only the members that the mod calls.
package net.minecraft.world.item.component;

/** How long an item cannot be used again after use, optionally shared by a group of items. */
public record UseCooldown(float seconds, java.util.Optional<net.minecraft.resources.Identifier> cooldownGroup) {
    public UseCooldown(float seconds) {
        this(seconds, java.util.Optional.empty());
    }

    /** The cooldown in ticks (20 a second). */
    public int ticks() { return (int) (seconds * 20.0F); }
}
