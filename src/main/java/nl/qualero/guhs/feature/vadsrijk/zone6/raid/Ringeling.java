/*
 * Runs a three-phase raid boss fight on the server. Throughout the fight vecht() kicks rings that
 * land after an arc; players who catch one in mid-air cost the boss a ring and deal damage, and an
 * uncaught ring bursts with one of five effects. Phase 2 (opFase) darkens the arena and places
 * unlit beacons, and players carry shards spawned over time to light them; lighting them all ends
 * the dark with a stun. Phase 3 lifts the boss into a hover with alternating low and high giant
 * rings, and every third one makes it fall for a vulnerable spell before rising again. The beacon
 * and shard UUID lists and the shard-carrier map are the shared state that einddonker, verslagen
 * and remove clean up.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.raid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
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
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vorm;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2Baas;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;

/**
 * RINGELING — raidbaas met drie fases: ringen schoppen, de donkerlens en de zweefdans.
 */
public class Ringeling extends Z6RaidBaas {

    /** De vijf ringsoorten; de index in deze lijst is de soort. */
    public static final String[] RINGEN = { "vuur", "ijs", "lichtdief", "duw", "wissel" };

    // gesynchroniseerd zodat ook de client de ringen en het zweven kent
    private static final EntityDataAccessor<Integer> RINGEN_OVER =
            SynchedEntityData.defineId(Ringeling.class, EntityDataSerializers.INT);
    /**
     * Hover flag, set by stijg and cleared by val and verslagen; isNoGravity and bezig read it, so
     * a hovering boss counts as busy.
     */
    private static final EntityDataAccessor<Boolean> ZWEEFT =
            SynchedEntityData.defineId(Ringeling.class, EntityDataSerializers.BOOLEAN);

    /** Een ring in de lucht: landingsplek, soort, duur, teller en wie 'm vingen. */
    private record Schop(Vec3 plek, int soort, int duur, int[] t, Set<UUID> vangers) {}

    /**
     * Rings in flight; schoppenTick advances each Schop and removes it when it lands.
     */
    private final List<Schop> schoppen = new ArrayList<>();
    private final List<UUID> bakens = new ArrayList<>(); // fase 2: de sterrenbakens
    private final List<UUID> scherven = new ArrayList<>(); // fase 2: de sterrenscherven
    /**
     * Key is a shard UUID and value the carrying player; doelGebruikt refuses a player who already
     * appears as a value, so each player carries at most one shard.
     */
    private final Map<UUID, UUID> drager = new HashMap<>(); // scherf → wie 'm draagt

    /**
     * Tick countdowns for the ring kick and the toe stomp, decremented by vecht only past its
     * early return.
     */
    private int schopCd = 80;
    private int trapCd = 200;
    private int scherfCd, pulsCd; // fase 2: nieuwe scherf + de lens-puls
    /**
     * Counts down from 300 in vecht; while it is positive, schadeFactor returns 1.5.
     */
    private int lichtT; // na het aansteken van alle bakens: extra schade
    private int ringCd = 100;
    private int ringen3; // reuzenringen sinds het opstijgen; drie = val
    /**
     * Set to 240 by val and counted down in dansTick; while it is positive, vecht skips attacks
     * and schadeFactor returns 2.0.
     */
    private int valT; // hoelang hij na de val nog aan de grond ligt
    private boolean donker;

    @Nullable private String ringNu; // "laag" of "hoog": de huidige reuzenring

    /**
     * dansTick advances this until it reaches tg(40); the ring then resolves and the value goes
     * back to -1.
     */
    private int ringT = -1; // teller van de lopende reuzenring, -1 = geen
    public int gevangen; // gevangen ringen

    public int ontploft; // ontplofte ringen
    public int bakensAan; // aangestoken bakens
    public int gevallen; // hoe vaak hij gevallen is

    public Ringeling(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // Ten rings per fight; only a caught ring lowers the count, and at zero vecht stops
        // kicking.
        b.define(RINGEN_OVER, 10);
        b.define(ZWEEFT, false);
    }

    public int ringenOver() {
        return entityData.get(RINGEN_OVER);
    }

    public boolean zweeft() {
        return entityData.get(ZWEEFT);
    }

    @Override
    public String baasId() {
        return "ringeling";
    }

    @Override
    public int verdieping() {
        return 4;
    }

