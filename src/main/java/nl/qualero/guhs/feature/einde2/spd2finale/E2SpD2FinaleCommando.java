/*
 * Registers a dev-only d2finale command group whose handlers put the calling player at a chosen
 * point of the part 2 finale: replay one scene, restart the bucket game or the ride, free the six
 * guhs, finish with rewards, or wipe. The handlers first resolve the player, which fails for a
 * non-player source. Most then force the sponsguh_kroon step with SpVerhaalDev.zetTot, clear
 * leftover entities with D2fStoet.ruimOp and teleport with naar before starting their part. SCENES
 * is the one table that suggestions, scene lookup and wis all read, so a key added there is
 * offered, playable and forgotten together.
 */
package nl.qualero.guhs.feature.einde2.spd2finale;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.einde2.spverhaal.SpCommando;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaalDev;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;

// Ontwikkelaarscommando's voor het deel 2-einde: d2finale ::
//   scene <naam> · spel emmers | spel rit · vrij · klaar · wis.
final class E2SpD2FinaleCommando {

    // Scene, de structuur waar ze speelt, en de plek daar om naar te gaan.
    private static final Map<String, String[]> SCENES = new LinkedHashMap<>();
    static {
        // Index 0 is the structure and index 1 the place in it, in the order naar takes them.
        // LinkedHashMap keeps this insertion order in suggestions and in the failure message.
        SCENES.put("hasselguh", new String[]{"schelpenstad", "hasselguh_opstap"});
        SCENES.put("thuis", new String[]{"bikinibodem", "hasselguh_landing"});
        // Two scenes can share a place: guhfy_guhber and bedankt both start at podium_octo.
        SCENES.put("guhfy_guhber", new String[]{"bikinibodem", "podium_octo"});
        SCENES.put("bedankt", new String[]{"bikinibodem", "podium_octo"});
    }

    private E2SpD2FinaleCommando() {
    }

    /**
     * Outside dev mode nothing is registered, so the command does not exist at all.
     * StringArgumentType.word() takes one unquoted word with no spaces, which the underscore keys
     * fit.
     */
    static void register(RegisterCommandsEvent event) {
        if (!SpCommando.dev()) {
            return;
        }
        SpCommando.groep(event, Commands.literal("d2finale")
                // Speelt een losse scène af, los van de quest.
                .then(Commands.literal("scene").then(Commands.argument("naam", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(SCENES.keySet(), b))
                        .executes(c -> scene(c.getSource(), StringArgumentType.getString(c, "naam")))))
                .then(Commands.literal("spel")
                        .then(Commands.literal("emmers").executes(c -> emmers(c.getSource())))
                        .then(Commands.literal("rit").executes(c -> rit(c.getSource()))))
                .then(Commands.literal("vrij").executes(c -> vrij(c.getSource())))
                .then(Commands.literal("klaar").executes(c -> klaar(c.getSource())))
                .then(Commands.literal("wis").executes(c -> wis(c.getSource()))));
    }

    /**
     * Turns a key into a cutscene id, e.g. thuis becomes einde2_sp_d2_finale_thuis. The lookup can
     * give null, which scene checks. wis builds the same ids by hand, so both prefixes must stay
     * equal.
     */
    private static Cutscene van(String naam) {
        return Cutscene.van("einde2_sp_d2_finale_" + naam);
    }

    private static void gezien(ServerPlayer p, Cutscene s) {
        E2SpD2Finale.gezien(p, s);
    }

    /**
     * Returns false when E2SpD2Finale.blok has no position, and callers report that as the
     * structure not being known yet. With an empty relative set the coordinates are absolute: the
     * player lands at the block centre (x+0.5, z+0.5) and 0.05 above its y, keeps their yaw, and
     * gets pitch 0. Fall distance is cleared after the jump.
     */
    private static boolean naar(ServerPlayer p, String structuur, String plek) {
        BlockPos b = E2SpD2Finale.blok(p, structuur, plek);
        if (b == null) {
            return false;
        }
        p.teleportTo(p.level(), b.getX() + 0.5, b.getY() + 0.05, b.getZ() + 0.5,
                Set.of(), p.getYRot(), 0f, true);
        p.resetFallDistance();
        return true;
    }

