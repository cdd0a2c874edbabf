/*
 * Ties zone 4's world features into the server. Before the server starts, the zone's areas are
 * added to the shared `Gebieden` list, and `gebieden()` skips this when `z4_zee` is already
 * present. A post hook runs over every non-spectator player in the realm level who is inside zone
 * 4. Each run it applies the circular current through `stroming`. When the game time is a multiple
 * of 10 and no scene is playing, it also triggers lookout panoramas. `GEMELD` holds, per player,
 * the game time of the last current message; entries are removed on logout. The `z4wereld`
 * commands, for gamemasters only, teleport to places and print the zone data at the player's
 * position.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.wereld;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.wereld.Uitkijken;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.world.TikWacht;

public final class Z4WereldRegistry {

    /**
     * Base push strength, scaled by the current strength `s`. At `s` = 1 each `stroming` call adds
     * 0.045 to the horizontal motion toward the centre.
     */
    static final double DUW = 0.045;
    /**
     * A concurrent map keyed by player UUID. It limits the current message to once per 600 ticks.
     */
    private static final Map<UUID, Long> GEMELD = new ConcurrentHashMap<>();

    private Z4WereldRegistry() {
    }

    public static boolean inZone4(double x, double z) {
        return Z4WereldPlekken.inZone4(x, z);
    }

    public static void register(IEventBus modBus) {

        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) -> gebieden());

        // Per player, the current is applied on every run, while the lookout check below is
        // limited to every tenth game tick.
        TikWacht.post("Z4WereldRegistry:63", e -> {
            ServerLevel sl = Vadsrijk.level(e.getServer());
            if (sl == null) {
                return;
            }
            long t = sl.getGameTime();
            for (ServerPlayer p : sl.players()) {
                if (!inZone4(p.getX(), p.getZ()) || p.isSpectator()) {
                    continue;
                }

                stroming(p, t);

                if (t % 10 != 0 || RijkScenes.bezig(p)) {
                    continue;
                }
                for (WereldPlekken.Uitkijk u : Z4WereldPlekken.UITKIJKEN) {
                    // A squared distance under 36 means within 6 blocks of the bottom centre of
                    // the lookout's top block.
                    if (p.position().distanceToSqr(Vec3.atBottomCenterOf(u.top())) < 36) {
                        SpelerData d = Spelers.data(p);
                        // `add` returns false when the key is already in `gezien`, so the panorama
                        // only plays the first time a player reaches each lookout.
                        if (d.gezien.add("vr_w_uitkijk_" + u.id())) {
                            Uitkijken.panorama(p, u);
                        }
                    }
                }
            }
        });

        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent ev) ->
                GEMELD.remove(ev.getEntity().getUUID()));

        NeoForge.EVENT_BUS.addListener(Z4WereldRegistry::commandos);
    }

    /**
     * `z4_zee` serves as the marker that registration already happened, so repeated server starts
     * do not add the areas twice.
     */
    static void gebieden() {
        if (Gebieden.van("z4_zee") != null) {
            return;
        }
        // Omgekeerd vooraan invoegen houdt de volgorde van vlakkeGebieden() aan.
        for (Gebieden.Gebied g : vlakkeGebieden().reversed()) {
            Gebieden.voegVooraan(g);
        }
    }

    /**
     * Turns each zone-4 area into an axis-aligned kern rectangle that keeps its id and level
     * range. The sea uses the fixed zone bounds and is never a town.
     */
    public static List<Gebieden.Gebied> vlakkeGebieden() {
        List<Gebieden.Gebied> uit = new ArrayList<>();
        for (Z4WereldPlekken.Gebied4 g : Z4WereldPlekken.GEBIEDEN) {
            if (g.id().equals("z4_zee")) {
                // De zee beslaat het hele vlak van zone 4.
                uit.add(new Gebieden.Gebied(g.id(), 1728, -768, 2559, -257,
                        g.minLevel(), g.maxLevel(), false));
                continue;
            }
            // Rechthoek op 85% van de straal van het gebied.
            int rx = (int) Math.round(g.rx() * 0.85);
            int rz = (int) Math.round(g.rz() * 0.85);
            uit.add(new Gebieden.Gebied(g.id(), g.cx() - rx, g.cz() - rz,
                    g.cx() + rx, g.cz() + rz, g.minLevel(), g.maxLevel(), g.stad()));
        }
        return uit;
    }

    /** Biome-naam (zonder prefix) voor een blok in zone 4, of null daarbuiten. */
    public static String biome(int x, int z) {
        // The block centre (x + 0.5, z + 0.5) is sampled. Any id not listed in the switch,
        // `z4_zee` among them, falls back to `lampionkust`.
        Z4WereldPlekken.Gebied4 g = Z4WereldPlekken.gebied(x + 0.5, z + 0.5);
        if (g == null) {
            return inZone4(x, z) ? "lampionkust" : null;
        }
        return switch (g.id()) {
            case "z4_lampionhaven" -> "lampionhaven";
            case "z4_knuffeltij" -> "knuffeltij";
            case "z4_strandfeest" -> "strandfeest";
            case "z4_bloemeneiland" -> "bloemeneiland";
            case "z4_koraalbaai" -> "koraalbaai";
            case "z4_vliegereiland" -> "vliegereiland";
            case "z4_vuurtoreneiland" -> "vuurtoreneiland";
            case "z4_pierkop" -> "pierkop";
            case "z4_mysterie" -> "mysterie";
            case "z4_schildpad" -> "schildpadeiland";
            case "z4_wrak" -> "wrak";
            default -> "lampionkust";
        };
    }

    /* ================== De kringstroom ================== */

    static void stroming(ServerPlayer p, long t) {
        // A strength of zero or less (for example in Lampionhaven, where the test expects 0) or
        // creative mode means no push and no message.
        double s = Z4WereldPlekken.stroming(p.getX(), p.getZ());
        if (s <= 0 || p.isCreative()) {
            return;
        }
        // Alleen in het water, in een voertuig op het water of laag boven zee.
        boolean opWater = p.isInWater()
                || p.getVehicle() != null && p.getVehicle().isInWater();
        // A player who is not on water is still pushed at heights up to and including y 66; above
        // that, only water contact counts.
        if (!opWater && p.getY() > 66) {
            return;
        }
        // Duw richting het middelpunt van de kringstroom.
        double dx = 2150 - p.getX();
        double dz = -470 - p.getZ();
        double l = Math.max(1, Math.sqrt(dx * dx + dz * dz));
        double k = DUW * s;
        Vec3 duw = new Vec3(dx / l * k, 0, dz / l * k);
        // Riders push their vehicle instead of themselves. Setting `hurtMarked` makes the server
        // send the changed motion to the client.
        if (p.getVehicle() != null) {
            // Voertuigen met een eigen stroming krijgen hier geen duw.
            if (!Z4Stroming.eigenStroming(p.getVehicle())) {
                p.getVehicle().setDeltaMovement(p.getVehicle().getDeltaMovement().add(duw));
                p.getVehicle().hurtMarked = true;
            }
        } else {
            p.setDeltaMovement(p.getDeltaMovement().add(duw));
            p.hurtMarked = true;
        }
        // The default of −10,000 makes the first check pass at any non-negative game time. After
        // that the message repeats only when more than 600 ticks have passed and the current is
        // above 0.3.
        if (s > 0.3 && t - GEMELD.getOrDefault(p.getUUID(), -10_000L) > 600) {
            GEMELD.put(p.getUUID(), t);
            p.sendOverlayMessage(Component.translatable("vadsrijk.z4wereld.kringstroom").withStyle(ChatFormatting.AQUA));
        }
    }

    /* ================== Commando's: z4wereld ================== */

    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // Every subcommand built with this requires gamemaster permission.
        return Commands.<CommandSourceStack>literal(naam)
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /**
     * Returns false, without moving the player, when the target is null or the realm level is
     * unavailable. Players outside the realm first go through `VadsrijkCommando.naarBinnen`. The
     * player then lands on the bottom centre of the block with zero motion, the same yaw and pitch
     * 0.
     */
    static boolean naar(ServerPlayer p, BlockPos b) {
        ServerLevel sl = Vadsrijk.level(p.level().getServer());
        if (b == null || sl == null) {
            return false;
        }
        if (!Vadsrijk.in(p)) {
            VadsrijkCommando.naarBinnen(p, false);
        }
        p.teleport(new TeleportTransition(sl, Vec3.atBottomCenterOf(b), Vec3.ZERO,
                p.getYRot(), 0, TeleportTransition.DO_NOTHING));
        return true;
    }

    private static void commandos(RegisterCommandsEvent event) {
        var w = Commands.<CommandSourceStack>literal("z4wereld");
        // Only this subcommand sends a failure message for an unknown id; it returns 0 in that
        // case.
        w.then(dev("plek").then(Commands.argument("id", StringArgumentType.string())
                .suggests((c, b) -> {
                    Z4WereldPlekken.ALLE.keySet().forEach(b::suggest);
                    return b.buildFuture();
                })
                .executes(c -> {
                    if (!naar(c.getSource().getPlayerOrException(),
                            Z4WereldPlekken.plek(StringArgumentType.getString(c, "id")))) {
                        c.getSource().sendFailure(Component.literal("Onbekende plek (zie POI_Z4.md)"));
                        return 0;
                    }
                    return 1;
                })));
        // Suggestions strip the `eiland_` prefix, and `lampionhaven` maps to the respawn place. An
        // unknown island gives a null position, so `naar` returns 0 silently.
        w.then(dev("eiland").then(Commands.argument("id", StringArgumentType.word())
                .suggests((c, b) -> {
                    Z4WereldPlekken.ALLE.keySet().stream()
                            .filter(k -> k.startsWith("eiland_"))
                            .forEach(k -> b.suggest(k.substring("eiland_".length())));
                    b.suggest("lampionhaven");
                    return b.buildFuture();
                })
                .executes(c -> {
                    String id = StringArgumentType.getString(c, "id");
                    BlockPos b = id.equals("lampionhaven")
                            ? Z4WereldPlekken.plek("respawn")
                            : Z4WereldPlekken.plek("eiland_" + id);
                    return naar(c.getSource().getPlayerOrException(), b) ? 1 : 0;
                })));
        w.then(dev("dok").then(Commands.argument("id", StringArgumentType.word())
                .suggests((c, b) -> {
                    Z4WereldPlekken.DOKKEN.forEach(d -> b.suggest(d.id()));
                    return b.buildFuture();
                })
                .executes(c -> {
                    String id = StringArgumentType.getString(c, "id");
                    // A linear search over the docks; a dock id that matches nothing returns 0
                    // without any message.
                    for (Z4WereldPlekken.Dok d : Z4WereldPlekken.DOKKEN) {
                        if (d.id().equals(id)) {
                            return naar(c.getSource().getPlayerOrException(), d.steiger()) ? 1 : 0;
                        }
                    }
                    return 0;
                })));
        // Toont gebied, kerngebied, mobzone, biome, stroming en mist op je positie.
        w.then(dev("gebied").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            var g = Z4WereldPlekken.gebied(p.getX(), p.getZ());
            var m = Z4WereldPlekken.mobzone(p.getX(), p.getZ());
            var k = Gebieden.op(p.getX(), p.getY(), p.getZ());
            String b = biome(p.getBlockX(), p.getBlockZ());
            c.getSource().sendSuccess(() -> Component.literal("z4 gebied "
                    + (g == null ? "-" : g.id()) + ", kern " + (k == null ? "-" : k.id())
                    + ", mobzone " + (m == null ? "-" : m.id()) + ", biome "
                    + (b == null ? "-" : b)
                    + String.format(", stroming %.2f, mist %.2f",
                    Z4WereldPlekken.stroming(p.getX(), p.getZ()),
                    Z4WereldPlekken.mist(p.getX(), p.getZ()))), false);
            return 1;
        }));
        w.then(dev("uitkijk").then(Commands.argument("id", StringArgumentType.word())
                .suggests((c, b) -> {
                    Z4WereldPlekken.UITKIJKEN.forEach(u -> b.suggest(u.id()));
                    return b.buildFuture();
                })
                .executes(c -> {
                    String id = StringArgumentType.getString(c, "id");
                    // Plays the panorama directly and leaves `gezien` untouched, so it can be
                    // repeated and does not affect the automatic trigger.
                    for (WereldPlekken.Uitkijk u : Z4WereldPlekken.UITKIJKEN) {
                        if (u.id().equals(id)) {
                            Uitkijken.panorama(c.getSource().getPlayerOrException(), u);
                            return 1;
                        }
                    }
                    return 0;
                })));
        // De twee effecten "in het echt", op plekken waar je ze voelt.
        w.then(dev("stroming").executes(c ->
                naar(c.getSource().getPlayerOrException(), new BlockPos(1995, 63, -748)) ? 1 : 0));
        // `naar` returns false when `mysterie_strand` has no position, so the command then returns
        // 0.
        w.then(dev("mist").executes(c ->
                naar(c.getSource().getPlayerOrException(), Z4WereldPlekken.plek("mysterie_strand")) ? 1 : 0));

        // The `z4wereld` tree is attached under the realm's root command by
        // `VadsrijkCommando.wortel`.
        event.getDispatcher().register(VadsrijkCommando.wortel(w));
    }
}
