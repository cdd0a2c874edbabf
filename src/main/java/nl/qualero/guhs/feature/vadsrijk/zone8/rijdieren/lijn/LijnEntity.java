package nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.baltoslee.BaltoSleeFeature;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;

/**
 * Basis voor rijdieren die een {@link Baan} volgen. De client voorspelt de rit
 * van de eigen speler en meldt zijn stand; de server begrenst die melding en
 * synct de stand naar de rest.
 */
public abstract class LijnEntity extends RijdierEntity implements Vastzittend {

    protected static final EntityDataAccessor<CompoundTag> DATA_BAAN = SynchedEntityData.defineId(LijnEntity.class,
            BaltoSleeFeature.COMPOUND_TAG);
    private static final EntityDataAccessor<Byte> DATA_FASE =
            SynchedEntityData.defineId(LijnEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> DATA_S =
            SynchedEntityData.defineId(LijnEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_LAT =
            SynchedEntityData.defineId(LijnEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_V =
            SynchedEntityData.defineId(LijnEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_HUP =
            SynchedEntityData.defineId(LijnEntity.class, EntityDataSerializers.FLOAT);
    /** Verhoogd bij elke terugzet, zodat verouderde meldingen worden genegeerd. */
    private static final EntityDataAccessor<Integer> DATA_GEN =
            SynchedEntityData.defineId(LijnEntity.class, EntityDataSerializers.INT);

    public static final int WACHT = 0, RIJDT = 1, KLAAR = 2;

    /** Client-haken: de lokale speler en diens invoer. */
    @Nullable
    public static Supplier<Player> lokaal;
    @Nullable
    public static Supplier<Invoer> invoer;

    /** De invoer voor één simulatiestap. */
    public record Invoer(double vooruit, double stuur, boolean spring) {
        public static final Invoer NIKS = new Invoer(0, 0, false);
    }

    /** De stand langs de baan. */
    public static class Stand {
        public double s, lat, v, latV, hup, hupV;
        public int wacht;
        public int tol;
        public int traag;
        public int laatste = -1;
        public int bonk = 99;
        public int gebeurd;
    }

    /** Serverlogica per tick; bij {@code false} verdwijnt de entity. */
    public interface Rit {
        boolean tik(LijnEntity lijn);
    }

    /** Wordt op de client elke tick aangeroepen. */
    public static Consumer<LijnEntity> clientTik = e -> { };

    @Nullable
    private Baan baan;
    @Nullable
    private CompoundTag baanTag;

    public final Stand st = new Stand();
    /** De stand van de vorige tick. */
    public double sO, latO, hupO;

    /** Of de lokale speler erop zit. */
    public boolean eigen;
    /**
     * Differs from the initial gen of 0, so the first prediction always starts from the server
     * state.
     */
    private int mijnGen = Integer.MIN_VALUE;
    @Nullable
    public Rit rit;

    /** Of de passagier mag afstappen. */
    public boolean uit;
    public boolean gezien;

    /** Gezet als een melding verder sprong dan het budget toeliet. */
    public boolean gecorrigeerd;
    private long laatsteMeld = -1;
    private double budget;
    public float leun, leunO;

    protected LijnEntity(final EntityType<? extends PathfinderMob> type, final Level level) {
        super(type, level);
        // Position comes from the path every tick, so gravity, AI and physics are switched off.
        setNoGravity(true);
        setNoAi(true);
        noPhysics = true;
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder
                .define(DATA_BAAN, new CompoundTag())
                .define(DATA_FASE, (byte) WACHT)
                .define(DATA_S, 0f)
                .define(DATA_LAT, 0f)
                .define(DATA_V, 0f)
                .define(DATA_HUP, 0f)
                .define(DATA_GEN, 0);
    }

    // --- de baan ---------------------------------------------------------------

    public void zetBaan(final Baan b) {
        entityData.set(DATA_BAAN, b.tag());
        baan = b;
        // Keeps the instance held by entityData so the reference check in baan() matches and no
        // reread happens.
        baanTag = entityData.get(DATA_BAAN);
    }

    /** De baan uit de synctag, opnieuw gelezen als die verandert. */
    @Nullable
    public Baan baan() {
        final CompoundTag t = entityData.get(DATA_BAAN);
        // An empty tag, the default, means there is no path.
        if (t.isEmpty()) return null;
        // Compares by reference, so any newly synced tag object triggers a reread. An unusable tag
        // leaves baan null, and it is retried on every call.
        if (baan == null || t != baanTag) {
            baan = Baan.lees(t);
            baanTag = t;
        }
        return baan;
    }

    public int fase() { return entityData.get(DATA_FASE); }

    public void zetFase(final int f) { entityData.set(DATA_FASE, (byte) f); }

    public int gen() { return entityData.get(DATA_GEN); }

    /** De boogstand zoals de server die synct. */
    public double serverS() { return entityData.get(DATA_S); }

    // --- de physics ------------------------------------------------------------

    protected abstract void stap(Baan baan, Stand staat, Invoer invoer);

    // --- de entity -------------------------------------------------------------

    /** Zet de stand terug en begint een nieuwe generatie. */
    public void zetTerug(final double s, final double lat, final double v) {
        // wacht, laatste, bonk and gebeurd are not reset here.
        st.s = s;
        st.lat = lat;
        st.v = v;
        st.latV = 0;
        st.hup = 0;
        st.hupV = 0;
        st.tol = 0;
        st.traag = 0;
        // Bumping the generation makes meld reject reports sent before the reset. It also makes
        // the riding client drop its prediction and take the server state.
        entityData.set(DATA_GEN, gen() + 1);
        // laatsteMeld is kept, so the next report earns budget for the ticks since the previous
        // one.
        budget = 0;
        sync();
        zetOp();
    }

    /** Eén simulatiestap, alleen als de lijn rijdt. */
    public void simuleer(final Invoer in) {
        final Baan b = baan();
        if (b != null && fase() == RIJDT) stap(b, st, in);
    }

    /** De invoer uit de toetsen van een speler. */
    public static Invoer invoer(final net.minecraft.world.entity.player.Input i) {
        return new Invoer((i.forward() ? 1 : 0) - (i.backward() ? 1 : 0),
                (i.right() ? 1 : 0) - (i.left() ? 1 : 0), i.jump());
    }

    /** Schrijft de stand naar de gesynchroniseerde data. */
    public void sync() {
        entityData.set(DATA_S, (float) st.s);
        entityData.set(DATA_LAT, (float) st.lat);
        entityData.set(DATA_V, (float) st.v);
        entityData.set(DATA_HUP, (float) st.hup);
    }

    /** Een standmelding van de rijdende speler. De voortgang is begrensd door
     *  een budget dat met {@link #maxV()} per tick aangroeit. Geeft aan of de
     *  melding is aangenomen. */
    public boolean meld(final net.minecraft.server.level.ServerPlayer p, final int gen, final double s, final double lat,
                        final double v, final double hup) {
        final Baan b = baan();
        if (fase() != RIJDT || b == null) return false;
        if (!(p.getVehicle() == this) || gen != gen()) return false;
        final long nu = level().getGameTime();
        // Budget grows by maxV per tick since the last report, capped at twelve ticks' worth plus
        // 0.5. For example, with maxV 0.8 and a budget of 0, three quiet ticks give 2.4; the cap
        // is 10.1.
        if (laatsteMeld >= 0 && nu >= laatsteMeld) {
            budget = Math.min(maxV() * 12.0 + 0.5, budget + (nu - laatsteMeld) * maxV());
        } else budget = maxV() * 2; // eerste melding
        laatsteMeld = nu;
        gezien = true;
        final double stap = s - st.s;
        // Only marks the jump. The report is still accepted with its progress clamped, and the
        // flag is not cleared here.
        if (stap > budget + 2.5) gecorrigeerd = true;
        // Moving backwards is never accepted, and forward progress is limited to the budget.
        final double mag = Mth.clamp(stap, 0, budget);
        budget -= mag;
        st.s = Math.min(b.lengte, st.s + mag);
        final double w = halveBreedte();
        // Lateral position may change by at most 1.2 per report and stays within the half width.
        st.lat = Mth.clamp(Mth.clamp(lat, st.lat - 1.2, st.lat + 1.2), -w, w);
        st.v = Mth.clamp(v, 0, maxV());
        st.hup = Mth.clamp(hup, 0, 2.5);
        return true;
    }

    public abstract double maxV();

    public abstract double halveBreedte();

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            final Player ik = lokaal == null ? null : lokaal.get();
            eigen = ik != null && getPassengers().contains(ik);
            // Saved before updating so the renderer can interpolate between ticks.
            sO = st.s;
            latO = st.lat;
            hupO = st.hup;
            final Baan b = baan();
            if (b == null) return;
            if (eigen && fase() == RIJDT) voorspel(b);
            else neemServer();
            zetOp();
            // Leunen bij zijwaarts bewegen en in de bocht.
            leunO = leun;
            // The target lean is lateral change per tick times 90, plus curvature times speed
            // times 400, clamped to ±14. A 0.1 sidestep alone gives 9. The lean then moves 20% of
            // the way to the target each tick.
            float doel = (float) Mth.clamp((st.lat - latO) * 90 + b.bocht(st.s) * st.v * 400, -14, 14);
            leun += (doel - leun) * 0.20f;
            clientTik.accept(this);
            return;
        }
        // Server: de rit bepaalt de stand; zonder werkende rit verdwijnt de entity.
        if (rit != null && rit.tik(this)) {
            sync();
            zetOp();
            return;
        }
        // Without a rit, the entity survives its first two ticks, which leaves time to set one. A
        // rit that returns false removes it at once, and uit lets the passenger leave.
        if (tickCount > 2 || rit != null) {
            uit = true;
            ejectPassengers();
            discard();
        }
    }

    private void neemServer() {
        st.s = entityData.get(DATA_S);
        st.lat = entityData.get(DATA_LAT);
        st.v = entityData.get(DATA_V);
        st.hup = entityData.get(DATA_HUP);
        mijnGen = gen();
    }

    private void voorspel(final Baan baan) {
        // Takes the server state again after a reset, or when the prediction is more than 14
        // blocks off.
        if (gen() != mijnGen || Math.abs(entityData.get(DATA_S) - st.s) > 14) {
            neemServer();
            st.latV = 0;
            st.hupV = 0;
            st.tol = 0;
            st.traag = 0;
            // The previous-tick values are set to the new state so that rendering does not
            // interpolate across the jump.
            sO = st.s;
            latO = st.lat;
            hupO = st.hup;
        }
        stap(baan, st, invoer == null ? Invoer.NIKS : invoer.get());
        // Reports after every predicted step, which means every tick while riding.
        LijnPayloads.stuur(getId(), mijnGen, (float) st.s, (float) st.lat, (float) st.v, (float) st.hup);
    }

    /** Zet de entity op haar plek langs de baan; {@code tol} draait de yaw in
     *  stappen van 22,5°. */
    public void zetOp() {
        final Baan baan = baan();
        if (baan == null) return;
        final Vec3 p = baan.op(st.s, st.lat);
        setPos(p.x, p.y + st.hup, p.z);
        final float yaw = baan.yaw(st.s) + st.tol * 22.5f;
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
        // The entity is moved along slopes without physics, so fall distance is cleared each time.
        resetFallDistance();
    }

    /** Met een baan zet {@link #zetOp()} de positie zelf; zonder baan volgt de
     *  entity de positie van de server. */
    private final net.minecraft.world.entity.InterpolationHandler negeer =
            new net.minecraft.world.entity.InterpolationHandler(this) {
        @Override
        public void interpolateTo(final Vec3 position, final float yRot, final float xRot) {
            // With a path, server position updates are ignored because zetOp places the entity
            // itself.
            if (LijnEntity.this.baan() == null) {
                LijnEntity.this.setPos(position);
                LijnEntity.this.setYRot(yRot);
            }
        }
    };

    @Override
    public net.minecraft.world.entity.InterpolationHandler getInterpolation() {
        return negeer;
    }

    @Override
    public boolean magAf() {
        return uit;
    }

    @Override
    protected boolean opSpoor() {
        return true;
    }

    /** Spelers draaien mee met kleine bochten; andere passagiers kijken
     *  dezelfde kant op als de entity. */
    @Override
    protected void positionRider(final Entity passenger, final Entity.MoveFunction callback) {
        super.positionRider(passenger, callback);
        if (passenger instanceof Player) {
            final float draai = Mth.wrapDegrees(getYRot() - yRotO);
            // Only turns below 20° with no tol rotation carry over to the player's view. Spins and
            // snaps leave the camera alone.
            if (draai != 0 && Math.abs(draai) < 20 && st.tol == 0) {
                passenger.setYRot(passenger.getYRot() + draai);
                passenger.setYHeadRot(passenger.getYHeadRot() + draai);
            }
        } else if (passenger instanceof LivingEntity l) {
            l.setYRot(getYRot());
            l.setYHeadRot(getYRot());
            l.setYBodyRot(getYRot());
        }
    }

    @Override
    public LivingEntity getControllingPassenger() { return null; }

    @Override
    protected boolean canAddPassenger(final Entity passenger) { return getPassengers().isEmpty(); }

    @Override
    protected InteractionResult mobInteract(final Player player, final InteractionHand hand) { return InteractionResult.PASS; }

    @Override
    public boolean hurtServer(final net.minecraft.server.level.ServerLevel level, final net.minecraft.world.damagesource.DamageSource source,
                              final float amount) { return false; }

    @Override
    public boolean isInvulnerableTo(final net.minecraft.server.level.ServerLevel level,
                                    final net.minecraft.world.damagesource.DamageSource source) { return true; }

    @Override
    public boolean canBeCollidedWith(@Nullable final Entity other) { return false; }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean isAttackable() { return false; }

    @Override
    public void checkDespawn() { }

    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    public boolean shouldRenderAtSqrDistance(final double d) { return d < 160 * 160; }

}