    /**
     * A name passes only if it is both in SCENES and a registered cutscene. For an unknown name
     * the failure lists the valid keys.
     */
    private static int scene(CommandSourceStack src, String naam) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        String[] waar = SCENES.get(naam);
        Cutscene s = van(naam);
        if (waar == null || s == null) {
            src.sendFailure(Component.literal("d2finale: no scene " + naam + " (" + SCENES.keySet() + ")"));
            return 0;
        }
        if (!naar(p, waar[0], waar[1])) {
            src.sendFailure(Component.literal("d2finale: " + waar[0] + " is not known yet (go to the Guheinde first)"));
            return 0;
        }
        // Vergeet dat de scène al gezien is.
        Cutscenes.vergeet(p, s.id());
        // ok decides both the message and the command result, 1 on success and 0 otherwise.
        boolean ok = E2SpD2Finale.speel(p, s, waar[0], waar[1], null);
        // duur is in ticks, and integer division by 20 gives whole seconds, e.g. 730 ticks reports
        // 36 s.
        src.sendSuccess(() -> Component.literal("d2finale: scene " + naam
                + (ok ? " plays (" + s.duur() / 20 + " s without clicks)" : " could not start")), false);
        return ok ? 1 : 0;
    }

    // Het emmerspel opstarten bij de Bellenkom, stap 10.
    private static int emmers(CommandSourceStack src) throws CommandSyntaxException {
        // The step, the entity cleanup and the seen mark on thuis all happen before the teleport.
        // They stay in effect even when the teleport fails and the command reports failure.
        ServerPlayer p = src.getPlayerOrException();
        SpVerhaalDev.zetTot(p, "sponsguh_kroon", 10);
        D2fStoet.ruimOp(p);
        gezien(p, D2fScenes.THUIS);
        if (!naar(p, "bikinibodem", "hasselguh_landing")) {
            src.sendFailure(Component.literal("d2finale: Bikinibodem is not known yet"));
            return 0;
        }
        D2fEmmers.start(p);
        src.sendSuccess(() -> Component.literal("d2finale: step 10, the bucket game is on"
                + " (6 guhs between the stadspoort and the Bellenkom)"), false);
        return 1;
    }

    // De rit opnieuw starten: vóór de Hasselguh, stap 9.
    private static int rit(CommandSourceStack src) throws CommandSyntaxException {
        // This mirrors emmers but uses step 9, the hasselguh scene and the opstap place. The
        // result of D2fRit.vertrek sets the return value.
        ServerPlayer p = src.getPlayerOrException();
        SpVerhaalDev.zetTot(p, "sponsguh_kroon", 9);
        D2fStoet.ruimOp(p);
        gezien(p, D2fScenes.HASSELGUH);
        if (!naar(p, "schelpenstad", "hasselguh_opstap")) {
            src.sendFailure(Component.literal("d2finale: Schelpenstad is not known yet"));
            return 0;
        }
        boolean ok = D2fRit.vertrek(p);
        src.sendSuccess(() -> Component.literal("d2finale: step 9, the ride "
                + (ok ? "started" : "could not start")), false);
        return ok ? 1 : 0;
    }

    // Alle zes vrij, en naar de Bellenkom.
    private static int vrij(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        // Only exactly step 10 is accepted, and any other step fails without changing anything.
        if (SpVerhaal.KROON_LIJN.stap(p) != 10) {
            src.sendFailure(Component.literal("d2finale: you are not at step 10 (use spel emmers)"));
            return 0;
        }
        int n = 0;
        // Tries indices 0 to 5. bevrijd is true only for a guh not yet free, so n counts only
        // newly freed ones, e.g. 0 on a second run.
        for (int i = 0; i < 6; i++) {
            n += D2fEmmers.bevrijd(p, i) ? 1 : 0;
        }
        // The lambda below needs an effectively final copy of n.
        int m = n;
        src.sendSuccess(() -> Component.literal("d2finale: " + m + " freed; walk into the Bellenkom"), false);
        return 1;
    }

    // Het einde: stap 11, alle beloningen.
    private static int klaar(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        // The step is forced to 11 only when it differs, so a player already at 11 keeps their
        // state before klaar gives the rewards.
        if (SpVerhaal.KROON_LIJN.stap(p) != 11) {
            SpVerhaalDev.zetTot(p, "sponsguh_kroon", 11);
        }
        E2SpD2Finale.klaar(p);
        src.sendSuccess(() -> Component.literal("d2finale: part 2 done, rewards given"), false);
        return 1;
    }

    /**
     * Removes the entities and forgets every scene in SCENES, but leaves the quest step unchanged.
     */
    private static int wis(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        D2fStoet.ruimOp(p);
        for (String naam : SCENES.keySet()) {
            Cutscenes.vergeet(p, "einde2_sp_d2_finale_" + naam);
        }
        src.sendSuccess(() -> Component.literal("d2finale: scenes forgotten, entities gone"), false);
        return 1;
    }
}
