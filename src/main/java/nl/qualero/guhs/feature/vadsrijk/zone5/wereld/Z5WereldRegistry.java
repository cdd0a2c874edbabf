/*
 * Sets up zone 5 of the Vadsrijk world: it registers its blocks, light and wolkwal content, adds
 * the district zones when the server is about to start, runs a per-tick safety net for falling
 * players and adds the z5wereld admin commands. On each tick, vangnet compares a player's position
 * with the one from the previous tick (VORIG) and with the last recorded safe spot
 * (LAATST_VEILIG). A fall that starts from a safe spot, drops below VANG_Y inside the zone's box
 * and stays within VANG_TIJD is undone by a teleport back to solid ground. Both maps are keyed by
 * player UUID. They are cleared per player on logout and entirely when the server stops.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wereld;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.zone5.binnen.Z5Licht;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone5.wolkwal.WolkwalRegistry;
import nl.qualero.guhs.world.TikWacht;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated; all
 * per-player state lives in the two maps below.
 */
public final class Z5WereldRegistry {

    /** Onder deze hoogte vangt het vangnet een vallende speler op. */
    public static final int VANG_Y = 128;
    /** Hoelang (in tikken) na de laatste veilige plek het vangnet nog opvangt. */
    public static final int VANG_TIJD = 800;

    /** Laatst veilige plek + tijdstip waarop hij vastgelegd werd. */
    private record Veilig(BlockPos pos, long tijd) {}
    /**
     * A player has an entry only while standing on safe ground or falling from it; the entry is
     * removed on spectating, riding, flying, gliding, a jump or a landing outside the fall.
     */
    private static final Map<UUID, Veilig> LAATST_VEILIG = new HashMap<>();
    /** Positie van de vorige tik, om sprongen te herkennen. */
    private static final Map<UUID, Vec3> VORIG = new HashMap<>();
    public static final double SPRONG = 8.0;

    private Z5WereldRegistry() {}