    @Override
    protected double basisHp() {
        return 40000.0;
    }

    @Override
    protected double basisKlap() {
        return 200;
    }

    @Override
    protected double[] fases() {
        return new double[] { 0.6, 0.25 };
    }

    @Override
    protected int enrageTicks() {
        return 12000;
    }

    @Override
    protected boolean isMika() {
        return true;
    }

    @Override
    protected String[] actieAnimaties() {
        return new String[] { "schop", "trap", "zweef", "val", "huil", "blij" };
    }

    @Override
    public boolean isNoGravity() {
        // Reading the synced flag lets clients see the hover state as well, not only the server
        // where setNoGravity is called.
        return zweeft() || super.isNoGravity();
    }

    @Override
    protected double vadsVloer() {
        // Nonzero only in phase 2 while at least one beacon is unlit; if no beacons were created,
        // 0 < 0 fails and the result is 0.
        return fase() == 2 && bakensAan < bakens.size() ? 0.2505 : 0;
    }

    @Override
    protected String immuunKey() {
        return "vadsrijk.z6raid.ringeling.lens";
    }

    /** Tijdens de val dubbele schade, na het licht anderhalf keer. */
    @Override
    protected double schadeFactor(@Nullable LivingEntity bron) {
        // The fall check comes first, so if both timers run the factor is 2.0 rather than 1.5.
        return valT > 0 ? 2.0 : (lichtT > 0 ? 1.5 : 1.0);
    }

    /** Zweven telt als bezig. */
    @Override
    protected boolean bezig() {
        return super.bezig() || zweeft();
    }

    public boolean donker() {
        return donker;
    }

    public List<Z3Doel> bakens() {
        return doelen(bakens);
    }

    public List<Z3Doel> scherven() {
        return doelen(scherven);
    }

    /**
     * Resolves stored UUIDs to live Z3Doel entities and skips any that are gone or are not
     * targets; on the client it returns an empty list, so bijLicht finds no beacons there.
     */
    private List<Z3Doel> doelen(List<UUID> ids) {
        List<Z3Doel> l = new ArrayList<>();
        if (level() instanceof ServerLevel sl) {
            for (UUID u : ids) {
                if (sl.getEntity(u) instanceof Z3Doel d) {
                    l.add(d);
                }
            }
        }
        return l;
    }

    @Override
    protected void opFase(int fase) {
        // Phase setup spawns and removes entities, so nothing happens on the client.
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        if (fase == 2) {
            lens(sl);
        } else if (fase == 3) {
            // Ends the dark first, in case phase 3 arrives before every beacon was lit, then lifts
            // off.
            einddonker(sl);
            kaartAlle("vadsrijk.z6raid.ringeling.fase3", 16766506);
            zegGroep("vadsrijk.z6raid.ringeling.zeg.dans");
            stijg(sl);
        }
    }

    // ═════════════════════════════════════════════════════════════════════════════════
    //  FASE 2 — DE DONKERLENS
    // ═════════════════════════════════════════════════════════════════════════════════

    /** Maakt het donker en zet m() dove bakens in een ring om het midden. */
    public void lens(ServerLevel sl) {
        donker = true;
        bakensAan = 0;
        kaartAlle("vadsrijk.z6raid.ringeling.fase2", 0xA040FF);
        zegGroep("vadsrijk.z6raid.ringeling.zeg.lens");
        int m = m();
        for (int i = 0; i < m; i++) {
            if (Z6RaidRegistry.STERRENBAKEN.get().create(sl, EntitySpawnReason.MOB_SUMMONED) instanceof Z3Doel d) {
                // Even spacing around the circle, shifted by 45 degrees; with m() = 4 the beacons
                // sit at 45, 135, 225 and 315 degrees, 17 blocks from zMidden().
                double a = i * Math.PI * 2 / m + Math.PI / 4;
                Vec3 v = zMidden().add(Math.cos(a) * 17, 0, Math.sin(a) * 17);
                d.koppel(this, i, 1000, v);
                // Beacons start unhittable and in stand 0, the unlit state that doelGebruikt and
                // lensTick look for.
                d.zetRaakbaar(false);
                d.zetStand(0);
                sl.addFreshEntity(d);
                bakens.add(d.getUUID());
            }
        }
        // The first shard comes 20 lensTick calls later and then one every 120; the first pulse
        // waits 120.
        scherfCd = 20;
        pulsCd = 120;
    }

