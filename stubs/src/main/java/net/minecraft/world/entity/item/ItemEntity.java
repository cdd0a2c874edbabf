// Stand-in for Minecraft's ItemEntity: only the members that the mod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An item stack lying in the level. */
public class ItemEntity extends net.minecraft.world.entity.Entity {
    public static final EntityType<ItemEntity> TYPE = EntityType.Builder.<ItemEntity>of(ItemEntity::new, net.minecraft.world.entity.MobCategory.MISC)
            .sized(0.25F, 0.25F).build(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE,
                    net.minecraft.resources.Identifier.withDefaultNamespace("item")));
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;
    private UUID target;
    private boolean unlimitedLifetime;

    public ItemEntity(net.minecraft.world.entity.EntityType<? extends ItemEntity> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(TYPE, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(level, x, y, z, stack);
        setDeltaMovement(dx, dy, dz);
    }

    public ItemStack getItem() { return item; }

    /**
     * A player who touches the item takes what fits, once the pickup delay is over and unless it is
     * meant for another; listeners of the pickup event may take it first, allow it or forbid it.
     */
    @Override
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
        if (level().isClientSide() || isRemoved()) return;
        net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Pre pre =
                new net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Pre(player, this);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(pre);
        if (isRemoved() || item.isEmpty() || pre.canPickup() == net.minecraft.util.TriState.FALSE) return;
        if (pre.canPickup() != net.minecraft.util.TriState.TRUE
                && (hasPickUpDelay() || target != null && !target.equals(player.getUUID()))) return;
        // Only the stack moves; the game also plays the pickup animation, counts the statistic and
        // posts the after-pickup event.
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }
    public void setItem(ItemStack stack) { this.item = stack; }
    public void setPickUpDelay(int d) { this.pickupDelay = d; }
    public void setDefaultPickUpDelay() { this.pickupDelay = 10; }
    public void setNoPickUpDelay() { this.pickupDelay = 0; }
    public void setNeverPickUp() { this.pickupDelay = 32767; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setUnlimitedLifetime() { this.unlimitedLifetime = true; }
    public void setTarget(UUID target) { this.target = target; }

    public UUID getTarget() { return target; }
    private net.minecraft.world.entity.Entity thrower;
    /** Who threw the item; {@link #getOwner} gives it back. */
    public void setThrower(net.minecraft.world.entity.Entity thrower) { this.thrower = thrower; }
    public net.minecraft.world.entity.Entity getOwner() { return thrower; }
    public int getAge() { return age; }

    @Override public void tick() {
        // Only the delay and age are counted; the item does not fall, slide or merge with nearby
        // stacks as in the game.
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        age++;
        if (!unlimitedLifetime && age >= 6000) discard();
    }
}
