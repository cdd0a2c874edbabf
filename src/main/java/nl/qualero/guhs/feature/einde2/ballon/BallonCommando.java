/*
 * Registers developer-only commands under /guhs einde2 ballon that let a game master move their
 * own vredesballon progress to any step, receive the current stage's missing deliveries, replay
 * the balloon cutscene, make the daily bag available again, print the state or wipe it. Each
 * handler resolves the executing player, edits that player's saved quest data and Vredesballon
 * state, then refreshes the view through Schijn or BallonBord. ga goes through zet, which calls
 * ervoor first so the prerequisite lines count as done before the step is reset and set.
 */
package nl.qualero.guhs.feature.einde2.ballon;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Verhaallijnen;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * De testcommando's (dev) voor de vredesballon. Buiten de ontwikkelomgeving
 * worden ze niet geregistreerd.
 */
public final class BallonCommando {

    private BallonCommando() {
    }

    static void register(RegisterCommandsEvent event) {
        // In production the command tree is never registered at all, so the commands do not exist
        // there.
        if (FMLEnvironment.isProduction()) return;
        // The gamemaster check on the einde2 node covers every ballon subcommand below it, and the
        // integer argument keeps stap within 0 to 7.
        event.getDispatcher().register(Commands.literal("guhs")
            .then(Commands.literal("einde2").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("ballon")
                    .then(Commands.literal("ga")
                        .then(Commands.argument("stap", IntegerArgumentType.integer(0, 7))
                            .executes(c -> ga(c.getSource(), IntegerArgumentType.getInteger(c, "stap")))))
                    .then(Commands.literal("vul").executes(c -> vul(c.getSource())))
                    .then(Commands.literal("scene")
                        .then(Commands.argument("naam", StringArgumentType.word())
                            .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("vredesballon"), b))
                            .executes(c -> scene(c.getSource(), StringArgumentType.getString(c, "naam")))))
                    .then(Commands.literal("zakje").executes(c -> zakje(c.getSource())))
                    .then(Commands.literal("stand").executes(c -> stand(c.getSource())))
                    .then(Commands.literal("wis").executes(c -> wis(c.getSource())))
                )));
    }

    /**
     * Zet de finale en werktuigguh op klaar (voor zover die lijnen bestaan) en
     * maakt de ballon dev-vrij.
     */
    static void ervoor(ServerPlayer p) {
        // Each prerequisite line is touched only when its lookup returns non-null, so a missing
        // line is skipped instead of failing.
        if (E2Verhaal.lijn("guhvatar_finale") != null) {
            E2VerhaalDev.zetTot(p, "guhvatar_finale", 999);
        }
        if (Verhaallijnen.van("werktuigguh") != null) {
            E2VerhaalDev.klaar(p, "werktuigguh");
        }
        // This flag is removed again only by wis; zet and ga leave it set.
        GuhQuests.saved(p).putBoolean("guhs_einde2_trap5_ballon_dev_vrij", true);
    }

    /**
     * Resets everything about the balloon before setting the new step: it wipes the line, removes
     * the day key so the bag is ready, forgets the cutscene so it can replay, and clears the
     * ascended mark.
     */
    static void zet(ServerPlayer p, int stap) {
        ervoor(p);
        Vredesballon.LIJN.wis(p);
        GuhQuests.saved(p).remove("guhs_einde2_trap5_ballon_dag");
        Cutscenes.vergeet(p, BallonScene.VREDESBALLON.id());
        Vredesballon.OPGESTEGEN.remove(p.getUUID());
        // Step 0 skips setting the line, so it stays wiped; ga 7 sets step 7 and then also calls
        // beloon.
        if (stap > 0) Vredesballon.LIJN.zet(p, stap);
        if (stap >= 7) Vredesballon.beloon(p);
    }

    /** Zet je op een stap en brengt je naar de teller; stap 7 meteen als klaar. */
    private static int ga(CommandSourceStack source, int stap) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        ServerLevel g = source.getServer().getLevel(GuheindeFeature.GUHEINDE);
        // getLevel returns null when that dimension is not loaded on the server.
        if (g == null) { source.sendFailure(Component.literal("No Guheinde dimension")); return 0; }
        // When the temple's location is not yet known, a lookup is started and the command fails,
        // so it must be run again later.
        if (!Plekken.bekend(g, "zuidelijke_luchttempel")) {
            Plekken.zoekVooruit(g);
            source.sendFailure(Component.literal("The Zuidelijke Luchttempel is still being looked up: try again in a few seconds"));
            return 0;
        }
        // Once the location is known, a null teller means this world has no such temple.
        BlockPos teller = Plekken.wereld(g, "zuidelijke_luchttempel", "vredesballon_teller");
        if (teller == null) {
            source.sendFailure(Component.literal("This world has no Zuidelijke Luchttempel"));
            return 0;
        }
        // Progress is changed only after both checks pass, so a failed ga leaves the player's
        // state untouched.
        zet(p, stap);
        // Forces the teller's chunk to load before the teleport.
        g.getChunk(teller);
        // For a teller at (100, 64, 200) the player lands at (100.5, 63, 203.5) with yaw 180,
        // which faces toward negative z, back at the teller.
        p.teleportTo(g, teller.getX() + 0.5, teller.getY() - 1, teller.getZ() + 3.5, Set.of(), 180f, 0f, true);
        Schijn.straks(p);
        BallonBord.ververs(p);
        // The hint follows the requested step: 0 click the board, 1 to 5 fill first, 6 launch, 7
        // done.
        source.sendSuccess(() -> Component.literal("vredesballon at step " + Vredesballon.LIJN.stap(p) + "/7"
            + (stap == 0 ? ": click the board"
                : stap <= 5 ? ": /guhs einde2 ballon vul, then click the board"
                    : stap == 6 ? ": click the board and launch" : ": done (click the board for the bag of the day)")), false);
        return 1;
    }

    /** Geeft de nog ontbrekende leveringen van de huidige fase. */
    private static int vul(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        int fase = Vredesballon.fase(p);
        // Fase 0 means the current step has no delivery stage.
        if (fase == 0) {
            source.sendFailure(Component.literal("Not at a stage (step " + Vredesballon.LIJN.stap(p) + ")"));
            return 0;
        }
        for (Vredesballon.Levering l : Vredesballon.leveringen(fase)) {
            // Only the remainder is given; if the delivered amount already meets or exceeds the
            // required one, nog is at most zero and nothing is handed out.
            int nog = l.aantal() - Vredesballon.geleverd(p, fase, l);
            ItemStack voorbeeld = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(l.icoon())));
            // The isEmpty check keeps an icon id that resolves to no item from handing out empty
            // stacks.
            while (nog > 0 && !voorbeeld.isEmpty()) {
                // Splits into full stacks: 70 of an item that stacks to 64 gives 64 and then 6.
                int n = Math.min(nog, voorbeeld.getMaxStackSize());
                Minigames.give(p, voorbeeld.copyWithCount(n));
                nog -= n;
            }
        }
        source.sendSuccess(() -> Component.literal("The things of stage " + fase + " are in your bag"), false);
        return 1;
    }

    private static int scene(CommandSourceStack source, String naam) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        if (!"vredesballon".equals(naam)) {
            source.sendFailure(Component.literal("Unknown scene " + naam));
            return 0;
        }
        // Forgetting the scene first lets it play again even if it was already seen.
        Cutscenes.vergeet(p, BallonScene.VREDESBALLON.id());
        // Op stap 6 gaat de scene via de echte lancering.
        if (Vredesballon.LIJN.stap(p) == 6) return Vredesballon.lanceer(p) ? 1 : 0;
        // The anchor is looked up in the player's current level, so standing elsewhere gives null
        // and the failure hint.
        BlockPos anker = Vredesballon.plek(p.level(), "vredesballon_anker");
        if (anker == null) {
            source.sendFailure(Component.literal("Stand in the Guheinde near the Zuidelijke Luchttempel (try /guhs einde2 ballon ga 6)"));
            return 0;
        }
        // While the player is marked as ascended, BallonLagen.vul shows only the blocks for which
        // blijftStaan holds.
        Vredesballon.OPGESTEGEN.add(p.getUUID());
        Schijn.ververs(p);
        E2Audio.moment(p, "appa");
        // The callback undoes the ascended mark, stops the audio moment and refreshes the view.
        boolean ok = Cutscenes.speel(p, BallonScene.VREDESBALLON, anker, Rotation.NONE, q -> {
            Vredesballon.OPGESTEGEN.remove(q.getUUID());
            E2Audio.stopMoment(q, 40);
            Schijn.ververs(q);
        });
        // On a false result the ascended mark and view are restored here.
        if (!ok) {
            Vredesballon.OPGESTEGEN.remove(p.getUUID());
            Schijn.ververs(p);
        }
        return ok ? 1 : 0;
    }

    private static int zakje(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // Removing the day key makes the bag ready again; the board is refreshed to show it.
        GuhQuests.saved(p).remove("guhs_einde2_trap5_ballon_dag");
        BallonBord.ververs(p);
        source.sendSuccess(() -> Component.literal("Today's bag of knabbels is ready again"), false);
        return 1;
    }

    private static int stand(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        int stap = Vredesballon.LIJN.stap(p);
        int fase = Vredesballon.fase(p);
        StringBuilder s = new StringBuilder("vredesballon: step " + stap + "/7"
            + ", may begin " + Vredesballon.magBeginnen(p)
            + ", overlay " + Vredesballon.laag(p)
            + ", bag ready " + Vredesballon.zakjeKlaar(p));
        // Deliveries are listed only at a stage, for example "..., name 3/10" per delivery.
        if (fase > 0) {
            for (Vredesballon.Levering l : Vredesballon.leveringen(fase)) {
                s.append(", ").append(l.naam()).append(" ")
                    .append(Vredesballon.geleverd(p, fase, l)).append("/").append(l.aantal());
            }
        }
        source.sendSuccess(() -> Component.literal(s.toString()), false);
        return 1;
    }

    private static int wis(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // Unlike zet, wis also drops the dev-free flag, and it leaves the ascended mark as it is.
        Vredesballon.LIJN.wis(p);
        GuhQuests.saved(p).remove("guhs_einde2_trap5_ballon_dag");
        GuhQuests.saved(p).remove("guhs_einde2_trap5_ballon_dev_vrij");
        Cutscenes.vergeet(p, BallonScene.VREDESBALLON.id());
        Schijn.straks(p);
        BallonBord.ververs(p);
        source.sendSuccess(() -> Component.literal("vredesballon wiped"), false);
        return 1;
    }
}
