package nl.qualero.guhs.feature.kermisuitbouw;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Grondkolommen rond de kermis: afgraven en met wol opvullen, glooiend naar het omringende
 *  terrein; de inhoud van weggehaalde kisten wordt bewaard. */
final class KermisGrond {

    private KermisGrond() {}

    /** Hoe diep onder de vloer er hoogstens wordt opgevuld. */
    private static final int DIEPTE = 64;

    /** Vlaggen voor setBlock (2 | 16: naar clients sturen, geen vormupdates bij buren). */
    private static final int VLAG = 18;

    /** Hoort dit blok bij een boom (stam, bladeren of een blok met zo'n naam)? */
    static boolean boom(BlockState state) {
        if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)) return true;
        if (state.isAir() || state.getBlock() == Blocks.WATER) return false;
        String pad = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        // Name matching also catches tree blocks outside the tags, e.g. a path ending in _log.
        for (String deel : BOOM) if (pad.contains(deel)) return true;
        return false;
    }

    private static final String[] BOOM = {"leaves", "bladeren", "_blad", "naalden", "_log", "_stam", "paddenstoel"};

    /** Geen vaste grond: lucht, vloeistof, boom of een blok zonder volle vorm. */
    private static boolean zacht(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir() || !state.getFluidState().isEmpty()) return true;
        if (boom(state)) return true;
        // Non-full shapes such as slabs or plants count as soft, so the ground scan passes them.
        return !state.isCollisionShapeFullBlock(level, pos);
    }

    /** Onder deze hoogte wordt niet in structuren opgevuld. */
    static final int ONDERGRENS = 54;

    /** Mag er op y worden opgevuld? Vanaf {@link #ONDERGRENS} altijd, daaronder alleen
     *  buiten structuren. */
    static boolean magVullen(int y, boolean inStructuur) {
        return y >= ONDERGRENS || !inStructuur;
    }

    /** Verwijdert een blok zonder drops. De inhoud van houders wordt eerst bewaard, behalve
     *  bij houders die nog een loot-tabel hebben. */
    static void weg(ServerLevel level, BlockPos pos, KermisUitbouw.Klus klus) {
        var be = level.getBlockEntity(pos);
        if (be != null) {
            // Containers that still have a loot table set are removed without saving anything.
            if (be instanceof Container container
                    && !(be instanceof RandomizableContainer rc && rc.getLootTable() != null)) {
                for (int i = 0; i < container.getContainerSize(); i++) {
                    ItemStack stored = container.getItem(i);
                    if (!stored.isEmpty()) klus.bewaar(stored.copy());
                }
                // Emptied after copying, so removing the block cannot drop the saved items again.
                container.clearContent();
            }
            level.removeBlockEntity(pos);
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), VLAG);
    }

    /**
     * Brengt één kolom naar een hoogte tussen de kermisvloer en het bestaande terrein,
     * afhankelijk van de afstand tot de kermis: wat erboven staat gaat weg, eronder wordt
     * met wol opgevuld.
     */
    static void kolom(ServerLevel level, KermisUitbouw.Plek plek, int lx, int lz, KermisUitbouw.Klus klus) {
        // Vrij gebied blijft onaangeroerd
        if (KermisUitbouw.VRIJ.bevat(lx, lz)) return;
        // Afstand tot het dichtstbijzijnde kermisdeel; vanaf 10 blijft de grond zoals hij is
        double t = Math.min(KermisUitbouw.HOOFD.afstand(lx, lz),
                KermisUitbouw.BOOSTER.afstand(lx, lz));
        if (t >= 10) return;

        BlockPos wereldPos = plek.wereld(new BlockPos(lx, 0, lz));
        int x = wereldPos.getX(), z = wereldPos.getZ();
        int vloer = plek.vloer();

        // The heightmap gives the y above the highest block, hence the -1.
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, top, z);
        int h = top;
        // Scans down through soft blocks. h ends on the first solid block, or on the world bottom
        // if there is none. Tree blocks passed on the way are reported to klus.
        while (h > level.getMinY()) {
            pos.setY(h);
            BlockState state = level.getBlockState(pos);
            if (boom(state)) klus.boomGezien(pos);
            if (!zacht(level, pos, state)) break;
            h--;
        }

        // Doelhoogte: dichtbij de kermis de vloer, verder weg steeds meer het oude terrein
        double f = Math.pow(t / 10.0, 1.5);
        // f = (t/10)^1.5. t=0 gives the floor; t=5 with floor 64 and h 80 gives 64 + 16*0.354 =
        // 69.7, rounded to 70; as t nears 10, doel nears h.
        int doel = (int) Math.round(vloer + (h - vloer) * f);

        pos.setY(h);
        BlockState blad = level.getBlockState(pos);
        // The old surface block is reused at the new height, with dirt swapped for pink wool.
        if (blad.is(Blocks.DIRT)) blad = Blocks.PINK_WOOL.defaultBlockState();

        // Wat boven het doel zit weghalen (boomkronen incluis)
        for (int y = top; y > doel; y--) {
            pos.setY(y);
            if (!level.getBlockState(pos).isAir()) weg(level, pos, klus);
        }
        // Nothing is placed at h itself; only the blocks above it were cleared.
        if (doel == h) return; // al op z'n plek

        pos.setY(doel);
        var be = level.getBlockEntity(pos);
        if (be != null) weg(level, pos, klus);
        level.setBlock(pos, blad, VLAG);

        // Opvullen onder het doel met wol, tot op het oude terrein en hoogstens DIEPTE
        // onder de vloer
        BlockState wol = Blocks.PINK_WOOL.defaultBlockState();
        int bodem = Math.max(level.getMinY(), vloer - DIEPTE);
        // Runs only when doel is above h, so a lowered column gets no fill. bodem keeps the fill
        // within DIEPTE below the floor and inside the world.
        for (int y = doel - 1; y > h && y >= bodem; y--) {
            pos.setY(y);
            // break, not continue: once a structure is hit below ONDERGRENS, everything further
            // down is left as well.
            if (!magVullen(y, y < ONDERGRENS && level.structureManager().hasAnyStructureAt(pos))) break;
            if (level.getBlockEntity(pos) != null) weg(level, pos, klus);
            level.setBlock(pos, wol, VLAG);
        }
    }
}
