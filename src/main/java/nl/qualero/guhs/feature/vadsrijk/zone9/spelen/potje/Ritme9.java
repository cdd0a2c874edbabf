/*
 * Runs rhythm games on a floor of tiles, where each step of a Vloer's wijs sequence names the tile
 * to stand on shortly after the beat. A Vloer bundles the tiles, tile size, per-tile tone,
 * sequence, step length and story keys. soort turns a Vloer into a SpelSoort whose factory builds
 * a Ritme9 bound to that floor. Timing and scoring live in a RitmeSpel kept in Deelnemer.staat,
 * which the per-player tik steps each tick. tik then draws markers, checks the player's position,
 * calls raak and ends the participant once the RitmeSpel reports it is over.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.potje;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Deelnemer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.RitmeSpel;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Plek;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Taak;

/**
 * Ritmespellen op tegels: op de tel op de aangewezen tegel staan.
 */
public final class Ritme9 extends Z9Potje {
    /**
     * Eén vloer: de tegels, hoe ruim een tegel telt, de toon per tegel, de volgorde van tegels
     * ({@code wijs}) en het aantal ticks per stap ({@code tel}).
     */
    public record Vloer(
            String id,
            Supplier<List<Vec3>> tegels,
            double straal,
            int[] toon,
            int[] wijs,
            int tel,
            Supplier<Vec3> naast,
            String gespeeld,
            String verhaal,
            String quest) {
        /**
         * Thresholds sit at 34%, 62% and 86% of wijs.length*2, the same maximum that maximum()
         * reports, rounded down by integer division. KOOR's 29 steps give a maximum of 58 and
         * thresholds 19, 35 and 49.
         */
        int[] grenzen() {
            var m = wijs.length * 2;
            return new int[] {m * 34 / 100, m * 62 / 100, m * 86 / 100};
        }

        /**
         * Averages the tile positions, so the floor must have at least one tile.
         */
        Vec3 midden() {
            var s = Vec3.ZERO;
            for (var v : tegels.get()) {
                s = s.add(v);
            }
            return s.scale(1.0 / tegels.get().size());
        }

        /**
         * Distance from the centre to the farthest tile, plus a 12-block margin.
         */
        double ver() {
            var m = midden();
            return tegels.get().stream().mapToDouble(v -> v.distanceTo(m)).max().orElse(0) + 12;
        }
    }

    /**
     * Each entry indexes the floor's tile list, so values must stay below that floor's tile count:
     * EENDJES reaches 5 of 8 tiles, WALS 11 of 12, and SPIN and VUUR 5 of 6.
     */
    private static final int[] EENDJES = {0, 1, 2, 3, 4, 4, 5, 5, 5, 5, 4, 4, 5, 5, 5, 5, 4, 4, 3, 3, 3, 3, 2, 2, 1, 1, 1, 1,
        0};
    private static final int[] WALS = {0, 1, 2, 1, 2, 3, 2, 3, 4, 5, 4, 5, 6, 7, 6, 7, 8, 9, 8, 9, 10, 11, 10, 11, 0, 1,
        0, 11, 10, 9, 8, 9, 8, 7, 6, 5};
    private static final int[] SPIN =
        {0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0, 1, 2, 1, 2, 3, 2, 3, 4, 3, 4, 5, 4, 5, 4, 3, 4, 3, 2, 1, 2, 1, 0};
    private static final int[] VUUR = {0, 1, 2, 3, 4, 5, 0, 5, 4, 3, 2, 1, 0, 1, 2, 1, 2, 3, 4, 3, 4, 5, 0};

    /**
     * Every toon array has one entry per tile: 8 here, 12 for DANS and 6 for the others.
     */
    public static final Vloer KOOR = new Vloer(
            "z9_koor",
            () -> reeks("z9_09_toon_", 8),
            1.7,
            new int[] {6, 8, 10, 11, 13, 15, 17, 18},
            EENDJES,
            22,
            () -> Z9Plek.nodig("z9_09_koor_spel"),
            "koor",
            "koor",
            "z9_le1_koor");
    public static final Vloer DANS = new Vloer(
            "z9_dans",
            () -> reeks("z9_05_tegel_", 12),
            1.15,
            new int[] {6, 10, 13, 18, 13, 10, 8, 11, 15, 20, 15, 11},
            WALS,
            16,
            () -> Z9Plek.nodig("z9_05_balzaal"),
            "bal",
            "",
            "");
    public static final Vloer SPINNEN = new Vloer(
            "z9_spin",
            Ritme9::spinTegels,
            1.05,
            new int[] {6, 8, 10, 13, 15, 18},
            SPIN,
            14,
            () -> Z9Plek.nodig("z9_13_spin"),
            "raad",
            "spin",
            "z9_re1_draad");
    public static final Vloer VUURDANS = new Vloer(
            "z9_vuur",
            Ritme9::vuurTegels,
            1.4,
            new int[] {6, 10, 13, 18, 13, 10},
            VUUR,
            22,
            () -> Z9Plek.nodig("z9_vuur"),
            "raad",
            "",
            "");

