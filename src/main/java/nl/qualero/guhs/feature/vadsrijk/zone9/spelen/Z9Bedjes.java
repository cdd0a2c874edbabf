package nl.qualero.guhs.feature.vadsrijk.zone9.spelen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Dag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Ding;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Plek;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Taak;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.potje.Borden;

/**
 * Bedjes springen: zeven drijvende bedden met telkens een kussen ertussen. Wie op het
 * eerste of het laatste bed staat begint een rondje; het andere eindbed halen stopt de
 * tijd. Wie te lang op een bed of kussen blijft staan, zakt erdoor; nat worden betekent
 * opnieuw beginnen.
 */
public final class Z9Bedjes {

    /** Aantal bedden. */
    public static final int BEDDEN = 7;

    /** Tikken op een ding voordat het wegzakt. */
    public static final int ZAK = 30;

    /** Afstand tot het middelste bed waarbinnen spelers meedoen. */
    private static final double BIJ = 56.0;

    /** Hoe diep een ding maximaal wegzakt. */
    private static final double ZAKT = 1.5;

    /** Kleur per bed. */
    static final int[] KLEUREN =
            {0xE05050, 0xF0A040, 0xF4E06A, 0x8CD850, 0x7CC8F0, 0xA060D0, 0xF29AC8};

    /**
     * One floating bed or cushion at a fixed spot. nr runs 1 to BEDDEN for beds and is 0 for
     * cushions. ding is made again whenever it is null or removed.
     */
    private static final class Drijf {
        final Vec3 waar;
        final Z9Ding.Soort soort;
        final int kleur;
        final int nr;
        Z9Ding ding;
        int staat; // tikken dat er iemand op staat
        int weg;   // >0: tikken dat het ding nog weggezakt blijft
        double diep;

        Drijf(Vec3 waar, Z9Ding.Soort soort, int kleur, int nr) {
            this.waar = waar;
            this.soort = soort;
            this.kleur = kleur;
            this.nr = nr;
        }
    }

    /**
     * Filled by vul() and emptied by weg(). The order follows plekken(): beds at even indices,
     * cushions at odd ones.
     */
    private static final List<Drijf> DRIJVEN = new ArrayList<>();
    /** Lopende rondjes: speler -> [startbed, starttik]. */
    private static final Map<UUID, int[]> HUP = new HashMap<>();

    private Z9Bedjes() {}

    /**
     * De plekken van de bedden langs de baan, met telkens een kussen halverwege twee bedden.
     */
    static List<Vec3> plekken() {
        // Gives 2*BEDDEN-1 points, 13 for seven beds, with bed k at index 2(k-1). Each point sits
        // 0.75 above its anchor.
        List<Vec3> l = new ArrayList<>();
        for (int k = 1; k <= BEDDEN; k++) {
            Vec3 b = Z9Plek.nodig("anker_z9_07_bed_" + k).add(0, 0.75, 0);
            if (k > 1) {
                Vec3 a = l.get(l.size() - 1);
                l.add(a.lerp(b, 0.5)); // kussen tussen twee bedden
            }
            l.add(b);
        }
        return l;
    }

    private static void vul() {
        // Only fills an empty list, so later calls keep the same Drijf objects and their counters.
        if (DRIJVEN.isEmpty()) {
            List<Vec3> l = plekken();
            for (int i = 0; i < l.size(); i++) {
                boolean bed = i % 2 == 0;
                // i/2 gives a cushion the colour of the bed before it. For example i=3 lies
                // between beds 2 and 3 and gets KLEUREN[1]. nr is i/2+1, so i=12 is bed 7.
                DRIJVEN.add(new Drijf(l.get(i),
                        bed ? Z9Ding.Soort.BED : Z9Ding.Soort.KUSSEN,
                        KLEUREN[(i / 2) % KLEUREN.length], bed ? i / 2 + 1 : 0));
            }
        }
    }

    static void tick(MinecraftServer s) {
        ServerLevel sl = Vadsrijk.level(s);
        // Without a level or the middle anchor nothing happens, not even weg(). The distance is
        // compared squared, against 56*56.
        Vec3 m = Z9Plek.van("anker_z9_07_bed_4"); // het vierde
        if (sl == null || m == null) {
            return;
        }
        List<ServerPlayer> bij = new ArrayList<>();
        for (ServerPlayer p : sl.players()) {
            if (!p.isSpectator() && p.position().distanceToSqr(m) < BIJ * BIJ) {
                bij.add(p);
            }
        }
        tick(sl, bij);
    }