    /**
     * Ends the dark: discards every shard still in the arena, forgets all carriers and strips
     * Darkness from fighters; the beacons stay.
     */
    private void einddonker(ServerLevel sl) {
        donker = false;
        for (Z3Doel d : scherven()) {
            d.discard();
        }
        scherven.clear();
        drager.clear();
        for (ServerPlayer p : strijders()) {
            p.removeEffect(MobEffects.DARKNESS);
        }
    }

    private void scherf(ServerLevel sl) {
        // Carried shards stay in the list until they are used, so they count against this cap of
        // m() + 1.
        if (scherven.size() >= m() + 1) {
            return;
        }
        if (Z6RaidRegistry.STERRENSCHERF.get().create(sl, EntitySpawnReason.MOB_SUMMONED) instanceof Z3Doel d) {
            double a = getRandom().nextDouble() * Math.PI * 2;
            // Picks a random point in a ring 4 to 16 blocks from the middle, placed 0.3 above it.
            double r = 4 + getRandom().nextDouble() * 12;
            Vec3 v = zMidden().add(Math.cos(a) * r, 0.3, Math.sin(a) * r);
            d.koppel(this, scherven.size(), 1000, v);
            d.zetRaakbaar(false);
            sl.addFreshEntity(d);
            scherven.add(d.getUUID());
            Vfx.straal(sl, zMidden().add(0, 12, 0), v.add(0, 0.5, 0), 0.3, 0xE8F0FF, 10);
            Vfx.deeltjes(sl, Deeltje.STER, v.add(0, 0.5, 0), 10, 0xE8F0FF, 0.4, 0.05);
        }
    }

    @Override
    public void doelGebruikt(Z3Doel d, ServerPlayer p) {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        // Taking a shard records this player as its carrier; a player already carrying one is
        // refused, which keeps one shard per player in the map.
        if (scherven.contains(d.getUUID())) {
            if (drager.containsValue(p.getUUID())) {
                meld(p, "vadsrijk.z6raid.ringeling.al_scherf", ChatFormatting.GRAY);
                return;
            }
            // If another player was carrying this shard, put reassigns it to this one.
            drager.put(d.getUUID(), p.getUUID());
            meld(p, "vadsrijk.z6raid.ringeling.scherf_op", ChatFormatting.AQUA);
            sl.playSound(null, d.blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1f, 1.6f);
        } else if (bakens.contains(d.getUUID()) && d.stand() == 0) {
            // bij een dof baken: de gedragen scherf steekt het aan
            UUID scherf = null;
            // Looks through the values for this player's shard; at most one entry can match.
            for (Map.Entry<UUID, UUID> e : drager.entrySet()) {
                if (e.getValue().equals(p.getUUID())) {
                    scherf = e.getKey();
                }
            }
            if (scherf == null) {
                meld(p, "vadsrijk.z6raid.ringeling.geen_scherf", ChatFormatting.GRAY);
                return;
            }
            // Dropping the shard from both collections before lighting stops it counting toward
            // the cap and stops lensTick from moving it afterwards.
            drager.remove(scherf);
            scherven.remove(scherf);
            if (sl.getEntity(scherf) instanceof Z3Doel s) {
                s.discard();
            }
            steekAan(sl, d);
        }
    }

    /**
     * Sets the beacon to lit (stand 1) and counts it; when the count reaches the number of
     * beacons, licht ends the dark. Callers check for stand 0 first, and this method does not
     * check.
     */
    public void steekAan(ServerLevel sl, Z3Doel baken) {
        baken.zetStand(1);
        bakensAan++;
        Vfx.zuil(sl, baken.position(), 10, 0xFFD86A, 9999);
        Vfx.deeltjes(sl, Deeltje.STER, baken.position().add(0, 1.5, 0), 30, 0xFFD86A, 0.8, 0.1);
        sl.playSound(null, baken.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 2f, 1.3f);
        zeg("vadsrijk.z6raid.ringeling.baken", ChatFormatting.GOLD, bakensAan, bakens.size());
        if (bakensAan >= bakens.size()) {
            licht(sl);
        }
    }

