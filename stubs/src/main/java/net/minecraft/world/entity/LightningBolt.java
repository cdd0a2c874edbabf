// Stand-in for Minecraft's LightningBolt: only the members that the mod calls.
package net.minecraft.world.entity;

public class LightningBolt extends net.minecraft.world.entity.Entity {
    public LightningBolt(net.minecraft.world.entity.EntityType<? extends LightningBolt> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    private boolean visualOnly;

    /** A bolt that is only seen: it sets no fire and hurts nothing. */
    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }

    public boolean isVisualOnly() { return visualOnly; }
}
