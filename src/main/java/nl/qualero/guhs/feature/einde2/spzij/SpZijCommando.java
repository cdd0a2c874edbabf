/*
 * Registers development subcommands under the zij literal of SpCommando's group, and only when
 * SpCommando.dev() holds. ga and its karate shortcut call zetTot to force the story prerequisites
 * and reset the chosen line. They then ask startPlek where to teleport the player and schedule a
 * step hint. scene replays one of the side-line cutscenes at a marker anchor, stand prints the
 * progress of every line, and wis forgets all side-line state. zetTot and wis both clear the
 * per-player memory of Boomkoepel, Guhlander and Helden.
 */
package nl.qualero.guhs.feature.einde2.spzij;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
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
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.einde2.spverhaal.SpCommando;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaalDev;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;

/**
 * De ontwikkelopdrachten voor de zijlijnen van sp_zij; alleen geregistreerd in dev-modus.
 */
final class SpZijCommando {
    private SpZijCommando() {}

    /**
     * Used for suggestions and in the failure text. Each entry must also have a case in scene's
     * anchor switch, or it fails there.
     */
    static final List<String> SCENES = List.of("sandy", "sandy_raket", "guhlander", "hakker", "helden");

    static void register(RegisterCommandsEvent event) {
        if (!SpCommando.dev()) {
            return;
        }
        // Brigadier limits stap to 0..4. spel karate is the same as ga with sandy_boomkoepel and
        // step 1.
        SpCommando.groep(event, Commands.literal("zij")
                .then(Commands.literal("ga").then(Commands.argument("lijn", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(SpZijLijnen.ALLE, b))
                        .then(Commands.argument("stap", IntegerArgumentType.integer(0, 4))
                                .executes(c -> ga(c.getSource(),
                                        StringArgumentType.getString(c, "lijn"),
                                        IntegerArgumentType.getInteger(c, "stap"))))))
                .then(Commands.literal("spel")
                        .then(Commands.literal("karate").executes(c -> ga(c.getSource(), "sandy_boomkoepel", 1))))
                .then(Commands.literal("scene")
                        .then(Commands.argument("naam", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(SCENES, b))
                                .executes(c -> scene(c.getSource(), StringArgumentType.getString(c, "naam")))))
                .then(Commands.literal("stand").executes(c -> stand(c.getSource())))
                .then(Commands.literal("wis").executes(c -> {
                    // getPlayerOrException throws when the source is not a player, so console use
                    // fails before anything is wiped.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    wis(p);
                    c.getSource().sendSuccess(() -> Component.literal("sp_zij: the three side lines forgotten"), false);
                    return 1;
                })));
    }

    /** Vergeet de zijlijnen en alles wat erbij bewaard wordt voor deze speler. */
    static void wis(ServerPlayer p) {
        // Unlike zetTot, this also wipes every line and discards the player's own entities through
        // SpZijEigen.
        for (Verhaallijn l : SpZijLijnen.lijnen()) {
            l.wis(p);
        }
        Boomkoepel.vergeet(p.getUUID());
        Guhlander.vergeet(p.getUUID());
        Helden.vergeet(p.getUUID());
        SpZijEigen.vergeet(p);
    }

    /** Zet de speler op stap `stap` van een zijlijn, met het sponsguhverhaal ver genoeg. */
    static void zetTot(ServerPlayer p, String lijn, int stap) {
        // The condition mirrors SpZij.open. When the recipe is neither ready nor past step 3, it
        // is set to step 4 so the side lines count as open.
        SpVerhaalDev.guhvatarKlaar(p);
        if (!SpVerhaal.receptKlaar(p) && SpVerhaal.stap(p, "sponsguh_recept") <= 3) {
            SpVerhaalDev.zetTot(p, "sponsguh_recept", 4);
        }
        // ga checks the name against ALLE before it gets here.
        Verhaallijn l = SpZijLijnen.lijn(lijn);
        // The line is wiped and begun again, so any step starts from a clean state. Stap 0 leaves
        // it just begun.
        l.wis(p);
        // Only the chosen line is wiped, but Boomkoepel, Guhlander and Helden memory is cleared
        // whichever line is chosen.
        Boomkoepel.vergeet(p.getUUID());
        Guhlander.vergeet(p.getUUID());
        Helden.vergeet(p.getUUID());
        l.begin(p);
        if (stap > 0) {
            l.zet(p, stap);
        }
    }

