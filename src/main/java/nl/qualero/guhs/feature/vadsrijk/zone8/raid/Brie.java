/*
 * Runs the raid's final boss as a bluffing duel. When a cooldown runs out, vecht picks one of six
 * moves and kondigAan records where each fighter stands. aanTick then counts up to a scaled delay
 * and either carries the move out (echt) or resolves it as a bluff (blufAf). A bluff is seen
 * through when at least half the fighters stayed within BLIJF of their recorded spot, or when the
 * move is surrender. A seen-through bluff costs a medal and opens a window of extra damage. Medals
 * live in synced entity data and lower both incoming damage and the phase floor, and phase 3
 * switches to the four-sided fair attack only.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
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

import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;

/**
 * Eindbaas van de raid. Kondigt zetten aan die echt of bluf zijn; blijft minstens de helft
 * van de strijders bij een bluf staan, dan is hij doorzien en verliest hij een medaille.
 */
public class Brie extends Z8RaidBaas {

    /**
     * Synced so clients can show the mask; it is defined as true and cleared by zetMasker.
     */
    private static final EntityDataAccessor<Boolean> MASKER = SynchedEntityData.defineId(Brie.class, EntityDataSerializers.BOOLEAN);
    /**
     * Defined as 6, but schaal overwrites it with maxMedailles on the first scaling, and
     * zetMedailles keeps it in range.
     */
    private static final EntityDataAccessor<Integer> MEDAILLES = SynchedEntityData.defineId(Brie.class, EntityDataSerializers.INT);

    /** Maximale afstand tot je plek bij de aankondiging om als blijver te tellen. */
    static final double BLIJF = 3.0;
    static final double TROTS = 0.07;
    /** Duur van een aankondiging in ticks, voor schaling. */
    static final int AANKONDIGING = 52;

    /**
     * DRAAK always resolves as a bluff, and vecht only picks OVERGAVE from phase 2 on.
     */
    public enum Zet { KANONNEN, DRAAK, VLOER, ONZICHTBAAR, WAPEN, OVERGAVE;
        /**
         * Builds the suffix of the translation keys, so KANONNEN gives "kanonnen" in
         * "vadsrijk.z8raid.brie.kondig.kanonnen".
         */
        String id() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * Ticks left until the next pick in vecht; it only counts down while the boss is free to act.
     */
    private int zetCd = 60;
    /**
     * -1 means no announcement is running; otherwise it counts ticks from 0, set in kondigAan.
     */
    private int aanT = -1;
    /**
     * Set to 100 on a seen-through bluff and counted down in vecht; while it is positive,
     * schadeFactor applies 1.5.
     */
    private int lek; // ticks waarin hij extra schade neemt
    /**
     * Believed bluffs in a row; reset when a bluff is seen through, and it costs a medal on
     * reaching 3.
     */
    private int opRij;
    /**
     * Move of the running announcement; null when none is running.
     */
    @Nullable private Zet zet;
    private boolean bluf;
    /**
     * Makes schaal fill the medals only on its first call.
     */
    private boolean klaargezet;
    /**
     * Fighter positions at announcement time keyed by UUID; a fighter who joins later has no entry
     * and never counts as staying.
     */
    private final Map<UUID, Vec3> plekken = new HashMap<>();
    /**
     * Last announced move, which the pick loop in vecht excludes.
     */
    private Zet vorige = Zet.OVERGAVE;
    /**
     * Rolled 0 to 3 on every announcement; only vloer reads it, to pick the axis.
     */
    private int vloerAs;
    /** Test: dwingt bluf of echte zet af. */
    @Nullable public Boolean testBluf;
    /**
     * Counters for announcements, seen-through bluffs, believed bluffs, real moves and fair
     * attacks; they are incremented here but not read.
     */
    public int aankondigingen, doorzien, geloofd, echteZetten, eerlijk;

    public Brie(EntityType<? extends Monster> type, Level level) { super(type, level); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(MASKER, true);
        b.define(MEDAILLES, 6);
    }

    public boolean masker() { return entityData.get(MASKER); }
    /** Medailles: elke medaille verlaagt de schade die hij neemt. */
    public int medailles() { return entityData.get(MEDAILLES); }
    public int maxMedailles() { return Z8Schaal.medailles(n()); }
    /**
     * Clamps to 0..maxMedailles, so with a maximum of 6, 7 becomes 6 and -1 becomes 0.
     */
    void zetMedailles(int m) { entityData.set(MEDAILLES, Math.max(0, Math.min(maxMedailles(), m))); }

