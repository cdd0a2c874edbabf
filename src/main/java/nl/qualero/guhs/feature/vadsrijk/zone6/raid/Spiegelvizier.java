/*
 * Runs a raid boss whose entity plays one of three roles, kept in synced data: the real boss, a
 * decoy image, or a short-lived clone. Only the real boss acts. Each tick, vecht counts down the
 * timers, starts a hide and advances it. In a hide, verstop spreads images over a ring of spots
 * and turns the mirrors toward spots, and verstopTick calls ontmasker once two mirror beams meet
 * on one spot. Images and clones keep the real boss's UUID in meester. The real boss owns the UUID
 * lists and discards those entities on removal.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.raid;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;

/**
 * ★ De Spiegelvizier (Zone 6).
 *
 * Mechanieken:
 *  - VERSTOPT: er staan meerdere Spiegelviziers (de echte + beelden), waarvan er
 *    maar ÉÉN de echte is. Wie de echte ontmaskert maakt hem kwetsbaar; een fout
 *    geraakte plek → strafraak + een kloon.
 *  - SPIEGEL-DOELEN (Z3): draaibare spiegels richten elk een bundel op een plek;
 *    twee of meer bundels op één plek ontmaskeren die plek.
 *  - WISSELREALITEIT: periodiek worden twee willekeurige spelers van plaats gewisseld.
 *  - KLONEN: fout geraakte plekken en raken op beelden laten klonen verschijnen.
 */
public class Spiegelvizier extends Z6RaidBaas {

    /** Rol: 0=echt, 1=beeld (alleen spelen), 2=weefselkloon (kort leven). */
    public static final int ECHT = 0, BEELD = 1, KLOON = 2;
    /**
     * Role in synced entity data, so the client also sees it; defineSynchedData defaults it to
     * ECHT and readAdditionalSaveData restores it from "vr_z6_rol".
     */
    private static final EntityDataAccessor<Integer> ROL =
            SynchedEntityData.defineId(Spiegelvizier.class, EntityDataSerializers.INT);

    /** Straal van de plekken-ring rond het midden. */
    public static final double RING = 15.0;
    /** Straal waarop spiegel-doelen rond het midden staan. */
    public static final double SPIEGEL_RING = 8.0;

    /**
     * Image UUIDs from the latest hide, resolved through ServerLevel.getEntity on each use;
     * wegBeelden empties the list.
     */
    private final List<UUID> beelden = new ArrayList<>();
    /**
     * Mirror UUIDs, spawned only while the list is empty, so the same mirrors and their stands
     * carry over into later hides; only remove discards them.
     */
    private final List<UUID> spiegels = new ArrayList<>();
    /**
     * Live clone UUIDs; kloon caps the count and vecht prunes removed or unloaded entries each
     * tick.
     */
    private final List<UUID> klonen = new ArrayList<>();
    /** Alle plekken (één écht + beelden). Index waar het echte staat = echtePlek. */
    private final List<Vec3> plekken = new ArrayList<>();
    /**
     * -1 means not hiding; from 0 it counts hide ticks, and reaching 800 triggers spiegelflits.
     */
    private int verstopT = -1;
    /**
     * Ticks left in the vulnerable window; ontmasker sets it to 400, and when it runs out vecht
     * sets verstopCd to 20.
     */
    private int kwetsbaarT;
    /**
     * Ticks until the next player swap, reset to 600 after each swap.
     */
    private int wisselCd = 600;
    /**
     * Ticks until the next hide while the boss is neither hidden nor vulnerable.
     */
    private int verstopCd = 120;
    /**
     * Ticks between shard volleys; opFase sets 40 for the first volley, later volleys reset it to
     * 30.
     */
    private int scherfCd;
    /**
     * Clone lifetime in ticks; vecht counts it down only for KLOON entities.
     */
    private int kloonLeven = 1200;

    /**
     * Set only on images and clones, pointing at the real boss; null on the real one.
     */
    @Nullable
    private UUID meester;

    /** Tellers: aantal ontmaskeringen en fout geraakte plekken. */
    public int ontmaskerd, fouten;

    public Spiegelvizier(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // A freshly created entity counts as real until zetRol changes it, which verstop and kloon
        // do right after create.
        b.define(ROL, ECHT);
    }

