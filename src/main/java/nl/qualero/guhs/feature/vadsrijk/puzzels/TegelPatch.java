/*
 * Registers a gamemaster-only command tree with proef, doe and herstel subcommands for every entry
 * in PATCHES, each tying one stamped puzzle to one campfire position. proef and doe both call
 * verschil, which scans the puzzle's footprint widened by RAND on the sides, ONDER below and BOVEN
 * above. It collects the cells whose state differs from the map tiles, skipping cells that raakt
 * places inside another stamped puzzle's room. doe writes those cells and the puzzle's placement
 * to a compressed NBT file, unregisters the puzzle, resets the cells to the tiles and stamps the
 * puzzle again, and herstel reads that file back. The backup file also acts as a guard: doe
 * refuses while it exists, and herstel renames it afterwards so doe can run again.
 */
package nl.qualero.guhs.feature.vadsrijk.puzzels;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.TegelBlokken;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;

/**
 * Patch voor een puzzel die over een kampvuur gestempeld is: zet de afwijkende cellen rond de puzzel
 * terug naar de kaarttegels en stempelt de puzzel opnieuw.
 * <p>
 * {@code /tegelpatch <patch> proef} meldt alleen wat er zou gebeuren, {@code doe} voert de patch uit
 * (met een NBT-backup in {@code guhs_patches}), en {@code herstel} zet die backup terug.</p>
 */
public final class TegelPatch {

    /**
     * naam is both the command literal and the backup file name, and puzzel is the key used in
     * PuzzelData and Puzzels.
     */
    public record Patch(String naam, String puzzel, BlockPos vrij) {}

    /** Bekende patches; {@code vrij} is het kampvuur dat weer vrij moet komen. */
    public static final Map<String, Patch> PATCHES = Map.of(
            "kampvuur_knuffelmeer", new Patch("kampvuur_knuffelmeer", "z2_ijsschuif", vuur("kampvuur_knuffelmeer_1", 604, 100, -986)));

    /** Marges rond de puzzelkamer: opzij, onder en boven. */
    static final int RAND = 9, ONDER = 18, BOVEN = 9;

    private TegelPatch() {}

    /**
     * Prefers the position Z2WereldPlekken returns for the id and uses the given coordinates only
     * when that lookup yields null.
     */
    private static BlockPos vuur(String id, int x, int y, int z) {
        BlockPos bekend = Z2WereldPlekken.plek(id);
        return bekend != null ? bekend : new BlockPos(x, y, z);
    }

    /**
     * The permission check sits on the root literal once, so every patch subcommand below it
     * inherits the gamemaster requirement.
     */
    static void commando(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> boom = Commands.literal("tegelpatch")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // Each lambda captures the patch of its own iteration, so each subcommand is bound to
        // exactly one Patch.
        for (Patch patch : PATCHES.values()) {
            boom.then(Commands.literal(patch.naam())
                    .then(Commands.literal("proef").executes(ctx -> proef(ctx, patch)))
                    .then(Commands.literal("doe").executes(ctx -> doe(ctx, patch)))
                    .then(Commands.literal("herstel").executes(ctx -> herstel(ctx, patch))));
        }
        event.getDispatcher().register(VadsrijkCommando.wortel(boom));
    }

    private static void zeg(CommandContext<CommandSourceStack> ctx, String regel) {
        // The true flag also broadcasts the line to other operators, not just the sender.
        ctx.getSource().sendSuccess(() -> Component.literal(regel), true);
    }

    private static Path backup(ServerLevel level, Patch patch) {
        // One file per patch name under guhs_patches in the world root, for example
        // guhs_patches/kampvuur_knuffelmeer.nbt; its existence is what marks a patch as already
        // done.
        return level.getServer().getWorldPath(LevelResource.ROOT).resolve("guhs_patches").resolve(patch.naam() + ".nbt");
    }

    /** Ligt de positie binnen de puzzelkamer (met één blok rand opzij en {@code ONDER} blokken eronder)? */
    static boolean raakt(PuzzelData.Plek plek, BlockPos positie) {
        // Bounds are inclusive: with origin x 600 and breed 10, x 599 through 610 counts, Z is
        // widened the same way, and Y runs from origin minus ONDER up to origin plus hoogte with
        // no margin above.
        BlockPos oorsprong = plek.origin();
        return positie.getX() >= oorsprong.getX() - 1 && positie.getX() <= oorsprong.getX() + plek.breed()
                && positie.getZ() >= oorsprong.getZ() - 1 && positie.getZ() <= oorsprong.getZ() + plek.diep()
                && positie.getY() >= oorsprong.getY() - ONDER && positie.getY() <= oorsprong.getY() + plek.hoogte();
    }

