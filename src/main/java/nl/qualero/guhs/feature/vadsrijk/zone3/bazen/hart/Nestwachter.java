/*
 * A boss built on Z3Baas that picks one of three attacks whenever kiesAanval runs, gated by
 * cooldown counters that vecht lowers every fight tick. The wave draws alternating safe and unsafe
 * ring telegraphs around the arena centre and, after a delay, damages fighters standing on an
 * unsafe ring. In phase 3 a second wave with the opposite parity follows through tweede and
 * laatsteEven. The charge stores a start and an end point, and vecht slides the boss between them
 * over 12 ticks, hitting each player at most once per charge. After opPlof the synced ROZE_WEER
 * flag is on, tick keeps the boss in place, and verslagen schedules dialogue and a moment for
 * nearby players.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen.hart;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenApi;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Xp;

/**
 * Nestwachter — baas van het hart.
 * Tafel: golf + stoot + stamp.
 * De golf zet om-en-om veilige en onveilige jaarringen rond het midden; wie na
 * de telegraaf op een onveilige ring staat, wordt geraakt.
 * Fase 3: na elke golf volgt een tweede golf met de andere ringen veilig.
 */
public class Nestwachter extends Z3Baas {

    /**
     * Synced to clients and read through rozeWeer; only opPlof sets it, to true.
     */
    private static final EntityDataAccessor<Boolean> ROZE_WEER =
            SynchedEntityData.defineId(Nestwachter.class, EntityDataSerializers.BOOLEAN);

    /** Breedte van één jaarring in blokken. */
    public static final double RING_BREED = 3.0;

    /**
     * Cooldowns in ticks, lowered once per vecht call; an attack is ready once its counter is zero
     * or below.
     */
    private int golfCd = 80;     // eerste golf snel
    private int stootCd = 120;
    private int stampCd = 60;
    /**
     * Ticks until the phase-3 second wave; vecht only counts it down while it is positive, so -1
     * means no wave is pending.
     */
    private int tweede = -1;
    /**
     * Start and end of the current charge, set in kiesAanval and interpolated in vecht.
     */
    private Vec3 van = Vec3.ZERO;
    private Vec3 naar = Vec3.ZERO;
    /**
     * Remaining ticks of the charge, telegraph included; -1 means no charge is running.
     */
    private int stootT = -1;
    /**
     * Parity of the latest wave, so the second wave can use the opposite parity.
     */
    private boolean laatsteEven;
    /** Spelers die deze stoot al geraakt heeft. */
    private final Set<UUID> stootGeraakt = new HashSet<>();

    /**
     * Raised when a wave's damage resolves, not when it is telegraphed.
     */
    public int golven;
    /** Aantal strijders dat de laatste golf raakte. */
    public int laatsteGeraakt;

    public Nestwachter(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(ROZE_WEER, false);
    }

    public boolean rozeWeer() {
        return entityData.get(ROZE_WEER);
    }

    @Override public String baasId() { return "nestwachter"; }
    @Override public String kerker() { return "hart"; }
    @Override protected String[] actieAnimaties() { return new String[]{"stoot", "stamp", "buig"}; }

    /**
     * At level 10: 8000 + 3100 = 11100 hp, and a hit of 20 + 23 = 43.
     */
    @Override protected double hp(int level) { return 8000 + 310 * level; }
    @Override protected double klap(int level) { return 20 + 2.3 * level; }

    /**
     * XP uses the mob level capped at 50.
     */
    @Override public int xp() { return Z3Xp.baas(Math.min(50, mobLevel())); }

    @Override public Element standaardElement() {
        return Element.NATUUR;
    }

    @Override protected double[] fases() { return new double[]{0.66, 0.33}; }

    @Override protected double jaagSnelheid() { return 0.9; }

    /**
     * In welke jaarring een positie ligt, gemeten in het horizontale vlak:
     * ring 0 is het midden.
     */
    public int ring(Vec3 v) {
        // Height is ignored; a horizontal distance of 7.5 gives 7.5 / 3 = 2.5, truncated to ring
        // 2.
        Vec3 m = zMidden();
        double d = Math.sqrt(Math.pow(v.x - m.x, 2) + Math.pow(v.z - m.z, 2));
        return (int) (d / RING_BREED);
    }

