package nl.qualero.guhs.feature.einde2.sponsguh;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * De `/guhs einde2 sponsguh_wezens`-takken (alleen voor gamemasters):
 * `geef [wie]` en `roep [wie]` geven of roepen Sponsguh of Gerrit, `ruimop` ruimt
 * de Knabbelburgermobiel op, `mobiel` zet de Knabbelburgermobiel, `draag` laat de
 * Hasselguh de speler dragen. `animatie <naam>` en `vlag <aan/uit>` stellen het
 * dichtstbijzijnde cast-lid in, `cast` zet alle cast-leden op een rij.
 */
public final class E2SponsguhCommando {
    private static final String PREFIX = "gui.guhs.einde2_sponsguh_wezens.commando.";

    private E2SponsguhCommando() {}

    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("guhs").then(Commands.literal("einde2")
                .then(Commands.literal("sponsguh_wezens")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("geef")
                                .then(Commands.argument("wie", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(List.of("sponsguh", "gerrit"), builder))
                                        .executes(context -> maatje(context.getSource(), StringArgumentType.getString(context, "wie"), false))))
                        .then(Commands.literal("roep")
                                .then(Commands.argument("wie", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(List.of("sponsguh", "gerrit"), builder))
                                        .executes(context -> maatje(context.getSource(), StringArgumentType.getString(context, "wie"), true))))
                        .then(Commands.literal("mobiel")
                                .executes(context -> mobiel(context.getSource())))
                        .then(Commands.literal("ruimop")
                                .executes(context -> {
                                    // Throws when the source is not a player. Otherwise success is
                                    // always reported, whatever ruimOp found.
                                    Knabbelburgermobiel.ruimOp(context.getSource().getPlayerOrException());
                                    context.getSource().sendSuccess(() -> Component.translatable(PREFIX + "ruimop"), false);
                                    return 1;
                                }))
                        .then(Commands.literal("draag")
                                .executes(context -> draag(context.getSource())))
                        .then(Commands.literal("animatie")
                                .then(Commands.argument("naam", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                Arrays.stream(Cast.values()).flatMap(c -> c.animaties().stream())
                                                        .filter(a -> !a.startsWith("vlag_") && !a.startsWith("soort_"))
                                                        .distinct().sorted(), builder))
                                        .executes(context -> animatie(context.getSource(), StringArgumentType.getString(context, "naam")))))
                        .then(Commands.literal("vlag")
                                .then(Commands.argument("aan", BoolArgumentType.bool())
                                        .executes(context -> vlag(context.getSource(), BoolArgumentType.getBool(context, "aan")))))
                        .then(Commands.literal("cast")
                                .executes(context -> cast(context.getSource()))))));
    }

    /**
     * Geeft of roept Sponsguh of Gerrit voor de speler.
     */
    private static int maatje(CommandSourceStack source, String wie, boolean roep) throws CommandSyntaxException {
        ServerPlayer speler = source.getPlayerOrException();
        // Any word other than "gerrit", including typos, falls through to Sponsguh.
        EigenWezen gekozen = wie.equals("gerrit")
                ? (roep ? Gerrit.roep(speler) : Gerrit.geef(speler))
                : (roep ? Sponsguh.roep(speler) : Sponsguh.geef(speler));
        if (gekozen == null) {
            source.sendFailure(Component.translatable(PREFIX + "geen_maatje"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(PREFIX + "maatje", gekozen.getDisplayName()), false);
        return 1;
    }

    /**
     * Zet de Knabbelburgermobiel drie blokken recht voor de speler.
     */
    private static int mobiel(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer speler = source.getPlayerOrException();
        // Pitch 0 keeps the offset horizontal, so looking up or down has no effect and the height
        // stays at the player's feet.
        Vec3 voor = speler.position().add(Vec3.directionFromRotation(0, speler.getYRot()).scale(3));
        // When zet returns null the command gives no failure message and just returns 0.
        boolean gelukt = Knabbelburgermobiel.zet(speler.level(), voor, speler.getYRot(), speler) != null;
        if (gelukt) {
            source.sendSuccess(() -> Component.translatable(PREFIX + "mobiel"), false);
        }
        return gelukt ? 1 : 0;
    }

    /**
     * Laat de Hasselguh de speler naar een plek veertig blokken recht voor hem dragen.
     */
    private static int draag(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer speler = source.getPlayerOrException();
        // The same horizontal direction as mobiel, but forty blocks out, at the player's current
        // height.
        Vec3 doel = speler.position().add(Vec3.directionFromRotation(0, speler.getYRot()).scale(40));
        if (!Hasselguh.draag(speler, doel)) {
            source.sendFailure(Component.translatable(PREFIX + "geen_rit"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(PREFIX + "draag"), false);
        return 1;
    }

    /** Het dichtstbijzijnde cast-lid binnen twaalf blokken rond de speler, of null. */
    private static SponsguhWezen dichtstbij(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer speler = source.getPlayerOrException();
        // inflate makes a cube, so corner entities can be up to about 20.8 blocks away. Comparing
        // squared distance keeps the same order without a square root.
        return speler.level().getEntitiesOfClass(SponsguhWezen.class, speler.getBoundingBox().inflate(12)).stream()
                .min(Comparator.comparingDouble(w -> w.distanceToSqr(speler)))
                .orElse(null);
    }

    /** Laat het cast-lid in de buurt de gevraagde animatie zien, als zijn cast die heeft. */
    private static int animatie(CommandSourceStack source, String naam) throws CommandSyntaxException {
        SponsguhWezen wezen = dichtstbij(source);
        if (wezen == null || !wezen.cast().heeft(naam)) {
            source.sendFailure(Component.translatable(PREFIX + "geen_animatie", naam));
            return 0;
        }
        wezen.zetAnimatie(naam);
        source.sendSuccess(() -> Component.translatable(PREFIX + "animatie", wezen.getDisplayName(), naam), false);
        return 1;
    }

    /** Zet de vlag aan of uit voor het cast-lid in de buurt — alleen wie er een heeft. */
    private static int vlag(CommandSourceStack source, boolean aan) throws CommandSyntaxException {
        SponsguhWezen wezen = dichtstbij(source);
        if (wezen == null || wezen.cast().vlag == null) {
            source.sendFailure(Component.translatable(PREFIX + "geen_vlag"));
            return 0;
        }
        // Juf Pufguh en Meneer Krabguh zetten hun vlag via hun eigen setter.
        if (wezen instanceof JufPufguhEntity juf) {
            juf.setOpgeblazen(aan);
        } else if (wezen instanceof MeneerKrabguhEntity krab) {
            krab.setBevroren(aan);
        } else {
            wezen.zetVlag(aan);
        }
        source.sendSuccess(() -> Component.translatable(PREFIX + "vlag", wezen.getDisplayName(), wezen.cast().vlag, String.valueOf(aan)), false);
        return 1;
    }

    /**
     * Spawnt elk cast-lid, in elke soort, stil op een rij zijwaarts voor de speler,
     * met het gezicht naar de speler toe.
     */
    private static int cast(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer speler = source.getPlayerOrException();
        ServerLevel level = speler.level();
        Vec3 vooruit = Vec3.directionFromRotation(0, speler.getYRot());
        // Rotates the horizontal forward vector a quarter turn about the Y axis, giving the axis
        // the row runs along.
        Vec3 opzij = vooruit.yRot(-1.5707964F);
        // Zijwaartse positie langs de rij; elk lid krijgt zijn eigen breedte plus wat ruimte.
        double langs = -8.0;
        int teller = 0;
        for (Cast cast : Cast.values()) {
            // A cast with zero or fewer soorten still spawns once, as soort 0.
            for (int soort = 0; soort < Math.max(1, cast.soorten); soort++) {
                SponsguhWezen wezen = E2SponsguhFeature.type(cast).create(level, EntitySpawnReason.COMMAND);
                // A failed create leaves langs untouched, so no empty slot appears and teller does
                // not count it.
                if (wezen == null) {
                    continue;
                }
                // Half the width before placing and half after centres each member in its own
                // slot, with 0.6 on each side. Starting at -8.0 with breed 1.0, the centre lands
                // at -6.9 and the next slot starts at -5.8.
                langs += cast.breed / 2.0F + 0.6;
                // De Hasselguh komt verder naar voren te staan dan de rest.
                Vec3 plek = speler.position().add(vooruit.scale(cast == Cast.DAVID_HASSELGUH ? 12.0 : 5.0)).add(opzij.scale(langs));
                langs += cast.breed / 2.0F + 0.6;
                wezen.snapTo(plek.x, plek.y, plek.z, speler.getYRot() + 180, 0);
                // snapTo only sets the entity's yaw, so body and head get the same facing here,
                // half a turn from the player.
                wezen.yBodyRot = wezen.yHeadRot = speler.getYRot() + 180;
                wezen.finalizeSpawn(level, level.getCurrentDifficultyAt(wezen.blockPosition()), EntitySpawnReason.COMMAND, null);
                // Soort and stil are set after finalizeSpawn, so they are the last values written
                // before the entity is added.
                wezen.zetSoort(soort);
                wezen.zetStil(true);
                level.addFreshEntity(wezen);
                teller++;
            }
        }
        // The lambda needs an effectively final copy, because teller changes inside the loop.
        int aantal = teller;
        source.sendSuccess(() -> Component.translatable(PREFIX + "cast", aantal), false);
        // The command result is the number of members spawned, and 0 when none could be created.
        return teller;
    }
}
