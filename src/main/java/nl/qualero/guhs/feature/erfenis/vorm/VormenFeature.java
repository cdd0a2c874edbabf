/*
 * Operator commands under /guhs erfenis vorm stamp building shapes, decoration pieces, clutter, a
 * path sample or grass at a corner next to the player, or switch a global overhang flag. register
 * must run first: it registers DecoWezens and hooks the command tree onto the event bus. Each
 * branch places relative to hoek and finishes through klaar, which calls klaarNu and reports back
 * to the sender. een and alle work out the level and palette: the level is capped at what the
 * building has, and palette 0 takes the building's own tier for that level.
 */
package nl.qualero.guhs.feature.erfenis.vorm;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Testcommando's onder '/guhs erfenis vorm' om gebouwvormen, deco en paden neer te zetten.
 *
 *   /guhs erfenis vorm <id> <level> <palet> <rot>   één gebouw
 *   /guhs erfenis vorm alle <level> <palet>         alle gebouwen naast elkaar
 *   /guhs erfenis vorm wis <breedte> <diepte>       weer gras op de testplek
 *
 * Palet: 0 = automatisch (het tier dat bij het vorm-level hoort), 1-5 = een vast tier.
 */
public final class VormenFeature {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private VormenFeature() {}

    /**
     * RegisterCommandsEvent fires when the server builds its command tree, so the listener has to
     * be on the bus before then.
     */
    public static void register() {
        DecoWezens.register();
        NeoForge.EVENT_BUS.addListener(VormenFeature::commando);
    }

    /** Twee blokken verder in x en z dan de speler, een blok onder de voeten: de testplek. */
    private static BlockPos hoek(CommandSourceStack src) {
        // containing rounds down: a player at (10.7, 64.0, -3.2) gives feet at (10, 64, -4) and a
        // corner at (12, 63, -2).
        BlockPos voet = BlockPos.containing(src.getPosition());
        return voet.offset(2, -1, 2);
    }

    /** Rondt het plaatsen af en meldt de tekst aan de afzender. */
    private static int klaar(CommandSourceStack src, String tekst) {
        // klaarNu runs after every placement in this class before the reply is sent. The return
        // value 1 is the success count for Brigadier.
        GebouwVormen.klaarNu();
        src.sendSuccess(() -> Component.literal(tekst), false);
        return 1;
    }

