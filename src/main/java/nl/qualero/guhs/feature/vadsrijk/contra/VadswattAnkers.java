package nl.qualero.guhs.feature.vadsrijk.contra;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import nl.qualero.guhs.feature.vadsrijk.contra.schip.Schepen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.storage.GuhSavedData;
import nl.qualero.guhs.world.TikWacht;

/**
 * Vaste contraptie-ankers in het Vadsrijk. Zodra de chunk van een anker laadt,
 * wordt de contraptie daar geplaatst, tenzij hij eerder is weggehaald.
 */
public final class VadswattAnkers {
    private VadswattAnkers() {
    }

    /** Eén contraptie die op zijn eigen plek weer opgebouwd moet. */
    public record Anker(String id, ContraSoort soort, BlockPos pos, Direction facing) {
    }

    /**
     * The short constructor sets dy to 0 and uses the id as the plek key. Only klokspits and
     * tramring look up a spot under another name.
     */
    private record Soort(String id, ContraSoort soort, Direction facing, int dy, String plek) {
        Soort(String id, ContraSoort soort, Direction facing) {
            this(id, soort, facing, 0, id);
        }
    }

    /** Alle soorten ankers; {@code plek} is de naam achter "anker_" in {@link Z7WereldPlekken}. */
    private static final List<Soort> SOORTEN = List.of(
            new Soort("raderkade_1", ContraSoort.RADERKADE, Direction.SOUTH),
            new Soort("raderkade_2", ContraSoort.RADERKADE, Direction.SOUTH),
            new Soort("raderkade_3", ContraSoort.RADERKADE, Direction.SOUTH),
            new Soort("raderkade_4", ContraSoort.RADERKADE, Direction.SOUTH),
            new Soort("poortwachter", ContraSoort.POORTWACHTER, Direction.SOUTH),
            new Soort("stoomgeisers", ContraSoort.STOOMGEISERS, Direction.SOUTH),
            new Soort("hemelorrery", ContraSoort.HEMELORRERY, Direction.SOUTH),
            new Soort("raderlift", ContraSoort.RADERLIFT, Direction.SOUTH),
            new Soort("bubbelbatterijen", ContraSoort.BUBBELBATTERIJEN, Direction.NORTH),
            new Soort("vadsschroef", ContraSoort.VADSSCHROEF, Direction.WEST),
            new Soort("stoomcarrousel", ContraSoort.STOOMCARROUSEL, Direction.SOUTH),
            new Soort("zonnekroon", ContraSoort.ZONNEKROON, Direction.SOUTH),
            new Soort("stormvanger", ContraSoort.STORMVANGER, Direction.SOUTH),
            new Soort("windvlieger_1", ContraSoort.WINDVLIEGER, Direction.SOUTH),
            new Soort("windvlieger_2", ContraSoort.WINDVLIEGER, Direction.SOUTH),
            new Soort("windvlieger_3", ContraSoort.WINDVLIEGER, Direction.SOUTH),
            new Soort("guhrad", ContraSoort.GUHRAD, Direction.SOUTH),
            new Soort("vadsschip", ContraSoort.VADSSCHIP, Direction.NORTH),
            new Soort("klokspits", ContraSoort.KLOKSPITS, Direction.SOUTH, 0, "klokspits_parade"),
            new Soort("tramring", ContraSoort.TRAMRING, Direction.SOUTH, -3, "tram_perron"));

    /**
     * Alle ankers op hun echte plek. Het vadsschip ligt op de ligplaats van
     * {@link Schepen}; soorten zonder bekende plek vallen weg.
     */
    public static final List<Anker> ALLE = alle();

    private static List<Anker> alle() {
        List<Anker> l = new ArrayList<>();
        for (Soort s : SOORTEN) {
            // The vadsschip takes its position from the ship's berth, not from a world spot.
            BlockPos p = s.soort() == ContraSoort.VADSSCHIP
                         ? Schepen.ligplaats()
                         : Z7WereldPlekken.plek("anker_" + s.plek());
            // If no position is known, the soort is left out of ALLE. It is then never queued,
            // placed or matched by op.
            if (p != null) {
                // A negative dy moves down. The tramring anchor ends up three blocks below the
                // tram_perron spot.
                p = p.above(s.dy());
                l.add(new Anker(s.id(), s.soort(), p, s.facing()));
            }
        }
        return List.copyOf(l);
    }

