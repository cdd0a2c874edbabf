/*
 * Tram.rit creates this entity, sets the ride through zetRit and mounts the player. From then on
 * tick recomputes the position every tick on both client and server from the four synced values.
 * On the server, tick ends the ride by handing each player passenger to Tram.aangekomen and then
 * discarding itself. The position never comes from physics or network interpolation: afstand turns
 * seconds into distance along the arc, hoek turns that into an angle, and Tram.opRing turns the
 * angle into a point.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.stad;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * De tramcabine aan de kabel van de ring.
 *
 * <p>De positie volgt uit een <em>hoek</em> op de ring: starthoek, afgelegde boog, snelheid en
 * starttijd worden gesynchroniseerd, en server en client rekenen daaruit elke tik dezelfde plek.
 * De rit versnelt in het begin, rijdt daarna met constante snelheid en remt af naar het eindpunt.
 *
 * <p>Een lege cabine ruimt zichzelf na korte tijd op; ze wordt niet opgeslagen.
 */
public class TramCabine extends Entity {

    /**
     * Start angle in radians.
     */
    private static final EntityDataAccessor<Float> DATA_HOEK =
        SynchedEntityData.defineId(TramCabine.class, EntityDataSerializers.FLOAT);
    /** Af te leggen boog in radialen; het teken geeft de rijrichting. */
    private static final EntityDataAccessor<Float> DATA_BOOG =
        SynchedEntityData.defineId(TramCabine.class, EntityDataSerializers.FLOAT);
    /**
     * Speed in blocks per second.
     */
    private static final EntityDataAccessor<Float> DATA_V =
        SynchedEntityData.defineId(TramCabine.class, EntityDataSerializers.FLOAT);
    /**
     * Game tick at which motion begins.
     */
    private static final EntityDataAccessor<Long> DATA_START =
        SynchedEntityData.defineId(TramCabine.class, EntityDataSerializers.LONG);

    /** Aanloop/uitloop in seconden — de rest is constante snelheid. */
    static final float AANLOOP = 2.5F;

    /**
     * Server-side ride state: the destination stop, or null to use the nearest stop. rondrit marks
     * a round trip, and uit is set by Tram once the player is leaving.
     */
    @Nullable String naarHalte;
    boolean rondrit;
    boolean uit;
    /**
     * Counts consecutive server ticks without passengers.
     */
    private int leeg;

