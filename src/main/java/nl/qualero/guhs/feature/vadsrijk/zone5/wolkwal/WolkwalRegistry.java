/*
 * Wires the cloud whale into the server. register adds a tick callback that, when the Vadsrijk
 * level is available, advances the whale's movement and then the panorama triggers. It also clears
 * the movement and the shown knights when the server stops, and adds a listener that builds the
 * wolkwal developer commands. All six subcommands under the wolkwal literal require gamemaster
 * permission, and the whole tree is hung under the root from VadsrijkCommando.wortel. TOON is
 * static state shared by the knight command and the stop listener. BOVEN is also read by the game
 * tests, and each entry needs a "<house>_boven" spot on the map. Calling register twice would add
 * every event listener again.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wolkwal;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;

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
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Figurant;
import nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldPlekken;
import nl.qualero.guhs.world.TikWacht;

/** Verdrading van de Wolkwal: tick voor beweging en uitzichten, opruimen bij stoppen, dev-commando's. */
public final class WolkwalRegistry {
    /** De huizen met een bovenverdieping (plek "&lt;huis&gt;_boven" op de kaart). */
    public static final List<String> BOVEN = List.of("herberg_hemelbed", "bank_hoogvads",
            "winkel_smid", "winkel_bakker", "winkel_wapens", "winkel_kruiden");

    /**
     * Static members only; never instantiated.
     */
    private WolkwalRegistry() {}

    /**
     * Knight props spawned by the ridders command. Removed ones are pruned on each run, and the
     * list is emptied when the server stops.
     */
    private static final List<Z3Figurant> TOON = new ArrayList<>();