    @Override
    protected void opFase(int fase) {
        // Red card for phase 3, purple for the other phases.
        kaart("vadsrijk.z3bazen.nw.fase" + fase, fase == 3 ? 0xFF2A2A : 0xA040FF);
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        // Fixed priority of wave, then charge, then stamp; each branch returns, so at most one
        // attack starts per call, and with none ready the boss rests for 10 ticks.
        if (golfCd <= 0) {
            golf(sl, getRandom().nextBoolean());
            // tg(60) + 10 makes the second wave start its telegraph 10 ticks after the first wave
            // resolves, because golf also waits tg(60).
            if (fase() >= 3) tweede = tg(60) + 10;
            // From phase 2 on, waves come back sooner.
            golfCd = fase() >= 2 ? 170 : 220;
            rustT = 50;
            laatsteAanval = "golf";
            return;
        }
        if (stootCd <= 0) {
            // stoot op een speler op afstand, anders soms op het eigen doelwit
            ServerPlayer v = iemandOpAfstand() || getRandom().nextBoolean() ? afstandsDoel() : zDoel();
            // Without a target the code falls through to the stamp check and stootCd stays ready,
            // so the charge is tried again on the next call.
            if (v != null) {
                van = position();
                // Only the horizontal direction counts; a near-zero vector falls back to +x so
                // normalize never gets zero length.
                Vec3 r = voetVan(v).subtract(van).multiply(1, 0, 1);
                r = r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
                // The charge runs 3 blocks past the target and at least 8 blocks: a target 10
                // blocks away gives an end point 13 blocks out, and one 2 blocks away gives 8.
                naar = voetVan(van.add(r.scale(Math.max(8, voetVan(v).distanceTo(van) + 3))));
                Telegraaf.lijn(sl, van, naar, 3, tg(28), 0xFF2A2A);
                BaasVfx.windup(this, tg(28));
                // The extra 12 ticks are the movement itself, so vecht starts moving exactly when
                // the telegraph time has run out.
                stootT = tg(28) + 12;
                // Clearing the set lets every player be hit again by this new charge.
                stootGeraakt.clear();
                speel("stoot");
                stootCd = 150;
                // The rest lasts 15 ticks beyond the end of the charge.
                rustT = stootT + 15;
                laatsteAanval = "stoot";
                return;
            }
        }
        // The stamp needs the target within 6 blocks.
        if (stampCd <= 0 && zDoel() != null && zDoel().distanceTo(this) < 6) {
            speel("stamp");
            inslag(position(), 4, 22, 0.3, "stamp", Status.PLAKKERIG, ParticleTypes.CRIT);
            stampCd = 100;
            rustT = 30;
            laatsteAanval = "stamp";
            return;
        }
        rustT = 10;
    }

    /**
     * Zet een golf op: om-en-om veilige en onveilige ringen rond het midden.
     * Bij evenVeilig zijn de even ringen veilig, anders de oneven. Na de
     * telegraaf krijgt elke strijder op een onveilige ring schade.
     */
    public void golf(ServerLevel sl, boolean evenVeilig) {
        // The same time serves as telegraph length and as delay before the damage.
        int w = tg(60);
        // The ring count rounds up: a radius of 20 gives ceil(6.67) = 7 rings, numbered 0 to 6.
        int ringen = (int) Math.ceil(zStraal() / 3.0);
        Vec3 m = zMidden();

        for (int i = 0; i < ringen; i++) {
            // Read as (i % 2 == 0) == evenVeilig: with evenVeilig true, rings 0, 2 and 4 are safe.
            boolean veilig = i % 2 == 0 == evenVeilig;
            double r = Math.max(0.6, i * 3.0 + 1.5);
            Telegraaf.cirkel(sl, m, r, w, veilig ? 0xFF5FC8 : 0xFF2A2A);
        }
        zeg("vadsrijk.z3bazen.nw.golf", ChatFormatting.LIGHT_PURPLE);

        // The lambda captures evenVeilig and m, so a later wave with the opposite parity does not
        // change this one.
        later(w, () -> {
            golven++;
            laatsteGeraakt = 0;
            for (ServerPlayer p : strijders()) {
                int ringNr = ring(p.position());
                // Same parity test as the telegraph: with evenVeilig true, a player 4 blocks out
                // lies in ring 1 and is hit if within 4 blocks of the centre's height.
                if (ringNr % 2 == 0 != evenVeilig && Math.abs(p.getY() - m.y) < 4) {
                    mech(p, 0.4, "jaarring");
                    laatsteGeraakt++;
                }
            }
            sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 3f, 0.5f);
            // A ring of 40 particles marks each unsafe ring on its centre line.
            for (int i = 0; i < ringen; i++) {
                boolean veilig = i % 2 == 0 == evenVeilig;
                if (!veilig) {
                    double r = i * 3.0 + 1.5;
                    for (int k = 0; k < 40; k++) {
                        double a = 2 * Math.PI * k / 40.0;
                        sl.sendParticles(ParticleTypes.CRIT, m.x + Math.cos(a) * r, m.y + 0.3, m.z + Math.sin(a) * r,
                                1, 0, 0.3, 0, 0.05);
                    }
                }
            }
        });

