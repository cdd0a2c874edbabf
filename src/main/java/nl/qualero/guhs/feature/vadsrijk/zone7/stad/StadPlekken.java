package nl.qualero.guhs.feature.vadsrijk.zone7.stad;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.registries.DeferredBlock;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.zone7.deco.VwBlok;
import nl.qualero.guhs.feature.vadsrijk.zone7.deco.VwDecoRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.storage.GuhSavedData;
import nl.qualero.guhs.world.TikWacht;

/**
 * Zet de stad-plekken in de wereld: klephuisjes bij de puzzel-spots en postzuilen bij de
 * halte-spots. Per plek-id wordt onthouden op welke cel het blok is gezet, zodat een geplaatst
 * blok later weer bij zijn plek terug te vinden is.
 *
 * <p>Geplaatst wordt er pas als de chunk van de spot geladen is; wachtende plekken worden één
 * per tik afgehandeld. {@link #zetAlle} plaatst in één keer alle plekken die nu kunnen.</p>
 */
public final class StadPlekken {

    /** Afstand (blokken) waarbinnen een blok nog bij zijn spot hoort. */
    static final int NABIJ = 8;

    /** puzzel-werelddeel → wereld-plek-spot */
    static final Map<String, String> PUZZEL_PLEK = new LinkedHashMap<>();
    /** halte → wereld-plek-spot */
    static final Map<String, String> HALTE_PLEK = new LinkedHashMap<>();
    static {
        PUZZEL_PLEK.put("ambacht", "gieterij");
        PUZZEL_PLEK.put("haven", "sluis");
        PUZZEL_PLEK.put("uitvinder", "academie_proeftuin");
        PUZZEL_PLEK.put("station", "buispostkantoor");
        PUZZEL_PLEK.put("platteland", "windpark");
        HALTE_PLEK.put("station", "raderstation");
        HALTE_PLEK.put("zuidpoort", "poortplein");
        HALTE_PLEK.put("haven", "binnenhaven");
        HALTE_PLEK.put("gieterij", "gieterij");
        HALTE_PLEK.put("academie", "academie");
        HALTE_PLEK.put("markt", "markt");
    }

    /** Een te plaatsen/terug te halen plek: id (sleutel), spot-naam, en postzuil(true)/klephuisje(false). */
    private record Plek(String id, String spot, boolean halte) {}

    /** Plekken wachtend op plaatsing — gevuld bij een chunk-load van een spot, één per tik geleegd. */
    private static final ConcurrentLinkedQueue<Plek> WACHT = new ConcurrentLinkedQueue<>();

    private StadPlekken() {}

    static void register() {
        // Chunk geladen waarin een spot ligt -> die plek in de wachtrij zetten.
        NeoForge.EVENT_BUS.<ChunkEvent.Load>addListener(e -> {
            // Only acts in the Vadsrijk level and only once ZonePoort.open() is at least 7.
            if (!(e.getLevel() instanceof ServerLevel sl) || !Vadsrijk.in(sl) || ZonePoort.open() < 7) return;
            ChunkPos cp = e.getChunk().getPos();
            for (Plek p : alle()) {
                BlockPos b = Z7WereldPlekken.plek(p.spot());
                // Plek is a record, so contains compares by value; a chunk that loads again does
                // not queue the same plek twice.
                if (b != null && ChunkPos.containing(b).equals(cp) && !WACHT.contains(p)) WACHT.add(p);
            }
        });
        // Spreid het plaatsen over de tiks: één plek per tik.
        TikWacht.post("Z7Stad:plekken", e -> {
            // At most one plek is handled per tick; an empty queue costs only this poll.
            Plek p = WACHT.poll();
            if (p == null) return;
            ServerLevel sl = Vadsrijk.level(e.getServer());
            if (sl != null) zet(sl, p);
        });
    }

