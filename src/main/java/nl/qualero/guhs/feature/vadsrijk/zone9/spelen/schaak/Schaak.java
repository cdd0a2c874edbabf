/*
 * Runs chess puzzles on a large in-world board made of entities, with one Sessie per board shared
 * by party members. menu or blader leads to begin or doeMee, which register the player in VAN and
 * SESSIES and draw the pieces. Clicks on piece entities, or right-clicks on blocks through the
 * listener in init, reach Sessie.klik, which checks the move with Schaakregels. tick drives each
 * session's stap every server tick: it animates a move over 14 ticks, plays black's reply 24 ticks
 * later in two-move puzzles, and ends the session when it is empty, after 30 minutes, or 8 seconds
 * after it is solved. Solved puzzles are kept as bits in long values in each player's Z9Dag data.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.schaak;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import nl.qualero.guhs.feature.vadsrijk.karakter.Karakter;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.SpelBlok;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Dag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Ding;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Plek;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Taak;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Vraag;

/**
 * Schaakpuzzels op een groot bord in zone 9. Je speelt altijd wit: klik een stuk
 * en dan het doelvak, waarna het stuk zelf over het bord loopt.
 * {@link #testHoek} laat een test het bord zelf plaatsen.
 */
public final class Schaak {

    /** Vaklengte in blokken. */
    public static final int VAK = 4;
    /** Bereik rond het midden van het bord. */
    public static final double BIJ = 56.0;

    /**
     * Marker colours as RGB: yellow marks the hinted from-square, pink the player's selection,
     * green the hinted target.
     */
    private static final int GEEL = 0xFFE27A;
    private static final int ROZE = 0xFF8AC8;
    private static final int GROEN = 0x8CE070;

    /**
     * Every running session; tick, stop and doeMee use it to decide whether a session still
     * exists.
     */
    private static final List<Sessie> SESSIES = new ArrayList<>();
    /**
     * Player UUID to that player's session; several players can map to the same session.
     */
    private static final Map<UUID, Sessie> VAN = new ConcurrentHashMap<>();

    /** Test: a1-hoek overschrijven, anders uit Z9Plek. */
    @Nullable
    public static BlockPos testHoek;

    private Schaak() {}

    /** Een lopend potje; party-genoten kunnen meedoen. */
    static final class Sessie {
        final ServerLevel level;
        final Puzzel puzzel;
        final Set<UUID> spelers = new LinkedHashSet<>();
        final List<Z9Ding> stukken = new ArrayList<>();
        final List<Z9Ding> vlakken = new ArrayList<>();
        /**
         * Updated as soon as a move is played, so during an animation it is already ahead of the
         * entities.
         */
        char[] bord;
        int fase; // 0 = jij, 1 = zwart, 2 = nog-een, 3 = gedaan
        /**
         * Wrong attempts since the last move played; reaching 3 and 6 reveals the hints in merk.
         */
        int fouten;
        /**
         * Selected square 0..63, or -1 when nothing is selected.
         */
        int kies = -1;
        /**
         * Ticks since the current move started or since the last arrival; it times the animation,
         * black's delay and the end wait.
         */
        private int tik;
        /**
         * Ticks since the session started; never reset.
         */
        private int totaal;
        /**
         * The move being animated; while it is set, klik ignores clicks and merk shows no markers.
         */
        @Nullable private Schaakregels.Zet loopt;
        @Nullable private Z9Ding loper;

        /**
         * The board comes from the puzzle, but no entities exist until teken is called.
         */
        Sessie(ServerLevel level, Puzzel p) {
            this.level = level;
            this.puzzel = p;
            this.bord = p.bord();
        }

        /** Spelers die online zijn. */
        List<ServerPlayer> wie() {
            // Players who are offline stay in spelers; they are only skipped here.
            List<ServerPlayer> l = new ArrayList<>();
            for (UUID u : spelers) {
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(u);
                if (p != null) l.add(p);
            }
            return l;
        }

