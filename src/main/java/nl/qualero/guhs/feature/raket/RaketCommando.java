/*
 * Registers gamemaster-only test commands under guhs raket. They can set a launch platform to a
 * given build stage, hand out every stage's materials, spawn a suited crew, launch, send the
 * player to and from the cheese moon, and reset the platform. Commands that need a platform first
 * call platform(), which uses zoek to find the nearest platform block entity in a cube around the
 * source, or reports a failure. Each handler returns 0 when it has no player or platform and 1
 * otherwise. lanceer reuses stap to finish the build before it launches.
 */
package nl.qualero.guhs.feature.raket;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.registry.ModEntities;

/**
 * {@code /guhs raket …} – hulpcommando's om de bouw van de raket na te lopen.
 *
 * <p>Commando's die een platform nodig hebben werken op het lanceerplatform
 * dat het dichtst bij de uitvoerder staat.</p>
 */
public final class RaketCommando {

    private RaketCommando() {}

    /**
     * The requires() on the raket node gates every subcommand below it. The stap argument accepts
     * 0 through STAPPEN.size() inclusive, so 0 builds nothing and the top value builds every
     * stage.
     */
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("raket")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("stap").then(Commands
                                .argument("n", IntegerArgumentType.integer(0, RaketStappen.STAPPEN.size()))
                                .executes(c -> stap(c.getSource(), IntegerArgumentType.getInteger(c, "n")))))
                        .then(Commands.literal("spullen").executes(c -> spullen(c.getSource())))
                        .then(Commands.literal("bemanning").executes(c -> bemanning(c.getSource())))
                        .then(Commands.literal("lanceer").executes(c -> lanceer(c.getSource())))
                        .then(Commands.literal("maan").executes(c -> maan(c.getSource())))
                        .then(Commands.literal("terug").executes(c -> terug(c.getSource())))
                        .then(Commands.literal("reset").executes(c -> reset(c.getSource())))));
    }

    // --- het platform zoeken ----------------------------------------------------

    /** Het dichtstbijzijnde lanceerplatform binnen 16 blokken in elke richting. */
    @Nullable
    static BlockPos zoek(ServerLevel level, BlockPos bij) {
        // best stays null when no position in the cube holds a platform block entity. bd starts at
        // MAX_VALUE so the first platform found always wins.
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        // The cube spans -16 to +16 on each axis, which is 33 × 33 × 33 = 35,937 positions, and
        // each one is checked for a block entity.
        for (var p : BlockPos.betweenClosed(bij.offset(-16, -16, -16), bij.offset(16, 16, 16))) {
            if (level.getBlockEntity(p) instanceof LanceerplatformBlockEntity) {
                double d = p.distSqr(bij);
                // The strict less-than keeps the first-visited platform when two are equally far
                // away.
                if (d < bd) {
                    bd = d;
                    // betweenClosed reuses one mutable position across iterations, so the hit must
                    // be copied or it would change as the loop goes on.
                    best = p.immutable();
                }
            }
        }
        return best;
    }

    @Nullable
    private static LanceerplatformBlockEntity platform(CommandSourceStack src) {
        // containing floors the source's exact position to the block it is in.
        BlockPos p = zoek(src.getLevel(), BlockPos.containing(src.getPosition()));
        if (p == null) {
            src.sendFailure(Component.translatable("gui.guhs.raket.cmd.geen"));
            return null;
        }
        // The cast holds because zoek only returns positions whose block entity was a
        // LanceerplatformBlockEntity.
        return (LanceerplatformBlockEntity) src.getLevel().getBlockEntity(p);
    }

    // --- stap -------------------------------------------------------------------

    /** Zet de raket op stap {@code n}, en bouw het lijfje erbij – alles zichtbaar. */
    private static int stap(CommandSourceStack src, int n) {
        LanceerplatformBlockEntity be = platform(src);
        if (be == null) return 0;

        // The platform's progress is set first, then every stage from 1 to n is placed in order.
        // The last argument is true only for stage n. With n = 0 the loop does nothing.
        be.zetKlaar(n);
        for (int s = 1; s <= n; s++) {
            RaketBouw.plaats(src.getLevel(), be.getBlockPos(), s, s == n);
        }

        src.sendSuccess(() -> Component.translatable("gui.guhs.raket.cmd.stap", n), false);
        return 1;
    }

    // --- spullen ----------------------------------------------------------------

    /** Al het bouwgerief in jouw rugzak; wat niet past valt op de grond. */
    private static int spullen(CommandSourceStack src) {
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;

        for (RaketStappen.Stap s : RaketStappen.STAPPEN) {
            for (RaketStappen.Eis e : s.eisen()) {
                // Each requirement is split into stacks of at most the item's default stack size,
                // so 100 items with a size of 64 become 64 and then 36.
                int rest = e.aantal();
                while (rest > 0) {
                    ItemStack st = new ItemStack(e.item().get(),
                            Math.min(rest, e.item().get().getDefaultMaxStackSize()));
                    // The count is read before add(), because add() shrinks the stack by what
                    // fits. Only the remainder that did not fit is then dropped at the player.
                    rest -= st.getCount();
                    if (!p.getInventory().add(st)) p.drop(st, false);
                }
            }
        }

        src.sendSuccess(() -> Component.translatable("gui.guhs.raket.cmd.spullen"), false);
        return 1;
    }

    // --- bemanning --------------------------------------------------------------

    /** Drie getemde astronautenguhs naast je neer, met pakje en helm. */
    private static int bemanning(CommandSourceStack src) {
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;

        ServerLevel level = src.getLevel();
        // The three guhs stand in a row 1.5 blocks toward +Z from the player, at x offsets -1, 0
        // and +1, facing yaw 180.
        for (int i = 0; i < 3; i++) {
            GuhEntity g = ModEntities.GUH.get().create(level, EntitySpawnReason.COMMAND);
            // create can return null. That slot is skipped, so fewer than three guhs may appear.
            if (g == null) continue;
            g.snapTo(p.getX() + i - 1, p.getY(), p.getZ() + 1.5, 180, 0);
            g.tame(p);
            g.wear(GuhClothes.ASTRONAUTENPAKJE);
            g.wear(GuhClothes.ASTRONAUTENHELM);
            // The guh is tamed and dressed before it is added, so it enters the world already as
            // an astronaut.
            level.addFreshEntity(g);
        }

        src.sendSuccess(() -> Component.translatable("gui.guhs.raket.cmd.bemanning"), false);
        return 1;
    }

    // --- lanceer ----------------------------------------------------------------

    /** Lanceert de raket; is de bouw nog niet af, dan wordt hij eerst voltooid. */
    private static int lanceer(CommandSourceStack src) {
        LanceerplatformBlockEntity be = platform(src);
        ServerPlayer p = src.getPlayer();
        if (be == null || p == null) return 0;

        // bezig() at or below STAPPEN.size() means the build is unfinished. stap then looks the
        // platform up again, places every stage and sends its own success message before the
        // launch.
        if (be.bezig() <= RaketStappen.STAPPEN.size()) {
            stap(src, RaketStappen.STAPPEN.size());
        }
        Raket.lanceer(src.getLevel(), be.getBlockPos(), be, p);
        return 1;
    }

    // --- maan / terug -----------------------------------------------------------

    private static int maan(CommandSourceStack src) {
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        // The player is sent with a position four blocks back on X and Z and one block down from
        // the block they stand in.
        KaasMaan.naarMaan(p, BlockPos.containing(p.position()).offset(-4, -1, -4));
        return 1;
    }

    private static int terug(CommandSourceStack src) {
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        KaasMaan.terug(p);
        return 1;
    }

    // --- reset ------------------------------------------------------------------

    private static int reset(CommandSourceStack src) {
        // Only the nearest platform is reset. Blocks already placed by stap are not touched here.
        LanceerplatformBlockEntity be = platform(src);
        if (be == null) return 0;
        be.reset();
        src.sendSuccess(() -> Component.translatable("gui.guhs.raket.cmd.reset"), false);
        return 1;
    }
}
