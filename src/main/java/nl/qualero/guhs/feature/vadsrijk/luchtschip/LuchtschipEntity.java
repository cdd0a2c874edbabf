/*
 * Moves a ship along its line by computing, every tick on both server and client, its position and
 * yaw from the timetable stand for its line, ship number and current time, then placing the
 * rotated parts around it. Passengers stand on a walkable deck whose spots are kept in local
 * coordinates in dek: the server writes them through zetDek and marks dekVuil so the state is sent
 * again, while the client glides other passengers toward the server targets in dekDoel and feeds
 * the walk animation. On the client a local clock is nudged toward game time so timetable motion
 * stays smooth, and incoming network positions are used only while no line is known. Phase changes
 * are reported on the server only, and ships are never saved.
 */
package nl.qualero.guhs.feature.vadsrijk.luchtschip;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * Luchtschip dat zijn lijn volgens de dienstregeling volgt, met een
 * beloopbaar dek en meerdere delen.
 */
public class LuchtschipEntity extends Entity implements GeoEntity {

    public static final float SCHAAL = 4.0f;

    /** Standaardplekken op het dek, vier rijen van vier. */
    static final Vec3[] PLEKKEN = new Vec3[16];
    static {
        // Four columns 1.4 apart across the deck and four rows 1.6 apart running backwards from z
        // 1.6 to z -3.2.
        double[] xs = {-2.1, -0.7, 0.7, 2.1};
        double[] zs = {1.6, 0.0, -1.6, -3.2};
        int i = 0;
        for (double z : zs) {
            for (double x : xs) {
                // z is the outer loop, so spots fill row by row: PLEKKEN[0] is (-2.1, 0, 1.6),
                // PLEKKEN[4] is (-2.1, 0, 0.0) and PLEKKEN[15] is (2.1, 0, -3.2).
                PLEKKEN[i++] = new Vec3(x, 0, z);
            }
        }
    }

    /** Grenzen van het dek in lokale coördinaten. */
    public static final double DEK_X = 2.95;
    /**
     * klem keeps every deck spot within x ±2.95 and z from -4.2 (back) to 8.6 (front).
     */
    public static final double DEK_ACHTER = -4.2;
    public static final double DEK_VOOR = 8.6;

    public static final double DEK_LOOP = 0.2;

    public static final double DEK_REN = 0.28;

    /** Delen van het schip: {z, y, en de twee maten van het deel}. */
    static final double[][] DELEN = {
        {-6.5, -3.25, 6.5, 4.25},
        {-2.2, -3.25, 6.5, 4.25},
        {2.2, -3.25, 6.5, 4.25},
        {6.5, -3.25, 6.5, 4.25},
        {10.5, -2.5, 4.0, 3.0},
        {-6.5, 0.0, 5.5, 4.25},
        {-6.0, 8.5, 9.0, 9.0},
        {0.0, 8.5, 9.0, 9.0},
        {6.0, 8.5, 9.0, 9.0},
        {11.5, 10.0, 6.0, 6.5},
        {-12.5, 11.0, 5.0, 5.0},
        {6.75, 17.5, 7.0, 2.5},
    };

    /**
     * The line id and ship number are synced so the client can compute the same timetable
     * position; while lijn() yields null, the server discards the ship in volg.
     */
    private static final EntityDataAccessor<String> DATA_LIJN =
        SynchedEntityData.defineId(LuchtschipEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_SCHIP =
        SynchedEntityData.defineId(LuchtschipEntity.class, EntityDataSerializers.INT);

    private static final RawAnimation VAAR = RawAnimation.begin().thenLoop("vaar");
    private static final RawAnimation LIGT = RawAnimation.begin().thenLoop("ligt");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    boolean uitstappen;

    private final SchipDeel[] delen;

    /** Dekplek per passagier-id, in lokale coördinaten. */
    final java.util.Map<Integer, Vec3> dek = new java.util.HashMap<>();

    /** Door de server gestuurde dekplekken van anderen, waar naartoe geglied wordt. */
    final java.util.Map<Integer, Vec3> dekDoel = new java.util.HashMap<>();

    /** Dekplek van de vorige tick, voor de loopanimatie. */
    private final java.util.Map<Integer, Vec3> dekVorig = new java.util.HashMap<>();

    /** Of de dekstand opnieuw gestuurd moet worden. */
    boolean dekVuil;

    public LuchtschipEntity(EntityType<? extends LuchtschipEntity> type, Level level) {
        super(type, level);
        // The position is set directly from the timetable each tick, so physics and gravity would
        // only fight it.
        this.noPhysics = true;
        this.setNoGravity(true);

        // Same string as TAG_VRIJ; removePassenger takes this tag off a leaving passenger.
        this.addTag("guhs_luchtschip");

        delen = new SchipDeel[DELEN.length];
        for (int i = 0; i < DELEN.length; i++) {
            double[] d = DELEN[i];
            // Each DELEN row {z, y, size, size} becomes a local offset (0, y, z); for example
            // {10.5, -2.5, 4.0, 3.0} gives offset (0, -2.5, 10.5) with sizes 4.0 and 3.0.
            delen[i] = new SchipDeel(this, new Vec3(0, d[1], d[0]), (float) d[2], (float) d[3]);
        }
        // Ids reserveren voor het schip en direct daarna de delen.
        this.setId(ENTITY_COUNTER.getAndAdd(delen.length + 1) + 1);
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // delen is still null until the constructor assigns it, so an earlier call only sets the
        // ship's own id.
        if (delen != null) {
            for (int i = 0; i < delen.length; i++) {
                // Parts take the ids directly after the ship, matching the block reserved in the
                // constructor: a counter at 100 gives ship 101 and parts 102 to 113, leaving the
                // counter at 113.
                delen[i].setId(id + i + 1);
            }
        }
    }


    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return delen;
    }

