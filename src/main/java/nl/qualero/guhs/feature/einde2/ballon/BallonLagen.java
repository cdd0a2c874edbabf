package nl.qualero.guhs.feature.einde2.ballon;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Plekken;

/**
 * De lagen van de vredesballon: per speler de blokken van de huidige laag rond
 * het anker, en het vliegen zolang je binnen de ballon bent.
 */
public final class BallonLagen {

    /** Het formaat van de laag: 25 breed, 42 hoog, 25 diep. */
    static final int SX = 25;
    static final int SY = 42;
    static final int SZ = 25;
    static final int MID = 12;
    /** Onderste hoogte die bij het opstijgen kan verdwijnen. */
    static final int MAND_Y = 2;
    /** Vanaf deze hoogte blijft alles staan bij het opstijgen. */
    static final int KRAAN_Y = 38;

    /**
     * Keyed by layer number. The values are unmodifiable copies.
     */
    private static final Map<Integer, Map<BlockPos, BlockState>> BLOKKEN = new ConcurrentHashMap<>();
    /** Vlag dat wij het vliegen gaven: alleen dan nemen we het weer af. */
    static final String ZWEEFT = "guhs_einde2_trap5_ballon_zweeft";

    private BallonLagen() {
    }

    /**
     * Breidt {@code gewenst} uit met de blokken van de huidige laag rond het anker;
     * na het opstijgen alleen wat blijft staan.
     */
    static void vul(ServerPlayer p, Map<BlockPos, BlockState> gewenst) {
        int laag = Vredesballon.laag(p);
        if (laag == 0) return;
        BlockPos anker = Vredesballon.plek(p.level(), "vredesballon_anker");
        // This first checks the middle of the footprint at anchor height, so a far-away layer is
        // skipped without looking at its blocks.
        if (anker == null || !Schijn.dichtbij(p, anker.offset(MID, 0, MID))) return;
        // After lift-off, only the blocks for which blijftStaan holds are kept.
        boolean weg = Vredesballon.OPGESTEGEN.contains(p.getUUID());
        for (Map.Entry<BlockPos, BlockState> e : blokken(p.level(), laag).entrySet()) {
            if (weg && !blijftStaan(e.getKey())) continue;
            BlockPos pos = anker.offset(e.getKey());
            // Alleen wat dichtbij je is.
            if (Schijn.dichtbij(p, pos)) gewenst.put(pos, e.getValue());
        }
    }

    /** Blijft staan bij het opstijgen: de hoeken, het midden bovenin en de rand rond de mand. */
    static boolean blijftStaan(BlockPos rel) {
        int x = rel.getX();
        int y = rel.getY();
        int z = rel.getZ();
        if (y < MAND_Y || y >= KRAAN_Y) return true; // buiten de hoogtes die kunnen verdwijnen
        // Masts are x or z in 0..2 or 22..24. The corners are where both hold.
        boolean mastX = x <= 2 || x >= 22;
        boolean mastZ = z <= 2 || z >= 22;
        if (mastX && mastZ) return true; // de hoeken
        // Only y 36 and 37 reach this check, because y 38 and above already returned.
        if (x == MID && z == MID && y > 35) return true; // het midden bovenin
        // Between heights 2 and 3, only blocks more than 4 from the middle in x or z stay.
        // Example: (7,2,12) stays, (10,3,14) disappears.
        if (y > 3) return false; // alleen het onderste stuk rond de mand
        return Math.abs(x - MID) > 4 || Math.abs(z - MID) > 4;
    }

    /**
     * De blokken van deze laag, relatief aan het anker. Alleen een niet-lege
     * uitkomst wordt bewaard.
     */
    static Map<BlockPos, BlockState> blokken(ServerLevel level, int n) {
        Map<BlockPos, BlockState> b = BLOKKEN.get(n);
        if (b != null) return b;
        b = Map.copyOf(lees(level, n));
        // Empty results are not cached, so a missing template is read again on the next call.
        if (!b.isEmpty()) BLOKKEN.put(n, b);
        return b;
    }

