package nl.qualero.guhs.feature.einde2.trap5;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.verhaal.Verhaallijnen;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * /guhs einde2 trap5 – testcommando's voor de route door de werktuigguh (zie {@link E2Trap5}). Alleen
 * in de dev-build.
 *
 * <ul>
 *   <li>{@code ga <stap>} – verhaal en wereld samen op een stap zetten: eerst wordt alles van trap5
 *       gewist, daarna komen de vlaggen, items en de teleport van die stap.</li>
 *   <li>{@code scene werkplaats} – de werkplaatsscène opnieuw afspelen; zet je bij de deur als je ver
 *       weg bent.</li>
 *   <li>{@code wis} – alles van trap5 voor jou vergeten (verhaal, komeetquest, scène, werkplaats).</li>
 *   <li>{@code project <naam>} – een project melden (zie {@link E2Trap5#meld}) en daarna de stand
 *       tonen.</li>
 *   <li>{@code deur aan|uit} – de werkplaatsdeur voor iedereen openen/teruggeven aan je verhaal.</li>
 *   <li>{@code stand} – waar je in trap5 staat (verhaal, finale, komeetquest, projecten).</li>
 *   <li>{@code richt} – de oefenopstellingen in de werkplaats opnieuw zetten.</li>
 * </ul>
 */
public final class E2Trap5Commando {

    /**
     * Only used for validation and suggestions. The step number comes from the switch in ga, so a
     * new name also needs a case there, or it falls to step 9.
     */
    static final List<String> STAPPEN = List.of("deur", "praat", "zender", "terminal", "bestel",
            "poortbuis", "thuispoort", "elementen", "bronnen", "komeet", "terug", "klaar");
    static final List<String> PROJECTEN = List.of("p_zender", "p_terminal", "p_bestel",
            "p_poortbuis", "p_thuispoort", "p_lucht", "p_water", "p_aarde", "p_vuur",
            "p_enderguhrad", "p_komeet");

    private E2Trap5Commando() {
    }

    static void register(RegisterCommandsEvent event) {
        // In production the command is never registered and does not exist at all.
        if (FMLEnvironment.isProduction()) return;
        LiteralArgumentBuilder<CommandSourceStack> trap5 = Commands.literal("trap5")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("ga").then(Commands.argument("stap", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(STAPPEN, b))
                        .executes(c -> ga(c, StringArgumentType.getString(c, "stap")))))
                .then(Commands.literal("scene")
                        .then(Commands.literal("werkplaats").executes(E2Trap5Commando::scene)))
                .then(Commands.literal("wis").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    wis(p);
                    c.getSource().sendSuccess(() -> Component.literal("trap5: alles vergeten"), false);
                    return 1;
                }))
                .then(Commands.literal("project")
                        .then(Commands.argument("naam", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(PROJECTEN, b))
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    E2Trap5.meld(p, StringArgumentType.getString(c, "naam"));
                                    return stand(c);
                                })))
                .then(Commands.literal("richt").executes(c -> {
                    // Opnieuw inrichten: eerst de oude inrichting vergeten, dan een schone opstelling.
                    var g = c.getSource().getServer().getLevel(GuheindeFeature.GUHEINDE);
                    // Without the guheinde level this fails silently with 0 and sends no message.
                    if (g == null) return 0;
                    // The old setup has to be forgotten first, otherwise richtIn would work from
                    // the previous setup.
                    Werkplaats.vergeetInrichting();
                    Werkplaats.richtIn(g);
                    c.getSource().sendSuccess(() -> Component.literal(
                            "trap5: oefenopstellingen gezet (als de werkplaats geladen is)"), false);
                    return 1;
                }))
                .then(Commands.literal("deur")
                        .then(Commands.literal("aan").executes(c -> deur(c, true)))
                        .then(Commands.literal("uit").executes(c -> deur(c, false))))
                .then(Commands.literal("stand").executes(E2Trap5Commando::stand));
        // Full path: /guhs einde2 trap5 …, and the gamemaster permission sits on the trap5 node.
        event.getDispatcher().register(Commands.literal("guhs").then(Commands.literal("einde2").then(trap5)));
    }

    /** Registreert een lege stand-in (één stap) voor elk hoofdstuk dat nog geen verhaallijn heeft. */
    static void standIns() {
        for (String l : E2Verhaal.HOOFDSTUKKEN) {
            if (Verhaallijnen.van(l) == null) Verhaallijn.maak(l, "guheinde").stappen(1).registreer();
        }
    }

    /** De finale van guhVatar op "af" zetten.
     *  (Algemene vormen staan bij {@link E2VerhaalDev}.) */
    static void finaleKlaar(ServerPlayer p) {
        standIns();
        Verhaallijn finale = E2Verhaal.lijn("guhvatar_finale");
        E2VerhaalDev.zetTot(p, "guhvatar_finale", finale == null ? 1 : finale.stappen());
    }

    /**
     * Heel trap5 voor deze speler vergeten: de lijn, de komeetquest, de scène en de werkplaats.
     * <p>De voorraad blijft.
     */
    static void wis(ServerPlayer p) {
        if (E2Trap5.lijn() != null) E2Trap5.lijn().wis(p);
        // Removing the key makes the comet quest read as not taken, since stand defaults it to
        // false.
        GuhQuests.saved(p).remove("guhs_einde2_trap5_machines_komeet");
        Cutscenes.vergeet(p, "einde2_trap5_machines_werkplaats");
        Werkplaats.vergeet(p);
    }

    /** {@code ga <stap>}: verhaal, voortgang en wereld samen meetrekken. */
    private static int ga(CommandContext<CommandSourceStack> c, String naam) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // Unknown names are rejected here, before finaleKlaar and wis, so a typo never wipes the
        // player's trap5 progress.
        int nr = STAPPEN.indexOf(naam);
        if (nr < 0) {
            c.getSource().sendFailure(Component.literal("trap5: onbekende stap "
                    + naam + " (" + String.join(", ", STAPPEN) + ")"));
            return 0;
        }
        // The finale is completed before wis, which only clears trap5 state and leaves the finale
        // as it is.
        finaleKlaar(p); // de finale van guhVatar moet af zijn
        wis(p); // altijd vers vertrekken
        Verhaallijn lijn = E2Trap5.lijn();
        // Story step per name. "deur" is -1 so the story is left untouched (see the check below),
        // "bronnen" and "komeet" share step 7, and everything else, which here can only be
        // "klaar", becomes 9.
        int stap = switch (naam) {
            case "deur" -> -1;
            case "praat" -> 0;
            case "zender" -> 1;
            case "terminal" -> 2;
            case "bestel" -> 3;
            case "poortbuis" -> 4;
            case "thuispoort" -> 5;
            case "elementen" -> 6;
            case "bronnen", "komeet" -> 7;
            case "terug" -> 8;
            default -> 9;
        };
        if (stap >= 0) {
            Cutscenes.vergeet(p, "einde2_trap5_machines_werkplaats");
            lijn.begin(p);
            lijn.eenmalig(p, "plan"); // bouwplan zit er nu "al" in
            Minigames.give(p, new ItemStack(E2Trap5Feature.BOUWPLAN.get()));
            // Replays the project flags of every earlier step, capped at 8. Example: "komeet" (7)
            // sets steps 1 to 6, while "terug" (8) and "klaar" (9) both set steps 1 to 7. "praat"
            // and "zender" set none.
            for (int s = 1; s < Math.min(stap, 8); s++) vlaggen(p, lijn, s); // de eerdere stappen erbij
            // The step is set last, after begin, the plan and the flags of the earlier steps.
            lijn.zet(p, stap);
        }

        // Wereld: alleen als de guheinde er is; waar de speler heen gaat hangt van de stap af.
        ServerLevel g = c.getSource().getServer().getLevel(GuheindeFeature.GUHEINDE);
        // "deur" maps to null because the branch above handles it separately.
        String plek = switch (naam) {
            case "deur" -> null;
            case "komeet" -> "komeetscherf";
            case "praat", "terug", "klaar" -> "werktuigguh";
            default -> null;
        };
        // "deur" has its own branch: 10 blocks west of the workshop door, facing east (yaw -90)
        // toward it.
        if (g != null && naam.equals("deur") && Plekken.bekend(g, "zuidelijke_luchttempel")) {
            BlockPos deur = Plekken.wereld(g, "zuidelijke_luchttempel", "werkplaatsdeur");
            if (deur != null) tp(p, g, Vec3.atBottomCenterOf(deur.west(10)), -90f);
        } else if (g != null && plek != null) {
            // Only the comet shard is looked up in vuurnatie_hoofdstad. The werktuigguh lies in
            // the southern air temple.
            var wat = plek.equals("komeetscherf") ? "vuurnatie_hoofdstad" : "zuidelijke_luchttempel";
            BlockPos pos = Plekken.bekend(g, wat) ? Plekken.wereld(g, wat, plek) : null;
            // Werktuigguh: 2 blocks west, facing east. Comet shard: 4 blocks north, facing south
            // (yaw 0), so the player always faces the spot.
            if (pos != null) tp(p, g, Vec3.atBottomCenterOf(plek.equals("werktuigguh")
                    ? pos.west(2) : pos.north(4)), plek.equals("werktuigguh") ? -90f : 0f);
        }

        switch (naam) {
            case "zender" -> {
                Minigames.give(p, new ItemStack(E2Trap5Feature.ZENDER_ITEM.get()));
                Minigames.give(p, new ItemStack(E2Trap5Feature.ONTVANGER_ITEM.get()));
            }
            case "terminal" -> Minigames.give(p, new ItemStack(E2Trap5Feature.TERMINAL_ITEM.get()));
            case "bestel" -> Minigames.give(p, new ItemStack(E2Trap5Feature.BESTELBALIE_ITEM.get()));
            // Two of each, so a pair of tubes or home gates can be placed.
            case "poortbuis" -> Minigames.give(p, new ItemStack(E2Trap5Feature.POORTBUIS_ITEM.get(), 2));
            case "thuispoort" -> Minigames.give(p, new ItemStack(E2Trap5Feature.THUISPOORT_ITEM.get(), 2));
            case "elementen" -> {
                Minigames.give(p, new ItemStack(E2Trap5Feature.LUCHTBLAZER_ITEM.get()));
                Minigames.give(p, new ItemStack(E2Trap5Feature.WATERDRAGER_ITEM.get()));
                Minigames.give(p, new ItemStack(E2Trap5Feature.KORSTDUWER_ITEM.get()));
                Minigames.give(p, new ItemStack(E2Trap5Feature.VUURKORF_ITEM.get()));
            }
            case "bronnen" -> Minigames.give(p, new ItemStack(E2Trap5Feature.ENDERGUHRAD_ITEM.get()));
            case "terug", "klaar" -> {
                // de komeetquest geldt als gedaan
                GuhQuests.saved(p).putBoolean("guhs_einde2_trap5_machines_komeet", true);
            }
            default -> { }
        }
        // The reward is only marked for "klaar", after the step has been set.
        if (naam.equals("klaar")) lijn.eenmalig(p, "beloning");
        c.getSource().sendSuccess(() -> Component.literal(
                "trap5: stap " + naam + " -> " + lijn.stap(p) + "/" + lijn.stappen()), false);
        return 1;
    }

    /** Zet de projectvlaggen die bij stap {@code stap} horen. */
    private static void vlaggen(ServerPlayer p, Verhaallijn lijn, int stap) {
        if (stap == 6) E2Trap5.ELEMENTEN.forEach(f -> lijn.vlag(p, f, true));
        else if (stap == 7) {
            lijn.vlag(p, "p_enderguhrad", true);
            lijn.vlag(p, "p_komeet", true);
        } else {
            String f = E2Trap5.projectVan(stap);
            if (f != null) lijn.vlag(p, f, true);
        }
    }

    private static void tp(ServerPlayer p, ServerLevel g, Vec3 waar, float yaw) {
        g.getChunk(BlockPos.containing(waar)); // laadt de chunk vóór het teleporteren
        // An empty set means all coordinates are absolute. Pitch is reset to 0.
        p.teleportTo(g, waar.x, waar.y, waar.z, Set.of(), yaw, 0, true);
    }

    /** {@code scene werkplaats}: de werkplaatsscène opnieuw, waar je ook staat. */
    private static int scene(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerLevel g = c.getSource().getServer().getLevel(GuheindeFeature.GUHEINDE);
        BlockPos deur = g != null && Plekken.bekend(g, "zuidelijke_luchttempel")
                ? Plekken.wereld(g, "zuidelijke_luchttempel", "werkplaatsdeur") : null;
        if (deur == null) {
            c.getSource().sendFailure(Component.literal("trap5: de Zuidelijke Luchttempel is nog niet bekend"));
            return 0;
        }
        Cutscenes.vergeet(p, "einde2_trap5_machines_werkplaats");
        // Only teleports when the player is in another dimension or more than 48 blocks from the
        // door centre, landing 5 blocks west of the door.
        if (p.level() != g || p.position().distanceTo(Vec3.atCenterOf(deur)) > 48)
            tp(p, g, Vec3.atBottomCenterOf(deur.west(5)), -90f);
        Werkplaats.speelScene(p, deur);
        return 1;
    }

    /** {@code deur aan|uit}: de werkplaatsdeur apart zetten, los van je verhaalstap. */
    private static int deur(CommandContext<CommandSourceStack> c, boolean aan) {
        // One static switch for the whole server, not per player. "uit" hands control of the door
        // back to each player's story step.
        E2Trap5.devOpen = aan;
        c.getSource().sendSuccess(() -> Component.literal(
                "trap5: deur voor iedereen " + (aan ? "open" : "zoals het verhaal zegt")), false);
        return 1;
    }

    private static int stand(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Verhaallijn lijn = E2Trap5.lijn();
        StringBuilder s = new StringBuilder("trap5: werktuigguh ")
                .append(lijn.stap(p)).append('/').append(lijn.stappen())
                .append(lijn.begonnen(p) ? " (begonnen)" : "")
                .append(", finale klaar ").append(E2Verhaal.finaleKlaar(p))
                .append(", komeet gepakt ").append(GuhQuests.saved(p).getBooleanOr("guhs_einde2_trap5_machines_komeet", false))
                .append(", projecten:");
        // Lists only projects whose flag is set, in the order of PROJECTEN.
        PROJECTEN.forEach(f -> { if (lijn.vlag(p, f)) s.append(' ').append(f); });
        c.getSource().sendSuccess(() -> Component.literal(s.toString()), false);
        return 1;
    }
}