    /**
     * Cellen rond de puzzel die afwijken van de kaarttegels, zonder de cellen die bij een andere
     * gestempelde puzzel horen.
     */
    static List<BlockPos> verschil(ServerLevel level, TegelBlokken tegels, PuzzelData.Plek plek, String puzzel) {
        // Rooms of every other stamped puzzle, so that their cells are never reset along with this
        // one.
        List<PuzzelData.Plek> anderen = new ArrayList<>();
        PuzzelData.get(level.getServer()).alle().forEach((naam, andere) -> {
            if (!naam.equals(puzzel)) anderen.add(andere);
        });
        BlockPos oorsprong = plek.origin();
        List<BlockPos> afwijkend = new ArrayList<>();
        // X and Z upper bounds are exclusive, so breed 10 with RAND 9 scans 28 columns from origin
        // minus 9; Y is inclusive, from origin minus ONDER clamped to the world's minimum up to
        // origin plus hoogte plus BOVEN.
        for (int x = oorsprong.getX() - RAND; x < oorsprong.getX() + plek.breed() + RAND; x++) {
            for (int z = oorsprong.getZ() - RAND; z < oorsprong.getZ() + plek.diep() + RAND; z++) {
                // Forces the column's chunk to load before its blocks are read, so unloaded
                // terrain is compared as real blocks.
                level.getChunk(x >> 4, z >> 4);
                for (int y = Math.max(level.getMinY(), oorsprong.getY() - ONDER); y <= oorsprong.getY() + plek.hoogte() + BOVEN; y++) {
                    BlockPos positie = new BlockPos(x, y, z);
                    BlockState staat = level.getBlockState(positie);
                    BlockState erhoort = tegels.staat(positie);
                    // Identity comparison works because block states are shared instances; two
                    // different kinds of air also count as equal, so air variants are not
                    // reported.
                    if (staat == erhoort || (staat.isAir() && erhoort.isAir())) continue;
                    boolean andere = false;
                    // A cell inside any other puzzle's room is left alone, even if it differs from
                    // the tiles.
                    for (PuzzelData.Plek hoort : anderen) andere |= raakt(hoort, positie);
                    if (!andere) afwijkend.add(positie);
                }
            }
        }
        return afwijkend;
    }

    /** Staat er een kampvuur op de positie of in een van de omringende cellen? */
    private static boolean vuurDaar(ServerLevel level, BlockPos positie) {
        // Checks the whole 3x3x3 cube, so a campfire one block off the listed position still
        // counts as present.
        for (BlockPos kijk : BlockPos.betweenClosed(positie.offset(-1, -1, -1), positie.offset(1, 1, 1)))
            if (level.getBlockState(kijk).getBlock() instanceof CampfireBlock) return true;
        return false;
    }

    @Nullable
    private static ServerLevel rijk(CommandContext<CommandSourceStack> ctx) {
        // When this returns null it has already sent the failure, so callers only need to return
        // 0.
        ServerLevel level = Vadsrijk.level(ctx.getSource().getServer());
        if (level == null) ctx.getSource().sendFailure(Component.literal("Geen Vadsrijk op deze server"));
        return level;
    }

    /** {@code /tegelpatch <patch> proef}: meldt alleen wat {@code doe} zou doen. */
    static int proef(CommandContext<CommandSourceStack> ctx, Patch patch) {
        ServerLevel level = rijk(ctx);
        if (level == null) return 0;
        PuzzelData.Plek plek = PuzzelData.get(level.getServer()).plek(patch.puzzel());
        // This first line is sent even when the puzzle is not stamped, so the campfire and backup
        // state are always reported.
        zeg(ctx, "[tegelpatch " + patch.naam() + "] PROEF (verandert niets). "
                + "Kampvuur bij " + patch.vrij().toShortString() + ": "
                + (vuurDaar(level, patch.vrij()) ? "aanwezig" : "WEG") + "; "
                + "backup " + (Files.exists(backup(level, patch)) ? "bestaat al (patch al gedaan?)" : "nog niet"));
        if (plek == null) {
            zeg(ctx, "Puzzel " + patch.puzzel() + " is (nog) niet gestempeld: niets te doen.");
            return 0;
        }
        zeg(ctx, "Puzzel " + patch.puzzel() + " staat op " + plek.origin().toShortString()
                + " (" + plek.breed() + "x" + plek.diep() + "), raakt de plek: " + raakt(plek, patch.vrij()));
        // Counts the differing cells per block id path in a TreeMap, so the summary lists the
        // block types in alphabetical order.
        List<BlockPos> afwijkend = verschil(level, new TegelBlokken(level), plek, patch.puzzel());
        Map<String, Integer> soorten = new TreeMap<>();
        for (BlockPos positie : afwijkend) {
            soorten.merge(BuiltInRegistries.BLOCK.getKey(level.getBlockState(positie).getBlock()).getPath(), 1, Integer::sum);
        }
        zeg(ctx, afwijkend.size() + " cellen wijken af van de kaarttegels en gaan terug; nu: " + soorten);
        // The number of differing cells becomes the command's result value.
        return afwijkend.size();
    }

