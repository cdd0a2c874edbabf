/*
 * Finds sand and similar falling blocks in a rectangle that have slid down away from the rebuild
 * plan, and puts them back. The command registration sends coordinate input to loop, which
 * compares each column of the world with the plan held by TegelBlokken. A dry run (proef) only
 * reports; a real run (doe) first writes the old block states to a per-name backup file and then
 * sets the plan states. herstel reads that same file back, so it needs an earlier doe under the
 * same name. A second doe under a name is refused until its backup has been restored and renamed.
 */
package nl.qualero.guhs.feature.vadsrijk.puzzels;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.TegelBlokken;

/**
 * /zandherstel <naam> <x1> <z1> <x2> <z2> (proef|doe) en /zandherstel <naam> herstel: zet weggezakt
 * vallend zand terug volgens het heropbouw-PLAN.
 *
 *  - een gat: een cel die in het PLAN een vallend blok is (zand/grind/beton-poeder), maar NU open is
 *    (lucht, vervangbaar blok of vloeistof);
 *  - een hoop: een cel die NU een vallend blok of beton is, maar in het PLAN open is en geen vallend
 *    blok.
 *
 * Een kolom wordt alleen hersteld als hij zowel gaten als hopen heeft en de laagste hoop onder het
 * bovenste gat ligt. Bij "doe" wordt elke aangeraakte cel eerst als BLOKSTATE in een backup bewaard,
 * die "herstel" weer terugzet.
 */
public final class ZandHerstel {

    private ZandHerstel() {}

    /**
     * Builds the tree name then either "herstel", or four integer coordinates followed by "proef"
     * (dry run) or "doe" (real run); only sources with game-master permission can run it.
     */
    static void commando(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> wortel = Commands.literal("zandherstel")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        wortel.then(Commands.argument("naam", StringArgumentType.word())
                .then(Commands.literal("herstel")
                        .executes(ZandHerstel::herstel))
                .then(Commands.argument("x1", IntegerArgumentType.integer())
                        .then(Commands.argument("z1", IntegerArgumentType.integer())
                                .then(Commands.argument("x2", IntegerArgumentType.integer())
                                        .then(Commands.argument("z2", IntegerArgumentType.integer())
                                                .then(Commands.literal("proef")
                                                        .executes(context -> loop(context, false)))
                                                .then(Commands.literal("doe")
                                                        .executes(context -> loop(context, true))))))));
        event.getDispatcher().register(VadsrijkCommando.wortel(wortel));
    }

    private static void zeg(CommandContext<CommandSourceStack> context, String boodschap) {
        context.getSource().sendSuccess(() -> Component.literal(boodschap), true);
    }

    /**
     * Each name maps to one file, world root/guhs_patches/zand_<naam>.nbt, which links a doe to
     * its later herstel.
     */
    private static Path backup(ServerLevel niveau, String naam) {
        return niveau.getServer().getWorldPath(LevelResource.ROOT).resolve("guhs_patches").resolve("zand_" + naam + ".nbt");
    }

    static boolean valt(BlockState toestand) {
        return toestand.getBlock() instanceof FallingBlock;
    }

    /**
     * Checks the registry path suffix, so e.g. pink_concrete counts but pink_concrete_powder does
     * not; the powder is a FallingBlock and is caught by valt instead.
     */
    static boolean beton(BlockState toestand) {
        return BuiltInRegistries.BLOCK.getKey(toestand.getBlock()).getPath().endsWith("_concrete");
    }

    /** Een open cel: lucht, een vervangbaar blok, of een vloeistof. */
    static boolean open(BlockState toestand) {
        return toestand.isAir() || toestand.canBeReplaced() || !toestand.getFluidState().isEmpty();
    }

    /**
     * Of een cel terug moet naar het plan: alleen als hij echt verschilt en er een vallend blok bij
     * betrokken is, of als er beton staat waar het plan geen beton heeft. Zo blijft bijvoorbeeld een
     * brandend kampvuur staan.
     */
    public static boolean moetTerug(BlockState nu, BlockState moet) {
        // BlockStates are shared instances per state, so identity comparison catches unchanged
        // cells; a campfire lit versus unlit differs but involves no falling block or concrete, so
        // it returns false.
        if (nu == moet || (nu.isAir() && moet.isAir())) {
            return false;
        }
        return valt(nu) || valt(moet) || (beton(nu) && !beton(moet));
    }

