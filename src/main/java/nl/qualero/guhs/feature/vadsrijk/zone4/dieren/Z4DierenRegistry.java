/*
 * Registers the two floating animal entity types and, every 20 server ticks in the Vadsrijk level,
 * keeps one Ouwe Dobber and one Guh-vlieger per configured spot alive only while a non-spectator
 * player is nearby, discarding them otherwise. The Dobber's position is computed from the level's
 * game time plus the dev offset `verschuif`, so a despawned Dobber reappears wherever that clock
 * puts it. The static fields `officieel` and `VLIEGERS` track which spawned entities belong to the
 * registry, and the per-player countdown maps are filled by the dev commands and drained every
 * tick. `register` must be called with the mod bus: it hooks the entity register, the tick, the
 * logout listener and command registration.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.dieren;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4WereldPlekken;
import nl.qualero.guhs.world.TikWacht;

/**
 * De drijvende dieren: de Ouwe Dobber ({@link OuweDobber}) en de Guh-vliegers
 * ({@link GuhVlieger}). Er is hooguit één officiële Ouwe Dobber; z'n plek is een functie
 * van de wereldklok. Elke 20 ticks wordt gecontroleerd: niemand in de buurt, geen dier.
 */
public final class Z4DierenRegistry {

    /**
     * Static holder only; never instantiated.
     */
    private Z4DierenRegistry() {
    }

    /**
     * Entries under the "guhs" namespace resolve only after `ENTITIES.register(modBus)` has run in
     * `register`.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * A 10 by 3.6 box, tracked to clients within 16 chunks, with position updates every 20 ticks,
     * the same rhythm as the maintenance pass in `tick`.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OuweDobber>> OUWE_DOBBER =
            ENTITIES.register("vr_z4_ouwe_dobber",
                    () -> EntityType.Builder.of(OuweDobber::new, MobCategory.MISC)
                            .sized(10.0f, 3.6f)
                            .clientTrackingRange(16)
                            .updateInterval(20)
                            .build(ResourceKey.create(Registries.ENTITY_TYPE,
                                    Guhs.id("vr_z4_ouwe_dobber"))));

    /**
     * Marked `noSave`, so flyers are never written with the world; after a reload the tick pass
     * respawns them by index.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GuhVlieger>> VLIEGER =
            ENTITIES.register("vr_z4_vlieger",
                    () -> EntityType.Builder.of(GuhVlieger::new, MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(10)
                            .updateInterval(200)
                            .noSave()
                            .build(ResourceKey.create(Registries.ENTITY_TYPE,
                                    Guhs.id("vr_z4_vlieger"))));

    /** Binnen dit bereik (blokken) bestaan dieren. */
    static final int DOBBER_BEREIK = 192;
    /**
     * Same per-axis check as the Dobber, but flyers need a player within 128 blocks.
     */
    static final int VLIEGER_BEREIK = 128;

    /**
     * UUID of the one Dobber treated as official; null means none is claimed. It is cleared on
     * despawn and set again by spawning or by `isOfficieel`.
     */
    @Nullable
    private static UUID officieel;
    /**
     * Maps an index in `Z4DierenPlekken.VLIEGERS` to the UUID of the flyer spawned there; a
     * missing key means that spot has none. Held in memory only.
     */
    private static final Map<Integer, UUID> VLIEGERS = new HashMap<>();

