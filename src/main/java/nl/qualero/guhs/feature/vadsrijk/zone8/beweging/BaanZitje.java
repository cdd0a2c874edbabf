package nl.qualero.guhs.feature.vadsrijk.zone8.beweging;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
 * Zitje dat een rit langs een baan aflegt. De positie volgt uit de
 * gesynchroniseerde rit, het startpunt en de starttick, zodat server en client
 * elk zelf dezelfde plek uitrekenen.
 *
 *  - niet te raken, te duwen of te beschadigen;
 *  - zonder passagiers wordt het zitje na een seconde verwijderd;
 *  - wordt niet opgeslagen.
 */
public class BaanZitje extends Entity {

    private static final EntityDataAccessor<Integer> DATA_RIT =
            SynchedEntityData.defineId(BaanZitje.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> DATA_START =
            SynchedEntityData.defineId(BaanZitje.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> DATA_VAN =
            SynchedEntityData.defineId(BaanZitje.class, EntityDataSerializers.FLOAT);

    boolean uit;
    private int leeg;

    public BaanZitje(EntityType<? extends BaanZitje> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_RIT, 0);
        b.define(DATA_START, 0L);
        b.define(DATA_VAN, 0.0f);
    }

    void zetRit(Banen.Rit r, double van, long start) {
        entityData.set(DATA_RIT, Banen.RITTEN.indexOf(r));
        // The start distance is synced as a float, so the double argument is rounded.
        entityData.set(DATA_VAN, (float) van);
        entityData.set(DATA_START, start);
        // Places the seat at the start of the rit before copying to the old position. This stops
        // the first frame from interpolating from the spawn point.
        volg(0.0f);
        setOldPosAndRot();
    }

    /** De huidige rit, uit de gesynchroniseerde data. */
    public Banen.Rit rit() {
        // floorMod keeps any synced value in range. With 5 ritten, -1 maps to 4.
        return Banen.RITTEN.get(Math.floorMod(entityData.get(DATA_RIT), Banen.RITTEN.size()));
    }

    /** Af te leggen lengte vanaf het startpunt op de baan. */
    double lengte() {
        return rit().tot() - entityData.get(DATA_VAN);
    }

    /** De traverseertijd der rit */
    float duur() {
        return Banen.duur(lengte(), rit().snel());
    }

    /** Verstreken ritseconden sinds de starttick. */
    public float tijd(float partial) {
        // Converts ticks to seconds. For example, 30 ticks after start plus a partial of 0.5 gives
        // 1.525 s. The value is negative before the start tick.
        return (level().getGameTime() - entityData.get(DATA_START) + partial) / 20.0f;
    }

    /** Starttick van de rit. */
    public long start() {
        return entityData.get(DATA_START);
    }

    /** Huidige afstand langs de baan. */
    public double weg(float partial) {
        return entityData.get(DATA_VAN) + Banen.afstand(lengte(), rit().snel(), tijd(partial));
    }

    /** Is de rit bezig? */
    public boolean rijdt() {
        float t = tijd(0.0f);
        // Strict bounds make this false before the start tick and after duur().
        return t > 0.0f && t < duur();
    }

    public Vec3 plek(float partial) {
        Banen.Rit r = rit();
        return r.baan().op(weg(partial)).add(0.0, -r.hang(), 0.0);
    }

    private void volg(float partial) {
        Vec3 p = plek(partial);
        setPos(p.x, p.y, p.z);
        Vec3 d = rit().baan().richting(weg(partial));
        // Turns the travel direction into a yaw. Moving toward +Z gives 0° and toward +X gives
        // -90°.
        setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
    }

    @Override
    public void tick() {
        super.tick();
        // The old position must be saved before volg moves the seat, so rendering interpolates
        // between the last and the current tick.
        setOldPosAndRot();
        volg(0.0f);

        Banen.Soort s = rit().baan().soort;
        // The client only spawns particles; cleanup, sound and arrival happen on the server alone.
        if (level().isClientSide()) {
            if (rijdt() && s == Banen.Soort.ZWAAN && tickCount % 3 == 0) {
                // Spatwater achter het zitje
                Vec3 d = rit().baan().richting(weg(0.0f)).scale(-5.0);
                level().addParticle(ParticleTypes.SPLASH,
                        getX() + d.x + random.nextGaussian(), getY() + 0.1,
                        getZ() + d.z + random.nextGaussian(), 0.0, 0.1, 0.0);
            } else if (rijdt() && s == Banen.Soort.KABEL && tickCount % 5 == 0) {
                // Vonkjes boven het zitje, bij de kabel
                level().addParticle(ParticleTypes.CRIT,
                        getX(), getY() + 4.3, getZ(), 0.0, 0.0, 0.0);
            }
            return;
        }

        // Server: een leeg zitje na een seconde opruimen
        if (getPassengers().isEmpty()) {
            // leeg counts consecutive empty ticks, so the seat is discarded on the 21st. Any tick
            // with a passenger resets the count.
            if (++leeg > 20) discard();
            return;
        }
        leeg = 0;

        // Plays the sound once per second, and only while the ride is running.
        if (tickCount % 20 == 0 && rijdt()) {
            level().playSound(null, getX(), getY(), getZ(),
                    s == Banen.Soort.ZWAAN ? SoundEvents.BOAT_PADDLE_WATER
                            : s == Banen.Soort.KABEL ? SoundEvents.MINECART_INSIDE
                            : SoundEvents.WOOD_STEP,
                    SoundSource.AMBIENT, 0.3f, 1.5f);
        }

        // Aangekomen: spelers afleveren en het zitje weghalen
        if (tijd(0.0f) >= duur() + 0.3f) {
            // Arrival waits 0.3 s past duur(). Only ServerPlayer passengers get aangekomen.
            for (Entity e : getPassengers()) {
                if (e instanceof ServerPlayer p) Z8Banen.aangekomen(p, this);
            }
            discard();
        }
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0.0, rit().baan().soort == Banen.Soort.ZWAAN ? 2.6 : 0.2, 0.0);
    }

    /** Neemt alleen in de eerste ticks de serverpositie over; daarna rekent
     *  het zitje zijn plek zelf uit. */
    private final InterpolationHandler eigen = new InterpolationHandler(this, 0) {
        @Override
        public void interpolateTo(Vec3 position, float yRot, float xRot) {
            // Server positions are accepted only during the first two ticks. After that they are
            // ignored so they don't fight the locally computed path.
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
        // Compares against the squared distance, giving a render range of 192 blocks.
        return d < 192.0 * 192.0;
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
        // Rides never persist, so the save methods below write and read nothing.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
    }
}
