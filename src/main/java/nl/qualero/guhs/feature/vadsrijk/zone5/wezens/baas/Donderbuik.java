/*
 * Runs a water boss fight in three phases. Each call to vecht counts four attack cooldowns down by
 * one. kiesAanval then starts the first ready attack in a fixed order: suction wind, lightning,
 * thunder stack from phase 2, then rain lane. Attacks that hurt show a telegraph and land later
 * through later(...). Entering phase 2 summons adds. After the plof, a synced flag turns on pink
 * weather for clients and tick lifts the boss slowly upward. The public counters zuigingen and
 * laatstGezogen change only when a suction wind resolves.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensRegistry;

/** Donderbuik: bliksem, regenlanen, donderslag en de zuigwind met veilige kussens.
 *  Na zijn plof wordt het weer roze en zweeft hij omhoog. */
public class Donderbuik extends Z5Baas {

    /**
     * Cooldowns drop by one on every vecht call and fire at zero or below, so these start values
     * stagger the first attacks: lightning after 100 calls, lane after 160, thunder stack after
     * 240 (phase 2 or later) and suction after 300.
     */
    private int bliksemCd = 100;
    private int laanCd = 160;
    private int zuigCd = 300;
    private int slagCd = 240;
    /** Hoe vaak de zuigwind al heeft gezogen. */
    public int zuigingen;
    /** Aantal spelers dat bij de laatste zuigwind naar binnen is gezogen. */
    public int laatstGezogen;

    /** Synced naar de client: roze weer na zijn plof. */
    private static final EntityDataAccessor<Boolean> ROZE_WEER =
            SynchedEntityData.defineId(Donderbuik.class, EntityDataSerializers.BOOLEAN);

    public Donderbuik(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(ROZE_WEER, false);
    }

    /** Of het roze weer aanstaat (na zijn plof). */
    public boolean rozeWeer() { return entityData.get(ROZE_WEER); }

    @Override public String baasId() { return "donderbuik"; }
    @Override protected String[] actieAnimaties() {
        return new String[]{"aanval", "zuig", "bliksem", "blij"};
    }
    /**
     * Health grows linearly, for example level 10 gives 16000 + 5200 = 21200.
     */
    @Override protected double hp(int level) { return 16000 + 520 * level; }
    @Override protected double klap(int level) { return 24 + 2.6 * level; }
    @Override public Element standaardElement() { return Element.WATER; }
    /**
     * Two thresholds; the rest of this class only tells apart phase 2 (adds, thunder stack) and
     * phase 3 (red card, faster suction, double lightning).
     */
    @Override protected double[] fases() { return new double[]{0.60, 0.25}; }
    @Override protected double jaagSnelheid() { return 0.7; }
    /**
     * Reach is half the hitbox width plus 2.6, so a 3-wide body reaches 4.1.
     */
    @Override protected double bereik() { return getBbWidth() / 2 + 2.6; }

    @Override
    protected void opFase(int fase) {
        kaart("vadsrijk.z5wezens.db.fase" + fase, fase == 3 ? 0xFF2A2A : 0xA040FF);
        if (fase == 2 && level() instanceof ServerLevel sl) {
            // Adds sit on a circle of radius 2 around the boss, 2.1 radians apart and 3 blocks up.
            // Targets go round-robin with i % size, so with two fighters the adds alternate
            // between them.
            for (int i = 0; i < adds(3); i++) {
                if (Z5WezensRegistry.GRAUWE_WOLKDUIVEL.get().create(sl,
                        EntitySpawnReason.MOB_SUMMONED)
                        instanceof VadsrijkMob m) {
                    m.snapTo(getX() + Math.cos(i * 2.1) * 2, getY() + 3,
                            getZ() + Math.sin(i * 2.1) * 2, 0, 0);
                    m.stelIn(58, null, false, Set.of());
                    sl.addFreshEntity(m);
                    var l = strijders();
                    if (!l.isEmpty()) m.setTarget(l.get(i % l.size()));
                }
            }
        }
    }