    public int rol() { return entityData.get(ROL); }
    public void zetRol(int r) { entityData.set(ROL, r); }

    @Override public boolean echteBaas() { return rol() == ECHT; }
    @Override public String baasId() { return "spiegelvizier"; }
    @Override public int verdieping() { return 2; }
    /**
     * Clones use 900 base health and 110 base hit; images and the real boss both use 32000 and
     * 185, but images are immune anyway.
     */
    @Override protected double basisHp() { return rol() == KLOON ? 900 : 32000; }
    @Override protected double basisKlap() { return rol() == KLOON ? 110 : 185; }
    @Override protected double[] fases() { return new double[]{0.20}; }
    @Override protected String[] actieAnimaties() { return new String[]{"poets", "straal", "wissel", "verstop"}; }
    @Override protected boolean isMika() { return true; }

    public boolean verstopt() { return verstopT >= 0; }
    /**
     * The window counts down from 400 ticks, and once fase() reaches 2 the boss stays vulnerable.
     */
    public boolean kwetsbaar() { return kwetsbaarT > 0 || fase() >= 2; }

    @Override
    protected boolean immuun() {
        // Beelden zijn onaantastbaar; de echte is onaantastbaar zolang hij verstopt is.
        return rol() == BEELD || (rol() == ECHT && verstopt());
    }
    @Override protected String immuunKey() { return "vadsrijk.z6raid.spiegelvizier.immuun"; }
    @Override protected boolean slaapt() { return rol() == BEELD; }

    /**
     * On top of what super reports, the real boss counts as busy for the whole hide.
     */
    @Override
    protected boolean bezig() { return super.bezig() || (rol() == ECHT && verstopt()); }

    @Override
    public void schaal(int spelers) {
        // Images and clones skip scaling; they keep the stats from stelIn and, for clones,
        // schaalKloon.
        if (rol() == ECHT) super.schaal(spelers);
    }

    /** Een speler die een beeld raakt, roept soms een kloon op bij de echte. */
    @Override
    public void krijgSchade(double n, @Nullable LivingEntity bron) {
        // Only a player's hit on an image can spawn a clone; damage still goes to super, where
        // immuun covers images.
        if (rol() == BEELD && bron instanceof ServerPlayer p && level() instanceof ServerLevel sl) {
            // Both checks must pass: a 1-in-4 roll and a tick count divisible by 3. The clone
            // appears at the image's position but counts against the master's clone cap.
            if (meester() instanceof Spiegelvizier m && getRandom().nextInt(4) == 0 && tickCount % 3 == 0) {
                m.kloon(sl, position());
                meld(p, "vadsrijk.z6raid.spiegelvizier.nep", ChatFormatting.RED);
            }
        }
        super.krijgSchade(n, bron);
    }

    /** De echte Spiegelvizier van dit beeld/kloon. */
    @Nullable
    private Spiegelvizier meester() {
        // Null when no master is set, on the client, or when the UUID no longer resolves to a
        // loaded Spiegelvizier.
        return meester != null && level() instanceof ServerLevel sl
                && sl.getEntity(meester) instanceof Spiegelvizier m ? m : null;
    }

    // ───────── Verstoppen / plekken ─────────

