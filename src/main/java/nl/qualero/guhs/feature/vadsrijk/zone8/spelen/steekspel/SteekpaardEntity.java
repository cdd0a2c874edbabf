/*
 * Jousting horse whose position is never simulated: on both sides each tick it is recomputed from
 * synced data (a block, a float offset inside it, a heading yaw and a start tick), moved along the
 * heading by SteekRit.afstand of the elapsed ticks. The server calls opstellen to place it
 * standing still, then rij to start the ride. The client eases shield and lance toward synced
 * targets and puffs dust while riding. The server removes horses not spawned by a potje within a
 * few ticks, and potje horses after a long empty spell. Players only see it outside any SteekPotje
 * or inside its own.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.steekspel;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.Vastzittend;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Paard voor het steekspel. De positie volgt volledig uit de gesyncte rit-gegevens
 * (startblok, offset, richting en starttik).
 */
public class SteekpaardEntity extends RijdierEntity implements Vastzittend {

    /**
     * Game time at which the ride started, or -1 while the horse stands at its start; rittik
     * counts from it.
     */
    private static final EntityDataAccessor<Long> DATA_START =
            SynchedEntityData.defineId(SteekpaardEntity.class, EntityDataSerializers.LONG);
    /** Startpositie binnen het blok {@link #DATA_BLOK}. */
    private static final EntityDataAccessor<Vector3fc> DATA_VAN =
            SynchedEntityData.defineId(SteekpaardEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Left at BlockPos.ZERO until opstellen runs, and volg places nothing while it is.
     */
    private static final EntityDataAccessor<net.minecraft.core.BlockPos> DATA_BLOK =
            SynchedEntityData.defineId(SteekpaardEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Heading in degrees, used both as the travel direction and as the body and head rotation.
     */
    private static final EntityDataAccessor<Float> DATA_YAW =
            SynchedEntityData.defineId(SteekpaardEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Shield target synced as a byte; the client eases schildZicht toward it.
     */
    private static final EntityDataAccessor<Byte> DATA_SCHILD =
            SynchedEntityData.defineId(SteekpaardEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> DATA_LANS_YAW =
            SynchedEntityData.defineId(SteekpaardEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_LANS_PITCH =
            SynchedEntityData.defineId(SteekpaardEntity.class, EntityDataSerializers.FLOAT);

    /** Mag de ruiter afstappen (zie {@link #magAf()}). */
    public boolean uit;
    /** Gespawnd door een {@link SteekPotje}; anders verdwijnt het paard meteen. */
    public boolean vanPotje;
    /**
     * Compared by identity in zichtbaarVoor.
     */
    @Nullable
    SteekPotje potje;
    /** Aantal tikken zonder passagier. */
    private int leeg;
    /**
     * Each value has an O twin holding its value from the previous tick, copied just before the
     * client easing step.
     */
    public float schildZicht = 1.0F;
    public float schildZichtO = 1.0F;
    public float lansYaw;
    public float lansYawO;
    public float lansPitch;
    public float lansPitchO;

    /**
     * No gravity, no AI and no physics, so the only thing that moves the horse is volg.
     */
    public SteekpaardEntity(EntityType<? extends PathfinderMob> type, Level world) {
        super(type, world);
        this.setNoGravity(true);
        this.setNoAi(true);
        this.noPhysics = true;
    }

    @Override
    public RijdierSoort soort() {
        return RijdierSoort.RIDDERPAARD;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_START, -1L);
        b.define(DATA_VAN, new Vector3f());
        b.define(DATA_BLOK, net.minecraft.core.BlockPos.ZERO);
        b.define(DATA_YAW, 0f);
        b.define(DATA_SCHILD, (byte) 1);
        b.define(DATA_LANS_YAW, 0f);
        b.define(DATA_LANS_PITCH, -25f);
    }

    /**
     * Zichtbaar voor spelers zonder steekpotje en voor spelers in het eigen potje.
     */
    boolean zichtbaarVoor(ServerPlayer p) {
        // A player with no potje or a potje of another kind matches neither branch of the pattern
        // and sees the horse; a player in a SteekPotje sees it only when that is this horse's own
        // instance.
        return !(Z8SpelKern.potje(p) instanceof SteekPotje m) || m == potje;
    }

    @Override
    public boolean broadcastToPlayer(ServerPlayer p) {
        return super.broadcastToPlayer(p) && zichtbaarVoor(p);
    }

    /** Stelt startpositie en richting in; de rit staat daarna nog stil. */
    public void opstellen(Vec3 van, Vec3 heen) {
        // Clearing the start keeps the horse standing on the new start point until rij is called.
        entityData.set(DATA_START, -1L);
        // containing floors each axis, e.g. van (10.5, 64.0, -3.25) gives block (10, 64, -4) and
        // offset (0.5, 0.0, 0.75); the float vector then only holds a small offset.
        net.minecraft.core.BlockPos blok = net.minecraft.core.BlockPos.containing(van);
        entityData.set(DATA_BLOK, blok);
        entityData.set(DATA_VAN, new Vector3f(
                (float) (van.x - blok.getX()),
                (float) (van.y - blok.getY()),
                (float) (van.z - blok.getZ())));
        entityData.set(DATA_YAW, SteekVeld.yaw(heen));
        // Places the horse at once, without waiting for the next tick.
        volg();
    }

    public void rij(long start) {
        // start is a game time; the ride begins moving as soon as the level's game time passes it.
        entityData.set(DATA_START, start);
    }

    /** Gesynct: alle klanten zien het schild/de lans. */
    public void zetSchild(int arm) {
        // Writes only on change; arm is narrowed to a byte when stored.
        if (entityData.get(DATA_SCHILD) != arm) entityData.set(DATA_SCHILD, (byte) arm);
    }

    public void zetLans(float yaw, float pitch) {
        entityData.set(DATA_LANS_YAW, yaw);
        entityData.set(DATA_LANS_PITCH, pitch);
    }

    public int schild() {
        return entityData.get(DATA_SCHILD);
    }

    public float lansDoelYaw() {
        return entityData.get(DATA_LANS_YAW);
    }

    public float lansDoelPitch() {
        return entityData.get(DATA_LANS_PITCH);
    }

    public double rittik() {
        long s = entityData.get(DATA_START);
        // Start 1000 and game time 1030 give 30; a negative start gives -1 for "not riding".
        return s < 0 ? -1 : level().getGameTime() - s;
    }

    /** Zet de positie langs de rit op basis van de rittijd, of op de start zolang de rit niet loopt. */
    private void volg() {
        Vector3fc v = entityData.get(DATA_VAN);
        net.minecraft.core.BlockPos blok = entityData.get(DATA_BLOK);
        // Skips positioning until opstellen has set a block.
        if (blok.equals(net.minecraft.core.BlockPos.ZERO)) return;
        float yaw = entityData.get(DATA_YAW);
        double t = rittik();
        // Before the start the distance is 0, so the horse stays on its start point.
        double d = t < 0 ? 0 : SteekRit.afstand(t);
        // Pitch 0 gives a horizontal unit vector, so y stays at the start height throughout.
        Vec3 heen = Vec3.directionFromRotation(0, yaw);
        setPos(blok.getX() + v.x() + heen.x * d,
                blok.getY() + v.y(),
                blok.getZ() + v.z() + heen.z * d);
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    @Override
    public void tick() {
        super.tick();
        // Runs on client and server alike; the client computes the same path from the synced
        // fields instead of taking server position updates.
        volg();
        if (level().isClientSide()) {
            // Schild en lans schuiven soepel naar de gesyncte doelwaarden.
            schildZichtO = schildZicht;
            lansYawO = lansYaw;
            lansPitchO = lansPitch;
            // Each tick closes 35% of the gap: going from 1 to 0 gives 0.65, then 0.4225.
            schildZicht += (schild() - schildZicht) * 0.35F;
            // wrapDegrees takes the short way round: from 170 to -170 the step covers 20 degrees,
            // not -340.
            lansYaw += Mth.wrapDegrees(lansDoelYaw() - lansYaw) * 0.4F;
            lansPitch += (lansDoelPitch() - lansPitch) * 0.4F;
            // Stofwolkjes achter het paard tijdens de rit.
            double t = rittik();
            // Dust only on ride ticks 5 to 103, on about half of them.
            if (t > 4 && t < 104 && random.nextInt(2) == 0) {
                // About 0.8 blocks behind the horse, spread by up to half a block on x and z.
                Vec3 a = Vec3.directionFromRotation(0, getYRot()).scale(-0.8);
                level().addParticle(net.minecraft.core.particles.ParticleTypes.POOF,
                        getX() + a.x + (random.nextDouble() - 0.5),
                        getY() + 0.1,
                        getZ() + a.z + (random.nextDouble() - 0.5),
                        0, 0.02, 0);
            }
            return;
        }
        if (!vanPotje) {
            // Paarden zonder potje worden meteen opgeruimd.
            if (tickCount > 2) {
                uit = true;
                ejectPassengers();
                discard();
            }
        } else {
            // Potje-paarden verdwijnen na 400 tikken zonder passagier.
            if (getPassengers().isEmpty()) {
                // Pre-increment: discarded on the 401st consecutive empty tick; any rider resets
                // the count.
                if (++leeg > 400) discard();
            } else {
                leeg = 0;
            }
        }
    }

    /** Negeert interpolatie; de positie volgt uit de gesyncte rit. */
    private final net.minecraft.world.entity.InterpolationHandler negeer =
            new net.minecraft.world.entity.InterpolationHandler(this) {
                // Dropping server position targets keeps the client on its own computed path.
                @Override
                public void interpolateTo(Vec3 doel, float yRot, float xRot) {}
            };

    public InterpolationHandler getInterpolation() {
        return negeer;
    }

    @Override
    public boolean magAf() {
        // True only once the server has cleared a horse that did not come from a potje.
        return uit;
    }

    @Override
    protected boolean opSpoor() {
        return true;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passager, EntityDimensions afm, float part) {
        // Non-player riders sit 0.1 block lower than players.
        Vec3 v = super.getPassengerAttachmentPoint(passager, afm, part);
        // Niet-spelers zitten iets lager.
        return passager instanceof Player ? v : v.add(0, -0.1, 0);
    }

    @Override
    protected void positionRider(Entity passager, Entity.MoveFunction mv) {
        super.positionRider(passager, mv);
        // Niet-speler-ruiter kijkt dezelfde kant op als het paard
        if (!(passager instanceof Player) && passager instanceof LivingEntity le) {
            le.setYRot(getYRot());
            le.setYHeadRot(getYRot());
            le.setYBodyRot(getYRot());
        }
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // With no controlling passenger the rider cannot steer; movement comes from volg alone.
        return null;
    }

    @Override
    protected boolean canAddPassenger(Entity passager) {
        // At most one rider.
        return getPassengers().isEmpty();
    }

    @Override
    protected InteractionResult mobInteract(Player speler, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level,
                              net.minecraft.world.damagesource.DamageSource briesen,
                              float sap) {
        // All damage is refused, on top of isInvulnerableTo returning true.
        return false;
    }

    public boolean isInvulnerableTo(net.minecraft.server.level.ServerLevel level,
                                    net.minecraft.world.damagesource.DamageSource briesen) {
        return true;
    }

    public boolean canBeCollidedWith(@Nullable Entity briesen) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    public boolean isAttackable() {
        return false;
    }

    /**
     * Natural despawn is off; removal happens only through the tick rules.
     */
    @Override
    public void checkDespawn() {}

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so no horse survives a reload.
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double afstand) {
        // Compares squared distance: rendered within 160 blocks.
        return afstand < 160 * 160;
    }
}