    /**
     * Leest de blokken uit de laag-template: via het veld palettes, en lukt dat
     * niet, per bloksoort met filterBlocks.
     */
    private static Map<BlockPos, BlockState> lees(ServerLevel level, int n) {
        Map<BlockPos, BlockState> uit = new HashMap<>();
        Plekken.Laag laag = Plekken.blad("zuidelijke_luchttempel").lagen().get("vredesballon_" + n);
        StructureTemplate t = laag == null ? null
            : level.getStructureManager().get(laag.template()).orElse(null);
        if (t == null) return uit;
        StructurePlaceSettings zo = new StructurePlaceSettings();
        try {
            // The field stays null while the lookup fails, so each read tries again.
            if (palettes == null) {
                Field f = StructureTemplate.class.getDeclaredField("palettes");
                f.setAccessible(true);
                palettes = f;
            }
            @SuppressWarnings("unchecked")
            List<StructureTemplate.Palette> lijst = (List<StructureTemplate.Palette>) palettes.get(t);
            // An empty palette list falls through to the per-block read.
            if (!lijst.isEmpty()) {
                for (StructureTemplate.StructureBlockInfo info
                        : zo.getRandomPalette(lijst, BlockPos.ZERO).blocks()) {
                    zet(uit, info);
                }
                return uit;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            LogUtils.getLogger().debug(
                "Guhs einde2 trap5_ballon: the palettes by name failed, by block then", e);
        }
        // The fallback calls filterBlocks once for every registered block. The cache keeps this to
        // one read per layer.
        for (Block blok : BuiltInRegistries.BLOCK) {
            for (StructureTemplate.StructureBlockInfo info : t.filterBlocks(BlockPos.ZERO, zo, blok)) {
                zet(uit, info);
            }
        }
        return uit;
    }

    private static void zet(Map<BlockPos, BlockState> uit, StructureTemplate.StructureBlockInfo info) {
        BlockState s = info.state();
        // Air and template markers (structure void, jigsaw, structure block) are left out of the
        // layer.
        if (!s.isAir() && !s.is(Blocks.STRUCTURE_VOID)
            && !s.is(Blocks.JIGSAW) && !s.is(Blocks.STRUCTURE_BLOCK)) {
            uit.put(info.pos().immutable(), s);
        }
    }

    /** Geeft het vliegen binnen de ballon en neemt het daarbuiten weer af. */
    static void tick(ServerPlayer p) {
        boolean wil = false;
        // Spectators and creative players are never given or denied flying here.
        if (!p.isSpectator() && !p.getAbilities().instabuild && Vredesballon.laag(p) > 0) {
            BlockPos anker = Vredesballon.plek(p.level(), "vredesballon_anker");
            // Binnen de ballon, met een kleine marge eromheen.
            wil = anker != null
                && new AABB(anker.getX() - 1, anker.getY() - 1, anker.getZ() - 1,
                    anker.getX() + SX + 1, anker.getY() + SY + 2, anker.getZ() + SZ + 1)
                .contains(p.position());
        }
        boolean gaven = p.getPersistentData().getBooleanOr(ZWEEFT, false);
        // Flying is only granted to players who could not fly yet. Those who already could are not
        // flagged and never lose it.
        if (wil && !p.getAbilities().mayfly) {
            p.getAbilities().mayfly = true;
            p.onUpdateAbilities();
            // Onthouden dat wij het vliegen gaven.
            p.getPersistentData().putBoolean(ZWEEFT, true);
        } else if (!wil && gaven) {
            terug(p);
        }
    }

    /** Neemt het vliegen weer af als wij het gaven. */
    static void vergeet(ServerPlayer p) {
        if (p.getPersistentData().getBooleanOr(ZWEEFT, false)) terug(p);
    }

    private static void terug(ServerPlayer p) {
        // The flag is cleared even for creative and spectator players, whose abilities stay
        // untouched.
        p.getPersistentData().remove(ZWEEFT);
        if (!p.getAbilities().instabuild && !p.isSpectator()) {
            p.getAbilities().mayfly = false;
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }
    }

    /**
     * Het veld palettes van {@code StructureTemplate}, bij het eerste gebruik via
     * reflectie opgehaald; lukt dat niet, dan leest {@link #lees} per bloksoort.
     */
    @Nullable
    private static Field palettes;

    /** Leegt de cache van gelezen blokken. */
    static void vergeetBlokken() {
        // Layers are read from their templates again on next use.
        BLOKKEN.clear();
    }
}
