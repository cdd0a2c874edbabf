package nl.qualero.guhs.feature.safari.lobby;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.safari.ParkBouwer;
import nl.qualero.guhs.feature.safari.Safari;
import nl.qualero.guhs.registry.ModEntities;

/**
 * Keeps AANTAL visitor Guhs, marked with TAG, on the lobby square. Every round it sends strays
 * back to the square and spawns new ones for any that are missing.
 */
public final class Bezoekers {

    public static final String TAG = "guhs_safari_bezoeker";
    static final int AANTAL = 8;
    private static final int ELKE = 200;
    /** Per slot de kledingnamen om te proberen; de eerste die bestaat wordt gedragen. */
    private static final List<List<String>> PAKJES = List.of(
            List.of("SAFARI_HOEDJE", "SAFARIHOEDJE", "SAFARI_HOED", "STRAW_HAT"),
            List.of("KAKI_VESTJE", "SAFARI_VESTJE", "SAFARI_VEST", "VISVEST"),
            List.of("VERREKIJKER", "SAFARI_VERREKIJKER", "GUH_BACKPACK"));

    static void tick(MinecraftServer server) {
        // Runs once per 200 server ticks, on the tick where the count modulo 200 is 7.
        if (server.getTickCount() % ELKE != 7) {
            return;
        }
        ServerLevel level = Safari.level(server);
        if (level == null || level.players().isEmpty() || !ParkBouwer.klaar(server)) {
            return;
        }
        LobbyPlekken l = LobbyPlekken.get();
        BlockPos c = l.plein;
        int r = l.pleinStraal;
        // Skips the round if the square is unset or the chunks of the search box, with their
        // entities, are not all loaded. Counting in an unloaded chunk would find no one, and a
        // fresh batch would be spawned each round.
        if (c.equals(BlockPos.ZERO) || !level.hasChunk(c.getX() >> 4, c.getZ() >> 4) || !geladen(level, c, r)) {
            return;
        }

        // de onze op dit plein tellen — niet elke Guh in de wereld
        List<GuhEntity> er = level.getEntitiesOfClass(GuhEntity.class,
                new AABB(c).inflate(r + 40, 30, r + 40), g -> g.entityTags().contains(TAG));
        // wie te ver weg of te laag staat, terugzetten op het plein
        for (GuhEntity g : er) {
            // Distance is measured horizontally only, at the Guh's own height, with a leash of r +
            // 12. A Guh more than 6 below the square is also away. Guhs outside the search box (r
            // + 40 across, 30 up or down) are neither counted nor returned.
            boolean thuis = g.distanceToSqr(c.getX() + 0.5, g.getY(), c.getZ() + 0.5) <= (double) (r + 12) * (r + 12)
                    && g.getY() >= c.getY() - 6;
            if (!thuis) {
                BlockPos p = plek(level, c, r, g.getRandom());
                g.teleportTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
            }
        }
        // This only tops up and never removes extras. For example, 5 found means 3 are made.
        for (int i = er.size(); i < AANTAL; i++) {
            maak(level, plek(level, c, r, level.getRandom()));
        }
    }

