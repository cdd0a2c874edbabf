/*
 * Adds the operator command "/guhs parkplek zet <naam>", which loads the structure template
 * "knabbelpark/<naam>" and places it without rotation around the position of whoever runs it. For
 * the duck pond it also builds the ducks through PlekA.eendje at the EENDEN offsets and calls
 * PlekAEvents.boot at the LIGPLAATS offset, both measured from the same corner as the template.
 * The command ends by reporting that corner or an error.
 */
package nl.qualero.guhs.feature.park.plek;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.waterdiertjes.GuhEendjeEntity;

/**
 * `/guhs parkplek zet <naam>` -- de aanleg van een knabbelpark-plekje voor je voeten.
 *
 * <p>`zet` stempelt de structuur, en bij de eendenvijver komen de eenden en de
 * boot er meteen bij.
 *
 * <p>We stempelen met {@code placeInWorld}: een gewone kopie.
 */
final class PlekACommando {

    private PlekACommando() {}

    /**
     * These names only feed tab completion; any single word is accepted and checked against the
     * structure manager in zet.
     */
    static final String[] NAMEN = {"eendenvijver", "speeltuin", "picknickweide",
            "muziektuin", "japanse_tuin"};

    /**
     * Added to the game bus by PlekA.register; the subcommand needs gamemaster permission.
     */
    static void registreer(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("parkplek")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("zet")
                                .then(Commands.argument("naam", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider
                                                .suggest(NAMEN, b))
                                        .executes(PlekACommando::zet)))));
    }

    /**
     * Returns 1 when a template was placed and 0 when the name matched no template.
     */
    private static int zet(CommandContext<net.minecraft.commands.CommandSourceStack> c) {
        String naam = StringArgumentType.getString(c, "naam");
        ServerLevel level = c.getSource().getLevel();
        StructureTemplate t = level.getStructureManager()
                .get(Guhs.id("knabbelpark/" + naam)).orElse(null);
        // An unknown name sends a failure message and places nothing.
        if (t == null) {
            c.getSource().sendFailure(
                    net.minecraft.network.chat.Component.literal("geen plekje " + naam));
            return 0;
        }
        BlockPos voet = BlockPos.containing(c.getSource().getPosition());
        // The template is centred in x, two blocks below the feet and ends in z at the feet; for a
        // template 11 wide and 9 deep run at (100, 64, 200), the corner is (95, 62, 192), so x
        // runs from 95 to 105 and z from 192 to 200.
        BlockPos hoek = voet.offset(-t.getSize().getX() / 2, -2,
                -t.getSize().getZ() + 1);
        // Both the position and the pivot are the corner, and there is no rotation, so offsets
        // from PlekAPlekken line up with the placed blocks.
        t.placeInWorld(level, hoek, hoek, new StructurePlaceSettings()
                .setRotation(Rotation.NONE), level.getRandom(), 2);

        // Bij de eendenvijver meteen de eenden en de boot erbij.
        if (naam.equals("eendenvijver")) {
            // Only mothers that were created are added to the level; their chicks come from
            // eendje.
            for (BlockPos e : PlekAPlekken.EENDEN) {
                GuhEendjeEntity mama = PlekA.eendje(level, Vec3.atBottomCenterOf(hoek.offset(e)));
                if (mama != null) level.addFreshEntity(mama);
            }
            PlekAEvents.boot(level, hoek.offset(PlekAPlekken.LIGPLAATS), Rotation.NONE);
        }
        // Passing false keeps this message from being broadcast to other operators.
        c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component
                .literal("parkplek " + naam + " op " + hoek.toShortString()), false);
        return 1;
    }
}
