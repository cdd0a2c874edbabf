/*
 * Registers the decorative NlBeest entity type, moves the groups of beasts on each tick in the
 * Vadsrijk dimension and offers the /beestjes commands for staff. The deferred register must be
 * attached to the mod event bus through register before BEEST can be resolved, which NlBeest.maak
 * relies on. Ticking, cleanup on server stop and the command hook are wired through TikWacht and
 * the NeoForge game bus, and all of them work on the shared state in NlBeestjes: its groups, its
 * made and removed counters and its per-kind tally.
 */
package nl.qualero.guhs.feature.vadsrijk.beestjes;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.world.TikWacht;

/// Registreert de [NlBeest]-entity, laat de beestjes in Vadsrijk tikken en biedt `/beestjes`.
/// Opslaan staat uit; bij het stoppen van de server gaan alle groepjes weg.
public final class BeestjesRegistry {

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * A small 0.4 by 0.4 box that fire does not hurt; clients track it within 5 chunks and get
     * position updates every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NlBeest>> BEEST = ENTITIES.register("vr_nl_beest", () ->
            EntityType.Builder.of(NlBeest::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f)
                    .noSave()        // beestjes worden niet opgeslagen
                    .fireImmune()
                    .clientTrackingRange(5)
                    .updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_nl_beest"))));

    private BeestjesRegistry() {}

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        // Looks the Vadsrijk level up each time the tick runs; when that dimension is not loaded
        // the level is null and no beasts move.
        TikWacht.post("BeestjesRegistry:tick", e -> {
            ServerLevel sl = e.getServer().getLevel(Vadsrijk.DIM);
            if (sl != null) NlBeestjes.tick(sl);
        });
        // Bij het stoppen alle groepjes weg.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> NlBeestjes.alleWeg());
        NeoForge.EVENT_BUS.addListener(BeestjesRegistry::commando);
    }

    private static void commando(RegisterCommandsEvent event) {
        // Every subcommand below needs gamemaster permission (level 2).
        LiteralArgumentBuilder<CommandSourceStack> b = Commands.literal("beestjes")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        b.then(Commands.literal("lijst").executes(c -> {
            // The 32 is only written out in this text; the group count, the made and removed
            // totals and one line per kind all come from NlBeestjes.
            StringBuilder sb = new StringBuilder("Niemandsland-beestjes: " + NlBeestjes.groepen().size()
                    + " groepjes (max 32), gemaakt " + NlBeestjes.gemaakt + ", weg " + NlBeestjes.weg + ".");
            for (var e : NlBeestjes.telling().entrySet())
                sb.append("\n ").append(e.getKey().name().toLowerCase(java.util.Locale.ROOT)).append(": ").append(e.getValue());
            var p = c.getSource().getPlayer();
            // Run from the console there is no player, so the line about standing in the
            // niemandsland is left out.
            if (p != null)
                sb.append("\nJij staat ").append(NlBeestjes.niemandsland(p.getX(), p.getY(), p.getZ())
                        ? "IN" : "NIET in").append(" het niemandsland.");
            String s = sb.toString();
            c.getSource().sendSuccess(() -> Component.literal(s), false);
            return 1;
        }));

        b.then(Commands.literal("hier")
                .then(Commands.argument("soort", StringArgumentType.word())
                        .suggests((c, s) -> SharedSuggestionProvider.suggest(
                                java.util.Arrays.stream(NlBeestjes.Soort.values())
                                        .map(x -> x.name().toLowerCase(java.util.Locale.ROOT)), s))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            NlBeestjes.Soort soort;
                            // The argument is uppercased before Soort.valueOf, so eendjes and
                            // EENDJES both work; an unknown word throws and ends in a failure
                            // message and result 0.
                            try { soort = NlBeestjes.Soort.valueOf(StringArgumentType.getString(c, "soort").toUpperCase(java.util.Locale.ROOT)); }
                            catch (IllegalArgumentException ex) {
                                c.getSource().sendFailure(Component.literal("Onbekende soort."));
                                return 0;
                            }
                            // Looks for a spot within 16 blocks of the player; a null group means
                            // none was found, which is reported to the sender and returned as 0.
                            NlBeestjes.Groep g = NlBeestjes.maak(p.level(), soort, p.position(), null, p.getRandom(), 16);
                            c.getSource().sendSuccess(() -> Component.literal(g == null
                                    ? "Geen geschikte plek (water/gras) binnen 16 blokken."
                                    : "Een groepje " + soort.name().toLowerCase(java.util.Locale.ROOT)
                                            + " (" + g.aantal() + ")."), false);
                            return g == null ? 0 : 1;
                        })));

        b.then(Commands.literal("weg").executes(c -> {
            // The same removal as on server stop; the returned number of groups goes into the
            // reply.
            int n = NlBeestjes.alleWeg();
            c.getSource().sendSuccess(() -> Component.literal(n + " groepjes weg."), false);
            return 1;
        }));

        // The builder goes through VadsrijkCommando.wortel, and its result is what the dispatcher
        // registers.
        event.getDispatcher().register(VadsrijkCommando.wortel(b));
    }
}