    public SchipDeel[] delen() {
        return delen;
    }

    /** Zet de delen op hun plek, gedraaid met het schip. */
    private void zetDelen() {
        // Offsets turn with the ship: at yaw 90, r is -π/2 and the offset (0, -2.5, 10.5) becomes
        // (-10.5, -2.5, 0).
        float r = -getYRot() * Mth.DEG_TO_RAD;
        for (SchipDeel d : delen) {
            Vec3 p = position().add(d.plek.yRot(r));
            // The old position is stored first, so the parts render interpolated from where they
            // were the previous tick.
            d.setOldPosAndRot();
            d.setPos(p);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_LIJN, "");
        builder.define(DATA_SCHIP, 0);
    }

    /** Zet de lijn en het schipnummer. */
    void zet(String lijn, int schip) {
        // Called on the server; the synced values then reach tracking clients, which compute the
        // same route.
        this.entityData.set(DATA_LIJN, lijn);
        this.entityData.set(DATA_SCHIP, schip);
    }

    @Nullable
    public Lijnen.Lijn lijn() {
        return Lijnen.vanId(this.entityData.get(DATA_LIJN));
    }

    public int schip() {
        return this.entityData.get(DATA_SCHIP);
    }

    /** Tijd in de dienstregeling; op de client volgens de bijgestuurde klok. */
    double tijd(float partial) {
        Lijnen.Lijn l = lijn();
        double basis;
        if (level().isClientSide()) {
            // Until the first client tick sets klok it is NaN, so game time is used instead.
            basis = Double.isNaN(klok) ? level().getGameTime() : klok;
        } else {
            basis = l != null ? Tijd.basis((ServerLevel) level(), l) : level().getGameTime();
        }
        // The partial tick and the line's time shift are added on both sides; the shift is fetched
        // even when l is null.
        return basis + partial + Tijd.verschuiving(l);
    }

    @Nullable
    public Dienstregeling.Stand stand() {
        Lijnen.Lijn l = lijn();
        return l == null ? null : Dienstregeling.stand(l, schip(), tijd(0f));
    }