    static void tick(ServerLevel sl, List<ServerPlayer> bij) {
        // With nobody near, every bed and every running round is dropped.
        if (bij.isEmpty()) {
            weg();
            return;
        }
        vul();
        for (Drijf d : DRIJVEN) {
            // A new ding starts level and unloaded.
            if (d.ding == null || d.ding.isRemoved()) {
                d.diep = 0;
                d.weg = 0;
                d.staat = 0;
                d.ding = Z9Ding.maak(sl, d.soort, d.kleur, d.waar, 0, null);
                if (d.ding == null) {
                    continue;
                }
                d.ding.leven = Integer.MAX_VALUE; // blijft staan tot weg()
            }
            boolean bezet = false;
            // strook net boven het ding
            AABB boven = d.ding.getBoundingBox().inflate(0.05, 0, 0.05).expandTowards(0, 0.35, 0);
            // A player touching two things counts on both. The feet must be no more than 0.3 below
            // the top of the box.
            for (ServerPlayer p : bij) {
                // alleen wie er bovenop staat
                if (p.getBoundingBox().intersects(boven)
                        && p.getY() >= d.ding.getBoundingBox().maxY - 0.3) {
                    bezet = true;
                    op(p, d);
                }
            }
            // weg starts at 60. Above 20 it sinks 0.12 a tick, reaching the 1.5 cap after 13
            // ticks. In the last 20 ticks it rises 0.08 a tick (1.6 in total), so it is back at 0.
            // Standing on it meanwhile counts for nothing.
            if (d.weg > 0) {
                // eerst wegzakken, de laatste 20 tikken weer omhoog
                d.weg--;
                d.diep = d.weg > 20 ? Math.min(ZAKT, d.diep + 0.12) : Math.max(0, d.diep - 0.08);
            } else if (bezet) {
                // Sinks a little while occupied, at most 0.12. The warning comes at 20 and the
                // sinking at ZAK (30).
                d.staat++;
                d.diep = Math.min(0.12, d.diep + 0.02);
                if (d.staat == 20) {
                    // waarschuwing: het ding gaat zo zakken
                    sl.playSound(null, d.ding.blockPosition(), SoundEvents.WOOL_STEP,
                            SoundSource.BLOCKS, 0.8F, 0.6F);
                } else if (d.staat >= ZAK) {
                    // te lang blijven staan: het ding zakt weg
                    d.staat = 0;
                    d.weg = 60;
                    sl.playSound(null, d.ding.blockPosition(), SoundEvents.PLAYER_SPLASH,
                            SoundSource.BLOCKS, 0.5F, 1.3F);
                }
            } else {
                // Recovers 2 a tick, so a brief hop does not reset the count: from 29 it takes 15
                // ticks to reach 0.
                d.staat = Math.max(0, d.staat - 2);
                d.diep = Math.max(0, d.diep - 0.05);
            }
            // zacht deinen
            double deint = Math.sin((sl.getGameTime() + d.nr * 17) / 14.0) * 0.03;
            d.ding.zet(d.waar.add(0, deint - d.diep, 0));
        }
        // een rondje vervalt bij weggaan, nat worden of na 2400 tikken
        HUP.entrySet().removeIf(e -> {
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(e.getKey());
            if (p == null || !bij.contains(p)) {
                return true;
            }
            if (p.isInWater()) {
                Z9Taak.balk(p, "bedjes.nat"); // nat = opnieuw
                return true;
            }
            return sl.getServer().getTickCount() - e.getValue()[1] > 2400;
        });
    }

    /**
     * Called every tick a player stands on the thing. Middle beds do nothing. An end bed starts a
     * round, or restarts it if it is the same bed. The other end bed finishes it.
     */
    private static void op(ServerPlayer p, Drijf d) {
        if (d.nr == 0) {
            return; // kussens tellen niet
        }
        boolean eind = d.nr == 1 || d.nr == BEDDEN;
        int[] h = HUP.get(p.getUUID());
        // The same server clock as the expiry check in tick().
        int nu = p.level().getServer().getTickCount();
        if (eind && (h == null || h[0] == d.nr)) {
            if (h == null) {
                Z9Taak.balk(p, "bedjes.start");
            }
            HUP.put(p.getUUID(), new int[] {d.nr, nu});
        } else if (eind) {
            // Removed before scoring, so a finish counts once. The next tick on this end bed
            // starts a new round from here.
            HUP.remove(p.getUUID());
            int duur = nu - h[1];
            Z9Dag.gespeeld(p, "bedjes");
            Borden.zet(p, "bedjes", duur);
            boolean best = Z9Dag.record(p, "bedjes", duur, true);
            Z9Taak.zeg(p, best ? "bedjes.best" : "bedjes.klaar", Z9Taak.tijd(duur),
                    Z9Taak.tijd(Z9Dag.best(p, "bedjes")));
            Z9Taak.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.6F, 1.4F);
        }
    }

    /**
     * Only things still in the world.
     */
    static List<Z9Ding> dingen() {
        List<Z9Ding> l = new ArrayList<>();
        for (Drijf d : DRIJVEN) {
            if (d.ding != null && !d.ding.isRemoved()) {
                l.add(d.ding);
            }
        }
        return l;
    }

    /**
     * Afterwards vul() rebuilds from the anchors and all rounds are lost.
     */
    static void weg() {
        for (Drijf d : DRIJVEN) {
            if (d.ding != null) {
                d.ding.discard();
            }
        }
        DRIJVEN.clear();
        HUP.clear();
    }
}
