/*
 * Hands out mount drops from bosses and runs, with a miss counter per player and per source that
 * guarantees the drop in the end. Sources are stored in BRONNEN, each with three predicates: may
 * the player roll yet, does the player already own it, and how to grant it. Display data for the
 * same id lives in DOELEN. rol is the single point that rolls, counts misses in the player's extra
 * tag and grants the mount. register adds the built-in sources and a boss-defeat hook; schermData
 * feeds the mount screen, and commando adds game-master subcommands under "loot".
 */
package nl.qualero.guhs.feature.vadsrijk.vint;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.bazenboek.Bazenboek;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.GoudenVeren;

/**
 * Vaste **rijdier-drops** uit bazen en runs, met pech-bescherming: per speler
 * per kill/clear een kans van {@link #KANS}, zeker na {@value #PITY} keer mis.
 * De pech-teller loopt per bron en wordt in de spelersdata bewaard.
 *
 * <p>Bronnen registreren zich met {@link #bron}; wat het menu over een bron
 * toont, komt uit {@link #doel}.</p>
 */
public final class RijdierBuit {
    /**
     * A 10% chance per roll; the texts show it as Math.round(KANS * 100) = 10.
     */
    public static final double KANS = 0.1;
    /**
     * A miss only counts while pech < PITY. After 15 misses the counter is 15, so the 16th roll
     * always hits. The "kansen" text and the "pech" argument range write 15 directly rather than
     * reading this constant.
     */
    public static final int PITY = 15;
    /**
     * The key of the player's extra compound that holds the miss counters, one int per source id.
     */
    static final String DATA = "vint_buit";

    /**
     * baasType is compared with the registry key string of a defeated mob's entity type. null
     * means the kill hook never rolls for it, so only explicit rol calls do.
     */
    public record Bron(String id, String naam, @Nullable String baasType, Predicate<ServerPlayer> mag,
            Predicate<ServerPlayer> heeft, Consumer<ServerPlayer> geef) {}

    /**
     * Insertion order sets the order of the boss-kill rolls, the screen list and the "kansen"
     * output. Registering an id again replaces its entry but keeps its place.
     */
    public static final Map<String, Bron> BRONNEN = new LinkedHashMap<>();

    /**
     * per is a short word for the screen ("kill", "run", "clear"). waar is a translation key.
     * kleur and waarArg may be null.
     */
    public record Doel(RijdierSoort soort, @Nullable RijdierSoort.PluimKleur kleur, String per, String waar,
            @Nullable String waarArg) {}

    /**
     * Keyed by the same ids as BRONNEN. A source without an entry here never appears in
     * schermData.
     */
    public static final Map<String, Doel> DOELEN = new LinkedHashMap<>();
    /** Vaste uitkomst voor de volgende rol (alleen voor testen); wordt na gebruik gewist. */
    @Nullable
    static Double testRol;

    private RijdierBuit() {
    }

    /**
     * Overwrites any earlier source with the same id.
     */
    public static void bron(String id, String naam, @Nullable String baasType, Predicate<ServerPlayer> mag,
            Predicate<ServerPlayer> heeft, Consumer<ServerPlayer> geef) {
        BRONNEN.put(id, new Bron(id, naam, baasType, mag, heeft, geef));
    }

    public static void doel(String id, Doel d) {
        DOELEN.put(id, d);
    }

