/*
 * Runs a flying, unkillable, persistent mount with one of three roles, synced to clients as an
 * ordinal. A STEIGER or TERUG guh carries a rider to a fixed destination from VliegPlekken on its
 * own, with physics off. A RIJ guh is steered by its rider, and its tick feeds that player's
 * position to VliegParcours. When it is empty it glides back to its home point, teleports there if
 * it is more than 48 blocks away, and otherwise turns to face a nearby player. The role and home
 * point are saved with the entity, and the carry destination is not.
 */
package nl.qualero.guhs.feature.vliegdroom;

import java.util.Set;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.spiesburcht.RookguhEntity;
import nl.qualero.guhs.registry.ModSounds;

/**
 * De droom-rookguh: op het plein eentje die omhoog draagt, hoog boven het
 * eiland een die weer afzet, en op het parcours eentje die je zelf bestuurt.
 *
 * Geen pathfinding: hij houdt zijn plek (of vliegt terug daarheen), en als
 * er een passagier zit volgt hij de aangegeven vlucht. Raakt hij te ver weg,
 * dan komt hij zelf terug.
 */
public class DroomRookguhEntity extends RookguhEntity {

    public enum Rol { STEIGER, TERUG, RIJ }

    /**
     * Holds the Rol ordinal. It defaults to RIJ and is read back through rol(), which clamps any
     * stored value into range.
     */
    private static final EntityDataAccessor<Integer> DATA_ROL =
        SynchedEntityData.defineId(DroomRookguhEntity.class, EntityDataSerializers.INT);

    /** Vliegsnelheid met een berijder. */
    static final double SNELHEID = 0.55D;
    /**
     * Used instead of SNELHEID while the rider sprints.
     */
    static final double SPRINT = 0.85D;
    /**
     * Extra upward speed added to the wanted motion while the rider holds jump.
     */
    static final double STIJGEN = 0.32D;
    /**
     * Upper limit of the per-tick speed used in draagStap.
     */
    static final double DRAAG = 0.75D;

    /**
     * Point it returns to when it has no passenger. It stays ZERO until maak or
     * readAdditionalSaveData sets it.
     */
    private Vec3 thuis = Vec3.ZERO;
    /**
     * Non-null only during an automatic carry. It also disables rider steering in
     * getControllingPassenger.
     */
    @Nullable private Vec3 doel;
    /**
     * The rider's yaw when boarding, applied to the player on arrival.
     */
    private float doelYaw;

    /**
     * With no gravity and no AI goals, the guh moves only through travel and tick.
     */
    public DroomRookguhEntity(EntityType<? extends DroomRookguhEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    @Nullable
    public static DroomRookguhEntity maak(ServerLevel level, Rol rol, Vec3 plek, float yaw) {
        // Returns the entity without adding it to the level, and returns null if the type could
        // not create one.
        DroomRookguhEntity guh = VliegdroomFeature.ROOKGUH.get().create(level, EntitySpawnReason.STRUCTURE);
        if (guh == null) return null;
        guh.entityData.set(DATA_ROL, rol.ordinal());
        guh.thuis = plek;
        guh.snapTo(plek.x, plek.y, plek.z, yaw, 0.0F);
        guh.setYHeadRot(yaw);
        guh.setYBodyRot(yaw);
        return guh;
    }

    public Rol rol() {
        int i = entityData.get(DATA_ROL);
        return DroomRookguhEntity.Rol.values()[Mth.clamp(i, 0, DroomRookguhEntity.Rol.values().length - 1)];
    }

    public Vec3 thuis() {
        return thuis;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ROL, Rol.RIJ.ordinal());
    }

    @Override
    protected void registerGoals() {
    }

    // --- het instappen ---

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand clicks are passed on, so one click is handled only once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (level().isClientSide() || !(player instanceof ServerPlayer p)) return InteractionResult.SUCCESS;

