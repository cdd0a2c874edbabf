/*
 * Runs a mirror-themed boss fight on the server, with attacks, phase changes and changes to the
 * arena blocks. Each tick actieTick lowers every cooldown and builds the hall once. It then moves
 * the lights, settles queued crystal impacts and keeps any split running, and in phase 3 it breaks
 * the dome. Last it moves on a pending beam or shard rain. When the base class asks for an attack,
 * kiesAanval picks one by a fixed priority and sets state such as actie, actieT, the inslagen
 * queue or the UUID list of images, and later ticks resolve that state. Block changes go through
 * Herstel.zet under the two H_ keys, and herstel hands both keys to Herstel.terug.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.bazen.spiegel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.bazen.Herstel;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2Baas;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2BazenPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2BazenRegistry;

/**
 * Fills the Z2Baas hooks (phases, busy state, attack choice, per-tick work, damage and defeat) for
 * this boss.
 */
public class Spiegelzucht extends Z2Baas {

    /**
     * Herstel key for the light sources and mirrors placed in the hall.
     */
    public static final String H_HAL = "z2_spiegel_hal";
    /**
     * Herstel key for dome blocks that breekKoepel turns to air.
     */
    public static final String H_ZAAL = "z2_spiegel_zaal";

    /**
     * Synced split flag. splits sets it true and eindeSplit sets it false, and gesplitst reads it.
     */
    private static final EntityDataAccessor<Boolean> GESPLITST =
            SynchedEntityData.defineId(Spiegelzucht.class, EntityDataSerializers.BOOLEAN);

    /** Hoe lang de beelden rondlopen. */
    public static final int SPLIT_TICKS = 300;
    /**
     * Ticks the beam charges before vuurStraal fires; startStraal sets rustT to this plus 20.
     */
    public static final int STRAAL_TICKS = 70;
    /**
     * Length of the rain telegraph circle and of the countdown in actieTick before regen runs.
     */
    public static final int REGEN_TICKS = 60;
    /** Zoveel van de eigen vads moeten er van af voor de beelden breken. */
    public static final double GEVONDEN = 0.05;

    /**
     * Dust looks used for image shadows, blink puffs and beam preview, the fired beam, and the
     * light markers.
     */
    private static final DustParticleOptions SCHADUW = new DustParticleOptions(0x120E18, 2.2f);
    private static final DustParticleOptions PAARS_STOF = new DustParticleOptions(0xA040FF, 1.2f);
    private static final DustParticleOptions ROOD_STOF = new DustParticleOptions(0xFF2A2A, 1.6f);
    private static final DustParticleOptions LICHT = new DustParticleOptions(0xFFF6D8, 2.4f);

    /**
     * GEEN means no multi-tick action; STRAAL and REGEN count actieT down in actieTick.
     */
    public enum Actie { GEEN, STRAAL, REGEN }

    /** Een kristal-inslag: cirkel draait af, dan schade — impact en telegraaf gescheiden. */
    private record Inslag(Vec3 plek, double straal, int[] t, int duur, double factor, String skill,
                          boolean bevriest) {
    }

    // Actie-staat
    private Actie actie = Actie.GEEN;
    /**
     * Ticks left in the current STRAAL or REGEN action.
     */
    private int actieT;
    /**
     * Ticks left in the current split; set to SPLIT_TICKS by splits.
     */
    private int splitT;
    /** Faseovergangen bij 70 en 35 procent. */
    @Override
    protected double[] fases() {
        return new double[]{0.7, 0.35};
    }

    @Override
    protected boolean bezig() {
        // Busy while a beam or rain is pending or while mirror images are out.
        return actie != Actie.GEEN || gesplitst();
    }

    // Cooldowns (ticks)
    private int splitCd = 100;
    /**
     * These starting values are the delays before each attack's first use. Every tick lowers all
     * of them, and they may go negative. Each attack resets its own: split 520, throw 100, beam
     * 560, leap 160, rain 420.
     */
    private int worpCd = 40;
    private int straalCd = 280;
    private int sprongCd = 80;
    private int regenCd = 200;
    /** Ticks tot de koepel de volgende ring breekt (-1 = nog niet begonnen). */
    private int zuilT = -1;
    /** Ticks tot de volgende worp vanuit de baas zelf. */
    private int eigenWorpT;

    // Schade op de echte baas tijdens een splitsing
    private double splitSchade;

    // Hoek van de draaiende lichtbron; in fase 3 komt er een tweede tegenover bij
    private double lichtHoek = -Math.PI / 2;

