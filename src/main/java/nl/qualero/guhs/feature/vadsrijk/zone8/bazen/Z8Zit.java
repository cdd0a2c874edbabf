/*
 * A throwaway seat: zit spawns an invisible, physics-free and gravity-free Z8Zit at a position and
 * makes the player ride it. On the server, tick removes the seat once it has no passenger or its
 * linked entity has been removed. On dismount, the player stands at opstaan, or half a block above
 * the seat when none was given. The seat cannot be damaged and is never saved.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.bazen;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Het Zitplek — een onzichtbaar wezentje waar een speler op zit. Het verdwijnt
 * zodra niemand er meer op zit of het wezen waar het bij hoort weg is.
 */
public class Z8Zit extends Entity {

    /**
     * Dismount point and linked entity. Only zit sets them, and neither is saved.
     */
    @Nullable private Vec3 opstaan;
    @Nullable private Entity van;

    public Z8Zit(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        setNoGravity(true);
    }

    /** Zet een speler neer op een plek; null bij mislukking. */
    @Nullable
    public static Z8Zit zit(ServerLevel sl, ServerPlayer p, Vec3 v, float yaw,
                            @Nullable Vec3 opstaan, @Nullable Entity van) {
        // A player who is already riding something, or is a spectator, gets no seat.
        if (p.isPassenger() || p.isSpectator()) return null;
        Z8Zit z = new Z8Zit(Z8BazenRegistry.ZITPLEK.get(), sl);
        z.snapTo(v.x, v.y, v.z, yaw, 0F);
        z.opstaan = opstaan;
        z.van = van;
        // The seat must be in the level before the player can ride it. If riding then fails, the
        // seat is discarded at once so no empty seat is left behind.
        if (!sl.addFreshEntity(z)) return null;
        if (!p.startRiding(z, true, true)) {
            z.discard();
            return null;
        }
        return z;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level,
                              DamageSource source, float amount) {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server removes the seat. isVehicle turns false as soon as the last passenger
        // leaves.
        if (!level().isClientSide() && (!isVehicle()
                || (van != null && van.isRemoved()))) {
            ejectPassengers();
            discard();
        }
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger,
                                               EntityDimensions dimensions,
                                               float partialTick) {
        // The passenger sits exactly at the seat's origin, so the position given to zit is where
        // the player ends up.
        return Vec3.ZERO;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // For example, a seat at y 64.0 with no opstaan sets the player down at y 64.5, at the
        // same x and z.
        return opstaan != null ? opstaan : new Vec3(getX(), getY() + 0.5, getZ());
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    } // na een herstart is de stoel leeg

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
    }
}
