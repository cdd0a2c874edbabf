/*
 * Runs a floating boss fight around the zone centre on the server. After the base tick, each
 * server tick counts down the consoled timer, makes sure the four note targets exist, and then
 * advances the lullaby, the reversal, the humming and the vines, in that order. kiesAanval picks
 * at most one new attack per call, in fixed priority order, from cooldowns that vecht counts down;
 * vecht also steers the boss along a circle. The lullaby state (reeks, reeksStap, toonT, invoerT)
 * is shared by wiegelied, wiegeliedTik and doelGebruikt. The nacht flag pairs each keerOm(true)
 * with one keerOm(false): at the end of the reversal, at the plof, or on removal.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.droom;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas.Z5Baas;

/**
 * De Grauwe Droom: zwevende baas van de droomzone. Hij speelt een wiegelied
 * op vier noten dat spelers moeten naspelen, laat grauwe ranken groeien,
 * keert dag en nacht om en moet in fase 3 eerst uitgeneuried worden.
 */
public class GrauweDroom extends Z5Baas {

    /**
     * Notes are indexed 0..NOTEN-1 into NOOT_KLEUR and NOOT_TOON, so all three must stay the same
     * length; nootPlek spaces notes PI/2 apart, and neurieTik and wolkjes also use a literal 4.
     */
    public static final int NOTEN = 4;
    /** Afstand van het midden tot elke noot. */
    public static final int NOOT_AFSTAND = 13;
    /** Kleur per noot. */
    public static final int[] NOOT_KLEUR = {0xFF8AD0, 0xFFD62A, 0x8AD0FF, 0xC090FF};
    /** Toonhoogte per noot. */
    public static final float[] NOOT_TOON = {0.70f, 0.84f, 1.00f, 1.19f};

    /**
     * vecht writes the orbit radius 9 directly, so changing this constant on its own does not move
     * the orbit.
     */
    public static final int ZWEM_STRAAL = 9;
    /** Neurie die nodig is om het neuriën af te ronden. */
    public static final int NEURIE_NODIG = 300;
    /** Straal van de neuriecirkel rond het midden. */
    public static final int NEURIE_STRAAL = 4;
    /** Duur van de omkeer in ticks. */
    public static final int OMKEER_DUUR = 400;

    /**
     * Synced so clients see the colour stage; neurieKlaar sets LILA, opPlof sets ROZE_DROOM, and
     * vecht reads it to pick the trail colour and to growl only while GRAUW.
     */
    private static final EntityDataAccessor<Integer> KLEUR =
            SynchedEntityData.defineId(GrauweDroom.class, EntityDataSerializers.INT);
    /** Kleurstand: grauw, lila na het neuriën, roze na de plof. */
    public static final int GRAUW = 0, LILA = 1, ROZE_DROOM = 2;

    /** Melodie die tijdens de plof gespeeld wordt (indexen in NOOT_TOON). */
    static final int[] MELODIE = {2, 1, 0, 1, 2, 2, 2, 1, 1, 1, 2, 3, 3, 2, 1, 0, 1, 2, 2, 1, 1, 2, 1, 0};

    /**
     * Note UUIDs in note order, so list index i is note number i, as noot(i) relies on.
     */
    private final List<UUID> noten = new ArrayList<>();
    /**
     * Vine UUIDs; dead or removed vines stay in here until the next ranken call prunes them.
     */
    private final List<UUID> ranken = new ArrayList<>();

    /**
     * Orbit angle in radians, grown by vecht each call: at 0.010 one full circle takes about 628
     * calls.
     */
    private double hoek;
    /**
     * Cooldowns counted down once per vecht call; the start values delay each first attack. wiegCd
     * and omkeerCd only count from phase 2 on.
     */
    private int golfCd = 120;
    private int wolkCd = 220;
    private int rankCd = 300;
    private int wiegCd = 140;
    private int omkeerCd = 900;

    @Nullable
    private int[] reeks;
    /**
     * Number of sequence notes replayed correctly so far; a wrong note sets it back to 0.
     */
    private int reeksStap;
    /**
     * Ticks since the lullaby started playing; a note sounds every 16 ticks.
     */
    private int toonT;
    /** Ticks om de noten na te spelen; -1 zolang het wiegelied nog klinkt. */
    private int invoerT = -1;

    /**
     * Remaining reversal ticks; 0 or less means no reversal is running.
     */
    private int omkeerT;
    /**
     * True between keerOm(true) and the matching keerOm(false), so the world is flipped back
     * exactly once.
     */
    private boolean nacht;

    /**
     * Humming gathered in phase 3: one point per player in the circle per tick, at most 4 per
     * tick.
     */
    private int neurie;
    private boolean neurieKlaar;

