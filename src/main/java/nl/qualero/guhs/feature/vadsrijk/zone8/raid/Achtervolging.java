/*
 * Runs the first raid stage, a chase in which mounted players shoot down wheels while a distance
 * meter fills. zetKlaar resets the state, spawns eight wheels and starts the scenery, then makes
 * the first wheels from the queue rij yellow. Each destroyed yellow wheel reaches kapot, which
 * raises af and tops the yellow set up again from the queue. Once af reaches nodig, springKlaar
 * sets sprongT to 0, and from then on speel hands every call to springTick. springTick launches
 * players from three jump spots and ends the stage once all have jumped and landed.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;

/**
 * Deel 1 Achtervolging: gele wielen afschieten voordat de afstand vol is,
 * daarna springen de spelers vanaf een van de drie sprongplekken.
 */
final class Achtervolging extends RaidDeel {
    /**
     * Speaker for jump spot i, so spot 0, 1 and 2 each get their own voice line.
     */
    private static final String[] WIE_SPRONG = {"zwaan", "kabel", "bram"};

    /**
     * Queue of wheel indices still to turn yellow, filled from volg in zetKlaar and consumed from
     * the front by geelErbij.
     */
    private final List<Integer> rij = new ArrayList<>();
    /**
     * kapot counts a wheel only if it can be removed from this set, so a wheel that is not yellow,
     * or a second kapot call for the same wheel, never raises af.
     */
    private final Set<Integer> geel = new HashSet<>();
    /** Botsing-rust: per speler hoeveel ticks nog geen nieuwe botsing telt. */
    private final Map<UUID, Integer> botsRust = new HashMap<>();
    /** Te-voet-teller: na 12 keer zonder rit krijgt de speler een paard. */
    private final Map<UUID, Integer> teVoet = new HashMap<>();
    /**
     * Players launched once; springTick skips them and uses this set to tell when everyone has
     * gone.
     */
    private final Set<UUID> gesprongen = new HashSet<>();
    /**
     * Players still in their 22-tick flight; the stage cannot finish while this set is non-empty.
     */
    private final Set<UUID> onderweg = new HashSet<>();
    private int af;
    private int nodig;
    private int kanonCd;
    /**
     * -1 means the chase phase; from 0 it counts speel calls during the jump phase.
     */
    private int sprongT = -1;
    /** Afgelegde afstand 0..1; bij 1 is de groep te laat. */
    double afstand;
    /**
     * Divided by tijd * 20 per speel call, so at 20 calls a second it reads as seconds: 330 fills
     * the meter in 6600 calls while no wheel is down.
     */
    int tijd = 330;
    int botsingen;
    int inslagen;

    Achtervolging() { super(1); }

    int af() { return af; }
    int nodig() { return nodig; }
    Set<Integer> geel() { return geel; }
    boolean springen() { return sprongT >= 0; }

    @Override
    protected void zetKlaar(ServerLevel sl) {
        af = 0;
        afstand = 0;
        sprongT = -1;
        kanonCd = 120;
        geel.clear();
        rij.clear();
        gesprongen.clear();
        onderweg.clear();
        botsRust.clear();
        teVoet.clear();
        // volg has eight entries, so nodig above 8 would overrun it in the loop below.
        nodig = Z8Schaal.wielen(n());
        List<Integer> levels = new ArrayList<>();
        for (ServerPlayer p : Z8Raid.leden(sl)) levels.add(Spelers.level(p));
        tijd = Z8Schaal.tijd(n(), levels);
        // Solo raids and group raids take the wheels in different orders.
        int[] volg = n() == 1
                ? new int[] {6, 5, 2, 1, 7, 4, 3, 0}
                : new int[] {6, 1, 5, 2, 7, 0, 4, 3};
        for (int i = 0; i < nodig; i++) rij.add(volg[i]);
        // All eight wheels are spawned even when nodig is smaller; wheels 0 to 3 face 180 degrees
        // and the rest face 0.
        for (int i = 0; i < 8; i++) {
            zet(sl, Z8RaidRegistry.WIEL.get(), i, Z8Schaal.wielVads(n()),
                    Z8RaidPlekken.wiel(i), i < 4 ? 180f : 0f);
        }
        Decorbaan.begin(sl, 4 + n() / 2);
        geelErbij(sl);
    }

