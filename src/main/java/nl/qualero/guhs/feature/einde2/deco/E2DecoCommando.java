/*
 * Adds a development-only command, /guhs einde2 deco toon, that places the decoration structures
 * in a row running east from the caller, or places only the one that is named. template resolves a
 * name against the known list and the structure manager. zet places a template so that its walking
 * surface lies just under the given feet and returns its size. Both are public and can be used
 * without the command.
 */
package nl.qualero.guhs.feature.einde2.deco;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.Guhs;

/**
 * Ontwikkelcommando dat de deco-bouwsels op een rij naast de speler zet; alleen buiten productie.
 */
public final class E2DecoCommando {

    private E2DecoCommando() {
    }

    /** Lagen grond onder het loopvlak van een bouwsel. */
    public static final int GROND = 4;
    /** Ruimte tussen twee bouwsels. */
    private static final int TUSSEN = 8;

    /**
     * In production nothing is registered, so the whole command tree is absent there. Elsewhere it
     * also requires gamemaster permission.
     */
    static void register(RegisterCommandsEvent event) {
        if (FMLEnvironment.isProduction()) {
            return;
        }
        event.getDispatcher().register(
                Commands.literal("guhs").then(Commands.literal("einde2").then(Commands.literal("deco")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("toon")
                                .executes(c -> toon(c.getSource(), null))
                                .then(Commands.argument("bouwsel", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(E2DecoFeature.BOUWSELS, b))
                                        .executes(c -> toon(c.getSource(), StringArgumentType.getString(c, "bouwsel"))))))));
    }

    /** De structuur van een bouwsel, of null als die ontbreekt. */
    public static StructureTemplate template(ServerLevel level, String bouwsel) {
        // Names not in BOUWSELS return null without any lookup, so only listed names can load a
        // template from the einde2_deco folder.
        return E2DecoFeature.BOUWSELS.contains(bouwsel)
                ? level.getStructureManager().get(Guhs.id("einde2_deco/" + bouwsel)).orElse(null)
                : null;
    }

    /** Zet een bouwsel met de voeten op {@code voeten}; geeft zijn maat, of null als het ontbreekt. */
    public static Vec3i zet(ServerLevel level, String bouwsel, BlockPos voeten) {
        StructureTemplate sjabloon = template(level, bouwsel);
        if (sjabloon == null) {
            return null;
        }
        // The origin sits GROND + 1 blocks below the feet, so the template's lowest four layers
        // are ground and its fifth layer is the surface underfoot. Example: feet at y 70 put the
        // origin at y 65, ground at 65 to 68 and the walking surface at 69.
        BlockPos oorsprong = voeten.below(GROND + 1);
        // The same position serves as both origin and pivot, and the default settings apply no
        // rotation or mirroring. The flag sends block changes to clients.
        sjabloon.placeInWorld(level, oorsprong, oorsprong, new StructurePlaceSettings(),
                level.getRandom(), Block.UPDATE_CLIENTS);
        return sjabloon.getSize();
    }

    /** De bouwsels op een rij naast de speler, met ruimte ertussen. */
    private static int toon(CommandSourceStack bron, String bouwsel) {
        ServerLevel level = bron.getLevel();
        BlockPos voeten = BlockPos.containing(bron.getPosition());
        int n = 0;
        StringBuilder waar = new StringBuilder();
        for (String id : E2DecoFeature.BOUWSELS) {
            // Given a name, only the matching entry passes. An unlisted name lets nothing through,
            // so n stays 0.
            if (bouwsel != null && !bouwsel.equals(id)) {
                continue;
            }
            Vec3i maat = zet(level, id, voeten);
            if (maat == null) {
                continue;
            }
            // Builds a comma-separated report of each placed bouwsel and its feet position, with
            // no comma before the first entry.
            waar.append(n == 0 ? "" : ", ").append(id)
                    .append(" @ ").append(voeten.getX()).append(' ').append(voeten.getY()).append(' ').append(voeten.getZ());
            // Only x moves. Example: a bouwsel 12 wide placed at x 100 puts the next one at x 100
            // + 12 + 8 = 120.
            voeten = voeten.east(maat.getX() + TUSSEN);
            n++;
        }
        // n is 0 both for a name that is not listed and when every template lookup returned null.
        if (n == 0) {
            bron.sendFailure(Component.literal("geen bouwsel " + bouwsel));
            return 0;
        }
        String tekst = waar.toString();
        // The text is copied to a local variable first so the lambda captures a fixed String.
        bron.sendSuccess(() -> Component.literal(tekst), false);
        // The command result is the number of bouwsels placed.
        return n;
    }
}
