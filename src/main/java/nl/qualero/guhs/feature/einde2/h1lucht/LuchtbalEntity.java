package nl.qualero.guhs.feature.einde2.h1lucht;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * De luchtbal. Zweeft rond een vaste hoogte en drijft, als hij bijna stilligt,
 * zacht naar de dichtste paal. Als <strong>scooter</strong> kan een speler erop
 * rijden: W/S voor de snelheid, de kijkrichting stuurt, spatie springt.
 * Linksklikken duwt een zwevende bal weg.
 */
public class LuchtbalEntity extends Entity implements GeoEntity {

    private static final RawAnimation DRAAI =
            RawAnimation.begin().thenLoop("animation.einde2_h1_lucht_luchtbal.draai");

    // ---- zweef-fysica ----
    private static final double ZWAARTE = 0.012;       // zwaartekracht zonder zweefhoogte
    private static final double REMMING = 0.975;       // lucht-weerstand (uitzweven)
    private static final double REMMING_ZWEEF = 0.98;  // horizontale remming tijdens zweven
    private static final double VEER = 0.03;           // veer terug naar de zweef-hoogte
    private static final double NAAR_PAAL = 0.012;     // zwakke trek naar het hart van de dichtste paal
    private static final double RUSTIG = 0.07;         // onder deze snelheid: die zachte trek

    // ---- scooter-rijden ----
    static final double KRUIS = 0.50;   // geen toetsen
    static final double VOL = 0.72;     // W vooruit
    static final double REM = 0.15;     // S: langzaam
    static final double BOOST = 0.40;   // extra snelheid tijdens boost
    static final double HUP = 0.55;     // spatie: sprong omhoog

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final InterpolationHandler interpolation = new InterpolationHandler(this);
    /**
     * NaN means zweef was never called: tick then only falls with ZWAARTE and REMMING, with no
     * spring back and no pull to a pole.
     */
    private double zweefY = Double.NaN;
    private List<Vec3> palen = List.of();
    private boolean scooter;
    /** >0 = nog niet te sturen: telt af. */
    private int vast;
    /** >0 = turbo aan de scooter: extra versnelling, telt af. */
    private int boost;
    private double snel;

    public LuchtbalEntity(EntityType<? extends LuchtbalEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    /** Zet de zweefhoogte en de palen waar de bal naartoe drijft. */
    public void zweef(double hoogte, List<Vec3> paalToppen) {
        this.zweefY = hoogte;
        // Stores a copy, so later changes to the caller's list do not move the drift target;
        // List.copyOf also rejects null elements.
        this.palen = List.copyOf(paalToppen);
    }

    /** Maak van deze luchtbal een scooter die de eerste vastTicks niet te sturen is. */
    public void scooter(int vastTicks) {
        this.scooter = true;
        this.vast = vastTicks;
        this.snel = 0.0;
    }

    /** Is deze luchtbal een scooter? */
    public boolean isScooter() {
        return scooter;
    }

    /** Is de vast-tijd voorbij? */
    public boolean los() {
        return vast <= 0;
    }

    /** Giet turbo in de scooter — boven de gewone gas-knop. */
    public void boost(int ticks) {
        // Keeps the longer of the remaining and the new turbo time, so a short boost never cuts a
        // longer one short and boosts never stack.
        this.boost = Math.max(this.boost, ticks);
    }

    @Override
    public void tick() {
        super.tick();
        // All physics runs on the server; the client only interpolates the position it receives.
        if (level().isClientSide()) {
            interpolation.interpolate();
            return;
        }
        if (!(level() instanceof ServerLevel server)) return;

        if (scooter) {
            rijTick(server);
            return;
        }

        // ---- zweef-modus ----
        Vec3 v = getDeltaMovement();

        if (!Double.isNaN(zweefY)) {
            v = zweefBeweging(v);
        } else {
            v = v.add(0, -ZWAARTE, 0).scale(REMMING);
        }

        Vec3 voor = position();
        move(MoverType.SELF, v);
        Vec3 echt = position().subtract(voor);
        // move() clips the requested motion against blocks, so a gap between requested and real
        // displacement on an axis means a hit there. The ball bounces back on that axis with 70%
        // sideways or 60% vertically, e.g. falling at -0.2 onto a floor gives +0.12.
        double vx = Math.abs(echt.x - v.x) > 1.0e-4 ? -v.x * 0.7 : v.x;
        double vy = Math.abs(echt.y - v.y) > 1.0e-4 ? -v.y * 0.6 : v.y;
        double vz = Math.abs(echt.z - v.z) > 1.0e-4 ? -v.z * 0.7 : v.z;
        setDeltaMovement(vx, vy, vz);

        if (tickCount % 3 == 0) {
            server.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.3, getZ(),
                    1, 0.1, 0.1, 0.1, 0.0);
        }
    }

