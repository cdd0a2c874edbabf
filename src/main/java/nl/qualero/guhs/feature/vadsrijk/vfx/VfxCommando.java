/*
 * Adds a "vfx" branch to the command tree returned by VadsrijkCommando.wortel and registers it
 * when NeoForge fires RegisterCommandsEvent. The niveau subcommand is open to every player, while
 * every other subcommand goes through dev() and needs gamemaster permission. Most dev subcommands
 * look up the nearest living boss with dichtste and pass it to BaasVfx, BaasAnims or Vfx. The
 * spawn subcommand replays the fixed command strings in SPAWN as the caller, and demo draws shapes
 * and effects around the player. Replies go through zeg, which returns 1 as the success count.
 */
package nl.qualero.guhs.feature.vadsrijk.vfx;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;

/** Demo- en showroom-commando's voor de bouwdoos-VFX, op
 * `/guhs vadsrijk vfx …` (onder de wortel van [VadsrijkCommando]).
 *
 * - `niveau <vol|zacht|uit>`: jouw eigen decal/deeltje-dichtheid (telegraphs blijven altijd zichtbaar).
 * - `demo <vorm>`: tekent vormen en effecten rond/voor jou.
 * - `aanval <id>`: speelt een bouwdoos-aanval af op de dichtstbijzijnde baas.
 * - Alle dev-commando's vereisen permissieniveau 2 (gamemaster); alleen `niveau` is voor iedereen. */
final class VfxCommando {

    /**
     * Only used for tab suggestions; demo() accepts any word and, for an unlisted one, draws
     * nothing but still replies.
     */
    static final List<String> DEMOS = List.of("cirkel", "kegel", "lijn", "donut", "veilig",
            "kruis", "deeltjes", "golf", "straal", "flits", "spoor", "zuil", "cast", "pose", "alles");

    /** Snelle spawn-shortcuts (`vfx spawn`): per baas de commando's die hem klaarzetten. */
    static final Map<String, List<String>> SPAWN = Map.ofEntries(
            Map.entry("klodderreus", List.of("summon guhs:vr_klodderreus ~ ~ ~6")),
            Map.entry("koning_klodder", List.of(
                    "guhs vadsrijk baas reset bazen:koning_klodder", "guhs vadsrijk bazen tp koning")),
            Map.entry("opperzwam", List.of(
                    "guhs vadsrijk baas reset bazen:opperzwam", "guhs vadsrijk bazen tp opperzwam")),
            Map.entry("galmwolf", List.of(
                    "guhs vadsrijk baas reset z2bazen:galmwolf", "guhs vadsrijk z2bazen tp galmwolf")),
            Map.entry("spiegelzucht", List.of(
                    "guhs vadsrijk baas reset z2bazen:spiegelzucht", "guhs vadsrijk z2bazen tp spiegelzucht")),
            Map.entry("boormeester", List.of("guhs vadsrijk z2bazen boor ontgrendel", "guhs vadsrijk z2bazen tp boor")),
            Map.entry("kruinroofvogel", List.of("guhs vadsrijk z3bazen spawn kruinroofvogel")),
            Map.entry("taleggio", List.of("guhs vadsrijk z3bazen spawn taleggio")),
            Map.entry("brokkel", List.of("guhs vadsrijk z3bazen spawn brokkel")),
            Map.entry("roquefort", List.of("guhs vadsrijk z3bazen spawn roquefort")),
            Map.entry("piepvel", List.of("guhs vadsrijk z3bazen spawn piepvel")),
            Map.entry("wortelwurger", List.of("guhs vadsrijk z3bazen spawn wortelwurger")),
            Map.entry("nestwachter", List.of("guhs vadsrijk z3bazen spawn nestwachter")),
            Map.entry("bleu", List.of("guhs vadsrijk z3bazen spawn bleu")),
            Map.entry("vahoegnir", List.of(
                    "guhs vadsrijk z3bazen vahoegnir reset", "guhs vadsrijk z3bazen spawn vahoegnir")));

    private VfxCommando() {}

    /**
     * The requires predicate hides the node from sources below level 2, so those sources can
     * neither complete nor run it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /**
     * Every branch is attached to v with then() before the single register call at the end.
     */
    static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> v = Commands.literal("vfx");

