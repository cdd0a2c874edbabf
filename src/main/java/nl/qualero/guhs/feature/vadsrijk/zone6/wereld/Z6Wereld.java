/*
 * Wires zone 6 into the server through event listeners. When the server is about to start, the
 * zone-6 gebieden are put at the front of the shared Gebieden list and then the NA_GEBIEDEN
 * callbacks run. A post-tick hook ticks the residents every 20 game ticks, and they are cleared
 * when the server stops. On command registration a gamemaster-only "z6wereld" tree is built under
 * VadsrijkCommando.wortel. Its teleport commands all end in naar, which brings the player into the
 * Vadsrijk level first when needed.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wereld;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.world.TikWacht;

/**
 * Zone 6 in the world: registers its gebieden from {@link Z6WereldPlekken}, dev teleport
 * commands (per spot, huis, gebied) and the ticking of the residents.
 */
public final class Z6Wereld {

    /** Runs after the zone-6 gebieden have been added. */
    public static final List<Runnable> NA_GEBIEDEN = new CopyOnWriteArrayList<>();

    private Z6Wereld() {}

    public static void register() {
        // Put the zone-6 gebieden in front when the server is about to start.
        NeoForge.EVENT_BUS.addListener((final ServerAboutToStartEvent e) -> gebieden());

        // Tick the residents once a second.
        TikWacht.post("Z6Wereld:49", (ServerTickEvent.Post e) -> {
            final ServerLevel sl = Vadsrijk.level(e.getServer());
            // Fires when game time is 0, 20, 40 and so on, which is once a second at 20 ticks per
            // second; when Vadsrijk.level returns null, no resident ticks.
            if (sl != null && sl.getGameTime() % 20 == 0) Z6Bewoners.tick(sl);
        });
        // Clears the residents on stop, so none are held over into the next server start.
        NeoForge.EVENT_BUS.addListener((final ServerStoppedEvent e) -> Z6Bewoners.wis());

        // Commands.
        NeoForge.EVENT_BUS.addListener(Z6Wereld::commandos);
    }

    /** Adds the zone-6 gebieden to the front of the list, in their own order, then runs NA_GEBIEDEN. */
    static void gebieden() {
        final List<Z6WereldPlekken.Gebied> g = Z6WereldPlekken.GEBIEDEN;
        // voegVooraan inserts at the front, so walking the list backwards keeps the listed order:
        // for A, B, C it inserts C, then B, then A, leaving A, B, C in front.
        for (int i = g.size() - 1; i >= 0; i--) Gebieden.voegVooraan(gebied(g.get(i)));
        // The callbacks run only after every zone-6 gebied is in place; the CopyOnWriteArrayList
        // iterates a snapshot, so adding a callback during the loop does not throw
        // ConcurrentModificationException.
        for (final Runnable r : NA_GEBIEDEN) r.run();
    }

    static Gebieden.Gebied gebied(final Z6WereldPlekken.Gebied k) {
        // A field-by-field copy of the zone-6 record into the core Gebieden record; the biome and
        // name key are not carried over.
        return new Gebieden.Gebied(k.id(), k.x1(), k.z1(), k.x2(), k.z2(), k.minLevel(), k.maxLevel(), k.stad());
    }

    /**
     * Custom biome id for a spot in zone 6; null outside zone 6.
     */
    @Nullable
    public static String biome(final int x, final int z) {
        // Tests the centre of the block column, so block (10, -3) is looked up at (10.5, -2.5)
        // against the gebied bounds.
        final Z6WereldPlekken.Gebied g = Z6WereldPlekken.gebied(x + 0.5, z + 0.5);
        return g == null ? null : g.biome();
    }