    public static final List<Vloer> ALLE = List.of(KOOR, DANS, SPINNEN, VUURDANS);

    private final Vloer vloer;

    private Ritme9(Vloer v, SpelSoort soort, ServerLevel level, long seed) {
        super(soort, level, seed);
        vloer = v;
    }

    /**
     * The factory lambda captures v, so each game built from this SpelSoort plays that floor;
     * wijs.length*2 matches grenzen() and maximum().
     */
    public static SpelSoort soort(Vloer v) {
        return new SpelSoort(
                v.id(),
                (s, l, seed) -> new Ritme9(v, s, l, seed),
                1,
                v::midden,
                v.ver(),
                v.naast(),
                v.grenzen(),
                false,
                20,
                v.wijs().length * 2,
                0);
    }

    public static boolean start(ServerPlayer p, Vloer v) {
        return Z9Potje.start(p, soort(v)) != null;
    }

    /** De plekken {@code kop}1 tot en met {@code kop}{@code n}. */
    static List<Vec3> reeks(String kop, int n) {
        // Names are 1-based, so reeks("z9_09_toon_", 8) looks up z9_09_toon_1 through
        // z9_09_toon_8.
        var l = new ArrayList<Vec3>();
        for (var i = 1; i <= n; i++) {
            l.add(Z9Plek.nodig(kop + i));
        }
        return l;
    }

    /** Zes tegels op een rij bij de spinplek, twee blokken uit elkaar. */
    static List<Vec3> spinTegels() {
        var l = new ArrayList<Vec3>();
        var o = Z9Plek.nodig("z9_13_spin");
        for (var i = 0; i < 6; i++) {
            // The x offsets run -5.5, -3.5, -1.5, 0.5, 2.5 and 4.5, each 1.5 blocks toward -z.
            l.add(o.add(-5.5 + 2 * i, 0, -1.5));
        }
        return l;
    }

    /** Zes tegels in een ring om het vuur. */
    static List<Vec3> vuurTegels() {
        var l = new ArrayList<Vec3>();
        var m = Z9Plek.nodig("z9_vuur").add(0, 0, -2);
        for (var i = 0; i < 6; i++) {
            // Angles run 30°, 90° and so on to 330°, on radius 3.4 around a point 2 blocks toward
            // -z from the fire. Tile 0 lands about 1.7 along x and 2.94 along z from that point.
            var a = Math.toRadians(30 + i * 60);
            l.add(m.add(Math.sin(a) * 3.4, 0, Math.cos(a) * 3.4));
        }
        return l;
    }

    RitmeSpel ritme(Deelnemer d) {
        if (!(d.staat instanceof RitmeSpel)) {
            // Created on first use, replacing any state that isn't a RitmeSpel. The fourth
            // argument is min(8, tel/2-1), giving 8 for a tel of 22, 7 for 16 and 6 for 14.
            d.staat = new RitmeSpel(vloer.wijs(), vloer.tel(), 4, Math.min(8, vloer.tel() / 2 - 1), 2);
        }
        return (RitmeSpel) d.staat;
    }

    private boolean op(ServerPlayer p, int tegel) {
        var t = vloer.tegels().get().get(tegel);
        // A tile counts as a square of side 2·straal on x and z (3.4 blocks for KOOR), with the
        // feet less than 2.2 blocks from the tile height.
        return Math.abs(p.getX() - t.x) <= vloer.straal()
                && Math.abs(p.getZ() - t.z) <= vloer.straal()
                && Math.abs(p.getY() - t.y) < 2.2;
    }

    @Override
    protected boolean plaats(Deelnemer d, ServerPlayer p) {
        /* Op de eerste tegel zetten, kijkend naar de tweede. */
        var l = vloer.tegels().get();
        var a = l.get(vloer.wijs()[0]);
        var b = l.get(vloer.wijs()[1]);
        // Minecraft yaw from the direction a→b is atan2(-dx, dz); with b one block toward +x, the
        // yaw is -90, facing +x. This needs wijs to have at least two steps.
        naar(d, p, a, (float) Math.toDegrees(Math.atan2(-(b.x - a.x), b.z - a.z)), 15);

        Z9Taak.zeg(p, "ritme.uitleg");
        ritme(d); // staat aanmaken
        return true;
    }