    /**
     * Safe to run before other sources are added, such as the zone 6 raid source in VInt. The kill
     * hook reads BRONNEN at kill time, not at registration.
     */
    static void register() {
        bron("opperzwam_zwamzwijntje", "Zwamzwijntje (Opperzwam, zone 1)", "guhs:vr_baas_opperzwam", p -> true,
                p -> Rijdieren.heeft(p, RijdierSoort.ZWAMZWIJNTJE), p -> Rijdieren.geef(p, RijdierSoort.ZWAMZWIJNTJE));
        bron("spiegelzucht_kristal", "Kristal-Pluimguh (Spiegelzucht, zone 2)", "guhs:vr_z2_baas_spiegelzucht",
                p -> Rijdieren.heeft(p, RijdierSoort.PLUIMGUH),
                p -> Rijdieren.heeftKleur(p, RijdierSoort.PluimKleur.KRISTAL),
                p -> Rijdieren.geefKleur(p, RijdierSoort.PluimKleur.KRISTAL));
        // No baasType, so this source is rolled only by code that calls rol directly.
        bron("vahoeg_goud", "Gouden Pluimguh (einde Vahoeg-run, zone 3)", null, p -> true, GoudenVeren::heeftGoud,
                GoudenVeren::geefGoudPubliek);
        doel("opperzwam_zwamzwijntje",
                new Doel(RijdierSoort.ZWAMZWIJNTJE, null, "kill", "vadsrijk.vint.pech.waar.opperzwam", null));
        doel("spiegelzucht_kristal",
                new Doel(RijdierSoort.PLUIMGUH, RijdierSoort.PluimKleur.KRISTAL, "kill",
                        "vadsrijk.vint.pech.waar.spiegelzucht", null));
        doel("vahoeg_goud",
                new Doel(RijdierSoort.PLUIMGUH, RijdierSoort.PluimKleur.GOUD, "run", "vadsrijk.vint.pech.waar.vahoeg",
                        null));
        // The built-in mount and plume appearances get a "drop:<source id>" API source.
        Aankleden.SOORT_BRON.put(RijdierSoort.ZWAMZWIJNTJE, Uiterlijk.Bron.api("drop:opperzwam_zwamzwijntje"));
        Aankleden.PLUIM_BRON.put(RijdierSoort.PluimKleur.KRISTAL, Uiterlijk.Bron.api("drop:spiegelzucht_kristal"));
        // bij een verslagen baas rolt elke helper voor de bronnen van dat baastype
        Haken.VERSLAGEN.add(v -> {
            // The key string is "namespace:path", the same form as the baasType values above, e.g.
            // "guhs:vr_baas_opperzwam".
            String type = BuiltInRegistries.ENTITY_TYPE.getKey(v.mob().getType()).toString();
            for (Bron b : BRONNEN.values()) {
                if (type.equals(b.baasType())) {
                    for (ServerPlayer p : v.helpers()) {
                        // Each helper rolls independently against their own counter. A boss with
                        // two matching sources gives each helper two rolls.
                        rol(p, b.id());
                    }
                }
            }
        });
        NeoForge.EVENT_BUS.addListener(RijdierBuit::commando);
    }

    private static CompoundTag data(ServerPlayer p) {
        return Spelers.data(p).extra(DATA);
    }

    public static int pech(ServerPlayer p, String id) {
        // A missing key reads as 0 misses.
        return data(p).getIntOr(id, 0);
    }

