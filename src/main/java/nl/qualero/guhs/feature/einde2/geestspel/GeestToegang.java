/*
 * Decides which spirit-world zones a player may enter and pushes players back out of the ones they
 * may not. A guide entering through stuur takes nearby players along as guests, and GASTEN records
 * each guest against that guide. zoneOpen lets a guest use any zone the guide has opened, as long
 * as both are still in the spirit world. opTick checks players every fifth tick and sends anyone
 * inside a closed zone back to the last grounded spot kept in VEILIG. opDimensie and opWeg drop
 * these records when a guide leaves the dimension or a player logs out, and lantaarnsUit fills a
 * map with hidden or unlit states for lanterns of closed zones.
 */
package nl.qualero.guhs.feature.einde2.geestspel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;

public final class GeestToegang {

    private GeestToegang() {}

    /**
     * Radius in blocks, compared squared against distanceToSqr: 5.0 takes anyone within a squared
     * distance of 25.
     */
    public static final double GAST_STRAAL = 5.0;

    public static final List<String> ZONES_GEEST =
        List.of("meditatiecirkel", "koh_grot", "hemelvijver");
    public static final List<String> ZONES_LOTUS =
        List.of("lotus_ruines", "top_voorgangers", "fang_pad");
    public static final List<String> ZONES_VRIJ =
        List.of("gefluisterwoud", "theepaviljoen");
    public static final String ARCHIEF = "lotusarchief";
    public static final String EILAND_8 = "eiland_8";
    /**
     * Guest UUID to guide UUID, so a guest has at most one guide at a time.
     */
    private static final Map<UUID, UUID> GASTEN = new ConcurrentHashMap<>();
    /**
     * Last position where the player stood on ground with no closed zone around them, used as the
     * return point in opTick.
     */
    private static final Map<UUID, Vec3> VEILIG = new ConcurrentHashMap<>();