    /**
     * Remaining ticks of the consoled state, during which schadeFactor is multiplied by 1.5.
     */
    private int getroostT;

    /** Voortgang van de melodie tijdens de plof. */
    private int melodieT;

    /**
     * Fight counters, only incremented in this class and public for outside reading.
     */
    public int wiegeliedGoed, wiegeliedMis, rankenGeknipt, omkeringen, nachtmerries;

    public GrauweDroom(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // tick sets this again every tick as well.
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // Every boss starts in the GRAUW stage.
        b.define(KLEUR, GRAUW);
    }

    public int kleur() {
        return entityData.get(KLEUR);
    }

    @Override
    public String baasId() {
        return "grauwe_droom";
    }

    @Override
    public String titelKey() {
        return "vadsrijk.z5droom.baas.grauwe_droom";
    }

    @Override
    protected String[] actieAnimaties() {
        return new String[]{"zing", "zwiep", "schrik", "blij"};
    }

    @Override
    protected double hp(int level) {
        // At level 10: 17000 + 5600 = 22600.
        return 17000 + 560 * level;
    }

    @Override
    protected double klap(int level) {
        // At level 10: 24 + 26 = 50.
        return 24 + 2.6 * level;
    }

    @Override
    public Element standaardElement() {
        return Element.WATER;
    }

    @Override
    protected double[] fases() {
        return new double[]{0.65, 0.30};
    }

    @Override
    public int losseStraal() {
        return 26;
    }

    @Override
    public Identifier muziek() {
        return Guhs.id(GeluidPlan.baasId("grauwe_droom"));
    }

    @Override
    public boolean shouldBeSaved() {
        // The boss is not saved with the world; notes, vines and the night flag exist only in
        // these fields.
        return false;
    }

    @Override
    protected double jaagSnelheid() {
        // Zero chase speed; vecht places the boss with setPos instead.
        return 0; // hij zweeft — hij jáágt niet
    }

    @Override
    protected double bereik() {
        return 64;
    }

    @Override
    protected void bijt(ServerLevel sl, ServerPlayer d) {
        // zweeft: hij kan alleen zijn staart zwiepen
        if (d.distanceTo(this) < getBbWidth() / 2 + 2.5) {
            speel("zwiep");
            raak(d, 0.8, "staartzwiep");
        }
    }

    public int rankenLevend() {
        // UUID lookups only work on the server level, so clients count 0.
        if (!(level() instanceof ServerLevel sl)) return 0;
        int n = 0;
        for (UUID u : ranken)
            if (sl.getEntity(u) instanceof Z3Doel d && !d.isRemoved() && d.raakbaar()) n++;
        return n;
    }

    @Override
    protected double schadeFactor(@Nullable LivingEntity bron) {
        // elke levende rank verlaagt de schade met 15%, tot minimaal 55%
        double f = Math.max(0.55, 1.0 - 0.15 * rankenLevend());
        // The factors stack: 3 vines, consoled and hummed give 0.55 × 1.5 × 1.25 ≈ 1.03.
        if (getroostT > 0) f *= 1.5; // getroost neemt hij meer schade
        if (neurieKlaar) f *= 1.25; // na het neuriën ook
        return f;
    }

    @Override
    protected double vadsVloer() {
        // in fase 3 zakt hij zonder neuriën niet onder 30%
        return fase() >= 3 && !neurieKlaar ? 0.30 : 0.0;
    }

    @Override
    protected String immuunKey() {
        return "vadsrijk.z5droom.neurie_eerst";
    }

    public boolean getroost() {
        return getroostT > 0;
    }

    public boolean neurieKlaar() {
        return neurieKlaar;
    }

    public int neurie() {
        return neurie;
    }

    public boolean nacht() {
        return nacht;
    }

    @Nullable
    public int[] reeks() {
        return reeks;
    }

    /** Of spelers nu de noten van het wiegelied moeten naspelen. */
    public boolean wachtOpNoten() {
        // Input is open only after playback ends (invoerT no longer -1) and before the window runs
        // out.
        return reeks != null && invoerT > 0;
    }

    @Override
    protected void opFase(int fase) {
        // Phase 3 gets its own card colour; phase 2 uses the other one.
        kaart("vadsrijk.z5droom.fase" + fase, fase == 3 ? 0xFFD62A : 0xA040FF);
        if (!(level() instanceof ServerLevel sl)) return;
        if (fase == 2) {
            praat("praat.fase2");
            // Entering phase 2 starts a reversal at once, and omkeer also sets omkeerCd to 1200.
            // wiegCd = 160 delays the first lullaby by 160 vecht calls.
            omkeer(sl);
            wiegCd = 160;
        }
        if (fase == 3) {
            praat("praat.fase3");
            neurie = 0; // alles van vóór fase 3 telt niet mee
        }
    }

