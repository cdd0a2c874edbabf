/*
 * Connects the zone layout to the running server. It registers a tick callback that runs
 * Barrieres.tik with the Vadsrijk level's game time, and a logout listener that drops a player's
 * barrier state by UUID. It also adds gamemaster-only commands under "indeling" on the Vadsrijk
 * command root. The commands jump to a place found through plek (zone registries, then HAVENS) or
 * to a border point in RANDEN, report zone, barrier and fog state at the player, and flip the
 * static switches on Barrieres and GrauweNevel. register has to run before RegisterCommandsEvent
 * fires, or the commands are never added.
 */
package nl.qualero.guhs.feature.vadsrijk.indeling;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldPlekken;
import nl.qualero.guhs.world.TikWacht;

/** Zone-indeling: randen, havens, de barrieretik en de ontwikkelcommando's onder "indeling". */
public final class IndelingRegistry {
    /**
     * Static holder only; it is never instantiated.
     */
    private IndelingRegistry() { }

    /**
     * Benoemde punten langs de zonegrenzen, om er met {@code rand} heen te springen.
     * Een Y van NaN betekent: op de grond neerzetten.
     */
    public static final Map<String, Vec3> RANDEN = new LinkedHashMap<>();

    static {
        // Points with a real Y are used as exact teleport targets, so a point with a Y that is too
        // low can put the player inside terrain.
        RANDEN.put("splinterwand", new Vec3(300, 70, -650));
        RANDEN.put("splinterwand_west", new Vec3(-60, 70, -660));
        RANDEN.put("wolkenkloof", new Vec3(1066, 64, -720));
        RANDEN.put("wolkenkloof_noord", new Vec3(1060, 64, -1000));
        RANDEN.put("wolkenval", new Vec3(1712, 64, -500));
        RANDEN.put("zoetezee", new Vec3(-300, 64, 760));
        RANDEN.put("kust_oost_z1", new Vec3(700, 64, 100));
        RANDEN.put("kust_zw_z1", new Vec3(-640, 64, 640));
        RANDEN.put("z2_oostkust", new Vec3(1000, 64, -1150));
        RANDEN.put("z2_zuidkliffen", new Vec3(700, 64, -780));
        RANDEN.put("mistbank", new Vec3(2470, 64, -300));
        RANDEN.put("hoog_wind", new Vec3(560, 150, -720));
        // A NaN Y is replaced in tp by the surface height of the column when the jump happens.
        RANDEN.put("nevel_saffraan", new Vec3(4640, Double.NaN, -605));
        RANDEN.put("nevel_oostweg", new Vec3(4770, Double.NaN, -2045));
        RANDEN.put("nevel_noordoost", new Vec3(4590, Double.NaN, -2720));
        RANDEN.put("nevel_zijdeland_oost", new Vec3(4260, Double.NaN, -420));
        RANDEN.put("nevel_niemandsland", new Vec3(4300, Double.NaN, -1150));

        RANDEN.put("paradijs_tunnel_w", new Vec3(4405, Double.NaN, -1399));
        RANDEN.put("paradijs_tunnel_z", new Vec3(4951, Double.NaN, -850));
        RANDEN.put("paradijs_pas", new Vec3(5230, Double.NaN, -1835));

    }

    /** Vertrekplaatsen van de havens tussen de zones. */
    public static final Map<String, Vec3> HAVENS = new LinkedHashMap<>();
    static {
        // The keys also serve as suggestions for the plek command. plek turns these values into
        // blocks with BlockPos.containing, which floors each coordinate.
        HAVENS.put("haven_z1_z2_vertrek", new Vec3(150, 127, -657));
        HAVENS.put("haven_z2_z1_vertrek", new Vec3(704, 91, -880));
        HAVENS.put("haven_z2_z3_vertrek", new Vec3(984, 117, -856));
        HAVENS.put("haven_z3_z2_vertrek", new Vec3(1186, 167, -602));
        HAVENS.put("haven_z3_z4_vertrek", new Vec3(1622, 167, -485));
        HAVENS.put("haven_z4_z3_vertrek", new Vec3(1791, 71, -470));
    }