    public static void register(IEventBus modBus) {
        Z5Blokken.register(modBus);
        Z5Licht.register(modBus);
        WolkwalRegistry.register();

        // Gebieden registreren zodra de server start.
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) -> gebieden());

        // Vangnet en bewoners, elke tik.
        TikWacht.post("Z5WereldRegistry:68", e -> {
            // Nothing runs on a tick where Vadsrijk.level returns null.
            ServerLevel sl = Vadsrijk.level(e.getServer());
            if (sl == null) return;
            long t = sl.getGameTime();
            for (ServerPlayer p : sl.players()) {
                vangnet(sl, p, t);
            }
            if (t % 20L == 0L) Z5Bewoners.tick(sl); // eens per seconde
        });

        // Dropping both entries on logout keeps a stale previous position or safe spot from being
        // reused when the player comes back.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> vergeet(e.getEntity().getUUID()));
        // The maps are static, so clearing them here keeps entries from one server run out of the
        // next in the same process.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            LAATST_VEILIG.clear();
            VORIG.clear();
            Z5Bewoners.wis();
        });

        NeoForge.EVENT_BUS.addListener(Z5WereldRegistry::commandos);
    }

    // --- zones ------------------------------------------------------------

    /**
     * De wijken vooraan in de gebieden zetten, daarna de gebieden van de
     * wezens.
     */
    static void gebieden() {
        java.util.List<Z5WereldPlekken.Wijk> w = Z5WereldPlekken.WIJKEN;
        // Achterstevoren, zodat de eerste wijk vooraan eindigt.
        for (int i = w.size() - 1; i >= 0; i--) {
            Z5WereldPlekken.Wijk k = w.get(i);
            // Example: with wijken A, B and C, the prepends give C, then B C, then A B C, so the
            // districts sit at the front in list order.
            Gebieden.voegVooraan(gebied(k));
        }
        // Creature zones are added only after all districts are in place.
        Z5WezensRegistry.gebieden();
    }

    static Gebieden.Gebied gebied(Z5WereldPlekken.Wijk k) {
        // Alleen de moeder-wolkwal krijgt de laatste vlag niet.
        boolean walvis = k.id().equals("z5_moeder_wolkwal");
        // Every district gets the same fixed numbers and a y-range of 118 to 330; only the last
        // flag depends on the id.
        return new Gebieden.Gebied(k.id(), k.x1(), k.z1(), k.x2(), k.z2(), 56, 60, !walvis)
                .metY(118, 330);
    }

    /**
     * Het biome van de wijk op dit punt, of null buiten de wijken.
     */
    @javax.annotation.Nullable
    public static String biome(int x, int y, int z) {
        // Adding 0.5 to x and z makes the lookup use the block's centre rather than its corner.
        Z5WereldPlekken.Wijk w = Z5WereldPlekken.wijk(x + 0.5, y, z + 0.5);
        return w == null ? null : w.biome();
    }

    // --- vangnet ----------------------------------------------------------

    /**
     * Opvangen als de speler binnen VANG_TIJD na de laatste veilige plek onder
     * VANG_Y door het gebied van zone 5 valt.
     */
    public static boolean vangen(double x, double y, double z, double vy, long nu, @javax.annotation.Nullable Long sinds) {
        // A null start time means there is no safe spot. Example: sinds 150 and nu 1000 give 850
        // ticks, more than VANG_TIJD's 800, so nothing is caught; at nu 900 the gap is 750 and the
        // height, speed and box tests decide.
        if (sinds == null || nu - sinds > VANG_TIJD) return false;
        return y < VANG_Y
                && vy < -0.2
                && x >= 2392 && x <= 3062
                && z >= -742 && z <= -298;
    }

    /**
     * Returns false when the move since the last tick looks like a jump or a teleport: a
     * horizontal step whose squared length exceeds 64 (more than 8 blocks), or a rise of more than
     * 8. Example: 6 in x and 6 in z give 72, so false. Otherwise the fall still counts while the
     * player is airborne and dry, or is at or above VANG_Y even when grounded or in water. A null
     * previous position skips the jump test.
     */
    public static boolean zelfdeVal(@javax.annotation.Nullable Vec3 vorig, Vec3 nu, boolean opGrond, boolean inWater) {
        if (vorig != null && (nu.x - vorig.x) * (nu.x - vorig.x) + (nu.z - vorig.z) * (nu.z - vorig.z) > 64
                || vorig != null && nu.y - vorig.y > 8) {
            return false;
        }
        return !opGrond && !inWater || !(nu.y < VANG_Y);
    }

    static void vangnet(ServerLevel sl, ServerPlayer p, long t) {
        UUID id = p.getUUID();
        Vec3 nu = p.position();
        Vec3 vorig = VORIG.put(id, nu);

        if (p.isSpectator() || p.isPassenger() || p.getAbilities().flying || p.isFallFlying()) {
            LAATST_VEILIG.remove(id);
            return;
        }
        // Passing false for ground and water makes the final clause true, so sprong reflects only
        // the jump test.
        boolean sprong = !zelfdeVal(vorig, nu, false, false);
        // Stevig op de grond hoog in zone 5: dit is jouw nieuwe veilige plek.
        if (!sprong && p.onGround() && Z5WereldPlekken.inZone5(p.getX(), p.getY(), p.getZ())
                && p.getY() > 150.0) {
            // Eens per tien tikken vastleggen.
            if (t % 10L == 0L) {
                // A safe spot is refreshed at most once every ten ticks, but the return below
                // happens on every grounded tick, even when nothing is recorded.
                LAATST_VEILIG.put(id, new Veilig(p.blockPosition(), t));
            }
            return;
        }
        Veilig v = LAATST_VEILIG.get(id);
        // Without a recorded spot no fall is caught, for example for a player who stepped off
        // below y 150 or outside zone 5.
        if (v == null) return;

        // Nog in dezelfde val: opvangen als het mag.
        if (!sprong && zelfdeVal(vorig, nu, p.onGround(), p.isInWater())) {
            // A failed check keeps the safe spot, so a later tick of the same fall can still be
            // caught while it is within VANG_TIJD.
            if (!vangen(p.getX(), p.getY(), p.getZ(), p.getDeltaMovement().y, t, v.tijd())) {
                return;
            }
            // Dichtstbijzijnde vangnetplek, anders de laatste veilige plek.
            BlockPos terug = dichtstbijzijnde(v.pos());
            // The first burst of particles marks where the player vanished, and the second marks
            // the landing spot.
            sl.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY(), p.getZ(),
                    40, 1.2, 0.6, 1.2, 0.02);
            p.teleport(new TeleportTransition(sl, Vec3.atBottomCenterOf(terug), Vec3.ZERO,
                    p.getYRot(), 0f, TeleportTransition.DO_NOTHING));
            // Fall distance and motion are reset so the landing does no damage and the old
            // downward speed does not carry over; hurtMarked has the zeroed motion sent to the
            // client.
            p.resetFallDistance();
            p.setDeltaMovement(Vec3.ZERO);
            p.hurtMarked = true;
            sl.sendParticles(ParticleTypes.CLOUD, terug.getX() + 0.5, terug.getY() + 0.5, terug.getZ() + 0.5,
                    30, 0.8, 0.4, 0.8, 0.02);
            sl.playSound(null, terug, SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 1f, 0.7f);
            p.sendOverlayMessage(Component.translatable("vadsrijk.z5wereld.vangnet").withStyle(ChatFormatting.LIGHT_PURPLE));
            // Vanaf de landingsplek opnieuw beginnen.
            LAATST_VEILIG.put(id, new Veilig(terug, t));
            // Without this, the next tick would read the teleport distance as a jump and drop the
            // new safe spot.
            VORIG.put(id, p.position()); // laatste positie is nu de landingsplek
            return;
        }
        // Een sprong of landing buiten de val: de vorige veilige plek vervalt.
        LAATST_VEILIG.remove(id);
    }

    /** De laatst vastgelegde veilige plek. */
    @javax.annotation.Nullable
    static BlockPos laatstVeilig(UUID id) {
        Veilig v = LAATST_VEILIG.get(id);
        return v == null ? null : v.pos();
    }

    static void vergeet(UUID id) {
        LAATST_VEILIG.remove(id);
        VORIG.remove(id);
    }

    /**
     * Compares squared distances, so no square roots are needed. Only spots closer than 24 blocks
     * (576 squared) qualify; otherwise the safe spot itself is returned. Example: spots at 10 and
     * 30 blocks give 100 and 900, so the first one wins. The strict test keeps the earlier spot on
     * a tie.
     */
    static BlockPos dichtstbijzijnde(BlockPos laatst) {
        BlockPos best = laatst;
        double bd = 24 * 24;
        for (BlockPos b : Z5WereldPlekken.VANGNET) {
            double d = b.distSqr(laatst);
            if (d < bd) {
                bd = d;
                best = b;
            }
        }
        return best;
    }

    // --- commando's -------------------------------------------------------

    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // Each subcommand built with this needs gamemaster permission level; the z5wereld literal
        // itself carries no such check here.
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /**
     * Throws when the source is not a player. It returns 0 with a failure message for an unknown
     * place or a missing level, and 1 after the teleport. A player outside Vadsrijk is brought in
     * first, then placed at the block's bottom centre with yaw kept and pitch 0.
     */
    static int naar(CommandSourceStack src, @javax.annotation.Nullable BlockPos b) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        ServerLevel sl = Vadsrijk.level(p.level().getServer());
        if (b == null || sl == null) {
            src.sendFailure(Component.literal("Onbekende plek (zie POI_Z5.md)"));
            return 0;
        }
        if (!Vadsrijk.in(p)) VadsrijkCommando.naarBinnen(p, false);
        p.teleport(new TeleportTransition(sl, Vec3.atBottomCenterOf(b), Vec3.ZERO,
                p.getYRot(), 0f, TeleportTransition.DO_NOTHING));
        return 1;
    }

    private static void commandos(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> w = Commands.literal("z5wereld");
        w.then(dev("plek").then(Commands.argument("id", StringArgumentType.string())
                .suggests((c, b) -> {
                    Z5WereldPlekken.ALLE.keySet().forEach(b::suggest);
                    return b.buildFuture();
                })
                .executes(c -> naar(c.getSource(), Z5WereldPlekken.plek(StringArgumentType.getString(c, "id"))))));
        w.then(dev("huis").then(Commands.argument("id", StringArgumentType.string())
                .suggests((c, b) -> {
                    Z5WereldPlekken.HUIZEN.forEach(h -> b.suggest(h.id()));
                    return b.buildFuture();
                })
                .executes(c -> {
                    String id = StringArgumentType.getString(c, "id");
                    // A linear search by id where the first match wins; with no match, control
                    // falls through to the failure path.
                    for (Z5WereldPlekken.Huis h : Z5WereldPlekken.HUIZEN) {
                        if (h.id().equals(id)) return naar(c.getSource(), h.binnen());
                    }
                    return naar(c.getSource(), null);
                })));
        w.then(dev("wijk").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            Z5WereldPlekken.Wijk k = Z5WereldPlekken.wijk(p.getX(), p.getY(), p.getZ());
            Gebieden.Gebied g = Gebieden.op(p.getX(), p.getY(), p.getZ());
            // Shows "-" for whichever lookup finds nothing, so both results are always printed.
            c.getSource().sendSuccess(() -> Component.literal("wijk "
                    + (k == null ? "-" : k.id() + " (biome vadsrijk_" + k.biome() + ")")
                    + ", kern-gebied " + (g == null ? "-" : g.id())), false);
            return 1;
        }));
        w.then(dev("vangnet").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            BlockPos b = Z5WereldPlekken.plek("haven_z5_z4_vertrek");
            // Stops if the pier place is unknown or the first teleport fails; that teleport also
            // brings a player from outside into Vadsrijk first.
            if (b == null || naar(c.getSource(), b) == 0) return 0;
            // Veilige plek op de pier zetten en de speler ernaast laten vallen.
            LAATST_VEILIG.put(p.getUUID(), new Veilig(b, p.level().getGameTime()));
            // The player lands 3 blocks up and 14 blocks along z from the pier block, while the
            // fresh safe spot stays on the pier itself.
            p.teleport(new TeleportTransition(p.level(),
                    new Vec3(b.getX() + 0.5, b.getY() + 3, b.getZ() + 14.5),
                    Vec3.ZERO, p.getYRot(), 0f, TeleportTransition.DO_NOTHING));
            c.getSource().sendSuccess(() -> Component.literal("Je valt van de pier: een wolkje hoort je op te vangen."), false);
            return 1;
        }));
        w.then(dev("bewoners").then(Commands.literal("aan").executes(c -> {
                    Z5Bewoners.aan = true;
                    return 1;
                }))
                .then(Commands.literal("uit").executes(c -> {
                    Z5Bewoners.aan = false;
                    // Turning the residents off also removes those present, while turning them on
                    // only sets the flag.
                    Z5Bewoners.wis();
                    return 1;
                }))
                .executes(c -> {
                    c.getSource().sendSuccess(() -> Component.literal("bewoners: "
                            + Z5Bewoners.aantal() + " in de wereld, "
                            + Z5WereldPlekken.BEWONERS.size() + " plekken, "
                            + (Z5Bewoners.aan ? "aan" : "uit")), false);
                    return 1;
                }));
        // The z5wereld tree reaches the dispatcher through VadsrijkCommando.wortel rather than
        // being registered on its own.
        event.getDispatcher().register(VadsrijkCommando.wortel(w));
    }
}