        // ---- het bord: eigen entities, eigen beweging ----

        void teken() {
            // Rebuilds all piece entities and markers from bord; it runs at start and when a party
            // member joins.
            ruim();
            for (int v = 0; v < 64; v++) if (bord[v] != 0) stuk(v, bord[v]);
            merk();
        }

        private void stuk(int v, char c) {
            // White pieces are turned 180 degrees, and the filter passed in only accepts players
            // of this session.
            Z9Ding d = Z9Ding.maak(level, Z9Ding.Soort.STUK, c, midden(v),
                    Schaakregels.wit(c) ? 180 : 0, p -> spelers.contains(p.getUUID()));
            // If maak returns null, that square simply has no entity.
            if (d == null) return;
            d.leven = Integer.MAX_VALUE; // blijft staan tot het potje gaat
            // The square is taken from where the entity stands when clicked, so a piece that has
            // moved reports its new square.
            d.opKlik = (p, x) -> klik(p, vakVan(x.position()));
            stukken.add(d);
        }

        @Nullable
        private Z9Ding stukOp(int v) {
            // Entities are not indexed by square, so the first live piece within 1 block (squared
            // distance below 1) of the square's centre counts.
            Vec3 m = midden(v);
            for (Z9Ding d : stukken)
                if (!d.isRemoved() && d.position().distanceToSqr(m) < 1) return d;
            return null;
        }

        /** De kleurvakjes op het bord: je keuze, en na fouten een hint. */
        void merk() {
            // Markers are always discarded and rebuilt from the current state.
            vlakken.forEach(Entity::discard);
            vlakken.clear();
            // No markers during black's turn, after the puzzle is solved, or while a piece is
            // moving.
            if (fase == 1 || fase == 3 || loopt != null) return;
            // In phase 2 the hints point at the mating move, otherwise at white's first move.
            Schaakregels.Zet goed = Schaakregels.Zet.van(fase == 2 ? puzzel.mat() : puzzel.zet());
            if (kies >= 0) vlak(kies, ROZE);
            // The yellow from-square is left out when it is already the pink selection.
            if (fouten >= 3 && kies != goed.van()) vlak(goed.van(), GEEL);
            if (fouten >= 6) vlak(goed.naar(), GROEN);
        }

        private void vlak(int v, int kleur) {
            // Raised 0.03 above the square's centre height.
            Z9Ding d = Z9Ding.maak(level, Z9Ding.Soort.VLAK, kleur,
                    midden(v).add(0, 0.03, 0), 0, p -> spelers.contains(p.getUUID()));
            if (d == null) return;
            d.leven = Integer.MAX_VALUE;
            vlakken.add(d);
        }

        void ruim() {
            stukken.forEach(Entity::discard);
            vlakken.forEach(Entity::discard);
            stukken.clear();
            vlakken.clear();
            loper = null;
        }

        /** Een zet is gespeeld: het stuk begint aan zijn reis (geslagen stukken ruimt het al). */
        private void zetNu(Schaakregels.Zet z) {
            // The moving entity and any captured entity are found before bord changes; the
            // captured one is removed at once.
            loper = stukOp(z.van());
            Z9Ding ander = stukOp(z.naar());
            if (ander != null) {
                ander.discard();
                stukken.remove(ander);
            }
            // The board advances immediately, the selection and mistake count reset, and the
            // animation starts from tick 0.
            bord = Schaakregels.doe(bord, z);
            kies = -1;
            fouten = 0;
            loopt = z;
            tik = 0;
            // Because loopt is now set, this only clears the markers.
            merk();
        }