    /** Alle plekken die moeten bestaan (puzzels én haltes). */
    private static Iterable<Plek> alle() {
        java.util.List<Plek> l = new java.util.ArrayList<>();
        // The prefixes keep puzzle and halte ids apart, e.g. "haven" becomes "puzzel_haven" and
        // "halte_haven".
        PUZZEL_PLEK.forEach((w, s) -> l.add(new Plek("puzzel_" + w, s, false)));
        HALTE_PLEK.forEach((h, s) -> l.add(new Plek("halte_" + h, s, true)));
        return l;
    }

    /**
     * Zet één plek in de wereld bij haar spot (idempotent; slaat over als de spot-chunk niet is
     * geladen of er geen vrije cel is).
     */
    @Nullable
    private static BlockPos zet(ServerLevel sl, Plek p) {
        Data d = Data.get(sl.getServer());
        BlockState blok = blok(p.halte());
        BlockPos al = d.plekken.get(p.id());
        // Once a cell is stored it is never moved, even if the spot changes; it is only refilled
        // when its chunk is loaded and the block there differs.
        if (al != null) { // al onthouden: zorg enkel dat 't blok er nog staat
            if (sl.isLoaded(al) && !sl.getBlockState(al).is(blok.getBlock())) {
                sl.setBlock(al, richt(blok, al, Z7WereldPlekken.plek(p.spot())), 2);
            }
            // Returned even when the cell's chunk is not loaded, so zetAlle counts it as placed.
            return al;
        }
        BlockPos spot = Z7WereldPlekken.plek(p.spot());
        // Null is not re-queued; the next chunk load of the spot or a zetAlle call tries again.
        if (spot == null || !sl.isLoaded(spot)) return null; // spot-chunk nog niet geladen -> wacht op 't chunk-event
        BlockPos cel = vrij(sl, spot);
        // With no free cell nothing is stored, so a later attempt searches afresh.
        if (cel == null) return null;
        // Flag 2 sends the change to clients without neighbour updates.
        sl.setBlock(cel, richt(blok, cel, spot), 2);
        // Stored only after the block is set, so a stored cell always had a block placed at least
        // once.
        d.plekken.put(p.id(), cel.immutable());
        d.setDirty();
        return cel;
    }

    /** Zet alle plekken die nu kunnen (chunk geladen). Idempotent; geeft het aantal plekken met een cel. */
    static int zetAlle(ServerLevel sl) {
        int n = 0;
        for (Plek p : alle()) if (zet(sl, p) != null) n++;
        return n;
    }

    /** Het blok voor een plek-soort: postzuil voor haltes, klephuisje voor puzzels, anders lodestone. */
    static BlockState blok(boolean halte) {
        // The lodestone fallback is not a VwBlok, so wat never maps it back to a plek.
        DeferredBlock<?> b = VwDecoRegistry.PER_ID.get(halte ? "vw_postzuil" : "vw_klephuisje");
        return b == null ? Blocks.LODESTONE.defaultBlockState() : b.get().defaultBlockState();
    }

