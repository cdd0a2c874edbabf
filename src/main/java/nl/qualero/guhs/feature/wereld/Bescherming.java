/*
 * Decides whether a block position lies in a protected structure, and whether a player or a
 * machine may change blocks there. Static concurrent maps filled during setup hold, per structure
 * name, the margin, optional filters for copies and pieces, player exceptions and whether machines
 * are allowed. structuurBij first checks the boxes stored per level in the Dozen saved data, then
 * the structure copies that Kopieen finds, and mag, magWijzigen, breek and bouw all build on its
 * answer. breek and bouw cancel the block event when mag says no.
 */
package nl.qualero.guhs.feature.wereld;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Bescherming van eigen structuren: in een kopie van een geregistreerde structuur (met een rand
 * eromheen), of in een met de hand gezette doos, mag een speler niets breken of bouwen, behalve
 * waar een uitzondering het toestaat of in creative. Machines mogen er alleen waar dat is
 * aangezet, of namens een eigenaar die er zelf mag bouwen.
 */
public final class Bescherming {
    /**
     * Margin in blocks per structure name. A name is checked only if it is in this map, because
     * structuurBij walks only these keys.
     */
    private static final Map<String, Integer> RAND = new ConcurrentHashMap<>();
    /**
     * Exceptions are stored wrapped by uitzondering, so they accept any Player but pass only for a
     * ServerPlayer.
     */
    private static final Map<String, List<BiPredicate<Player, BlockPos>>> UITZONDERINGEN = new ConcurrentHashMap<>();
    private static final Set<String> MACHINES = ConcurrentHashMap.newKeySet();
    /**
     * WELKE and STUKKEN are optional. When a name is missing from them, a copy counts as soon as
     * Kopieen.bij returns it for the position and margin.
     */
    private static final Map<String, Predicate<StructureStart>> WELKE = new ConcurrentHashMap<>();
    private static final Map<String, Predicate<StructurePiece>> STUKKEN = new ConcurrentHashMap<>();

    private Bescherming() {
    }

    /** Beschermt elke kopie van structuur {@code guhs:<structuur>}, met {@code rand} blokken eromheen. */
    public static void registreer(String structuur, int rand) {
        // A repeat call replaces only the margin. Filters from an earlier four-argument call stay
        // in place.
        RAND.put(structuur, rand);
    }

    /**
     * Als hierboven, maar alleen voor kopieën die {@code welke} doorlaat, en alleen rond de
     * stukken die {@code stukken} doorlaat.
     */
    public static void registreer(String structuur, int rand, Predicate<StructureStart> welke,
                                  Predicate<StructurePiece> stukken) {
        // The filters are stored before the margin, so by the time the name appears in RAND, which
        // structuurBij walks, its filters are already there.
        WELKE.put(structuur, welke);
        STUKKEN.put(structuur, stukken);
        RAND.put(structuur, rand);
    }

    /** Hier mag een speler toch iets veranderen in {@code structuur}. */
    public static void uitzondering(String structuur, BiPredicate<? super ServerPlayer, BlockPos> mag) {
        // Each call appends, and exceptions are never removed. The copy-on-write list lets mag
        // iterate while another call appends.
        UITZONDERINGEN.computeIfAbsent(structuur, k -> new CopyOnWriteArrayList<>())
                .add((p, pos) -> p instanceof ServerPlayer sp && mag.test(sp, pos));
    }

    /** Machines mogen blokken veranderen in {@code structuur}. */
    public static void machinesMogen(String structuur) {
        MACHINES.add(structuur);
    }

    /** Beschermt een doos als deel van {@code structuur} (voor wat niet als kopie in de wereld staat). */
    public static void zetDoos(Level level, String structuur, BoundingBox doos) {
        // Only server levels store boxes; on a client level this does nothing. Adding the same box
        // twice keeps two entries.
        if (level instanceof ServerLevel sl) Dozen.van(sl).zet(structuur, doos);
    }

    /** Haalt de met de hand gezette dozen van {@code structuur} weer weg. */
    public static void wisDozen(Level level, String structuur) {
        // Removes every box of that structure name at once, and marks the data dirty only when
        // something was removed.
        if (level instanceof ServerLevel sl) Dozen.van(sl).wis(structuur);
    }

    /** De beschermde structuur waarin {@code pos} ligt, of null. */
    @Nullable
    public static String structuurBij(Level level, BlockPos pos) {
        // Boxes are checked first and win: a position inside a hand-placed box reports that box's
        // structure, even if it also lies in a registered copy.
        if (level instanceof ServerLevel sl) {
            String doos = Dozen.van(sl).bij(pos);
            if (doos != null) return doos;
        }
        // Structure names are visited in map iteration order. Where copies of two registered
        // structures overlap, that order decides which name comes back.
        for (Map.Entry<String, Integer> e : RAND.entrySet()) {
            // For each name, the starts that Kopieen.bij returns near pos with that name's margin
            // are tested by telt, and the first one that counts decides.
            for (StructureStart start : Kopieen.bij(level, Kopieen.structuur(level, e.getKey()), pos, e.getValue())) {
                if (telt(e.getKey(), start, pos, e.getValue())) return e.getKey();
            }
        }
        return null;
    }

