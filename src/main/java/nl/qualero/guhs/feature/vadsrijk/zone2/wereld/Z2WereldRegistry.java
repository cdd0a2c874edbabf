/*
 * Hooks Zone 2 into the shared world systems when register is called. It puts the zone's areas at
 * the front of Gebieden and adds its doors to WereldDeuren.EXTRA. It also checks every ten ticks
 * whether a player stands at a lookout, and sends main-hand right clicks on blocks to
 * Z2Reizen.klik and then Z2Gondel.klik. Operator-only z2wereld subcommands, built on the
 * VadsrijkCommando root, teleport to named spots, start flights and gondola rides, clear the
 * first-arrival flag and force a panorama.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wereld;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.wereld.Uitkijken;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldDeuren;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.world.TikWacht;

/**
 * Haak-in voor Zone 2: gebieden, deuren, uitkijken, de klikken op bellen en
 * gondel-knoppen, en de beheer-commando's onder {@code z2wereld}.
 */
public final class Z2WereldRegistry {

    private Z2WereldRegistry() {}

    public static boolean inZone2(double x, double z) {
        return VadsrijkZones.inZone2(x, z);
    }

    public static void register(IEventBus modBus) {
        // Achterstevoren vooraan zetten, zodat de volgorde van GEBIEDEN bewaard blijft.
        List<Gebieden.Gebied> g = Z2WereldPlekken.GEBIEDEN;
        // Walking backwards while prepending keeps GEBIEDEN order: for A, B, C, C goes to the
        // front first, then B before it, then A, giving A, B, C ahead of the existing areas.
        for (int i = g.size() - 1; i >= 0; i--) Gebieden.voegVooraan(g.get(i));

        WereldDeuren.EXTRA.addAll(Z2WereldPlekken.DEUREN);

        // Uitkijken: één keer per uitkijk, binnen zes blokken van de top.
        TikWacht.post("Z2WereldRegistry:62", e -> {
            ServerLevel sl = Vadsrijk.level(e.getServer());
            // The check runs only on ticks where game time is a multiple of 10, and stops when
            // there is no Vadsrijk level.
            if (sl == null || sl.getGameTime() % 10 != 0) return;
            for (ServerPlayer p : sl.players()) {
                // Players in a scene are skipped, so this trigger never starts a panorama while
                // another scene is playing.
                if (RijkScenes.bezig(p) || !inZone2(p.getX(), p.getZ())) continue;
                for (WereldPlekken.Uitkijk u : Z2WereldPlekken.UITKIJKEN) {
                    // 36 is a squared distance, so this means less than six blocks from the bottom
                    // centre of the lookout's top block.
                    if (p.position().distanceToSqr(Vec3.atBottomCenterOf(u.top())) < 36) {
                        SpelerData d = Spelers.data(p);
                        // The add call both records the lookout under vr_w_uitkijk_ plus its id
                        // and gates the panorama, which plays only when add reports the entry as
                        // new.
                        if (d.gezien.add("vr_w_uitkijk_" + u.id())) Uitkijken.panorama(p, u);
                    }
                }
            }
        });

        // Bellen en de gondel-knoppen.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, (PlayerInteractEvent.RightClickBlock e) -> {
            if (!(e.getEntity() instanceof ServerPlayer p) || !Vadsrijk.in(p)) return;
            // The block click event fires once per hand, so only the main hand is handled to avoid
            // acting on one click twice.
            if (e.getHand() != InteractionHand.MAIN_HAND) return;
            // Because of the short-circuit, the gondola buttons are checked only when the click
            // was not at a bell. Cancelling with SUCCESS stops the block's normal use.
            if (Z2Reizen.klik(p, e.getPos()) || Z2Gondel.klik(p, e.getPos())) {
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.SUCCESS);
            }
        });

        NeoForge.EVENT_BUS.addListener(Z2WereldRegistry::commandos);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // Every subcommand built here needs gamemaster permission.
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    private static void commandos(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> w = Commands.literal("z2wereld");

        // string() accepts a quoted id, unlike the word() argument used for lookouts.
        w.then(dev("plek").then(Commands.argument("id", StringArgumentType.string())
            .suggests((c, b) -> {
                Z2WereldPlekken.ALLE.keySet().forEach(b::suggest);
                return b.buildFuture();
            })
            .executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                BlockPos b = Z2WereldPlekken.plek(StringArgumentType.getString(c, "id"));
                ServerLevel sl = Vadsrijk.level(p.level().getServer());
                // Fails with 0 when the id is not a known place or the Vadsrijk level cannot be
                // found.
                if (b == null || sl == null) {
                    c.getSource().sendFailure(Component.literal("Onbekende plek (zie POI_Z2.md)"));
                    return 0;
                }
                // A player outside Vadsrijk is first moved inside, then teleported to the block's
                // bottom centre with the same yaw and level pitch.
                if (!Vadsrijk.in(p)) VadsrijkCommando.naarBinnen(p, false);
                p.teleport(new TeleportTransition(sl, Vec3.atBottomCenterOf(b), Vec3.ZERO, p.getYRot(), 0, TeleportTransition.DO_NOTHING));
                return 1;
            })));
        w.then(dev("vlieg")
            .then(Commands.literal("kandijkom").executes(c -> Z2Reizen.naarKandijkom(c.getSource().getPlayerOrException()) ? 1 : 0))
            .then(Commands.literal("haven").executes(c -> Z2Reizen.naarHaven(c.getSource().getPlayerOrException()) ? 1 : 0))
            .then(Commands.literal("opnieuw").executes(c -> { // de aankomst-scène opnieuw laten afspelen
                // Only clears the flag. The next naarKandijkom then counts as a first arrival,
                // with the opening scene or EERSTE_AANKOMST and the 405-tick hold.
                Spelers.data(c.getSource().getPlayerOrException()).gezien.remove(Z2Reizen.GEZIEN_EERSTE);
                return 1;
            })));
        w.then(dev("gondel")
            .then(Commands.literal("op").executes(c -> Z2Gondel.rijd(c.getSource().getPlayerOrException(), true) ? 1 : 0))
            .then(Commands.literal("neer").executes(c -> Z2Gondel.rijd(c.getSource().getPlayerOrException(), false) ? 1 : 0)));
        w.then(dev("uitkijk").then(Commands.argument("id", StringArgumentType.word())
            .suggests((c, b) -> {
                Z2WereldPlekken.UITKIJKEN.forEach(u -> b.suggest(u.id()));
                return b.buildFuture();
            })
            .executes(c -> {
                String id = StringArgumentType.getString(c, "id");
                for (WereldPlekken.Uitkijk u : Z2WereldPlekken.UITKIJKEN) {
                    // The first lookout whose id matches gets its panorama. When nothing matches,
                    // the command returns 0.
                    if (u.id().equals(id)) {
                        Uitkijken.panorama(c.getSource().getPlayerOrException(), u);
                        return 1;
                    }
                }
                return 0;
            })));

        // The z2wereld tree is passed to VadsrijkCommando.wortel, and what that returns is
        // registered.
        event.getDispatcher().register(VadsrijkCommando.wortel(w));
    }
}
