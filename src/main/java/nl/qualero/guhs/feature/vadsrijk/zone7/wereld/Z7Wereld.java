/*
 * Adds zone 7 to the shared area list and gives game masters two commands for it. When the server
 * is about to start, each entry of Z7WereldPlekken.GEBIEDEN is copied into Gebieden at the front.
 * The "z7wereld plek" command teleports the player to a named spot, and "z7wereld gebied" reports
 * which areas the player stands in. The biome(x,z) method answers biome questions for blocks
 * inside zone 7's areas.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wereld;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;

/**
 * Zone 7: de wereldregistratie. Zet de gebieden van zone 7 vooraan in {@link Gebieden} en registreert
 * de dev-commando's {@code z7wereld plek} en {@code z7wereld gebied}. Plekken: {@code POI_Z7.md}.
 */
public final class Z7Wereld {
    private Z7Wereld() {}

    public static void register() {
        // This fires on each ServerAboutToStartEvent, so the zone 7 areas are in Gebieden before
        // the world starts ticking.
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) -> gebieden());
        NeoForge.EVENT_BUS.addListener(Z7Wereld::commandos);
    }

    static void gebieden() {
        List<Z7WereldPlekken.Gebied> g = Z7WereldPlekken.GEBIEDEN;
        // Achterstevoren vooraan invoegen, zodat de oorspronkelijke volgorde blijft.
        for (int i = g.size() - 1; i >= 0; i--) {
            var k = g.get(i);
            // Every field is copied across except the biome, which Gebieden.Gebied does not take
            // here; biome lookups go through biome() instead.
            Gebieden.voegVooraan(new Gebieden.Gebied(k.id(), k.x1(), k.z1(), k.x2(), k.z2(), k.minLevel(), k.maxLevel(), k.stad()));
        }
    }

    /** De gebieds-biome van blok (x,z), of null buiten de gebieden van zone 7. */
    @Nullable
    public static String biome(int x, int z) {
        // The block's centre is sampled, so block (10,-3) is checked at (10.5,-2.5); a border on a
        // whole coordinate then falls cleanly on one side.
        Z7WereldPlekken.Gebied g = Z7WereldPlekken.gebied(x + 0.5, z + 0.5);
        return g == null ? null : g.biome();
    }

    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // Only sources with game master permission see or run these subcommands.
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /** Teleporteer naar een blok: eerst naar binnen als de speler nog buiten het Vadsrijk is. */
    static int naar(CommandSourceStack src, @Nullable BlockPos b) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        ServerLevel sl = Vadsrijk.level(p.level().getServer());
        // A null block means plek() knew no such id; the command returns 0 as Brigadier's failure
        // result and does not move the player.
        if (b == null || sl == null) { src.sendFailure(Component.literal("Onbekende plek (zie POI_Z7.md)")); return 0; }
        // The player is first taken into the Vadsrijk, so the teleport below only has to move them
        // within that level.
        if (!Vadsrijk.in(p)) VadsrijkCommando.naarBinnen(p, false);
        // atBottomCenterOf puts the player at x+0.5, y, z+0.5 of the block, keeps their yaw,
        // zeroes the pitch and clears their velocity.
        p.teleport(new TeleportTransition(sl, Vec3.atBottomCenterOf(b), Vec3.ZERO, p.getYRot(), 0F, TeleportTransition.DO_NOTHING));
        return 1;
    }

    private static void commandos(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> w = Commands.literal("z7wereld");
        w.then(dev("plek").then(Commands.argument("id", StringArgumentType.string())
                .suggests((c, b) -> {
                    // Every known spot id is offered as a suggestion, whatever the player has
                    // already typed.
                    Z7WereldPlekken.ALLE.keySet().forEach(b::suggest);
                    return b.buildFuture();
                })
                .executes(c -> naar(c.getSource(), Z7WereldPlekken.plek(StringArgumentType.getString(c, "id"))))));
        w.then(dev("gebied").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // The zone 7 table is searched by x and z only, while Gebieden.op also takes y; either
            // lookup can miss, and it then shows as "-".
            Z7WereldPlekken.Gebied k = Z7WereldPlekken.gebied(p.getX(), p.getZ());
            Gebieden.Gebied g = Gebieden.op(p.getX(), p.getY(), p.getZ());
            c.getSource().sendSuccess(() -> Component.literal("gebied " + (k == null ? "-"
                            : k.id() + " (biome vadsrijk_" + k.biome() + ", lv " + k.minLevel() + "-" + k.maxLevel()
                                    + (k.stad() ? ", stad" : "") + ")")
                            + ", kern-gebied " + (g == null ? "-" : g.id())), false);
            return 1;
        }));
        // The subcommand tree is registered after VadsrijkCommando.wortel wraps it, not as a
        // top-level literal of its own.
        event.getDispatcher().register(VadsrijkCommando.wortel(w));
    }
}