    /** Meldt de barrieretik, het vergeten bij uitloggen en de commando's aan. */
    public static void register(IEventBus modBus) {
        // Skips the tick while the Vadsrijk level is not available and passes that level's own
        // game time to Barrieres.tik.
        TikWacht.post("IndelingRegistry:63", e -> {
            ServerLevel sl = Vadsrijk.level(e.getServer());
            if (sl != null) Barrieres.tik(e.getServer(), sl.getGameTime());
        });
        // Drops per-player barrier state keyed by UUID, so it does not pile up for players who
        // have left.
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerLoggedOutEvent e) ->
                        Barrieres.vergeet(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener(IndelingRegistry::commandos);
    }

    /** Zoekt een plek op id in alle zones en daarna in de havens; {@code null} als onbekend. */
    public static BlockPos plek(String id) {
        // The first registry that knows the id wins, so a duplicate id resolves to the zone
        // checked first; zone 1 comes first and HAVENS last.
        BlockPos b = WereldPlekken.plek(id);
        if (b == null) b = Z2WereldPlekken.plek(id);
        if (b == null) b = Z3WereldPlekken.plek(id);
        if (b == null) b = Z4WereldPlekken.plek(id);
        if (b == null) b = Z5WereldPlekken.plek(id);
        if (b == null && HAVENS.containsKey(id)) b = BlockPos.containing(HAVENS.get(id));
        return b;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // Every dev subcommand requires gamemaster permission level 2.
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    private static int tp(CommandSourceStack src, Vec3 v, String naam) {
        // Console and other non-player sources get result 0 with no message.
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        ServerLevel sl = Vadsrijk.level(p.level().getServer());
        if (sl == null) return 0;
        // Moves the player into Vadsrijk first if they are elsewhere; the teleport below targets
        // sl in either case.
        if (!Vadsrijk.in(p)) VadsrijkCommando.naarBinnen(p, false);
        if (Double.isNaN(v.y)) {
            // Geen Y gegeven: één blok boven de hoogste vaste blok (zonder bladeren).
            int bx = (int) Math.floor(v.x), bz = (int) Math.floor(v.z);
            // Example: (4640, NaN, -605) reads chunk (290, -38) at local (0, 3), and the player
            // lands one block above the top non-leaf solid block there.
            v = new Vec3(v.x,
                    sl.getChunk(bx >> 4, bz >> 4).getHeight(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx & 15, bz & 15) + 1,
                    v.z);
        }
        // Final copy for the message lambda, since v may have been reassigned above.
        final Vec3 doel = v;
        // Clears velocity, sets pitch to 0 and keeps the player's current yaw.
        p.teleport(new TeleportTransition(sl, v, Vec3.ZERO, p.getYRot(), 0f,
                TeleportTransition.DO_NOTHING));
        // Sent only to the caller, not broadcast; the coordinates are truncated to ints.
        src.sendSuccess(() -> Component.translatable("vadsrijk.indeling.dev.tp",
                naam, (int) doel.x + " " + (int) doel.y + " " + (int) doel.z), false);
        return 1;
    }

    private static void commandos(RegisterCommandsEvent event) {
        var w = Commands.literal("indeling");

        // string() also accepts quoted ids. The suggestions are a fixed list plus the harbours,
        // but any id that plek resolves will work.
        w.then(dev("plek").then(Commands.argument("id", StringArgumentType.string())
                .suggests((c, b) -> {
                    HAVENS.keySet().forEach(b::suggest);
                    for (String s : new String[]{"uitkijk_hoedtop", "uitkijk_galmtop",
                            "uitkijk_nest", "uitkijk_kroon", "uitkijk_vuurtoren", "aankomst",
                            "steiger_eind", "dok_landing", "haven_z1_z2_plein",
                            "haven_z2_z3_plein"}) {
                        b.suggest(s);
                    }
                    return b.buildFuture();
                })
                .executes(c -> {
                    String id = StringArgumentType.getString(c, "id");
                    BlockPos b = plek(id);
                    if (b == null) {
                        c.getSource().sendFailure(
                                Component.translatable("vadsrijk.indeling.dev.onbekend", id));
                        return 0;
                    }
                    // atBottomCenterOf adds 0.5 to X and Z, so the player stands centred on the
                    // target block's floor.
                    return tp(c.getSource(), Vec3.atBottomCenterOf(b), id);
                })));

        // word() takes only unquoted names, which is enough for the RANDEN keys.
        w.then(dev("rand").then(Commands.argument("naam", StringArgumentType.word())
                .suggests((c, b) -> {
                    RANDEN.keySet().forEach(b::suggest);
                    return b.buildFuture();
                })
                .executes(c -> {
                    String n = StringArgumentType.getString(c, "naam");
                    Vec3 v = RANDEN.get(n);
                    if (v == null) {
                        c.getSource().sendFailure(
                                Component.translatable("vadsrijk.indeling.dev.onbekend", n));
                        return 0;
                    }
                    return tp(c.getSource(), v, n);
                })));

        // Toont zone, barrierestand en nevelstand op de plek van de speler.
        w.then(dev("zone").executes(c -> {
            // Throws for non-player sources; Brigadier reports the error to the caller.
            ServerPlayer p = c.getSource().getPlayerOrException();
            // The three-argument form includes Y, so standing high above zone 4 reports zone 5.
            var z = VadsrijkZones.zoneVan(p.getX(), p.getY(), p.getZ());
            boolean vrij = Barrieres.vrij(p.getX(), p.getY(), p.getZ());
            // soort and dichtste are queried only when the spot is not free.
            String txt = "zone " + (z == null ? "-" : z.id)
                    + ", vrij gebied: " + (vrij ? "ja"
                            : "nee (" + Barrieres.soort(p.getX(), p.getY(), p.getZ(), p.isInWater())
                              + ", duwt naar " + Barrieres.dichtste(p.getX(), p.getY(), p.getZ()).zone() + ")")
                    + ", barrieres " + (Barrieres.aan ? "aan" : "uit")
                    + ", nevel " + (GrauweNevel.aan ? "aan" : "uit")
                            + " (diepte " + (int) GrauweNevel.diepte(p.getX(), p.getZ()) + ')'
                    + ", paradijs " + (GrauweNevel.paradijsOpen ? "open" : "dicht");
            c.getSource().sendSuccess(() -> Component.literal(txt), false);
            return 1;
        }));

        w.then(dev("barriere")
                .then(Commands.literal("aan").executes(c -> zet(c.getSource(), true)))
                .then(Commands.literal("uit").executes(c -> zet(c.getSource(), false))));

        // aan/uit switch the fog itself; streng and los set opsVrij to false and true
        // respectively.
        w.then(dev("nevel")
                .then(Commands.literal("aan").executes(c -> nevel(c.getSource(), "aan",
                        () -> GrauweNevel.aan = true)))
                .then(Commands.literal("uit").executes(c -> nevel(c.getSource(), "uit",
                        () -> GrauweNevel.aan = false)))
                .then(Commands.literal("streng").executes(c -> nevel(c.getSource(), "streng",
                        () -> GrauweNevel.opsVrij = false)))
                .then(Commands.literal("los").executes(c -> nevel(c.getSource(), "los",
                        () -> GrauweNevel.opsVrij = true))));

        w.then(dev("paradijs")
                .then(Commands.literal("open").executes(c -> nevel(c.getSource(), "paradijs open",
                        () -> GrauweNevel.paradijsOpen = true)))
                .then(Commands.literal("dicht").executes(c -> nevel(c.getSource(), "paradijs dicht",
                        () -> GrauweNevel.paradijsOpen = false))));

        // The "indeling" tree is hung under the shared Vadsrijk root, not registered as a
        // top-level command.
        event.getDispatcher().register(VadsrijkCommando.wortel(w));
    }

    /** Voert de nevelwijziging uit en meldt die. */
    private static int nevel(CommandSourceStack src, String wat, Runnable r) {
        // Applies the change before reporting it, so the message describes the new state.
        r.run();
        // Broadcast flag true: other operators are told about the change as well.
        src.sendSuccess(() -> Component.translatable("vadsrijk.indeling.dev.nevel", wat), true);
        return 1;
    }

    /** Zet de zonebarrieres aan of uit. */
    private static int zet(CommandSourceStack src, boolean aan) {
        // Static switch, also read back by the zone report command.
        Barrieres.aan = aan;
        src.sendSuccess(() -> Component.translatable("vadsrijk.indeling.dev.barriere",
                aan ? "aan" : "uit"), true);
        return 1;
    }
}
