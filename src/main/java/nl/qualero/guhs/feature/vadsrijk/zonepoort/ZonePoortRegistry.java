/*
 * Wires the zone gate into the mod at startup. register points the mist's open-state supplier at
 * the server config and registers that config file. It also hooks a per-tick call, a logout
 * cleanup and command listeners. The commands let game masters read or set how many of zones 1-9
 * are open, make ops and creative players follow the normal rules, finish zone 1 for testing, and
 * show or empty a player's xp bank. Each command that changes progress or open zones passes the
 * affected players to Spelers.sync.
 */
package nl.qualero.guhs.feature.vadsrijk.zonepoort;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import nl.qualero.guhs.feature.vadsrijk.indeling.GrauweNevel;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.world.TikWacht;

/** Bedrading van de zone-poort: config, tik, opruimen bij uitloggen en commando's. */
public final class ZonePoortRegistry {
    private ZonePoortRegistry() {}

    /**
     * Must run once during mod setup; every listener here goes on NeoForge.EVENT_BUS or through
     * TikWacht.
     */
    public static void register(IEventBus modBus) {
        // de nevel leest de open-stand uit de config
        GrauweNevel.OPEN = ZonePoortConfig::open;

        // The config file is registered only when a mod container with id guhs exists; otherwise
        // ifPresent does nothing and no file is registered.
        ModList.get().getModContainerById("guhs")
                .ifPresent(c -> c.registerConfig(ModConfig.Type.SERVER, ZonePoortConfig.SPEC,
                        "guhs-vadsrijk-zones.toml"));

        // TikWacht.post hands ZonePoort.tik the server taken from each event it delivers.
        TikWacht.post("ZonePoortRegistry:31", e -> ZonePoort.tik(e.getServer()));
        // On logout the leaving player's UUID goes to ZonePoort.vergeet.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> ZonePoort.vergeet(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener(ZonePoortRegistry::commando);
        // LootOpruimen adds its own commands during the same registration event.
        NeoForge.EVENT_BUS.addListener(LootOpruimen::commando);
    }