    /** Telt deze kopie mee voor {@code pos}: doorgelaten, en {@code pos} bij een doorgelaten stuk. */
    private static boolean telt(String structuur, StructureStart start, BlockPos pos, int rand) {
        // Without a WELKE filter, every copy passes.
        if (!WELKE.getOrDefault(structuur, s -> true).test(start)) return false;
        Predicate<StructurePiece> stukken = STUKKEN.get(structuur);
        // Without a STUKKEN filter, a passing copy counts as a whole. With a filter, pos must lie
        // within rand blocks of a passing piece's box; for example, rand 3 and a piece spanning x
        // 10 to 20 covers x 7 to 23, both ends included.
        if (stukken == null) return true;
        for (StructurePiece stuk : start.getPieces()) {
            if (stukken.test(stuk) && stuk.getBoundingBox().inflatedBy(rand).isInside(pos)) return true;
        }
        return false;
    }

    /** Ligt {@code pos} in een beschermde structuur? */
    public static boolean beschermd(Level level, BlockPos pos) {
        return structuurBij(level, pos) != null;
    }

    /** Mag deze speler het blok op {@code pos} veranderen? */
    public static boolean mag(Player p, BlockPos pos) {
        // Creative building (instabuild) allows everything, before any structure is looked up.
        if (p.getAbilities().instabuild) return true;
        String s = structuurBij(p.level(), pos);
        if (s == null) return true;
        // One passing exception is enough. With no exceptions registered, every change inside
        // protection is refused.
        for (BiPredicate<Player, BlockPos> u : UITZONDERINGEN.getOrDefault(s, List.of())) {
            if (u.test(p, pos)) return true;
        }
        return false;
    }

    /**
     * Mag er iets veranderen op {@code pos} namens {@code eigenaar} (een machine of een speler)?
     * Buiten bescherming altijd; erbinnen als machines er mogen, of als de eigenaar er zelf mag.
     */
    public static boolean magWijzigen(Level level, BlockPos pos, @Nullable UUID eigenaar) {
        String s = structuurBij(level, pos);
        // Always allowed outside protection, and wherever machinesMogen was called for the
        // structure, whoever the owner is.
        if (s == null || MACHINES.contains(s)) return true;
        // Inside protection, a change with no owner, or in a level without a server, is refused.
        if (eigenaar == null || level.getServer() == null) return false;
        // The owner must be online in the server's player list. An offline owner gets no
        // permission, and an online one is judged by mag at pos, creative mode and exceptions
        // included.
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(eigenaar);
        return p != null && mag(p, pos);
    }

    /** Breken in een beschermde structuur. */
    static void breek(BreakBlockEvent e) {
        // A break event with no player is left alone. Only a player who may not change pos gets
        // the event cancelled.
        if (e.getPlayer() != null && !mag(e.getPlayer(), e.getPos())) e.setCanceled(true);
    }

    /** Bouwen in een beschermde structuur. */
    static void bouw(BlockEvent.EntityPlaceEvent e) {
        // Only placements by players are checked; blocks placed by other entities pass untouched.
        if (e.getEntity() instanceof Player p && !mag(p, e.getPos())) e.setCanceled(true);
    }

    /** De met de hand gezette dozen van een wereld, bewaard. */
    static final class Dozen extends SavedData {
        /**
         * Stored per level under bescherming_dozen, with laad and bewaar as the tag reader and
         * writer.
         */
        static final SavedDataType<Dozen> TYPE =
                GuhSavedData.tagType("bescherming_dozen", Dozen::new, Dozen::laad, Dozen::bewaar);

        private record Doos(String structuur, BoundingBox doos) {}

        /**
         * The copy-on-write list lets bij iterate while boxes are added or removed, without a
         * ConcurrentModificationException.
         */
        private final List<Doos> dozen = new CopyOnWriteArrayList<>();

        static Dozen van(ServerLevel level) {
            // computeIfAbsent returns the level's existing instance, loading or creating it on
            // first use, so every caller shares one list per level.
            return level.getDataStorage().computeIfAbsent(TYPE);
        }

        void zet(String structuur, BoundingBox doos) {
            dozen.add(new Doos(structuur, doos));
            // Without setDirty the new box would not be written when the level saves.
            setDirty();
        }

        void wis(String structuur) {
            if (dozen.removeIf(d -> d.structuur().equals(structuur))) setDirty();
        }

        @Nullable
        String bij(BlockPos pos) {
            // The first box containing pos wins, in insertion order. isInside includes the maximum
            // corner.
            for (Doos d : dozen) if (d.doos().isInside(pos)) return d.structuur();
            return null;
        }

        static Dozen laad(CompoundTag tag) {
            Dozen d = new Dozen();
            for (Tag t : tag.getListOrEmpty("Dozen")) {
                if (!(t instanceof CompoundTag c)) continue;
                // Entries that are not compounds, or lack a six-int box, are skipped instead of
                // failing the whole load. The six ints are min x, y, z and then max x, y, z, the
                // order bewaar writes.
                int[] b = c.getIntArray("Doos").orElse(new int[0]);
                if (b.length != 6) continue;
                d.dozen.add(new Doos(c.getStringOr("Structuur", ""),
                        new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5])));
            }
            return d;
        }

        static CompoundTag bewaar(Dozen d) {
            ListTag l = new ListTag();
            // Writes each box as its structure name plus six ints, minimum corner first.
            for (Doos x : new ArrayList<>(d.dozen)) {
                CompoundTag c = new CompoundTag();
                c.putString("Structuur", x.structuur());
                BoundingBox b = x.doos();
                c.putIntArray("Doos", new int[] {b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()});
                l.add(c);
            }
            CompoundTag tag = new CompoundTag();
            tag.put("Dozen", l);
            return tag;
        }
    }
}