    public static void register() {
        // Returns early whenever Vadsrijk.level gives null, so neither tick runs without that
        // level.
        TikWacht.post("WolkwalRegistry:43", event -> {
            ServerLevel sl = Vadsrijk.level(event.getServer());
            if (sl == null) {
                return;
            }
            // Movement is advanced before the panorama check within the same tick.
            WolkwalBeweging.tick(sl);
            WolkwalUitzicht.tick(sl);
        });
        // Bij het stoppen van de server: beweging en getoonde ridders opruimen.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            // Clears the movement, and empties TOON so no references remain to entities of the
            // stopped server.
            WolkwalBeweging.wis();
            TOON.clear();
        });
        // Commands are built each time RegisterCommandsEvent fires.
        NeoForge.EVENT_BUS.addListener(WolkwalRegistry::commandos);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // Every subcommand passes through here, so each needs gamemaster permission level.
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /** Teleporteert de speler naar een plek in het Vadsrijk; haalt hem eerst binnen als hij er niet is. */
    private static int naar(CommandSourceStack src, BlockPos b, float yaw, float pitch)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Throws when the source is not a player, and brigadier reports that as a command error.
        ServerPlayer p = src.getPlayerOrException();
        ServerLevel sl = Vadsrijk.level(p.level().getServer());
        // A null spot covers unknown map names. For example, boven with an unlisted house gives a
        // null plek and ends here with result 0.
        if (b == null || sl == null) {
            src.sendFailure(Component.literal("Onbekende plek (draai eerst maak_kaart --zone 5)"));
            return 0;
        }
        // A player outside the Vadsrijk is first brought inside, then moved to the exact spot.
        if (!Vadsrijk.in(p)) {
            VadsrijkCommando.naarBinnen(p, false);
        }
        // Arrives with zero velocity and the given yaw and pitch, with no extra action after the
        // transition.
        p.teleport(new TeleportTransition(sl, Vec3.atBottomCenterOf(b), Vec3.ZERO, yaw, pitch,
                TeleportTransition.DO_NOTHING));
        return 1;
    }

    private static void commandos(RegisterCommandsEvent event) {
        var w = Commands.literal("wolkwal");
        // De opstelling: een rij ridders, één per vacht, voor de speler (de laatste zit).
        w.then(dev("ridders").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // On a ServerPlayer, level() already yields a ServerLevel.
            ServerLevel sl = p.level();
            // Drops props that have already disappeared before adding new ones.
            TOON.removeIf(f -> f.isRemoved());
            // Flattens the look direction to the horizontal plane. zij is that direction turned 90
            // degrees, used to line the knights up sideways.
            Vec3 voor = p.getLookAngle().multiply(1, 0, 1).normalize();
            Vec3 zij = new Vec3(-voor.z, 0, voor.x);
            // Adding 180 degrees turns the knights to face back toward the player.
            float yaw = p.getYRot() + 180f; // naar de speler toe
            for (int i = 0; i < Wolkwacht.VACHTEN.size(); i++) {
                // Each knight stands 4 blocks ahead and is shifted sideways by (i - 2.5) * 1.6.
                // For example, index 0 gives -4.0 and index 5 gives +4.0, centred on the line of
                // sight when there are six furs.
                Vec3 v = p.position().add(voor.scale(4.0)).add(zij.scale((i - 2.5) * 1.6));
                // The flag is true only for index 5.
                Z3Figurant f = Wolkwacht.prop(sl, v, yaw, Wolkwacht.VACHTEN.get(i), i == 5, 1f);
                if (f != null) {
                    // The message below presents 1200 as 60 s, which is twenty per second.
                    f.leven = 1200;
                    TOON.add(f);
                }
            }
            c.getSource().sendSuccess(() -> Component.literal("6 Wolkwacht-ridders (vachten: "
                    + String.join(", ", Wolkwacht.VACHTEN)
                    + "), de laatste zit. Ze verdwijnen na 60 s."), false);
            return 1;
        }));
        // De beweging: aan, uit, of zonder argument de huidige stand.
        w.then(dev("beweging").then(Commands.literal("aan").executes(c -> {
            WolkwalBeweging.aan = true;
            return 1;
        })).then(Commands.literal("uit").executes(c -> {
            WolkwalBeweging.aan = false;
            // Switching off also clears the current moving points, not just the flag.
            WolkwalBeweging.wis();
            return 1;
        })).executes(c -> {
            // The form without an argument only reports the flag and the current count.
            c.getSource().sendSuccess(() -> Component.literal("wolkwal-beweging: "
                    + (WolkwalBeweging.aan ? "aan" : "uit") + ", " + WolkwalBeweging.aantal()
                    + " bewegende punten in de wereld (max 4, binnen 192 blokken)"), false);
            return 1;
        }));
        w.then(dev("spuit").executes(c -> {
            WolkwalBeweging.spuit(c.getSource().getPlayerOrException().level());
            return 1;
        }));
        // Uitkijkpunten op de walvis: vin, staart, spuitgat, anders de kop.
        w.then(dev("kijk").then(Commands.argument("waar",
                com.mojang.brigadier.arguments.StringArgumentType.word()).suggests((c, b) -> {
            // Suggestions only: any single word is accepted.
            for (String s : List.of("vin", "staart", "spuitgat", "kop")) b.suggest(s);
            return b.buildFuture();
        }).executes(c -> {
            String waar = com.mojang.brigadier.arguments.StringArgumentType.getString(c, "waar");
            // Any unrecognised word falls through to the default head spot. For example, "x"
            // teleports to 2380, 225, -560 with yaw -66.
            return switch (waar) {
                // BlockPos.containing floors each coordinate to the block that contains it.
                case "vin" -> naar(c.getSource(), BlockPos.containing(2690, 150, -755), 40, 18);
                case "staart" -> naar(c.getSource(), BlockPos.containing(3060, 235, -600), 127, 14);
                case "spuitgat" -> naar(c.getSource(), BlockPos.containing(2490, 235, -560), -37, -10);
                default -> naar(c.getSource(), BlockPos.containing(2380, 225, -560), -66, 14);
            };
        })));
        // De uitzichten: afspelen, of met reset weer als ongezien markeren.
        w.then(dev("uitzicht").then(Commands.argument("id",
                com.mojang.brigadier.arguments.StringArgumentType.word()).suggests((c, b) -> {
            b.suggest("ooggaarde");
            b.suggest("staartpark");
            b.suggest("reset");
            return b.buildFuture();
        }).executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            String id = com.mojang.brigadier.arguments.StringArgumentType.getString(c, "id");
            // reset removes every panorama's seen key from the player's data, so each can trigger
            // again.
            if (id.equals("reset")) {
                for (WolkwalUitzicht.Uitzicht u : WolkwalUitzicht.UITZICHTEN) {
                    Spelers.data(p).gezien.remove(WolkwalUitzicht.gezienSleutel(u.id()));
                }
                c.getSource().sendSuccess(() -> Component.literal(
                        "Uitzichten vergeten: loop naar de Ooggaarde of het Staartpark."), false);
                return 1;
            }
            // An unknown id gives null and the command fails with result 0.
            WolkwalUitzicht.Uitzicht u = WolkwalUitzicht.van(id);
            if (u == null) {
                c.getSource().sendFailure(Component.literal("ooggaarde, staartpark of reset"));
                return 0;
            }
            // Plays the panorama directly, without walking to its trigger spot.
            WolkwalUitzicht.speel(p, u);
            return 1;
        })));
        // Naar de bovenverdieping van een huis.
        w.then(dev("boven").then(Commands.argument("huis",
                com.mojang.brigadier.arguments.StringArgumentType.word()).suggests((c, b) -> {
            // Suggestions come from BOVEN. Other words are still accepted and fail in naar because
            // their plek is null.
            BOVEN.forEach(b::suggest);
            return b.buildFuture();
        }).executes(c -> naar(c.getSource(), Z5WereldPlekken.plek(
                com.mojang.brigadier.arguments.StringArgumentType.getString(c, "huis")
                        + "_boven"), 0, 0))));
        // Registers the wolkwal tree under the shared root from VadsrijkCommando.wortel.
        event.getDispatcher().register(VadsrijkCommando.wortel(w));
    }
}
