/*
 * Connects the web export to the server: server start, stop and a TikWacht hook drive WebExport,
 * login and respawn store player data, and boss kills credit every helper in WebStats. It also
 * registers the admin command "web" and the player command "kaart", and adds extra hidden-place
 * checks to WebPosities.VERBORGEN_PLEKKEN. WebPosities.verborgenPlek runs those checks only after
 * its own built-in checks (huisje, vallei, arena, no-float areas), in the order they were added.
 */
package nl.qualero.guhs.feature.vadsrijk.web;

import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.world.TikWacht;

/** Bedrading van de web-export: gameloop, spel-seinen en de commando's. */
public final class WebRegistry {
    private WebRegistry() {}

    /**
     * Each call adds every listener again and appends five more checks to the shared
     * VERBORGEN_PLEKKEN list, so calling it twice would register everything twice.
     */
    public static void register(IEventBus modBus) {
        // gameloop
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> WebExport.gestart(e.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> WebExport.stopt(e.getServer()));
        TikWacht.post("WebRegistry:31", e -> WebExport.tick(e.getServer()));

        // bij inloggen en respawnen de gegevens van de speler bewaren
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // The pattern match both skips non-server-player entities and binds p. Nothing is
            // stored while WebExport.aan is false.
            if (WebExport.aan && e.getEntity() instanceof ServerPlayer p) WebExport.bewaar(p.level().getServer(), p);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if (WebExport.aan && e.getEntity() instanceof ServerPlayer p) WebExport.bewaar(p.level().getServer(), p);
        });

        // een verslagen baas met arena telt mee voor iedere helper
        Haken.VERSLAGEN.add(v -> {
            // Boss kills are not counted while the export is off, so they are lost rather than
            // stored for later.
            if (!WebExport.aan) return;
            // Only VadsrijkBaas mobs with a non-empty arenaId count. For each helper,
            // WebStats.baas creates an entry holding the player's name if none exists, then adds
            // one to that arena's count.
            if (!(v.mob() instanceof VadsrijkBaas b) || b.arenaId.isEmpty()) return;
            for (ServerPlayer p : v.helpers()) {
                WebStats.get(p.level().getServer()).baas(p.getUUID(), p.getName().getString(), b.arenaId);
            }
        });

        NeoForge.EVENT_BUS.addListener(WebRegistry::commando);
        NeoForge.EVENT_BUS.addListener(WebRegistry::kaartCommando);

        // Z6-plekken
        WebPosities.VERBORGEN_PLEKKEN.add(p -> nl.qualero.guhs.feature.vadsrijk.zone6.raid.Z6Raid.inToren(p) ? WebPosities.RAID : null);
        WebPosities.VERBORGEN_PLEKKEN.add(p -> WebPosities.inZ6Kerker(p.getX(), p.getY(), p.getZ()) ? WebPosities.KERKER : null);
        // Z7-kerkers
        WebPosities.VERBORGEN_PLEKKEN.add(p -> WebPosities.inZ7Kerker(p.getX(), p.getY(), p.getZ()) ? WebPosities.KERKER : null);
        // Z8 raid- en kerkerplekken
        WebPosities.VERBORGEN_PLEKKEN.add(p -> nl.qualero.guhs.feature.vadsrijk.zone8.raid.Z8RaidPlekken.in(p.getX(), p.getY(), p.getZ()) ? WebPosities.RAID : null);
        WebPosities.VERBORGEN_PLEKKEN.add(p -> nl.qualero.guhs.feature.vadsrijk.zone8.kerker.Z8KerkerPlekken.in(p.getX(), p.getY(), p.getZ()) ? WebPosities.KERKER : null);
    }

    /** "kaart verberg" / "kaart toon": jezelf van de openbare kaart halen of er weer op zetten. */
    private static void kaartCommando(RegisterCommandsEvent event) {
        event.getDispatcher().register(VadsrijkCommando.wortel(
                Commands.literal("kaart")
                        .then(Commands.literal("verberg").executes(c ->
                                kaart(c.getSource().getPlayerOrException(), true)))
                        .then(Commands.literal("toon").executes(c ->
                                kaart(c.getSource().getPlayerOrException(), false)))));
    }

    private static int kaart(ServerPlayer p, boolean verberg) {
        // zetVerborgen marks the data dirty only when the set actually changes. WebPosities.bouw
        // checks this set first, so a hidden player appears in neither the position list nor the
        // status list.
        WebStats.get(p.level().getServer()).zetVerborgen(p.getUUID(), verberg);
        p.sendSystemMessage(Component.translatable(
                verberg ? "vadsrijk.web.kaart.verborgen" : "vadsrijk.web.kaart.getoond"
        ).withStyle(ChatFormatting.LIGHT_PURPLE));
        // A return value of 1 tells Brigadier the command succeeded.
        return 1;
    }

    private static void commando(RegisterCommandsEvent event) {
        event.getDispatcher().register(VadsrijkCommando.wortel(
                Commands.literal("web").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("nu").executes(c -> {
                            // WebExport.nu returns the folder it wrote to. Passing true to
                            // sendSuccess also echoes the message to other operators.
                            Path mapje = WebExport.nu(c.getSource().getServer());
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "Vadsrijk web: alles geschreven naar " + mapje.toAbsolutePath()), true);
                            return 1;
                        }))
                        .then(Commands.literal("wikiexport").executes(c -> {
                            try {
                                Path p = WikiExport.schrijf(c.getSource().getServer()
                                        .getServerDirectory().resolve("vadsrijk_runtime.json"));
                                c.getSource().sendSuccess(
                                        () -> Component.literal("Wiki-export: " + p.toAbsolutePath()), true);
                                return 1;
                            } catch (java.io.IOException e) {
                                c.getSource().sendFailure(Component.literal("Wiki-export mislukt: " + e));
                                return 0;
                            }
                        }))));
    }
}