    /** {@code /tegelpatch <patch> doe}: maakt een backup, zet de cellen terug en stempelt de puzzel opnieuw. */
    static int doe(CommandContext<CommandSourceStack> ctx, Patch patch) {
        ServerLevel level = rijk(ctx);
        if (level == null) return 0;
        Path bestand = backup(level, patch);
        // A second run would overwrite the backup of the original state with the already patched
        // state, so an existing file stops the command.
        if (Files.exists(bestand)) {
            ctx.getSource().sendFailure(Component.literal("Backup " + bestand
                    + " bestaat al: de patch is al gedaan (eerst herstel, of verwijder het bestand)"));
            return 0;
        }
        PuzzelData data = PuzzelData.get(level.getServer());
        PuzzelData.Plek plek = data.plek(patch.puzzel());
        // Only proceeds when the puzzle is stamped and its room, as raakt judges it, contains the
        // campfire position.
        if (plek == null || !raakt(plek, patch.vrij())) {
            ctx.getSource().sendFailure(Component.literal("Puzzel " + patch.puzzel() + " ligt niet over "
                    + patch.vrij().toShortString() + ": niets te doen"));
            return 0;
        }

        // The same TegelBlokken is used both to find the differing cells and to reset them.
        TegelBlokken tegels = new TegelBlokken(level);
        List<BlockPos> afwijkend = verschil(level, tegels, plek, patch.puzzel());
        // Layout is "puzzel" holding x, y, z, b, d, h, v from plekTag, plus "cellen" with x, y, z
        // and the block state under "s" for each cell; herstel reads back exactly these keys.
        CompoundTag tag = new CompoundTag();
        tag.put("puzzel", plekTag(plek));
        ListTag cellen = new ListTag();
        for (BlockPos positie : afwijkend) {
            CompoundTag cel = new CompoundTag();
            cel.putInt("x", positie.getX());
            cel.putInt("y", positie.getY());
            cel.putInt("z", positie.getZ());
            cel.put("s", NbtUtils.writeBlockState(level.getBlockState(positie)));
            cellen.add(cel);
        }
        tag.put("cellen", cellen);
        try {
            // The backup is written before any block changes, so if writing fails the world is
            // left as it was.
            Files.createDirectories(bestand.getParent());
            NbtIo.writeCompressed(tag, bestand);
        } catch (IOException fout) {
            ctx.getSource().sendFailure(Component.literal("Backup schrijven mislukt: " + fout));
            return 0;
        }

        // Puzzel afmelden en de afwijkende cellen terugzetten naar de kaarttegels, daarna opnieuw stempelen.
        Puzzels.verwijder(patch.puzzel());
        data.zet(patch.puzzel(), null);
        // UPDATE_CLIENTS sends the changes to players without triggering neighbour updates, so
        // surrounding blocks do not react while the cells are reset.
        for (BlockPos positie : afwijkend) level.setBlock(positie, tegels.staat(positie), Block.UPDATE_CLIENTS);

        // Kept when Puzzels has no definition for the puzzle, so the report states that nothing
        // was restamped.
        String nieuw = "niet (geen anker)";
        PuzzelDef def = Puzzels.def(patch.puzzel());
        if (def != null) {
            // A null origin from PuzzelStempel.plaats means no placement was made, and it is
            // reported as "niet".
            BlockPos oorsprong = PuzzelStempel.plaats(level, def, false);
            nieuw = oorsprong == null ? "niet" : oorsprong.toShortString();
        }
        // Checks the campfire again after the reset, so the operator sees whether it has come
        // back.
        zeg(ctx, "[tegelpatch " + patch.naam() + "] " + afwijkend.size() + " cellen terug naar de kaarttegels (backup "
                + bestand.getFileName() + "); kampvuur nu " + (vuurDaar(level, patch.vrij()) ? "aanwezig" : "NOG STEEDS WEG")
                + "; puzzel opnieuw gestempeld op " + nieuw);
        return afwijkend.size();
    }