    /** Eén rol voor een bron; geeft het rijdier bij raak of na genoeg pech. */
    public static boolean rol(ServerPlayer p, String id) {
        // An unknown id, a mount already owned, or a player who may not roll yet returns false
        // with the counter unchanged.
        Bron b = BRONNEN.get(id);
        if (b != null && !b.heeft().test(p) && b.mag().test(p)) {
            int pech = pech(p, id);
            // testRol is cleared only inside this branch. If the player is skipped, the fixed
            // value waits for the next roll that does happen.
            double r = testRol != null ? testRol.doubleValue() : p.getRandom().nextDouble();
            testRol = null;
            // A miss needs both pech < 15 and r >= 0.1. Example: pech 3 and r 0.42 store 4 and
            // show a grey overlay saying 4.
            if (pech < PITY && !(r < KANS)) {
                data(p).putInt(id, pech + 1);
                p.sendOverlayMessage(misTekst(b.naam(), pech + 1).withStyle(ChatFormatting.GRAY));
                return false;
            }
            // The counter is reset before granting, so the key disappears once the source is done.
            data(p).remove(id);
            b.geef().accept(p);
            Bazenboek.mountGekregen(p, id);
            // pech + 1 is the number of attempts including this one. A hit straight after 15
            // misses reports 16.
            p.sendSystemMessage(Component.translatable("vadsrijk.vint.buit.raak", b.naam(), pech + 1)
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            // With a null player the sound also reaches the rolling player, not only those nearby.
            p.level()
                    .playSound(null, p.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS,
                            1.0F, 1.1F);
            return true;
        }
        return false;
    }

    static MutableComponent misTekst(String naam, int pech) {
        // nog is how many misses remain before the drop is certain. Example: pech 12 gives nog 3.
        // At 15, nog is 0 and the "zeker" text says the next roll is sure.
        int nog = Math.max(0, PITY - pech);
        return nog == 0
                ? Component.translatable("vadsrijk.vint.buit.mis.zeker", naam, Math.round(KANS * 100), pech, PITY)
                : Component.translatable("vadsrijk.vint.buit.mis", naam, Math.round(KANS * 100), pech, PITY, nog);
    }

    /** Pech-overzicht voor het rijdierscherm: alleen bronnen van deze soort die de speler nog mist. */
    public static void schermData(ServerPlayer p, RijdierSoort s, CompoundTag t) {
        ListTag l = new ListTag();
        for (Bron b : BRONNEN.values()) {
            Doel d = DOELEN.get(b.id());
            // Only sources of the asked mount kind that the player does not own yet. A source that
            // may not be rolled yet is still listed.
            if (d != null && d.soort() == s && !b.heeft().test(p)) {
                CompoundTag c = new CompoundTag();
                c.putString("bron", b.id());
                // A null colour or argument is written as an empty string, so the screen always
                // finds each key.
                c.putString("kleur", d.kleur() == null ? "" : d.kleur().id());
                c.putString("per", d.per());
                c.putString("waar", d.waar());
                c.putString("waarArg", d.waarArg() == null ? "" : d.waarArg());
                // Clamped to PITY, since the "pech" command can store a value under any key.
                c.putInt("pech", Math.min(PITY, pech(p, b.id())));
                c.putInt("pity", PITY);
                c.putInt("kans", (int) Math.round(KANS * 100));
                c.putBoolean("mag", b.mag().test(p));
                l.add(c);
            }
        }
        // "pech" is left out entirely when nothing is missing, rather than written as an empty
        // list.
        if (!l.isEmpty()) {
            t.put("pech", l);
        }
    }

    private static void commando(RegisterCommandsEvent e) {
        LiteralArgumentBuilder<CommandSourceStack> l = Commands.literal("loot")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        l.then(Commands.literal("kansen").executes(c -> {
            // getPlayer is null from the console, so only names and bind types are listed there.
            ServerPlayer p = c.getSource().getPlayer();
            StringBuilder s = new StringBuilder("Rijdier-drops: " + Math.round(KANS * 100)
                    + "% per speler per kill/clear, zeker na 15 keer mis (per karakter, per bron).");
            for (Bron b : BRONNEN.values()) {
                s.append("\n - ").append(b.naam())
                        .append(b.baasType() != null ? "  [" + b.baasType() + "]" : "  [via code]");
                if (p != null) {
                    s.append(b.heeft().test(p) ? "  \u2714 al van jou" : "  pech: " + pech(p, b.id()) + "/15");
                }
            }
            String t = s.toString();
            c.getSource().sendSuccess(() -> Component.literal(t), false);
            return 1;
        }));
        l.then(Commands.literal("pech")
                .then(Commands.argument("bron", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(BRONNEN.keySet(), b))
                        .then(Commands.argument("n", IntegerArgumentType.integer(0, 15)).executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // Any word is accepted as the source id, registered or not, and the
                            // counter is overwritten directly.
                            data(p).putInt(StringArgumentType.getString(c, "bron"), IntegerArgumentType.getInteger(c, "n"));
                            c.getSource().sendSuccess(() -> Component.literal("pech gezet"), false);
                            return 1;
                        }))));
        l.then(Commands.literal("rol")
                .then(Commands.argument("bron", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(BRONNEN.keySet(), b)).executes(c -> {
                            // false covers a miss, a mount already owned, a source not yet allowed
                            // and an unknown id alike, hence the combined message.
                            boolean ok = rol(c.getSource().getPlayerOrException(),
                                    StringArgumentType.getString(c, "bron"));
                            c.getSource()
                                    .sendSuccess(() -> Component.literal(ok ? "raak!" : "mis (of al van jou / mag nog niet)"), false);
                            return 1;
                        })));
        e.getDispatcher().register(VadsrijkCommando.wortel(l));
    }

}