        /** Eén tik; {@code true} als de sessie weg mag. */
        boolean stap() {
            // Both counters go up on every call.
            tik++;
            totaal++;
            // Wie niet meer bij het bord is, valt af.
            for (ServerPlayer p : wie())
                if (p.level() != level || p.position().distanceToSqr(midden()) > 56 * 56) verlaat(p, true);
            // Players in another level or more than 56 blocks from the centre leave first. The
            // time cap is 30*20*60 = 36000 ticks, which is 30 minutes at 20 ticks a second.
            if (spelers.isEmpty() || totaal > 30 * 20 * 60) return true; // hooguit 30 minuten
            if (loopt != null) {
                if (loper != null && !loper.isRemoved()) {
                    // f runs from 0 to 1 over 14 ticks; at tik 7, f = 0.5, halfway along, and the
                    // arc peaks at sin(π/2)*0.9 = 0.9 blocks.
                    double f = Math.min(1, tik / 14.0);
                    // krommen: omhoog in de eerste helft, omlaag in de tweede
                    loper.zet(midden(loopt.van()).lerp(midden(loopt.naar()), f)
                            .add(0, Math.sin(f * Math.PI) * 0.9, 0));
                }
                // The move is finished at tik 14 even if the entity is gone.
                if (tik >= 14) aangekomen();
                return false;
            }
            // tik was reset when white's move arrived, so black replies 24 ticks later.
            if (fase == 1 && tik >= 24) {
                for (ServerPlayer p : wie()) Z9Taak.balk(p, "schaak.zwart", puzzel.antwoord().substring(2));
                zetNu(Schaakregels.Zet.van(puzzel.antwoord()));
                return false;
            }
            // 8*20 = 160 ticks after solving, a true result makes tick remove the session.
            return fase == 3 && tik > 8 * 20;
        }

        private void aangekomen() {
            // Reads the piece from the already updated board, so a promoted piece's new letter is
            // picked up here.
            Schaakregels.Zet z = loopt;
            char c = bord[z.naar()]; // het stuk na de zet, promotie inbegrepen
            loopt = null;
            // Is het stuk veranderd (promotie), dan krijgt het model de nieuwe letter.
            if (loper != null && loper.kleur() != c) {
                loper.kleur(c);
                for (ServerPlayer p : wie())
                    Z9Taak.vonk(p, ParticleTypes.HAPPY_VILLAGER, midden(z.naar()).add(0, 2, 0), 20, 0.8, 0.1);
            }
            // Clearing tik starts the wait that stap uses for black's reply or the end of the
            // session.
            loper = null;
            tik = 0;
            for (ServerPlayer p : wie()) Z9Taak.geluid(p, SoundEvents.WOOD_PLACE, 0.8F, 0.7F);
            // Phase order: a one-move puzzle goes 0 to 3 in the else branch; a two-move puzzle
            // goes 0 to 1 (black waits), 1 to 2 (find the mate), then 2 to 3.
            if (fase == 0 && puzzel.n() == 2) fase = 1;
            else if (fase == 1) {
                fase = 2;
                for (ServerPlayer p : wie()) Z9Taak.balk(p, "schaak.nog_een");
            } else {
                fase = 3;
                opgelost();
            }
        }

        private void opgelost() {
            // With fase 3 this only removes the markers.
            merk();
            for (ServerPlayer p : wie()) {
                // Read before the bit is set, so it tells whether this is the first time the
                // player solved it.
                boolean eerste = !Schaak.opgelost(p, puzzel.nr());
                Schaak.zetOpgelost(p, puzzel.nr());
                // Picks one of five lines; for example puzzle 7 on day 4 gives (7+4) mod 5 = 1,
                // and floorMod keeps the result non-negative.
                Z9Taak.zeg(p, "schaak.opgelost." + Math.floorMod(puzzel.nr() + Z9Dag.dag(), 5));
                Z9Taak.zeg(p, eerste ? "schaak.nieuw" : "schaak.alweer", Schaak.aantalOpgelost(p), Puzzel.aantal());
                Z9Taak.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.7F, 1.3F);
                for (Z9Ding d : stukken)
                    Z9Taak.vonk(p, ParticleTypes.HEART, d.position().add(0, 3.2, 0), 2, 0.4, 0);
                // Only today's puzzle counts as done for the day, but every solve counts as
                // played.
                if (puzzel.nr() == Schaak.vandaag()) Z9Dag.zetGedaan(p, "schaak");
                Z9Dag.gespeeld(p, "schaak");
                NpcApi.meld(p, "z9spel", "schaak:opgelost");
            }
        }