    /**
     * Shared worker for proef (echt false) and doe (echt true); the returned cell count becomes
     * the command result, with 0 on any failure.
     */
    private static int loop(CommandContext<CommandSourceStack> context, boolean echt) {
        ServerLevel niveau = Vadsrijk.level(context.getSource().getServer());
        if (niveau == null) {
            context.getSource().sendFailure(Component.literal("Geen Vadsrijk op deze server"));
            return 0;
        }
        String naam = StringArgumentType.getString(context, "naam");
        // Corners may be given in any order; min/max normalise them, so x1=10, x2=3 scans 3..10.
        int x1 = Math.min(IntegerArgumentType.getInteger(context, "x1"), IntegerArgumentType.getInteger(context, "x2"));
        int x2 = Math.max(IntegerArgumentType.getInteger(context, "x1"), IntegerArgumentType.getInteger(context, "x2"));
        int z1 = Math.min(IntegerArgumentType.getInteger(context, "z1"), IntegerArgumentType.getInteger(context, "z2"));
        int z2 = Math.max(IntegerArgumentType.getInteger(context, "z1"), IntegerArgumentType.getInteger(context, "z2"));
        // The long cast keeps the product from overflowing; the 102400-column limit equals 320 x
        // 320.
        if ((long) (x2 - x1 + 1) * (z2 - z1 + 1) > 1024L * 100L) {
            context.getSource().sendFailure(Component.literal("Te groot gebied (max 320 x 320)"));
            return 0;
        }
        Path backup = backup(niveau, naam);
        // Refusing here keeps an existing backup from being overwritten, which would lose the
        // states needed to undo an earlier run.
        if (echt && Files.exists(backup)) {
            context.getSource().sendFailure(Component.literal("Backup " + backup.getFileName()
                    + " bestaat al: kies een andere naam (of herstel eerst)"));
            return 0;
        }
        TegelBlokken tegels = new TegelBlokken(niveau);
        List<BlockPos> cellen = new ArrayList<>();
        int chunks = 0;
        int overgeslagen = 0;
        // Heights are clamped to 0..319 whatever the level reports, so cells below 0 are never
        // examined.
        int minY = Math.max(0, niveau.getMinY());
        int maxY = Math.min(319, niveau.getMaxY());
        // Arithmetic shift floors negative coordinates, e.g. x=-1 lies in chunk -1; each chunk
        // then clips its x/z range to the requested rectangle.
        for (int cx = x1 >> 4; cx <= x2 >> 4; cx++) {
            for (int cz = z1 >> 4; cz <= z2 >> 4; cz++) {
                // Unloaded chunks are counted as skipped rather than read, so the scan does not
                // force chunks to load.
                if (!niveau.getChunkSource().hasChunk(cx, cz)) {
                    overgeslagen++;
                    continue;
                }
                chunks++;
                for (int x = Math.max(x1, cx << 4); x <= Math.min(x2, (cx << 4) + 15); x++) {
                    for (int z = Math.max(z1, cz << 4); z <= Math.min(z2, (cz << 4) + 15); z++) {
                        BlockPos kolom = new BlockPos(x, 0, z);
                        // Columns for which the plan reports no tile are left alone entirely.
                        if (!tegels.heeftTegel(kolom)) {
                            continue;
                        }
                        List<BlockPos> gat = new ArrayList<>();
                        List<BlockPos> hoop = new ArrayList<>();
                        // Scanning bottom to top keeps both lists sorted by y, so hoop.get(0) is
                        // the lowest pile and the last gat entry is the highest hole.
                        for (int y = minY; y <= maxY; y++) {
                            BlockPos b = new BlockPos(x, y, z);
                            BlockState nu = niveau.getBlockState(b);
                            BlockState moet = tegels.staat(b);
                            if (nu == moet) {
                                continue;
                            }
                            // Hole: plan wants a falling block, world is open. Example: plan sand
                            // at y=64, world air there.
                            if (valt(moet) && open(nu)) {
                                gat.add(b);
                            } else if ((valt(nu) || beton(nu)) && !valt(moet) && open(moet)) {
                                hoop.add(b);
                            }
                        }
                        // Alleen kolommen met zowel een gat als een hoop, waarbij de laagste hoop
                        // onder het bovenste gat ligt: zand dat is weggezakt.
                        if (!gat.isEmpty() && !hoop.isEmpty()
                                && hoop.get(0).getY() < gat.get(gat.size() - 1).getY()) {
                            cellen.addAll(gat);
                            cellen.addAll(hoop);
                        }
                    }
                }
            }
        }
        if (!echt) {
            // Bounding box of the affected cells for the report; the sentinel values are only
            // printed when the list is not empty.
            int x0 = Integer.MAX_VALUE, xm = Integer.MIN_VALUE, zz0 = Integer.MAX_VALUE, zm = Integer.MIN_VALUE;
            for (BlockPos b : cellen) {
                x0 = Math.min(x0, b.getX());
                xm = Math.max(xm, b.getX());
                zz0 = Math.min(zz0, b.getZ());
                zm = Math.max(zm, b.getZ());
            }
            zeg(context, "[zandherstel " + naam + "] PROEF: " + cellen.size() + " cellen te herstellen in "
                    + chunks + " geladen chunks (" + overgeslagen + " niet geladen)"
                    + (cellen.isEmpty() ? "" : ", gebied " + x0 + "," + zz0 + " .. " + xm + "," + zm));
            return cellen.size();
        }
        CompoundTag tag = new CompoundTag();
        ListTag lijst = new ListTag();
        // Stores the current (pre-restore) state of every cell to be changed, keyed by packed
        // position in "p" and state in "s".
        for (BlockPos b : cellen) {
            CompoundTag entry = new CompoundTag();
            entry.put("p", LongTag.valueOf(b.asLong()));
            entry.put("s", NbtUtils.writeBlockState(niveau.getBlockState(b)));
            lijst.add(entry);
        }
        tag.put("cellen", lijst);
        // The backup is written before any block changes, so if writing fails the world is left
        // untouched.
        try {
            Files.createDirectories(backup.getParent());
            NbtIo.writeCompressed(tag, backup);
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("Backup mislukt: " + e.getMessage()));
            return 0;
        }
        // The flags send the change to clients without UPDATE_NEIGHBORS, so neighbouring blocks
        // are not notified of the change.
        for (BlockPos b : cellen) {
            niveau.setBlock(b, tegels.staat(b), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        zeg(context, "[zandherstel " + naam + "] " + cellen.size() + " cellen hersteld in " + chunks
                + " chunks (" + overgeslagen + " niet geladen); backup " + backup.getFileName());
        return cellen.size();
    }

    private static int herstel(CommandContext<CommandSourceStack> context) {
        ServerLevel niveau = Vadsrijk.level(context.getSource().getServer());
        String naam = StringArgumentType.getString(context, "naam");
        // With no Vadsrijk level the path stays null and the command falls through to the "no
        // backup" failure.
        Path backup = niveau == null ? null : backup(niveau, naam);
        if (backup != null && Files.exists(backup)) {
            try {
                // unlimitedHeap lets a large backup of up to 102400 columns' worth of cells be
                // read without the NBT size limit.
                CompoundTag tag = NbtIo.readCompressed(backup, NbtAccounter.unlimitedHeap());
                ListTag cellen = tag.getListOrEmpty("cellen");
                HolderLookup<Block> blokken = niveau.holderLookup(Registries.BLOCK);
                for (int i = 0; i < cellen.size(); i++) {
                    CompoundTag entry = cellen.getCompoundOrEmpty(i);
                    // A missing position reads as 0 and a missing state as an empty compound; each
                    // entry's state is written back with the same flags used by doe.
                    niveau.setBlock(BlockPos.of(entry.getLongOr("p", 0L)),
                            NbtUtils.readBlockState(blokken, entry.getCompoundOrEmpty("s")),
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
                // Renaming after a successful restore frees the name for a new doe and makes a
                // second herstel fail, so the same backup cannot be applied twice; an older
                // .teruggezet file is replaced.
                Files.move(backup, backup.resolveSibling("zand_" + naam + ".teruggezet.nbt"),
                        StandardCopyOption.REPLACE_EXISTING);
                zeg(context, "[zandherstel " + naam + "] " + cellen.size() + " cellen teruggezet naar voor het herstel");
                return cellen.size();
            } catch (Exception e) {
                context.getSource().sendFailure(Component.literal("Herstel mislukt: " + e.getMessage()));
                return 0;
            }
        }
        context.getSource().sendFailure(Component.literal("Geen backup zand_" + naam + ".nbt"));
        return 0;
    }
}
