/*
 * Runs the floor-one raid boss fight, in which vecht is called each fight tick to drive two timed
 * mechanics alongside the random attacks that kiesAanval picks. The hourglass mechanic counts
 * loopT up from 0 and checks both plates every 10 ticks. Forty ticks of manned checks flip the
 * boss (omdraaien) and open kwetsbaarT, while reaching 500 ticks buries every fighter. The pillar
 * mechanic spawns Z3Doel pillars in a ring and starts a 400-tick deadline; any pillar still
 * standing then turns into a wall that sets muurT. schadeFactor reads muurT and kwetsbaarT to
 * scale incoming damage, and the pillar UUID list is shared by spawning, doelKapot, the wall and
 * remove.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.raid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vorm;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;

/**
 * Raidbaas van verdieping 1: de Zandwachter.
 *
 * <p>Tijdens de zandloper moeten genoeg spelers op beide platen staan; lukt
 * dat, dan draait hij om en is hij een tijd kwetsbaar, anders worden alle
 * strijders begraven. Zandpilaren die niet op tijd gesloopt worden, storten
 * in tot een zandmuur waarachter hij weinig schade neemt.</p>
 */
public class Zandwachter extends Z6RaidBaas {

    /**
     * Counted down in vecht only while no hourglass runs; omdraaien and begraaf reset it to 1400,
     * or to 1000 from phase 3 on, and entering phase 3 caps it at 60.
     */
    private int zandloperCd = 500;
    /**
     * Decremented every fight tick, but pillars only spawn once it is at or below zero and no
     * pillar deadline is running; pilaren resets it to 900, or 600 from phase 2.
     */
    private int pilaarCd = 700;

    // Begraafmechaniek
    private int loopT = -1;          // -1 geen loper, ≥0 loper loopt (ticks)
    /**
     * Grows by 10 per successful check and drops to 0 on any failed check, so 40 means four checks
     * in a row. The earliest flip is at loopT 40, after checks at 10, 20, 30 and 40.
     */
    private int plaatOk;             // ticks dat beide platen bemand waren
    /**
     * Ticks left of vulnerability; while above zero schadeFactor gives 1.0, or 1.8 from behind,
     * instead of 0.5.
     */
    private int kwetsbaarT;          // kwetsbaar na omdraaien
    /**
     * Ticks left of the sand wall; while above zero the damage factor is 0.20, checked before
     * vulnerability so the wall wins if both run.
     */
    private int muurT;               // zandmuur-fase
    private int begraven;            // hoe vaak begraven

    /**
     * Stored as UUIDs and resolved with getEntity, so pillars that are not loaded are skipped when
     * discarding; its size is what pilarenOver reports.
     */
    private final java.util.List<UUID> pilaren = new java.util.ArrayList<>();
    /**
     * -1 means no pillar deadline; pilaren sets 400, and both doelKapot (last pillar gone) and
     * zandmuur set it back to -1 so new pillars can spawn.
     */
    private int pilaarT = -1;
    /**
     * Counts successful flips; only incremented, never reset here.
     */
    public int omgedraaid;

