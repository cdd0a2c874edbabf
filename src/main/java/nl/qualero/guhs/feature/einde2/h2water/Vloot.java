package nl.qualero.guhs.feature.einde2.h2water;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;

/**
 * De vloot als schijnblokken: in de stappen 8 t/m 16 ziet de speler de blokken
 * van de vloot-laag rond het blad-anker {@code vloot_anker}, alleen waar de
 * wereld vervangbare blokken heeft.
 */
final class Vloot {

    record Blok(BlockPos pos, BlockState state) {}

    /**
     * Keyed on the server object. The weak key lets a stopped server's entry be collected, and a
     * new server parses the template again.
     */
    private static final Map<Object, List<Blok>> BLOKKEN = new WeakHashMap<>();

    private Vloot() {}

    /** Ziet de speler de vloot? Stappen 8 t/m 16, zolang de vlag {@code vloot_weg} niet staat. */
    static boolean ziet(ServerPlayer p) {
        Verhaallijn l = E2H2Water.lijn();
        int stap = l.stap(p);
        // Steps 8 through 16, both inclusive.
        return l.aanDeBeurt(p) && stap >= 8 && stap <= 16
                && !l.vlag(p, "vloot_weg");
    }

    /** Voegt de vlootblokken dicht bij de speler toe aan de gewenste schijnblokken. */
    static void schijn(ServerPlayer p, Map<BlockPos, BlockState> gewenst) {
        if (!ziet(p)) {
            return;
        }
        E2H2Water.Oord o = E2H2Water.oordVan(p);
        BlockPos anker = o == null ? null : o.wereld("vloot_anker");
        // Beyond 140 blocks from the anchor no fleet blocks are added.
        if (anker == null || anker.distToCenterSqr(p.position()) > 140 * 140) {
            return;
        }
        for (Blok b : blokken(o.level())) {
            BlockPos pos = anker.offset(b.pos());
            // Only replaceable world blocks are shown over, so existing solid blocks stay visible.
            if (Schijn.dichtbij(p, pos) && o.level().getBlockState(pos).canBeReplaced()) {
                gewenst.put(pos, b.state());
            }
        }
    }

    /** De laag ontleed: posities relatief aan het anker → staat, per server bewaard. */
    static synchronized List<Blok> blokken(ServerLevel level) {
        Object sleutel = level.getServer();
        List<Blok> al = BLOKKEN.get(sleutel);
        if (al != null) {
            return al;
        }
        // An empty result is cached too, so a missing template is not looked up again for this
        // server.
        List<Blok> uit = lees(level);
        BLOKKEN.put(sleutel, uit);
        return uit;
    }

    private static List<Blok> lees(ServerLevel level) {
        // Eerst de vloot-laag van het blad; ontbreekt die, dan de vaste template.
        Plekken.Laag laag = Plekken.blad("noordelijke_waterstam").lagen().get("vloot");
        StructureTemplate t = laag == null ? null
                : level.getStructureManager().get(laag.template()).orElse(null);
        if (t == null) {
            t = level.getStructureManager().get(Guhs.id("noordelijke_waterstam/laag_vloot")).orElse(null);
        }
        if (t == null) {
            return List.of(); // geen template: geen blokken
        }
        // The saved template stores each block as an index into "palette" plus a "pos" list
        // relative to the template origin.
        CompoundTag tag = t.save(new CompoundTag());
        ListTag palette = tag.getListOrEmpty("palette");
        HolderLookup<Block> blocks =
                level.holderLookup(Registries.BLOCK);
        BlockState[] states = new BlockState[palette.size()];
        for (int i = 0; i < palette.size(); i++) {
            states[i] = NbtUtils.readBlockState(blocks, palette.getCompoundOrEmpty(i));
        }
        ArrayList<Blok> uit = new ArrayList<>();
        for (Tag e : tag.getListOrEmpty("blocks")) {
            if (e instanceof CompoundTag b) {
                int i = b.getIntOr("state", -1);
                BlockState st = i >= 0 && i < states.length ? states[i] : null;
                ListTag pos = b.getListOrEmpty("pos");
                // Skips entries with a missing or out-of-range palette index, air, or a pos with
                // fewer than three values.
                if (st == null || st.isAir() || pos.size() < 3) {
                    continue;
                }
                uit.add(new Blok(new BlockPos(
                        pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)), st));
            }
        }
        // Unmodifiable, because the same list is handed to every caller from the cache.
        return List.copyOf(uit);
    }

    /** Aantal blokken in de vloot-laag. */
    @Nullable
    static Integer aantal(ServerLevel level) {
        // Loads and caches the layer if it was not read yet.
        return blokken(level).size();
    }
}
