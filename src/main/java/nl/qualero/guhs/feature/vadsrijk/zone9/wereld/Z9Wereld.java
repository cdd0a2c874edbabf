/*
 * Connects zone 9 to the shared world systems: when the server is about to start it adds the
 * zone's areas to Gebieden, it registers each Z9Wegen path as a spawn path, it answers per-column
 * biome lookups, and it adds two operator commands. A biome lookup first finds the column's area,
 * then returns boek_inkt inside the ink pool or near a stream, or otherwise the area's own biome
 * if it is listed in BIOMEN. register must run before the server starts.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.wereld;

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
 * Zone 9 · boek — gebieden, biomes (met de inkt), spawnpaden en de dev-teleport.
 */
public final class Z9Wereld {

    /** Biomes van zone 9. */
    public static final List<String> BIOMEN = List.of(
            "boek", "boek_inkt", "boek_vouw", "boek_kaft", "boek_doorn", "boek_legger");

    /** Halve breedte van een inktstroom rond zijn middellijn. */
    private static final double INKT_BREED = 6.0;

    private Z9Wereld() {}

    public static void register() {
        // Zone-9-gebieden vooraan in Gebieden zetten zodra de server start.
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) -> gebieden());
        // Commands are built anew through commandos on each RegisterCommandsEvent.
        NeoForge.EVENT_BUS.addListener(Z9Wereld::commandos);
        // Elk pad wordt een spawnpad met prefix "z9:".
        Z9Wegen.ALLE.forEach((naam, weg) -> Spawners.registreerPad("z9:" + naam, weg.punten(), weg.breedte()));
    }

    static void gebieden() {
        // Achterstevoren vooraan duwen, zodat de volgorde van GEBIEDEN behouden blijft.
        var g = Z9WereldPlekken.GEBIEDEN;
        // Pushing from last to first keeps the order: for areas A, B, C the pushes are C, B, A,
        // leaving A, B, C at the front.
        for (int i = g.size() - 1; i >= 0; i--) {
            Gebieden.voegVooraan(g.get(i).kern());
        }
    }

    /**
     * Samples the block centre. Returns null outside any area or for a biome not in BIOMEN; the
     * ink check also needs x >= 5952.
     */
    @Nullable
    public static String biome(int x, int z) {
        var g = Z9WereldPlekken.gebied(x + 0.5, z + 0.5);
        // Binnen een gebied op of langs de inkt: boek_inkt.
        if (g != null && x >= 5952 && inkt(x + 0.5, z + 0.5)) {
            return "boek_inkt";
        }
        // Anders het biome van het gebied, als dat een zone-9-biome is.
        return g != null && BIOMEN.contains(g.biome()) ? g.biome() : null;
    }

    /** Ligt (x, z) in de inktpoel rond (6080.5, -1107.5) of binnen {@link #INKT_BREED} van een inktstroom? */
    private static boolean inkt(double x, double z) {
        // The box holds the pool and every stream point plus its 6-block width, so it only skips
        // far columns and never changes a result.
        if (x < 5940.0 || x > 6232.0 || z < -1200.0 || z > -1060.0) {
            return false;
        }
        double dx = x - 6080.5;
        double dz = z + 1107.5;
        // 484 is 22 squared, so the pool is a disc of radius 22 checked without a square root.
        if (dx * dx + dz * dz <= 484.0) {
            return true;
        }
        for (int[][] stroom : Z9Wegen.INKTSTROMEN) {
            for (int i = 1; i < stroom.length; i++) {
                // Afstand tot het lijnstuk van punt i-1 naar punt i.
                double ax = stroom[i - 1][0];
                double az = stroom[i - 1][1];
                double bx = stroom[i][0] - ax;
                double bz = stroom[i][1] - az;
                double l = bx * bx + bz * bz;
                // t projects the point onto the segment, clamped to its ends; l is zero only for
                // repeated points. For example, (6000.5, -1085.5) against (6006, -1082) to (6000,
                // -1082) gives t = 33/36 and offset (0, -3.5), and 12.25 ≤ 36 counts as ink.
                double t = l == 0.0 ? 0.0 : Math.clamp(((x - ax) * bx + (z - az) * bz) / l, 0.0, 1.0);
                double ex = x - ax - bx * t;
                double ez = z - az - bz * t;
                if (ex * ex + ez * ez <= INKT_BREED * INKT_BREED) {
                    return true;
                }
            }
        }
        return false;
    }

    // ── dev-commando's: z9wereld plek <id> en z9wereld gebied ──
    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /**
     * Returns 1 after a teleport, or 0 with a message when the id is unknown or no level is found;
     * a source that is not a player throws.
     */
    static int naar(CommandSourceStack src, @Nullable BlockPos pos) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        ServerLevel sl = Vadsrijk.level(p.level().getServer());
        if (pos == null || sl == null) {
            src.sendFailure(Component.literal("Onbekende plek (zie Z9_IDS.md / POI_Z9.md)"));
            return 0;
        }
        // A player outside Vadsrijk is first moved in through naarBinnen.
        if (!Vadsrijk.in(p)) {
            VadsrijkCommando.naarBinnen(p, false);
        }
        // Lands at the block's bottom centre with no velocity, keeping yaw and setting pitch to 0.
        p.teleport(new TeleportTransition(sl, Vec3.atBottomCenterOf(pos), Vec3.ZERO,
                p.getYRot(), 0f, TeleportTransition.DO_NOTHING));
        return 1;
    }

    private static void commandos(RegisterCommandsEvent event) {
        var root = Commands.literal("z9wereld");
        root.then(dev("plek")
                .then(Commands.argument("id", StringArgumentType.string())
                        .suggests((ctx, b) -> {
                            // Suggests every place id in alphabetical order.
                            Z9WereldPlekken.ALLE.keySet().stream().sorted().forEach(b::suggest);
                            return b.buildFuture();
                        })
                        .executes(ctx -> naar(ctx.getSource(),
                                Z9WereldPlekken.plek(StringArgumentType.getString(ctx, "id"))))));
        root.then(dev("gebied").executes(ctx -> {
            ServerPlayer p = ctx.getSource().getPlayerOrException();
            // Reports the zone-9 area, with its level range and kind (stad before veilig,
            // otherwise jacht), and the shared Gebieden area, each shown as - when absent.
            Z9WereldPlekken.Gebied k = Z9WereldPlekken.gebied(p.getX(), p.getY(), p.getZ());
            Gebieden.Gebied g = Gebieden.op(p.getX(), p.getY(), p.getZ());
            ctx.getSource().sendSuccess(() -> Component.literal("gebied "
                    + (k == null ? "-" : k.id() + " (biome vadsrijk_" + k.biome()
                    + ", lv " + k.kern().minLevel() + "-" + k.kern().maxLevel()
                    + (k.stad() ? ", stad" : (k.veilig() ? ", veilig" : ", jacht")) + ")")
                    + ", kern-gebied " + (g == null ? "-" : g.id())), false);
            return 1;
        }));
        event.getDispatcher().register(VadsrijkCommando.wortel(root));
    }
}
