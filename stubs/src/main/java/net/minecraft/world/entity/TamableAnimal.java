// Stand-in for Minecraft's TamableAnimal: only the members that the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.entity.player.Player;

/** An animal a player can tame: it keeps its owner and whether it sits. */
public class TamableAnimal extends net.minecraft.world.entity.animal.Animal implements OwnableEntity {
    private boolean tame;
    private boolean orderedToSit;
    private boolean inSittingPose;
    private EntityReference<LivingEntity> owner;

    public TamableAnimal(net.minecraft.world.entity.EntityType<? extends TamableAnimal> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    public boolean isTame() { return tame; }
    /**
     * applyTamingSideEffects is ignored here, unlike Minecraft, where true also runs
     * applyTamingSideEffects.
     */
    public void setTame(boolean tame, boolean applyTamingSideEffects) { this.tame = tame; }

    public void tame(Player player) {
        setTame(true, true);
        setOwner(player);
    }

    public void setOwner(LivingEntity owner) { this.owner = owner == null ? null : EntityReference.of(owner); }
    public void setOwnerReference(EntityReference<LivingEntity> ref) { this.owner = ref; }
    @Override public EntityReference<LivingEntity> getOwnerReference() { return owner; }

    public boolean isOwnedBy(LivingEntity e) {
        UUID u = getOwnerUUID();
        return u != null && e != null && u.equals(e.getUUID());
    }

    public boolean isOrderedToSit() { return orderedToSit; }
    public void setOrderedToSit(boolean b) { this.orderedToSit = b; }
    public boolean isInSittingPose() { return inSittingPose; }
    public void setInSittingPose(boolean b) { this.inSittingPose = b; }
    /** May this pet jump to its owner when it is far away? */
    public boolean canTeleportToOwner() { return isTame() && !isOrderedToSit() && !isPassenger() && !isLeashed(); }
    public void setOwnerUUID(UUID uuid) { this.owner = uuid == null ? null : EntityReference.of(uuid); }

    /** Keeps the owner ("Owner", a UUID) and "Sitting", as the mod reads and writes them in saved data. */
    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.storeNullable("Owner", net.minecraft.core.UUIDUtil.CODEC, getOwnerUUID());
        output.putBoolean("Sitting", orderedToSit);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        UUID u = input.read("Owner", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        setOwnerUUID(u);
        setTame(u != null, false);
        // Unlike Minecraft, which also sets the sitting pose from this flag on load,
        // isInSittingPose keeps whatever value it had.
        orderedToSit = input.getBooleanOr("Sitting", false);
    }
}