    /**
     * Builds two trees, zones and bank, both limited to game-master permission level and each
     * wrapped by VadsrijkCommando.wortel before it is registered.
     */
    private static void commando(RegisterCommandsEvent event) {
        // /guhs vadsrijk zones open <1-9>: zet de zones open t/m dat nummer (schrijft de config);
        // zonder getal: toon de stand.
        var z = Commands.literal("zones")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> status(c.getSource()));
        z.then(Commands.literal("open").then(Commands.argument("n", IntegerArgumentType.integer(1, 9))
                .executes(c -> {
                    // Brigadier already rejects values outside 1..9, so n is always in that range
                    // here.
                    int n = IntegerArgumentType.getInteger(c, "n");
                    // The order is: write the config, then Voltooiing.ververs, then sync every
                    // online player.
                    ZonePoortConfig.zet(n);
                    Voltooiing.ververs();
                    // bereik draait live om: iedereen meteen verversen
                    for (var p : c.getSource().getServer().getPlayerList().getPlayers()) Spelers.sync(p);
                    // For n = 4 the message reads zones 1-4 open; zone 5-9 binnenkort plus the
                    // save note. For n = 9 it ends in (alles open) without the save note. Passing
                    // true also broadcasts the message to other admins.
                    c.getSource().sendSuccess(() -> Component.literal("Het Vadsrijk: zones 1-" + n + " open"
                            + (n >= 9 ? " (alles open)." : "; zone " + (n + 1)
                            + "-9 binnenkort. Opgeslagen in guhs-vadsrijk-zones.toml.")), true);
                    // The command result is the opened count.
                    return n;
                })));
        // testgeval: ook ops/creative moeten door de echte regels heen
        z.then(Commands.literal("alsspeler")
                .then(Commands.literal("aan").executes(c -> alsSpeler(c.getSource(), true)))
                .then(Commands.literal("uit").executes(c -> alsSpeler(c.getSource(), false))));
        // dev-foefje: voltooi alle zone-1-hoofdquests, zet de zone-1-vlag en minstens level 20
        z.then(Commands.literal("zone1klaar").executes(c -> {
            // getPlayerOrException makes the command fail when it is not run by a player, for
            // example from the console.
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Only main quests that ZoneBoeken places in zone 1 and that the player has not
            // finished are completed, so voltooi is never called twice for the same quest.
            for (Quest q : Quests.alle().values())
                if (q.hoofd() && ZoneBoeken.zoneVan(q.id()) == 1 && !Questlog.klaar(p, q.id()))
                    Questlog.voltooi(p, q);
            Questlog.zetVlag(p, "zone1_klaar", true);
            // The level is only raised: a level-25 player stays at 25, and a level-5 player goes
            // to 20.
            if (Spelers.level(p) < 20) Spelers.zetLevel(p, 20);
            // Syncs once, after all quest, flag and level changes.
            Spelers.sync(p);
            c.getSource().sendSuccess(() -> Component.literal(
                    "Zone-1-hoofdverhaal klaar (dev), level 20. Ga naar de luchtschipper op De Haven."), false);
            return 1;
        }));
        event.getDispatcher().register(VadsrijkCommando.wortel(z));
        // /guhs vadsrijk bank <speler> [leeg]: toon (en leeg) de xp-bank
        var b = Commands.literal("bank")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // The leeg literal hangs under the player argument, so both forms read the player from the
        // same speler argument.
        b.then(Commands.argument("speler", EntityArgument.player())
                .executes(c -> bank(c.getSource(), EntityArgument.getPlayer(c, "speler"), false))
                .then(Commands.literal("leeg")
                        .executes(c -> bank(c.getSource(), EntityArgument.getPlayer(c, "speler"), true))));
        event.getDispatcher().register(VadsrijkCommando.wortel(b));
    }

    /**
     * Lists each xp-bank entry whose key is g or starts with k_, zeroes each one when leeg is set,
     * and returns how many keys matched; other keys are neither shown nor touched.
     */
    private static int bank(CommandSourceStack s, ServerPlayer p, boolean leeg) {
        var data = Spelers.data(p);
        var t = ZonePoort.bank(data);
        var sb = new StringBuilder();
        int n = 0;
        // Walks a copy of the keys, so putLong calls inside the loop never write to the set being
        // iterated.
        for (String k : List.copyOf(t.keySet())) {
            if (k.equals("g") || k.startsWith("k_")) {
                // The separator goes in only after the first entry: keys g=120 and k_2=40 give
                // "g=120, k_2=40". A missing value reads as 0.
                sb.append(sb.isEmpty() ? "" : ", ").append(k).append('=').append(t.getLongOr(k, 0L));
                if (leeg) t.putLong(k, 0L);
                n++;
            }
        }
        // sb was filled before any zeroing, so inhoud still holds the old values.
        String inhoud = sb.isEmpty() ? "leeg" : sb.toString();
        if (leeg) {
            // gelogd zodat de oude inhoud later terug te vinden is
            Spelers.sync(p);
            LogUtils.getLogger().info("[Vadsrijk] xp bank emptied for {}: {}", p.getGameProfile().name(), inhoud);
        }
        // The ceiling is read after any emptying. The message goes to other admins only when the
        // bank was emptied.
        s.sendSuccess(() -> Component.literal("Xp-bank van " + p.getGameProfile().name()
                + (leeg ? " leeggemaakt (was: " : ": ") + inhoud + (leeg ? ")." : "")
                + " Level-plafond nu " + ZonePoort.plafond(p) + "."), leeg);
        // Returns 0 when no key matched.
        return n;
    }

    /**
     * TEST_STRENG is a static flag, so it switches the rules for every player at once, not just
     * the caller.
     */
    private static int alsSpeler(CommandSourceStack s, boolean aan) {
        ZonePoort.TEST_STRENG = aan;
        s.sendSuccess(() -> Component.literal(aan
                ? "Zone-poort: iedereen telt nu als gewone speler (ook ops/creative). Uit: /guhs vadsrijk zones alsspeler uit"
                : "Zone-poort: ops en creative mogen weer overal in."), false);
        return 1;
    }

    /**
     * For n = 3 the text says zones 1-3 are open and zones 4-9 are coming soon. It also quotes the
     * book percentage from ZonePoortConfig.boek.
     */
    private static int status(CommandSourceStack s) {
        int n = ZonePoort.open();
        s.sendSuccess(() -> Component.literal("Het Vadsrijk: zones 1-" + n + " open"
                + (n >= 9 ? " (alles)." : ", zone " + (n + 1) + "-9 binnenkort.")
                + " Per speler: naar zone N+1 na het hoofdverhaal + " + ZonePoortConfig.boek()
                + "% Verkenningsboek van zone N; level-plafond = top van de hoogste betreden zone + 2. "
                + "Ops/creative mogen overal in. Wijzig met /guhs vadsrijk zones open <1-9>."), false);
        // Returns the open count as the command result.
        return n;
    }

}