    private static void commando(RegisterCommandsEvent event) {
        // The permission check sits on the vorm node, so it covers every subcommand below it.
        // Brigadier prefers a matching literal over an argument, so words such as alle or wis are
        // never read as a building id.
        event.getDispatcher().register(Commands.literal("guhs").then(Commands.literal("erfenis")
                .then(Commands.literal("vorm").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("alle")
                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 10))
                                        .then(Commands.argument("palet", IntegerArgumentType.integer(0, 5))
                                                .executes(VormenFeature::alle))))
                        .then(Commands.literal("plukje")
                                .then(Commands.argument("soort", IntegerArgumentType.integer(0, 5))
                                        .executes(c -> {
                                            // The soort value 0 to 5 is passed on unchanged.
                                            GebouwVormen.stempelPlukje(src(c).getLevel(), hoek(src(c)), IntegerArgumentType.getInteger(c, "soort"));
                                            return klaar(src(c), "Plukje " + IntegerArgumentType.getInteger(c, "soort") + " neergezet. Njeg, wat een rommel!");
                                        }))
                        )
                        .then(Commands.literal("deco")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(GebouwVormen.decoIds(), b))
                                        .then(Commands.argument("rot", IntegerArgumentType.integer(0, 3))
                                                .executes(c -> {
                                                    String id = StringArgumentType.getString(c, "id");
                                                    // The deco id is not validated here; suggestions
                                                    // come from decoIds, but any single word is
                                                    // accepted.
                                                    GebouwVormen.stempelDeco(src(c).getLevel(), id, hoek(src(c)), IntegerArgumentType.getInteger(c, "rot"));
                                                    return klaar(src(c), "Deco " + id + " neergezet.");
                                                }))))
                        // overhang: dakranden en molenwieken mogen buiten het perceel uitsteken, of niet
                        .then(Commands.literal("overhang")
                                .then(Commands.literal("aan").executes(c -> {
                                    // OVERHANG is a static field, so the setting applies to every
                                    // later stamp, from any player, until it is changed again.
                                    GebouwVormen.OVERHANG = true;
                                    return klaar(src(c), "Overhang aan: dakranden en molenwieken steken weer uit (alleen in lucht).");
                                }))
                                .then(Commands.literal("uit").executes(c -> {
                                    GebouwVormen.OVERHANG = false;
                                    return klaar(src(c), "Overhang uit: alles blijft binnen het perceel.");
                                })))
                        .then(Commands.literal("decoalle").executes(c -> {
                            ServerLevel lvl = src(c).getLevel();
                            BlockPos o = hoek(src(c));
                            List<String> ids = GebouwVormen.decoIds();
                            // Pieces are placed in rows along +x, each moved by its width plus one
                            // gap. Once x passes 40, a new row starts 5 blocks further in z. For
                            // widths 3 and 5, the pieces start at x 0 and 4, and the next one at
                            // 10.
                            int x = 0, z = 0;
                            for (String id : ids) {
                                int[] m = GebouwVormen.decoMaat(id);
                                if (x > 40) { x = 0; z += 5; }
                                GebouwVormen.stempelDeco(lvl, id, o.offset(x, 0, z), 0);
                                x += m[0] + 1;
                            }
                            return klaar(src(c), ids.size() + " decostukken neergezet.");
                        }))
                        .then(Commands.literal("pad")
                                .then(Commands.argument("soort", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(GebouwVormen.padSoorten(), b))
                                        .executes(c -> {
                                            ServerLevel lvl = src(c).getLevel();
                                            BlockPos o = hoek(src(c));
                                            String soort = StringArgumentType.getString(c, "soort");
                                            // een kruis en een vierkantje op 9x9: einden, lijnen, hoeken en een kruispunt
                                            boolean[][] paden = new boolean[9][9];
                                            // Lines at x 2 and z 2 for 0 to 4 form the cross.
                                            // Lines at 5 and 8 for 5 to 8 form the square.
                                            for (int i = 0; i < 5; i++) { paden[2][i] = true; paden[i][2] = true; }
                                            for (int i = 5; i < 9; i++) { paden[8][i] = true; paden[i][8] = true; paden[5][i] = true; paden[i][5] = true; }
                                            for (int x = 0; x < 9; x++)
                                                for (int z = 0; z < 9; z++)
                                                    if (paden[x][z]) {
                                                        // buren als bitmasker: 1 = -z, 2 = +x, 4 = +z, 8 = -x
                                                        int m = (z > 0 && paden[x][z - 1] ? 1 : 0) | (x < 8 && paden[x + 1][z] ? 2 : 0)
                                                                | (z < 8 && paden[x][z + 1] ? 4 : 0) | (x > 0 && paden[x - 1][z] ? 8 : 0);
                                                        // The mask at (2, 2) has neighbours on all four
                                                        // sides, giving 1|2|4|8 = 15. At (2, 0) the only
                                                        // neighbour is +z, giving 4. At the square's corner
                                                        // (5, 5) the neighbours are +x and +z, giving 6.
                                                        GebouwVormen.pad(lvl, o.offset(x, 0, z), soort, m);
                                                    }
                                            return klaar(src(c), "Pad " + soort + " neergezet.");
                                        })))
                        .then(Commands.literal("wis")
                                .then(Commands.argument("breedte", IntegerArgumentType.integer(1, 64))
                                        .then(Commands.argument("diepte", IntegerArgumentType.integer(1, 64))
                                                .executes(c -> {
                                                    // Clears breedte by diepte blocks from the same
                                                    // corner, each 1 to 64.
                                                    GebouwVormen.wis(src(c).getLevel(), hoek(src(c)),
                                                            IntegerArgumentType.getInteger(c, "breedte"), IntegerArgumentType.getInteger(c, "diepte"));
                                                    return klaar(src(c), "Weer gras.");
                                                }))))
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(GebouwVormen.gebouwen(), b))
                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 10))
                                        .then(Commands.argument("palet", IntegerArgumentType.integer(0, 5))
                                                .then(Commands.argument("rot", IntegerArgumentType.integer(0, 3))
                                                        .executes(VormenFeature::een)))))))
        );
    }

    private static int een(CommandContext<CommandSourceStack> c) {
        String id = StringArgumentType.getString(c, "id");
        // levels returning 0 marks an unknown id; returning 0 reports the command as failed.
        if (GebouwVormen.levels(id) == 0) {
            src(c).sendFailure(Component.literal("Onbekend gebouw: " + id));
            return 0;
        }
        // Asking for level 10 on a building with 4 levels stamps level 4.
        int level = Math.min(IntegerArgumentType.getInteger(c, "level"), GebouwVormen.levels(id));
        int palet = IntegerArgumentType.getInteger(c, "palet");
        if (palet == 0) palet = GebouwVormen.vormTier(id, level);
        GebouwVormen.stempel(src(c).getLevel(), id, level, palet, hoek(src(c)), IntegerArgumentType.getInteger(c, "rot"));
        int[] m = GebouwVormen.maat(id);
        // Shows the shape tier next to the palette tier, since they differ when a fixed palette is
        // given.
        return klaar(src(c), id + " L" + level + " (vorm T" + GebouwVormen.vormTier(id, level) + ", palet T" + palet + ", "
                        + m[0] + "x" + m[1] + ") neergezet. Vads!");
    }

    private static int alle(CommandContext<CommandSourceStack> c) {
        ServerLevel lvl = src(c).getLevel();
        BlockPos o = hoek(src(c));
        int level = IntegerArgumentType.getInteger(c, "level"), palet = IntegerArgumentType.getInteger(c, "palet");
        int x = 0;
        for (String id : GebouwVormen.gebouwen()) {
            int l = Math.min(level, GebouwVormen.levels(id));
            // Every building in alle is placed with rotation 0, capped to its own highest level.
            GebouwVormen.stempel(lvl, id, l, palet == 0 ? GebouwVormen.vormTier(id, l) : palet, o.offset(x, 0, 0), 0);
            // Each building is followed by a 2-block gap. For widths 8 and 12 they start at x 0
            // and 10, and x ends at 24.
            x += GebouwVormen.maat(id)[0] + 2;
        }
        // Reports the requested level, not the capped one.
        return klaar(src(c), "Alle gebouwen op L" + level + " neergezet (" + x + " blokken naar het oosten).");
    }

    private static CommandSourceStack src(CommandContext<CommandSourceStack> c) {
        return c.getSource();
    }
}