    @Override
    public void praat(String key, Object... args) {
        // Every speech key is prefixed with the zone namespace.
        spreek("vadsrijk.z5droom." + key, args);
    }

    // --- de noten ---

    public Vec3 nootPlek(int i) {
        // Notes sit 13 from the centre at angles PI/4 + i·PI/2: 45°, 135°, 225° and 315° for i =
        // 0..3.
        return ring(zMidden(), NOOT_AFSTAND, Math.PI / 4 + i * Math.PI / 2);
    }

    @Nullable
    public Z3Doel noot(int i) {
        // Gives null off the server, for an index past the list, or when the entity is gone or
        // removed.
        return level() instanceof ServerLevel sl && i < noten.size()
                && sl.getEntity(noten.get(i)) instanceof Z3Doel d && !d.isRemoved() ? d : null;
    }

    private void notenKlaar(ServerLevel sl) {
        // Only the list size and notes 0 and NOTEN-1 are checked; if these pass, nothing is
        // rebuilt.
        if (noten.size() == NOTEN && noot(0) != null && noot(NOTEN - 1) != null) return;
        // Otherwise every old note is discarded and the whole set is respawned, which keeps list
        // order equal to note number.
        for (UUID u : noten) if (sl.getEntity(u) != null) sl.getEntity(u).discard();
        noten.clear();
        for (int i = 0; i < NOTEN; i++) {
            Z3Doel d = Z5DroomRegistry.WIEGNOOT.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
            // If creation fails, the list stays short, so the size check fails on the next call
            // and the rebuild is retried.
            if (d == null) return;
            Vec3 v = nootPlek(i);
            d.koppel(this, i, 100, v);
            d.zetRaakbaar(false); // noten zijn niet te raken
            d.zetStand(i);
            // Yaw from atan2(-dx, dz) toward the centre turns each note to face the middle.
            d.kijk((float) Math.toDegrees(Math.atan2(-(zMidden().x - v.x), zMidden().z - v.z)));
            sl.addFreshEntity(d);
            noten.add(d.getUUID());
        }
    }

    private void nootKlinkt(ServerLevel sl, int i, boolean groot) {
        Z3Doel d = noot(i);
        // If the note entity is missing, its computed spot is used, so the sound still plays.
        Vec3 v = d != null ? d.position() : nootPlek(i);
        if (d != null) d.speel("klop");
        sl.playSound(null, v.x, v.y, v.z, SoundEvents.NOTE_BLOCK_FLUTE.value(), SoundSource.HOSTILE,
                groot ? 2.5f : 1.6f, NOOT_TOON[i]);
        sl.sendParticles(ParticleTypes.NOTE, v.x, v.y + 2.2, v.z, groot ? 6 : 3, 0.4, 0.3, 0.4, 1.0);
        sl.sendParticles(new DustParticleOptions(NOOT_KLEUR[i], 2.0f), v.x, v.y + 1.0, v.z,
                groot ? 40 : 16, 0.5, 0.9, 0.5, 0.0);
        // Only the large version also draws a telegraph circle at the note's foot.
        if (groot) Telegraaf.cirkel(sl, voetVan(v), 1.6, 14, NOOT_KLEUR[i]);
    }

    // --- Pitval A: het wiegelied ---

    public void wiegelied(ServerLevel sl) {
        notenKlaar(sl);
        // The sequence is 4 notes long in phase 2 and 5 in phase 3.
        int n = fase() >= 3 ? 5 : 4;
        reeks = new int[n];
        int vorige = -1;
        for (int i = 0; i < n; i++) { // geen zelfde noot tweemaal achter elkaar
            int x;
            // The roll repeats until it differs from the previous note, so 2,1,2,0 can occur but
            // 2,2 cannot; this needs NOTEN > 1 or the loop never ends.
            do { x = getRandom().nextInt(NOTEN); } while (x == vorige);
            reeks[i] = x;
            vorige = x;
        }
        reeksStap = 0;
        toonT = 0;
        // -1 marks the playback stage, which wiegeliedTik handles before it opens input.
        invoerT = -1;
        speel("zing");
        praat("praat.achterstevoren");
        zeg("vadsrijk.z5droom.wiegelied.luister", ChatFormatting.LIGHT_PURPLE);
        sl.playSound(null, blockPosition(), SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, SoundSource.HOSTILE, 2f, 0.5f);
    }