    @Override
    protected void start(ServerLevel sl) {
        zeg(sl, "brie", "vadsrijk.z8raid.achtervolging.start");
        later(70, () -> zeg(sl, "trompetje", "vadsrijk.z8raid.achtervolging.trompetje"));
    }

    /**
     * Linear search by nummer; returns null once the wheel has been discarded in kapot.
     */
    @Nullable RaidDoel wiel(ServerLevel sl, int i) {
        for (RaidDoel d : alle(sl, Z8RaidRegistry.WIEL.get())) {
            if (d.nummer == i) return d;
        }
        return null;
    }

    /** Maakt wielen uit de rij geel en raakbaar tot het aantal uit Z8Schaal.geel. */
    private void geelErbij(ServerLevel sl) {
        // Stops when the yellow set is full or the queue is empty. The index joins geel even when
        // its wheel entity is missing.
        while (geel.size() < Z8Schaal.geel(n()) && !rij.isEmpty()) {
            int i = rij.remove(0);
            geel.add(i);
            RaidDoel d = wiel(sl, i);
            if (d != null) {
                d.zetStand(1);
                d.zetRaakbaar(true);
                Vfx.zuil(sl, d.position(), 12, 0xFFD62A, 60);
            }
        }
    }

    @Override
    public void geraakt(Z3Doel d, double n, @Nullable LivingEntity bron) {
        if (d.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.CRIT, d.getX(), d.getY() + 5, d.getZ(), 4, 1.5, 2, 0.6, 0.1);
        }
    }

    @Override
    public void kapot(Z3Doel d, @Nullable LivingEntity bron) {
        // Leaves the stage untouched when the wheel is not on a server level or was not yellow.
        if (!(d.level() instanceof ServerLevel sl) || !geel.remove(d.nummer)) return;
        af++;
        Vec3 v = d.position().add(0, 6, 0);
        Vfx.deeltjes(sl, Deeltje.ROOK, v, 30, 0xC8A070, 3, 0.1);
        sl.sendParticles(ParticleTypes.EXPLOSION, v.x, v.y, v.z, 6, 2, 2, 1, 0);
        sl.playSound(null, d.blockPosition(), SoundEvents.ITEM_BREAK.value(),
                SoundSource.HOSTILE, 2f, 0.5f);
        Vfx.schud(sl, d.position(), 60, 0.4f, 10);
        // Dropped from dingen before discard, so later lookups no longer see the wheel.
        dingen.remove(d.getUUID());
        d.discard();
        // Het decor loopt trager per afgeschoten wiel
        Decorbaan.snelheid(sl, 0.62f * (1f - 0.05f * af));
        if (af >= nodig) {
            zeg(sl, "brie", "vadsrijk.z8raid.achtervolging.laatste");
            springKlaar(sl);
        } else {
            // af % 2 alternates between two voice lines.
            zeg(sl, "brie", "vadsrijk.z8raid.achtervolging.wiel." + (af % 2));
            for (ServerPlayer p : spelers(sl)) {
                Z8RaidBaas.meld(p, "vadsrijk.z8raid.achtervolging.af", ChatFormatting.GOLD, af, nodig);
            }
            geelErbij(sl);
        }
    }

    /** Alle wielen af: het decor stopt en de drie sprongplekken verschijnen. */
    private void springKlaar(ServerLevel sl) {
        // From here speel stops filling the meter and firing the cannon.
        sprongT = 0;
        Decorbaan.vrij(sl);
        for (int i = 0; i < 3; i++) {
            RaidDoel d = zet(sl, Z8RaidRegistry.SPRONG.get(), i, 100,
                    Z8RaidPlekken.sprong(i), i == 0 ? 180f : i == 1 ? 90f : 0f);
            if (d != null) d.zetStand(i);
            Vfx.zuil(sl, Z8RaidPlekken.sprong(i), 20, 0x7AE0FF, 600);
        }
        Z8Raid.titelAlle(sl, "vadsrijk.z8raid.achtervolging.spring",
                "vadsrijk.z8raid.achtervolging.spring.onder");
    }

    private void spring(ServerLevel sl, ServerPlayer p, int i) {
        gesprongen.add(p.getUUID());
        onderweg.add(p.getUUID());
        RaidRit.stop(p);
        // Omhoog en horizontaal richting het anker lanceren
        Vec3 d = Vec3.atBottomCenterOf(Z8RaidPlekken.anker())
                .subtract(p.position()).multiply(1, 0, 1).normalize();
        p.setDeltaMovement(d.x * 0.5, 1.5, d.z * 0.5);
        // Makes the server send the new velocity to the client.
        p.hurtMarked = true;
        zeg(sl, WIE_SPRONG[i], "vadsrijk.z8raid.achtervolging.sprong." + i);
        sl.playSound(null, p.blockPosition(), SoundEvents.ENDER_DRAGON_FLAP,
                SoundSource.PLAYERS, 1f, 1.3f);
        sl.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY(), p.getZ(), 16, 0.5, 0.3, 0.5, 0.05);
        // Na de sprong naar de landingsplek zetten
        later(22, () -> {
            onderweg.remove(p.getUUID());
            // The flight still counts as over for a player who left, so onderweg can empty.
            if (p.hasDisconnected()) return;
            Z8Raid.naar(p, Vec3.atBottomCenterOf(Z8RaidPlekken.landing(2)), 90f);
        });
    }

    @Override
    protected void speel(ServerLevel sl, List<ServerPlayer> l) {
        for (ServerPlayer p : l) {
            if (gesprongen.contains(p.getUUID())) continue;
            // Players flying in creative mode are never put back on a horse.
            if (p.isCreative() && p.getAbilities().flying) continue;
            if (RaidRit.rijdt(p)) { teVoet.remove(p.getUUID()); continue; }
            // Te lang zonder rit: weer op een paard zetten
            if (teVoet.merge(p.getUUID(), 1, Integer::sum) >= 12) {
                teVoet.remove(p.getUUID());
                if (p.isPassenger()) p.stopRiding();
                RaidRit.start(p, Z8RaidPlekken.baan(), 10, 0.55, null);
                Z8RaidBaas.meld(p, "vadsrijk.z8raid.achtervolging.paard", ChatFormatting.GOLD);
            }
        }
        botsen(sl, l);
        // Gele wielen die nog leven weer geel en raakbaar maken
        if (t % 20 == 0) {
            for (int i : geel) {
                RaidDoel d = wiel(sl, i);
                if (d != null && d.vads() > 0 && (!d.raakbaar() || d.stand() != 1)) {
                    d.zetStand(1);
                    d.zetRaakbaar(true);
                    Vfx.zuil(sl, d.position(), 12, 0xFFD62A, 60);
                }
            }
        }
        // In the jump phase the meter, the wipe and the cannon are all skipped.
        if (sprongT >= 0) {
            springTick(sl, l);
            return;
        }
        // Fewer wheels standing slows the meter: with af = 4 the step is 0.8 / (tijd * 20).
        afstand += (1.0 - 0.05 * af) / (tijd * 20.0);
        if (afstand >= 1.0) {
            zeg(sl, "brie", "vadsrijk.z8raid.achtervolging.telaat");
            zeg(sl, "bram", "vadsrijk.z8raid.achtervolging.bram");
            Z8Raid.wipe(sl, g);
            return;
        }
        // Kaaskogels op de plek van willekeurige spelers
        if (--kanonCd <= 0 && !l.isEmpty()) {
            // The cooldown is 100 ticks for solo raids and 80 for groups.
            kanonCd = n() == 1 ? 100 : 80;
            int m = Math.min(l.size(), Z8Schaal.mech(n()));
            for (int i = 0; i < m; i++) {
                // Targets are drawn with replacement, so one player can take several impacts in
                // the same volley.
                ServerPlayer p = l.get(sl.getRandom().nextInt(l.size()));
                // The impact uses the player's X and Z but the anchor's height.
                Vec3 v = new Vec3(p.getX(), Z8RaidPlekken.anker().getY(), p.getZ());
                inslagen++;
                inslag(sl, v, 3.2, 34, 0.15, "kaaskogel", ParticleTypes.ITEM_SLIME);
            }
            sl.playSound(null, Z8RaidPlekken.anker().above(20),
                    SoundEvents.DRAGON_FIREBALL_EXPLODE, SoundSource.HOSTILE, 1.5f, 1.3f);
        }
        if (t % 300 == 0) {
            // t / 300 % 4 cycles through four lines: t = 300 gives 1, 600 gives 2, 1200 gives 0.
            zeg(sl, "trompetje", "vadsrijk.z8raid.achtervolging.tussen." + (t / 300 % 4));
        }
        if (t % 100 == 0) {
            for (int i : geel) {
                RaidDoel d = wiel(sl, i);
                if (d != null) Vfx.zuil(sl, d.position(), 12, 0xFFD62A, 50);
            }
        }
    }

    /** Botsingen van de paarden met hindernissen uit de decorbaan. */
    private void botsen(ServerLevel sl, List<ServerPlayer> l) {
        // Counts each cooldown down and removes it at 0, so the 30 set below shields a player for
        // 30 calls.
        botsRust.replaceAll((k, v) -> v - 1);
        botsRust.values().removeIf(v -> v <= 0);
        List<RaidDecor> stukken = null;
        for (ServerPlayer p : l) {
            Raidpaard e = RaidRit.paard(p);
            // Players without a horse, with their horse in the air, or still cooling down cannot
            // collide.
            if (e == null || e.inLucht() || botsRust.containsKey(p.getUUID())) continue;
            // The scenery pieces are fetched only once a player actually needs the check.
            if (stukken == null) stukken = Decorbaan.stukken(sl);
            for (RaidDecor d : stukken) {
                if (!d.hindernis()) continue;
                // An axis-aligned box test of 1.7 on X and 1.9 on Z; the break allows at most one
                // collision per player per call.
                if (Math.abs(d.getX() - e.getX()) < 1.7
                        && Math.abs(d.getZ() - e.getZ()) < 1.9) {
                    botsingen++;
                    botsRust.put(p.getUUID(), 30);
                    e.bots();
                    raak(p, 0.07, "hooibaal");
                    break;
                }
            }
        }
    }

    /** De sprong: spelers bij een sprongplek, of na de tijd, laten springen. */
    private void springTick(ServerLevel sl, List<ServerPlayer> l) {
        sprongT++;
        for (ServerPlayer p : l) {
            if (gesprongen.contains(p.getUUID())) continue;
            for (int i = 0; i < 3; i++) {
                Vec3 v = Z8RaidPlekken.sprong(i);
                double dx = p.getX() - v.x;
                double dz = p.getZ() - v.z;
                // 12.96 is 3.6 squared. After 1200 jump ticks the test is true at i = 0, so every
                // remaining player jumps from the first spot.
                if (dx * dx + dz * dz < 12.96 || sprongT > 1200) {
                    spring(sl, p, i); // binnen 3.6 blokken, of de tijd om
                    break;
                }
            }
        }
        // Iedereen gesprongen en niemand meer onderweg: halte klaar
        boolean over = false;
        // over becomes true if any present player has not jumped yet.
        for (ServerPlayer p : l) over |= !gesprongen.contains(p.getUUID());
        // Needs at least one jump, so an empty player list never finishes the stage.
        if (!gesprongen.isEmpty() && !over && onderweg.isEmpty()) {
            Z8Raid.halteKlaar(sl, 1);
        }
    }

    @Override
    void stop(ServerLevel sl) {
        // Alle lopende ritten stoppen
        for (ServerPlayer p : sl.players()) {
            // Stops the ride of every player in the level who has a horse, not only raid members.
            if (RaidRit.paard(p) != null) RaidRit.stop(p);
        }
        super.stop(sl);
    }

    @Override
    List<Object[]> hud() {
        // Each row holds a text key, a fill fraction and a flag; nodig == 0 avoids dividing by
        // zero.
        if (sprongT >= 0) {
            return List.of(new Object[][] {{"vadsrijk.z8raid.hud.springen", 1f, true}});
        }
        return List.of(
                new Object[] {"vadsrijk.z8raid.hud.wielen", nodig == 0 ? 0f : af / (float) nodig, false},
                new Object[] {"vadsrijk.z8raid.hud.veld", (float) afstand, false});
    }
}