    /** Sends the guide into the spirit world; nearby players outside it come along as guests. */
    public static boolean stuur(ServerPlayer gids, String plek) {
        // Guests are only gathered when the guide is not yet in the spirit world, and players
        // already inside it are never taken along.
        List<ServerPlayer> mee = new ArrayList<>();
        if (!Geestenwereld.in(gids)) {
            for (ServerPlayer q : gids.level().players()) {
                if (q == gids || !q.isAlive() || q.isSpectator()) continue;
                if (q.distanceToSqr(gids) <= GAST_STRAAL * GAST_STRAAL && !Geestenwereld.in(q)) {
                    mee.add(q);
                }
            }
        }
        // If the guide cannot be moved, nobody moves and false is returned.
        if (!Geestenwereld.stuur(gids, plek)) return false;
        // Once the guide is moving on their own, they are no longer anyone's guest and stop
        // borrowing another guide's zones.
        GASTEN.remove(gids.getUUID());
        GeestSpel.binnen(gids);
        int i = 0;
        for (ServerPlayer q : mee) {
            // A guest whose own move fails is skipped, is not recorded and does not advance i.
            if (!Geestenwereld.stuur(q, plek)) continue;
            // Spreads the guests in a circle 1.6 blocks from the guide, starting at 0.6 rad: with
            // 3 guests the angles are 0.6, about 2.69 and about 4.79 rad.
            double hoek = 2 * Math.PI * (i++) / Math.max(1, mee.size()) + 0.6;
            Vec3 naast = gids.position().add(Math.cos(hoek) * 1.6, 0, Math.sin(hoek) * 1.6);
            q.teleportTo(gids.level(), naast.x, gids.getY(), naast.z, Set.of(), q.getYRot(), q.getXRot(), true);
            GASTEN.put(q.getUUID(), gids.getUUID());
            q.sendSystemMessage(Component.translatable("gui.guhs.einde2_geest_spel.gast.mee", gids.getDisplayName())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
            GeestSpel.binnen(q);
        }
        if (!mee.isEmpty()) {
            gids.sendSystemMessage(Component.translatable("gui.guhs.einde2_geest_spel.gast.gids",
                mee.size()).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return true;
    }

    /**
     * Scans every entry and returns only guests of this guide who are online and still in the
     * spirit world.
     */
    public static List<ServerPlayer> gastenBij(ServerPlayer gids) {
        List<ServerPlayer> uit = new ArrayList<>();
        MinecraftServer server = gids.level().getServer();
        if (server == null) return uit;
        for (Map.Entry<UUID, UUID> e : GASTEN.entrySet()) {
            if (!e.getValue().equals(gids.getUUID())) continue;
            ServerPlayer q = server.getPlayerList().getPlayer(e.getKey());
            if (q != null && Geestenwereld.in(q)) uit.add(q);
        }
        return uit;
    }

    /**
     * Own access is checked first, then the guide's access, which gids only gives while both
     * players are in the spirit world.
     */
    public static boolean zoneOpen(ServerPlayer p, String zone) {
        if (zoneOpenZelf(p, zone)) return true;
        ServerPlayer gids = gids(p);
        return gids != null && zoneOpenZelf(gids, zone);
    }

    /**
     * geest comes from the water flag or a finished water line, and lotus comes from the
     * white-lotus flag of the finale line.
     */
    public static boolean zoneOpenZelf(ServerPlayer p, String zone) {
        boolean geest = E2Verhaal.vlag(p, "guhvatar_water", "geest")
            || E2Verhaal.klaar(p, "guhvatar_water");
        boolean lotus = E2Verhaal.vlag(p, "guhvatar_finale", "witte_lotus");
        boolean eigen = (ARCHIEF.equals(zone) || EILAND_8.equals(zone)) && eigenGebied(p, zone);
        return regel(zone, geest, lotus, E2Verhaal.finaleKlaar(p), eigen);
    }

    /**
     * Order matters here: lotusarchief and eiland_8 depend only on eigen, even after the finale,
     * and any other name opens once finale is set. Before the finale, regel("koh_grot", false,
     * true, false, false) is true and regel("fang_pad", true, false, false, false) is false.
     */
    static boolean regel(String zone, boolean geest, boolean lotus, boolean finale, boolean eigen) {
        if (ARCHIEF.equals(zone) || EILAND_8.equals(zone)) return eigen;
        if (finale) return true;
        if (ZONES_GEEST.contains(zone)) return geest || lotus;
        if (ZONES_LOTUS.contains(zone)) return lotus;
        return false;
    }

    /**
     * The archive needs step 5 or more of the white-lotus line, and eiland_8 goes by pad8.
     */
    private static boolean eigenGebied(ServerPlayer p, String zone) {
        if (ARCHIEF.equals(zone)) return GeestLijnen.witteLotus().stap(p) >= 5;
        return GeestLijnen.pad8(p);
    }

    /**
     * meditatiecirkel is open with geest, lotus or the finale, and fang_pad with lotus or the
     * finale, so the result is true if any of those three holds.
     */
    public static boolean eigenToegang(ServerPlayer p) {
        return zoneOpenZelf(p, "meditatiecirkel") || zoneOpenZelf(p, "fang_pad");
    }

    /**
     * Returns null when the guide is offline or either player is outside the spirit world, but it
     * does not remove the entry.
     */
    @Nullable
    public static ServerPlayer gids(ServerPlayer p) {
        UUID g = GASTEN.get(p.getUUID());
        MinecraftServer server = p.level().getServer();
        if (g == null || server == null) return null;
        ServerPlayer gids = server.getPlayerList().getPlayer(g);
        return gids != null && Geestenwereld.in(gids) && Geestenwereld.in(p) ? gids : null;
    }

    /**
     * Ids whose boxes together mark out the area where lotus_ruines counts as closed.
     */
    static final List<String> COMPOUND = List.of("lotus_hof", "vleugel_bumi", "vleugel_pakguh",
        "vleugel_piandao", "vleugel_jeong_jeong", "vleugel_miroh", "ledenhof",
        "heiligdom", "lotusarchief", "poort_doorgang");

    /**
     * Joins every known box into one enclosing box with minmax and widens it by 2 sideways and 4
     * up and down. With no box known it returns true, so lotus_ruines then counts as closed
     * everywhere in its zone.
     */
    static boolean inCompound(ServerPlayer p) {
        AABB samen = null;
        for (String id : COMPOUND) {
            AABB d = GeestPlek.doos(id);
            if (d != null) samen = samen == null ? d : samen.minmax(d);
        }
        return samen == null || samen.inflate(2, 4, 2).contains(p.position());
    }

    @Nullable
    static String geslotenZone(ServerPlayer p) {
        // meditatiecirkel is never treated as closed here, and zones are matched against regions
        // named "zone_" plus the zone id. The first closed zone in Geestenwereld.ZONES order wins,
        // and archief and eiland_8 are checked after that by their own region ids.
        for (String z : Geestenwereld.ZONES) {
            if (!"meditatiecirkel".equals(z) && GeestPlek.in(p, "zone_" + z) && !zoneOpen(p, z)) {
                // lotus_ruines only counts as closed within the compound
                if ("lotus_ruines".equals(z) && !inCompound(p)) continue;
                return z;
            }
        }
        for (String z : List.of(ARCHIEF, EILAND_8)) {
            if (GeestPlek.in(p, z) && !zoneOpen(p, z)) return z;
        }
        return null;
    }


    static void opTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Runs once every 5 ticks, offset by entity id so players are spread over different ticks.
        if ((p.tickCount + p.getId()) % 5 != 0) return;
        if (!Geestenwereld.in(p)) {
            // Forgetting the point on leaving means a spot from an earlier visit is never used as
            // a return point.
            VEILIG.remove(p.getUUID());
            return;
        }
        if (p.isSpectator() || p.getAbilities().instabuild) return;
        String dicht = geslotenZone(p);
        if (dicht == null) {
            // Only positions on the ground are saved, so the player is never returned into
            // mid-air.
            if (p.onGround()) VEILIG.put(p.getUUID(), p.position());
            return;
        }
        Vec3 terug = VEILIG.get(p.getUUID());
        // With no saved point, the player goes to the arrival point that Geestenwereld.aankomst
        // gives for the current x and z.
        if (terug == null) {
            terug = Geestenwereld.aankomst(p.level(), p.getX(), p.getZ());
        }
        ServerLevel level = p.level();
        level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 1, p.getZ(), 24, 0.6, 0.8, 0.6, 0.01);
        // The player is turned 180 degrees with a level pitch, and motion and fall distance are
        // cleared so no momentum or fall damage carries over.
        p.teleportTo(level, terug.x, terug.y, terug.z, Set.of(), p.getYRot() + 180f, 0f, true);
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        p.sendOverlayMessage(Component.translatable(
                ARCHIEF.equals(dicht) ? "gui.guhs.einde2_geest_spel.mist.archief"
                : EILAND_8.equals(dicht) ? "gui.guhs.einde2_geest_spel.mist.eiland"
                                         : "gui.guhs.einde2_geest_spel.mist")
            .withStyle(ChatFormatting.LIGHT_PURPLE));
    }


    /**
     * Acts only when a player leaves the spirit world: their own guest link goes, and every guest
     * of theirs is unlinked. A guest still inside without access of their own gets a message and
     * is sent back, while the others stay. The entries are copied before iterating because they
     * are removed inside the loop.
     */
    static void opDimensie(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (event.getFrom() != Geestenwereld.DIM) return;
        GASTEN.remove(p.getUUID());
        MinecraftServer server = p.level().getServer();
        for (Map.Entry<UUID, UUID> e : List.copyOf(GASTEN.entrySet())) {
            if (!e.getValue().equals(p.getUUID())) continue;
            GASTEN.remove(e.getKey());
            ServerPlayer gast = server == null ? null : server.getPlayerList().getPlayer(e.getKey());
            if (gast == null || !Geestenwereld.in(gast) || eigenToegang(gast)) continue;
            gast.sendSystemMessage(Component.translatable(
                "gui.guhs.einde2_geest_spel.gast.wakker", p.getDisplayName())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
            Geestenwereld.terug(gast);
        }
    }

    static void opWeg(PlayerEvent.PlayerLoggedOutEvent event) {
        GASTEN.remove(event.getEntity().getUUID());
        VEILIG.remove(event.getEntity().getUUID());
    }

    /**
     * Passing null for gids clears the player's guest link.
     */
    static void zetGast(ServerPlayer p, @Nullable ServerPlayer gids) {
        if (gids == null) GASTEN.remove(p.getUUID());
        else GASTEN.put(p.getUUID(), gids.getUUID());
    }


    /**
     * Only records the wanted states in gewenst and reads the level without changing it. For each
     * closed zone, lanterns whose ids start with "padlantaarn_<zone>_" and that Schijn.dichtbij
     * accepts are set unlit if they have LIT, or to air otherwise, and air is left alone.
     */
    static void lantaarnsUit(ServerPlayer p, Map<BlockPos, BlockState> gewenst) {
        if (!Geestenwereld.in(p) || p.level().dimension() != Geestenwereld.DIM) return;
        for (String z : Geestenwereld.ZONES) {
            if (zoneOpen(p, z)) continue;
            for (String id : GeestPlek.reeks("padlantaarn_" + z + "_")) {
                BlockPos at = GeestPlek.pos(id);
                if (at == null || !Schijn.dichtbij(p, at)) continue;
                BlockState echt = p.level().getBlockState(at);
                if (echt.hasProperty(BlockStateProperties.LIT)) {
                    gewenst.put(at, echt.setValue(BlockStateProperties.LIT, false));
                } else if (!echt.isAir()) {
                    gewenst.put(at, Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    static boolean dichtVoor(ServerPlayer p, AABB doos, String zone) {
        return doos.contains(p.position()) && !zoneOpen(p, zone);
    }
}