    /** Spawn de beelden, kies de echte plek, richt de spiegels. */
    public void verstop(ServerLevel sl) {
        // Removing the old images first keeps repeated hides from stacking decoys.
        wegBeelden(sl);
        plekken.clear();
        // There are k = m() + 1 spots, evenly spaced from a random start angle, 15 blocks from
        // zMidden. For k = 4 the spots sit at start, +90°, +180° and +270°.
        int k = m() + 1;
        double start = getRandom().nextDouble() * Math.PI * 2;
        for (int i = 0; i < k; i++) {
            double a = start + i * Math.PI * 2 / k;
            plekken.add(zMidden().add(Math.cos(a) * RING, 0, Math.sin(a) * RING));
        }
        // The real spot is a random index. The boss teleports there and its navigation stops,
        // because echtePlek only finds it while it stays within 1.2 blocks of that spot.
        int echt = getRandom().nextInt(k);
        Vfx.flits(sl, position().add(0, 1, 0), 3.0, 0xBFEAFF);
        snapTo(plekken.get(echt).x, plekken.get(echt).y, plekken.get(echt).z, kijkNaarMidden(plekken.get(echt)), 0);
        getNavigation().stop();
        for (int i = 0; i < k; i++) {
            if (i == echt) continue;
            // Every spot but the real one gets an image with the boss's level, element and test
            // settings, with home set to its spot.
            if (Z6RaidRegistry.SPIEGELVIZIER.get().create(sl, EntitySpawnReason.MOB_SUMMONED) instanceof Spiegelvizier b) {
                Vec3 v = plekken.get(i);
                b.zetRol(BEELD);
                b.meester = getUUID();
                b.testN = testN;
                b.testFilter = testFilter;
                b.stelIn(mobLevel(), element(), false, Set.of());
                b.snapTo(v.x, v.y, v.z, kijkNaarMidden(v), 0);
                b.zetThuis(v);
                sl.addFreshEntity(b);
                beelden.add(b.getUUID());
                Vfx.flits(sl, v.add(0, 1, 0), 2.0, 0xBFEAFF);
            }
        }
        // With m() mirrors at 8 blocks, the angles are offset by half a step. The starting stand i
        // % k equals i, since i < m() < k, so no two mirrors begin on the same spot.
        if (spiegels.isEmpty()) {
            for (int i = 0; i < m(); i++) {
                if (Z6RaidRegistry.DRAAISPIEGEL.get().create(sl, EntitySpawnReason.MOB_SUMMONED) instanceof Z3Doel d) {
                    double a = i * Math.PI * 2 / m() + Math.PI / m();
                    Vec3 v = zMidden().add(Math.cos(a) * SPIEGEL_RING, 0, Math.sin(a) * SPIEGEL_RING);
                    d.koppel(this, i, 1000, v);
                    d.zetRaakbaar(false); // spiegels worden gedraaid, niet geraakt
                    d.zetStand(i % k);
                    sl.addFreshEntity(d);
                    spiegels.add(d.getUUID());
                }
            }
        }
        // Stands that carry over are wrapped to the new spot count and each mirror is turned to
        // face its spot.
        richtSpiegels(sl);
        // Starting the hide at 0 also ends any open vulnerable window.
        verstopT = 0;
        kwetsbaarT = 0;
        anim("verstop");
        kaartAlle("vadsrijk.z6raid.spiegelvizier.verstop", 0xA040FF);
        zegGroep("vadsrijk.z6raid.spiegelvizier.zeg.verstop");
    }

    /**
     * Yaw in degrees from atan2(-dx, dz). A spot at center + (15, 0, 0) gives d = (-15, 0, 0) and
     * a yaw of 90°, which in Minecraft faces -X, back toward the center.
     */
    private float kijkNaarMidden(Vec3 v) {
        Vec3 d = zMidden().subtract(v);
        return (float) (Math.atan2(-d.x, d.z) * (180.0 / Math.PI));
    }

    /**
     * Compares only horizontal distance; returns -1 if the boss has moved more than 1.2 blocks
     * from every spot or there are no spots.
     */
    public int echtePlek() {
        for (int i = 0; i < plekken.size(); i++)
            if (position().multiply(1, 0, 1).distanceTo(plekken.get(i).multiply(1, 0, 1)) < 1.2) return i;
        return -1;
    }

    /**
     * Returns the live list, so callers see later clears and refills.
     */
    public List<Vec3> plekken() { return plekken; }

    /**
     * Skips mirrors that are not loaded; on the client the result is always empty.
     */
    public List<Z3Doel> spiegels() {
        List<Z3Doel> l = new ArrayList<>();
        if (level() instanceof ServerLevel sl)
            for (UUID u : spiegels) if (sl.getEntity(u) instanceof Z3Doel d) l.add(d);
        return l;
    }

    // ───────── Spiegel-doelen ─────────