    @Override public String baasId() { return "brie"; }
    @Override public int halte() { return 6; }
    @Override protected boolean raidEindbaas() { return true; }
    @Override protected double basisHp() { return 52000; }
    @Override protected double basisKlap() { return 275; }
    @Override protected double[] fases() { return new double[]{0.66, 0.33}; }
    @Override protected int enrageTicks() { return (int) (12000 * Z8Schaal.enrageFactor(n())); }
    @Override protected String[] actieAnimaties() {
        return new String[]{"roep", "friemel", "staart", "stil", "sla", "zwaai", "zwel", "leeg", "pop", "opgeven"};
    }

    @Override
    protected double schadeFactor(@Nullable LivingEntity bron) {
        // Example: with lek active and 3 medals the result is 1.5 × 0.79 = 1.185; with 9 medals 1
        // − 0.63 is floored to 0.4, giving 0.6.
        double f = lek > 0 ? 1.5 : 1.0;
        return f * Math.max(0.4, 1.0 - 0.07 * medailles());
    }

    @Override
    protected double vadsVloer() {
        // In phase 1 the floor is 0.665 while more than half the medals remain: with a maximum of
        // 6, 4 medals gives 8 > 6, but 3 gives 6 > 6, false, so 0.335. Both values sit just above
        // the 0.66 and 0.33 entries of fases.
        if (fase() == 1) return medailles() * 2 > maxMedailles() ? 0.665 : 0.335;
        return fase() == 2 && medailles() > 0 ? 0.335 : 0.0;
    }

    @Override protected String immuunKey() { return "vadsrijk.z8raid.brie.trots"; }

    @Override
    public void schaal(int spelers) {
        // Read before super.schaal, because klaargezet is only set afterwards.
        boolean eerst = !klaargezet;
        super.schaal(spelers);
        if (eerst) { klaargezet = true; zetMedailles(maxMedailles()); } // eerste keer: medailles vol
    }

    @Override
    protected void opFase(int fase) {
        if (fase == 2) {
            // Phase 2 only drops the mask; medals and any running announcement stay.
            zetMasker(false);
            kaartAlle("vadsrijk.z8raid.brie.fase2", 0xA040FF);
            zegGroep("vadsrijk.z8raid.brie.zeg.fase2");
        } else if (fase == 3) {
            zetMasker(false);
            // Phase 3 strips all medals, which also brings vadsVloer to 0 and hides the HUD bar.
            zetMedailles(0);
            kaartAlle("vadsrijk.z8raid.brie.fase3", 0xFFD62A);
            zegGroep("vadsrijk.z8raid.brie.zeg.fase3");
            anim("leeg");
            aanT = -1; // een lopende aankondiging vervalt
            // Cleared as well, so zet() reports nothing after the cancelled announcement.
            zet = null;
            zetCd = 40;
        }
    }

    void zetMasker(boolean op) {
        // The pop effects play only when the mask is on and the level is a server level, so
        // repeated calls with false do nothing; putting it back on sets the flag without effects.
        if (!op && masker() && level() instanceof ServerLevel sl) {
            entityData.set(MASKER, false);
            anim("pop");
            Vec3 v = position().add(0, getBbHeight(), 0);
            sl.sendParticles(ParticleTypes.POOF, v.x, v.y, v.z, 20, 0.4, 0.4, 0.4, 0.1);
            sl.playSound(null, blockPosition(), SoundEvents.CHICKEN_EGG, SoundSource.HOSTILE, 2f, 0.7f);
            zegGroep("vadsrijk.z8raid.brie.zeg.pop");
        } else if (op) entityData.set(MASKER, true);
    }

    public boolean kondigtAan() { return aanT >= 0; }
    @Nullable public Zet zet() { return zet; }
    /** Of de lopende aankondiging een bluf is. */
    public boolean bluft() { return aanT >= 0 && bluf; }

