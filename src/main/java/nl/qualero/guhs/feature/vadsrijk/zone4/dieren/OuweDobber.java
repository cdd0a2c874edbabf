/*
 * Runs a rideable entity that follows the shared DobberRoute from game time plus a synced tick
 * shift. Server and clients therefore work out the same position, and incoming position updates
 * apply only while it is pinned with vast. It rests while pinned or while the route says wait, and
 * swims otherwise, with clients spraying splashes behind it. The server removes unofficial copies,
 * tells nearby players and riders when it starts or stops, and every ten ticks lifts drowning
 * players onto a free seat. Up to eight players ride on seat offsets that turn with it.
 * Dismounting uses a fixed spot near the stop or a water point beside it.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.dieren;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class OuweDobber extends Entity implements GeoEntity {

    /**
     * Tick offset added to game time in tijd; changing it moves this copy to another point of the
     * cycle.
     */
    private static final EntityDataAccessor<Integer> DATA_VERSCHUIF =
            SynchedEntityData.defineId(OuweDobber.class, EntityDataSerializers.INT);
    /**
     * When true the entity leaves the route, counts as waiting and takes position updates through
     * the interpolation handler.
     */
    private static final EntityDataAccessor<Boolean> DATA_VAST =
            SynchedEntityData.defineId(OuweDobber.class, EntityDataSerializers.BOOLEAN);

    /**
     * Hull sits DIEPTE below OPPERVLAK, giving the 62.5 base height used by plek.
     */
    public static final double DIEPTE = 0.5;
    public static final double OPPERVLAK = 63.0;

    /**
     * Seat offsets in the unrotated frame; zitje turns them by the current yaw.
     */
    static final Vec3[] ZITJES = {
            new Vec3(0, 3.5, 0.8),
            new Vec3(-1.3, 3.5, -1.6), new Vec3(1.3, 3.5, -1.6),
            new Vec3(-3.0, 3.0, 1.2), new Vec3(3.0, 3.0, 1.2),
            new Vec3(0, 3.0, -4.3),
            new Vec3(-2.0, 3.0, 4.2), new Vec3(2.0, 3.0, 4.2)};
    public static final int ZITPLAATSEN = ZITJES.length;

    /**
     * Air supply below which a player in water gets rescued.
     */
    static final int RED_LUCHT = 150;


    private static final RawAnimation ZWEM = RawAnimation.begin().thenLoop("zwem");
    private static final RawAnimation RUST = RawAnimation.begin().thenLoop("rust");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Starts true, so if the first server tick finds it swimming, the departure message goes out
     * then.
     */
    private boolean wachtteVorige = true;

    public OuweDobber(EntityType<? extends OuweDobber> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_VERSCHUIF, 0);
        builder.define(DATA_VAST, false);
    }

    public void setVerschuif(int ticks) {
        entityData.set(DATA_VERSCHUIF, ticks);
    }

    public void setVast(boolean vast) {
        entityData.set(DATA_VAST, vast);
    }

    public boolean vast() {
        return entityData.get(DATA_VAST);
    }

    /**
     * Route time in ticks: game time plus render partial plus the synced shift.
     */
    public double tijd(float partial) {
        return (double) level().getGameTime() + partial + entityData.get(DATA_VERSCHUIF);
    }

    public boolean wacht() {
        return vast() || DobberRoute.get().wacht(tijd(0));
    }

    /**
     * The argument is a route time in ticks as from tijd; the bob adds ±0.08 with a period of
     * about 126 ticks (2π / 0.05).
     */
    public static Vec3 plek(double partial) {
        DobberRoute r = DobberRoute.get();
        Vec3 p = r.punt(r.afstand(partial));
        double golf = Math.sin(partial * 0.05) * 0.08;
        return new Vec3(p.x, OPPERVLAK - DIEPTE + golf, p.z);
    }

    public static float yaw(double partial) {
        DobberRoute r = DobberRoute.get();
        return r.yaw(r.afstand(partial));
    }

    @Override
    public void tick() {
        super.tick();
        // Pinned copies keep the position they were given; others are put back on the route each
        // tick on both sides.
        if (!vast()) {
            double t = tijd(0);
            Vec3 p = plek(t);
            setPos(p.x, p.y, p.z);
            setYRot(yaw(t));
        }
        if (level().isClientSide()) {
            if (!wacht() && random.nextInt(3) == 0) {
                // Aims 7.5 blocks behind the facing direction, scattered up to 2 blocks each way.
                Vec3 achter = Vec3.directionFromRotation(0, getYRot()).scale(-7.5);
                level().addParticle(ParticleTypes.SPLASH,
                        getX() + achter.x + (random.nextDouble() - 0.5) * 4,
                        getY() + DIEPTE + 0.1,
                        getZ() + achter.z + (random.nextDouble() - 0.5) * 4,
                        0, 0.05, 0);
            }
            return;
        }
        if (!(level() instanceof ServerLevel sl)) return;

        // Unpinned copies that Z4DierenRegistry does not count as official are dropped, riders
        // first; the copy avoids changing the list while looping over it.
        if (!vast() && !Z4DierenRegistry.isOfficieel(this)) {
            for (var e : List.copyOf(getPassengers())) e.stopRiding();
            discard();
            return;
        }
        // Only a switch between waiting and swimming sends a message and sound; stopping empty
        // gives the stop text, with riders the return text.
        boolean nuWacht = wacht();
        if (nuWacht != wachtteVorige) {
            wachtteVorige = nuWacht;
            meld(sl, nuWacht
                    ? (getPassengers().isEmpty()
                        ? "vadsrijk.z4dieren.dobber.halte" : "vadsrijk.z4dieren.dobber.terug")
                    : "vadsrijk.z4dieren.dobber.vertrek");
            sl.playSound(null, getX(), getY() + 2, getZ(),
                    SoundEvents.TURTLE_AMBIENT_LAND, SoundSource.NEUTRAL, 1.6F, 0.55F);
        }

        if (tickCount % 10 == 0) redden(sl);
    }

    private void meld(ServerLevel sl, String vertaalsleutel) {
        // Riders anywhere and other players within 40 blocks, compared as squared distance.
        for (var p : sl.players()) {
            if (p.getVehicle() == this || p.distanceToSqr(this) < 40 * 40)
                p.sendOverlayMessage(Component.translatable(vertaalsleutel).withStyle(ChatFormatting.AQUA));
        }
    }

    private void redden(ServerLevel sl) {
        for (var p : sl.players()) {
            if (p.isPassenger() || p.isSpectator() || !p.isInWater() || p.getAirSupply() >= RED_LUCHT)
                continue;
            // Square reach of 12 blocks on x and z; height is ignored.
            if (Math.abs(p.getX() - getX()) > 12 || Math.abs(p.getZ() - getZ()) > 12) continue;
            // Boarding refills air; when seats are full or boarding fails, the player gets 400
            // ticks (20 seconds) of water breathing instead.
            if (magErbij(getPassengers().size()) && p.startRiding(this, true, true)) {
                p.setAirSupply(p.getMaxAirSupply());
                p.sendOverlayMessage(Component.translatable("vadsrijk.z4dieren.dobber.gered")
                        .withStyle(ChatFormatting.AQUA));
            } else {
                p.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 400, 0, false, true));
            }
        }
    }

    /**
     * While swimming, updates are dropped because tick derives the place itself; while pinned they
     * are applied directly without smoothing.
     */
    private final InterpolationHandler interpolation = new InterpolationHandler(this, 0) {
        @Override
        public void interpolateTo(Vec3 position, float yRot, float xRot) {
            if (vast()) {
                setPos(position);
                setYRot(yRot % 360.0F);
            }
        }
    };

    @Override
    public InterpolationHandler getInterpolation() {
        return interpolation;
    }


    public static boolean magErbij(int bezetteZitjes) {
        return bezetteZitjes < ZITPLAATSEN;
    }

    /**
     * Gives SUCCESS on both sides even when full or when boarding fails; a current rider gets
     * PASS.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (player.getVehicle() == this) return InteractionResult.PASS;
        if (!level().isClientSide() && player instanceof ServerPlayer sp) {
            if (!magErbij(getPassengers().size())) {
                sp.sendOverlayMessage(
                        Component.translatable("vadsrijk.z4dieren.dobber.vol").withStyle(ChatFormatting.AQUA));
            } else if (sp.startRiding(this, false, true)) {
                sp.sendOverlayMessage(
                        Component.translatable("vadsrijk.z4dieren.dobber.op").withStyle(ChatFormatting.AQUA));
            }
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Only players may board, and only while a seat is free.
     */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return passenger instanceof Player && magErbij(getPassengers().size());
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Seat follows the rider's place in the passenger list; a rider not found (index -1) gets
        // seat 0.
        int i = Math.max(0, getPassengers().indexOf(passenger)) % ZITPLAATSEN;
        return zitje(i, getYRot());
    }

    public static Vec3 zitje(int i, float yaw) {
        // floorMod keeps any index in range, and the negated angle turns the offset with the
        // entity's yaw.
        return ZITJES[Math.floorMod(i, ZITPLAATSEN)].yRot(-yaw * Mth.DEG_TO_RAD);
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        super.positionRider(passenger, callback);
        // Passes the entity's turn since last tick on to the rider's body and head: yRotO 350 and
        // yRot 5 wrap to a 15 degree turn. Jumps of 20 degrees or more are not passed on.
        float draai = Mth.wrapDegrees(getYRot() - yRotO);
        if (Math.abs(draai) < 20) {
            passenger.setYRot(passenger.getYRot() + draai);
            passenger.setYHeadRot(passenger.getYHeadRot() + draai);
        }
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return afstapPlek(passenger);
    }

    public Vec3 afstapPlek(@Nullable Entity passengerMag) {
        // Fixed landing spot when resting on the route or within 8 blocks of the stop. The stop
        // point has y 0, so adding getY makes this a horizontal check.
        if ((wacht() && !vast())
                || position().distanceToSqr(DobberRoute.get().halte().add(0, getY(), 0)) < 8 * 8)
            return new Vec3(2258.5, 64, -430.5);

        // Otherwise 7.5 blocks to the side, flipped toward whichever side the passenger is on,
        // just above plek's base height.
        Vec3 opzij = Vec3.directionFromRotation(0, getYRot() + 90).scale(7.5);
        if (passengerMag != null &&
                passengerMag.position().subtract(position()).dot(opzij) < 0) {
            opzij = opzij.scale(-1);
        }
        return new Vec3(getX() + opzij.x, OPPERVLAK - DIEPTE + 0.1, getZ() + opzij.z);
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // Runs after the rider is gone, only for server players and not while the entity itself is
        // being removed.
        if (level().isClientSide() || !(passenger instanceof ServerPlayer sp) || isRemoved()) return;
        // The fixed spot has y 64 and the water spot 62.6, so 63.99 tells them apart.
        boolean steiger = afstapPlek(sp).y >= 63.99;
        sp.resetFallDistance();
        sp.sendOverlayMessage(Component.translatable(steiger
                ? "vadsrijk.z4dieren.dobber.af_steiger" : "vadsrijk.z4dieren.dobber.af_water")
                .withStyle(ChatFormatting.AQUA));
    }

    @Override
    public boolean shouldRiderSit() {
        return true;
    }

    @Override
    public boolean isPickable() {
        // Clickable while present, which interact needs for boarding.
        return !isRemoved();
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Not written to disk; any copy must be spawned again after a reload.
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Grows the hitbox by 5 blocks each way horizontally and 1 vertically for culling.
        return getBoundingBox().inflate(5, 1, 5);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Distance arrives squared, so this draws within 256 blocks.
        return distance < 256.0 * 256.0;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
    }


    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Plays the rest loop while wacht is true and the swim loop otherwise.
        controllers.add(new AnimationController<>("main", 20, state ->
                state.setAndContinue(((OuweDobber) state.animatable()).wacht() ? RUST : ZWEM)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