        /**
         * remove(key, this) leaves a player's mapping alone if it already points to another
         * session; the caller removes the session from SESSIES.
         */
        void verlaat(ServerPlayer p, boolean zeg) {
            spelers.remove(p.getUUID());
            VAN.remove(p.getUUID(), this);
            if (zeg) Z9Taak.balk(p, "schaak.weg");
        }

        /** Klik op vak v: eerst een wit stuk kiezen, dan het doelvak. */
        void klik(ServerPlayer p, int v) {
            // v below 0 means the click fell outside the grid; also ignored while black moves,
            // once solved, during an animation, or from a non-member.
            if (v < 0 || fase == 1 || fase == 3 || loopt != null || !spelers.contains(p.getUUID())) return;
            char c = bord[v];
            if (c != 0 && Schaakregels.wit(c)) {
                // Clicking the selected piece again clears the selection, and clicking another
                // white piece switches to it.
                kies = kies == v ? -1 : v;
                merk();
                Z9Taak.geluid(p, SoundEvents.NOTE_BLOCK_HAT, 0.6F, 1.4F);
                if (kies >= 0) Z9Taak.balk(p, "schaak.kies", Schaak.naam(c));
                return;
            }
            // Without a selection, an empty square or a black piece only gets a prompt.
            if (kies < 0) {
                Z9Taak.balk(p, c == 0 ? "schaak.eerst" : "schaak.zwart_slaapt");
                return;
            }
            Schaakregels.Zet z = new Schaakregels.Zet(kies, v);
            // Legality is checked against all white moves that Schaakregels generates for the
            // current board.
            if (!Schaakregels.zetten(bord, true).contains(z)) {
                Z9Taak.balk(p, "schaak.zo_niet", Schaak.naam(bord[kies]));
                Z9Taak.geluid(p, SoundEvents.NOTE_BLOCK_BASS, 0.6F, 0.8F);
                return;
            }
            // The first move must be exactly the puzzle's move; in phase 2 any legal move that
            // gives mate is accepted.
            boolean goed = fase == 0 ? z.equals(Schaakregels.Zet.van(puzzel.zet()))
                    : Schaakregels.mat(Schaakregels.doe(bord, z), false);
            if (!goed) {
                fouten++;
                merk();
                for (ServerPlayer x : wie()) {
                    Z9Taak.geluid(x, SoundEvents.VILLAGER_NO, 0.6F, 1.1F);
                    // The message goes to every player: the 3rd and 6th mistakes announce hints;
                    // otherwise a black piece on the target gets "hand", and an empty target
                    // rotates through four lines by fouten % 4, so mistake 5 gives mis.1.
                    Z9Taak.balk(x, fouten == 3 ? "schaak.hint"
                            : fouten == 6 ? "schaak.hint2"
                            : c != 0 ? "schaak.hand" : "schaak.mis." + (fouten % 4));
                }
                return;
            }
            zetNu(z);
        }
    }

    // ---- het rooster ----

    /** a1-hoek van het bord. */
    static BlockPos hoek() {
        // Without a test override, the corner is the named place z9_11_a1 shifted -1 in X and +1
        // in Z.
        if (testHoek != null) return testHoek;
        BlockPos a1 = BlockPos.containing(Z9Plek.nodig("z9_11_a1"));
        return a1.offset(-1, 0, 1);
    }

    static Vec3 midden(int v) {
        // The file v%8 runs along +X and the rank v/8 along -Z, with 4-block squares; v = 9 gives
        // x = h.x+6 and z = h.z+1-4-2 = h.z-5.
        BlockPos h = hoek();
        return new Vec3(h.getX() + v % 8 * VAK + VAK / 2.0,
                h.getY(), h.getZ() + 1 - v / 8 * VAK - VAK / 2.0);
    }

    static Vec3 midden() {
        BlockPos h = hoek();
        // The board is 8*4 = 32 blocks wide, so the centre is 16 blocks from the corner in both
        // directions.
        return new Vec3(h.getX() + 4 * VAK, h.getY(), h.getZ() + 1 - 4 * VAK);
    }

    /** Vak onder een wereldpunt, of -1 als het naast het rooster grijpt. */
    static int vakVan(Vec3 v) {
        BlockPos h = hoek();
        // The inverse of midden(int): a point at x = h.x+6.5, z = h.z-5.5 gives x = 6/4 = 1 and y
        // = 6/4 = 1, so square 9.
        int x = Math.floorDiv((int) Math.floor(v.x) - h.getX(), VAK);
        int y = Math.floorDiv(h.getZ() - (int) Math.floor(v.z), VAK);
        // Points more than 2 blocks below or 4 blocks above the corner's height also count as off
        // the board.
        return x < 0 || x > 7 || y < 0 || y > 7 || v.y < h.getY() - 2 || v.y > h.getY() + 4 ? -1 : x + 8 * y;
    }

    static Component naam(char c) {
        // The lower-cased letter gives white and black pieces the same name.
        return Component.translatable("vadsrijk.z9spelen.stuk." + Character.toLowerCase(c));
    }

    // ---- puzzels en voortgang ----

    /** Het bord gaat open na de stap {@code z9_sc1_pion}. */
    public static boolean open(ServerPlayer p) {
        return Z9Dag.na(p, "z9_sc1_pion");
    }

    /** De puzzel van vandaag. */
    public static int vandaag() {
        // Adds 1 because puzzle numbers start at 1.
        return 1 + Z9Dag.vandaag("schaak", Puzzel.aantal());
    }

    public static boolean opgelost(ServerPlayer p, int nr) {
        // Puzzle nr is stored in key schaak_((nr-1)/60) as bit (nr-1)%60; nr 60 is bit 59 of
        // schaak_0, and nr 61 is bit 0 of schaak_1.
        return (Z9Dag.data(p).getLongOr("schaak_" + (nr - 1) / 60, 0L) >> ((nr - 1) % 60) & 1) != 0;
    }

    static void zetOpgelost(ServerPlayer p, int nr) {
        String k = "schaak_" + (nr - 1) / 60;
        // ORs the bit in, so marking a puzzle as solved twice changes nothing.
        Z9Dag.data(p).putLong(k, Z9Dag.data(p).getLongOr(k, 0L) | 1L << ((nr - 1) % 60));
    }

    public static int aantalOpgelost(ServerPlayer p) {
        int n = 0;
        // Checks every puzzle's bit on each call.
        for (int i = 1; i <= Puzzel.aantal(); i++) n += opgelost(p, i) ? 1 : 0;
        return n;
    }

    /** Eerste nog-niet-opgeloste nr van p, 0 als hij ze allemaal heeft. */
    static int volgende(ServerPlayer p) {
        for (int i = 1; i <= Puzzel.aantal(); i++) if (!opgelost(p, i)) return i;
        return 0;
    }

    @Nullable
    static Sessie sessie(ServerPlayer p) { return VAN.get(p.getUUID()); }

    public static boolean bezig(ServerPlayer p) { return VAN.containsKey(p.getUUID()); }

    /** nr van p zijn potje, of 0. */
    public static int puzzel(ServerPlayer p) {
        Sessie s = sessie(p);
        return s == null ? 0 : s.puzzel.nr();
    }

    // ---- het menu ----

    public static void menu(ServerPlayer p) {
        // options and doe are filled in step, so the chosen index k runs the action at the same
        // position.
        if (!open(p)) {
            Z9Taak.balk(p, "schaak.nog");
            return;
        }
        int nieuw = volgende(p);
        int dag = vandaag();
        // A player who has never solved a puzzle sees only joining, the first puzzle and stopping.
        boolean eerst = aantalOpgelost(p) == 0;
        List<String> opties = new ArrayList<>();
        List<Runnable> doe = new ArrayList<>();
        Sessie maat = vanMaat(p);
        if (maat != null) {
            opties.add("schaak.optie.mee");
            doe.add(() -> doeMee(p, maat));
        }
        if (!eerst) {
            opties.add(Z9Dag.vandaagGedaan(p, "schaak") ? "schaak.optie.vandaag_weer" : "schaak.optie.vandaag");
            doe.add(() -> begin(p, dag));
        }
        if (nieuw > 0) {
            opties.add(eerst ? "schaak.optie.eerste" : "schaak.optie.nieuw");
            doe.add(() -> begin(p, nieuw));
        }
        if (!eerst) {
            opties.add("schaak.optie.oud");
            doe.add(() -> blader(p, 1));
        }
        if (bezig(p)) {
            opties.add("schaak.optie.opruimen");
            doe.add(() -> stop(p));
        }
        // Arguments: solved count, total count, today's number, and the next unsolved number, or
        // today's when all are solved.
        Z9Vraag.stel(p, Z9Vraag.npc("z9_remise"), "vadsrijk.z9spelen.schaak.menu",
                new Object[]{aantalOpgelost(p), Puzzel.aantal(), dag, nieuw > 0 ? nieuw : dag},
                opties.stream().map(o -> "vadsrijk.z9spelen." + o).toList(),
                k -> {
                    // An index past the actions does nothing.
                    if (k < doe.size()) doe.get(k).run();
                });
    }

    /** Door de puzzels bladeren. */
    private static void blader(ServerPlayer p, int nr) {
        // Numbers wrap around; with n = 50, "next" from 50 goes to 1, "+10" from 45 goes to
        // (54%50)+1 = 5, and "back" from 1 goes to (49%50)+1 = 50.
        int n = Puzzel.aantal();
        Z9Vraag.stel(p, Z9Vraag.npc("z9_remise"), "vadsrijk.z9spelen."
                        + (opgelost(p, nr) ? "schaak.blad.opgelost" : "schaak.blad"),
                new Object[]{nr, n, Puzzel.van(nr).n()},
                List.of("vadsrijk.z9spelen.schaak.blad.speel",
                        "vadsrijk.z9spelen.schaak.blad.verder",
                        "vadsrijk.z9spelen.schaak.blad.tien",
                        "vadsrijk.z9spelen.schaak.blad.terug"),
                k -> {
                    switch (k) {
                        case 0 -> begin(p, nr);
                        case 1 -> blader(p, nr % n + 1);
                        case 2 -> blader(p, (nr + 9) % n + 1);
                        default -> blader(p, (nr + n - 2) % n + 1);
                    }
                });
    }

    /** Een lopend bord van een party-genoot waar p nog niet in zit. */
    @Nullable
    private static Sessie vanMaat(ServerPlayer p) {
        for (Sessie s : SESSIES) {
            // Skips solved sessions, sessions p is already in, and sessions in another level; the
            // first with an online party member wins.
            if (s.fase == 3 || s.spelers.contains(p.getUUID()) || s.level != p.level()) continue;
            for (ServerPlayer x : s.wie())
                if (Partijen.zelfdeParty(x, p)) return s;
        }
        return null;
    }

    /** Meedoen met het bord van een maatje. */
    static void doeMee(ServerPlayer p, Sessie s) {
        // p first leaves any earlier session; the check afterwards covers a session that ended
        // after the menu was shown.
        stop(p);
        if (!SESSIES.contains(s) || s.fase == 3) {
            Z9Taak.balk(p, "schaak.klaar_al");
            return;
        }
        s.spelers.add(p.getUUID());
        VAN.put(p.getUUID(), s);
        // The board is not redrawn while a move is animating.
        if (s.loopt == null) s.teken();
        uitleg(p, s.puzzel);
    }

    /** Begint puzzel nr voor p; {@code false} als p niet bij het bord is. */
    public static boolean begin(ServerPlayer p, int nr) {
        // Uses the same 56-block radius as stap, so a new player is not dropped on the first tick.
        if (!(p.level() instanceof ServerLevel) || p.position().distanceToSqr(midden()) > 56 * 56) {
            Z9Taak.balk(p, "schaak.ver");
            return false;
        }
        // p leaves any earlier session first, which may tear that one down.
        stop(p);
        Sessie s = new Sessie((ServerLevel) p.level(), Puzzel.van(nr));
        s.spelers.add(p.getUUID());
        VAN.put(p.getUUID(), s);
        SESSIES.add(s);
        s.teken();
        uitleg(p, s.puzzel);
        return true;
    }

    private static void uitleg(ServerPlayer p, Puzzel z) {
        // Puzzle 1 has its own introduction; the others are introduced as one-move or two-move
        // puzzles.
        Z9Taak.zeg(p, z.nr() == 1 ? "schaak.begin.pietje"
                : z.n() == 1 ? "schaak.begin.een" : "schaak.begin.twee", z.nr());
        Z9Taak.geluid(p, SoundEvents.NOTE_BLOCK_CHIME, 0.7F, 1.2F);
    }

    /** Uit het potje stappen. Na het laatste vertrek gaan de stukken weg. */
    public static void stop(ServerPlayer p) {
        Sessie s = VAN.get(p.getUUID());
        if (s == null) return;
        s.verlaat(p, false);
        // Once the last player has left, the entities are removed and the session is dropped.
        if (s.spelers.isEmpty()) { s.ruim(); SESSIES.remove(s); }
    }

    /** Een klik op een bordvak van het potje. {@code true} als het er eentje was. */
    static boolean klikVak(ServerPlayer p, Vec3 waar) {
        Sessie s = sessie(p);
        // false without a session or outside the grid, so the listener does not cancel the click.
        int v = s == null ? -1 : vakVan(waar);
        if (v < 0) return false;
        s.klik(p, v);
        return true;
    }

    public static void init() {
        // Clicking the chessboard block opens the menu.
        SpelBlok.KLIKS.put(SpelBlok.Soort.SCHAAKBORD, (p, pos, st) -> menu(p));
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock e) -> {
            if (e.getHand() != InteractionHand.MAIN_HAND) return;
            if (!(e.getEntity() instanceof ServerPlayer p)) return;
            // Only for players in a session, and not on SpelBlok blocks, which open the menu; the
            // point used is one block above the clicked block's bottom centre.
            if (bezig(p) && !(e.getLevel().getBlockState(e.getPos()).getBlock() instanceof SpelBlok)
                    && klikVak(p, Vec3.atBottomCenterOf(e.getPos()).add(0, 1, 0))) {
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.SUCCESS);
            }
        });

        // Het potje stopt als je er niet meer bent.
        Haken.FLAUW.add(Schaak::stop);
        // Leaving the area ends the player's part in the game.
        Haken.BINNEN.add((p, in) -> { if (!in) stop(p); });
        Karakter.VOOR_WISSEL.add(Schaak::stop);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) stop(p);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) stop(p);
        });

        // On server stop, every session's entities are removed and all state is cleared.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
            SESSIES.forEach(Sessie::ruim);
            SESSIES.clear();
            VAN.clear();
        });
    }

    public static void tick(MinecraftServer s) {
        // Loops over a copy because sessions are removed from SESSIES inside the loop.
        for (Sessie x : new ArrayList<>(SESSIES)) {
            if (x.level.getServer() != s) continue;
            // Each member's mapping is removed only if it still points to this session.
            if (x.stap()) { x.ruim(); x.spelers.forEach(u -> VAN.remove(u, x)); SESSIES.remove(x); }
        }
    }
}