        // An occupied guh refuses a second rider.
        if (isVehicle()) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.vliegdroom.bezet").withStyle(ChatFormatting.GRAY));
            return InteractionResult.SUCCESS;
        }
        switch (rol()) {
            case STEIGER -> draag(p, VliegPlekken.aankomst(), "gui.guhs.vliegdroom.omhoog");
            case TERUG -> draag(p, VliegPlekken.pleinLanding(), "gui.guhs.vliegdroom.omlaag");
            case RIJ -> {
                if (p.startRiding(this, true, false)) {
                    p.sendSystemMessage(Component.translatable("gui.guhs.vliegdroom.rij")
                        .withStyle(ChatFormatting.AQUA));
                }
            }
        }
        // The sound plays for every role, even if startRiding failed.
        level().playSound(null, blockPosition(), ModSounds.GUH_HAPPY.get(),
            SoundSource.NEUTRAL, 0.8F, 1.3F);
        return InteractionResult.SUCCESS;
    }

    /** Hem opstappen en zweven naar de bestemming — de reiziger hoeft niets te doen. */
    void draag(ServerPlayer p, Vec3 naar, String tekst) {
        // The destination is set only after boarding succeeds, so a refused ride leaves the guh
        // idle.
        if (!p.startRiding(this, true, false)) return;
        doel = naar;
        doelYaw = p.getYRot();
        // The existing comment covers why; tick and naarHuis switch physics back off.
        noPhysics = true; // recht door blokken heen naar de bestemming
        p.sendSystemMessage(Component.translatable(tekst).withStyle(ChatFormatting.LIGHT_PURPLE));
        if (level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.5D, getZ(), 20,
                0.8D, 0.4D, 0.8D, 0.02D);
        }
    }

    public boolean draagt() {
        return doel != null;
    }

    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        // STEIGER and TERUG riders, and RIJ riders during a carry, get no control, so travel
        // zeroes the motion.
        if (rol() != Rol.RIJ || doel != null) return null;
        return getFirstPassenger() instanceof Player rider ? rider : null;
    }

    public boolean isFlyingVehicle() {
        return true;
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // At 0.82 of the entity height, the rider sits near the top of the body.
        return new Vec3(0.0D, dimensions.height() * 0.82D, 0.0D); // op zijn rug, niet aan de zijkant
    }

    @Override
    protected void tickRidden(Player player, Vec3 travelVector) {
        super.tickRidden(player, travelVector);
        // Turns a quarter of the wrapped yaw difference each tick. For example, body 0 and player
        // 80 gives 20, then 35 on the next tick.
        float yaw = getYRot() + Mth.wrapDegrees(player.getYRot() - getYRot()) * 0.25F;
        setRot(yaw, 0.0F);
        yHeadRot = yaw;
        yBodyRot = yaw;
        yRotO = yaw;
    }

    protected Vec3 getRiddenInput(Player player, Vec3 travelVector) {
        // The vertical input is dropped. Height comes from the look direction and jumping in
        // stuur.
        return new Vec3(player.xxa, 0.0D, player.zza); // opzij + vooruit, vliegen doet hij zelf
    }

    @Override
    public void travel(Vec3 input) {
        if (getControllingPassenger() instanceof Player rider) {
            stuur(rider, input);
        } else {
            // Without a controlling rider it stands still here. Homing and carrying are done in
            // tick.
            setDeltaMovement(Vec3.ZERO);
        }
    }

    private void stuur(Player rider, Vec3 input) {
        Vec3 look = rider.getLookAngle();
        // A horizontal vector perpendicular to the look direction. When the rider looks straight
        // up or down it has almost no length, so it is set to zero rather than normalized.
        Vec3 links = new Vec3(look.z, 0.0D, -look.x);
        links = links.lengthSqr() < 1.0E-6D ? Vec3.ZERO : links.normalize();

        double sp = rider.isSprinting() ? SPRINT : SNELHEID;
        // Backward input counts for only 40%.
        double vooruit = input.z > 0 ? input.z : input.z * 0.4D;
        Vec3 want = look.scale(vooruit * sp).add(links.scale(input.x * sp * 0.6D));
        if (rider.isJumping()) {
            want = want.add(0.0D, STIJGEN, 0.0D);
        }
        // Within 4 blocks of the level's max Y, any upward part of the wanted motion is dropped.
        if (getY() > level().getMaxY() - 4 && want.y > 0) {
            want = new Vec3(want.x, 0.0D, want.z);
        }

        // Each tick blends 15% toward the wanted velocity. Holding forward at 0.55 gives 0.0825
        // after the first tick, and the speed approaches 0.55 over later ticks.
        Vec3 m = getDeltaMovement().scale(0.85D).add(want.scale(0.15D));
        setDeltaMovement(m);
        move(MoverType.SELF, m);
        calculateEntityAnimation(true);
        resetFallDistance();
    }

    // --- zweven ---

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;

        // A carry continues only while someone is riding. If the passenger got off, the trip is
        // dropped and physics returns.
        if (doel != null) {
            if (isVehicle()) {
                draagStap(level);
                return;
            }
            doel = null; // passagier is eraf — de rit vervalt
            noPhysics = false;
        }
        // Any rider stops the homing below. Only a RIJ guh with a server player runs the parcours
        // tick.
        if (isVehicle()) {
            noPhysics = false;
            if (rol() == Rol.RIJ && getFirstPassenger() instanceof ServerPlayer p) {
                VliegParcours.tick(p, level);
            }
            return;
        }

        double ver = position().distanceTo(thuis);
        // Far away means a teleport home. Closer means a glide of at most 0.35 per tick, so from
        // 1.0 away it moves 0.35, and from 0.32 away it moves the last 0.32.
        if (ver > 48.0D) {
            naarHuis(level);
        } else if (ver > 0.3D) {
            Vec3 stap = thuis.subtract(position()).normalize().scale(Math.min(0.35D, ver));
            noPhysics = true; // over het eiland heen, niet erdoor
            setPos(getX() + stap.x, getY() + stap.y, getZ() + stap.z);
            // In this yaw formula, motion along +z gives 0 and motion along +x gives -90.
            setYRot((float) (Mth.atan2(stap.z, stap.x) * (180.0F / (float) Math.PI)) - 90.0F);
        } else {
            noPhysics = false;
            // Turns toward the nearest player within 10 blocks once every 10 ticks.
            if (tickCount % 10 == 0) {
                Player p = level.getNearestPlayer(this, 10.0D);
                if (p != null) {
                    float yaw = (float) (Mth.atan2(p.getZ() - getZ(), p.getX() - getX()) * (180.0F / (float) Math.PI)) - 90.0F;
                    setYRot(yaw);
                    setYBodyRot(yaw);
                    setYHeadRot(yaw);
                }
            }
        }
    }

    private void draagStap(ServerLevel level) {
        Vec3 naar = doel.subtract(position());
        double ver = naar.length();
        // Within 1.2 blocks the trip counts as arrived.
        if (ver < 1.2D) {
            aankomen(level);
            return;
        }
        // vloeiend optrekken en vertragen bij de bestemming
        double sp = Math.min(DRAAG, 0.12D + ver * 0.08D);
        // Adds 30% of a step of length sp toward the target. At 10 blocks sp is min(0.75, 0.92) =
        // 0.75, and at 3 blocks it is 0.36, so it slows near the end.
        Vec3 m = getDeltaMovement().scale(0.7D).add(naar.scale(sp / ver).scale(0.3D));
        setDeltaMovement(m);
        setPos(getX() + m.x, getY() + m.y, getZ() + m.z);
        // Heading is only updated when there is real horizontal motion, so a near-vertical climb
        // keeps the old heading.
        if (m.horizontalDistanceSqr() > 1.0E-4D) {
            float yaw = (float) (Mth.atan2(m.z, m.x) * (180.0F / (float) Math.PI)) - 90.0F;
            setYRot(yaw);
            setYBodyRot(yaw);
            setYHeadRot(yaw);
        }
        if (tickCount % 4 == 0) {
            level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.3D, getZ(),
                2, 0.4D, 0.2D, 0.4D, 0.01D);
        }
    }

    private void aankomen(ServerLevel level) {
        Entity rider = getFirstPassenger();
        // The destination is copied before doel is cleared. Ejecting also triggers
        // removePassenger.
        Vec3 plek = doel;
        doel = null;
        ejectPassengers();
        if (rider instanceof ServerPlayer p) {
            // The player is placed exactly on the destination with the yaw saved at boarding, and
            // fall distance is cleared.
            p.teleportTo(level, plek.x, plek.y, plek.z, Set.of(), doelYaw, 0.0F, false);
            p.resetFallDistance();
            level.playSound(null, p.blockPosition(), SoundEvents.CHICKEN_EGG,
                SoundSource.PLAYERS, 0.6F, 1.4F);
        }
        // After dropping off the rider, the guh jumps straight back to its home point.
        naarHuis(level);
    }

    private void naarHuis(ServerLevel level) {
        level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.5D, getZ(), 12, 0.6D, 0.4D, 0.6D, 0.02D);
        noPhysics = false;
        teleportTo(thuis.x, thuis.y, thuis.z);
        setDeltaMovement(Vec3.ZERO);
        level.sendParticles(ParticleTypes.CLOUD, thuis.x, thuis.y + 0.5D, thuis.z, 12, 0.6D, 0.4D, 0.6D, 0.02D);
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        if (passenger instanceof ServerPlayer p) {
            // Runs on every dismount, including the eject on arrival, so any running parcours
            // round ends.
            VliegParcours.stop(p.getUUID()); // eraf gedoken = parcours gestopt
        }
    }

    // --- afwijkingen van een gewone rookguh ---

    @Override
    public void feed(@Nullable ServerPlayer feeder) {
        // droom-rookguhs worden niet gevoerd
    }

    @Override
    public float plumpness() {
        return 1.0F; // altijd even bol
    }

    public boolean isPushable() {
        return false; // door de lucht duwen schiet niet op
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false; // verdwijnt nooit
    }

    @Override
    public float getVoicePitch() {
        return 1.2F + this.random.nextFloat() * 0.1F; // piept wat scherper
    }

    // --- persistentie ---

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Rol", entityData.get(DATA_ROL));
        tag.putDouble("ThuisX", thuis.x);
        tag.putDouble("ThuisY", thuis.y);
        tag.putDouble("ThuisZ", thuis.z);
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // Missing data falls back to the RIJ role, and missing coordinates fall back to the
        // current position as home.
        entityData.set(DATA_ROL, tag.getIntOr("Rol", Rol.RIJ.ordinal()));
        thuis = new Vec3(
            tag.getDoubleOr("ThuisX", getX()),
            tag.getDoubleOr("ThuisY", getY()),
            tag.getDoubleOr("ThuisZ", getZ()));
    }
}