    public Zandwachter(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    public String baasId() {
        return "zandwachter";
    }

    @Override
    public int verdieping() {
        return 1;
    }

    @Override
    protected double basisHp() {
        return 30000.0D;
    }

    @Override
    protected double basisKlap() {
        return 190.0D;
    }

    @Override
    protected double[] fases() {
        return new double[]{0.50D, 0.25D};
    }

    @Override
    protected String[] actieAnimaties() {
        return new String[]{"slag", "golf", "draai", "storm"};
    }

    /** Na een omdraaien ligt de Wachter even open. */
    public boolean kwetsbaar() {
        return kwetsbaarT > 0;
    }

    /** Zolang de zandloper loopt, hol je naar de platen. */
    public boolean loopt() {
        return loopT >= 0;
    }

    /** In de zandmuur vangt hij vrijwel niets, niet kwetsbaar de helft;
     * kwetsbaar vangt hij volle schade, van achteren nog meer. */
    @Override
    protected double schadeFactor(@Nullable LivingEntity bron) {
        if (muurT > 0) {
            return 0.20D;
        }
        if (kwetsbaarT <= 0) {
            return 0.50D;
        }
        // Kwetsbaar en van achteren geraakt: extra schade
        if (bron != null) {
            // kijk is the horizontal facing from the body yaw and naar the horizontal offset to
            // the source. A dot below -0.35 means the source lies more than about 110 degrees from
            // the facing: straight behind gives -1 and 1.80, directly beside gives 0 and 1.0. The
            // lengthSqr guard skips a source within 0.1 block, where normalize would have no
            // usable direction.
            Vec3 kijk = Vec3.directionFromRotation(0.0F, this.yBodyRot);
            Vec3 naar = bron.position().subtract(this.position()).multiply(1.0D, 0.0D, 1.0D);
            if (naar.lengthSqr() > 0.01D && kijk.dot(naar.normalize()) < -0.35D) {
                return 1.80D;
            }
        }
        return 1.0D;
    }

    @Override
    protected void opFase(int fase) {
        if (fase == 2) {
            kaartAlle("vadsrijk.z6raid.zandwachter.fase2", 0xFF2A2A);
        } else if (fase == 3) {
            kaartAlle("vadsrijk.z6raid.zandwachter.fase3", 0xFF2A2A);
            // Math.min only shortens the cooldown, so the next hourglass starts within 60 ticks; a
            // lower current value is kept.
            this.zandloperCd = Math.min(this.zandloperCd, 60);
        }
    }

    /** Zoveel spelers nodig op <i>elk</i> van de twee platen. */
    public int plaatNodig() {
        // Integer division with a floor of 1: a value of 10 from n() gives 2 per plate, while 3
        // gives 0 and is raised to 1.
        return Math.max(1, n() / 4);
    }

    public void startZandloper(ServerLevel sl) {
        this.loopT = 0;
        this.plaatOk = 0;
        // 500 matches the burial limit in zandloperTick, so the cast bar, plate decals and columns
        // last exactly the window.
        int duur = 500;
        Vfx.cast(this, "vadsrijk.vfx.aanval.zandloper", duur, false);
        // Markeer beide platen
        for (int i = 0; i < 2; i++) {
            Vec3 p = plaat(i);
            Vfx.decal(sl, Vorm.cirkel(2.6D), p, 0.0D, duur, 0xFF5FC8, Vfx.nieuweGroep());
            Vfx.zuil(sl, p, 6.0D, 0xFFB0E0, duur);
        }
        zeg("vadsrijk.z6raid.zandwachter.zandloper", ChatFormatting.LIGHT_PURPLE, plaatNodig());
        anim("draai");
    }

    /** Positie van plaat i; in testmodus naast het arenamidden. */
    public Vec3 plaat(int i) {
        // With testN above zero the plates are fixed 12 blocks either side of zMidden on the x
        // axis.
        if (this.testN > 0) {
            // testlab: links en rechts van het midden
            return zMidden().add(i == 0 ? -12.0D : 12.0D, 0.0D, 0.0D);
        }
        return Z6RaidPlekken.plaat(i);
    }

    /** Hoeveel spelers (≤2.9 blok horizontaal, minder dan 2 blok hoogteverschil) staan op plaat i. */
    public int opPlaat(int i) {
        Vec3 c = plaat(i);
        int n = 0;
        for (ServerPlayer p : strijders()) {
            // Horizontal distance is taken with both y values zeroed, so height only counts
            // through the separate under-2-block check.
            if (Math.abs(p.getY() - c.y) < 2.0D
                    && p.position().multiply(1, 0, 1).distanceTo(c.multiply(1, 0, 1)) <= 2.9D) {
                n++;
            }
        }
        return n;
    }

    private void zandloperTick(ServerLevel sl) {
        // Incremented before the check, so the first plate check happens at loopT 10 and not at 0.
        this.loopT++;
        if (this.loopT % 10 == 0) {
            int nodig = plaatNodig();
            boolean ok = opPlaat(0) >= nodig && opPlaat(1) >= nodig;
            this.plaatOk = ok ? this.plaatOk + 10 : 0;
            if (ok) {
                for (int i = 0; i < 2; i++) {
                    Vfx.deeltjes(sl, Deeltje.STER, plaat(i).add(0.0D, 0.5D, 0.0D),
                            6, 0xFFD86A, 1.5D, 0.04D);
                }
            }
            // The return skips the burial check, so a flip reached on the same tick as loopT 500
            // still counts as a success.
            if (this.plaatOk >= 40) { // 2 seconden bemand: het draaien kan beginnen
                omdraaien(sl);
                return;
            }
        }
        if (this.loopT >= 500) {
            begraaf(sl);
        }
    }

    /** Geslaagde zandloper: omdraaien. */
    public void omdraaien(ServerLevel sl) {
        // Setting loopT to -1 ends the hourglass so loopt() is false and zandloperCd counts again
        // in vecht.
        this.loopT = -1;
        this.plaatOk = 0;
        this.omgedraaid++;
        this.kwetsbaarT = 360;
        Vfx.castStop(this, true);
        Statussen.geef(this, Status.VERDOOFD, 160, 1.0D, null);
        anim("draai");
        Vfx.golf(sl, this.position(), 8.0D, 0xFFD86A, 16);
        Vfx.deeltjes(sl, Deeltje.STER, this.position().add(0.0D, this.getBbHeight() * 0.6D, 0.0D),
                40, 0xFFD86A, 1.5D, 0.10D);
        sl.playSound(null, this.blockPosition(), SoundEvents.ANVIL_LAND,
                SoundSource.HOSTILE, 1.5F, 0.6F);
        kaartAlle("vadsrijk.z6raid.zandwachter.omgedraaid", 0xFFD62A);
        this.zandloperCd = (fase() >= 3) ? 1000 : 1400;
    }

    private void begraaf(ServerLevel sl) {
        // Same hourglass reset as omdraaien, but without vulnerability; each fighter gets mech
        // with 0.45 plus 100 ticks of PLAKKERIG.
        this.loopT = -1;
        this.begraven++;
        Vfx.castStop(this, false);
        Vfx.schud(sl, this.position(), 40.0D, 0.8F, 30);
        for (ServerPlayer p : strijders()) {
            mech(p, 0.45D, "begraven");
            Statussen.geef(p, Status.PLAKKERIG, 100, 1.0D, this);
            sl.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, Blocks.RED_SAND.defaultBlockState()),
                    p.getX(), p.getY() + 0.5D, p.getZ(), 30, 0.6D, 0.4D, 0.6D, 0.10D);
        }
        kaartAlle("vadsrijk.z6raid.zandwachter.begraven", 0xFF2A2A);
        this.zandloperCd = (fase() >= 3) ? 1000 : 1400;
    }

    // ---- Zandpilaren ------------------------------------------------------

    public void pilaren(ServerLevel sl) {
        // Cleared first; pillars only spawn while pilaarT is below zero, which is set only after
        // the previous set was all destroyed or turned into a wall.
        this.pilaren.clear();
        int m = m();
        // Random start angle with even spacing of 2π/m on a 14-block ring; for m of 4 the pillars
        // sit 90 degrees apart. A create result that is not a Z3Doel leaves its slot empty and the
        // list shorter.
        double start = this.getRandom().nextDouble() * Math.PI * 2.0D;
        for (int i = 0; i < m; i++) {
            if (Z6RaidRegistry.ZANDPILAAR.get().create(sl,
                    EntitySpawnReason.MOB_SUMMONED) instanceof Z3Doel d) {
                double a = start + i * Math.PI * 2.0D / m;
                Vec3 v = zMidden().add(Math.cos(a) * 14.0D, 0.0D, Math.sin(a) * 14.0D);
                // Passes this boss, the ring index, 2.5% of maxVadsZonderZone() and the ring
                // position.
                d.koppel(this, i, maxVadsZonderZone() * 0.025D, v);
                sl.addFreshEntity(d);
                this.pilaren.add(d.getUUID());
                Vfx.zuil(sl, v, 4.0D, 0xF2B48C, 20);
            }
        }
        this.pilaarT = 400;
        zeg("vadsrijk.z6raid.zandwachter.pilaren", ChatFormatting.GOLD, m);
        this.pilaarCd = (fase() >= 2) ? 600 : 900;
    }

    public int pilarenOver() {
        return this.pilaren.size();
    }

    @Override
    public void doelKapot(Z3Doel d, @Nullable LivingEntity bron) {
        // remove returns true only for a tracked UUID, so reports for unknown or already removed
        // pillars do nothing.
        if (this.pilaren.remove(d.getUUID()) && level() instanceof ServerLevel sl) {
            sl.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, Blocks.RED_SANDSTONE.defaultBlockState()),
                    d.getX(), d.getY() + 1.0D, d.getZ(), 40, 0.5D, 1.0D, 0.5D, 0.10D);
            d.discard();
            if (this.pilaren.isEmpty()) {
                this.pilaarT = -1; // alles weg → geen muur
                zeg("vadsrijk.z6raid.zandwachter.pilaren_weg", ChatFormatting.GREEN);
            }
        }
    }

    /** Stonden de pilaren nog: nu komt de muur op ~12 sec. */
    private void zandmuur(ServerLevel sl) {
        // Clearing pilaarT first keeps vecht from triggering the wall again; loaded pillars are
        // discarded and every fighter gets mech with 0.20.
        this.pilaarT = -1;
        this.muurT = 240;
        for (UUID u : this.pilaren) {
            if (sl.getEntity(u) instanceof Z3Doel d) {
                d.discard();
            }
        }
        this.pilaren.clear();
        for (ServerPlayer p : strijders()) {
            mech(p, 0.20D, "zandmuur");
        }
        Vfx.golf(sl, zMidden(), 20.0D, 0xF2B48C, 20);
        kaartAlle("vadsrijk.z6raid.zandwachter.muur", 0xFF2A2A);
    }

    // ---- Aanvallen --------------------------------------------------------

    @Override
    protected void kiesAanval(ServerLevel sl, java.util.List<ServerPlayer> l) {
        // No new attack during the hourglass or a running channel; rustT 10 retries shortly after.
        if (l.isEmpty() || loopt() || giet()) {
            this.rustT = 10;
            return;
        }
        int keuze = this.getRandom().nextInt(4);
        Vec3 m = zMidden();
        switch (keuze) {
            case 0 -> {
                // Zandgolven in banen, met een gat om te ontwijken
                double hoek = this.getRandom().nextInt(4) * Math.PI / 4.0D;
                Vec3 r = new Vec3(Math.cos(hoek), 0, Math.sin(hoek));
                Vec3 dw = new Vec3(-r.z, 0, r.x);
                int gat = this.getRandom().nextInt(3);
                List<Vec3[]> banen = new ArrayList<>();
                for (int i = -3; i <= 3; i++) {
                    if (Math.floorMod(i, 3) != gat) {
                        Vec3 o = m.add(dw.scale(i * 5.0D));
                        banen.add(new Vec3[]{o.subtract(r.scale(22.0D)), o.add(r.scale(22.0D))});
                    }
                }
                // The same w drives the telegraph, the windup and the delayed hit, so the warning
                // matches the impact; phase 2 and later cut it by 6 ticks.
                int w = tg(40)
                        - (fase() >= 2 ? 6 : 0);
                for (Vec3[] b : banen) {
                    Telegraaf.lijn(sl, b[0], b[1], 4.6D, w, 0xFF2A2A);
                }
                BaasVfx.windup(this, w);
                anim("golf");
                // strijders() is read again at impact, so positions when the wave lands count, and
                // a player inside several lanes is hit once per lane.
                later(w, () -> {
                    for (Vec3[] b : banen) {
                        Vfx.straal(sl, b[0].add(0.0D, 0.3D, 0.0D), b[1].add(0.0D, 0.3D, 0.0D),
                                2.2D, 0xF2B48C, 10);
                        for (ServerPlayer p : strijders()) {
                            if (inStrook(p.position(), b[0], b[1], 4.6D)) {
                                mech(p, 0.30D, "zandgolf");
                                duw(p, b[0].lerp(b[1], 0.5D), 0.6D);
                            }
                        }
                    }
                    Vfx.schud(sl, m, 30.0D, 0.4F, 10);
                });
                this.laatsteAanval = "zandgolf";
                this.rustT = w + 30;
            }
            case 1 -> {
                // Gedeelde vuistslag op het doelwit
                ServerPlayer d = zDoel() != null ? zDoel() : l.get(0);
                Vec3 v = voetVan(d);
                zeg("vadsrijk.z6raid.zandwachter.vuist", ChatFormatting.YELLOW, d.getDisplayName());
                anim("slag");
                // The callback's ok flag picks a gold wave when true and a red one otherwise.
                stapel(v, 3.2D, 60, 0.90D, 0.35D,
                        Math.min(3, n()), "zandvuist", ok -> {
                            Vfx.golf(sl, v, 4.0D, ok ? 0xFFD86A : 0xFF2A2A, 10);
                        });
                this.laatsteAanval = "zandvuist";
                this.rustT = 90;
            }
            case 2 -> {
                // Impacts are placed at each player's feet when cast, so moving away avoids them.
                for (ServerPlayer p : l) {
                    inslag(voetVan(p), 3.0D, 40, 0.18D, "zandspetter",
                            Status.PLAKKERIG,
                            new BlockParticleOption(ParticleTypes.BLOCK,
                                    Blocks.SAND.defaultBlockState()));
                }
                zeg("vadsrijk.z6raid.zandwachter.spetters", ChatFormatting.GOLD);
                anim("slag");
                this.laatsteAanval = "zandspetters";
                this.rustT = 70;
            }
            default -> {
                // Zandstorm: gietaanval op alle strijders
                anim("storm");
                // The callback re-reads strijders(), hitting everyone present when the channel
                // completes.
                giet("zandstorm", tg(60), 0.040D, () -> {
                    for (ServerPlayer p : strijders()) {
                        mech(p, 0.25D, "zandstorm");
                        Statussen.geef(p, Status.PLAKKERIG, 80, 1.0D, this);
                    }
                    Vfx.golf(sl, m, 22.0D, 0xF2B48C, 20);
                    sl.sendParticles(ParticleTypes.CLOUD,
                            m.x, m.y + 2.0D, m.z, 80, 10.0D, 2.0D, 10.0D, 0.05D);
                }, null);
                this.laatsteAanval = "zandstorm";
                this.rustT = 90;
            }
        }
    }

    @Override
    protected void vecht(ServerLevel sl, java.util.List<ServerPlayer> l) {
        // Kwetsbaarheid + zandmuur aftellen
        if (this.kwetsbaarT > 0 && --this.kwetsbaarT == 0) {
            zeg("vadsrijk.z6raid.zandwachter.huid", ChatFormatting.GRAY);
        }
        if (this.muurT > 0) {
            this.muurT--;
            if (this.tickCount % 10 == 0) {
                sl.sendParticles(
                        new BlockParticleOption(ParticleTypes.BLOCK, Blocks.RED_SAND.defaultBlockState()),
                        this.getX(), this.getY() + 1.5D, this.getZ(),
                        12, 1.5D, 1.5D, 1.5D, 0.05D);
            }
        }
        // Onaangeroerde pilaren storten in
        if (this.pilaarT > 0 && --this.pilaarT == 0 && !this.pilaren.isEmpty()) {
            zandmuur(sl);
        }
        // Hourglass progress runs before gietTick, so it keeps advancing during a channel.
        if (loopt()) {
            zandloperTick(sl);
        }
        if (gietTick()) {
            return;
        }
        // During the intro or with no players the cooldowns below do not tick.
        if (inIntro() || l.isEmpty()) {
            return;
        }
        // Short-circuit leaves zandloperCd untouched while an hourglass runs.
        if (!loopt() && --this.zandloperCd <= 0) {
            startZandloper(sl);
        }
        if (--this.pilaarCd <= 0 && this.pilaarT < 0) {
            pilaren(sl);
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Tracked pillars are discarded before the boss itself is removed.
        if (level() instanceof ServerLevel sl) {
            for (UUID u : this.pilaren) {
                if (sl.getEntity(u) instanceof Z3Doel d) {
                    d.discard();
                }
            }
        }
        super.remove(reason);
    }
}