    /** Richt een blok met horizontale richting naar de spot. */
    private static BlockState richt(BlockState s, BlockPos cel, @Nullable BlockPos spot) {
        if (spot == null || !s.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return s;
        // geen horizontale uitkomst (spot recht boven/onder) -> noord
        Direction d = Direction.getApproximateNearest(spot.getX() - cel.getX(), 0, spot.getZ() - cel.getZ());
        return s.setValue(BlockStateProperties.HORIZONTAL_FACING, d.getAxis().isHorizontal() ? d : Direction.NORTH);
    }

    /** Een vrije staande cel rond de spot (2..6 blokken uit, twee blokken lucht + vaste grond eronder), of null. */
    @Nullable
    static BlockPos vrij(ServerLevel sl, BlockPos spot) {
        // Rings are searched nearest first: every cell at distance r on all four sides is tried
        // before r+1, so the first hit is among the closest free cells.
        for (int r = 2; r <= 6; r++) {
            for (int dy = 0; dy <= 3; dy++) {
                for (int s = -1; s <= 1; s += 2) {
                    // Vertical offsets per dy are 0, ±1, ±1, ±2 (e.g. dy=3 gives (3+1)/2 = 2),
                    // each tried below before above (s = -1 first), so levels near the spot's
                    // height come first.
                    int y = spot.getY() + (dy == 0 ? 0 : s * ((dy + 1) / 2));
                    for (int i = -r; i <= r; i++) {
                        for (BlockPos c : new BlockPos[]{
                                new BlockPos(spot.getX() + i, y, spot.getZ() - r),
                                new BlockPos(spot.getX() + i, y, spot.getZ() + r),
                                new BlockPos(spot.getX() - r, y, spot.getZ() + i),
                                new BlockPos(spot.getX() + r, y, spot.getZ() + i)}) {
                            if (staanbaar(sl, c)) return c;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean staanbaar(ServerLevel sl, BlockPos c) {
        // Needs two air cells and a sturdy, fluid-free top face below; unloaded cells are skipped
        // so the search never loads chunks.
        return sl.isLoaded(c) && sl.getBlockState(c).isAir() && sl.getBlockState(c.above()).isAir()
                && sl.getFluidState(c.below()).isEmpty() && sl.getBlockState(c.below()).isFaceSturdy(sl, c.below(), Direction.UP);
    }

    // === opzoeken =========================================

    /**
     * Het plek-id (puzzel_&lt;naam&gt; / halte_&lt;naam&gt;) van een klephuisje of postzuil op cel
     * {@code pos} met toestand {@code s}: de onthouden cel, of anders een spot van de juiste soort
     * binnen {@link #NABIJ} blokken. Null als het blok bij geen plek hoort.
     */
    @Nullable
    static String wat(ServerLevel sl, BlockPos pos, BlockState s) {
        if (!(s.getBlock() instanceof VwBlok vb) || !Vadsrijk.in(sl)) return null;
        boolean klep = vb.def.id().equals("vw_klephuisje"), zuil = vb.def.id().equals("vw_postzuil");
        if (!klep && !zuil) return null;
        Data d = Data.get(sl.getServer());
        // een onthouden plek-cel past op exact die cel
        for (Map.Entry<String, BlockPos> e : d.plekken.entrySet()) if (e.getValue().equals(pos)) return e.getKey();
        // anders: dicht bij de spot van 't juiste soort (klephuisje vs postzuil)
        Map<String, String> m = klep ? PUZZEL_PLEK : HALTE_PLEK;
        for (Map.Entry<String, String> e : m.entrySet()) {
            BlockPos spot = Z7WereldPlekken.plek(e.getValue());
            // closerThan is strict, so a block at exactly 8 blocks does not match; with several
            // spots in range the first in map order wins.
            if (spot != null && spot.closerThan(pos, NABIJ)) return (klep ? "puzzel_" : "halte_") + e.getKey();
        }
        return null;
    }

    /** De onthouden wereld-cel van een plek, of null als die nog niet gelegd is. */
    @Nullable
    public static BlockPos waar(MinecraftServer server, String id) {
        return Data.get(server).plekken.get(id);
    }

    /** Plek-id → cel — onthouden wáár een plek ligt zodat we 'm terug kunnen vinden. */
    static final class Data extends SavedData {
        /**
         * Kept on the overworld, so there is one record per server whichever level places the
         * blocks.
         */
        static final SavedDataType<Data> TYPE = GuhSavedData.tagType("vw_z7stad_plekken", Data::new, Data::load, Data::save);

        final Map<String, BlockPos> plekken = new HashMap<>();

        static Data get(MinecraftServer server) {
            return GuhSavedData.get(server.overworld(), TYPE, "guhs_vw_z7stad_plekken");
        }

        private static Data load(CompoundTag t) {
            Data d = new Data();
            for (String k : t.keySet()) t.getIntArray(k).ifPresent(a -> {
                // Entries that are not three ints are dropped, so that plek gets a new cell when
                // it is next placed.
                if (a.length == 3) d.plekken.put(k, new BlockPos(a[0], a[1], a[2]));
            });
            return d;
        }

        private CompoundTag save() {
            CompoundTag t = new CompoundTag();
            plekken.forEach((k, p) -> t.putIntArray(k, new int[]{p.getX(), p.getY(), p.getZ()}));
            return t;
        }
    }
}
