/*
 * An invisible seat entity without physics that a player rides while sitting on a furniture block.
 * zit spawns it centred on the block and mounts the player. On every server tick the seat removes
 * itself once it has no rider or its block has turned to air. It is never saved, so no seat
 * outlasts a reload. When the rider stands up, getDismountLocationForPassenger picks where they
 * land.
 */
package nl.qualero.guhs.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.registry.ModEntities;

/**
 * Een onzichtbaar zitje op een meubel. Wie op het meubel gaat zitten rijdt op dit zitje; zonder
 * passagier, of als het meubel weg is, verdwijnt het.
 */
public class GuhSeatEntity extends Entity {

    public GuhSeatEntity(EntityType<? extends GuhSeatEntity> type, Level level) {
        super(type, level);
        // With no physics the seat neither falls nor collides with the furniture block it sits
        // inside.
        this.noPhysics = true;
    }

    /** Laat de speler op het meubel op {@code pos} zitten, {@code hoogte} boven de blokbodem. */
    public static boolean zit(Level level, BlockPos pos, double hoogte, Player speler) {
        // Only the server spawns seats, and a player who already rides something is refused; both
        // cases return false before anything is spawned.
        if (level.isClientSide() || speler.isPassenger()) return false;
        GuhSeatEntity stoel = new GuhSeatEntity(ModEntities.GUH_SEAT.get(), level);
        // hoogte is measured from the bottom of the block, so 0.5 puts the seat at half block
        // height in the centre of the block.
        stoel.setPos(pos.getX() + 0.5, pos.getY() + hoogte, pos.getZ() + 0.5);
        level.addFreshEntity(stoel);
        // The result is whether mounting worked; if it fails, the empty seat discards itself on
        // its next tick because it has no rider.
        return speler.startRiding(stoel);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        // The air check uses the seat's own block position, so removing the furniture removes the
        // seat on the next server tick.
        if (!level().isClientSide() && (!isVehicle() || level().getBlockState(blockPosition()).isAir())) {
            discard();
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Every hit is refused, so damage never destroys the seat under a sitting player.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
    }

    @Override
    public boolean shouldBeSaved() {
        // The seat is never written to the save, which is why both save-data methods are empty.
        return false;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Standing up puts the rider on top of the furniture, or on the floor beside it when
        // there is no room on top.
        BlockPos meubel = blockPosition();
        Vec3 boven = new Vec3(getX(), meubel.getY() + 1.0, getZ());
        // Neighbours are tried in Direction.Plane.HORIZONTAL order, and the first free spot with a
        // collidable block under it wins; if none qualifies, the rider is still placed on top even
        // though that spot was blocked.
        if (!vrij(passenger, boven)) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos naast = meubel.relative(d);
                Vec3 plek = Vec3.atBottomCenterOf(naast);
                if (vrij(passenger, plek) && !level().getBlockState(naast.below()).getCollisionShape(level(), naast.below()).isEmpty()) {
                    return plek;
                }
            }
        }
        return boven;
    }

    private boolean vrij(Entity passenger, Vec3 plek) {
        // The box is shrunk by 0.01 so that a spot which exactly touches a wall or the floor still
        // counts as free.
        return level().noCollision(passenger, passenger.getType().getDimensions().makeBoundingBox(plek).deflate(0.01));
    }
}
