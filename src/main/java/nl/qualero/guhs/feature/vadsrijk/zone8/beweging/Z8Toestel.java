/*
 * Invisible, physics-free entity that carries a synced toestel id string and forwards main-hand
 * clicks on the server to Toestellen.klik. The id starts empty and is filled by zet() after
 * spawning. The entity is not saved, so it has to be spawned and given its id again each time.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.beweging;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/** Onzichtbare entiteit voor een toestel in zone 8; een klik gaat naar Toestellen. */
public class Z8Toestel extends Entity {

    /**
     * Synced to clients, so the id is known on both sides and not only on the server.
     */
    private static final EntityDataAccessor<String> DATA_ID = SynchedEntityData.defineId(Z8Toestel.class, EntityDataSerializers.STRING);

    public Z8Toestel(EntityType<? extends Z8Toestel> type, Level level) {
        super(type, level);
        // noPhysics together with no gravity keeps the entity fixed where it was spawned.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_ID, "");
    }

    /** De toestel-id na het spawnen. */
    void zet(String id) {
        this.entityData.set(DATA_ID, id);
    }

    public String toestel() {
        return this.entityData.get(DATA_ID);
    }

    @Override
    public void tick() {
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // Returning PASS for the off hand stops a single click from being handled twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // Only the server-side player triggers the action, but SUCCESS is returned on both sides.
        if (player instanceof ServerPlayer p) Toestellen.klik(p, toestel());
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean isPickable() { return true; }

    /**
     * Attacks are skipped, so hitting the entity does nothing; hurtServer also ignores all damage.
     */
    @Override
    public boolean skipAttackInteraction(Entity attacker) { return true; }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) { return false; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    /**
     * Because the entity is never saved, both persistence hooks below are left empty.
     */
    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
    }
}
