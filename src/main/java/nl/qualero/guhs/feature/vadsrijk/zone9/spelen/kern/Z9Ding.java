/*
 * A small server-spawned entity with no physics or gravity. Its kind, colour and tilt are synced
 * to clients through entity data, and the kind decides its hitbox. maak sets the kind and colour
 * before refreshing dimensions and placing it, and returns null if the level refuses it. An
 * optional predicate limits which players are sent the entity, and an optional callback handles
 * clicks. tick removes it once its lifetime passes, or removes an empty seat after its first five
 * ticks. Seats hold one passenger at their own origin and set them down at an optional exit point.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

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
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.Z9SpelenRegistry;

/** Klein “ding” om op te zitten, op te klikken of te verplaatsen. */
public class Z9Ding extends Entity {

    /**
     * Each kind carries a width and height in blocks for EntityDimensions.scalable. Only BED and
     * KUSSEN count as vast, so only they are collidable, and only for players.
     */
    public enum Soort {
        ZIT(0.4f, 0.1f),
        BED(2.4f, 0.45f),
        KUSSEN(1.5f, 0.45f),
        BAL(1.1f, 1.1f),
        SLEUTEL(0.8f, 0.5f),
        STUK(2.2f, 3.2f),
        VLAK(3.6f, 0.06f);

        final float breed;
        final float hoog;

        Soort(float breed, float hoog) {
            this.breed = breed;
            this.hoog = hoog;
        }

        public boolean vast() {
            return this == BED || this == KUSSEN;
        }
    }

    /**
     * The kind is synced as its ordinal, so reordering the constants changes what an existing
     * ordinal means.
     */
    private static final EntityDataAccessor<Integer> SOORT = SynchedEntityData.defineId(Z9Ding.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> KLEUR = SynchedEntityData.defineId(Z9Ding.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> ROL = SynchedEntityData.defineId(Z9Ding.class, EntityDataSerializers.FLOAT);

    /**
     * Created with 3 as its step count. It is returned from getInterpolation and advanced every
     * client tick, so position changes made through zet glide instead of jumping.
     */
    private final InterpolationHandler glijden = new InterpolationHandler(this, 3);

    /** Vorige roll-hoek (client, voor soepele rotatie). */
    public float rolO;

    /** Wie mag dit ding zien (null = iedereen). */
    @Nullable public Predicate<ServerPlayer> ziet;
    /** Wat gebeurt er als je klikt. */
    @Nullable public BiConsumer<ServerPlayer, Z9Ding> opKlik;

    /** Levensduur in tikken (6000 = vijf minuten). */
    public int leven = 6000;
    /**
     * Exit point for a dismounting passenger; when null, the entity's own position is used.
     */
    private Vec3 uitstap;

    public Z9Ding(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * The dimensions are refreshed after SOORT is set, because the synced default is ordinal 0
     * (ZIT) and the entity would otherwise keep that size. Callers must handle the null return;
     * Z9Rit throws on it.
     */
    @Nullable
    public static Z9Ding maak(ServerLevel sl, Soort s, int kleur, Vec3 waar, float yaw,
                              @Nullable Predicate<ServerPlayer> ziet) {
        Z9Ding d = new Z9Ding(Z9SpelenRegistry.DING.get(), sl);
        d.entityData.set(SOORT, s.ordinal());
        d.entityData.set(KLEUR, kleur);
        d.refreshDimensions();
        d.ziet = ziet;
        d.snapTo(waar.x, waar.y, waar.z, yaw, 0.0f);
        return sl.addFreshEntity(d) ? d : null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(SOORT, 0);
        b.define(KLEUR, 0xFFFFFF);
        b.define(ROL, 0.0f);
    }

    public Soort soort() {
        // floorMod maps any stored int into range. For example, 9 with seven kinds gives BAL
        // (index 2), and -1 gives VLAK.
        return Soort.values()[Math.floorMod(this.entityData.get(SOORT), Soort.values().length)];
    }

    public int kleur() {
        return this.entityData.get(KLEUR);
    }

    /** Verandert de kleur live. */
    public void kleur(int rgb) {
        this.entityData.set(KLEUR, rgb);
    }

    /** De kantel-hoek van het vlak (graden; 0 = plat). */
    public float rol() {
        return this.entityData.get(ROL);
    }

    /** Kantelt het vlak. */
    public void rol(float graden) {
        this.entityData.set(ROL, graden);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        Soort s = soort();
        return EntityDimensions.scalable(s.breed, s.hoog);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // Only a kind change alters the size; colour and tilt updates need no refresh.
        if (SOORT.equals(accessor)) {
            this.refreshDimensions();
        }
    }

    @Override
    public void tick() {
        // The previous roll is captured before super.tick, so both the old and new angle are
        // available for smooth rotation.
        this.rolO = rol();
        super.tick();
        if (level().isClientSide()) {
            // Glijd soepel naar de nieuwe plaats.
            this.glijden.interpolate();
            return;
        }
        // With the default leven of 6000, removal happens at tick 6001. A ZIT with no passenger
        // survives its first five ticks, which gives a rider time to mount, and is removed after
        // that.
        if (this.tickCount > this.leven
                || (soort() == Soort.ZIT && this.tickCount > 5 && getPassengers().isEmpty())) {
            this.discard();
        }
    }

    @Override
    public InterpolationHandler getInterpolation() {
        return this.glijden;
    }

    /** Verplaatst het ding naar dit punt. */
    public void zet(Vec3 v) {
        this.setPos(v.x, v.y, v.z);
    }

    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        // A riding player is always sent the entity, even when the predicate excludes them.
        return ziet == null || ziet.test(player) || hasPassenger(player);
    }

    // ---- Klikken ----

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer p) {
            // Clicks are forwarded only for the main hand on the server, and only to players the
            // predicate admits.
            if (opKlik != null && (ziet == null || ziet.test(p))) {
                opKlik.accept(p, this);
            }
        }
        // SUCCESS depends only on whether the kind is pickable (BAL or STUK), not on whether a
        // callback ran.
        return isPickable() ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false; // dingen zijn niet kapot te maken
    }

    @Override
    public boolean isPickable() {
        return (soort() == Soort.BAL || soort() == Soort.STUK) && !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        return soort().vast() && (other == null || other instanceof Player);
    }

    // ---- Zitten ----

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Only ZIT accepts riders, and at most one at a time.
        return soort() == Soort.ZIT && getPassengers().isEmpty();
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        return Vec3.ZERO; // op de grond zitten
    }

    public void uitstap(@Nullable Vec3 v) {
        this.uitstap = v;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return this.uitstap != null ? this.uitstap : position();
    }

    @Override
    public boolean shouldBeSaved() {
        // Since it is never saved, the read and write methods below store nothing.
        return false; // dingen worden niet bewaard
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
    }
}