    /** Alle bakens branden: het donker is voorbij, de baas is verdoofd en kwetsbaar. */
    private void licht(ServerLevel sl) {
        // Through einddonker, any remaining shards vanish and Darkness lifts; lichtT then gives
        // 300 ticks of 1.5x damage, while the stun lasts 200.
        einddonker(sl);
        lichtT = 300;
        Statussen.geef(this, Status.VERDOOFD, 200, 1.0, null);
        anim("huil");
        Vfx.flits(sl, zMidden().add(0, 8, 0), 12, 0xFFF4C0);
        kaartAlle("vadsrijk.z6raid.ringeling.licht", 0xFFD62A);
        zegGroep("vadsrijk.z6raid.ringeling.zeg.licht");
    }

    /** Laat scherven hun drager volgen, strooit nieuwe scherven en straft wie niet bij licht staat. */
    private void lensTick(ServerLevel sl, List<ServerPlayer> l) {
        // Iterates over a copy because entries are removed inside the loop, and steekAan can reach
        // einddonker, which clears the map.
        for (Map.Entry<UUID, UUID> e : new ArrayList<>(drager.entrySet())) {
            if (sl.getEntity(e.getKey()) instanceof Z3Doel s && sl.getEntity(e.getValue()) instanceof ServerPlayer p
                    && p.isAlive()) {
                // Keeps a carried shard 2.3 blocks above its carrier every tick.
                s.zetPlek(p.position().add(0, 2.3, 0));
                // dicht bij een dof baken steekt de scherf het vanzelf aan
                for (Z3Doel b : bakens()) {
                    // 6.25 is 2.5 squared, so walking within 2.5 blocks of an unlit beacon lights
                    // it without using the beacon.
                    if (b.stand() == 0 && p.distanceToSqr(b) < 6.25) {
                        drager.remove(e.getKey());
                        scherven.remove(e.getKey());
                        s.discard();
                        steekAan(sl, b);
                        // One shard lights one beacon, so the loop stops after the first.
                        break;
                    }
                }
                continue;
            }
            // If the carrier is gone or dead, or the shard is gone, the entry is dropped; a
            // surviving shard stays where it was last placed and can be picked up again.
            drager.remove(e.getKey());
        }
        // The carrier handling above also runs after the dark ends; shard spawning, Darkness and
        // pulses below run only while donker is set.
        if (!donker) {
            return;
        }
        if (--scherfCd <= 0) {
            scherfCd = 120;
            scherf(sl);
        }
        // Every 40 ticks a 70-tick Darkness is applied, so the effect overlaps and stays on for
        // anyone away from a lit beacon; being near light removes it.
        if (tickCount % 40 == 0) {
            for (ServerPlayer p : l) {
                if (!bijLicht(p)) {
                    p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 70, 0, false, false));
                    continue;
                }
                p.removeEffect(MobEffects.DARKNESS);
            }
        }
        // Every 120 ticks the lens pulse hits only players who are not near a lit beacon.
        if (--pulsCd <= 0) {
            pulsCd = 120;
            Vfx.golf(sl, zMidden().add(0, 10, 0), 6, 0x6A3AA0, 14);
            for (ServerPlayer p : l) {
                if (!bijLicht(p)) {
                    mech(p, 0.08, "lege_lens");
                    Vfx.straal(sl, p.position().add(0, 1, 0), zMidden().add(0, 10, 0), 0.3, 0x8A4AD0, 10);
                }
            }
        }
    }

    /** Staat de speler binnen 5 blokken van een brandend baken? */
    public boolean bijLicht(ServerPlayer p) {
        for (Z3Doel b : bakens()) {
            // 25 is 5 squared, and only lit beacons (stand 1) count.
            if (b.stand() == 1 && p.distanceToSqr(b) < 25.0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        // Keeps the base attack picker idle, since vecht starts every attack.
        rustT = 20; // aanvallen lopen via vecht()
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // Ring flight and the phase-2 tick run before the early return, so rings in flight still
        // land and shards keep following during the intro, the hover or the fall.
        schoppenTick(sl);
        lensTick(sl, l);
        if (lichtT > 0) {
            lichtT--;
        }
        if (fase() >= 3) {
            dansTick(sl);
        }
        if (gietTick() || l.isEmpty() || inIntro() || zweeft() || valT > 0) {
            return;
        }
        // schopCd drops on every pass; once it expires with no rings left, control goes to the
        // stomp branch, so without rings only the stomp is used. trapCd does not drop on a tick
        // where a kick fires.
        if (--schopCd <= 0 && ringenOver() > 0) {
            schopCd = fase() >= 2 ? 180 : 140;
            schop(sl, l);
        } else if (--trapCd <= 0) {
            trapCd = 280;
            teentrap(sl);
        }
    }

    /** Hoeveel ringen per schop. Loopt op met m(). */
    public int perSchop() {
        // Integer division: m() = 4 gives 5 / 2 = 2.
        return Math.max(1, (m() + 1) / 2); // 1 bij 1, 2 bij 3, 3 bij 5
    }

    /** Schopt ringen naar willekeurige strijders; wie er een in de lucht vangt, kost hem een ring. */
    public void schop(ServerLevel sl, List<ServerPlayer> l) {
        anim("schop");
        // Never schedules more rings than remain, although ringenOver drops only when a ring is
        // caught.
        int k = Math.min(perSchop(), ringenOver());
        for (int i = 0; i < k; i++) {
            // Targets are drawn with replacement, so one fighter can get several rings.
            ServerPlayer p = l.get(getRandom().nextInt(l.size()));
            Vec3 v = voetVan(p);
            int soort = getRandom().nextInt(RINGEN.length);
            int duur = tg(40); // vangvenster
            int groep = Vfx.nieuweGroep();
            Vfx.decal(sl, Vorm.cirkel(3.6), v, 0, duur, 0xFF2A2A, groep);
            Vfx.decal(sl, Vorm.cirkel(1.6), v, 0, duur, 0xFF5FC8, groep);
            // The ring lands at the target's feet as they were at the kick; the target moving
            // later does not move it.
            schoppen.add(new Schop(v, soort, duur, new int[1], new HashSet<>()));
            meld(p, "vadsrijk.z6raid.ringeling.ring_komt", ChatFormatting.LIGHT_PURPLE,
                    Component.translatable("vadsrijk.z6raid.ring." + RINGEN[soort]));
        }
        zegGroep("vadsrijk.z6raid.ringeling.zeg.schop");
    }

    /**
     * Advances each ring in flight by one tick, collects catchers during its last 10 ticks and
     * resolves it when its counter reaches duur.
     */
    private void schoppenTick(ServerLevel sl) {
        Iterator<Schop> it = schoppen.iterator();
        while (it.hasNext()) {
            Schop s = it.next();
            // Record components are final, so the tick counter lives in a one-element array that
            // can be incremented in place.
            int t = ++s.t()[0];
            // de boog
            Vec3 boog = position().add(0, getBbHeight(), 0).lerp(s.plek(), Math.min(1, (double) t / s.duur()))
                    .add(0, 3 * Math.sin(Math.PI * t / s.duur()), 0);
            // The arc runs from the top of the boss to the landing spot and rises up to 3 blocks
            // mid-flight; with duur 40 at t = 20, sin(π/2) adds 3. Particles appear every third
            // tick.
            if (t % 3 == 0) {
                Vfx.deeltjes(sl, Deeltje.GLOED, boog, 2, 0xFFD86A, 0.1, 0);
            }
            // in de laatste 10 ticks: wie in de lucht boven de cirkel is, vangt de ring
            if (t >= s.duur() - 10) {
                // A catch needs the player airborne, within 1.9 blocks of the centre horizontally
                // and less than 3 blocks away vertically; meeting this once in the window is
                // enough, and the set ignores repeats.
                for (ServerPlayer p : strijders()) {
                    if (!p.onGround()
                            && p.position().multiply(1, 0, 1).distanceTo(s.plek().multiply(1, 0, 1)) <= 1.9
                            && Math.abs(p.getY() - s.plek().y) < 3) {
                        s.vangers().add(p.getUUID());
                    }
                }
            }
            if (t < s.duur()) {
                continue;
            }
            // Removing through the iterator drops the landed ring while the list is being walked.
            it.remove();
            if (!s.vangers().isEmpty()) {
                // However many players caught it, only one ring is removed, and the full 3% damage
                // is credited to each catcher's contribution.
                gevangen++;
                entityData.set(RINGEN_OVER, Math.max(0, ringenOver() - 1));
                // gevangen: straal terug naar de baas en schade
                Vfx.straal(sl, s.plek().add(0, 1, 0), position().add(0, 1, 0), 0.6, 0xFFD86A, 10);
                Vfx.flits(sl, position().add(0, 1.2, 0), 2, 0xFFD86A);
                double n = maxVads() * 0.03;
                super.krijgSchade(n, null);
                sl.playSound(null, blockPosition(), SoundEvents.ANVIL_PLACE, SoundSource.HOSTILE, 1f, 1.8f);
                for (UUID u : s.vangers()) {
                    if (sl.getEntity(u) instanceof ServerPlayer p) {
                        meld(p, "vadsrijk.z6raid.ringeling.gevangen", ChatFormatting.GOLD);
                        bijdragen().schade(u, n);
                    }
                }
                if (ringenOver() == 0) {
                    kaartAlle("vadsrijk.z6raid.ringeling.geen_ringen", 0xFFD62A);
                }
            } else {
                ontploft++;
                Vfx.golf(sl, s.plek(), 3.8, 0xFF2A2A, 10);
                // op de vloer ontploft-ie: wie erin staat voelt de soort
                List<ServerPlayer> geraakt = mechRond(s.plek(), 3.6, 0.25, "ring_" + RINGEN[s.soort()]);
                // The burst radius of 3.6 matches the outer decal, and the switch cases follow the
                // RINGEN order.
                for (ServerPlayer p : geraakt) {
                    switch (s.soort()) {
                        case 0 -> Statussen.geef(p, Status.BRANDEND, 80,
                                Math.max(0.4, mobLevel() * 0.5), this); // schaalt met het level
                        case 1 -> Statussen.geef(p, Z2Baas.bevroren(), 60, 1, this);
                        // Drains half of the player's maximum energy, clamped at zero.
                        case 2 -> Spelers.data(p).energie =
                                Math.max(0, Spelers.data(p).energie - Spelers.maxEnergie(p) * 0.5);
                        case 3 -> duw(p, s.plek(), 1.6);
                        default -> {
                        }
                    }
                }
                // The swap happens once per burst rather than once per hit player. It pairs a
                // random fighter with the next one in the list, wrapping around, so with exactly
                // two fighters they trade places.
                if (s.soort() == 4) { // wissel: een willekeurige strijder ruilt met de volgende
                    List<ServerPlayer> l = strijders();
                    if (l.size() >= 2) {
                        ServerPlayer a = l.get(getRandom().nextInt(l.size()));
                        ServerPlayer b = l.get((l.indexOf(a) + 1) % l.size());
                        Vec3 pa = a.position();
                        Vec3 pb = b.position();
                        a.teleportTo(pb.x, pb.y, pb.z);
                        b.teleportTo(pa.x, pa.y, pa.z);
                    }
                }
            }
        }
    }

    /** Teentrap: na de aanloop een golf rond de baas die wegduwt. */
    private void teentrap(ServerLevel sl) {
        int w = tg(35);
        // The centre is captured now, so the delayed shockwave hits where the boss stood at
        // wind-up even if it has moved since.
        Vec3 c = position();
        Telegraaf.cirkel(sl, c, 6.5, w, 0xFF2A2A);
        BaasVfx.windup(this, w);
        anim("trap");
        later(w, () -> {
            Vfx.golf(sl, c, 7, 0xFFD86A, 10);
            for (ServerPlayer p : mechRond(c, 6.5, 0.3, "teentrap")) {
                duw(p, c, 1.2);
            }
        });
    }

    /** Fase 3: opstijgen en zweven. */
    private void stijg(ServerLevel sl) {
        // Sets the synced flag and gravity together; the first giant ring comes 60 dansTick calls
        // later.
        entityData.set(ZWEEFT, true);
        setNoGravity(true);
        anim("zweef");
        ringCd = 60;
        ringen3 = 0;
    }

    private void dansTick(ServerLevel sl) {
        // While fallen, the boss counts down and lifts off again when the timer reaches zero,
        // which also restarts the three-ring count.
        if (valT > 0) {
            // na de val weer opstijgen
            if (--valT == 0) {
                stijg(sl);
            }
            return;
        }
        if (!zweeft()) {
            return;
        }
        // zweeft naar een punt boven het midden
        Vec3 boven = zMidden().add(0, 5, 0);
        Vec3 v = boven.subtract(position());
        // Speed is 20% of the remaining distance, capped at 0.25; 10 blocks away gives 0.25 and 1
        // block gives 0.2. Within 0.2 blocks (0.04 squared) it stops.
        setDeltaMovement(v.lengthSqr() > 0.04 ? v.normalize().scale(Math.min(0.25, v.length() * 0.2)) : Vec3.ZERO);

        if (ringT >= 0) {
            // While a ring is active no new one starts, so ringCd only counts between rings.
            if (++ringT >= tg(40)) {
                // laag: springen; hoog: bukken
                boolean laag = "laag".equals(ringNu);
                Vfx.golf(sl, zMidden().add(0, laag ? 0.4 : 2.0, 0), 22, 0xFFD86A, 14);
                for (ServerPlayer p : strijders()) {
                    // A low ring needs the player off the ground and a high ring needs sneaking,
                    // checked only at the moment the ring resolves.
                    boolean goed = laag ? !p.onGround() : p.isShiftKeyDown();
                    if (!goed) {
                        mech(p, 0.30, "reuzenring");
                    }
                }
                ringT = -1;
                ringen3++;
                // The third ring triggers the fall, which clears the hover and resets this count.
                if (ringen3 >= 3) {
                    val(sl);
                }
            }
            return;
        }

        if (--ringCd <= 0) {
            ringCd = 80;
            // The ring type is chosen at random each time, and ringT = 0 starts the tg(40)-long
            // countdown above.
            ringNu = getRandom().nextBoolean() ? "laag" : "hoog";
            ringT = 0;
            Vfx.cast(this,
                    "vadsrijk.vfx.aanval.ring_" + ringNu, tg(40), false);
            kaartAlle("vadsrijk.z6raid.ringeling.ring_" + ringNu,
                    "laag".equals(ringNu) ? 0xFFD62A : 0xA040FF);
            Vfx.decal(sl,
                    Vorm.cirkel(21), zMidden(), 0, tg(40),
                    "laag".equals(ringNu) ? 0xFFD62A : 0xA040FF, Vfx.nieuweGroep());
        }
    }

    /** Na drie reuzenringen valt hij: verdoofd en kwetsbaar tot valT om is. */
    public void val(ServerLevel sl) {
        // The stun and the vulnerable window both last 240 ticks; dansTick's countdown of valT
        // then calls stijg.
        gevallen++;
        ringen3 = 0;
        entityData.set(ZWEEFT, false);
        setNoGravity(false);
        valT = 240;
        Statussen.geef(this, Status.VERDOOFD, 240, 1.0, null);
        anim("val");
        Vfx.schud(sl, zMidden(), 30, 0.8f, 20);
        Vfx.deeltjes(sl, Deeltje.KRISTAL, zMidden().add(0, 10, 0), 50, 0xB080FF, 3.0, 0.2);
        sl.playSound(null, blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 3f, 0.5f);
        kaartAlle("vadsrijk.z6raid.ringeling.val", 0xFFD62A);
    }

    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // geplofd() is read before the superclass call, so the cleanup runs once and the final
        // lines fire only when that call changed the value.
        boolean was = geplofd();
        if (!was && level() instanceof ServerLevel sl) {
            einddonker(sl);
            entityData.set(ZWEEFT, false);
            setNoGravity(false);
            anim("blij");
            zegGroep("vadsrijk.z6raid.ringeling.zeg.einde1");
            Vfx.zuil(sl, position(), 20, 0xFFF4C0, 120);
        }
        super.verslagen(laatste);
        if (!was && geplofd()) {
            zegGroep("vadsrijk.z6raid.ringeling.zeg.einde2");
            zegGroep("vadsrijk.z6raid.ringeling.zeg.einde3");
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Discards the beacons and shards along with the boss; Darkness is stripped only from
        // players within 40 blocks (1600 is 40 squared), and only if the dark was still on.
        if (level() instanceof ServerLevel sl) {
            for (Z3Doel d : bakens()) {
                d.discard();
            }
            for (Z3Doel d : scherven()) {
                d.discard();
            }
            for (ServerPlayer p : sl.players()) {
                if (donker && p.distanceToSqr(this) < 1600.0) {
                    p.removeEffect(MobEffects.DARKNESS);
                }
            }
        }
        super.remove(reason);
    }
}