    /** Vliegers aan of uit (dev-commando). */
    static boolean vliegersAan = true;
    /** Schuif (ticks) op de wereldklok, gezet door het dev-commando halte. */
    static int verschuif;
    /** Dev-terugtellers (ticks) per speler voor rijd en route. */
    private static final Map<UUID, Integer> RIJDEN = new HashMap<>();
    /**
     * Route countdown in ticks; `dev` lowers it by 10 on every tenth tick.
     */
    private static final Map<UUID, Integer> ROUTE = new HashMap<>();

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        // The tick hook does nothing while `Vadsrijk.level` yields no level.
        TikWacht.post("Z4DierenRegistry:81", e -> {
            ServerLevel sl = Vadsrijk.level(e.getServer());
            if (sl != null) {
                tick(sl);
            }
        });
        // Bij uitloggen van de Dobber af en terug naar het dok.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            Player speler = e.getEntity();
            if (speler instanceof ServerPlayer p
                    && p.getVehicle() instanceof OuweDobber) {
                p.stopRiding();
                // Puts a player who logs out while riding the Dobber onto the dock position, the
                // same point the `schildpad tp` command uses.
                p.teleportTo(2258.5, 64.0, -430.5);
            }
            // Drops both dev countdowns so they don't resume on a later login.
            RIJDEN.remove(e.getEntity().getUUID());
            ROUTE.remove(e.getEntity().getUUID());
        });
        NeoForge.EVENT_BUS.addListener(Z4DierenRegistry::commandos);
    }

    /**
     * Claims the official slot when it is empty or already holds this Dobber. Otherwise this one
     * takes over only when the recorded UUID no longer resolves to a live entity, and false means
     * the caller's Dobber is a duplicate. It writes `officieel` as a side effect.
     */
    static boolean isOfficieel(OuweDobber d) {
        if (officieel == null || officieel.equals(d.getUUID())) {
            officieel = d.getUUID();
            return true;
        }
        // Een tweede Dobber neemt het alleen over als de officiële weg of niet geladen is.
        if (d.level() instanceof ServerLevel sl) {
            // `getEntity` finds only loaded entities, so null covers both a removed and an
            // unloaded official.
            Entity o = sl.getEntity(officieel);
            if (o == null || o.isRemoved()) {
                officieel = d.getUUID();
                return true;
            }
        }
        return false;
    }

    /* ============================================================ Ouwe Dobber
     * De plek volgt de wereldklok (+ dev-schuif). */

    /** De levende Ouwe Dobber, als ze in de wereld bestaat. */
    @Nullable
    public static OuweDobber dobber(ServerLevel sl) {
        // Yields null when nothing is claimed, or when the claimed UUID is unloaded, removed or
        // not an `OuweDobber`.
        if (officieel == null) {
            return null;
        }
        return sl.getEntity(officieel) instanceof OuweDobber d && !d.isRemoved() ? d : null;
    }

    /** Waar de Dobber NU is (zonder er een te spawnen). */
    public static Vec3 dobberPlek(ServerLevel sl) {
        // A pure function of the shifted clock, so this works with no entity present.
        return OuweDobber.plek(klok(sl));
    }

    /** De halte, op y 63. */
    public static Vec3 dobberHalte() {
        Vec3 h = DobberRoute.get().halte();
        // The route's halte height is dropped and replaced by a fixed y of 63.
        return new Vec3(h.x, 63.0, h.z);
    }

    /** Is de Dobber nu bij de halte? */
    public static boolean dobberWacht(ServerLevel sl) {
        return DobberRoute.get().wacht(klok(sl));
    }

    static double klok(ServerLevel sl) {
        // Example: game time 1000 with `verschuif` 200 gives 1200, the Dobber's position 200 ticks
        // ahead of the unshifted clock.
        return sl.getGameTime() + verschuif;
    }

    static void tick(ServerLevel sl) {
        // The raw game time, without the dev offset, gates both the 20-tick pass and the dev
        // countdowns.
        long t = sl.getGameTime();
        // Dev countdowns run on every tick, before the 20-tick gate returns.
        dev(sl, t);

        // Het 20-tick-onderhoud: de Dobber en de vliegers.
        if (t % 20 != 0) {
            return;
        }
        DobberRoute r = DobberRoute.get();
        Vec3 nu = OuweDobber.plek(klok(sl));
        // Nearness is measured at the computed route position, not at the entity, so a Dobber held
        // still by `vast` is judged by where it should be.
        boolean nodig = iemandBij(sl, nu.x, nu.z, DOBBER_BEREIK);

        OuweDobber d = dobber(sl);
        if (d != null) {
            if (!nodig) {
                // Niemand in de buurt: passagiers eraf en het dier opruimen.
                for (Entity e : List.copyOf(d.getPassengers())) {
                    e.stopRiding();
                }
                d.discard();
                // Cleared so the next spawn or `isOfficieel` can claim the slot.
                officieel = null;
            } else {
                // Pushes the current offset into the entity every pass, so a changed offset
                // reaches a Dobber already spawned.
                d.setVerschuif(verschuif); // dev-schuif meegeven
                // A Dobber reporting `vast` keeps its own position; otherwise it is snapped to the
                // clock position every 20 ticks.
                if (!d.vast()) {
                    d.setPos(nu.x, nu.y, nu.z);
                }
            }
        } else if (nodig && sl.isPositionEntityTicking(BlockPos.containing(nu)) && r.lengte() > 0) {
            OuweDobber nieuw = OUWE_DOBBER.get().create(sl, EntitySpawnReason.TRIGGERED);
            if (nieuw != null) {
                nieuw.setVerschuif(verschuif);
                nieuw.setPos(nu.x, nu.y, nu.z);
                nieuw.setYRot(OuweDobber.yaw(klok(sl)));
                Dubbel.merk(nieuw, "z4:ouwe_dobber");
                // Recorded as official before it is added, so `isOfficieel` returns true for it.
                officieel = nieuw.getUUID();
                sl.addFreshEntity(nieuw);
            }
        }

        // De vliegers: per plek een.
        var lijst = Z4DierenPlekken.VLIEGERS;
        // The list index serves as the `VLIEGERS` key, the entity's `index`, and part of its
        // `Dubbel` mark.
        for (int i = 0; i < lijst.size(); i++) {
            Z4DierenPlekken.Vlieger v = lijst.get(i);
            UUID id = VLIEGERS.get(i);
            // A stale or unloaded UUID counts as no flyer; a spawn at that index overwrites the
            // old map entry.
            Entity e = id == null ? null : sl.getEntity(id);
            if (e != null && e.isRemoved()) {
                e = null;
            }
            // With flyers switched off, `bij` is always false, so existing flyers are discarded
            // and none spawn.
            boolean bij = vliegersAan && iemandBij(sl, v.x(), v.z(), VLIEGER_BEREIK);
            if (e != null && !bij) {
                e.discard();
                VLIEGERS.remove(i);
            } else if (e == null && bij && sl.isPositionEntityTicking(BlockPos.containing(v.x(), v.y(), v.z()))) {
                GuhVlieger k = VLIEGER.get().create(sl, EntitySpawnReason.TRIGGERED);
                if (k != null) {
                    k.zet(v);
                    // Gives the flyer its spot index, matching its key in `VLIEGERS`.
                    k.index = i;
                    Dubbel.merk(k, "z4:vlieger:" + i);
                    VLIEGERS.put(i, k.getUUID());
                    sl.addFreshEntity(k);
                }
            }
        }
    }

    /** Is er een niet-toeschouwer binnen het bereik (per as gemeten)? */
    static boolean iemandBij(ServerLevel sl, double x, double z, int bereik) {
        // Checks an axis-aligned square around the point, not a circle, over this level's players
        // only. Example with range 192: offsets of 150 and 191 count as near, while an offset of
        // exactly 192 on either axis does not.
        for (ServerPlayer p : sl.players()) {
            if (p.isSpectator()) {
                continue;
            }
            if (Math.abs(p.getX() - x) < bereik && Math.abs(p.getZ() - z) < bereik) {
                return true;
            }
        }
        return false;
    }

    /* ---------- dev: terugtellers, elke tik (niet alleen elke 20) ---------- */
    private static void dev(ServerLevel sl, long t) {
        if (!RIJDEN.isEmpty()) {
            OuweDobber d = dobber(sl);
            RIJDEN.entrySet().removeIf(en -> {
                ServerPlayer p = sl.getServer().getPlayerList().getPlayer(en.getKey());
                // An entry ends when its player is offline or its counter has reached zero.
                if (p == null || en.getValue() <= 0) {
                    return true;
                }
                en.setValue(en.getValue() - 1);
                // With no Dobber loaded, or the player in another level, the entry keeps counting
                // and waits.
                if (d == null || p.level() != sl) {
                    return false;
                }
                // Opstappen zodra de Dobber er is.
                if (p.getVehicle() == d || p.startRiding(d, true, true)) {
                    p.sendOverlayMessage(Component.translatable("vadsrijk.z4dieren.dobber.op")
                                    .withStyle(ChatFormatting.AQUA));
                    return true;
                }
                return false;
            });
        }
        // Lowered by 10 per pass, so the 400 set by the `route` command lasts about 40 passes,
        // roughly 400 ticks.
        if (!ROUTE.isEmpty() && t % 10 == 0) {
            DobberRoute r = DobberRoute.get();
            ROUTE.entrySet().removeIf(en -> {
                ServerPlayer p = sl.getServer().getPlayerList().getPlayer(en.getKey());
                if (p == null || en.getValue() <= 0 || p.level() != sl) {
                    return true;
                }
                en.setValue(en.getValue() - 10);
                // Sends one particle every 3 blocks of route length to this player only, at a
                // fixed y of 64.5. The point at distance 0 uses a different particle to mark the
                // start.
                for (double a = 0; a < r.lengte(); a += 3) {
                    Vec3 q = r.punt(a);
                    sl.sendParticles(p, a == 0 ? ParticleTypes.HAPPY_VILLAGER : ParticleTypes.END_ROD,
                            true, false, q.x, 64.5, q.z, 1, 0, 0, 0, 0.0);
                }
                return false;
            });
        }
    }

    /* ================================================================ commando's */

    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // Builds a literal that requires gamemaster permission level.
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /** Naar een plek in Vadsrijk; wie er nog niet is, gaat eerst naar binnen. */
    private static boolean naar(ServerPlayer p, Vec3 v, float yaw) {
        // Returns false only when there is no Vadsrijk level. Otherwise it enters Vadsrijk first
        // if needed, then teleports with zero velocity and pitch 0.
        ServerLevel sl = Vadsrijk.level(p.level().getServer());
        if (sl == null) {
            return false;
        }
        if (!Vadsrijk.in(p)) {
            VadsrijkCommando.naarBinnen(p, false);
        }
        p.stopRiding(); // uit een instap (Dobber/vlieger) los voor de teleport
        p.teleport(new TeleportTransition(sl, v, Vec3.ZERO, yaw, 0.0f, TeleportTransition.DO_NOTHING));
        return true;
    }

    /**
     * Builds the `z4dieren` tree, with the `schildpad` and `vliegers` branches both
     * permission-gated, and registers it under `VadsrijkCommando.wortel`.
     */
    private static void commandos(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> w = Commands.literal("z4dieren");

        LiteralArgumentBuilder<CommandSourceStack> s = dev("schildpad");
        s.then(Commands.literal("tp").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            Vec3 h = DobberRoute.get().halte();
            // naar het dok, met de blik richting de halte
            Vec3 dok = new Vec3(2258.5, 64.0, -430.5);
            // Minecraft yaw 0 faces +z, so `atan2(-dx, dz)` turns the dock-to-halte offset into a
            // yaw. Example: a halte due +x gives atan2(-dx, 0) = -90 degrees, facing +x.
            float yaw = (float) Math.toDegrees(Math.atan2(-(h.x - dok.x), h.z - dok.z));
            return naar(p, dok, yaw) ? 1 : 0;
        }));
        s.then(Commands.literal("rijd").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            ServerLevel sl = Vadsrijk.level(p.level().getServer());
            if (sl == null) {
                return 0;
            }
            // boven op het schild zetten; de tik laat hem daarna opstappen
            Vec3 nu = OuweDobber.plek(klok(sl));
            // Lands the player 4.5 blocks above the computed position; the `RIJDEN` countdown then
            // mounts them.
            naar(p, nu.add(0, 4.5, 0), OuweDobber.yaw(klok(sl)));
            // 200 ticks of one per tick, about 10 seconds.
            RIJDEN.put(p.getUUID(), 200); // ~10 s
            return 1;
        }));
        s.then(Commands.literal("route").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            ServerLevel sl = Vadsrijk.level(p.level().getServer());
            DobberRoute r = DobberRoute.get();
            ROUTE.put(p.getUUID(), 400); // 20 s deeltjes langs de route
            // With no level, the clock reads 0 and no Dobber is reported.
            double k = sl == null ? 0 : klok(sl);
            OuweDobber d = sl == null ? null : dobber(sl);
            // Loop seconds come from the swim ticks by integer division by 20.
            c.getSource().sendSuccess(() -> Component.literal(String.format(
                    "Ouwe Dobber: route %.0f blokken, rondje %d s (+%d s wachten), nu %s (%.0f / %.0f), "
                            + "%s, botsingen in de check: %d",
                    r.lengte(), r.zwemTicks() / 20, 30,
                    r.wacht(k) ? "wacht bij de steiger" : "zwemt", r.afstand(k), r.lengte(),
                    d == null ? "niet geladen" : String.format("op %.0f %.1f %.0f met %d passagiers",
                                    d.getX(), d.getY(), d.getZ(), d.getPassengers().size()),
                    0)), false);
            return 1;
        }));
        s.then(Commands.literal("halte").executes(c -> {
            ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
            if (sl == null) {
                return 0;
            }
            int cyc = DobberRoute.get().cyclus();
            // zo schuiven dat de klok op een veelvoud van de cyclus staat: de Dobber aan de halte
            verschuif = (int) Math.floorMod(-sl.getGameTime(), (long) cyc);
            OuweDobber d = dobber(sl);
            if (d != null) {
                // Applied to a live Dobber at once instead of waiting for the next 20-tick pass.
                d.setVerschuif(verschuif);
            }
            c.getSource().sendSuccess(() -> Component.literal(
                    "Ouwe Dobber staat nu bij de steiger (30 s)."), false);
            return 1;
        }));
        w.then(s);

        LiteralArgumentBuilder<CommandSourceStack> v = dev("vliegers");
        v.then(Commands.literal("aan").executes(c -> {
            vliegersAan = true;
            c.getSource().sendSuccess(() -> Component.literal("Guh-vliegers: aan (" + Z4DierenPlekken.VLIEGERS.size() + " plekken)"), false);
            return 1;
        }));
        v.then(Commands.literal("uit").executes(c -> {
            // The flag is set first, so the tick pass will not respawn flyers.
            vliegersAan = false;
            ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
            if (sl != null) {
                // Only loaded flyers can be discarded here, but the map is cleared either way.
                for (UUID id : VLIEGERS.values()) {
                    Entity e = sl.getEntity(id);
                    if (e != null) {
                        e.discard();
                    }
                }
            }
            VLIEGERS.clear();
            c.getSource().sendSuccess(() -> Component.literal("Guh-vliegers: uit"), false);
            return 1;
        }));
        v.then(Commands.literal("tp").executes(c -> {
            BlockPos b = Z4WereldPlekken.plek("eiland_vliegereiland");
            // Returns 0 when the named world spot is unknown or teleporting fails.
            return b != null && naar(c.getSource().getPlayerOrException(), Vec3.atBottomCenterOf(b), 0f)
                    ? 1 : 0;
        }));
        w.then(v);

        // The tree is wrapped by `VadsrijkCommando.wortel` before registration.
        event.getDispatcher().register(VadsrijkCommando.wortel(w));
    }
}