    private void wiegeliedTik(ServerLevel sl) {
        if (reeks == null) return;
        if (invoerT < 0) {
            // One note per 16 ticks: toonT 0, 16, 32 and 48 play the four notes of a phase-2
            // sequence.
            if (toonT % 16 == 0 && toonT / 16 < reeks.length)
                nootKlinkt(sl, reeks[toonT / 16], true);
            toonT++;
            // Input opens 8 ticks after the last note slot: 4 notes give toonT 72 and a window of
            // 20 × (6 + 8) = 280 ticks; 5 notes give 320.
            if (toonT >= reeks.length * 16 + 8) {
                invoerT = 20 * (6 + 2 * reeks.length);
                zeg("vadsrijk.z5droom.wiegelied.nu", ChatFormatting.LIGHT_PURPLE, reeks.length);
            }
            return;
        }
        invoerT--;
        // When the window reaches 0 a nightmare follows; before that, a countdown message comes
        // every 20 ticks once 100 or fewer ticks remain.
        if (invoerT <= 0) nachtmerrie(sl);
        else if (invoerT % 20 == 0 && invoerT <= 100)
            zeg("vadsrijk.z5droom.wiegelied.tijd", ChatFormatting.GOLD, invoerT / 20, reeksStap, reeks.length);
    }

    @Override
    public void doelGebruikt(Z3Doel d, ServerPlayer p) {
        if (!(level() instanceof ServerLevel sl)) return;
        // Only note targets with a valid number are handled; any other target is ignored here.
        if (d.getType() == Z5DroomRegistry.WIEGNOOT.get() && d.nummer >= 0 && d.nummer < NOTEN) {
            int i = d.nummer;
            if (!wachtOpNoten()) {
                nootKlinkt(sl, i, false); // buiten het naspelen klinkt de noot alleen
                return;
            }
            // wachtOpNoten ensures reeks is set, and getroost clears it once reeksStap reaches the
            // length, so the index stays in range.
            if (reeks[reeksStap] == i) {
                nootKlinkt(sl, i, true);
                if (++reeksStap >= reeks.length) getroost(sl);
                else zeg("vadsrijk.z5droom.wiegelied.goed", ChatFormatting.LIGHT_PURPLE, reeksStap, reeks.length);
            } else {
                // The input timer keeps running, so a mistake costs time as well as progress.
                reeksStap = 0; // helemaal opnieuw — geen halve liedjes
                sl.playSound(null, d.blockPosition(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(),
                        SoundSource.HOSTILE, 1.5f, 0.6f);
                sl.sendParticles(ParticleTypes.SMOKE, d.getX(), d.getY() + 1.6, d.getZ(), 10, 0.3, 0.3, 0.3, 0.01);
                zeg("vadsrijk.z5droom.wiegelied.vals", ChatFormatting.GOLD);
            }
        }
    }

    private void getroost(ServerLevel sl) {
        // Clearing reeks stops playback and input together; kiesAanval may start a new lullaby
        // once wiegCd runs out.
        reeks = null;
        invoerT = -1;
        wiegeliedGoed++;
        // 200 ticks of extra damage taken, and a 160-tick stun alongside.
        getroostT = 200;
        Statussen.geef(this, Status.VERDOOFD, 160, 1, null);
        speel("schrik");
        kaart("vadsrijk.z5droom.getroost", 0xFF5FC8);
        sl.sendParticles(ParticleTypes.HEART, getX(), getY() + 2.5, getZ(), 12, 1.5, 0.6, 1.5, 0.0);
        sl.sendParticles(new DustParticleOptions(0xFF5FC8, 2.2f), getX(), getY() + 1.5, getZ(), 80, 2.0, 1.0, 2.0, 0.0);
        sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 2f, 1.2f);
    }