    /** Ankers uit geladen chunks die nog geplaatst moeten worden. */
    private static final ConcurrentLinkedQueue<Anker> WACHT = new ConcurrentLinkedQueue<>();

    static void register() {
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load e) -> {
            if (!(e.getLevel() instanceof ServerLevel sl) || !Vadsrijk.in(sl)) return;
            // Pas vanaf zonepoort 7 worden ankers geplaatst.
            if (ZonePoort.open() < 7) return;
            ChunkPos cp = e.getChunk().getPos();
            for (Anker a : ALLE) {
                // Anker is a record, so contains compares by value. A chunk that loads again
                // before the queue drains does not queue the same anchor twice.
                if (ChunkPos.containing(a.pos()).equals(cp) && !WACHT.contains(a)) WACHT.add(a);
            }
        });
        // Eén anker per keer uit de wachtrij.
        TikWacht.post("Contrapties:vadswatt", e -> {
            // Each tick handles at most one anchor. The concurrent queue accepts adds from the
            // load listener and polls here without extra locking.
            Anker a = WACHT.poll();
            if (a == null) return;
            ServerLevel sl = Vadsrijk.level(e.getServer());
            // If the chunk has unloaded by now, the anchor leaves the queue without being placed.
            // It is queued again on the next load.
            if (sl == null || !sl.isLoaded(a.pos())) return;
            // Anchors recorded as removed stay unplaced until zetAlle clears the list.
            if (Weg.get(e.getServer()).ids.contains(a.id())) return;
            zet(sl, a);
        });
    }

    /** Plaatst de contraptie als die er nog niet staat; true als dat gelukt is. */
    public static boolean zet(ServerLevel sl, Anker a) {
        // A contraption block already at the spot counts as not placed. Repeated loads therefore
        // never stack a second one.
        if (sl.getBlockState(a.pos()).is(Contrapties.BLOK.get())) return false;
        return Contrapties.plaats(sl, a.pos(), a.soort(), a.facing()) != null;
    }

    /**
     * Wist de lijst met weggehaalde ankers en plaatst alles. Geeft terug
     * hoeveel er nieuw geplaatst zijn.
     */
    public static int zetAlle(ServerLevel sl) {
        Weg w = Weg.get(sl.getServer());
        // This clears the removed list first. Every anchor becomes eligible for automatic
        // placement on chunk load again, not just for this call.
        w.ids.clear();
        w.setDirty();
        int n = 0;
        // Only anchors that were actually placed now are counted. Ones already standing add
        // nothing.
        for (Anker a : ALLE) if (zet(sl, a)) n++;
        return n;
    }

    /** Anker op díe positie, of null. */
    @Nullable
    static Anker op(ServerLevel sl, BlockPos pos) {
        if (!Vadsrijk.in(sl)) return null;
        // Only an exact position match counts. If two anchors share a position, the first in
        // SOORTEN order wins.
        for (Anker a : ALLE) if (a.pos().equals(pos)) return a;
        return null;
    }

    /** Onthoudt een weggehaald anker, zodat het bij laden niet opnieuw geplaatst wordt. */
    static void weggehaald(ServerLevel sl, BlockPos pos) {
        Anker a = op(sl, pos);
        // Positions that are not an anchor, or lie outside the Vadsrijk, are ignored.
        if (a == null) return;
        Weg w = Weg.get(sl.getServer());
        w.ids.add(a.id());
        w.setDirty();
    }

    /** Ids van weggehaalde ankers. */
    static final class Weg extends SavedData {
        static final SavedDataType<Weg> TYPE = GuhSavedData.tagType("vw_contra_weg",
                Weg::new, Weg::load, Weg::save);

        static Weg get(MinecraftServer server) {
            // This data is always stored on the overworld, whichever level the anchor is in.
            return GuhSavedData.get(server.overworld(), TYPE, "guhs_vw_contra_weg");
        }

        final Set<String> ids = new HashSet<>();

        private static Weg load(CompoundTag t) {
            Weg w = new Weg();
            // A missing list gives an empty set. Entries that are not strings are skipped.
            for (Tag x : t.getListOrEmpty("weg")) x.asString().ifPresent(w.ids::add);
            return w;
        }

        private CompoundTag save() {
            CompoundTag t = new CompoundTag();
            ListTag l = new ListTag();
            // Sorting keeps the saved order stable between saves with the same content.
            ids.stream().sorted().forEach(s -> l.add(StringTag.valueOf(s)));
            t.put("weg", l);
            return t;
        }
    }
}