    @Override
    protected int duur() {
        // Four extra steps plus one per wijs entry, each tel ticks long, then 40 spare ticks; KOOR
        // gives (4+29)·22+40 = 766.
        return (4 + vloer.wijs().length) * vloer.tel() + 40;
    }

    @Override
    protected void tik(int t) {
        for (var d : actief()) {
            var p = speler(d);
            // Participants without an online player are skipped, so their RitmeSpel is not
            // stepped.
            if (p != null) {
                tik(d, p, t);
            }
        }
    }

    private void tik(Deelnemer d, ServerPlayer p, int t) {
        var r = ritme(d);
        var wijs = vloer.wijs();
        var l = vloer.tegels().get();

        // stap() is called once per tick here, and a GEMIST verdict from it plays a low bass note.
        if (r.stap() == RitmeSpel.Oordeel.GEMIST) {
            Z9Taak.geluid(p, SoundEvents.NOTE_BLOCK_BASS, 0.4f, 0.6f);
        }

        /* Aftellen voor het begin. */
        var tel = r.aftelTel();
        if (tel > 0) {
            p.sendOverlayMessage(
                    Component.literal(String.valueOf(tel)).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            Z9Taak.geluid(p, SoundEvents.NOTE_BLOCK_HAT, 0.8f, 1.2f);
        }

        /* De komende tegel aanwijzen, en de tegel daarna aankondigen. */
        var k = r.komend();
        // While step k is still open, its tile is marked every other tick.
        if (t % 2 == 0 && r.open(k)) {
            Z9Taak.vonk(p, ParticleTypes.HAPPY_VILLAGER, l.get(wijs[k]).add(0, 0.3, 0), 4, 0.35, 0);
            Z9Taak.vonk(p, ParticleTypes.END_ROD, l.get(wijs[k]).add(0, 0.9, 0), 1, 0.15, 0);
        }
        // The next tile gets a preview only when it differs, so a repeated tile is not marked
        // twice.
        if (t % 4 == 0 && k + 1 < wijs.length && wijs[k + 1] != wijs[k]) {
            Z9Taak.vonk(p, ParticleTypes.ENCHANT, l.get(wijs[k + 1]).add(0, 0.5, 0), 2, 0.3, 0);
        }
        if (r.beat() >= 0) {
            Z9Taak.geluid(p, SoundEvents.NOTE_BLOCK_HAT, 0.35f, 0.9f);
        }

        var na = r.na();
        // i is the step that na falls in, and na - i·tel is how far into that step the player is.
        // With tel 22 and na 47 that is step 2, 3 ticks in, which counts only if it is within
        // raakGoed.
        var i = na < 0 ? -1 : na / vloer.tel();
        if (i >= 0
                && i < wijs.length
                && na - i * vloer.tel() <= r.raakGoed
                && r.open(i)
                && op(p, wijs[i])) {
            var o = r.raak(wijs[i]);
            // Only PERFECT and GOED update the score and play the tile's note. The pitch is
            // 2^((toon-12)/12), so toon 6 gives about 0.71 and toon 18 about 1.41.
            if (o == RitmeSpel.Oordeel.PERFECT || o == RitmeSpel.Oordeel.GOED) {
                d.score = r.punten();
                d.invoer = true;
                /* Toonhoogte uit de toon van de tegel, 12 is de grondtoon. */
                Z9Taak.geluid(
                        p, SoundEvents.NOTE_BLOCK_FLUTE, 0.9f, (float) Math.pow(2, (vloer.toon()[wijs[i]] - 12) / 12.0));
                Z9Taak.vonk(p, ParticleTypes.NOTE, p.position().add(0, 2.1, 0), 1, 0.2, 0);
                /* Elke acht op rij melden. */
                if (r.reeks() > 0 && r.reeks() % 8 == 0) {
                    Z9Taak.balk(p, "ritme.reeks", r.reeks());
                }
            }
        }
        // Ends the participant once the RitmeSpel reports the sequence is over.
        if (r.voorbij()) {
            af(d);
        }
    }

    @Override
    protected void hud(Deelnemer d, CompoundTag tag) {
        // Shows the steps hit out of the sequence length.
        regel(
                tag,
                Component.translatable(
                        "vadsrijk.z9spelen.ritme.hud", ritme(d).geraakt(), vloer.wijs().length));
    }

    @Override
    protected int maximum() {
        // The same maximum used by grenzen() and passed to the SpelSoort.
        return vloer.wijs().length * 2;
    }

    @Override
    protected String gespeeld() {
        return vloer.gespeeld();
    }

    @Override
    protected String verhaal() {
        return vloer.verhaal();
    }

    @Override
    protected String quest() {
        return vloer.quest();
    }
}