        // `niveau <vol|zacht|uit>`: persoonlijke voorkeur voor decals/deeltjes.
        v.then(Commands.literal("niveau").then(Commands.argument("niveau", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("vol", "zacht", "uit"), b))
                .executes(c -> {
                    // StringArgumentType.word() accepts any token and the suggestions are only
                    // hints, so validation happens here, after lowercasing makes "VOL" equal to
                    // "vol".
                    var n = StringArgumentType.getString(c, "niveau").toLowerCase(java.util.Locale.ROOT);
                    if (!List.of("vol", "zacht", "uit").contains(n)) {
                        return zeg(c, "Kies vol, zacht of uit.");
                    }
                    // The level is passed upper-cased, so "zacht" becomes "ZACHT".
                    // getPlayerOrException throws a command error when the source is not a player.
                    Vfx.niveau(c.getSource().getPlayerOrException(), n.toUpperCase(java.util.Locale.ROOT));
                    return zeg(c, "VFX-niveau: " + n + " (alleen voor jou; telegraphs blijven altijd zichtbaar).");
                })));

        v.then(dev("demo").then(Commands.argument("wat", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(DEMOS, b))
                .executes(c -> demo(c, StringArgumentType.getString(c, "wat")))));

        // Speelt een bouwdoos-aanval op de dichtstbijzijnde baas (telegraph, schade, onderbreken).
        v.then(dev("aanval").then(Commands.argument("id", StringArgumentType.word())
                .suggests((c, b) -> {
                    // The list is rebuilt on each suggestion request by flattening the attack ids
                    // of every boss profile.
                    List<String> ids = new ArrayList<>();
                    BaasProfielen.alle().values().forEach(l -> l.forEach(a -> ids.add(a.id())));
                    return SharedSuggestionProvider.suggest(ids, b);
                })
                .executes(c -> {
                    // The boss check comes before the attack check, so with no boss nearby the
                    // boss message is shown even if the id is also unknown.
                    VadsrijkBaas baas = dichtste(c.getSource().getPlayerOrException());
                    Aanval a = BaasProfielen.aanval(StringArgumentType.getString(c, "id"));
                    if (baas == null) {
                        return zeg(c, "Geen baas binnen 64 blokken. Eerst: /guhs vadsrijk vfx spawn <baas>");
                    }
                    if (a == null) {
                        return zeg(c, "Onbekende aanval. Lijst: /guhs vadsrijk vfx aanvallen");
                    }
                    // The returned duration is in ticks; dividing by 20.0 gives seconds, so 50
                    // ticks prints "2.5 s".
                    int duur = BaasVfx.start(baas, (net.minecraft.server.level.ServerLevel) baas.level(), a);
                    // onderbreek is a fraction shown as a percentage: 0.15 becomes
                    // Math.round(15.0) = 15%.
                    return zeg(c, a.id() + " gestart op " + BaasVfx.sleutel(baas) + " (" + (duur / 20.0) + " s)"
                            + (a.onderbreekbaar() ? ". Onderbreekbaar: doe "
                            + Math.round(a.onderbreek * 100.0) + "% van zijn max Vads schade tijdens de cast (of verdoof hem)." : "."));
                })));

        // Lijst van alle bouwdoos-aanvallen per baas.
        v.then(dev("aanvallen").executes(c -> {
            StringBuilder s = new StringBuilder("Bouwdoos-aanvallen per baas:");
            // Each boss gets its own line. An attack with minFase 2 is tagged "(fase 2+)", an
            // attack with minFase 1 gets no tag, and interruptible attacks get "[onderbreek]".
            BaasProfielen.alle().forEach((baas, l) -> {
                s.append("\n").append(baas).append(": ");
                for (Aanval a : l) {
                    s.append(a.id()).append(a.minFase() > 1 ? " (fase " + a.minFase() + "+)" : "")
                            .append(a.onderbreekbaar() ? " [onderbreek]" : "").append("  ");
                }
            });
            return zeg(c, s.toString());
        }));

        // Speelt een animatie met bijbehorende pose op de dichtstbijzijnde baas.
        v.then(dev("anim").then(Commands.argument("naam", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(BaasAnims.STANDAARD, b))
                .executes(c -> {
                    VadsrijkBaas baas = dichtste(c.getSource().getPlayerOrException());
                    if (baas == null) {
                        return zeg(c, "Geen baas binnen 64 blokken.");
                    }
                    String naam = StringArgumentType.getString(c, "naam");
                    BaasAnims.speel(baas, naam);
                    // The pose name is the animation name with every "vfx_" removed, so
                    // "vfx_windup" plays the "windup" pose.
                    Vfx.pose((net.minecraft.server.level.ServerLevel) baas.level(), baas, naam.replace("vfx_", ""), 30);
                    return zeg(c, "Animatie " + naam + " op " + BaasVfx.sleutel(baas));
                })));

        // Laat de woede-fase (soft enrage) op de dichtstbijzijnde baas meteen ingaan.
        v.then(dev("woede").executes(c -> {
            VadsrijkBaas baas = dichtste(c.getSource().getPlayerOrException());
            if (baas == null) {
                return zeg(c, "Geen baas binnen 64 blokken.");
            }
            BaasVfx.Staat s = BaasVfx.staat(baas);
            // Backdates the fight start to one tick past the enrage delay. With game time 1000 and
            // woedeNa 600, gevechtStart becomes 399, so the elapsed time reads 601.
            s.gevechtStart = baas.level().getGameTime() - BaasVfx.woedeNa(baas) - 1;
            return zeg(c, "Woede (soft enrage) komt binnen 1 s: aanvallen 2x zo vaak, rode rook.");
        }));

        // Stopt de bouwdoos-VFX op de dichtstbijzijnde baas.
        v.then(dev("stop").executes(c -> {
            VadsrijkBaas baas = dichtste(c.getSource().getPlayerOrException());
            // With no boss in range nothing is stopped, but the reply still says "Gestopt."
            if (baas != null) {
                BaasVfx.stop(baas, (net.minecraft.server.level.ServerLevel) baas.level());
            }
            return zeg(c, "Gestopt.");
        }));

        // Voert de spawn-commando's van de gekozen baas uit met de bron van de aanroeper.
        v.then(dev("spawn").then(Commands.argument("baas", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(SPAWN.keySet(), b))
                .executes(c -> {
                    // The lookup is an exact, case-sensitive key match, so "Bleu" is reported as
                    // unknown.
                    List<String> cmds = SPAWN.get(StringArgumentType.getString(c, "baas"));
                    if (cmds == null) {
                        return zeg(c, "Onbekende baas. Kies: " + String.join(", ", SPAWN.keySet()));
                    }
                    // The commands run in list order with the caller's own source, so they use its
                    // permission and position; "~ ~ ~6" summons six blocks along +Z from the
                    // caller.
                    for (String cmd : cmds) {
                        c.getSource().getServer().getCommands()
                                .performPrefixedCommand(c.getSource(), cmd);
                    }
                    // Returns 1 whatever the replayed commands did; their own feedback is the only
                    // report.
                    return 1;
                })));

        // wortel wraps v so it hangs under the shared vadsrijk root.
        event.getDispatcher().register(VadsrijkCommando.wortel(v));
    }

    /** Dichtstbijzijnde niet-geplofte baas binnen 64 blokken van de speler, of null. */
    @Nullable
    static VadsrijkBaas dichtste(net.minecraft.server.level.ServerPlayer p) {
        VadsrijkBaas best = null;
        double d = Double.MAX_VALUE;
        // The search box is the player's block inflated by 64 on each axis, a 129-block cube. A
        // boss at offset (60, 0, 60) is therefore found, although its straight-line distance is
        // about 85.
        for (VadsrijkBaas b : p.level().getEntitiesOfClass(VadsrijkBaas.class,
                new net.minecraft.world.phys.AABB(p.blockPosition()).inflate(64), b1 -> !b1.geplofd())) {
            // Squared distances keep the same order as real distances without taking square roots.
            double x = b.distanceToSqr(p);
            // The strict comparison keeps the first boss found when two are equally far away.
            if (x < d) {
                d = x;
                best = b;
            }
        }
        return best;
    }

    private static int zeg(CommandContext<CommandSourceStack> c, String s) {
        // false means the message goes only to the caller and is not echoed to other operators.
        c.getSource().sendSuccess(() -> Component.literal(s), false);
        return 1;
    }

    /** Tekent demo-vormen en -effecten rond de speler. */
    private static int demo(CommandContext<CommandSourceStack> c, String wat)
            throws CommandSyntaxException {
        var p = c.getSource().getPlayerOrException();
        var sl = p.level();
        // The 0.01 nudge lets a Y just below a whole block round up, so 63.995 floors to 64 rather
        // than 63.
        Vec3 voet = new Vec3(p.getX(), Math.floor(p.getY() + 0.01), p.getZ());
        // Yaw 0 faces +Z, so adding 90 degrees makes cos give X and sin give Z: yaw 0 gives (0, 1)
        // and yaw 90 gives (-1, 0).
        double kijk = Math.toRadians(p.getYRot() + 90.0F); // kijkrichting in radialen op het XZ-vlak
        // voor is the point six blocks straight ahead at foot height; several shapes and effects
        // are anchored there.
        Vec3 voor = voet.add(Math.cos(kijk) * 6, 0, Math.sin(kijk) * 6);
        boolean alles = wat.equals("alles");

        // All decals drawn in one call share this group id.
        int g = Vfx.nieuweGroep();
        if (alles || wat.equals("cirkel")) Vfx.decal(sl, Vorm.cirkel(3), voor, 0, 60, 0xFF2A2A, g);
        // The cone is anchored at the feet, reaches 10 blocks and spans 70 degrees in total,
        // centred on the view direction.
        if (alles || wat.equals("kegel")) Vfx.decal(sl, Vorm.kegel(10, 70), voet, kijk, 60, 0xFF2A2A, g);
        // The line is rotated 0.8 radians, about 46 degrees, away from the view direction.
        if (alles || wat.equals("lijn")) Vfx.decal(sl, Vorm.lijn(14, 3), voet, kijk + 0.8, 60, 0xA040FF, g);
        if (alles || wat.equals("donut")) Vfx.decal(sl, Vorm.donut(4, 9), voet, 0, 70, 0xFF2A2A, g);
        if (alles || wat.equals("veilig")) Vfx.decal(sl, Vorm.veilig(3), voor, 0, 80, 0xFF5FC8, g);
        if (alles || wat.equals("kruis")) Vfx.decal(sl, Vorm.kruis(10, 2.5), voor, kijk, 60, 0xFFD62A, g);

        if (alles || wat.equals("deeltjes")) {
            int i = 0;
            for (Deeltje d : Deeltje.values()) {
                // Particle kinds are spread evenly on a 4-block ring 1.5 above the feet. With 8
                // kinds, each step is 2π/8, or 45 degrees.
                double a = 2 * Math.PI * i++ / Deeltje.values().length;
                Vfx.deeltjes(sl, d, voet.add(Math.cos(a) * 4, 1.5, Math.sin(a) * 4),
                        14, d == Deeltje.CONFETTI ? 0xFFFFFF : 0xFF8AD0, 0.4, 0.12);
            }
        }
        if (alles || wat.equals("golf")) Vfx.golf(sl, voet, 8, 0xFF8AD0, 16);
        if (alles || wat.equals("straal"))
            Vfx.straal(sl, voet.add(0, 1, 0), voor.add(0, 1, 0).add(Math.cos(kijk) * 6, 0, Math.sin(kijk) * 6),
                    1.2, 0xFFE0A0, 30);
        if (alles || wat.equals("flits")) Vfx.flits(sl, voor.add(0, 1, 0), 3, 0xFFFFFF);
        if (alles || wat.equals("spoor")) Vfx.spoor(sl, p, 0xFF8AD0, 100, 0.6);
        if (alles || wat.equals("zuil")) Vfx.zuil(sl, voor, 12, 0xFFE0A0, 60);
        // cast and pose need a boss within range; without one they are skipped silently, even
        // under "alles".
        if ((alles || wat.equals("cast")) && dichtste(p) != null) {
            Vfx.cast(dichtste(p), "vadsrijk.vfx.aanval.demo", 80, true);
        }
        if ((alles || wat.equals("pose")) && dichtste(p) != null) {
            Vfx.pose(sl, dichtste(p), "windup", 40);
        }
        // The suffix is added only for the exact words cast and pose, not for "alles".
        return zeg(c, "Demo: " + wat + (wat.equals("cast") || wat.equals("pose") ? " (op de dichtstbijzijnde baas)" : ""));
    }
}
