/*
 * Builds a gamemaster-only Brigadier command tree named opslag and registers it under the shared
 * Vadsrijk root. Each branch is a test or admin tool for the backpack, the bank, the material bag,
 * the storage prices and the HUD. Most branches read or write per-player storage state through
 * Knapzak, Bank, Opslag and Materiaaltas, then report the result with zeg. The hud sub-builder
 * must be filled before it is attached to the root builder, and registration with the dispatcher
 * comes last, after every branch is attached. Each handler returns 1 on success and 0 when opening
 * a screen or finding a target fails.
 */
package nl.qualero.guhs.feature.vadsrijk.opslag;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.klassen.KlasseBalans;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;

/**
 * Testcommando's onder {@code opslag}: knapzak, bank, materiaaltas, prijzen
 * en HUD-proeven.
 */
public final class OpslagCommando {
    /**
     * Only static members, so the class is never instantiated.
     */
    private OpslagCommando() {}

    /**
     * Expects to be called with the command-registration event. It attaches every branch to the
     * builder k and registers that builder only at the very end.
     */
    static void register(RegisterCommandsEvent event) {
        // The requires check covers the root node, so every sub-command below needs gamemaster
        // permission.
        LiteralArgumentBuilder<CommandSourceStack> k = Commands.literal("opslag")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        // Knapzak: openen, gekochte tabs zetten, bronnen ontgrendelen,
        // proefstapels en reset.
        k.then(Commands.literal("knapzak")
                .executes(c -> Knapzak.open(speler(c)) ? 1 : 0)
                .then(Commands.literal("gekocht")
                        .then(Commands.argument("n", IntegerArgumentType.integer(0, 6))
                                .executes(c -> {
                                    // speler throws when the source is not a player, so every
                                    // branch that calls it fails when run from the console.
                                    ServerPlayer p = speler(c);
                                    OpslagData.Zak z = Knapzak.zak(p);
                                    // Writes the purchased count directly with no price check. The
                                    // argument range keeps it between 0 and 6.
                                    z.gekochtN = IntegerArgumentType.getInteger(c, "n");
                                    // Keeps the boolean flag consistent with the count: 0 clears
                                    // it, and any value from 1 to 6 sets it. For example, n = 2
                                    // gives gekochtN 2 and gekocht true.
                                    z.gekocht = z.gekochtN > 0;
                                    zeg(c, "knapzak: " + z.gekochtAantal() + " gekocht, "
                                            + Knapzak.tabs(p) + " tabs");
                                    // The status line above reads the count and the tab total back
                                    // through Knapzak, so it shows their values after the change,
                                    // not the raw argument.
                                    return 1;
                                })))
                .then(Commands.argument("tab", IntegerArgumentType.integer(1, 7))
                        .executes(c -> Knapzak.open(speler(c), IntegerArgumentType.getInteger(c, "tab") - 1)
                                ? 1 : 0))
                .then(Commands.literal("ontgrendel")
                        .then(Commands.argument("bron", StringArgumentType.word()).executes(c -> {
                            // The tab argument is 1-based for the user and is converted to the
                            // 0-based index that Knapzak.open takes, so tab 1 opens index 0.
                            ServerPlayer p = speler(c);
                            // ontgrendel returns false when the source was already counted. The
                            // tab total is reported either way, with a note added for that case.
                            boolean nieuw = Knapzak.ontgrendel(p, StringArgumentType.getString(c, "bron"));
                            zeg(c, "knapzak: " + Knapzak.tabs(p) + " tabs"
                                    + (nieuw ? "" : " (die bron telde al)"));
                            return 1;
                        })))
                .then(Commands.literal("proef").executes(c -> {
                    // Vult lege vakken van tab 1 met proefstapels van verschillende grootte.
                    ServerPlayer p = speler(c);
                    // Works on the first tab, index 0, of the player's current backpack.
                    Vak v = Knapzak.zak(p).tab(0);
                    ItemStack[] proef = {
                            new ItemStack(Items.COOKIE, 640),
                            new ItemStack(Items.BREAD, 418),
                            new ItemStack(Items.ENDER_PEARL, 160),
                            new ItemStack(Items.APPLE, 100),
                            new ItemStack(Items.GOLDEN_CARROT, 64),
                            new ItemStack(Items.HONEY_BOTTLE, 111),
                            new ItemStack(Items.IRON_SWORD),
                            new ItemStack(Items.CAKE),
                    };
                    // n counts the stacks actually placed and indexes the next test stack to use.
                    int n = 0;
                    // Stops when either the tab or the test list runs out. With only three empty
                    // slots, n ends at 3 and only cookie, bread and ender pearl go in.
                    for (int i = 0; i < v.getContainerSize() && n < proef.length; i++) {
                        // Filled slots are skipped and never overwritten, so running this twice
                        // adds nothing once the free slots are used.
                        if (v.getItem(i).isEmpty()) v.setItem(i, proef[n++]);
                    }
                    zeg(c, "knapzak: " + n + " proefstapels in vak 1");
                    return 1;
                }))
                .then(Commands.literal("reset").executes(c -> {
                    ServerPlayer p = speler(c);
                    OpslagData.Zak z = Knapzak.zak(p);
                    // Clears the purchased flag, the count and the unlock sources together. The
                    // tab total after the reset then depends only on what Knapzak.tabs derives
                    // from the cleared state, and the contents are left alone.
                    z.gekocht = false;
                    z.gekochtN = 0;
                    z.bronnen.clear();
                    zeg(c, "knapzak-ontgrendelingen gewist (spullen blijven); nu "
                            + Knapzak.tabs(p) + " tabs");
                    return 1;
                })));

        // Vipgrap: `vipgrap` wist de vlag en toont de grap meteen; `reset` wist
        // alleen de vlag; `stand` meldt of de grap al gezien is.
        k.then(Commands.literal("vipgrap")
                .executes(c -> {
                    // The order matters. The flag is wiped first so that meteen shows the joke
                    // afresh, and then the backpack is opened.
                    ServerPlayer p = speler(c);
                    VipGrap.reset(p);
                    VipGrap.meteen(p);
                    // Knapzak.open returns false outside the Vadsrijk, and only then does the user
                    // get the hint on where to click.
                    if (!Knapzak.open(p))
                        zeg(c, "vipgrap: vlag gewist; de knapzak opent alleen in het Vadsrijk. "
                                + "Klik daar op een koopbaar '+'-vak.");
                    return 1;
                })
                .then(Commands.literal("reset").executes(c -> {
                    // Clears only the seen flag, without triggering the joke.
                    VipGrap.reset(speler(c));
                    zeg(c, "vipgrap: vlag gewist. Klik op een koopbaar '+'-vak "
                            + "(knapzak of bank) om de grap weer te zien.");
                    return 1;
                }))
                .then(Commands.literal("stand").executes(c -> {
                    zeg(c, "vipgrap al gezien: " + (VipGrap.gezien(speler(c)) ? "ja" : "nee"));
                    return 1;
                })));

        // Prijzen van knapzak- en banktabs; uitbreidingen vanaf max_koopbaar
        // staan als "Binnenkort!". `prijzen <sleutel> <waarde>` past een balanswaarde aan.
        k.then(Commands.literal("prijzen").executes(c -> {
            ServerPlayer p = speler(c);
            // Tabs from index max onwards are listed as "Binnenkort!". With max = 3, expansions 1
            // to 3 show "te koop" and 4 and 5 show "Binnenkort!".
            int max = OpslagBalans.maxKoopbaar();
            zeg(c, "[opslag] max_koopbaar=" + max + " | knapzak "
                    + (long) OpslagBalans.get("knapzak_basis") + " x " + OpslagBalans.get("knapzak_factor") + "^n"
                    + " | bank " + (long) OpslagBalans.get("bank_basis") + " x " + OpslagBalans.get("bank_factor") + "^n");
            // Always lists five expansions, indices 0 to 4, whatever max_koopbaar is.
            for (int n = 0; n < 5; n++) {
                String st = n < max ? "te koop" : "Binnenkort!";
                zeg(c, "  uitbreiding " + (n + 1)
                        + ": knapzak " + Spelers.munten(OpslagBalans.knapzakPrijs(n))
                        + ", bank " + Spelers.munten(OpslagBalans.bankPrijs(n)) + "  (" + st + ")");
            }
            // The binnenkortVanaf results are 0-based and get +1 for display. The price is shown
            // only when koopbaar is true, otherwise "nee".
            zeg(c, "jij: knapzak " + Knapzak.tabs(p) + " tabs, " + Knapzak.zak(p).gekochtAantal()
                    + " gekocht, nu kopen: "
                    + (Knapzak.koopbaar(p) ? Spelers.munten(Knapzak.prijs(p)) : "nee")
                    + ", Binnenkort vanaf vak " + (Knapzak.binnenkortVanaf(p) + 1)
                    + " | bank " + Bank.tabs(p) + " tabs, " + Opslag.data(p).bankGekocht
                    + " gekocht, nu kopen: "
                    + (Bank.koopbaar(p) ? Spelers.munten(Bank.prijs(p)) : "nee")
                    + ", Binnenkort vanaf vak " + (Bank.binnenkortVanaf(p) + 1));
            return 1;
        }).then(Commands.argument("sleutel", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(OpslagBalans.SLEUTELS, b))
                .then(Commands.argument("waarde", DoubleArgumentType.doubleArg(0.0, 1.0E12))
                        .executes(c -> {
                            // Zet de waarde via KlasseBalans in guhs-vadsrijk-balans.toml.
                            String sl = StringArgumentType.getString(c, "sleutel");
                            // Brigadier has already limited the value to the range 0 to 1.0E12, so
                            // negative values never reach KlasseBalans.
                            double v = DoubleArgumentType.getDouble(c, "waarde");
                            // A null result means success; any other value is an error text that
                            // is sent to the user as a failure, and the handler returns 0.
                            String nee = KlasseBalans.zet("opslag", sl, v, true);
                            if (nee != null) { c.getSource().sendFailure(Component.literal(nee)); return 0; }
                            // Reads the value back through OpslagBalans rather than echoing the
                            // argument, so the message shows what the balance now reports.
                            zeg(c, "[opslag] " + sl + " = " + OpslagBalans.get(sl)
                                    + " (in guhs-vadsrijk-balans.toml gezet). Open het scherm opnieuw.");
                            return 1;
                        }))));

        // Opent het materiaaltas-menu.
        k.then(Commands.literal("tas").executes(c -> MateriaalMenu.open(speler(c)) ? 1 : 0));

        // Bank openen; `bank tabs <n>` zet het aantal gekochte banktabs.
        k.then(Commands.literal("bank").executes(c -> Bank.open(speler(c)) ? 1 : 0)
                .then(Commands.literal("tabs")
                        .then(Commands.argument("gekocht", IntegerArgumentType.integer(0, 4))
                                .executes(c -> {
                                    ServerPlayer p = speler(c);
                                    // Sets the bank purchase count directly, from 0 to 4,
                                    // bypassing any payment.
                                    Opslag.data(p).bankGekocht = IntegerArgumentType.getInteger(c, "gekocht");
                                    zeg(c, "bank: " + Bank.tabs(p) + " tabs");
                                    return 1;
                                }))));

        // `stand`: overzicht van knapzak, bank en materiaaltas van de speler.
        k.then(Commands.literal("stand").executes(c -> {
            ServerPlayer p = speler(c);
            OpslagData d = Opslag.data(p);
            OpslagData.Zak z = Knapzak.zak(p);

            // KARAKTER is applied to the player and its result is included in the status line.
            StringBuilder sb = new StringBuilder("knapzak (karakter " + Opslag.KARAKTER.apply(p) + "): ")
                    .append(Knapzak.tabs(p)).append(" tabs open, gevuld");
            // Each tab's fill count is printed against a fixed 54, one "gevuld/54" entry per tab
            // in the list.
            for (Vak v : z.tabs) sb.append(' ').append(v.gevuld()).append('/').append(54);
            sb.append(" | bank: ").append(Bank.tabs(p)).append(" tabs, gevuld");
            for (Vak v : d.bank) sb.append(' ').append(v.gevuld()).append('/').append(54);

            // Material amounts are summed as a long, so large totals across many kinds do not
            // overflow an int.
            long tot = d.materialen.stream().mapToLong(m -> m.aantal).sum();
            sb.append(" | tas: ").append(d.materialen.size()).append(" soorten, ")
                    .append(tot).append(" stuks, auto ").append(d.autoUit ? "UIT" : "aan");
            // The unreadable-items part is added only when the map is non-empty. It reports the
            // total size of all stored lists, for example two lists of 3 and 4 give 7.
            if (!d.onleesbaar.isEmpty())
                sb.append(" | onleesbaar bewaard: ").append(d.onleesbaar.values().stream()
                        .mapToInt(List::size).sum());
            zeg(c, sb.toString());
            return 1;
        }));

        // Stopt n Verbetersteentjes rechtstreeks in de materiaaltas.
        k.then(Commands.literal("materiaal")
                .then(Commands.argument("n", IntegerArgumentType.integer(1, 100000)).executes(c -> {
                    // Puts the stones straight into the stored bag data. The reply then reports
                    // the bag's full count of that item, which includes any stones already there.
                    ServerPlayer p = speler(c);
                    Materiaaltas.stop(Opslag.data(p),
                            new ItemStack(EcoSpul.VERBETERSTEENTJE.get(), IntegerArgumentType.getInteger(c, "n")));
                    zeg(c, "tas: " + Materiaaltas.tel(p, EcoSpul.VERBETERSTEENTJE.get()) + " Verbetersteentjes");
                    return 1;
                })));

        // Strooit zes teststapels in een kring van 3 blokken rond de speler.
        k.then(Commands.literal("strooi").executes(c -> {
            ServerPlayer p = speler(c);
            // Every stack is spawned in the player's current level.
            ServerLevel sl = p.level();

            // Both crystal stacks use the first key returned by SOORTEN's key set and differ only
            // in the second argument, 0 versus 1.
            ItemStack[] l = {
                    new ItemStack(EcoSpul.VERBETERSTEENTJE.get(), 5),
                    new ItemStack(EcoSpul.PLUISDRAAD.get(), 3),
                    new ItemStack(EcoSpul.HERROLKNABBEL.get(), 2),
                    Kristallen.stack(Kristallen.SOORTEN.keySet().iterator().next(), 0, 4),
                    Kristallen.stack(Kristallen.SOORTEN.keySet().iterator().next(), 1, 1),
                    new ItemStack(Items.BREAD, 2),
            };
            // The stacks are spaced evenly on a circle. With six stacks, h steps by 60 degrees: i
            // = 0 lands at x+3, z, and i = 1 lands at about x+1.5, z+2.6.
            for (int i = 0; i < l.length; i++) {
                // Divides by l.length, so adding or removing a stack keeps the spacing even. The
                // fixed "6" in the reply would then no longer match.
                double h = i * Math.PI * 2 / l.length;
                ItemEntity e = new ItemEntity(sl,
                        p.getX() + Math.cos(h) * 3, p.getY() + 0.5, p.getZ() + Math.sin(h) * 3, l[i]);
                // A 20-tick delay (one second) before the items can be picked up.
                e.setPickUpDelay(20);
                sl.addFreshEntity(e);
            }
            zeg(c, "6 stapels rond je gestrooid (5 materialen + brood: brood gaat in je inventaris)");
            return 1;
        }));

        // HUD-tests: `buff` geeft één status, `alles` geeft alle niet-schadelijke statussen.
        LiteralArgumentBuilder<CommandSourceStack> hud = Commands.literal("hud");

        hud.then(Commands.literal("buff")
                .then(Commands.argument("status", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                Arrays.stream(Status.values())
                                        .map(s -> s.name().toLowerCase(Locale.ROOT)), b))
                        .then(Commands.argument("sec", IntegerArgumentType.integer(1, 600))
                                .executes(c -> {
                                    // valueOf throws IllegalArgumentException for a word that
                                    // matches no constant. The suggestions only propose names and
                                    // do not restrict what is typed.
                                    ServerPlayer p = speler(c);
                                    Status s = Status.valueOf(
                                            StringArgumentType.getString(c, "status").toUpperCase(Locale.ROOT));
                                    // Seconds are turned into ticks at 20 per tick-second, so 30
                                    // becomes 600. KNUFFELSCHILD gets 50.0 as the fourth argument,
                                    // and every other status gets 1.0E-4.
                                    Statussen.geef(p, s, IntegerArgumentType.getInteger(c, "sec") * 20,
                                            s == Status.KNUFFELSCHILD ? 50.0 : 1.0E-4, null);
                                    return 1;
                                }))));