    public void kondigAan(ServerLevel sl, Zet z, boolean b) {
        aankondigingen++;
        zet = z;
        // A caller cannot make DRAAK real, whatever b is.
        bluf = b || z == Zet.DRAAK; // draak is altijd bluf
        aanT = 0;
        vorige = z;
        // Rolled even when the move is not VLOER.
        vloerAs = getRandom().nextInt(4);
        plekken.clear();
        // Snapshot that blufAf later compares against to find who stayed.
        for (ServerPlayer p : strijders()) plekken.put(p.getUUID(), p.position());
        getNavigation().stop();
        anim("roep");
        zegGroep("vadsrijk.z8raid.brie.kondig." + z.id());
        zeg("vadsrijk.z8raid.brie.zet." + z.id(), ChatFormatting.GOLD);
        sl.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.HOSTILE, 1.5f, 0.8f);
    }

    /** Telt de aankondiging af, toont hints en voert daarna de bluf of de echte zet uit. */
    private void aanTick(ServerLevel sl, List<ServerPlayer> l) {
        if (aanT < 0) return;
        aanT++;
        getNavigation().stop();
        // Faces the first fighter in the list passed in.
        if (!l.isEmpty()) getLookControl().setLookAt(l.get(0), 20f, 20f);
        // The first hint comes at tick 12, then every 12 ticks. A phase-1 bluff shows wax in front
        // at head height, a later bluff shows cherry leaves behind him, and a real move shows only
        // a still animation.
        if (aanT >= 8 && aanT % 12 == 0) { // hints die verraden of het een bluf is
            if (bluf && fase() == 1) {
                anim("friemel");
                Vec3 v = position().add(getLookAngle().multiply(0.7, 0, 0.7).normalize().scale(0.9)).add(0, 2.1, 0);
                sl.sendParticles(ParticleTypes.WAX_ON, v.x, v.y, v.z, 5, 0.2, 0.2, 0.2, 0);
                sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 0.5f, 1.6f);
            } else if (bluf) {
                anim("staart");
                Vec3 v = position().subtract(getLookAngle().multiply(1, 0, 1).normalize().scale(1.1)).add(0, 1.2, 0);
                sl.sendParticles(ParticleTypes.CHERRY_LEAVES, v.x, v.y, v.z, 4, 0.2, 0.2, 0.2, 0);
            } else anim("stil");
        }
        // Move and bluff flag go into locals and the state is reset first, so kondigtAan() is
        // already false while the move runs.
        if (aanT >= tg(AANKONDIGING)) {
            Zet z = zet;
            boolean b = bluf;
            aanT = -1;
            zet = null;
            if (b) blufAf(sl, z);
            else echt(sl, z);
        }
    }

    // ==== AFHANDELING
    void blufAf(ServerLevel sl, Zet z) {
        // The small sketch of the move plays for every bluff.
        klein(sl, z);
        if (z == Zet.OVERGAVE) {
            // Only surrender does something on a bluff: each player returned by mechRond around
            // the boss is pushed away from him.
            for (ServerPlayer p : mechRond(position(), 5.5, 0.24, "overgave")) duw(p, position(), 1.0);
            anim("sla");
        }
        List<ServerPlayer> l = strijders();
        int stil = 0;
        for (ServerPlayer p : l) {
            Vec3 v = plekken.get(p.getUUID());
            // Only horizontal distance counts: moving 2 blocks on x and 2 on z gives 2.83, which
            // is within 3 and still counts as staying.
            if (v != null && v.subtract(p.position()).multiply(1, 0, 1).length() <= BLIJF) stil++;
        }
        // With no fighters left, medals and counters stay unchanged.
        if (l.isEmpty()) return;
        // Example: with 5 fighters and 2 staying, 4 < 5, so the bluff was believed; with 3
        // staying, 6 < 5 fails. A tie, 2 of 4, counts as seen through.
        if (z != Zet.OVERGAVE && stil * 2 < l.size()) {
            // minder dan de helft bleef staan: de bluf werd geloofd
            geloofd++;
            anim("zwel");
            if (++opRij >= 3) { // na drie keer op rij verliest hij juist een medaille
                opRij = 0; zetMedailles(medailles() - 1);
                zeg("vadsrijk.z8raid.brie.springt", ChatFormatting.GOLD);
            } else { zetMedailles(medailles() + 1); zeg("vadsrijk.z8raid.brie.geloofd", ChatFormatting.RED); }
            zegGroep("vadsrijk.z8raid.brie.zeg.geloofd");
            sl.playSound(null, blockPosition(), SoundEvents.PUFFER_FISH_BLOW_UP, SoundSource.HOSTILE, 2f, 0.9f);
        } else {
            // doorzien: medaille kwijt, tijdelijk kwetsbaar en verdoofd
            doorzien++;
            opRij = 0;
            zetMedailles(medailles() - 1);
            // 100 ticks of 1.5× damage, plus a 40-tick stun on the next line.
            lek = 100;
            anim("leeg");
            Statussen.geef(this, Status.VERDOOFD, 40, 1.0, null);
            kaartAlle("vadsrijk.z8raid.brie.doorzien", 0xFFD62A);
            zegGroep("vadsrijk.z8raid.brie.zeg.doorzien." + getRandom().nextInt(4));
            Vfx.deeltjes(sl, Deeltje.ROOK, position().add(0, 2, 0), 20, 0xFFFFFF, 0.8, 0.1);
            sl.playSound(null, blockPosition(), SoundEvents.PUFFER_FISH_BLOW_OUT, SoundSource.HOSTILE, 2f, 0.8f);
            if (doorzien == 1) later(30, () -> zetMasker(false)); // eerste keer doorzien: masker af
        }
    }

    private void klein(ServerLevel sl, Zet z) {
        // Point 2 blocks ahead at height 1, with the look vector flattened so pitch does not tilt
        // it.
        Vec3 v = position().add(getLookAngle().multiply(1, 0, 1).normalize().scale(2.0)).add(0, 1, 0);
        switch (z) {
            case KANONNEN -> sl.sendParticles(ParticleTypes.ITEM_SLIME, v.x, v.y, v.z, 3, 0.1, 0.1, 0.1, 0.05);
            case DRAAK -> sl.sendParticles(ParticleTypes.END_ROD, v.x, v.y, v.z, 12, 0.3, 0.6, 0.3, 0.02);
            case VLOER -> sl.sendParticles(ParticleTypes.POOF, v.x, v.y - 0.9, v.z, 6, 0.4, 0.05, 0.4, 0.01);
            default -> sl.sendParticles(ParticleTypes.WHITE_ASH, v.x, v.y, v.z, 12, 0.3, 0.3, 0.3, 0.01);
        }
        if (z != Zet.OVERGAVE) zeg("vadsrijk.z8raid.brie.klein." + z.id(), ChatFormatting.GRAY);
    }

    // ==== DE ECHTE ZETTEN
    void echt(ServerLevel sl, Zet z) {
        // Counted even when there are no fighters and nothing happens.
        echteZetten++;
        List<ServerPlayer> l = strijders();
        if (l.isEmpty()) return;
        switch (z) {
            case KANONNEN -> {
                // The first l.size() impacts land at the fighters' feet and the rest scatter
                // around the centre with Gaussian spread 8, each 5 ticks after the last. For
                // example, 2 fighters with m() = 1 give 4 impacts at ticks 0, 5, 10 and 15.
                int n = 3 + m();
                for (int i = 0; i < n; i++) {
                    // eerst één inslag per speler, de rest willekeurig rond het midden
                    Vec3 v = i < l.size() ? voetVan(l.get(i))
                            : voetVan(zMidden().add(getRandom().nextGaussian() * 8, 0, getRandom().nextGaussian() * 8));
                    later(i * 5, () -> inslag(v, 3.6, 30, 0.24, "kaaskanon", null, ParticleTypes.EXPLOSION));
                }
                anim("sla");
                rustT = 50;
            }
            case VLOER -> vloer(sl);
            case ONZICHTBAAR -> {
                ServerPlayer p = l.get(getRandom().nextInt(l.size()));
                rook(sl, position(), 2);
                // Target 2.2 blocks behind the fighter's horizontal view, fixed now, so the
                // fighter can still move away during the 14-tick delay.
                Vec3 achter = voetVan(p.position().subtract(p.getLookAngle().multiply(1, 0, 1).normalize().scale(2.2)));
                later(14, () -> {
                    snapTo(achter.x, zMidden().y, achter.z, getYRot(), 0);
                    rook(sl, position(), 2);
                    inslag(position(), 3.8, 22, 0.24, "verrassing", null, ParticleTypes.SWEEP_ATTACK);
                    anim("sla");
                });
                rustT = 50;
            }
            case WAPEN -> zwaai(sl);
            // Covers DRAAK and OVERGAVE, which have no real effect and only set a short rest.
            default -> rustT = 20;
        }
    }

    /** Vloertrap: vier stroken langs een willekeurige as; wie daarna aan de kant van die as staat, wordt weggegooid. */
    void vloer(ServerLevel sl) {
        Vec3 m = zMidden();
        int as = vloerAs;
        // Axis 0 points to +x, 1 to −x, 2 to +z and 3 to −z.
        double dx = as == 0 ? 1 : as == 1 ? -1 : 0, dz = as == 2 ? 1 : as == 3 ? -1 : 0; // richting van de as
        int w = tg(44);
        for (int i = 0; i < 4; i++) {
            // Strips sit at 2.2, 6.4, 10.6 and 14.8 blocks along the axis. Each is 4.2 wide and
            // runs 17 blocks either side across it, covering about 0.1 to 16.9.
            double d = 2.2 + i * 4.2;
            Vec3 a = m.add(dx * d - dz * 17, 0, dz * d - dx * 17);
            Vec3 b = m.add(dx * d + dz * 17, 0, dz * d + dx * 17);
            Telegraaf.lijn(sl, a, b, 4.2, w, 0xFF2A2A);
        }
        sl.playSound(null, blockPosition(), SoundEvents.WOODEN_TRAPDOOR_OPEN, SoundSource.HOSTILE, 2f, 0.6f);
        later(w, () -> {
            for (ServerPlayer p : strijders()) {
                // Projection onto the axis: anyone more than 0.3 blocks onto the axis side is hit
                // and thrown back across the centre with an upward push.
                double s = (p.getX() - m.x) * dx + (p.getZ() - m.z) * dz; // afstand langs de as
                if (s > 0.3) {
                    mech(p, 0.32, "vloer");
                    p.setDeltaMovement(-dx * 1.1, 0.75, -dz * 1.1);
                    // Marks the player so the new velocity reaches the client.
                    p.hurtMarked = true;
                }
            }
            Vfx.schud(sl, m, 24, 0.6f, 12);
            sl.playSound(null, blockPosition(), SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.HOSTILE, 2f, 0.5f);
        });
        // Rest covers the warning plus 30 ticks.
        rustT = w + 30;
    }

    /** Vaandelzwaai: een lijn draait één keer rond de baas. */
    void zwaai(ServerLevel sl) {
        // Centre at the boss's position but at arena height.
        Vec3 m = new Vec3(getX(), zMidden().y, getZ());
        // echt returns on an empty list before calling this, so the first fighter exists.
        ServerPlayer d = strijders().get(0);
        // The sweep starts at a fixed angle offset from the bearing to that fighter.
        double start = Math.atan2(d.getZ() - m.z, d.getX() - m.x) + 1.8849555921538759;
        double om = getRandom().nextBoolean() ? 1 : -1;
        // A full turn takes 56 ticks after the warning, in a direction chosen at random.
        int w = tg(30), duur = 56;
        Telegraaf.lijn(sl, m, m.add(Math.cos(start) * 16, 0, Math.sin(start) * 16), 2.4, w, 0xFF2A2A);
        anim("zwaai");
        Set<UUID> geraakt = new HashSet<>();
        taak(t -> {
            if (t < w) return false;
            // Example: 28 ticks after the warning, a = start ± π, which is half a turn.
            double a = start + om * (t - w) / (double) duur * Math.PI * 2;
            Vec3 b = m.add(Math.cos(a) * 16, 0, Math.sin(a) * 16);
            // The beam is drawn every other tick.
            if ((t - w) % 2 == 0) Vfx.straal(sl, m.add(0, 1.2, 0), b.add(0, 1.2, 0), 0.8, 0xF6F2E6, 3);
            for (ServerPlayer p : strijders()) {
                // Each fighter is hit at most once per sweep.
                if (geraakt.contains(p.getUUID())) continue;
                // alleen buiten 2.2 blokken van het midden
                if (p.position().subtract(m).multiply(1, 0, 1).length() > 2.2 && inStrook(p.position(), m, b, 1.3)) {
                    geraakt.add(p.getUUID());
                    mech(p, 0.22, "vaandel");
                    duw(p, m, 1.0);
                }
            }
            // The task ends once a full turn has passed.
            return t - w >= duur;
        });
        rustT = w + duur + 20;
    }

    /** Eerlijke aanval vanaf een van vier kanten: sprong naar de rand, telegraaf, dan een sprong door het veld. */
    public void eerlijk(ServerLevel sl, int kant) {
        eerlijk++;
        zegGroep("vadsrijk.z8raid.brie.eerlijk." + kant);
        zeg("vadsrijk.z8raid.brie.kant." + kant, ChatFormatting.GOLD);
        Vec3 m = zMidden();
        // Side 0 starts at −z, side 1 at +z, side 2 at −x and side 3 at +x. He leaps to 15 blocks
        // out, then across to 4 blocks past the centre.
        double dx = kant == 2 ? -1 : kant == 3 ? 1 : 0, dz = kant == 0 ? -1 : kant == 1 ? 1 : 0;
        Vec3 van = m.add(dx * 15, 0, dz * 15), naar = m.subtract(dx * 4, 0, dz * 4);
        int w = tg(46);
        zSpring(van, 16, 3);
        later(6, () -> {
            for (int i = -1; i <= 1; i++) {
                // Three parallel 7-wide lines offset −7, 0 and +7 cover 21 blocks, matching opzij
                // < 10.5. They last w − 6 ticks because they start 6 ticks late.
                Vec3 o = new Vec3(dz * i * 7, 0, dx * i * 7);
                Telegraaf.lijn(sl, van.add(o), naar.add(o), 7, w - 6, 0xFF2A2A);
            }
        });
        later(w, () -> {
            anim("sla");
            zSpring(naar, 12, 1.2);
            for (ServerPlayer p : strijders()) {
                Vec3 r = p.position().subtract(m);
                // Example for side 0: a player 6 blocks toward +z gives langs = −6 and is safe;
                // one 10 blocks toward −z gives 10 and is hit if within 10.5 sideways.
                double langs = r.x * dx + r.z * dz, opzij = Math.abs(r.x * dz + r.z * dx);
                if (langs > -4.5 && opzij < 10.5) {
                    mech(p, 0.26, "eerlijk");
                    p.setDeltaMovement(-dx * 0.9, 0.5, -dz * 0.9);
                    p.hurtMarked = true;
                }
            }
            Vfx.golf(sl, naar, 8, 0xFFF0C0, 10);
        });
        rustT = w + 40;
    }

    // ==== BRAIN
    @Override protected boolean bezig() { return super.bezig() || aanT >= 0; }
    /**
     * Picking attacks happens in vecht; this only sets a short rest.
     */
    @Override protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) { rustT = 12; }

    @Override
    protected void bijt(ServerLevel sl, ServerPlayer d) {
        anim("sla");
        zRaak(d, 1.0, "kaasmes");
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        if (lek > 0) {
            lek--;
            if (tickCount % 4 == 0) sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 2, getZ(), 1, 0.2, 0.2, 0.2, 0.08);
        }
        // Runs before the early return, so a running announcement finishes even with no fighters.
        aanTick(sl, l);
        if (inIntro() || l.isEmpty() || aanT >= 0 || zInSprong()) return;
        // Only counts down when none of the conditions above hold.
        if (--zetCd > 0) return;
        if (fase() >= 3) { // fase 3: alleen nog eerlijke aanvallen
            zetCd = 120;
            eerlijk(sl, getRandom().nextInt(4));
            return;
        }
        zetCd = fase() == 2 ? 160 : 180;
        Zet z;
        do { z = Zet.values()[getRandom().nextInt(Zet.values().length)]; }
        while (z == vorige || (z == Zet.OVERGAVE && fase() < 2)); // nooit twee keer dezelfde, overgave pas vanaf fase 2
        // testBluf overrides everything; otherwise DRAAK and OVERGAVE always bluff and other moves
        // bluff with 58 in 100 chance.
        boolean b = testBluf != null ? testBluf : z == Zet.OVERGAVE || z == Zet.DRAAK
                || getRandom().nextInt(100) < 58;
        kondigAan(sl, z, b);
    }

    @Override
    public List<Object[]> hudExtra() {
        return fase() >= 3 ? List.of()
                : List.of(new Object[][]{{"vadsrijk.z8raid.hud.medailles", (float) (medailles() / (double) Math.max(1, maxMedailles())), false}});
    }

    @Override protected void signatuur() { zegGroep("vadsrijk.z8raid.brie.zeg.start"); anim("friemel"); }

    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // Taken before super.verslagen, so the closing lines play only on the call that actually
        // finishes him.
        boolean was = geplofd();
        if (!was) { zetMasker(false); aanT = -1; anim("opgeven"); zegGroep("vadsrijk.z8raid.brie.zeg.einde1"); }
        super.verslagen(laatste);
        if (!was && geplofd()) zegGroep("vadsrijk.z8raid.brie.zeg.einde2");
    }

}