    /** UUID's van de actieve spiegelbeelden. */
    private final List<UUID> beelden = new ArrayList<>();

    /**
     * Pending impacts. Records are immutable, so each Inslag keeps its elapsed-tick count in a
     * one-element int array. actieTick raises that count until it reaches duur.
     */
    private final List<Inslag> inslagen = new ArrayList<>();

    /** De stand waar de straal vandaan komt (index in HAL_OGEN). */
    private int poort;
    /** Hoe ver de ring-koepel is afgebroken (0 = nog intact). */
    private int zuilen;
    /** Waar de regenput op de vloer is. */
    private Vec3 regenPlek = Vec3.ZERO;
    @Nullable
    private UUID regenDoel;

    /**
     * False until the first actieTick, which then resets and builds the hall once.
     */
    private boolean opgezet;

    // Tellingen voor kill-criteria
    public int splitsingen;
    /**
     * straalRaak and straalMis each go up once per vuurStraal, depending on whether the beam hit
     * the boss.
     */
    public int straalRaak;
    public int straalMis;
    public int beeldenGebroken;

    public Spiegelzucht(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // The flag must be registered here with a default, or entityData.get in gesplitst has no
        // entry to read.
        b.define(GESPLITST, false);
    }

    public boolean gesplitst() {
        return entityData.get(GESPLITST);
    }

    public Actie actie() {
        return actie;
    }

    @Override
    public String baasId() {
        return "spiegelzucht";
    }

    @Override
    protected String[] actieAnimaties() {
        // Names passed to speel elsewhere in this class.
        return new String[]{"spiegel", "worp", "straal"};
    }

    // ---- Kwaliteitstabel Zone 2 ----
    @Override
    protected double basisVads(int level) {
        // Example: level 10 gives 6000 + 2600 = 8600 vads.
        return 6000 + 260 * level;
    }

    @Override
    protected double basisSchade(int level) {
        // Example: level 10 gives 18 + 21 = 39.
        return 18 + 2.1 * level;
    }

    @Override
    public int xp() {
        // Example: mob level 10 gives 4200 + 1500 = 5700 xp.
        return 4200 + 150 * mobLevel();
    }

    @Override
    public Element standaardElement() {
        return Element.NATUUR;
    }

    // ---- Plaatsing ----

    /** Blokpositie van oog {@code i} in de hal. */
    public BlockPos oog(int i) {
        // Index i must be valid for HAL_OGEN, or get throws.
        Z2BazenPlekken.Oog o = Z2BazenPlekken.HAL_OGEN.get(i);
        // Horizontal offset only; the eye sits at the same height as the centre block.
        return BlockPos.containing(zMidden()).offset(o.dx(), 0, o.dz());
    }

    /** De richting van oog {@code i}. */
    public static int oogRichting(int i) {
        return Z2BazenPlekken.HAL_OGEN.get(i).richting();
    }

    public BlockPos spiegel(int i) {
        // Each eye names a mirror by index into HAL_SPIEGELS, whose entries are dx and dz offsets
        // from the centre block.
        int[] s = Z2BazenPlekken.HAL_SPIEGELS[Z2BazenPlekken.HAL_OGEN.get(i).spiegel()];
        return BlockPos.containing(zMidden()).offset(s[0], 0, s[1]);
    }

    /** Vanwaar de straal uit oog {@code i} vertrekt. */
    public Vec3 straalPlek(int i) {
        Z2BazenPlekken.Oog o = Z2BazenPlekken.HAL_OGEN.get(i);
        // Unlike oog, this is an exact Vec3 offset from the centre and not a block position.
        return zMidden().add(o.sdx(), 0, o.sdz());
    }

    /**
     * Places a light source at each eye, turned toward that eye's direction. Any solid block other
     * than a light source is left as it is. The mirrors are then set up as well.
     */
    private void zetHal(ServerLevel sl) {
        for (int i = 0; i < Z2BazenPlekken.HAL_OGEN.size(); i++) {
            BlockPos o = oog(i);
            if (!sl.getBlockState(o).isAir()
                    && !(sl.getBlockState(o).getBlock() instanceof KristalBlokken.Lichtbron)) {
                continue;
            }
            Herstel.zet(sl, H_HAL, o,
                    Z2BazenRegistry.LICHTBRON.get().defaultBlockState()
                            .setValue(KristalBlokken.Lichtbron.FACING,
                                    KristalBlokken.richting(oogRichting(i))));
        }
        draaiSpiegels(sl);
    }