        // Gives each status from Status.values() except VERDOOFD, BRANDEND and GESPOREN.
        hud.then(Commands.literal("alles").executes(c -> {
            ServerPlayer p = speler(c);
            // t counts only the statuses actually given, so skipped ones don't stretch the
            // durations.
            int t = 0;
            for (Status s : Status.values()) {
                if (s == Status.VERDOOFD || s == Status.BRANDEND || s == Status.GESPOREN) continue;
                // The durations step by 100 ticks: the first status gets 200 (10 s), the second
                // 300 (15 s), the third 400, and so on.
                Statussen.geef(p, s, 200 + (t++) * 100,
                        s == Status.KNUFFELSCHILD ? 50.0 : 1.0E-4, null);
            }
            zeg(c, "alle niet-schadelijke statussen gezet (10-60 s)");
            return 1;
        }));

        // Zet het dichtstbijzijnde Vadsrijk-wezen als doelwit en laat het branden.
        hud.then(Commands.literal("doel").executes(c -> {
            // The handler returns 0 and changes nothing when no living Vadsrijk mob is in range.
            ServerPlayer p = speler(c);
            LivingEntity m = dichtsteMob(p);
            if (m == null) { zeg(c, "geen Vadsrijk-wezen binnen 32 blokken"); return 0; }
            HudBron.zetDoel(p, m);
            Statussen.geef(m, Status.BRANDEND, 100, 1.0E-4, null); // 100 ticks = 5 s
            zeg(c, "doelwit: " + m.getName().getString());
            return 1;
        }));