    /** Een spiegel-klap draait hem door naar de volgende plek. */
    @Override
    public void doelGebruikt(Z3Doel d, ServerPlayer p) {
        // Ignores mirrors not owned by this boss, and does nothing before the first hide has made
        // spots.
        if (!(level() instanceof ServerLevel sl) || !spiegels.contains(d.getUUID()) || plekken.isEmpty()) return;
        // The stand moves one spot forward and wraps: with 4 spots, stand 3 becomes 0. The sound
        // pitch rises 0.1 per stand, and the message shows the stand counted from 1.
        d.zetStand((d.stand() + 1) % plekken.size());
        richt(d);
        sl.playSound(null, d.blockPosition(), SoundEvents.AMETHYST_BLOCK_STEP, SoundSource.BLOCKS, 1.2f, 0.8f + 0.1f * d.stand());
        meld(p, "vadsrijk.z6raid.spiegelvizier.draai", ChatFormatting.AQUA, d.stand() + 1, plekken.size());
    }

    private void richt(Z3Doel d) {
        if (plekken.isEmpty()) return;
        // floorMod keeps the index in range even when a stand was stored unwrapped, as ontmasker
        // does.
        Vec3 doel = plekken.get(Math.floorMod(d.stand(), plekken.size()));
        Vec3 r = doel.subtract(d.position());
        d.kijk((float) (Math.atan2(-r.x, r.z) * (180.0 / Math.PI)));
    }

    private void richtSpiegels(ServerLevel sl) {
        for (Z3Doel d : spiegels()) {
            // Wrapping here makes stands valid again when a new hide has a different spot count.
            d.zetStand(Math.floorMod(d.stand(), plekken.size()));
            richt(d);
        }
    }

    /** Hoeveel spiegelstralen op welke plek mikken — voor de tel in de 'verstop'-fase. */
    public int[] bundels() {
        // One counter per spot. Mirrors on stands 1, 1 and 3 with 4 spots give [0, 2, 0, 1], so
        // spot 1 has a bundle.
        int[] t = new int[plekken.size()];
        for (Z3Doel d : spiegels()) if (!plekken.isEmpty()) t[Math.floorMod(d.stand(), plekken.size())]++;
        return t;
    }

    // ───────── Verstop-tick ─────────

    private void verstopTick(ServerLevel sl) {
        verstopT++;
        Vec3 prisma = zMidden().add(0, 8.5, 0);
        // Every 10 ticks two beams are drawn per mirror: from a prism 8.5 blocks above the center
        // to the mirror, then from the mirror to its spot.
        if (verstopT % 10 == 0) {
            for (Z3Doel d : spiegels()) {
                Vec3 a = d.position().add(0, 1.4, 0);
                Vec3 b = plekken.get(Math.floorMod(d.stand(), plekken.size())).add(0, 1.4, 0);
                Vfx.straal(sl, prisma, a, 0.35, 0xFFF6D0, 12);   // prisma → spiegel
                Vfx.straal(sl, a, b, 0.5, 0xFFF0A0, 12);         // spiegel → plek
            }
        }
        if (verstopT % 60 == 0) Vfx.deeltjes(sl, Deeltje.STER, position().add(0, 1.9, 0), 3, 0xFFFFFF, 0.25, 0.01);
        // Twee of meer bundels op één plek → die plek wordt ontmaskerd
        if (verstopT > 30 && verstopT % 10 == 0) {
            int[] b = bundels();
            for (int i = 0; i < b.length; i++)
                if (b[i] >= 2) { ontmasker(sl, i); return; }
        }
        // verstop resets verstopT to 0, so without an unmask the flash repeats every 800 ticks.
        if (verstopT >= 800) spiegelflits(sl);
    }