    /** {@code /tegelpatch <patch> herstel}: haalt de nieuwe stempel weg en zet de backup en de oude puzzel terug. */
    static int herstel(CommandContext<CommandSourceStack> ctx, Patch patch) {
        ServerLevel level = rijk(ctx);
        if (level == null) return 0;
        Path bestand = backup(level, patch);
        CompoundTag tag;
        try {
            // A missing or unreadable file ends up in the catch, and nothing in the world is
            // changed.
            tag = NbtIo.readCompressed(bestand, NbtAccounter.unlimitedHeap());
        } catch (IOException fout) {
            ctx.getSource().sendFailure(Component.literal("Geen backup " + bestand + ": " + fout.getMessage()));
            return 0;
        }
        PuzzelData data = PuzzelData.get(level.getServer());
        PuzzelData.Plek huidig = data.plek(patch.puzzel());
        TegelBlokken tegels = new TegelBlokken(level);

        // Eerst de huidige stempel weghalen en die cellen terugzetten naar de kaarttegels.
        int weg = 0;
        // Only when the puzzle is currently stamped is its room cleared; the cells found by
        // verschil around the current placement are set back to the tiles before the backup is
        // applied.
        if (huidig != null) {
            Puzzels.verwijder(patch.puzzel());
            data.zet(patch.puzzel(), null);
            for (BlockPos positie : verschil(level, tegels, huidig, patch.puzzel())) {
                level.setBlock(positie, tegels.staat(positie), Block.UPDATE_CLIENTS);
                weg++;
            }
        }
        HolderLookup<Block> blokken = level.holderLookup(Registries.BLOCK);
        // Missing keys give an empty list or zero values, so a damaged file restores fewer cells
        // or zero coordinates instead of throwing.
        ListTag cellen = tag.getListOrEmpty("cellen");
        for (int i = 0; i < cellen.size(); i++) {
            CompoundTag cel = cellen.getCompoundOrEmpty(i);
            BlockPos positie = new BlockPos(cel.getIntOr("x", 0), cel.getIntOr("y", 0), cel.getIntOr("z", 0));
            // Loads the chunk first so the stored state lands in a loaded chunk.
            level.getChunk(positie);
            // The stored block state is decoded against the level's block registry.
            level.setBlock(positie, NbtUtils.readBlockState(blokken, cel.getCompoundOrEmpty("s")), Block.UPDATE_CLIENTS);
        }
        CompoundTag puzzelTag = tag.getCompoundOrEmpty("puzzel");
        // Rebuilt from the keys plekTag wrote; for example, a missing "b" gives breed 0.
        PuzzelData.Plek oud = new PuzzelData.Plek(
                new BlockPos(puzzelTag.getIntOr("x", 0), puzzelTag.getIntOr("y", 0), puzzelTag.getIntOr("z", 0)),
                puzzelTag.getIntOr("b", 0), puzzelTag.getIntOr("d", 0), puzzelTag.getIntOr("h", 0),
                puzzelTag.getIntOr("v", 0));
        data.zet(patch.puzzel(), oud);
        PuzzelDef def = Puzzels.def(patch.puzzel());
        // The puzzle is reactivated at its old origin rather than stamped again.
        if (def != null) Puzzels.activeer(def, level, oud.origin(), false);

        try {
            // Renaming with a millisecond timestamp frees the backup name so doe can run again; if
            // the rename fails, the restore itself has still happened.
            Files.move(bestand, bestand.resolveSibling(patch.naam() + ".hersteld-" + System.currentTimeMillis() + ".nbt"));
        } catch (IOException fout) {
            ctx.getSource().sendFailure(Component.literal("Backup niet hernoemd: " + fout.getMessage()));
        }
        zeg(ctx, "[tegelpatch " + patch.naam() + "] hersteld: " + cellen.size() + " cellen terug, nieuwe stempel weg ("
                + weg + " cellen), puzzel weer op " + oud.origin().toShortString());
        // The number of restored cells becomes the command's result value.
        return cellen.size();
    }

    /**
     * Keys must match what herstel reads back when it rebuilds the Plek.
     */
    private static CompoundTag plekTag(PuzzelData.Plek plek) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", plek.origin().getX());
        tag.putInt("y", plek.origin().getY());
        tag.putInt("z", plek.origin().getZ());
        tag.putInt("b", plek.breed());
        tag.putInt("d", plek.diep());
        tag.putInt("h", plek.hoogte());
        tag.putInt("v", plek.vingerafdruk());
        return tag;
    }
}