    /** Zuigwind: 3 kussens zijn veilig, wie erbuiten staat wordt naar de baas gezogen. */
    public void zuigwind(ServerLevel sl) {
        // Three safe pads are placed at a random radius of 6 + r·(zStraal − 9), which is between 6
        // and zStraal − 3. For example, with zStraal 20 that is between 6 and 17. Each pad is
        // telegraphed as a radius-3 circle for tg(50).
        List<Vec3> kussens = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            var v = voetVan(ring(zMidden(), 6 + getRandom().nextDouble() * (zStraal() - 9),
                    getRandom().nextDouble() * Math.PI * 2));
            kussens.add(v);
            Telegraaf.cirkel(sl, v, 3, tg(50), 0xFF5FC8);
        }
        zeg("vadsrijk.z5wezens.db.kussen", ChatFormatting.LIGHT_PURPLE);
        speel("zuig");
        // Resolves after the same tg(50) as the pad telegraphs and reads the captured pad list.
        // Fighters are fetched again, so the check uses where players stand at that moment.
        later(tg(50), () -> {
            zuigingen++;
            laatstGezogen = 0;
            sl.playSound(null, blockPosition(), SoundEvents.BREEZE_INHALE,
                    SoundSource.HOSTILE, 3, 0.5f);
            for (var p : strijders()) {
                boolean veilig = false;
                for (var k : kussens) {
                    // The distance is horizontal only, because the pad is compared at the player's
                    // own Y. The 3.2 radius is a little wider than the drawn 3-block circle.
                    if (p.position().distanceToSqr(k.x, p.getY(), k.z) <= 3.2 * 3.2) veilig = true;
                }
                if (veilig) {
                    sl.sendParticles(new DustParticleOptions(0xFF5FC8, 1.4f),
                            p.getX(), p.getY() + 0.3, p.getZ(), 10, 0.5, 0.2, 0.5, 0);
                    continue;
                }
                laatstGezogen++;
                mech(p, 0.35, "zuigwind");
                // The pull points horizontally at the boss, with speed min(2.2, distance·0.18)
                // plus 0.35 upward. At 10 blocks that is 1.8; from about 12.2 blocks on it is
                // capped at 2.2. The length guard avoids normalizing a near-zero vector when the
                // player stands under the boss.
                var naar = position().subtract(p.position()).multiply(1, 0, 1);
                if (naar.lengthSqr() > 0.01) {
                    p.setDeltaMovement(naar.normalize().scale(Math.min(2.2, naar.length() * 0.18))
                            .add(0, 0.35, 0));
                    // Marks the player so the server sends the new velocity to that client.
                    p.hurtMarked = true;
                }
            }
        });
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        // Each branch returns after starting its attack and setting rustT, so at most one attack
        // starts per call. Earlier branches win when several are ready.
        if (zuigCd <= 0) {
            zuigwind(sl);
            zuigCd = fase() >= 3 ? 320 : 440;
            rustT = 60; laatsteAanval = "zuig"; return;
        }
        if (bliksemCd <= 0) {
            speel("bliksem");
            // Phase 3 strikes twice, 30 ticks apart. Each wave reads the fighters and their feet
            // when it fires, so it strikes where they stand then.
            int keer = fase() >= 3 ? 2 : 1;
            for (int k = 0; k < keer; k++) {
                int wacht = k * 30;
                later(wacht, () -> {
                    for (var p : strijders()) {
                        var v = voetVan(p);
                        inslag(v, 2.5, 28, 0.3, "bliksem", Status.VERDOOFD,
                                ParticleTypes.ELECTRIC_SPARK);
                    }
                });
            }
            sl.playSound(null, blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.HOSTILE, 1.5f, 1.2f);
            bliksemCd = 140; rustT = 30; laatsteAanval = "bliksem"; return;
        }
        if (fase() >= 2 && slagCd <= 0) {
            // Picks a random fighter from l, which must not be empty because nextInt(0) throws.
            // The callback's ok flag picks the green success line or the red failure line.
            var v = l.get(getRandom().nextInt(l.size()));
            stapel(voetVan(v), 3.5, 60, 0.7, 0.35, 2, "donderslag",
                    ok -> zeg(ok ? "vadsrijk.z5wezens.db.slag_ok" : "vadsrijk.z5wezens.db.slag_mis",
                            ok ? ChatFormatting.GREEN : ChatFormatting.RED));
            slagCd = 360; rustT = 40; laatsteAanval = "slag"; return;
        }
        // The lane is 28 long, centered on the target's feet and laid along the boss-to-target
        // direction. With the boss at the origin and the target at (10,0,0), it runs from x = −4
        // to x = 24. If the target is almost under the boss, the x axis is used.
        if (laanCd <= 0) {
            var v = l.get(getRandom().nextInt(l.size()));
            var c = voetVan(v);
            var r = c.subtract(position()).multiply(1, 0, 1);
            r = r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
            var a = c.subtract(r.scale(14));
            var b = c.add(r.scale(14));
            Telegraaf.lijn(sl, a, b, 4, tg(30), 0xFF2A2A);
            later(tg(30), () -> {
                // Fifteen points from a to b, including both ends, get rain particles 3 blocks
                // above the line.
                for (int i = 0; i <= 14; i++) {
                    var q = a.lerp(b, i / 14.0);
                    sl.sendParticles(ParticleTypes.FALLING_WATER, q.x, q.y + 3, q.z,
                            12, 1.4, 1.5, 1.4, 0);
                }
                for (var p : strijders()) {
                    // Besides the 4-wide strip test, a player must be within 4 blocks of the
                    // target's height, so fighters far above or below are not hit.
                    if (inStrook(p.position(), a, b, 4) && Math.abs(p.getY() - c.y) < 4) {
                        mech(p, 0.25, "regenlaan");
                        Statussen.geef(p, Status.PLAKKERIG, 60, 0.4, this);
                    }
                }
            });
            laanCd = 180; rustT = 35; laatsteAanval = "laan"; return;
        }
        // Nothing is ready, so the boss waits only a short rest before choosing again.
        rustT = 10;
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // The counters may go below zero. kiesAanval tests for <= 0 and resets the one it uses.
        bliksemCd--; laanCd--; zuigCd--; slagCd--;
        if (tickCount % 4 == 0) {
            sl.sendParticles(ParticleTypes.FALLING_WATER, getX(), getY() + 0.5, getZ(),
                    4, getBbWidth() / 3, 0.2, getBbWidth() / 3, 0);
        }
    }

    @Override
    protected void opPlof() {
        // Only the server sets the synced flag; clients see pink weather through rozeWeer().
        if (!(level() instanceof ServerLevel sl)) return;
        entityData.set(ROZE_WEER, true);
        speel("blij");
        sl.sendParticles(new DustParticleOptions(0xFF5FC8, 2.4f),
                getX(), getY() + 2, getZ(), 140, 2, 1.6, 2, 0.02);
        sl.sendParticles(ParticleTypes.HEART,
                getX(), getY() + 4, getZ(), 10, 1.2, 0.5, 1.2, 0);
        sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.NEUTRAL, 2f, 1.2f);
    }

    @Override protected int plofDuur() { return 300; }

    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // The state before and after the parent call is compared, so the happy line plays only on
        // the call that turns the plof on, not on later calls.
        boolean was = geplofd();
        super.verslagen(laatste);
        if (!was && geplofd()) praat("db.blij");
    }

    @Override
    public void tick() {
        super.tick();
        // Every server tick after the plof, gravity is off and the velocity is overwritten with
        // 0.03 upward, so any other motion is cancelled.
        if (!level().isClientSide() && geplofd() && level() instanceof ServerLevel sl) {
            // Na de plof zweeft hij langzaam omhoog.
            setNoGravity(true);
            setDeltaMovement(0, 0.03, 0);
            if (tickCount % 3 == 0) {
                sl.sendParticles(new DustParticleOptions(0xFF5FC8, 1.2f),
                        getX(), getY() + 0.3, getZ(), 6, getBbWidth() / 3, 0.1, getBbWidth() / 3, 0);
            }
        }
    }
}