        // Gietbalk testen: `giet` op jezelf, `baasgiet` op het dichtstbijzijnde
        // wezen (of op jezelf als er geen is).
        hud.then(Commands.literal("giet")
                .executes(c -> giet(c, 3))
                .then(Commands.argument("sec", IntegerArgumentType.integer(1, 60))
                        .executes(c -> giet(c, IntegerArgumentType.getInteger(c, "sec")))));
        // Falls back to the player when no mob is in range, so the boss bar can be tested
        // anywhere.
        hud.then(Commands.literal("baasgiet")
                .executes(c -> baasGiet(c, 3))
                .then(Commands.argument("sec", IntegerArgumentType.integer(1, 60))
                        .executes(c -> baasGiet(c, IntegerArgumentType.getInteger(c, "sec")))));
        // Attached after all hud children are added, because Brigadier builds the child node when
        // then() is called and later additions would be lost.
        k.then(hud);

        // Hangt onder de gemeenschappelijke Vadsrijk-wortel.
        event.getDispatcher().register(VadsrijkCommando.wortel(k));
    }

    /**
     * The default is 3 seconds, or 60 ticks. Seconds are converted to ticks at 20 per second
     * before being passed to Gietbalk.
     */
    private static int giet(CommandContext<CommandSourceStack> c, int sec) throws CommandSyntaxException {
        Gietbalk.speler(speler(c), "vadsrijk.opslag.giet.test", sec * 20, 0x8CC4FF);
        return 1;
    }

    /**
     * Same tick conversion as giet, but it targets the nearest mob and passes true and 64.0 to
     * Gietbalk.baas.
     */
    private static int baasGiet(CommandContext<CommandSourceStack> c, int sec) throws CommandSyntaxException {
        ServerPlayer p = speler(c);
        LivingEntity m = dichtsteMob(p);
        Gietbalk.baas(m != null ? m : p, "vadsrijk.opslag.giet.baastest", sec * 20, 0xFF6A6A, true, 64.0);
        return 1;
    }

    /** Dichtstbijzijnde levende Vadsrijk-wezen binnen 32 blokken, of null. */
    private static LivingEntity dichtsteMob(ServerPlayer p) {
        // The search box is the player's block inflated by 32 on every axis, so it is a cube
        // rather than a sphere. The closest mob is picked by squared distance, which sorts the
        // same as true distance and needs no square root.
        return p.level().getEntitiesOfClass(VadsrijkMob.class,
                        new AABB(p.blockPosition()).inflate(32), m -> m.isAlive())
                .stream().min(Comparator.comparingDouble(m -> m.distanceToSqr(p))).orElse(null);
    }

    /**
     * getPlayerOrException throws CommandSyntaxException for a non-player source, and Brigadier
     * reports that as a command error.
     */
    private static ServerPlayer speler(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return c.getSource().getPlayerOrException();
    }

    /**
     * Passing false to sendSuccess keeps the reply from being broadcast to other operators.
     */
    private static void zeg(CommandContext<CommandSourceStack> c, String s) {
        c.getSource().sendSuccess(() -> Component.literal(s), false);
    }
}