    /** Of het schip nu in een vliegende fase is. */
    public boolean vliegt() {
        Dienstregeling.Stand s = stand();
        return s != null && s.fase().vliegt();
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // Klok zacht naar de speltijd trekken; bij een grote afwijking direct overnemen.
            double server = level().getGameTime();
            // A gap above 40 ticks snaps the clock; otherwise each tick adds 1 plus 5% of the gap,
            // e.g. klok 100 and game time 110 give 101.5.
            if (Double.isNaN(klok) || Math.abs(server - klok) > 40) {
                klok = server;
            } else {
                klok += 1 + (server - klok) * 0.05;
            }
        }
        // volg runs on both sides, so the client places the ship from the timetable instead of
        // from server movement packets.
        volg();
        if (level().isClientSide()) {
            effecten();
            dekVolgen();
        }
    }

    /** Klok op de client die zacht naar de speltijd wordt bijgestuurd. */
    private double klok = Double.NaN;

    void volg() {
        Lijnen.Lijn l = lijn();
        if (l == null) {
            // Without a line the ship cannot be placed; the client only stops here and waits for
            // the server's removal.
            if (!level().isClientSide()) discard();
            return;
        }
        Dienstregeling.Stand s = Dienstregeling.stand(l, schip(), tijd(0f));
        this.setPos(s.pos());
        // Bij een grote draai in de eerste ticks niet vanaf de oude richting draaien.
        if (Math.abs(Mth.wrapDegrees(s.yaw() - this.getYRot())) > 90 && tickCount < 3) {
            this.yRotO = s.yaw();
        }
        this.setYRot(s.yaw());
        zetDelen();
        // Fasewissels alleen op de server melden, niet bij de eerste fase.
        if (!level().isClientSide() && laatsteFase != s.fase()) {
            Dienstregeling.Fase oud = laatsteFase;
            laatsteFase = s.fase();
            if (oud != null) Luchtschepen.faseWissel(this, l, oud, s.fase());
        }
    }

    @Nullable
    private Dienstregeling.Fase laatsteFase;

    /** Volgt de dienstregeling buiten de gewone tick om en zet de passagiers mee. */
    void volgExtern() {
        // Storing the old position first keeps rendering smooth, and positionRider with
        // Entity::setPos moves riders immediately instead of waiting for the next tick.
        setOldPosAndRot();
        volg();
        for (Entity q : getPassengers()) positionRider(q, Entity::setPos);
    }


    /** Wolk- of rookdeeltjes aan beide kanten achteraan. */
    private void effecten() {
        boolean vliegt = vliegt();
        // Particles appear every 3 ticks in flight and every 14 ticks otherwise, once on each side
        // at local offset (±4.4, 1.6, -7.2).
        if (tickCount % (vliegt ? 3 : 14) != 0) return;
        float r = -getYRot() * Mth.DEG_TO_RAD;
        for (int kant = -1; kant <= 1; kant += 2) {
            Vec3 p = position().add(new Vec3(kant * 4.4, 1.6, -7.2).yRot(r));
            level().addParticle(vliegt ? ParticleTypes.CLOUD : ParticleTypes.CAMPFIRE_COSY_SMOKE,
                p.x, p.y, p.z, 0, vliegt ? 0.01 : 0.04, 0);
        }
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // At most one passenger per standard spot, so 16 in all.
        return getPassengers().size() < PLEKKEN.length;
    }

    /** Plek van een passagier op het dek; zonder eigen plek een standaardplek. */
    public Vec3 dekPlek(Entity passenger) {
        Vec3 v = dek.get(passenger.getId());
        if (v != null) return v;
        // indexOf gives -1 for an entity that is not a passenger, and Math.max maps that to spot
        // 0; the third passenger without its own spot gets index 2, which is (0.7, 0, 1.6).
        return PLEKKEN[Math.max(0, getPassengers().indexOf(passenger)) % PLEKKEN.length];
    }

    /** Eerste standaardplek waar geen andere passagier dichtbij staat. */
    Vec3 vrijePlek(Entity nieuw) {
        for (Vec3 v : PLEKKEN) {
            boolean vrij = true;
            for (Entity q : getPassengers()) {
                // A spot counts as taken when another passenger stands less than 1 block from it,
                // comparing squared distance with 1.
                if (q != nieuw && dekPlek(q).distanceToSqr(v) < 1) {
                    vrij = false;
                    break;
                }
            }
            if (vrij) return v;
        }
        // When every spot is taken, the spot is picked by passenger count modulo 16.
        return PLEKKEN[getPassengers().size() % PLEKKEN.length];
    }

    @Override
    protected void positionRider(Entity passenger, MoveFunction callback) {
        super.positionRider(passenger, callback);
        // Spelers draaien mee met het schip.
        if (passenger instanceof Player) {
            // The yaw change since the last tick is added to player yaw and head yaw; jumps of 30
            // degrees or more, such as the spawn snap in volg, are left out.
            float turn = Mth.wrapDegrees(getYRot() - this.yRotO);
            if (Math.abs(turn) < 30) {
                passenger.setYRot(passenger.getYRot() + turn);
                passenger.setYHeadRot(passenger.getYHeadRot() + turn);
            }
        }
        // Reset every tick, so riding a ship that moves up and down never builds up fall damage.
        passenger.resetFallDistance();
        // On the client this writes the deck walk state computed in dekVolgen into the rider's
        // walk animation.
        if (level().isClientSide()) LuchtschipDek.zetLoop(passenger);
    }

    /** Zet de dekplek van een passagier, binnen de grenzen van het dek. */
    void zetDek(Entity passenger, Vec3 plek) {
        dek.put(passenger.getId(), klem(plek.x, plek.z));
        // dekVuil makes LuchtschipDek.stuur send the deck state on its next call.
        dekVuil = true;
    }

    /** Laat anderen naar hun doelplek glijden en werkt de loopanimatie bij. */
    private void dekVolgen() {
        int eigen = LuchtschipDek.eigenId();
        for (var d : dekDoel.entrySet()) {
            // The client moves its own player itself, so the server target for its own id is
            // skipped here.
            if (d.getKey() == eigen) continue;
            Vec3 nu = dek.get(d.getKey());
            Vec3 doel = d.getValue();
            // A squared distance above 36 means more than 6 blocks away, and the passenger jumps
            // straight to the target.
            if (nu == null || nu.distanceToSqr(doel) > 36) {
                // Onbekend of te ver weg: direct naar het doel.
                dek.put(d.getKey(), doel);
                continue;
            }
            double afstand = nu.distanceTo(doel);
            // Each tick covers half the gap but at least 0.3 and never past the target: a gap of 2
            // moves 1, 0.4 moves 0.3, 0.2 arrives.
            double stap = Math.min(afstand, Math.max(0.3, afstand * 0.5));
            // Below 1e-4 the target is taken as is, which avoids dividing by an almost-zero
            // distance.
            dek.put(d.getKey(), afstand < 1e-4 ? doel : nu.add(doel.subtract(nu).scale(stap / afstand)));
        }

        for (Entity q : getPassengers()) {
            Vec3 nu = dekPlek(q);
            Vec3 oud = dekVorig.put(q.getId(), nu);
            // A passenger seen for the first time gets distance 0, so the animation does not start
            // with a jump.
            LuchtschipDek.loopAnimatie(q, oud == null ? 0 : (float) nu.distanceTo(oud));
        }
        // Drops stored previous spots of entities that are no longer passengers.
        dekVorig.keySet().removeIf(id -> getPassengers().stream().noneMatch(q -> q.getId() == id));
    }

    /** Klemt een plek binnen het dek. */
    public static Vec3 klem(double x, double z) {
        // y is always 0, and e.g. klem(5, -10) gives (2.95, 0, -4.2).
        return new Vec3(
            net.minecraft.util.Mth.clamp(x, -DEK_X, DEK_X),
            0,
            net.minecraft.util.Mth.clamp(z, DEK_ACHTER, DEK_VOOR));
    }

    public boolean shouldRiderSit() {
        // Riders stand on the deck instead of sitting.
        return false;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        // The deck spot is raised 0.6 and rotated like the parts, so the rider stands at the world
        // position matching its local spot.
        return dekPlek(passenger).add(0, 0.6, 0).yRot(-getYRot() * Mth.DEG_TO_RAD);
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        passenger.removeTag("guhs_luchtschip");
        // Clearing all three maps makes a rider who boards again start at a fresh spot, and
        // dekVuil tells the others that this rider is gone.
        dek.remove(passenger.getId());
        dekDoel.remove(passenger.getId());
        dekVorig.remove(passenger.getId());
        dekVuil = true;
        if (!level().isClientSide()) Luchtschepen.uitgestapt(this, passenger);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // A passenger clicking its own ship gets PASS; other clicks return SUCCESS on both sides,
        // but only the server's main-hand click boards.
        if (player.getVehicle() == this) return InteractionResult.PASS;
        if (!level().isClientSide() && player instanceof ServerPlayer sp && hand == InteractionHand.MAIN_HAND) {
            Luchtschepen.instappen(sp, this);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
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
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean canUsePortal(boolean ignorePassenger) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // The ship is never written to disk, so the save methods below have nothing to store.
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Compares squared distances, so the ship renders up to 512 blocks away.
        return distance < 512 * 512;
    }

    public AABB cullBox() {
        // Inflated by 10 horizontally and 2 vertically, then stretched 16 up and 4 down, to cover
        // the parts above and below the entity.
        return getBoundingBox().inflate(10, 2, 10).expandTowards(0, 16, 0).expandTowards(0, -4, 0);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Uses a 20-tick transition between the flying and docked loops, based on the current
        // phase.
        controllers.add(new AnimationController<>("vaar", 20, state ->
            state.setAndContinue(vliegt() ? VAAR : LIGT)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public static final String TAG_VRIJ = "guhs_luchtschip";

    /** Neemt alleen binnenkomende posities over zolang er geen lijn bekend is. */
    private final InterpolationHandler glijden = new InterpolationHandler(this, 0) {
        @Override
        public void interpolateTo(Vec3 position, float yRot, float xRot) {
            // Once a line is known, volg computes the position, so server position updates are
            // ignored here.
            if (LuchtschipEntity.this.lijn() == null) {
                LuchtschipEntity.this.setPos(position);
                LuchtschipEntity.this.setYRot(yRot);
            }
        }
    };

    @Override
    public InterpolationHandler getInterpolation() {
        return glijden;
    }
}