    /**
     * Veert naar de zweefhoogte en remt horizontaal af. Bij weinig snelheid
     * komt er een zachte trek naar de dichtste paal bij.
     */
    Vec3 zweefBeweging(Vec3 v) {
        // Damps vertical speed by 0.88 and springs toward zweefY. Two blocks below with no
        // vertical speed gives vy = 2 * 0.03 = 0.06 upward.
        double vy = v.y * 0.88 + (zweefY - getY()) * VEER;
        double vx = v.x * REMMING_ZWEEF;
        double vz = v.z * REMMING_ZWEEF;

        // The pole pull applies only when drifting slower than RUSTIG, so a pushed ball first
        // slows down. Five blocks from a pole at rest gives vx = 5 * 0.012 * 0.9 = 0.054, still
        // under RUSTIG, so the pull keeps going.
        if (Math.hypot(vx, vz) < RUSTIG) {
            Vec3 paal = dichtstePaal();
            if (paal != null) {
                double dx = paal.x - getX();
                double dz = paal.z - getZ();
                vx = (vx + dx * NAAR_PAAL) * 0.9;
                vz = (vz + dz * NAAR_PAAL) * 0.9;
            }
        }
        return new Vec3(vx, vy, vz);
    }

    /** Het hart van de dichtst-nabije paal (voor de zwakke trek; null = geen palen). */
    @Nullable
    Vec3 dichtstePaal() {
        Vec3 best = null;
        double d = Double.MAX_VALUE;
        for (Vec3 p : palen) {
            // Pole positions are block corners: +0.5 aims at the block centre. Only horizontal
            // distance counts, and the pole's own y is kept.
            double e = Mth.square(p.x + 0.5 - getX()) + Mth.square(p.z + 0.5 - getZ());
            if (e < d) {
                d = e;
                best = new Vec3(p.x + 0.5, p.y, p.z + 0.5);
            }
        }
        return best;
    }