    public TramCabine(EntityType<? extends TramCabine> type, Level level) {
        super(type, level);
        // Gravity and collision are switched off because tick sets the position directly every
        // tick.
        this.noPhysics = true;
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HOEK, 0.0F);
        builder.define(DATA_BOOG, 0.0F);
        builder.define(DATA_V, Tram.RONDRIT);
        builder.define(DATA_START, 0L);
    }

    void zetRit(float hoek, float boog, float v, long start) {
        entityData.set(DATA_HOEK, hoek);
        entityData.set(DATA_BOOG, boog);
        entityData.set(DATA_V, v);
        entityData.set(DATA_START, start);
        // Places the cabine at its start angle at once and copies that into the old position, so
        // the first frame does not slide in from the spawn point.
        volg(0);
        setOldPosAndRot();
    }

    float lengte() {
        // A round trip is 2π × 131 ≈ 823 blocks long.
        return Math.abs(entityData.get(DATA_BOOG)) * Tram.R;
    }

    float duur() {
        return duur(lengte(), entityData.get(DATA_V));
    }

    static float duur(float l, float v) {
        // a is the ramp time: 2.5 s, or the constant-speed travel time when that is shorter. Both
        // ramps run at half speed on average, which adds one extra a, so the round trip takes 823
        // / 14 ≈ 58.8 + 2.5 = 61.3 s. Speeds below 1 count as 1.
        float a = Math.min(AANLOOP, l / Math.max(1, v));
        return l / Math.max(1, v) + a;
    }

    static float afstand(float l, float v, float t) {
        float a = Math.min(AANLOOP, l / Math.max(1, v));
        float duur = l / Math.max(1, v) + a;
        if (t <= 0) return 0;
        if (t >= duur) return l;
        // acc = v / a reaches full speed after a seconds. On the round trip, acc = 5.6 gives 17.5
        // blocks of ramp, then 14 blocks per second, then a mirrored brake. On short trips, where
        // a = l / v, the ramps meet halfway with no constant stretch.
        float acc = v / Math.max(0.01F, a);
        if (t < a) return 0.5F * acc * t * t;
        if (t > duur - a) {
            float r = duur - t;
            return l - 0.5F * acc * r * r;
        }
        return 0.5F * v * a + v * (t - a);
    }

    public float tijd(float partial) {
        // Seconds since the start, including the partial tick. The value is negative during the
        // 10-tick lead-in, where afstand returns 0.
        return (level().getGameTime() - entityData.get(DATA_START) + partial) / 20.0F;
    }

    public float hoek(float partial) {
        float boog = entityData.get(DATA_BOOG);
        float d = afstand(lengte(), entityData.get(DATA_V), tijd(partial));
        // Distance divided by R gives radians, and the sign of boog picks the direction along the
        // ring.
        return entityData.get(DATA_HOEK) + Math.signum(boog) * d / Tram.R;
    }

    public boolean rijdt() {
        float t = tijd(0);
        return t > 0 && t < duur();
    }

    /** Rijrichting langs de ring: 1, -1 of 0 — bepaalt waar de neus heen wijst. */
    public float richting() {
        return Math.signum(entityData.get(DATA_BOOG));
    }

    private void volg(float partial) {
        float a = hoek(partial);
        Vec3 p = Tram.opRing(a);
        setPos(p.x, p.y, p.z);
        // Turns the cabine half round when the arc runs backwards, so it always faces its
        // direction of travel.
        float yaw = (float) Math.toDegrees(a) + (richting() >= 0 ? 0 : 180);
        setYRot(yaw);
    }

    @Override
    public void tick() {
        super.tick();
        // Saves the previous position before volg, so rendering interpolates between the last tick
        // and this one.
        setOldPosAndRot();
        volg(0);
        if (level().isClientSide()) {
            // Client only: a spark at cable height every 6 ticks while moving.
            if (rijdt() && tickCount % 6 == 0) {
                level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                    getX(), Tram.KABEL_Y + 0.2, getZ(), 0, 0, 0);
            }
            return;
        }
        if (getPassengers().isEmpty()) {
            // Een lege cabine verdwijnt na 40 tikken.
            if (++leeg > 40) discard();
            return;
        }
        leeg = 0;
        if (tickCount % 30 == 0 && rijdt()) {
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.MINECART_INSIDE,
                SoundSource.AMBIENT, 0.25F, 1.4F);
        }
        // Waits 0.6 s (12 ticks) after the ride's end before setting players down.
        if (tijd(0) >= duur() + 0.6F) {
            for (Entity e : getPassengers()) {
                if (e instanceof ServerPlayer p) Tram.aangekomen(p, this);
            }
            discard();
        }
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger,
            EntityDimensions dimensions, float scale) {
        // Seats the passenger 0.15 blocks above the cabine's origin.
        return new Vec3(0, 0.15, 0);
    }

    private final InterpolationHandler eigen = new InterpolationHandler(this, 0) {
        @Override
        public void interpolateTo(Vec3 position, float yRot, float xRot) {
            // Accepts network positions only in the first two ticks. After that the position is
            // computed locally from the synced values.
            if (tickCount < 2) {
                setPos(position);
                setYRot(yRot);
            }
        }
    };

    @Override
    public InterpolationHandler getInterpolation() {
        return eigen;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // 36864 is 192 squared, so the cabine renders within 192 blocks.
        return d < 36864.0;
    }

    @Override
    public boolean isPickable() {
        return false;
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
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        // The cabine is never stored, so a reload loses any ride in progress, and there is nothing
        // to read or write.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {}

    /** Hoek op de ring tussen twee tikken in. */
    public static float lerpHoek(TramCabine c, float partial) {
        // The same angle as hoek, exposed statically for callers that hold a cabine.
        return c.hoek(partial);
    }

    /** Hoek in graden terug naar [-180, 180). */
    static float wrap(float a) {
        return Mth.wrapDegrees(a);
    }
}