    /** Ontmasker plek i: de ÉCHTE → kwetsbaar; een BEELD → fout + strafraak + kloon. */
    public void ontmasker(ServerLevel sl, int i) {
        // The right spot ends the hide and opens a 400-tick window. The images vanish, and the
        // boss is stunned and rests for 60 ticks.
        if (i == echtePlek()) {
            ontmaskerd++;
            verstopT = -1;
            kwetsbaarT = 400;
            wegBeelden(sl);
            Vfx.flits(sl, position().add(0, 1, 0), 4.0, 0xFFFFFF);
            Vfx.golf(sl, position(), 6.0, 0xBFEAFF, 12);
            kaartAlle("vadsrijk.z6raid.spiegelvizier.gevonden", 0xFFD62A);
            zegGroep("vadsrijk.z6raid.spiegelvizier.zeg.gevonden");
            Statussen.geef(this, Status.VERDOOFD, 60, 1.0, null);
            rustT = 60;
        } else {
            // A wrong spot removes any image within √2 blocks of it, hits every fighter with the
            // 0.10 spiegelscherf mechanic and spawns a clone there.
            fouten++;
            Vec3 v = plekken.get(i);
            for (UUID u : new ArrayList<>(beelden)) {
                if (sl.getEntity(u) instanceof Spiegelvizier b && b.position().distanceToSqr(v) < 2.0) {
                    beelden.remove(u);
                    Vfx.deeltjes(sl, Deeltje.KRISTAL, b.position().add(0, 1, 0), 30, 0xBFEAFF, 0.8, 0.15);
                    b.discard();
                }
            }
            sl.playSound(null, BlockPos.containing(v), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2f, 0.8f);
            for (ServerPlayer p : strijders()) mech(p, 0.10, "spiegelscherf");
            kloon(sl, v); // materialiseer een kloon op deze plek
            // Mirrors aimed at the wrong spot each move on to the next spot no mirror aims at,
            // which breaks up the bundle. The stand is not wrapped here; richt and bundels apply
            // floorMod, so a stand of 4 with 4 spots aims at spot 0.
            for (Z3Doel d : spiegels()) if (Math.floorMod(d.stand(), plekken.size()) == i) {
                // Counts are recomputed for each moved mirror, so later mirrors see earlier moves.
                // Example: 4 spots, bundle on spot 1 with counts [0, 2, 1, 0]. The first mirror
                // tries 2 (taken), then 3, and lands on 3. The second sees [0, 1, 1, 1], tries 2,
                // 3 and 4, and gets stand 4, which is spot 0.
                int[] t = bundels();
                int s = d.stand() + 1;
                while (t[Math.floorMod(s, plekken.size())] > 0) s++;
                d.zetStand(s);
                richt(d); // los de bundel op
            }
            zeg("vadsrijk.z6raid.spiegelvizier.fout", ChatFormatting.RED);
        }
    }

