package nl.qualero.guhs.feature.safari.rit;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.util.GeckoLibUtil;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;

/**
 * Basis voor een rit-bak die een vast schema (`k` / `n`) volgt.
 *
 * Server en client rekenen de plek elke tick met dezelfde functie uit; alleen het schema
 * wordt gesynchroniseerd.
 */
public abstract class SchemaRit extends Entity implements GeoEntity {

    /** Welk schema deze rit rijdt: `k` en `n`. Zie [RitSchema]. */
    protected static final EntityDataAccessor<Integer> DATA_K = SynchedEntityData.defineId(
        SchemaRit.class, EntityDataSerializers.INT
    );
    protected static final EntityDataAccessor<Integer> DATA_N = SynchedEntityData.defineId(
        SchemaRit.class, EntityDataSerializers.INT
    );

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Een vaste bak volgt het schema niet. */
    private boolean vast;

    /**
     * The position is set from the schedule every tick, so physics and gravity must not move the
     * car in between.
     */
    protected SchemaRit(EntityType<? extends SchemaRit> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_K, 0);
        // k and n are synced, so server and client compute the same spot. n starts at 1 so a fresh
        // car already has a usable schedule.
        builder.define(DATA_N, 1);
    }

    public int k() {
        return entityData.get(DATA_K);
    }

    public int n() {
        // Callers always get at least 1; a stored 0 or negative value reads as 1.
        return Math.max(1, entityData.get(DATA_N));
    }

    public void zetSchema(int k, int n) {
        entityData.set(DATA_K, k);
        entityData.set(DATA_N, n);

        // Snap, so a new schedule makes the car jump to its new place and heading instead of
        // slowly turning toward them.
        plaats(level().getGameTime(), true);
    }

    /**
     * Rekent de stand voor `tijd` uit en zet de bak daar neer.
     *
     * @param snap `true`: direct op de plek en in de richting zetten; `false`: geleidelijk bijdraaien.
     */
    protected abstract void plaats(long tijd, boolean snap);

    /** Zet de bak op `p`, kijkend naar `yaw`. */
    protected void zet(Vec3 p, float yaw, boolean snap) {
        setPos(p);

        // Setting the old position equal to the new one stops the renderer from sliding the car
        // across the jump between ticks.
        if (snap) {
            xo = xOld = p.x;
            yo = yOld = p.y;
            zo = zOld = p.z;

            setYRot(yaw);
            yRotO = yaw;
        } else {
            // Turns by at most 4 degrees per tick toward the schedule heading.
            setYRot(Mth.approachDegrees(getYRot(), yaw, 4f));
        }
    }

    /** Zet de bak vast: hij volgt het schema dan niet meer. */
    public void zetVast() {
        vast = true;
    }

    @Override
    public void tick() {
        super.tick();

        // vast is a plain field and is not synced, so it only holds on the side where zetVast was
        // called.
        if (vast) return;

        plaats(level().getGameTime(), false);
    }

    /** Hoeveel spelers er meerijden. */
    public long spelers() {
        return getPassengers().stream().filter(p -> p instanceof Player).count();
    }

    /** Hoeveel guhs er meerijden. */
    public long guhs() {
        return getPassengers().stream().filter(p -> p instanceof GuhEntity).count();
    }

    /** Tamme guhs van `speler` binnen `radius` die niet zitten en nog nergens op rijden. */
    public static List<GuhEntity> volgers(ServerPlayer speler, double radius) {
        UUID eigenaar = speler.getUUID();

        return speler.level()
            .getEntitiesOfClass(GuhEntity.class, speler.getBoundingBox().inflate(radius),
                g -> g.isTame() && eigenaar.equals(g.getOwnerUUID())
                && !g.isOrderedToSit() && !g.isPassenger() && g.isAlive());
    }

    /** Neemt volgers van deze ene speler mee — niet die van medespelers. */
    public void neemGuhsMee(ServerPlayer speler, int max) {
        for (GuhEntity guh : volgers(speler, 14.0)) {
            // Counts every guh on board, also those of other players, so max caps the total number
            // of guhs.
            if (guhs() >= max) break;

            guh.startRiding(this, true, true);
        }
    }

    /** Zet alleen `speler`s eigen guhs af, naast hemzelf. */
    public void zetGuhsAf(Player speler) {
        // Iterates over a copy because stopRiding changes the passenger list during the loop.
        for (Entity passagier : List.copyOf(getPassengers())) {
            if (passagier instanceof GuhEntity guh && speler.getUUID().equals(guh.getOwnerUUID())) {
                guh.stopRiding();
                // Lands within half a block of the player in x and z.
                guh.teleportTo(speler.getX() + (random.nextDouble() - 0.5), speler.getY(), speler.getZ() + (random.nextDouble() - 0.5));
            }
        }
    }

    @Override
    protected void positionRider(Entity passagier, Entity.MoveFunction callback) {
        super.positionRider(passagier, callback);

        // Spelers draaien mee met de bak; andere passagiers kijken dezelfde kant op als de bak.
        if (passagier instanceof Player) {
            // wrapDegrees keeps the difference within ±180, so turning from 359 to 1 degree gives
            // +2, not -358.
            float draai = Mth.wrapDegrees(getYRot() - yRotO);

            // Alleen kleine draaiingen doorgeven.
            if (Math.abs(draai) < 45f) {
                passagier.setYRot(passagier.getYRot() + draai);
                passagier.setYHeadRot(passagier.getYHeadRot() + draai);
            }
        } else {
            passagier.setYRot(getYRot());

            // Een guh kijkt met lijf en hoofd dezelfde kant op als de bak.
            if (passagier instanceof GuhEntity guh) {
                guh.yBodyRot = getYRot();
                guh.setYHeadRot(getYRot());
            }
        }
    }

    /** De plek van een stoel, omgezet van modelruimte (in 1/16 blok) naar de wereld, gedraaid met de bak mee. */
    protected Vec3 stoel(double x, double y, double z) {
        // Model units are 1/16 block, with x and z mirrored. For example (16, 32, -8) becomes (-1,
        // 2, 0.5) before the turn by the car's yaw.
        return new Vec3(-x / 16, y / 16, -z / 16).yRot(-getYRot() * Mth.DEG_TO_RAD);
    }

    /** Plek en draaiing worden lokaal uitgerekend; er valt niets te interpoleren. */
    private final InterpolationHandler interpolation = new InterpolationHandler(this, 0) {
        // Server position updates are ignored, because each side places the car itself.
        public void interpolateTo(Vec3 p, float yr, float pr) {}
    };

    @Override
    public InterpolationHandler getInterpolation() {
        return interpolation;
    }

    /** Een rit-bak is onverwoestbaar. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource bron, float schade) {
        return false;
    }

    @Override
    public boolean isPickable() {
        // Pickable so it can be clicked, even though nothing collides with it.
        return !isRemoved();
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity andere) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so the save and read methods have nothing to store.
        return false;
    }

    /** Ook van ver (160 blokken) zichtbaar. */
    @Override
    public boolean shouldRenderAtSqrDistance(double afstand) {
        // Compares squared distances: 160 × 160 = 25600.
        return afstand < 160.0 * 160.0;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {}

    @Override
    protected void readAdditionalSaveData(ValueInput in) {}

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
