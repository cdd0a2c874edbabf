// Stand-in for NeoForge's LivingEntityUseItemEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.entity.living;

/** A living entity uses an item over time (eating, drinking, drawing a bow). */
public abstract class LivingEntityUseItemEvent extends LivingEvent {
    private final net.minecraft.world.item.ItemStack item;
    private int duration;
    private final net.minecraft.world.InteractionHand hand;

    protected LivingEntityUseItemEvent(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack item, int duration) {
        this(entity, item, net.minecraft.world.InteractionHand.MAIN_HAND, duration);
    }

    protected LivingEntityUseItemEvent(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack item,
            net.minecraft.world.InteractionHand hand, int duration) {
        super(entity);
        this.item = item;
        this.hand = hand;
        this.duration = duration;
    }

    /** The hand that holds the item. */
    public net.minecraft.world.InteractionHand getHand() { return hand; }

    public net.minecraft.world.item.ItemStack getItem() { return item; }

    /** The ticks of use left. */
    public int getDuration() { return duration; }

    public void setDuration(int duration) { this.duration = duration; }

    /** The use begins; cancelling stops it. */
    public static class Start extends LivingEntityUseItemEvent implements net.neoforged.bus.api.ICancellableEvent {
        public Start(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack item, int duration) {
            super(entity, item, duration);
        }

        public Start(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack item,
                net.minecraft.world.InteractionHand hand, int duration) {
            super(entity, item, hand, duration);
        }
    }

    /** One tick of use; cancelling stops it. */
    public static class Tick extends LivingEntityUseItemEvent implements net.neoforged.bus.api.ICancellableEvent {
        public Tick(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack item, int duration) {
            super(entity, item, duration);
        }
    }

    /** The use is done; the result stack may be changed. */
    public static class Finish extends LivingEntityUseItemEvent {
        private net.minecraft.world.item.ItemStack result;

        public Finish(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack item, int duration,
                net.minecraft.world.item.ItemStack result) {
            super(entity, item, duration);
            this.result = result;
        }

        public net.minecraft.world.item.ItemStack getResultStack() { return result; }

        public void setResultStack(net.minecraft.world.item.ItemStack result) { this.result = result; }
    }
}
