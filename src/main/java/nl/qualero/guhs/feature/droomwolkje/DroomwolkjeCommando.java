/*
 * Registers and runs the dream-cloud slash commands: a public `/droomwolkje` tree and a
 * gamemaster-only `/guhs droomwolkje` tree. The public friend branches read and change the
 * caller's cloud in the `Wolkjes` state of the dream level, and `bezoek` and `ga` hand travel over
 * to `Wolkjes.naar`. The `gast` branch finds or builds a source guh and lets `Droomgasten.maak`
 * turn it into a visitor on the square. Each branch returns 1 on success and 0 on a refusal,
 * except `vrienden`, which returns the friend count.
 */
package nl.qualero.guhs.feature.droomwolkje;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.dromen.DroomReis;
import nl.qualero.guhs.registry.ModEntities;

/**
 * De slash-commando's van het droomwolkje. `/droomwolkje` is voor iedereen
 * (je vriendenlijst en bezoek), de `/guhs droomwolkje ...`-takken vragen
 * gamemaster-rechten.
 */
public final class DroomwolkjeCommando {

    private DroomwolkjeCommando() {
    }

    /**
     * The permission check sits on the `droomwolkje` literal under `guhs`, so the whole admin
     * subtree is hidden from non-gamemasters while the `guhs` root itself carries no requirement.
     */
    static void register(RegisterCommandsEvent event) {
        // Voor alle spelers: vrienden en bezoek.
        event.getDispatcher().register(Commands.literal("droomwolkje")
                .then(Commands.literal("vriend")
                        .then(Commands.argument("speler", EntityArgument.player())
                                .executes(c -> vriend(c.getSource(),
                                        EntityArgument.getPlayer(c, "speler"), true))))
                .then(Commands.literal("weg")
                        .then(Commands.argument("speler", EntityArgument.player())
                                .executes(c -> vriend(c.getSource(),
                                        EntityArgument.getPlayer(c, "speler"), false))))
                .then(Commands.literal("vrienden")
                        .executes(c -> vrienden(c.getSource())))
                .then(Commands.literal("bezoek")
                        .then(Commands.argument("speler", EntityArgument.player())
                                .executes(c -> bezoek(c.getSource(),
                                        EntityArgument.getPlayer(c, "speler"))))));

        // Beheer: `/guhs droomwolkje ...`, alleen voor gamemasters.
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("droomwolkje")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("ga")
                                .executes(c -> ga(c.getSource())))
                        .then(Commands.literal("reset")
                                .executes(c -> reset(c.getSource())))
                        .then(Commands.literal("gast")
                                .executes(c -> gast(c.getSource())))));
    }

    // --- Publieke takken ------------------------------------------------------

    private static ServerLevel droom(CommandSourceStack source) {
        // Gives null when the server has no dream dimension, so every caller checks for null
        // before touching cloud state.
        return source.getServer().getLevel(DromenFeature.DIM);
    }

    private static int vriend(CommandSourceStack source, ServerPlayer vriend, boolean erbij)
            throws CommandSyntaxException {
        // Throws a CommandSyntaxException when the source is not a player, such as the server
        // console, and Brigadier reports that as a failed command.
        ServerPlayer p = source.getPlayerOrException();
        var droom = droom(source);
        // The command needs both a loaded dream level and the player's permission to own a cloud.
        if (droom == null || !Wolkjes.magEenWolkje(p)) {
            source.sendFailure(Component.translatable("gui.guhs.droomwolkje.nog_niet"));
            return 0;
        }
        // Compares references, which works here because both the command source and the argument
        // resolve to the server's own player object.
        if (vriend == p) {
            source.sendFailure(Component.translatable("gui.guhs.droomwolkje.vriend.zelf"));
            return 0;
        }
        Wolkjes.Stand s = Wolkjes.stand(droom);
        Wolkjes.Wolkje w = s.maak(p.getUUID());
        // The `add` or `remove` result records whether membership actually changed, for the
        // notification below.
        boolean veranderd = erbij ? w.vrienden.add(vriend.getUUID())
                : w.vrienden.remove(vriend.getUUID());
        s.setDirty();
        source.sendSuccess(() -> Component.translatable(
                "gui.guhs.droomwolkje.vriend." + (erbij ? "erbij" : "weg"),
                vriend.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE), false);
        // Only a new addition notifies the friend, so removals and repeated adds stay silent for
        // them.
        if (veranderd && erbij) {
            vriend.sendSystemMessage(Component.translatable(
                    "gui.guhs.droomwolkje.vriend.melding", p.getDisplayName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return 1;
    }

    private static int vrienden(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        var droom = droom(source);
        // A null cloud here covers both a missing dream level and a player who never got a cloud.
        Wolkjes.Wolkje w = droom == null ? null : Wolkjes.stand(droom).van(p.getUUID());
        if (w == null || w.vrienden.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(
                    "gui.guhs.droomwolkje.vrienden.geen").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        StringBuilder namen = new StringBuilder();
        for (UUID id : w.vrienden) {
            ServerPlayer v = source.getServer().getPlayerList().getPlayer(id);
            // The separator goes in only once a name is already present. An offline friend is
            // shown by the first eight characters of their UUID, because no player object gives a
            // name.
            namen.append(namen.isEmpty() ? "" : ", ")
                    .append(v != null ? v.getGameProfile().name()
                            : id.toString().substring(0, 8));
        }
        String lijst = namen.toString();
        source.sendSuccess(() -> Component.translatable(
                "gui.guhs.droomwolkje.vrienden.lijst", lijst)
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        // Returns the number of friends as the command result.
        return w.vrienden.size();
    }

    private static int bezoek(CommandSourceStack source, ServerPlayer gastheer)
            throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // Visiting is only possible from inside the dream world.
        if (!DroomReis.inDroom(p)) {
            source.sendFailure(Component.translatable("gui.guhs.droomwolkje.bezoek.droom"));
            return 0;
        }
        return Wolkjes.naar(p, gastheer.getUUID()) ? 1 : 0;
    }

    // --- Beheer (`/guhs droomwolkje ...`) ---------------------------------------

    private static int ga(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // Travels with the caller as their own host, so they go to their own cloud.
        return Wolkjes.naar(p, p.getUUID()) ? 1 : 0;
    }

    /** Vergeet je wolkje: de volgende keer krijg je een nieuw wolkje. */
    private static int reset(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        var droom = droom(source);
        if (droom == null) {
            return 0;
        }
        Wolkjes.stand(droom).vergeet(p.getUUID());
        source.sendSuccess(() -> Component.literal(
                "Droomwolkje vergeten: de volgende keer krijg je een nieuw wolkje (op een nieuwe plek)."),
                false);
        return 1;
    }

    /** Zet meteen een gast op het plein. */
    private static int gast(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        var droom = droom(source);
        if (droom == null) {
            return 0;
        }
        // With only the caller in the list, `kies` accepts only sleeping or tucked-in tame guhs
        // outside the dream whose owner is someone other than the caller.
        var bron = Droomgasten.kies(source.getServer(), List.of(p), droom.getRandom());
        if (bron == null) {
            // Anders een eigen tamme guh als bron.
            for (ServerLevel level : source.getServer().getAllLevels()) {
                List<GuhEntity> eigen = new ArrayList<>();
                // Fallback: the caller's own tame, non-guest guh, one per level at most. It need
                // not be asleep, and the dream level is searched as well, so the first level with
                // a match wins.
                level.getEntities(EntityTypeTest.forClass(GuhEntity.class),
                        g -> g.isTame() && p.getUUID().equals(g.getOwnerUUID())
                                && !Droomgasten.isGast(g), eigen, 1);
                if (!eigen.isEmpty()) {
                    bron = eigen.get(0);
                    break;
                }
            }
        }
        if (bron == null) {
            // Geen tamme guh te bekennen: een losse bron, aan jou getemd.
            bron = ModEntities.GUH.get().create(droom, EntitySpawnReason.COMMAND);
            if (bron == null) {
                return 0;
            }
            bron.setVariant(GuhVariant.NORMAL);
            // Taming records the caller as owner, so the visitor's owner messages from
            // `Droomgasten` go to the caller.
            bron.tame(p);
        }
        GuhEntity g = Droomgasten.maak(droom, bron);
        // The text is built before the lambda because the lambda can only capture effectively
        // final values.
        Component resultaat = Component.literal(g != null
                ? "Droomgast op het plein: " + g.getName().getString() : "Geen droomgast gelukt");
        source.sendSuccess(() -> resultaat, false);
        return g != null ? 1 : 0;
    }
}
