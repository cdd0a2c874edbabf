package nl.qualero.guhs.feature.einde2.h3aarde;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.reizen.E2Team;
import nl.qualero.guhs.feature.huisje.Huisje;
import nl.qualero.guhs.feature.huisje.Huisjes;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/**
 * Theebezoek: staat er een theeset in een gekocht huisje en is de eigenaar dichtbij, dan
 * komen zijn teamleden (het {@link E2Team}) rond de theeset staan. Loopt de eigenaar weg
 * of is de theeset verdwenen, dan gaan ze weer weg. Zowel het komen als het gaan zit hier.
 */
public final class H3Theebezoek {

    private H3Theebezoek() {
    }

    /** Om de hoeveel ticks er gekeken wordt. */
    public static final int ELKE = 100;
    /** Spawn wanneer de eigenaar binnen dit bereik van de theeset is. */
    public static final double DICHTBIJ = 16.0;
    /** Despawn wanneer de theeset verder weg is dan dit (of niet meer bestaat). */
    public static final double WEG = 24.0;

    /** Plek-label voor de theebezoek-acteurs. */
    public static final String PLEK = "einde2_h3_aarde/theebezoek";

    /** Actieve theebezoekjes: eigenaar-uuid -> positie van zijn theeset. */
    private static final Map<UUID, BlockPos> AAN = new ConcurrentHashMap<>();

    static void opTick(ServerTickEvent.Post event) {
        // Runs once per ELKE ticks, on ticks 17, 117, 217 and so on.
        if (event.getServer().getTickCount() % ELKE != 17) return;

        // Eerst de theebezoekjes van weggelopen/ontbrekende theesets opruimen.
        for (var e : AAN.entrySet()) {
            ServerPlayer eigenaar = event.getServer().getPlayerList().getPlayer(e.getKey());
            // A visit is kept only while the owner is online, closer than WEG (24) to the set's
            // centre, and the block there is still a theeset. Spawning needs DICHTBIJ (16), so an
            // owner moving between 16 and 24 does not make the visitors flicker.
            if (eigenaar != null && e.getValue().closerToCenterThan(eigenaar.position(), WEG)
                    && eigenaar.level().getBlockEntity(e.getValue()) instanceof H3Blokken.TheesetBlockEntity) {
                continue;
            }
            // Actors are removed only when the owner is online. An offline owner's entry is still
            // dropped.
            if (eigenaar != null) H3Acteurs.wegAlle(eigenaar, "thee_");
            AAN.remove(e.getKey());
        }

        // Dan nieuwe bezoekjes: een theeset in een gekochte structuur, eigenaar dichtbij.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            for (BlockPos set : H3Blokken.TheesetBlockEntity.in(level)) {
                ServerPlayer eigenaar = eigenaar(level, set);
                // Only one visit per owner at a time: a second theeset does not start another one
                // while the first is registered.
                if (eigenaar == null || AAN.containsKey(eigenaar.getUUID())) continue;
                if (set.closerToCenterThan(eigenaar.position(), DICHTBIJ)) {
                    kom(eigenaar, level, set);
                }
            }
        }
    }

    /** De eigenaar van het gekochte huisje rond de theeset, als die online is in deze wereld. */
    @Nullable
    static ServerPlayer eigenaar(ServerLevel level, BlockPos set) {
        // The search radius is 34, but a house only counts if its area actually contains the set.
        for (Huisje h : Huisjes.rond(level, set, 34)) {
            if (!h.inGebied(set)) continue;
            // The owner must be in this same level, not just online somewhere.
            if (level.getPlayerByUUID(h.eigenaar()) instanceof ServerPlayer p && p.level() == level) return p;
        }
        return null;
    }

    /** Plaatst de team-theebezoekjes op vrije plekken dicht bij de theeset. Geeft terug tot welke plek er gevuld is. */
    static int kom(ServerPlayer eigenaar, ServerLevel level, BlockPos set) {
        List<GuhNpcEntity.Kind> team = E2Team.team(eigenaar);
        if (team.isEmpty()) return 0;

        // n is the next free slot index to try. It moves past every slot used, so no two visitors
        // share a spot.
        int n = 0;
        Direction[] kanten = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        // There are at most eight slots: indices 0–3 are N/E/S/W at distance 2, and 4–7 are the
        // same sides at distance 3. For example, k=5 gives EAST at 1+1+1=3.
        for (int i = 0; i < team.size() && n < kanten.length * 2; i++) {
            BlockPos plek = null;
            for (int k = n; k < kanten.length * 2 && plek == null; k++) {
                BlockPos b = set.relative(kanten[k % 4], 1 + k / 4 + 1);
                // A slot needs no collision at both foot and head height.
                if (level.getBlockState(b).getCollisionShape(level, b).isEmpty()
                        && level.getBlockState(b.above()).getCollisionShape(level, b.above()).isEmpty()) {
                    plek = b;
                    n = k + 1;
                }
            }
            // Placement stops at the first member without a free slot; later members are not
            // placed.
            if (plek == null) break;
            Vec3 waar = Vec3.atBottomCenterOf(plek);
            float yaw = Cutscene.yawVan(Vec3.atCenterOf(set).subtract(waar));
            // The id suffix is the team index. The "thee_" prefix is what the cleanup pass removes
            // by.
            H3Acteurs.npc(eigenaar, "thee_" + i, team.get(i), level, waar, yaw, PLEK, false);
        }
        // The visit is registered even if nobody found a slot, so it is not retried until cleanup
        // drops it. An empty team returns earlier without registering and is retried on every
        // check.
        AAN.put(eigenaar.getUUID(), set.immutable());
        // This returns one past the last slot index used, not the number of visitors placed.
        return n;
    }
}
