package nl.qualero.guhs.feature.safari.lobby;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.safari.ParkBouwer;
import nl.qualero.guhs.feature.safari.Safari;
import nl.qualero.guhs.quest.Scorebord;
import nl.qualero.guhs.registry.ModEntities;

/**
 * De NPC's in de Safarilobby: persistente {@link GuhNpcEntity}s op hun vaste
 * plekken uit {@link LobbyPlekken}, met een naambord erboven.
 *
 * <p>Precies eentje per plek: {@link #zorg} ruimt dubbelen op, spawnt een
 * ontbrekende NPC en zet een verschoven NPC terug op zijn plek.
 */
public final class SafariNpcs {
    /** Hoe hoog het naambord boven de NPC zweeft (in blokken, bij schaal 1). */
    private static final double KOP_Y = 2.35;

    /** Elke 100 ticks controleren, niet elke tick. */
    private static final int ELKE = 100;

    static void tick(MinecraftServer server) {
        // At 20 ticks per second this runs about once every 5 seconds.
        if (server.getTickCount() % ELKE != 0) return;
        ServerLevel level = Safari.level(server);
        // With no players present or the park not built, there is nothing to load or check.
        if (level == null || level.players().isEmpty() || !ParkBouwer.klaar(server)) return;
        for (LobbyPlekken.Npc n : LobbyPlekken.get().npcs) zorg(level, n);
    }

    /**
     * De NPC die op de plek met dit id staat. Null als het id onbekend is of
     * er niemand staat.
     */
    @Nullable
    public static GuhNpcEntity van(ServerLevel level, String id) {
        LobbyPlekken.Npc n = LobbyPlekken.get().npc(id);
        if (n == null) return null;
        Vec3 pos = Vec3.atBottomCenterOf(n.pos());
        // This searches 3 blocks around the spot and returns the first match, not necessarily the
        // nearest.
        List<GuhNpcEntity> hier = level.getEntitiesOfClass(GuhNpcEntity.class,
            new AABB(pos, pos).inflate(3), e -> e.getKind() == n.kind());
        return hier.isEmpty() ? null : hier.get(0);
    }

    /** Houdt precies één NPC op de plek: de overtollige weg, zo nodig een nieuwe
     *  spawnen of de bestaande terugzetten, en dan het naambord tonen. False als
     *  de chunk nog niet geladen is of het spawnen mislukt. */
    static boolean zorg(ServerLevel level, LobbyPlekken.Npc n) {
        BlockPos blok = n.pos();
        Vec3 pos = Vec3.atBottomCenterOf(blok);
        // Alleen zoeken als de chunk en zijn entities geladen zijn; anders de volgende keer opnieuw.
        if (!level.hasChunk(blok.getX() >> 4, blok.getZ() >> 4)
            || !level.areEntitiesLoaded(ChunkPos.pack(blok))) return false;
        List<GuhNpcEntity> hier = level.getEntitiesOfClass(GuhNpcEntity.class,
            new AABB(pos, pos).inflate(2.5, 3, 2.5), e -> e.getKind() == n.kind());
        // Nearest first, so index 0 is the one kept.
        hier.sort(Comparator.comparingDouble(e -> e.distanceToSqr(pos)));
        // Alleen de dichtstbijzijnde blijft, de rest gaat weg
        for (int i = 1; i < hier.size(); i++) hier.get(i).discard();
        if (hier.isEmpty()) {
            GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level,
                EntitySpawnReason.TRIGGERED);
            // create may give null. Returning false leaves the spawn for the next check.
            if (npc == null) return false;
            npc.setKind(n.kind());
            npc.snapTo(pos.x, pos.y, pos.z, n.yaw(), 0);
            // Yaw ook op hoofd en lichaam, zodat de NPC meteen de goede kant op kijkt
            npc.setYHeadRot(n.yaw());
            npc.setYBodyRot(n.yaw());
            // Without this the NPC could despawn like a normal mob.
            npc.setPersistenceRequired();
            level.addFreshEntity(npc);
        } else if (hier.get(0).distanceToSqr(pos) > 0.05) {
            hier.get(0).snapTo(pos.x, pos.y, pos.z, n.yaw(), 0);
        }
        // Naambord met de vertaalde naam van de soort, op een hoogte die meeschaalt met de NPC
        Component kop = Component.translatable("entity.guhs.guh_npc." + n.kind().id())
            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        // For example, scale 2 puts the label 4.7 blocks up. The key contains the spot id, so each
        // spot has its own label.
        Scorebord.show(level, pos.add(0, KOP_Y * n.kind().scale, 0), "safari_npc_" + n.id(), kop);
        return true;
    }

    private SafariNpcs() {}
}
