package nl.qualero.guhs.feature.safari;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Toegang tot de Safari: naar het park, en terug naar waar de speler vandaan kwam of
 * naar diens respawnplek.
 */
public final class SafariToegang {

    private SafariToegang() {}

    /** Brengt een speler naar het park. Niet zolang het park niet klaar is; true = de speler
     *  is overgezet. */
    public static boolean naarPark(ServerPlayer p) {
        var server = p.level().getServer();
        // Park niet klaar → niet warpen.
        ServerLevel level = nl.qualero.guhs.feature.safari.Safari.level(server);
        // When ParkBouwer.zorg reports the park is not ready, the player is not moved and false is
        // returned.
        if (level == null || !ParkBouwer.zorg(server)) {
            p.sendOverlayMessage(Component
                    .translatable("gui.guhs.safari.storing").withStyle(ChatFormatting.RED));
            return false;
        }
        boolean zelfde = nl.qualero.guhs.feature.safari.Safari.echt(p.level());
        // The return spot is only stored when coming from outside the park. Warping again inside
        // the park would otherwise overwrite it with a park position.
        if (!zelfde) {
            // Onthoud waar de speler was, voor terug
            CompoundTag hier = new CompoundTag();
            hier.putString("Dim", p.level().dimension().identifier().toString());
            hier.putDouble("X", p.getX());
            hier.putDouble("Y", p.getY());
            hier.putDouble("Z", p.getZ());
            hier.putFloat("Yaw", p.getYRot());
            hier.putFloat("Pitch", p.getXRot());
            nl.qualero.guhs.quest.GuhQuests.saved(p).put(TERUG, hier);
        }
        // Dieren aan de leash losmaken voor de warp
        for (net.minecraft.world.entity.Leashable dier :
                net.minecraft.world.entity.Leashable.leashableLeashedTo(p)) {
            // Leashes are dropped before the teleport, so no leashed animal stays tied to the
            // player across it.
            dier.dropLeash();
        }
        Vec3 aankomst = aankomst(level);
        // Dismount first, so the player arrives without the vehicle.
        p.stopRiding();
        p.teleport(new TeleportTransition(level, aankomst, Vec3.ZERO, aankomstYaw(),
                0.0f, TeleportTransition.DO_NOTHING));
        p.sendSystemMessage(Component.translatable("gui.guhs.safari.welkom")
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** Waar een bezoeker landt: naast de bus als die er is, anders bij de ingang van het park. */
    public static Vec3 aankomst(ServerLevel level) {
        AABB bus = nl.qualero.guhs.feature.safari.lobby.LobbyPlekken.get().bus;
        BlockPos in = nl.qualero.guhs.feature.safari.ParkData.get().ingang;
        int x = in.getX(), z = in.getZ(), y0 = in.getY();
        if (bus != null) {
            // Lands just beside the bus. For example, with a bus at minX 100 and minZ 50, the
            // player lands at x 94, z 58.
            x = (int) Math.floor(bus.minX) - 6;
            z = (int) Math.floor(bus.minZ) + 8;
            y0 = (int) Math.floor(bus.minY);
        }
        // Chunk laden zodat de hoogte klopt.
        level.getChunk(x >> 4, z >> 4);
        // Never lower than the bus floor or the entrance height.
        int y = Math.max(y0, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
        // +0.5 puts the player at the centre of the block.
        return new Vec3(x + 0.5, y, z + 0.5);
    }

    /** Met de bus kijkt de bezoeker naar yaw 180, anders in de richting van de ingang. */
    public static float aankomstYaw() { return nl.qualero.guhs.feature.safari.lobby.LobbyPlekken.get().bus != null ? 180.0f : nl.qualero.guhs.feature.safari.ParkData.get().ingangYaw; }

    /** Terug: naar de bewaarde plek van de bezoeker, of naar de respawnplek. */
    public static boolean terug(ServerPlayer p) {
        // Only works from inside the park; elsewhere it does nothing and returns false.
        if (!nl.qualero.guhs.feature.safari.Safari.echt(p.level())) return false;
        var server = p.level().getServer();
        CompoundTag t = nl.qualero.guhs.quest.GuhQuests.saved(p).getCompound(TERUG).orElse(null);
        p.stopRiding();
        // Alleen terug naar een bestaande dimensie die niet de Safari is.
        if (t != null) {
            var id = net.minecraft.resources.Identifier.tryParse(t.getStringOr("Dim", ""));
            var dim = id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
            // A stored Safari dimension is treated like an unknown one, so terug never lands back
            // in the park.
            ServerLevel level = dim == null || dim == nl.qualero.guhs.feature.safari.Safari.DIM
                    ? null : server.getLevel(dim);
            if (level != null) {
                // The spot is only removed on a successful return. If the dimension is
                // unavailable, the tag stays.
                nl.qualero.guhs.quest.GuhQuests.saved(p).remove(TERUG);
                p.teleport(new TeleportTransition(level,
                        new Vec3(t.getDoubleOr("X", 0), t.getDoubleOr("Y", 80), t.getDoubleOr("Z", 0)), Vec3.ZERO,
                        t.getFloatOr("Yaw", 0f), t.getFloatOr("Pitch", 0f), TeleportTransition.DO_NOTHING));
                return true;
            }
        }
        // Geen bruikbare bewaarde plek → naar de respawnplek.
        p.teleport(p.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING));
        return true;
    }

    /** Sleutel voor de terugplek. */
    public static final String TERUG = "guhs_safari_terug";
}