    // --- Commands -----------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> dev(final String naam) {
        // Every subcommand built here needs the gamemaster permission level.
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    static int naar(final CommandSourceStack src, @Nullable final net.minecraft.core.BlockPos b) throws CommandSyntaxException {
        // Throws CommandSyntaxException when the command comes from a non-player source, such as
        // the console.
        final ServerPlayer p = src.getPlayerOrException();
        final ServerLevel sl = Vadsrijk.level(p.level().getServer());
        // A null position means the id was not found; both the plek and huis commands pass null
        // for that case. Returning 0 reports the command as failed.
        if (b == null || sl == null) {
            src.sendFailure(net.minecraft.network.chat.Component.literal("Onbekende plek (zie POI_Z6.md)"));
            return 0;
        }
        // Players outside Vadsrijk go through naarBinnen first, before the teleport below.
        if (!Vadsrijk.in(p)) VadsrijkCommando.naarBinnen(p, false);
        // Lands on the bottom centre of the block, so (100, 64, -200) becomes (100.5, 64, -199.5);
        // velocity is zeroed, yaw is kept and pitch is set to 0.
        p.teleport(new TeleportTransition(sl, net.minecraft.world.phys.Vec3.atBottomCenterOf(b), net.minecraft.world.phys.Vec3.ZERO, p.getYRot(), 0, TeleportTransition.DO_NOTHING));
        return 1;
    }

    private static void commandos(final RegisterCommandsEvent event) {
        final LiteralArgumentBuilder<CommandSourceStack> w = Commands.literal("z6wereld");

        w.then(dev("plek").then(Commands.argument("id", StringArgumentType.string())
                .suggests((c, b) -> {
                    // Suggests every key of ALLE, the same map that plek() looks up.
                    Z6WereldPlekken.ALLE.keySet().forEach(b::suggest);
                    return b.buildFuture();
                })
                .executes(c -> naar(c.getSource(), Z6WereldPlekken.plek(StringArgumentType.getString(c, "id"))))));

        w.then(dev("huis").then(Commands.argument("id", StringArgumentType.string())
                .suggests((c, b) -> {
                    Z6WereldPlekken.HUIZEN.forEach(h -> b.suggest(h.id()));
                    return b.buildFuture();
                })
                .executes(c -> {
                    final String id = StringArgumentType.getString(c, "id");
                    // Linear search through the houses in list order: the first house whose id
                    // matches wins, and no match falls through to the failure message.
                    for (final Z6WereldPlekken.Huis h : Z6WereldPlekken.HUIZEN) {
                        if (h.id().equals(id)) return naar(c.getSource(), h.binnen());
                    }
                    return naar(c.getSource(), null);
                })));

        w.then(dev("gebied").executes(c -> {
            final ServerPlayer p = c.getSource().getPlayerOrException();
            // k comes from the zone-6 map using only x and z; g comes from the core list using x,
            // y and z, so the output shows whether the two lookups agree.
            final Z6WereldPlekken.Gebied k = Z6WereldPlekken.gebied(p.getX(), p.getZ());
            final Gebieden.Gebied g = Gebieden.op(p.getX(), p.getY(), p.getZ());
            c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                    "gebied " + (k == null ? "-" : k.id() + " (biome vadsrijk_" + k.biome() + ", lv " + k.minLevel() + "-" + k.maxLevel()
                            + (k.stad() ? ", stad" : "") + ")")
                            + ", kern-gebied " + (g == null ? "-" : g.id())), false);
            return 1;
        }));

        w.then(dev("bewoners")
                .then(net.minecraft.commands.Commands.literal("aan").executes(c -> {
                    Z6Bewoners.aan = true;
                    return 1;
                }))
                .then(net.minecraft.commands.Commands.literal("uit").executes(c -> {
                    // Switching off also clears the residents already in the world, not just
                    // future ticks.
                    Z6Bewoners.aan = false;
                    Z6Bewoners.wis();
                    return 1;
                }))
                .executes(c -> {
                    c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                            "bewoners: " + Z6Bewoners.aantal() + " in de wereld; "
                                    + Z6WereldPlekken.BEWONERS.size() + " figuren + "
                                    + Z6WereldPlekken.RIJDIEREN.size() + " rijdieren op de kaart, "
                                    + (Z6Bewoners.aan ? "aan" : "uit")), false);
                    return 1;
                }));

        // Hangs the tree under the shared Vadsrijk root command.
        event.getDispatcher().register(VadsrijkCommando.wortel(w));
    }
}
