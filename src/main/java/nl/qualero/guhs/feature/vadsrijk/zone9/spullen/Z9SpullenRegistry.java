/*
 * Wires up the zone-9 items: it registers decorative blocks, head items and rewards, adds two
 * quest actions, and schedules a server tick handler that updates clothing each second and checks
 * rewards every ten seconds. Login and logout events go to Z9Kleren. A gamemaster command under
 * the Vadsrijk root grants, wears, borrows and re-checks items. Payloads are registered separately
 * through payloads.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spullen;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.world.TikWacht;

/** Registreert de zone-9-spullen: sierblokken, kleren, beloningen, quest-acties, tik, login/logout en het beheercommando. */
public final class Z9SpullenRegistry {
    private Z9SpullenRegistry() {}

    public static void register(IEventBus modBus) {
        Z9Sier.register(modBus);
        Z9Kleren.registreerHoofd();
        Z9Beloningen.registreer();

        // Quest scripts call these actions by key: "z9_leen" goes to the clothing code and
        // "z9_sier" to the reward code, each with the player and the script argument.
        QuestMotor.ACTIES.put("z9_leen", (speler, arg) -> Z9Kleren.actie(speler, arg));
        QuestMotor.ACTIES.put("z9_sier", (speler, arg) -> Z9Beloningen.actie(speler, arg));

        // elke seconde: kleren bijwerken
        TikWacht.post("Z9Spullen", e -> {
            // Runs only on ticks whose count leaves remainder 11 after dividing by 20, so once
            // every 20 ticks, e.g. ticks 11, 31, 51.
            if (e.getServer().getTickCount() % 20 != 11) return;
            Z9Kleren.seconde(e.getServer());
            ServerLevel sl = Vadsrijk.level(e.getServer());
            // Because 200 is a multiple of 20, every tick passing this test also passed the one
            // above: tick 211 runs both, and tick 231 runs only the clothing update. Players busy
            // in a scene are skipped until a later round.
            if (sl != null && e.getServer().getTickCount() % 200 == 11) { // ~1×/10s: beloningen nakijken
                for (ServerPlayer p : sl.players()) if (!RijkScenes.bezig(p)) Z9Beloningen.check(p);
            }
        });

        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) Z9Kleren.login(p);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> Z9Kleren.uitgelogd(e.getEntity().getUUID()));

        NeoForge.EVENT_BUS.addListener(Z9SpullenRegistry::commando);
    }

    public static void payloads(PayloadRegistrar registrar) {
        Z9KlerenPayloads.register(registrar);
    }

    private static void commando(RegisterCommandsEvent event) {
        // Every subcommand is limited to gamemaster permission, and getPlayerOrException makes
        // each one fail when it is not run by a player.
        var k = Commands.literal("z9spullen").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        k.then(Commands.literal("alles").executes(c -> { Z9Beloningen.alles(c.getSource().getPlayerOrException());
            return zeg(c.getSource(), "Alle zone-9-kleren staan in je Kledingkast (O)."); }));
        k.then(Commands.literal("sier").executes(c -> { var p = c.getSource().getPlayerOrException();
            Z9Sier.ids().forEach(id -> p.getInventory().add(Z9Sier.stapel(id, 16)));
            return zeg(c.getSource(), "Alle zone-9-sierblokken (16 van elk)."); }));
        k.then(Commands.literal("draag")
            .then(Commands.argument("id", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.suggest(Z9Kleren.STUKKEN.keySet(), b))
            .executes(c -> { var p = c.getSource().getPlayerOrException();
                var s = Z9Kleren.STUKKEN.get(StringArgumentType.getString(c, "id"));
                // Back-slot pieces are refused here; as the reply says, they can only be shown by
                // borrowing.
                if (s == null || s.plek() == Z9Kleren.Plek.RUG) return zeg(c.getSource(), "dat stuk is er niet (vleugels: leen)");
                Z9Kleren.ontgrendel(p, s.id(), false);
                // Toggle: if the slot already holds this piece it is cleared to an empty string;
                // otherwise this piece replaces whatever was chosen there.
                boolean aan = !Z9Kleren.keuze(p, s.plek()).equals(s.id()); // wisselt aan/uit
                Z9Kleren.kies(p, s.plek().id(), aan ? s.id() : "");
                return zeg(c.getSource(), s.id() + (aan ? " aan" : " uit")); })));
        k.then(Commands.literal("leen")
            .then(Commands.argument("id", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.suggest(
                Stream.concat(Z9Kleren.STUKKEN.keySet().stream(), Z9Kleren.HOOFD.keySet().stream()), b))
            .then(Commands.argument("seconden", IntegerArgumentType.integer(1, 3600))
            .executes(c -> { var p = c.getSource().getPlayerOrException();
                // Ids from both the worn pieces and the head items are offered, the argument type
                // limits the duration to 1 to 3600 seconds, and a false result is reported as an
                // unknown piece.
                boolean ok = Z9Kleren.leen(p, StringArgumentType.getString(c, "id"), IntegerArgumentType.getInteger(c, "seconden"));
                return zeg(c.getSource(), ok ? "geleend" : "dat stuk is er niet"); }))));
        k.then(Commands.literal("beloon").executes(c -> { Z9Beloningen.check(c.getSource().getPlayerOrException());
            return zeg(c.getSource(), "nagekeken"); }));
        event.getDispatcher().register(VadsrijkCommando.wortel(k));
    }
    /**
     * Replies only to the source, without broadcasting to other operators, and returns 1 as the
     * command's success count.
     */
    private static int zeg(CommandSourceStack s, String t) { s.sendSuccess(() -> Component.literal(t), false); return 1; }
}
