/*
 * Registers the two riding-guh entity types and their attributes, hooks server events into
 * Ruiters, and builds the /ruiters operator command. Each server tick runs Ruiters.tick. Level
 * joins are vetoed through Ruiters.magErin, leaves are reported to Ruiters.verlaten, and a server
 * stop clears everything with Ruiters.wis. The commands read routes from RuiterRoutes and visible
 * riders from Ruiters.WERELD. tp computes positions with RuiterRoute.stand at the world's current
 * game time.
 */
package nl.qualero.guhs.feature.vadsrijk.ruiters;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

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
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.world.TikWacht;

/** Entiteiten, events en commando's voor rijdende guhs. */
public final class RuiterRegistry {
    private RuiterRegistry() {
    }

    /**
     * Both entity types live under the "guhs" namespace. They only resolve once register attaches
     * this deferred register to the mod bus.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * The mount is 1.4 by 2.6 blocks. With noSave it is never written to chunk saves, so an
     * instance only lasts while loaded. Clients track it within 8 chunks and receive position
     * updates every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RuiterPluim>> PLUIM = ENTITIES.register("vr_ruiter_pluim",
            () -> EntityType.Builder.of(RuiterPluim::new, MobCategory.MISC)
                    .sized(1.4f, 2.6f)
                    .eyeHeight(2.1f)
                    .noSave()
                    .fireImmune()
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_ruiter_pluim"))));

    /**
     * The rider is smaller and is likewise unsaved and fire-immune; it keeps the default update
     * interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RuiterGuh>> GUH = ENTITIES.register("vr_ruiter_guh",
            () -> EntityType.Builder.of(RuiterGuh::new, MobCategory.MISC)
                    .sized(0.9f, 0.8f)
                    .eyeHeight(0.55f)
                    .noSave()
                    .fireImmune()
                    .clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_ruiter_guh"))));

    public static void register(IEventBus modBus) {
        // This has to be attached to the mod bus for the types to exist; the attribute listener
        // below reads them through get().
        ENTITIES.register(modBus);
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            // The mount gets the shared RijdierEntity attributes, and the rider gets the normal
            // guh attributes.
            e.put(PLUIM.get(), RijdierEntity.attributen().build());
            e.put(GUH.get(), GuhEntity.createAttributes().build());
        });

        // Elke servertik de ruiters bijwerken.
        TikWacht.post("RuiterRegistry:62", e -> Ruiters.tick(e.getServer()));

        // Wie van Ruiters niet mag, komt er niet in.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (EntityJoinLevelEvent e) -> {
            // At LOWEST priority this runs after other listeners of the join event. Client-side
            // joins are never vetoed.
            if (e.getLevel().isClientSide()) {
                return;
            }
            if (!Ruiters.magErin(e.getEntity())) {
                e.setCanceled(true);
            }
        });
        // Entiteiten die het level verlaten afmelden bij Ruiters.
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent e) -> {
            // Only server-side departures are reported, matching the server-only join filter
            // above.
            if (!e.getLevel().isClientSide()) {
                Ruiters.verlaten(e.getEntity());
            }
        });
        // Bij het stoppen van de server alles wissen.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) ->
                Ruiters.wis());
        NeoForge.EVENT_BUS.addListener(RuiterRegistry::commandos);
    }

    private static void commandos(RegisterCommandsEvent event) {
        // The root literal requires gamemaster permission. The whole tree is hung under
        // VadsrijkCommando.wortel when it is registered at the end.
        LiteralArgumentBuilder<CommandSourceStack> m =
                Commands.literal("ruiters").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        m.then(Commands.literal("lijst").executes(c -> {
            // sl is null when the dimension is not loaded; the listing still runs and then appends
            // a note.
            ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
            StringBuilder sb = new StringBuilder("Rijdende guhs: " + (Ruiters.aan ? "AAN" : "UIT")
                    + ", nu zichtbaar " + Ruiters.WERELD.aantal() + " / budget 14 (binnen 80 blokken)");
            for (RuiterRoute r : RuiterRoutes.alle()) {
                int zicht = 0;
                // A rider counts as visible when Ruiters.WERELD holds a pair under the key id +
                // "#" + index; for example, rider 2 of a route is looked up as id + "#2".
                for (int k = 0; k < r.ruiters; k++) {
                    if (Ruiters.WERELD.paar(r.id + "#" + k) != null) {
                        zicht++;
                    }
                }
                // The period is in ticks, so dividing by 1200 (20 ticks per second times 60) gives
                // minutes. A period of 3000 ticks shows as "2.5 min per rondje". STAL routes print
                // that they stand still instead.
                sb.append(String.format("\n %s (zone %d, %s): %d ruiter(s), %d blokken, %s, zichtbaar %d",
                        r.id, r.zone, r.modus.name().toLowerCase(),
                        r.ruiters, (int) r.lengte(),
                        r.modus == RuiterRoute.Modus.STAL
                                ? "staan stil" : String.format("%.1f min per rondje", r.periode() / 1200.0),
                        zicht));
            }
            if (sl == null) {
                sb.append("\n (de Vadsrijk-dimensie is niet geladen)");
            }
            String tekst = sb.toString();
            c.getSource().sendSuccess(() -> Component.literal(tekst), false);
            // The command result is the number of routes, not the number of visible riders.
            return RuiterRoutes.alle().size();
        }));
        // tp takes a route id, with suggestions drawn from the loaded routes. An optional rider
        // index from 0 to 9 can follow; without it, rider 0 is used.
        m.then(Commands.literal("tp")
                .then(Commands.argument("route", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                RuiterRoutes.alle().stream().map(r -> r.id), b))
                        .executes(c -> tp(c.getSource(), StringArgumentType.getString(c, "route"), 0))
                        .then(Commands.argument("ruiter", IntegerArgumentType.integer(0, 9))
                                .executes(c -> tp(c.getSource(), StringArgumentType.getString(c, "route"),
                                        IntegerArgumentType.getInteger(c, "ruiter"))))));
        m.then(Commands.literal("aan").executes(c -> {
            Ruiters.aan = true;
            c.getSource().sendSuccess(() -> Component.literal("Rijdende guhs: AAN"), false);
            return 1;
        }));
        m.then(Commands.literal("uit").executes(c -> {
            // Besides clearing the flag, every rider currently in the world is removed right away
            // through allesWeg.
            Ruiters.aan = false;
            Ruiters.WERELD.allesWeg();
            c.getSource().sendSuccess(() -> Component.literal("Rijdende guhs: UIT (allemaal weg)"), false);
            return 1;
        }));
        m.then(Commands.literal("spawn").executes(c -> {
            // This throws a command error when the source is not a player, for example the
            // console.
            ServerPlayer p = c.getSource().getPlayerOrException();
            if (!Vadsrijk.in(p)) {
                c.getSource().sendFailure(Component.literal("Alleen in Het Vadsrijk."));
                return 0;
            }
            // Ruiters.demo places the demo rider and returns its id for the message.
            String id = Ruiters.demo(p);
            c.getSource().sendSuccess(() -> Component.literal(
                    "Demo-ruiter " + id + ": rondjes (straal 5) om deze plek, 2 minuten."), false);
            return 1;
        }));
        event.getDispatcher().register(VadsrijkCommando.wortel(m));
    }

    /** Teleporteert naar een ruiter en kijkt hem aan: bij een stal vijf blokken
     *  voor hem, anders op de plek waar hij 60 ticks eerder reed. */
    private static int tp(CommandSourceStack src, String id, int k) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        ServerLevel sl = Vadsrijk.level(src.getServer());
        RuiterRoute r = RuiterRoutes.van(id);
        // A missing dimension and an unknown id both end here, with the same message and result 0.
        if (sl == null || r == null) {
            src.sendFailure(Component.literal("Onbekende route: " + id));
            return 0;
        }
        // Routes are computed on the world's game time, so the same t gives the rider's current
        // spot.
        long t = sl.getGameTime();
        // An index beyond the route's rider count is clamped to the last rider.
        int kk = Math.min(k, r.ruiters - 1);
        RuiterRoute.Stand nu = r.stand(t, kk);
        // For a stall, richting is a unit vector, so naar lies 5 blocks in front of the rider. For
        // moving routes, naar is where the rider was 60 ticks ago, a point behind it on its own
        // path.
        Vec3 naar = r.modus == RuiterRoute.Modus.STAL
                ? nu.pos().add(nu.richting().scale(5))
                : r.stand(t - 60L, kk).pos();
        // During a pause, such as the 100-tick rest at each end of a heenweer route, the position
        // 60 ticks earlier can be almost the same. When the two are under 2 blocks apart, the
        // player is put 6 blocks behind the rider instead. Stall targets are 5 blocks out, so they
        // never hit this case.
        if (naar.distanceToSqr(nu.pos()) < 4) {          // ruiter staat vrijwel stil
            naar = nu.pos().add(nu.richting().scale(-6));
        }
        // This uses the same atan2(-x, z) convention as Stand.yaw, applied to the vector from
        // player to rider, so the player ends up facing the rider.
        float yaw = (float) Math.toDegrees(Math.atan2(-(nu.pos().x - naar.x), nu.pos().z - naar.z));
        // The player is raised 0.6 blocks and arrives with zero velocity; a pitch of 10 tilts the
        // view slightly down.
        p.teleport(new TeleportTransition(sl, naar.add(0, 0.6, 0), Vec3.ZERO, yaw, 10f,
                TeleportTransition.DO_NOTHING));
        src.sendSuccess(() -> Component.literal("Bij " + id + " ruiter " + kk), false);
        return 1;
    }
}