    private static int ga(CommandSourceStack src, String lijn, int stap) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        // An unknown name fails before any player state changes.
        if (!SpZijLijnen.ALLE.contains(lijn)) {
            src.sendFailure(Component.literal("unknown side line " + lijn + " (" + SpZijLijnen.ALLE + ")"));
            return 0;
        }
        // State is changed before the position is looked up. If Bikinibodem is unknown, the player
        // is still set to the step but not moved.
        zetTot(p, lijn, stap);
        ServerLevel g = SpZij.guheinde(src.getServer());
        Vec3 naar = g == null ? null : startPlek(g, lijn, stap);
        if (naar == null) {
            src.sendFailure(Component.literal("sp_zij: Bikinibodem is not found yet (try /guhs einde2 waar bikinibodem)"));
            return 0;
        }
        // Absolute coordinates with no relative flags, lifted by 0.1 above the feet position. The
        // yaw is kept and the pitch is levelled to 0.
        p.teleportTo(g, naar.x, naar.y + 0.1, naar.z, Set.of(), p.getYRot(), 0.0F, true);
        // Clears fall distance gathered before the teleport, so landing does not hurt.
        p.resetFallDistance();
        // The hint for this line is scheduled through StapHint.later with a delay of 20.
        StapHint.later(p, 20, s -> StapHint.toon(s, lijn));
        src.sendSuccess(() -> Component.literal("sp_zij: " + lijn + " at step " + stap), false);
        return 1;
    }

    /**
     * De startplek voor een stap van een zijlijn, of null als Bikinibodem nog niet bekend is.
     */
    static Vec3 startPlek(ServerLevel g, String lijn, int stap) {
        // For sandy_boomkoepel, step 2 uses raket_onderdeel_1 and steps 0, 3 and 4 use
        // koepel_sluis. For vliegende_guhlander, step 2 uses zij_lantaarn_1 and every other step
        // uses guhlander_trap. For any other line, step 1 uses riem, step 3 uses mobiel_start, and
        // the rest get null.
        String marker = switch (lijn) {
            case "sandy_boomkoepel" -> stap == 1 ? null
                    : stap == 2 ? "raket_onderdeel_1" : "koepel_sluis";
            case "vliegende_guhlander" -> stap == 2 ? "zij_lantaarn_1" : "guhlander_trap";
            default -> stap == 1 ? "riem" : stap == 3 ? "mobiel_start" : null;
        };
        // Sandy's step 1 ignores markers and stands 1.5 blocks along +z from the middle of the
        // karate_mat zone.
        if (lijn.equals("sandy_boomkoepel") && stap == 1) {
            Vec3 m = Boomkoepel.zoneMidden(g, "karate_mat");
            return m == null ? null : m.add(0, 0, 1.5);
        }
        if (marker == null) {
            // A step with no marker falls back to an offset of (-3.5, 0, 1) from the zeemeerman
            // feet.
            Vec3 z = SpZij.voeten(g, "zeemeerman");
            return z == null ? null : z.add(-3.5, 0, 1.0);
        }
        Vec3 v = SpZij.voeten(g, marker);
        // guhlander_trap is offset by +3 along z and every other marker by +1.5 along x. For
        // example, feet at (10.5, 64, -2.5) become (12, 64, -2.5).
        return v == null ? null : marker.equals("guhlander_trap") ? v.add(0, 0, 3.0) : v.add(1.5, 0, 0);
    }

    /**
     * Speelt een sp_zij-scène bij haar anker in Bikinibodem.
     */
    private static int scene(CommandSourceStack src, String naam) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        ServerLevel g = SpZij.guheinde(src.getServer());
        Cutscene s = Cutscene.van("einde2_sp_zij_" + naam);
        // Maps each scene name to the marker it plays at. Any name outside SCENES gives a null
        // anchor.
        String anker = switch (naam) {
            case "sandy" -> "sandy";
            case "sandy_raket" -> "raket";
            case "guhlander" -> "guhlander_trap";
            case "hakker" -> "guhlander_dek";
            case "helden" -> "zeemeerman";
            default -> null;
        };
        // Null when the guheinde level is missing, the name has no anchor, or Plekken does not
        // know BB yet. All three cases give the same failure.
        BlockPos a = g == null || anker == null ? null : SpZij.plek(g, anker);
        if (s == null || a == null) {
            src.sendFailure(Component.literal("sp_zij: no scene " + naam + " " + SCENES
                    + ", or Bikinibodem not found yet"));
            return 0;
        }
        if (naam.equals("guhlander") || naam.equals("hakker")) {
            // deze scènes spelen bij het schip, dus dat moet er voor deze speler liggen
            Guhlander.SCHIP_VOOR.add(p.getUUID());
            Guhlander.plaats(g);
        }
        // Runs before speel for this player and scene id.
        Cutscenes.vergeet(p, s.id());
        // Plays at the anchor without rotation. When speel returns false, the command says NOT
        // played and returns 0.
        boolean ok = Cutscenes.speel(p, s, a, Rotation.NONE, null);
        src.sendSuccess(() -> Component.literal("sp_zij: scene " + s.id()
                + (ok ? "" : " NOT played (watching something?)")), false);
        return ok ? 1 : 0;
    }

    private static int stand(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        StringBuilder sb = new StringBuilder("sp_zij: open=" + SpZij.open(p)
                + " ship=" + Guhlander.staat
                + " shipForYou=" + Guhlander.SCHIP_VOOR.contains(p.getUUID()));
        for (Verhaallijn l : SpZijLijnen.lijnen()) {
            sb.append("\n ").append(l.id()).append(": stap ").append(l.stap(p)).append("/").append(l.stappen())
                    .append(" (").append(l.sleutel(p)).append(")")
                    .append(l.begonnen(p) ? " begun" : "")
                    .append(l.klaar(p) ? " DONE" : "");
        }
        // The karate count is shown out of a fixed 10, and parts and lanterns out of a fixed 3.
        // These totals are literals here, not read from the lines.
        sb.append("\n karate ").append(SpZijLijnen.SANDY_LIJN.teller(p, "karate")).append("/")
                .append(10).append(", parts ").append(Boomkoepel.gevonden(p)).append("/3")
                .append(", lanterns ").append(Guhlander.gevonden(p)).append("/3");
        // Built into a local first, because the success lambda needs an effectively final value.
        String uit = sb.toString();
        src.sendSuccess(() -> Component.literal(uit), false);
        return 1;
    }
}