    private void nachtmerrie(ServerLevel sl) {
        reeks = null;
        invoerT = -1;
        wiegeliedMis++;
        nachtmerries++;
        kaart("vadsrijk.z5droom.nachtmerrie", 0xA040FF);
        for (ServerPlayer p : strijders()) {
            // Every fighter is hit with factor 0.30, whether or not they took part in the replay.
            mech(p, 0.30, "nachtmerrie");
            sl.sendParticles(new DustParticleOptions(0x6A6A78, 2.4f), p.getX(), p.getY() + 1, p.getZ(), 30, 0.6, 0.8, 0.6, 0.0);
        }
        // Heals 4% of max: 904 for a 22600 maximum.
        heal(maxVads() * 0.04);
        sl.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 1f, 1.6f);
    }

    // --- Pitval B: de ranken ---

    public void ranken(ServerLevel sl, int n) {
        // Pruning here keeps the list from growing with each spawn wave.
        ranken.removeIf(u -> { // dode ranken ruimen we meteen op
            var ontvangen = sl.getEntity(u);
            return !(ontvangen instanceof Z3Doel doel) || doel.isRemoved();
        });
        for (int i = 0; i < n; i++) {
            Z3Doel d = Z5DroomRegistry.GRAUWE_RANK.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
            if (d == null) return;
            // A random spot 4 to 11 blocks from the centre at a random angle.
            Vec3 v = voetVan(ring(zMidden(), 4 + getRandom().nextDouble() * 7, getRandom().nextDouble() * Math.PI * 2));
            // Numbers 100 + i stay clear of note numbers 0..3. The third value is at least 300,
            // otherwise 1.5% of maxVadsZonderZone: 40000 gives 600.
            d.koppel(this, 100 + i, Math.max(300, maxVadsZonderZone() * 0.015), v);
            d.zetRaakbaar(true); // ranken zijn wél te raken
            sl.addFreshEntity(d);
            ranken.add(d.getUUID());
            sl.sendParticles(new DustParticleOptions(0x707080, 2f), v.x, v.y + 0.5, v.z, 30, 0.4, 0.6, 0.4, 0.0);
        }
        sl.playSound(null, blockPosition(), SoundEvents.SCULK_VEIN_PLACE, SoundSource.HOSTILE, 2f, 0.6f);
        zeg("vadsrijk.z5droom.ranken", ChatFormatting.GRAY);
    }

    private void rankenTik(ServerLevel sl, List<ServerPlayer> l) {
        // Vines grab only once every 40 ticks, and never when no fighters are listed.
        if (tickCount % 40 != 0 || l.isEmpty()) return;
        for (UUID u : ranken) {
            if (!(sl.getEntity(u) instanceof Z3Doel d) || d.isRemoved() || !d.raakbaar()) continue;
            ServerPlayer best = null;
            // 49 is 7 squared, so the nearest player closer than 7 blocks is picked.
            double bd = 49; // <7 blok
            for (ServerPlayer p : l) {
                double x = p.distanceToSqr(d);
                if (x < bd) { bd = x; best = p; }
            }
            if (best == null) continue;
            d.speel("grijp");
            mech(best, 0.04, "grauwe_rank");
            Statussen.geef(best, Status.PLAKKERIG, 40, 0.4, this);
            // lijntje van de rank naar de speler
            Vec3 a = d.position().add(0, 1.6, 0);
            Vec3 b = best.position().add(0, 1, 0);
            // Nine points, i = 0..8, run from the vine top to the player's chest, both ends
            // included.
            for (int i = 0; i <= 8; i++) {
                Vec3 q = a.lerp(b, i / 8.0);
                sl.sendParticles(new DustParticleOptions(0x6A6A78, 1.3f), q.x, q.y, q.z, 2, 0.05, 0.05, 0.05, 0);
            }
        }
    }

    @Override
    public void doelKapot(Z3Doel d, @Nullable LivingEntity bron) {
        // Only vines react; other targets breaking are ignored.
        if (!(level() instanceof ServerLevel sl) || d.getType() != Z5DroomRegistry.GRAUWE_RANK.get()) return;
        rankenGeknipt++;
        sl.sendParticles(new DustParticleOptions(0xFF5FC8, 1.8f), d.getX(), d.getY() + 1.2, d.getZ(), 40, 0.5, 0.9, 0.5, 0.0);
        sl.sendParticles(ParticleTypes.POOF, d.getX(), d.getY() + 1.2, d.getZ(), 12, 0.3, 0.6, 0.3, 0.02);
        sl.playSound(null, d.blockPosition(), SoundEvents.SHEEP_SHEAR, SoundSource.HOSTILE, 1.5f, 1.2f);
        if (bron instanceof ServerPlayer p)
            p.sendOverlayMessage(Component.translatable("vadsrijk.z5droom.geknipt").withStyle(ChatFormatting.LIGHT_PURPLE));
        // The entity is discarded, but its UUID stays in ranken until the next prune.
        d.discard();
    }

    // --- Pitval C: de omkeer ---

    public void omkeer(ServerLevel sl) {
        // A reversal lasts 400 ticks, and the 1200 cooldown is set here, so the one started on
        // entering phase 2 counts too.
        omkeerT = OMKEER_DUUR;
        omkeerCd = 1200;
        omkeringen++;
        // A repeat call while already night only restarts the timer, without a second
        // keerOm(true).
        if (!nacht) {
            nacht = true;
            Z5Droom.keerOm(sl, BlockPos.containing(zMidden()), true);
        }
        zeg("vadsrijk.z5droom.omkeer", ChatFormatting.LIGHT_PURPLE);
        sl.playSound(null, blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 2f, 0.6f);
    }

    /** De vier draaiende wolkjes waar je op moet staan om de grauwe mist te ontlopen. */
    public List<Vec3> wolkjes() {
        List<Vec3> l = new ArrayList<>();
        // The ring turns 0.008 rad per elapsed tick, about 3.2 rad over the full 400 ticks; the
        // four clouds sit 8 blocks out, 90° apart.
        double a = (OMKEER_DUUR - omkeerT) * 0.008;
        for (int i = 0; i < 4; i++) l.add(voetVan(ring(zMidden(), 8, a + i * Math.PI / 2)));
        return l;
    }

    public boolean opWolkje(ServerPlayer p) {
        for (Vec3 w : wolkjes())
            if (p.position().distanceToSqr(w.x, p.getY(), w.z) <= 3.2 * 3.2) return true;
        return false;
    }

    private void omkeerTik(ServerLevel sl, List<ServerPlayer> l) {
        // Once the timer is done, night is undone exactly once and the flag stops any repeat.
        if (omkeerT <= 0) {
            if (nacht) {
                nacht = false;
                Z5Droom.keerOm(sl, BlockPos.containing(zMidden()), false);
                zeg("vadsrijk.z5droom.omkeer_weg", ChatFormatting.LIGHT_PURPLE);
            }
            return;
        }
        omkeerT--;
        if (omkeerT % 10 == 0) {
            for (Vec3 w : wolkjes()) {
                Telegraaf.cirkel(sl, w, 3, 12, 0xFF5FC8);
                sl.sendParticles(ParticleTypes.CLOUD, w.x, w.y + 0.4, w.z, 6, 1.4, 0.1, 1.4, 0.01);
                sl.sendParticles(new DustParticleOptions(0xFFB0DA, 1.6f), w.x, w.y + 0.3, w.z, 8, 1.4, 0.1, 1.4, 0.0);
            }
            Vec3 m = zMidden();
            sl.sendParticles(new DustParticleOptions(0x5A5A66, 2f), m.x, m.y + 0.3, m.z, 40, 8.5, 0.2, 8.5, 0.0);
        }
        // omkeerT runs from 399 to 0, so 360, 320, … 0 give 10 mist checks per reversal, each
        // hitting players off the clouds with factor 0.07.
        if (omkeerT % 40 == 0) for (ServerPlayer p : l) if (!opWolkje(p)) {
            mech(p, 0.07, "grauwe_mist");
            sl.sendParticles(new DustParticleOptions(0x5A5A66, 1.6f), p.getX(), p.getY() + 0.8, p.getZ(), 12, 0.4, 0.5, 0.4, 0.0);
        }
    }

    // --- Pitval D: het neuriën ---

    private void neurieTik(ServerLevel sl, List<ServerPlayer> l) {
        // Humming only counts in phase 3 and stops once it is complete.
        if (fase() < 3 || neurieKlaar) return;
        Vec3 m = zMidden();
        if (tickCount % 10 == 0) Telegraaf.cirkel(sl, m, NEURIE_STRAAL, 12, 0xFFD62A);
        // At most 4 players count: 4 in the circle fill the meter in 75 ticks, 1 alone in 300.
        int in = Math.min(4, inCirkel(m, NEURIE_STRAAL).size());
        if (in > 0) {
            neurie += in;
            if (tickCount % 6 == 0) {
                // Every 6 ticks each player in the circle gets a note particle, and the flute
                // cycles through the four tones.
                for (ServerPlayer p : inCirkel(m, NEURIE_STRAAL))
                    sl.sendParticles(ParticleTypes.NOTE, p.getX(), p.getY() + 2.2, p.getZ(), 1, 0.2, 0.1, 0.2, getRandom().nextDouble());
                sl.playSound(null, m.x, m.y, m.z, SoundEvents.NOTE_BLOCK_FLUTE.value(), SoundSource.PLAYERS,
                        0.5f, NOOT_TOON[(tickCount / 6) % 4]);
            }
        }
        if (tickCount % 20 == 0 && !l.isEmpty())
            zeg("vadsrijk.z5droom.neurie.meter", ChatFormatting.YELLOW, Math.min(100, neurie * 100 / NEURIE_NODIG));
        if (neurie >= NEURIE_NODIG) neurieKlaar(sl);
    }

    public void neurieKlaar(ServerLevel sl) {
        neurieKlaar = true;
        // Clamped so the meter reads exactly 100 afterwards.
        neurie = NEURIE_NODIG;
        entityData.set(KLEUR, LILA);
        kaart("vadsrijk.z5droom.neurie.klaar", 0xFF5FC8);
        praat("praat.neurie");
        speel("schrik");
        sl.sendParticles(new DustParticleOptions(0xD8A8FF, 2.4f), getX(), getY() + 1.5, getZ(), 120, 3.0, 1.2, 3.0, 0.0);
        sl.sendParticles(ParticleTypes.NOTE, getX(), getY() + 3.0, getZ(), 16, 2.0, 0.6, 2.0, 1.0);
        sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 3f, 0.8f);
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        // Checked in priority order: lullaby, reversal, vines, wave, cloud. The first ready one
        // fires and sets a rest; if none is ready, it rests 10.
        if (fase() >= 2 && wiegCd <= 0 && reeks == null) {
            wiegelied(sl);
            wiegCd = fase() >= 3 ? 700 : 900;
            rustT = 60;
            laatsteAanval = "wiegelied";
        } else if (fase() >= 2 && omkeerCd <= 0 && omkeerT <= 0) {
            omkeer(sl);
            rustT = 40;
            laatsteAanval = "omkeer";
        } else if (rankCd <= 0 && rankenLevend() < 3) {
            ranken(sl, adds(fase() >= 3 ? 4 : 3));
            rankCd = 500;
            rustT = 40;
            laatsteAanval = "ranken";
        } else if (golfCd <= 0) {
            // Needs a non-empty list, since nextInt(0) throws.
            ServerPlayer v = l.get(getRandom().nextInt(l.size()));
            Vec3 c = voetVan(v);
            // Horizontal direction from the boss to the target; when the target stands right
            // below, +x is used instead.
            Vec3 r = c.subtract(position()).multiply(1, 0, 1);
            r = r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
            // A 32-block line centred on the target's feet along that direction.
            Vec3 a = voetVan(c.subtract(r.scale(16)));
            Vec3 b = voetVan(c.add(r.scale(16)));
            Telegraaf.lijn(sl, a, b, 4, tg(30), 0xFF2A2A);
            speel("zwiep");
            // The hit lands after the same tg(30) delay that the telegraph line shows.
            later(tg(30), () -> {
                for (int i = 0; i <= 16; i++) {
                    Vec3 q = a.lerp(b, i / 16.0);
                    sl.sendParticles(new DustParticleOptions(0x7A7A88, 2.2f), q.x,
                            q.y + 0.8, q.z, 6, 1.2, 0.6, 1.2, 0.0);
                }
                sl.playSound(null, c.x, c.y, c.z, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                        SoundSource.HOSTILE, 1.5f, 0.6f);
                for (ServerPlayer p : strijders()) {
                    // Players count as hit when inside the strip around the line and within 4
                    // blocks of the target's height.
                    if (inStrook(p.position(), a, b, 2) && Math.abs(p.getY() - c.y) < 4) {
                        mech(p, 0.25, "grauwe_golf");
                        Statussen.geef(p, Status.PLAKKERIG, 60, 0.4, this);
                    }
                }
            });
            golfCd = fase() >= 2 ? 150 : 180;
            rustT = 35;
            laatsteAanval = "golf";
        } else if (wolkCd <= 0) {
            speel("zing");
            // One cloud strike at every listed player's feet.
            for (ServerPlayer p : l) inslag(voetVan(p), 2.5, 28, 0.22, "slaapwolk", null, ParticleTypes.CLOUD);
            wolkCd = 220;
            rustT = 30;
            laatsteAanval = "slaapwolk";
        } else rustT = 10;
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        notenKlaar(sl);
        golfCd--;
        wolkCd--;
        rankCd--;
        // Lullaby and reversal cooldowns hold still in phase 1.
        if (fase() >= 2) {
            wiegCd--;
            omkeerCd--;
        }
        hoek += fase() >= 3 ? 0.014 : 0.010;
        Vec3 m = zMidden();
        // Target point on a radius-9 circle, 1 above the centre, bobbing ±0.4.
        Vec3 doel = new Vec3(m.x + Math.cos(hoek) * 9, m.y + 1 + Math.sin(tickCount * 0.05) * 0.4, m.z + Math.sin(hoek) * 9);
        // Moving 12% of the remaining gap each call smooths the path; speed is zeroed so only
        // setPos moves him.
        Vec3 v = position().lerp(doel, 0.12);
        setPos(v.x, v.y, v.z);
        setDeltaMovement(Vec3.ZERO);
        // atan2(sin, cos) gives hoek back wrapped to -180..180 degrees for the body, head and yaw.
        float yaw = (float) Math.toDegrees(Math.atan2(Math.sin(hoek), Math.cos(hoek)));
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
        if (tickCount % 4 == 0)
            sl.sendParticles(new DustParticleOptions(kleur() == LILA ? 0xC8A0F0 : 0x8A8A98, 1.6f),
                    getX(), getY() + 0.6, getZ(), 3, getBbWidth() / 3, 0.4, getBbWidth() / 3, 0.0);
        // A low growl every 80 ticks, only while still grey.
        if (tickCount % 80 == 0 && kleur() == GRAUW)
            sl.playSound(null, blockPosition(), SoundEvents.ALLAY_HURT, SoundSource.HOSTILE, 1.2f, 0.4f);
    }

    @Override
    public void tick() {
        super.tick();
        setNoGravity(true); // altijd zweven — ook in de intro en tijdens het ploffen
        // All fight logic runs on the server only.
        if (level().isClientSide() || !(level() instanceof ServerLevel sl)) return;
        // After the plof only the melody runs; no other mechanic advances.
        if (geplofd()) { plofTik(sl); return; }
        if (inIntro()) return;
        if (getroostT > 0) getroostT--;
        // The notes are made sure of before the lullaby tick, so nootKlinkt can find them.
        notenKlaar(sl);
        List<ServerPlayer> l = strijders();
        wiegeliedTik(sl);
        omkeerTik(sl, l);
        neurieTik(sl, l);
        rankenTik(sl, l);
    }

    @Override
    protected void opPlof() {
        if (!(level() instanceof ServerLevel sl)) return;
        entityData.set(KLEUR, ROZE_DROOM);
        speel("blij");
        sl.sendParticles(new DustParticleOptions(0xFF5FC8, 2.6f), getX(), getY() + 1.5, getZ(),
                160, 2.5, 1.4, 2.5, 0.02);
        sl.sendParticles(ParticleTypes.HEART, getX(), getY() + 3.0, getZ(), 14, 2.0, 0.6, 2.0, 0);
        sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 2.5f, 1f);
        // Undoes night if the plof comes during a reversal, since omkeerTik no longer runs
        // afterwards.
        if (nacht) { // de nacht wordt weer dag
            nacht = false;
            Z5Droom.keerOm(sl, BlockPos.containing(zMidden()), false);
        }
    }

    @Override
    protected int plofDuur() {
        return 240;
    }

    private void plofTik(ServerLevel sl) {
        // Small upward speed each plof tick, so he rises slowly.
        setDeltaMovement(0, 0.02, 0); // hij drijft langzaam omhoog
        // de melodie, noot voor noot
        if (melodieT % 7 == 0 && melodieT / 7 < MELODIE.length) {
            int i = MELODIE[melodieT / 7];
            sl.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_FLUTE.value(), SoundSource.NEUTRAL, 2.5f, NOOT_TOON[i]);
            sl.sendParticles(ParticleTypes.NOTE, getX(), getY() + 3, getZ(), 1, 1.5, 0.4, 1.5, i / 4.0);
        }
        melodieT++;
        if (tickCount % 3 == 0)
            sl.sendParticles(new DustParticleOptions(0xFF5FC8, 1.2f), getX(), getY() + 0.3, getZ(), 6, getBbWidth() / 3, 0.1, getBbWidth() / 3, 0.0);
    }

    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // Read before the base call so the block below runs only on the step into the plof state.
        boolean was = geplofd();
        super.verslagen(laatste);
        if (!was && geplofd()) {
            praat("praat.blij");
            // de ranken verdwijnen met hem
            if (level() instanceof ServerLevel sl) for (UUID u : ranken)
                if (sl.getEntity(u) != null) sl.getEntity(u).discard();
        }
    }

    @Override
    protected void naVerslagen(ServerPlayer p) {
        Z5Droom.opgevrolijkt(p);
    }

    @Override
    protected LootTabel.Resultaat kistInhoud(ServerPlayer p, boolean eersteKill) {
        return DroomLoot.kist(p, mobLevel(), getRandom());
    }

    @Override
    protected void kistGeplaatst(ServerPlayer p, BlockPos pos) {
        super.kistGeplaatst(p, pos);
        Z5Droom.kist(p, pos);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        if (level() instanceof ServerLevel sl) {
            // On any removal, every note and vine is discarded and a lingering night is undone,
            // since the boss is not saved.
            for (UUID u : noten) if (sl.getEntity(u) != null) sl.getEntity(u).discard();
            for (UUID u : ranken) if (sl.getEntity(u) != null) sl.getEntity(u).discard();
            if (nacht) { // nacht terugdraaien
                nacht = false;
                Z5Droom.keerOm(sl, BlockPos.containing(zMidden()), false);
            }
        }
        super.remove(reason);
    }
}
