package nl.qualero.guhs.feature.vadsrijk.zone6.raid;

import com.mojang.logging.LogUtils;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;

import org.slf4j.Logger;

/**
 * Zet de binnentoren-template één keer neer zodra een speler in de buurt komt,
 * en zet de poorten en de sterren in het plafond open/dicht en aan/uit.
 */
public final class Z6RaidBouw {

    public static final int VERSIE = 1;

    public static final Identifier TEMPLATE = Guhs.id("vadsrijk/zone6/raid_binnentoren");

    // Poortblok en de twee standen van de sterren.
    public static final BlockState POORT = Blocks.PURPLE_STAINED_GLASS.defaultBlockState();
    public static final BlockState STER_UIT = Blocks.LIGHT_GRAY_STAINED_GLASS.defaultBlockState();
    public static final BlockState STER_AAN = Blocks.GLOWSTONE.defaultBlockState();

    private static final Logger LOG = LogUtils.getLogger();

    private Z6RaidBouw() {}

    /**
     * Static, so it is shared by every level that calls tick, not tracked per level. It starts at
     * 0, so the first tick checks.
     */
    private static long volgendeKijk;

    /**
     * Kijkt elke 100 ticks of de toren nog gebouwd moet worden en bouwt hem
     * zodra een speler binnen 160 blokken van het anker staat.
     */
    static void tick(ServerLevel level) {
        long nu = level.getGameTime();
        if (nu < volgendeKijk && volgendeKijk - nu <= 100L) return;
        volgendeKijk = nu + 100L;
        Z6RaidData data = Z6RaidData.get(level.getServer());
        // bouwVersie is persisted. Raising VERSIE rebuilds the tower once.
        if (data.bouwVersie >= Z6RaidBouw.VERSIE) return;

        // Pas bouwen als er een speler in de buurt is.
        BlockPos anker = Z6RaidPlekken.anker();
        for (ServerPlayer speler : level.players())
            if (speler.blockPosition().distSqr(anker) < 160.0 * 160.0) {
                // If placement fails, bouwVersie stays below VERSIE and the check repeats after
                // 100 ticks.
                plaats(level);
                return;
            }
    }

    /**
     * Zet de toren neer. {@code true} als dat lukte, {@code false} als de
     * template ontbreekt.
     */
    public static boolean plaats(ServerLevel level) {
        if (!zetTemplate(level)) return false;

        Z6RaidData data = Z6RaidData.get(level.getServer());
        // The version is stored only after the template is actually placed.
        data.zet(() -> data.bouwVersie = VERSIE);

        // De template heeft de sterren uit; zet ze weer aan als dat de stand was.
        if (data.sterrenAan) Z6RaidBouw.sterren(level, true);
        LOG.info("U-Z6RAID: binnentoren v{} placed at {}", VERSIE, Z6RaidPlekken.anker().offset(Z6RaidPlekken.TEMPLATE_MIN));
        return true;
    }

    static boolean zetTemplate(ServerLevel level) {
        Optional<StructureTemplate> optTpl = level.getStructureManager().get(TEMPLATE);
        if (optTpl.isEmpty()) {
            LOG.warn("U-Z6RAID: template {} missing", TEMPLATE);
            return false;
        }

        StructureTemplate tpl = optTpl.get();
        BlockPos hoek = Z6RaidPlekken.anker().offset(Z6RaidPlekken.TEMPLATE_MIN);

        // Laad eerst alle chunks die de template raakt.
        Vec3i s = tpl.getSize();
        // >> 4 turns block coordinates into chunk coordinates. The upper bound uses corner + size,
        // which can load one extra chunk row.
        for (int cx = hoek.getX() >> 4; cx <= (hoek.getX() + s.getX()) >> 4; cx++)
            for (int cz = hoek.getZ() >> 4; cz <= (hoek.getZ() + s.getZ()) >> 4; cz++)
                level.getChunk(cx, cz);

        // Plaatsen begrensd tot precies de maat van de template.
        BoundingBox doos = new BoundingBox(
            hoek.getX(), hoek.getY(), hoek.getZ(),
            hoek.getX() + s.getX() - 1, hoek.getY() + s.getY() - 1, hoek.getZ() + s.getZ() - 1);
        StructurePlaceSettings settings = new StructurePlaceSettings()
            .setBoundingBox(doos)
            .setIgnoreEntities(true)
            .setKnownShape(true);

        // Flag 2 sends the changes to clients without neighbour block updates.
        tpl.placeInWorld(level, hoek, hoek, settings, level.getRandom(), 2);
        return true;
    }

    /** Zet poort {@code ix} dicht (alleen in lucht) of haalt de poortblokken weg, met effect bij openen. */
    public static void poort(ServerLevel level, int ix, boolean toe) {
        BlockPos[] deel = Z6RaidPlekken.poortBlokken(ix);
        for (BlockPos pos : deel) {
            BlockState state = level.getBlockState(pos);
            // Closing only fills air, so other blocks in the gate area stay as they are. Opening
            // removes only the purple glass.
            if (toe && state.isAir()) level.setBlock(pos, POORT, 3);
            if (!toe && state.is(Blocks.PURPLE_STAINED_GLASS)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        if (!toe) {
            // deel[1] is the gate's reference block for the effect and for poortOpen, so
            // poortBlokken must return at least two positions.
            BlockPos h = deel[1];
            Vfx.deeltjes(level, Deeltje.STER, Vec3.atCenterOf(h), 40, 0xE0B0FF, 1.2, 0.08);
            level.playSound(null, h, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 2f, 1.2f);
        }
    }

    /** Is deze poort open? */
    public static boolean poortOpen(ServerLevel level, int ix) {
        // Checks a single block; open here means that block is air.
        return level.getBlockState(Z6RaidPlekken.poortBlokken(ix)[1]).isAir();
    }

    /**
     * Zet de sterren boven het midden van verdieping 4 aan of uit. Geeft het
     * aantal omgezette blokken terug, 0 als de chunk niet geladen is.
     */
    public static int sterren(ServerLevel level, boolean aan) {
        BlockPos hart = Z6RaidPlekken.midden(4);
        BlockState naar = aan ? STER_AAN : STER_UIT;
        BlockState van = aan ? STER_UIT : STER_AAN;
        int totaal = 0;

        // Only the chunk at the centre is checked. The 49×49 area can extend into neighbouring
        // chunks.
        if (!level.hasChunkAt(hart)) return 0;
        for (int x = -24; x <= 24; x++)
            for (int z = -24; z <= 24; z++)
                for (int y = 12; y <= 18; y++) {
                    BlockPos pos = hart.offset(x, y, z);
                    // Only blocks in exactly the opposite state flip, so a repeated call with the
                    // same value returns 0.
                    if (level.getBlockState(pos).equals(van)) {
                        level.setBlock(pos, naar, 2);
                        totaal++;
                    }
                }
        return totaal;
    }

}
