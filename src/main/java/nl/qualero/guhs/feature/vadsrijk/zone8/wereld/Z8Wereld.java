/*
 * Hooks the Ridderrijk zone into the server: its data areas are copied to the front of the core
 * area list at each server start, its map roads become spawner paths, and two game-master commands
 * are added under the vadsrijk root. biome(x, z) finds the zone area containing the block centre
 * and returns its biome only when BIOMEN lists it. The plek command turns an id into a position
 * and hands it to naar, which first brings a player outside the Vadsrijk inside. The gebied
 * command reports both the zone's own area and the core area at the player's position.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wereld;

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
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;

/**
 * ZON8 — Het Middeleeuwse Vadsrijk ("Het Ridderrijk").
 *
 * De biome komt uit ons eigen data-gebied ({@link Z8WereldPlekken#GEBIEDEN}) en
 * wordt doorgegeven via {@link #biome(int, int)}. Events:
 *   - Gebieden vooraan in de kern-gebieden bij het starten van de server,
 *   - commandos: {@code /z8wereld plek <id>} + {@code /z8wereld gebied}.
 */
public final class Z8Wereld {

    /** De Ridderrijk-biomen die {@link #biome(int, int)} kan teruggeven. */
    public static final List<String> BIOMEN = List.of(
            "ridderrijk_hert", "ridderrijk_zwaan", "ridderrijk_beer", "ridderrijk_das",
            "ridderrijk_veld", "ridderrijk_kroonheuvel", "ridderrijk_jachtbos",
            "ridderrijk_hertenbos", "ridderrijk_dassenland", "ridderrijk_kust",
            "ridderrijk_velden", "ridderrijk");

    private Z8Wereld() {
    }

    /**
     * Meldt de gebieden en de commando's aan op de event-bus en registreert de
     * kaartwegen als spawner-paden.
     */
    public static void register() {
        // The event itself is ignored; gebieden runs again on every server start.
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) -> gebieden());
        NeoForge.EVENT_BUS.addListener(Z8Wereld::commandos);
        // kaartwegen → spawner-paden (registry-sleutel "z8:<naam>").
        Z8Wegen.ALLE.forEach((naam, w) -> Spawners.registreerPad("z8:" + naam, w.punten(), w.breedte()));
    }

    /** Voeg vooraan toe in omgekeerde data-volgorde, zodat de data-volgorde vooraan behouden blijft. */
    static void gebieden() {
        List<Z8WereldPlekken.Gebied> g = Z8WereldPlekken.GEBIEDEN;
        // With data [A, B, C], front-inserting C, then B, then A leaves the list as A, B, C
        // followed by the entries that were already there.
        for (int i = g.size() - 1; i >= 0; i--) {
            Z8WereldPlekken.Gebied k = g.get(i);
            // Only id, bounds, level range and the city flag are copied; the biome stays in the
            // zone's own data.
            Gebieden.voegVooraan(new Gebieden.Gebied(k.id(), k.x1(), k.z1(), k.x2(), k.z2(),
                    k.minLevel(), k.maxLevel(), k.stad()));
        }
    }

    /**
     * Biome van het gebied op (x, z), of {@code null} als daar geen gebied ligt
     * of de biome van dat gebied geen Ridderrijk-biome is.
     */
    @Nullable
    public static String biome(int x, int z) {
        // Adding 0.5 samples the block's centre. For x = -3 the point is -2.5, inside block -3
        // rather than on its edge.
        Z8WereldPlekken.Gebied g = Z8WereldPlekken.gebied(x + 0.5, z + 0.5);
        // An area whose biome is not in BIOMEN gives null, the same as no area at all.
        return g != null && BIOMEN.contains(g.biome()) ? g.biome() : null;
    }

    // ── dev-commando's ──

    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // Both subcommands pass through this helper, so each needs game-master permission.
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /** Teleporteert de speler naar b in het Vadsrijk; buiten het Vadsrijk eerst naar binnen. */
    static int naar(CommandSourceStack src, @Nullable BlockPos b) throws CommandSyntaxException {
        // A non-player source throws here, and Brigadier reports the error to the sender.
        ServerPlayer p = src.getPlayerOrException();
        ServerLevel sl = Vadsrijk.level(p.level().getServer());
        // An unknown id reaches here as a null position; a null level from Vadsrijk.level is
        // refused the same way.
        if (b == null || sl == null) {
            src.sendFailure(Component.literal("Onbekende plek (zie Z8_IDS.md / POI_Z8.md)"));
            return 0;
        }
        if (!Vadsrijk.in(p)) {
            VadsrijkCommando.naarBinnen(p, false);
        }
        // Feet land at the bottom centre of block b with zero velocity, the current yaw and a
        // level pitch.
        p.teleport(new TeleportTransition(sl, Vec3.atBottomCenterOf(b), Vec3.ZERO,
                p.getYRot(), 0f, TeleportTransition.DO_NOTHING));
        return 1;
    }

    private static void commandos(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> w = Commands.literal("z8wereld");
        w.then(dev("plek").then(Commands.argument("id", StringArgumentType.string())
                .suggests((c, b) -> {
                    // Every known plek id is offered, sorted alphabetically.
                    Z8WereldPlekken.ALLE.keySet().stream().sorted().forEach(b::suggest);
                    return b.buildFuture();
                })
                .executes(c -> naar(c.getSource(), Z8WereldPlekken.plek(StringArgumentType.getString(c, "id"))))));
        w.then(dev("gebied").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Raw player coordinates are used here, without the half-block offset that biome adds.
            Z8WereldPlekken.Gebied k = Z8WereldPlekken.gebied(p.getX(), p.getZ());
            // The core lookup also takes Y, so its result can differ from the zone area found from
            // X and Z alone.
            Gebieden.Gebied g = Gebieden.op(p.getX(), p.getY(), p.getZ());
            c.getSource().sendSuccess(() -> Component.literal("gebied "
                    + (k == null ? "-" : k.id() + " (biome vadsrijk_" + k.biome()
                            + ", lv " + k.minLevel() + "-" + k.maxLevel()
                            + (k.stad() ? ", stad" : "") + ")")
                    + ", kern-gebied " + (g == null ? "-" : g.id())), false);
            return 1;
        }));
        // Registreer /z8wereld onder de vadsrijk-wortel.
        event.getDispatcher().register(VadsrijkCommando.wortel(w));
    }
}