    /** Elke spiegel krijgt een willekeurige stand. */
    public void draaiSpiegels(ServerLevel sl) {
        for (int i = 0; i < Z2BazenPlekken.HAL_OGEN.size(); i++) {
            BlockPos s = spiegel(i);
            BlockState st = sl.getBlockState(s);
            // Same rule as the eyes: only air or an existing mirror is replaced.
            if (!st.isAir() && !(st.getBlock() instanceof SpiegelBlok)) {
                continue;
            }
            Herstel.zet(sl, H_HAL, s, Z2BazenRegistry.SPIEGEL.get().defaultBlockState()
                    .setValue(SpiegelBlok.STAND, getRandom().nextInt(2)));
        }
    }

    /**
     * Breekt ring {@code ring} en {@code ring + 1} van de koepel af en laat
     * kristallen inslaan.
     */
    private void breekKoepel(ServerLevel sl, int ring) {
        // Scans a square of radius 24 around the centre. It removes breakable blocks 14 to 38
        // above the centre whose rounded horizontal distance equals ring or ring + 1. Example:
        // ring 0 matches the centre column and all eight neighbours, since the diagonal sqrt 2
        // rounds to 1.
        BlockPos c = BlockPos.containing(zMidden());
        int r = 24;
        int n = 0;
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                int d = (int) Math.round(Math.sqrt(x * x + z * z));
                if (d != ring && d != ring + 1) {
                    continue;
                }
                for (int y = 14; y <= 38; y++) {
                    BlockPos p = c.offset(x, y, z);
                    BlockState s = sl.getBlockState(p);
                    // Blocks with a negative destroy speed are unbreakable and stay.
                    if (s.isAir() || s.getDestroySpeed(sl, p) < 0) {
                        continue;
                    }
                    Herstel.zet(sl, H_ZAAL, p, Blocks.AIR.defaultBlockState());
                    // Particles appear only on every fourth removed block to limit the count. n
                    // still counts every block, so the sound plays only when something was
                    // removed.
                    if (n++ % 4 == 0) {
                        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                                p.getX() + .5, p.getY() + .5, p.getZ() + .5, 6, .4, .4, .4, .1);
                    }
                }
            }
        }
        if (n > 0) {
            sl.playSound(null, c.above(14), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 3f, .5f);
        }
        // Kristalinslagen rond de ring en op een willekeurige speler
        List<ServerPlayer> l = strijders();
        // Two impacts at random angles at radius ring plus up to 3, capped at 19. A third lands on
        // a random player if any are present.
        for (int k = 0; k < 2; k++) {
            double a = getRandom().nextDouble() * Math.PI * 2;
            double rr = Math.min(19, ring + getRandom().nextDouble() * 3);
            inslag(sl, zMidden().add(Math.cos(a) * rr, 0, Math.sin(a) * rr),
                    2.5, 30, 1.2, "zaal", false, 0xFF2A2A);
        }
        if (!l.isEmpty()) {
            inslag(sl, voetVan(l.get(getRandom().nextInt(l.size()))),
                    2.5, 30, 1.2, "zaal", false, 0xFF2A2A);
        }
    }

    public static void herstel(ServerLevel sl) {
        Herstel.terug(sl, H_HAL);
        Herstel.terug(sl, H_ZAAL);
    }

    // ---- Het licht rond de zaal ----

    /** De richtingen VANWAAR het licht komt (vanaf het midden gezien). */
    public List<Vec3> lichten() {
        // Unit vectors on the horizontal plane. From phase 3 a second light stands opposite the
        // first.
        List<Vec3> l = new ArrayList<>();
        l.add(new Vec3(Math.cos(lichtHoek), 0, Math.sin(lichtHoek)));
        if (fase() >= 3) {
            l.add(new Vec3(Math.cos(lichtHoek + Math.PI), 0, Math.sin(lichtHoek + Math.PI)));
        }
        return l;
    }

    /** Of plek {@code v} binnen een lichtkegel valt; in fase 1 is alles verlicht. */
    public boolean verlicht(Vec3 v) {
        if (fase() <= 1) {
            return true;
        }
        // Only the horizontal offset from the centre counts.
        Vec3 d = v.subtract(zMidden()).multiply(1, 0, 1);
        if (d.lengthSqr() < 1) {
            return true; // helemaal in het midden is het overal licht
        }
        d = d.normalize();
        // Half-angle 55 degrees in phase 2, 45 in phase 3. Example: a spot 50 degrees off a light
        // gives cos 50 ≈ 0.64. That is at least cos 55 ≈ 0.57, so it is lit in phase 2, but below
        // cos 45 ≈ 0.71, so it is not lit in phase 3 by that light.
        double kegel = Math.cos(Math.toRadians(fase() >= 3 ? 45 : 55));
        for (Vec3 l : lichten()) {
            if (d.dot(l) >= kegel) {
                return true;
            }
        }
        return false;
    }

    /** Tekent de schaduw van plek {@code v}, weg van de dichtstbijzijnde lichtbron. */
    private void schaduw(ServerLevel sl, Vec3 v) {
        Vec3 bron = null;
        // Starting below -1, the smallest dot two unit vectors can have, means the first light
        // always takes bron, since lichten is never empty.
        double best = -2;
        Vec3 d = v.subtract(zMidden()).multiply(1, 0, 1);
        // At the centre there is no direction, so a fixed one is used to avoid normalizing a zero
        // vector.
        d = d.lengthSqr() < .01 ? new Vec3(1, 0, 0) : d.normalize();
        for (Vec3 l : lichten()) {
            if (d.dot(l) > best) {
                best = d.dot(l);
                bron = zMidden().add(l.scale(18));
            }
        }
        // De richting waar de staart heen valt: van de bron door het beeld heen
        Vec3 r = v.subtract(bron).multiply(1, 0, 1);
        r = r.lengthSqr() < .01 ? new Vec3(0, 0, 1) : r.normalize();
        // Perpendicular of r in the horizontal plane, used for the tail's width.
        Vec3 n = new Vec3(-r.z, 0, r.x);
        // Steps along the tail from 0.5 to about 2.6 blocks, with three side offsets. The factor 1
        // - s/3.2 narrows it toward the tip; at s = 1.6 the spread is halved.
        for (double s = .5; s <= 2.6; s += .35) {
            for (double w = -.4; w <= .4; w += .4) {
                Vec3 p = v.add(r.scale(s)).add(n.scale(w * (1 - s / 3.2)));
                sl.sendParticles(SCHADUW, p.x, v.y + .08, p.z, 1, .02, 0, .02, 0);
            }
        }
    }

    // ---- Gevecht ----

    @Override
    protected void signatuur() {
        speel("spiegel");
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.HOSTILE, 2f, .5f);
        sl.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1.5, getZ(), 80, 1.5, 1.5, 1.5, .05);
    }

    @Override
    protected void opFase(int fase) {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        speel("spiegel");
        sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.HOSTILE, 3f, .4f);
        if (fase == 2) {
            kaart("vadsrijk.z2bazen.sz.fase2", 0xFFF0B0);
        } else if (fase == 3) {
            kaart("vadsrijk.z2bazen.sz.fase3", 0xC8C8D8);
            // Starting the dome timer here enables breaking; before this zuilT is -1 and the check
            // in actieTick skips it.
            zuilT = 20;
        }
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        // Priority order: split, beam, rain (phase 2 or later with players present), leap, throw.
        // If none is ready, a short rest follows.
        if (splitCd <= 0) {
            splits(sl);
            return;
        }
        if (straalCd <= 0) {
            startStraal(sl);
            return;
        }
        if (fase() >= 2 && regenCd <= 0 && !l.isEmpty()) {
            // Scherfregen op een willekeurige speler
            ServerPlayer p = l.get(getRandom().nextInt(l.size()));
            regenDoel = p.getUUID();
            regenPlek = voetVan(p);
            Telegraaf.cirkel(sl, regenPlek, 3, REGEN_TICKS, 0xFFD62A);
            actie = Actie.REGEN;
            actieT = REGEN_TICKS;
            regenCd = 420;
            // The rest covers the whole telegraph plus 10 ticks.
            rustT = 10 + REGEN_TICKS;
            zeg("vadsrijk.z2bazen.sz.regen", ChatFormatting.YELLOW, p.getDisplayName());
            laatsteAanval = "regen";
            return;
        }
        if (sprongCd <= 0 && iemandOpAfstand()) {
            // Sprong naar de speler op afstand
            ServerPlayer v = afstandsDoel();
            if (v != null) {
                Vec3 naar = voetVan(v);
                // Lands 2.5 blocks from the target on the side the boss came from. Example: boss
                // at x = 10, target at x = 0 gives r = (1,0,0) and a landing at x = 2.5.
                Vec3 r = position().subtract(naar).multiply(1, 0, 1);
                r = r.lengthSqr() < .01 ? new Vec3(1, 0, 0) : r.normalize();
                blink(sl, naar.add(r.scale(2.5)));
                // The impact on the target's spot resolves 25 ticks later, so the target can still
                // step out.
                inslag(sl, naar, 3.0, 25, 1.5, "sprong", false, 0xFF2A2A);
                sprongCd = 160;
                rustT = 30;
                laatsteAanval = "sprong";
                return;
            }
        }
        if (worpCd <= 0) {
            // Worp: inslagen op hoogstens drie spelers, de speler op afstand eerst
            List<ServerPlayer> doelen = new ArrayList<>(l);
            // The shuffle is seeded from the entity's random. The far target is then moved to the
            // front so it is always among the first three.
            Collections.shuffle(doelen, new Random(getRandom().nextLong()));
            ServerPlayer ver = afstandsDoel();
            if (ver != null) {
                doelen.remove(ver);
                doelen.add(0, ver);
            }
            for (int i = 0; i < Math.min(3, doelen.size()); i++) {
                inslag(sl, voetVan(doelen.get(i)), 2.5, 40, 1.3, "worp", true, 0xFF2A2A);
            }
            speel("worp");
            worpCd = 100;
            rustT = 30;
            laatsteAanval = "worp";
            return;
        }
        // Nothing is ready, so the base class waits 10 ticks.
        rustT = 10;
    }

    /** Telegrafeert een inslag die na {@code duur} ticks schade doet. */
    private void inslag(ServerLevel sl, Vec3 plek, double r, int duur, double factor, String skill,
                        boolean bevriest, int kleur) {
        Telegraaf.cirkel(sl, plek, r, duur, kleur);
        // The counter starts at 0; damage comes only from the impact loop in actieTick.
        inslagen.add(new Inslag(plek, r, new int[1], duur, factor, skill, bevriest));
    }

    /** Een worp vanuit {@code van} op een willekeurige speler. */
    void worpVan(ServerLevel sl, LivingEntity van) {
        // A weaker impact (factor 0.8, radius 2.2, 35 ticks) that never freezes. Does nothing with
        // no players.
        List<ServerPlayer> l = strijders();
        if (l.isEmpty()) {
            return;
        }
        ServerPlayer p = l.get(getRandom().nextInt(l.size()));
        inslag(sl, voetVan(p), 2.2, 35, 0.8, "beeldworp", false, 0xFF2A2A);
        sl.sendParticles(ParticleTypes.END_ROD, van.getX(), van.getY() + 1.8, van.getZ(), 6, .2, .2, .2, .05);
    }

    /** Teleporteert met een stofwolk naar {@code naar}. */
    private void blink(ServerLevel sl, Vec3 naar) {
        sl.sendParticles(PAARS_STOF, getX(), getY() + 1.2, getZ(), 40, .4, .8, .4, 0);
        teleportTo(naar.x, naar.y, naar.z);
        // Stops pathing so navigation does not pull the boss off the new spot.
        getNavigation().stop();
        sl.sendParticles(PAARS_STOF, naar.x, naar.y + 1.2, naar.z, 40, .4, .8, .4, 0);
        sl.playSound(null, BlockPos.containing(naar), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.HOSTILE, 1.4f, 1.3f);
    }

    // ---- Spiegelbeelden ----

    /** Zet beelden neer en verspringt. Zijn er al beelden, dan breken die eerst. */
    public void splits(ServerLevel sl) {
        // Any old images break first. n images plus the real boss share n + 1 slots evenly on a
        // circle of radius 8. Example: phase 1 gives 3 images at 90 degrees apart; phase 3 gives 5
        // at 60 degrees.
        eindeSplit(sl, false);
        int n = 2 + fase();
        Vec3 c = zMidden();
        double off = getRandom().nextDouble() * Math.PI * 2;
        int echt = getRandom().nextInt(n + 1); // plek waar de echte baas heen springt
        for (int i = 0; i <= n; i++) {
            double a = off + i * Math.PI * 2 / (n + 1);
            Vec3 v = new Vec3(c.x + Math.cos(a) * 8, c.y, c.z + Math.sin(a) * 8);
            if (i == echt) {
                blink(sl, v);
                continue;
            }
            Spiegelbeeld b = Z2BazenRegistry.SPIEGELBEELD.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
            // A failed create leaves that slot empty, so there may be fewer images.
            if (b == null) {
                continue;
            }
            b.snapTo(v.x, v.y, v.z, getYRot(), 0);
            // Links the image to this boss; alleBeelden filters on that link.
            b.koppel(this);
            sl.addFreshEntity(b);
            beelden.add(b.getUUID());
            sl.sendParticles(PAARS_STOF, v.x, v.y + 1.2, v.z, 30, .4, .8, .4, 0);
        }
        entityData.set(GESPLITST, true);
        splitT = SPLIT_TICKS;
        splitSchade = 0;
        // First self-throw comes 50 to 109 ticks into the split.
        eigenWorpT = 50 + getRandom().nextInt(60);
        splitCd = 520;
        rustT = 40;
        splitsingen++;
        speel("spiegel");
        zeg("vadsrijk.z2bazen.sz.split", ChatFormatting.LIGHT_PURPLE);
        laatsteAanval = "split";
    }

    /**
     * Resolves the stored UUIDs. Unloaded or removed entities are skipped but not pruned from the
     * list.
     */
    public List<Spiegelbeeld> beelden(ServerLevel sl) {
        List<Spiegelbeeld> l = new ArrayList<>();
        for (UUID id : beelden) {
            if (sl.getEntity(id) instanceof Spiegelbeeld b && !b.isRemoved()) {
                l.add(b);
            }
        }
        return l;
    }

    /** Breekt alle beelden; {@code gevonden} als de echte baas genoeg schade kreeg. */
    private void eindeSplit(ServerLevel sl, boolean gevonden) {
        // Can be called when not split: the list is then empty and the flag check skips the
        // message.
        for (Spiegelbeeld b : beelden(sl)) {
            b.breek(sl);
        }
        beelden.clear();
        if (gesplitst()) {
            entityData.set(GESPLITST, false);
            if (gevonden) {
                zeg("vadsrijk.z2bazen.sz.gevonden", ChatFormatting.GOLD);
            }
        }
    }

    /** Een speler sloeg een beeld stuk en krijgt daarvoor schade en bevriezing. */
    void beeldGeraakt(ServerLevel sl, Spiegelbeeld b, ServerPlayer p) {
        beeldenGebroken++;
        // Removing the UUID lets the split end early in actieTick once no images remain.
        beelden.remove(b.getUUID());
        // The player who broke an image is hit for 0.20 and frozen for 40 ticks.
        zMechaniek(p, 0.20, "spiegelslag");
        Statussen.geef(p, bevroren(), 40, 0.4, this);
        sl.playSound(null, b.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1.5f, 1.2f);
    }

    // ---- De lichtstraal ----

    private void startStraal(ServerLevel sl) {
        // A beam ends any split. The boss then blinks to a random eye's beam start, and actieTick
        // does the charging.
        eindeSplit(sl, false);
        // Willekeurig oog kiezen en naar de straalplek springen
        poort = getRandom().nextInt(Z2BazenPlekken.HAL_OGEN.size());
        blink(sl, straalPlek(poort));
        actie = Actie.STRAAL;
        actieT = STRAAL_TICKS;
        straalCd = 560;
        rustT = STRAAL_TICKS + 20;
        speel("straal");
        zeg("vadsrijk.z2bazen.sz.straal", ChatFormatting.LIGHT_PURPLE);
        sl.playSound(null, oog(poort), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 3f, .6f);
        laatsteAanval = "straal";
    }

    /** Zet het oog waar de straal vandaan komt. */
    public void zetPoort(int i) {
        // Wraps any integer into range; with n eyes, -1 becomes n - 1.
        poort = Math.floorMod(i, Z2BazenPlekken.HAL_OGEN.size());
    }

    public Lichtstraal.Pad straalPad(ServerLevel sl) {
        // Worked out again on each call, so mirror turns between preview and firing change the
        // path.
        return Lichtstraal.volg(sl, oog(poort), oogRichting(poort));
    }

    /** Of {@code e} binnen straal {@code r} van een cel van het pad staat. */
    public boolean raakt(Lichtstraal.Pad pad, LivingEntity e, double r) {
        for (BlockPos c : pad.cellen()) {
            double dx = e.getX() - (c.getX() + 0.5);
            double dz = e.getZ() - (c.getZ() + 0.5);
            // Horizontal distance to the cell centre within r and height within 3 blocks. Example:
            // with r = 1.0, a player 0.8 from a cell centre and one block above counts as hit.
            if (dx * dx + dz * dz <= r * r && Math.abs(e.getY() - c.getY()) < 3) {
                return true;
            }
        }
        return false;
    }

    /** Vuurt de straal af; raakt die de baas zelf, dan raakt ze verdoofd. */
    public void vuurStraal(ServerLevel sl) {
        // The action ends before any effect, so the boss is idle again in this tick.
        actie = Actie.GEEN;
        Lichtstraal.Pad pad = straalPad(sl);
        Lichtstraal.toon(sl, pad, ROOD_STOF);
        for (BlockPos c : pad.cellen()) {
            sl.sendParticles(ParticleTypes.END_ROD, c.getX() + .5, c.getY() + .6, c.getZ() + .5,
                    2, .1, .1, .1, .02);
        }
        sl.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3f, 1.6f);

        // Spelers in de straal
        for (ServerPlayer p : strijders()) {
            if (raakt(pad, p, 1.0)) {
                zMechaniek(p, 0.45, "spiegelstraal");
            }
        }
        // Beelden in de straal breken
        for (Spiegelbeeld b : beelden(sl)) {
            if (raakt(pad, b, 1.3)) {
                b.breek(sl);
            }
        }
        // De baas zelf in de straal?
        if (raakt(pad, this, 1.6)) {
            straalRaak++;
            eindeSplit(sl, false);
            Statussen.geef(this, Status.VERDOOFD, 100, 1.0, null);
            super.krijgSchade(maxVads() * 0.08, null);
            sl.sendParticles(ParticleTypes.FIREWORK, getX(), getY() + 1.5, getZ(), 40, .4, .6, .4, .2);
            sl.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1.5, getZ(), 80, .8, 1.2, .8, .3);
            zeg("vadsrijk.z2bazen.sz.verblind", ChatFormatting.GOLD);
        } else {
            straalMis++;
        }
        // Spiegels krijgen een nieuwe stand
        draaiSpiegels(sl);
    }

    // ---- Schade ----

    @Override
    public void krijgSchade(double n, @Nullable LivingEntity bron) {
        // Measures the real drop in vads, not n, so any reduction in super is respected. During a
        // split, drops add up across hits. Example: max 8600 × GEVONDEN 0.05 = 430 total breaks
        // the split.
        double voor = vads();
        super.krijgSchade(n, bron);
        if (gesplitst() && !geplofd() && level() instanceof ServerLevel sl) {
            splitSchade += voor - vads();
            // Genoeg schade op de echte baas breekt de splitsing
            if (splitSchade >= maxVads() * GEVONDEN) {
                eindeSplit(sl, true);
                splitT = 0;
            }
        }
    }

    // ---- Actieloop ----

    @Override
    protected void actieTick(ServerLevel sl, List<ServerPlayer> l) {
        // Cooldowns drop every tick, even during actions.
        splitCd--;
        worpCd--;
        straalCd--;
        sprongCd--;
        regenCd--;

        // Undoes any leftover block changes before the hall is built.
        if (!opgezet) {
            opgezet = true;
            herstel(sl);
            zetHal(sl);
        }

        // Vanaf fase 2 draait het licht; in fase 3 sneller
        if (fase() >= 2) {
            // One full turn takes 240 ticks in phase 2 and 180 in phase 3.
            lichtHoek += Math.PI * 2 / (fase() >= 3 ? 180 : 240);
        }
        if (tickCount % 4 == 0) {
            for (Vec3 lr : lichten()) {
                // Light markers every 4 ticks, 18 blocks out and 7 up from the centre.
                Vec3 o = zMidden().add(lr.scale(18)).add(0, 7, 0); // hoog aan de koepel
                sl.sendParticles(LICHT, o.x, o.y, o.z, 6, .4, .4, .4, 0);
                sl.sendParticles(ParticleTypes.END_ROD, o.x, o.y, o.z, 2, .3, .3, .3, .01);
            }
        }

        // Inslaande kristallen
        Iterator<Inslag> it = inslagen.iterator();
        while (it.hasNext()) {
            Inslag i = it.next();
            // Pre-increment: an impact with duur 30 resolves on the 30th tick after it was queued.
            // Removal goes through the iterator so the loop can keep going.
            if (++i.t()[0] < i.duur()) {
                continue;
            }
            it.remove();
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.TINTED_GLASS.defaultBlockState()),
                    i.plek().x, i.plek().y + .3, i.plek().z, 30, i.straal() * .4, .2, i.straal() * .4, .1);
            sl.playSound(null, BlockPos.containing(i.plek()), SoundEvents.GLASS_BREAK,
                    SoundSource.HOSTILE, 1f, 1.4f);
            // Freeze status is passed only for impacts queued with bevriest.
            zRond(i.plek(), i.straal(), i.factor(), i.skill(),
                    i.bevriest() ? bevroren() : null, 40, 0.30);
        }

        // Tijdens een splitsing
        if (gesplitst()) {
            // Verlichte beelden werpen een schaduw
            if (tickCount % 3 == 0) {
                for (Spiegelbeeld b : beelden(sl)) {
                    if (verlicht(b.position())) {
                        schaduw(sl, b.position());
                    }
                }
            }
            // De baas werpt zelf ook
            if (--eigenWorpT <= 0) {
                // Later self-throws come every 70 to 119 ticks.
                eigenWorpT = 70 + getRandom().nextInt(50);
                worpVan(sl, this);
            }
            getNavigation().stop(); // de baas staat stil tijdens de splitsing
            // The split ends when its time runs out or no images are left.
            if (--splitT <= 0 || beelden(sl).isEmpty()) {
                eindeSplit(sl, false);
            }
        }

        // Fase 3: de koepel breekt ring voor ring af
        if (zuilT >= 0 && --zuilT <= 0 && zuilen <= 24) {
            zuilT = 30;
            breekKoepel(sl, zuilen);
            zuilen += 2;
        }

        switch (actie) {
            case STRAAL -> {
                actieT--;
                getNavigation().stop();
                // Purple preview of the current path every 5 ticks while charging; the boss is
                // held still.
                if (actieT % 5 == 0) {
                    Lichtstraal.Pad pad = straalPad(sl);
                    Lichtstraal.toon(sl, pad, PAARS_STOF);
                    BlockPos o = oog(poort);
                    sl.sendParticles(ParticleTypes.END_ROD, o.getX() + .5, o.getY() + .5,
                            o.getZ() + .5, 6, .3, .3, .3, .02);
                }
                if (actieT <= 0) {
                    vuurStraal(sl);
                }
            }
            case REGEN -> {
                // The countdown runs first; at zero the action clears before regen deals damage.
                if (--actieT <= 0) {
                    actie = Actie.GEEN;
                    regen(sl);
                }
            }
            default -> { }
        }
    }

    /**
     * Scherfregen: de schade wordt verdeeld over de spelers in de cirkel.
     * Geeft het aantal geraakte spelers terug.
     */
    public int regen(ServerLevel sl) {
        List<ServerPlayer> in = new ArrayList<>();
        for (ServerPlayer p : strijders()) {
            // Horizontal distance within 3 of the rain spot and height within 3.
            if (p.position().multiply(1, 0, 1).distanceTo(regenPlek.multiply(1, 0, 1)) <= 3.0
                    && Math.abs(p.getY() - regenPlek.y) < 3) {
                in.add(p);
            }
        }
        for (ServerPlayer p : in) {
            // 0.60 is split among those inside: one player takes 0.60, three take 0.20 each. With
            // nobody inside the loop does not run, so there is no division by zero.
            zMechaniek(p, 0.60 / in.size(), "scherfregen");
        }
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.TINTED_GLASS.defaultBlockState()),
                regenPlek.x, regenPlek.y + 3, regenPlek.z, 120, 2, 2, 2, .1);
        sl.playSound(null, BlockPos.containing(regenPlek), SoundEvents.GLASS_BREAK,
                SoundSource.HOSTILE, 2f, .6f);
        return in.size();
    }

    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // The geplofd check makes the split cleanup, message and restore run only on the first
        // defeat call.
        boolean was = geplofd();
        if (!was && level() instanceof ServerLevel sl) {
            eindeSplit(sl, false);
        }
        super.verslagen(laatste);
        if (!was && level() instanceof ServerLevel sl) {
            zeg("vadsrijk.z2bazen.sz.verslagen", ChatFormatting.LIGHT_PURPLE);
            // Hal na 10 seconden herstellen
            BazenRegistry.later(sl.getServer(), 200, () -> herstel(sl));
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Only a discard before defeat cleans up: images are removed and the hall restored.
        if (reason == RemovalReason.DISCARDED && level() instanceof ServerLevel sl && !geplofd()) {
            for (Spiegelbeeld b : beelden(sl)) {
                b.discard();
            }
            herstel(sl); // anders blijft de hal stuk
        }
        super.remove(reason);
    }

    /** Alle beelden in de buurt die aan deze baas vastzitten. */
    public List<Spiegelbeeld> alleBeelden(ServerLevel sl) {
        // Searches a box of about 30 blocks around the centre for images linked to this boss,
        // including ones no longer in the UUID list.
        return sl.getEntitiesOfClass(Spiegelbeeld.class,
                new AABB(BlockPos.containing(zMidden())).inflate(30),
                b -> b.vrouwe() == this);
    }
}