        // Set at telegraph time, so the second wave scheduled in kiesAanval inverts this wave's
        // parity.
        laatsteEven = evenVeilig;
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        golfCd--;
        stootCd--;
        stampCd--;
        // The second wave fires on the tick tweede drops from 1 to 0.
        if (tweede > 0 && --tweede == 0) golf(sl, !laatsteEven);   // tweede golf met de andere ringen veilig

        if (stootT >= 0) {
            stootT--;
            // Movement phase: each tick raises f by 1/12, so stootT 11 gives f = 1/12 and stootT 0
            // gives f = 1, at 'naar'.
            if (stootT < 12) {
                // de eigenlijke charge: in 12 ticks van 'van' naar 'naar'
                double f = 1 - stootT / 12.0;
                Vec3 p = van.lerp(naar, f);
                // The boss is placed directly and its velocity zeroed, so normal movement does not
                // bend the path.
                setPos(p.x, p.y, p.z);
                setDeltaMovement(Vec3.ZERO);
                // Radius 2.8, compared squared; Set.add returns false for a UUID already present,
                // so each player is hit at most once per charge.
                for (ServerPlayer s : l) if (s.distanceToSqr(this) < 2.8 * 2.8 && stootGeraakt.add(s.getUUID())) {
                    mech(s, 0.3, "schouderstoot");
                    duw(s, zMidden(), 2.4);
                }
            }
        }
        // Ambient dust above the boss every 15 ticks.
        if (tickCount % 15 == 0) sl.sendParticles(new DustParticleOptions(0xC0A070, 1.2f), getX(), getY() + 2.5, getZ(), 4, 0.8, 0.8, 0.8, 0);
    }

    @Override
    protected void opPlof() {
        if (level() instanceof ServerLevel sl) {
            entityData.set(ROZE_WEER, true);
            speel("buig");
            sl.sendParticles(new DustParticleOptions(0xFF5FC8, 2.4f), getX(), getY() + 2, getZ(), 120, 1.2, 1.6, 1.2, 0.02);
            sl.sendParticles(ParticleTypes.HEART, getX(), getY() + 3.5, getZ(), 8, 0.8, 0.4, 0.8, 0);
            sl.sendParticles(ParticleTypes.CHERRY_LEAVES, getX(), getY() + 2, getZ(), 60, 1.5, 1.5, 1.5, 0.05);
            sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 2f, 0.7f);
        }
    }

    @Override protected int plofDuur() { return 400; }

    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // Read before super, so the reaction below runs only on the call where geplofd first turns
        // true.
        boolean was = geplofd();
        super.verslagen(laatste);
        if (!was && geplofd() && level() instanceof ServerLevel sl) {
            // Lines are scheduled through the server, 50 and 140 ticks ahead, not through the
            // entity's own later.
            later2(sl, 50, () -> spreek("vadsrijk.z3bazen.nw.dank"));
            later2(sl, 140, () -> spreek("vadsrijk.z3bazen.nw.splinter"));
            // 1600 is 40 squared: players within 40 blocks get the moment.
            for (ServerPlayer p : sl.players())
                if (p.distanceToSqr(this) < 1600)
                    Z3BazenApi.moment(p, "nestwachter_gered");
        }
    }

    private static void later2(ServerLevel sl, int t, Runnable r) {
        BazenRegistry.later(sl.getServer(), t, r);
    }

    @Override
    public void tick() {
        super.tick();
        // Server side only: after the plof the boss loses all velocity each tick, with pink dust
        // every 10 ticks.
        if (!level().isClientSide() && geplofd()) {   // geplofd: blijft op z'n plek staan
            setDeltaMovement(Vec3.ZERO);
            if (tickCount % 10 == 0 && level() instanceof ServerLevel sl)
                sl.sendParticles(new DustParticleOptions(0xFF5FC8, 1.4f), getX(), getY() + 2.5, getZ(), 6, 0.8, 1, 0.8, 0);
        }
    }
}