    /** Scooter-modus: W/S bepalen de snelheid, de kijkrichting van de rijder de richting, spatie springt. */
    private void rijTick(ServerLevel server) {
        Vec3 v = getDeltaMovement();
        // On the ground a constant -0.08 keeps the ball pressed down so onGround stays true. In
        // the air gravity adds -0.08 per tick, capped at a fall speed of 1.0.
        double vy = onGround() ? -0.08 : Math.max(-1.0, v.y - 0.08); // zwaartekracht

        if (getFirstPassenger() instanceof ServerPlayer rijder) {
            setYRot(rijder.getYRot()); // de scooter draait mee met waar je 'm op stuurt
            net.minecraft.world.entity.player.Input in = rijder.getLastClientInput();
            double doel;
            // While vast runs, the target speed is 0 and both jump and boost are ignored; boost
            // does not count down then.
            if (vast > 0) {
                // nog vast: niet te sturen
                vast--;
                doel = 0;
            } else {
                // S langzaam, W vol gas, anders kruissnelheid
                doel = in.backward() ? REM : in.forward() ? VOL : KRUIS;
                if (boost > 0) {                       // turbo, afnemend in de laatste 10 ticks
                    // Full BOOST while 10 or more ticks remain, then linear: at 5 ticks it adds
                    // 0.40 * 0.5 = 0.20.
                    doel += BOOST * Math.min(1.0, boost / 10.0);
                    boost--;
                }
                if (in.jump() && onGround()) {          // springen, alleen vanaf de grond
                    vy = HUP;
                    server.playSound(null, getX(), getY(), getZ(),
                            SoundEvents.WOOL_HIT, SoundSource.PLAYERS, 0.8F, 1.8F);
                }
            }
            // optrekken gaat trager dan afremmen
            snel += (doel - snel) * (doel > snel ? 0.12 : 0.25);
        } else {
            // Without a rider, speed drops 20% per tick, and vast and boost do not count down.
            snel *= 0.8; // geen bestuurder: laat 'm uitwaaien
        }

        // horizontaal in de kijkrichting, geleidelijk naar de doelsnelheid
        Vec3 r = Vec3.directionFromRotation(0, getYRot());
        // Velocity moves 35% of the way to the target each tick, which smooths sharp turns of the
        // rider's view. Pitch 0 keeps the direction horizontal.
        double vx = Mth.lerp(0.35, v.x, r.x * snel);
        double vz = Mth.lerp(0.35, v.z, r.z * snel);
        setDeltaMovement(vx, vy, vz);
        move(MoverType.SELF, getDeltaMovement());
        // Hitting a wall cuts the speed to 60%.
        if (horizontalCollision) snel *= 0.6; // botsen remt af

        // wolkjes die om de scooter draaien
        int n = 2 + (int) (snel * 6);
        for (int i = 0; i < n; i++) {
            // Spreads the n clouds evenly on the circle and turns the ring 0.6 rad per tick.
            double h = tickCount * 0.6 + i * Math.PI * 2 / n;
            server.sendParticles(ParticleTypes.CLOUD,
                    getX() + Math.cos(h) * 0.55, getY() + 0.25, getZ() + Math.sin(h) * 0.55,
                    1, 0.02, 0.02, 0.02, 0.0);
        }
        if (boost > 0 && tickCount % 2 == 0) {
            // turbo-vonkjes
            server.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.3, getZ(),
                    2, 0.2, 0.1, 0.2, 0.02);
        }
        if (snel > 0.2 && tickCount % 16 == 0) {
            server.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, 0.15F, 1.6F);
        }
    }

    /** Als scooter tot 1 blok opstappen. */
    @Override
    public float maxUpStep() {
        return scooter ? 1.0F : 0.0F;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Only a scooter takes a rider, and only one.
        return scooter && getPassengers().isEmpty();
    }

    /** Geen zit-houding. */
    @Override
    public boolean shouldRiderSit() {
        return false;
    }

    @Override
    public InterpolationHandler getInterpolation() {
        return interpolation;
    }

    /** Duwt deze luchtbal in een richting, met een klein zetje omhoog. */
    public void duw(Vec3 richting, double kracht) {
        // A near-zero direction pushes the ball straight up instead of normalising it.
        Vec3 r = richting.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : richting.normalize();
        // Replaces the current velocity instead of adding to it.
        setDeltaMovement(r.scale(kracht).add(0, 0.12, 0));
        if (level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.3, getZ(),
                    8, 0.2, 0.2, 0.2, 0.05);
            server.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.WOOL_HIT, SoundSource.PLAYERS, 1.0F, 1.6F);
        }
    }

    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        // een zwevende bal wordt weggeduwd, tenzij Luchtbal.geslagen de klap al afhandelt
        if (!scooter && attacker instanceof ServerPlayer p && !Luchtbal.geslagen(p, this)) {
            duw(p.getLookAngle(), 0.85);
        }
        // Always true, so the normal attack handling never runs; a scooter ignores hits entirely.
        return true;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        // een scooter is niet aan te klikken
        return !isRemoved() && !scooter;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never saved, so a ball is gone after unload; the empty save methods match this.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {}

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("main", 0,
                state -> state.setAndContinue(DRAAI)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