    /** Whether every chunk in the search box has its entities loaded. */
    private static boolean geladen(ServerLevel level, BlockPos c, int r) {
        int d = r + 40;
        for (int x = (c.getX() - d) >> 4; x <= (c.getX() + d + 1) >> 4; x++) {
            for (int z = (c.getZ() - d) >> 4; z <= (c.getZ() + d + 1) >> 4; z++) {
                if (!level.areEntitiesLoaded(ChunkPos.asLong(x, z))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Een droge plek op het maaiveld van het plein, anders het midden. */
    private static BlockPos plek(ServerLevel level, BlockPos c, int r, RandomSource rnd) {
        for (int t = 0; t < 12; t++) {
            // x and z range over c ± r. With r = 10, nextInt(21) gives 0..20, and subtracting 10
            // gives -10..10.
            int x = c.getX() + rnd.nextInt(2 * r + 1) - r;
            int z = c.getZ() + rnd.nextInt(2 * r + 1) - r;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // The heightmap y is the first free block above the ground. A spot passes if it is
            // within 2 blocks of the square's height and has no fluid just below. After 12 misses
            // the centre is used.
            if (Math.abs(y - c.getY()) <= 2 && level.getFluidState(new BlockPos(x, y - 1, z)).isEmpty()) {
                return new BlockPos(x, y, z);
            }
        }
        return c;
    }

    static void maak(ServerLevel level, BlockPos p) {
        maak(level, p, TAG);
    }

    /**
     * The tag is a parameter so that Guhs spawned with a different tag are still counted as
     * visitors by isBezoeker.
     */
    static void maak(ServerLevel level, BlockPos p, String tag) {
        GuhEntity g = ModEntities.GUH.get().create(level, EntitySpawnReason.TRIGGERED);
        if (g == null) {
            return;
        }
        g.setVariant(GuhVariant.roll(level.getRandom()));
        for (List<String> slot : PAKJES) {
            for (String naam : slot) {
                try {
                    // valueOf throws for a name this enum does not have. The first name that
                    // exists is worn, and if none exists the slot stays empty.
                    g.wear(GuhClothes.valueOf(naam));
                    break;
                } catch (IllegalArgumentException ignored) {
                    // op deze versie heet het anders — de volgende naam
                }
            }
        }
        g.addTag(tag);
        // Without this the visitors could despawn and would need to be spawned again.
        g.setPersistenceRequired();
        g.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, level.getRandom().nextFloat() * 360, 0);
        level.addFreshEntity(g);
    }

    /** Een bezoeker, of een Guh met de speler-tag. */
    static boolean isBezoeker(Entity e) {
        return e instanceof GuhEntity
                && (e.entityTags().contains(TAG) || e.entityTags().contains("guhs_safari_speler"));
    }

    /** Aanklikken praat, in plaats van de gewone interactie. */
    static void opInteractie(PlayerInteractEvent.EntityInteract event) {
        if (!isBezoeker(event.getTarget())) {
            return;
        }
        // Both hands fire this event and both are cancelled. Only the main hand talks, so one
        // click gives one line.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getEntity() instanceof ServerPlayer p && event.getHand() == InteractionHand.MAIN_HAND) {
            praat(p, event.getTarget());
        }
    }

    /**
     * Same handling for the position-specific interact event, so neither event falls through to
     * the normal interaction.
     */
    static void opInteractieSpecifiek(PlayerInteractEvent.EntityInteractSpecific event) {
        if (isBezoeker(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (event.getEntity() instanceof ServerPlayer p && event.getHand() == InteractionHand.MAIN_HAND) {
                praat(p, event.getTarget());
            }
        }
    }

    /** Laatste praatmoment per speler, tegen dubbele klikken. */
    private static final Map<UUID, Long> LAATST = new ConcurrentHashMap<>();

    /** Een van vijf lijnen, per Guh verschillend en wisselend in de tijd. */
    static void praat(ServerPlayer p, Entity guh) {
        long nu = p.level().getGameTime();
        // A 5-tick cooldown per player. The default of -100 lets a player's first click always
        // pass. Entries are never removed.
        if (LAATST.getOrDefault(p.getUUID(), -100L) > nu - 5) {
            return;
        }
        LAATST.put(p.getUUID(), nu);
        // The index stays per Guh and moves on every 100 ticks. floorMod keeps it in 0..4 even for
        // a negative hash, matching the language keys .0 to .4.
        int i = Math.floorMod(guh.getUUID().hashCode() + (int) (nu / 100), 5);
        p.sendSystemMessage(Component.translatable("gui.guhs.safari.bezoeker." + i).withStyle(ChatFormatting.YELLOW));
    }

    private Bezoekers() {
    }
}
