// Stand-in for NeoForge's LivingDropsEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity.living;

/** A living entity died and drops these items; a listener may change the list. */
public class LivingDropsEvent extends LivingEvent implements net.neoforged.bus.api.ICancellableEvent {
    private final net.minecraft.world.damagesource.DamageSource source;
    private final java.util.Collection<net.minecraft.world.entity.item.ItemEntity> drops;
    private final boolean recentlyHit;

    public LivingDropsEvent(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.damagesource.DamageSource source,
            java.util.Collection<net.minecraft.world.entity.item.ItemEntity> drops, boolean recentlyHit) {
        super(entity);
        this.source = source;
        this.drops = drops;
        this.recentlyHit = recentlyHit;
    }

    public net.minecraft.world.damagesource.DamageSource getSource() { return source; }

    public java.util.Collection<net.minecraft.world.entity.item.ItemEntity> getDrops() { return drops; }

    public boolean isRecentlyHit() { return recentlyHit; }
}