    /** Na lang verstoppen: flits op iedereen en herverstop met nieuwe plekken. */
    private void spiegelflits(ServerLevel sl) {
        // Every fighter takes the 0.30 spiegelflits mechanic and 40 ticks of blindness, then a
        // full new hide rolls fresh spots and a new real spot.
        Vfx.flits(sl, zMidden().add(0, 3, 0), 10.0, 0xFFFFFF);
        for (ServerPlayer p : strijders()) {
            mech(p, 0.30, "spiegelflits");
            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0));
        }
        kaartAlle("vadsrijk.z6raid.spiegelvizier.flits", 0xFF2A2A);
        verstop(sl);
    }

    // ───────── Kloon-raids ─────────

    public void kloon(ServerLevel sl, Vec3 v) {
        // The cap is Z6Schaal.adds(n()) + 2 live clones; since vecht prunes expired clones, their
        // slots free up again.
        if (klonen.size() >= Z6Schaal.adds(n()) + 2) return; // dek
        if (Z6RaidRegistry.SPIEGELVIZIER.get().create(sl, EntitySpawnReason.MOB_SUMMONED) instanceof Spiegelvizier c) {
            c.zetRol(KLOON);
            c.meester = getUUID();
            c.testN = testN;
            c.testFilter = testFilter;
            c.stelIn(mobLevel(), element(), false, Set.of());
            // Health is set after stelIn. The clone starts at v, but its home is the arena center.
            c.schaalKloon();
            c.snapTo(v.x, v.y, v.z, 0, 0);
            c.zetThuis(zMidden());
            sl.addFreshEntity(c);
            klonen.add(c.getUUID());
            Vfx.flits(sl, v.add(0, 1, 0), 2.0, 0xBFEAFF);
        }
    }

    private void schaalKloon() {
        // Maximum is vadsOp(mobLevel()) times 0.7 + 0.15 · n(): 1.0× when n() is 2 and 1.3× when
        // n() is 4.
        zetMaxVads(vadsOp(mobLevel()) * (0.7 + 0.15 * n()), true);
    }

    public int klonen() { return klonen.size(); }

    /**
     * Discards loaded images but clears every UUID, including ones that did not resolve.
     */
    private void wegBeelden(ServerLevel sl) {
        for (UUID u : beelden) {
            if (sl.getEntity(u) instanceof Spiegelvizier b) {
                Vfx.deeltjes(sl, Deeltje.KRISTAL, b.position().add(0, 1, 0), 12, 0xBFEAFF, 0.6, 0.1);
                b.discard();
            }
        }
        beelden.clear();
    }

    // ───────── Wisselrealiteit ─────────

    /** Wissel de plaats van twee willekeurige spelers. */
    public void wissel(ServerLevel sl, List<ServerPlayer> l) {
        // Two different player objects are needed; b is redrawn until it is not a. Both positions
        // are read before either teleport, so each player lands on the other's old spot.
        if (l.size() < 2) return;
        ServerPlayer a = l.get(getRandom().nextInt(l.size()));
        ServerPlayer b;
        do { b = l.get(getRandom().nextInt(l.size())); } while (b == a);
        Vec3 pa = a.position(), pb = b.position();
        a.teleportTo(pb.x, pb.y, pb.z);
        b.teleportTo(pa.x, pa.y, pa.z);
        Vfx.flits(sl, pa.add(0, 1, 0), 1.6, 0xBFEAFF);
        Vfx.flits(sl, pb.add(0, 1, 0), 1.6, 0xBFEAFF);
        meld(a, "vadsrijk.z6raid.spiegelvizier.gewisseld", ChatFormatting.AQUA, b.getDisplayName());
        meld(b, "vadsrijk.z6raid.spiegelvizier.gewisseld", ChatFormatting.AQUA, a.getDisplayName());
        zegGroep("vadsrijk.z6raid.spiegelvizier.zeg.wissel");
        anim("wissel");
    }

    // ───────── Fases & aanvallen ─────────

    @Override
    protected void opFase(int fase) {
        // Only fase 2 does anything here: the hide ends, the images disappear and the first shard
        // volley is set 40 ticks out.
        if (fase == 2 && level() instanceof ServerLevel sl) {
            // Breekt: verstoppen stopt, beelden vallen weg
            verstopT = -1;
            wegBeelden(sl);
            kaartAlle("vadsrijk.z6raid.spiegelvizier.breekt", 0xFF2A2A);
            zegGroep("vadsrijk.z6raid.spiegelvizier.zeg.breekt");
            Vfx.schud(sl, zMidden(), 30.0, 0.7f, 30);
            scherfCd = 40;
        }
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        // Images and clones never attack. The real boss waits 10 ticks while hidden, while giet()
        // is true, or with no players, and targets zDoel or else the first player in the list.
        if (rol() != ECHT) { rustT = 20; return; }
        if (l.isEmpty() || verstopt() || giet()) { rustT = 10; return; }
        ServerPlayer d = zDoel() != null ? zDoel() : l.get(0);
        if (getRandom().nextBoolean()) {
            // GLANSSTRAAL: AOE-kegel richting het doel
            Vec3 r = d.position().subtract(position()).multiply(1, 0, 1);
            // The cone direction and origin are fixed at windup, and the hit test runs after w
            // ticks against where players stand then. Wrapping the angle difference via atan2(sin,
            // cos) makes 350° versus 10° count as 20°, within the 35° half-angle.
            double hoek = Math.atan2(r.z, r.x);
            int w = tg(30);
            Telegraaf.kegel(sl, position(), hoek, 13.0, 70, w, 0xFF2A2A);
            BaasVfx.windup(this, w);
            anim("straal");
            Vec3 van = position();
            later(w, () -> {
                for (ServerPlayer p : strijders()) {
                    Vec3 v = p.position().subtract(van).multiply(1, 0, 1);
                    double a = Math.atan2(v.z, v.x);
                    double verschil = Math.abs(Math.atan2(Math.sin(a - hoek), Math.cos(a - hoek)));
                    if (v.length() <= 13.0 && verschil <= Math.toRadians(35))
                        mech(p, 0.28, "glansstraal");
                }
                Vfx.straal(sl, van.add(0, 1.4, 0), van.add(Math.cos(hoek) * 13, 1.4, Math.sin(hoek) * 13), 2.5, 0xBFEAFF, 10);
            });
            laatsteAanval = "glansstraal";
            // The rest covers the windup plus 30 ticks.
            rustT = w + 30;
        } else {
            // VERBLINDENDE GLANS: schade + blindheid op iedereen
            anim("poets");
            // Channels for tg(50). The effect flashes, hits every fighter with the 0.30 mechanic
            // and blinds them for 60 ticks; rustT of 80 follows.
            giet("verblindende_glans", tg(50), 0.04,
                    () -> {
                        Vfx.flits(sl, position().add(0, 1.5, 0), 8.0, 0xFFFFFF);
                        for (ServerPlayer p : strijders()) {
                            mech(p, 0.30, "verblindende_glans");
                            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0));
                        }
                    },
                    null);
            laatsteAanval = "verblindende_glans";
            rustT = 80;
        }
    }

    /**
     * For the real boss a tick runs in this order: prune clones, advance the hide, channel, swap,
     * shards in fase 2, otherwise the hide cycle.
     */
    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // Kloon-raids: leven, dan vervagen
        if (rol() == KLOON) {
            // A clone fades when its lifetime runs out or its master no longer resolves; images
            // reach neither branch and only stand.
            if (--kloonLeven <= 0 || meester() == null) {
                Vfx.deeltjes(sl, Deeltje.KRISTAL, position().add(0, 1, 0), 16, 0xBFEAFF, 0.6, 0.1);
                discard();
            }
            return;
        }
        if (rol() != ECHT) return; // beelden alleen spelen
        // Drops clones that are no longer loaded or have been removed, which frees slots under the
        // cap in kloon.
        klonen.removeIf(u -> !(sl.getEntity(u) instanceof Spiegelvizier c) || c.isRemoved());
        if (verstopt()) verstopTick(sl);
        // While a channel is running, the rest of the tick is skipped, which pauses the swap,
        // shard and hide timers.
        if (gietTick()) return;
        if (inIntro() || l.isEmpty()) return;

        // Wisselrealiteit — in beide fases
        if (--wisselCd <= 0) {
            wisselCd = 600;
            wissel(sl, l);
        }

        if (fase() >= 2) {
            // Spiegelscherven rond willekeurige spelers
            if (--scherfCd <= 0) {
                scherfCd = 30;
                // Each volley drops m() shards, each around a random player with a whole-block
                // offset from -2 to 2 on x and z; the same player can be picked more than once.
                for (int i = 0; i < m(); i++) {
                    ServerPlayer p = l.get(getRandom().nextInt(l.size()));
                    inslag(voetVan(p.position().add(getRandom().nextInt(5) - 2, 0, getRandom().nextInt(5) - 2)),
                            2.5, 30, 0.2, "spiegelscherf", null, ParticleTypes.END_ROD);
                }
            }
            // Returning here means the hide cycle never restarts once fase() is 2 or more.
            return;
        }

        // When the window ends, the next hide comes 20 ticks later; otherwise the countdown from
        // 120 runs.
        if (!verstopt()) {
            if (kwetsbaarT > 0) {
                if (--kwetsbaarT == 0) verstopCd = 20;          // daarna weer duiken
            } else if (--verstopCd <= 0) {
                verstopCd = 120;
                verstop(sl);
            }
        }
    }

    // ───────── Opruimen & save ─────────

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Only the real boss clears its images, mirrors and clones; an image or clone being
        // removed leaves the real boss's lists alone.
        if (level() instanceof ServerLevel sl && rol() == ECHT) {
            wegBeelden(sl);
            for (UUID u : spiegels) if (sl.getEntity(u) instanceof Z3Doel d) d.discard();
            for (UUID u : klonen) if (sl.getEntity(u) instanceof Spiegelvizier c) c.discard();
        }
        super.remove(reason);
    }

    /** Alleen de échte (de Baas) overleeft een reload — beelden en klonen niet. */
    @Override
    public boolean shouldBeSaved() { return rol() == ECHT && super.shouldBeSaved(); }

    @Override
    public Component getName() {
        // Clones get their own translated name; images and the real boss keep the normal one.
        return rol() == KLOON ? Component.translatable("vadsrijk.z6raid.spiegelkloon") : super.getName();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        // The role is written for every entity, though shouldBeSaved keeps only the real one.
        out.putInt("vr_z6_rol", rol());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // A missing key yields ECHT, so saves without the role load as the real boss.
        zetRol(in.getIntOr("vr_z6_rol", ECHT));
    }
}
