package nl.qualero.guhs.feature.einde2.sponsguh;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.quest.GuhQuests;

/** Het Knabbelburgermobiel: neerzetten, opruimen en terugvinden. */
public final class Knabbelburgermobiel {
    /**
     * Key in the player's saved quest data, holding the mobiel's UUID as text.
     */
    private static final String KEY = "guhs_einde2_sponsguh_wezens_mobiel";

    private Knabbelburgermobiel() {
    }

    /**
     * Zet 'm neer op de gegeven plek en richting.
     *
     * @param voor de speler van wie 'ie wordt, of null voor een mobiel zonder eigenaar
     */
    @Nullable
    public static KnabbelburgermobielEntity zet(ServerLevel level, Vec3 plek, float yaw,
                                                @Nullable ServerPlayer voor) {
        KnabbelburgermobielEntity mobiel = E2SponsguhFeature.KNABBELBURGERMOBIEL.get()
                .create(level, EntitySpawnReason.TRIGGERED);
        if (mobiel == null) {
            return null;
        }
        mobiel.snapTo(plek.x, plek.y, plek.z, yaw, 0);
        if (voor != null) {
            // Must run before the new id is stored, because ruimOp removes this key.
            ruimOp(voor); // er past maar één mobiel die van jou is
            mobiel.zetVoor(voor.getUUID());
            GuhQuests.saved(voor).putString(KEY, mobiel.getUUID().toString());
        }
        // Without an owner nothing is stored, so van() never finds this mobiel.
        level.addFreshEntity(mobiel);
        return mobiel;
    }

    /** Ruimt het mobiel van de speler op en vergeet 'm. */
    public static void ruimOp(ServerPlayer voor) {
        KnabbelburgermobielEntity mobiel = van(voor);
        // The key is dropped even if the entity can't be found, so the player always forgets it.
        GuhQuests.saved(voor).remove(KEY);
        if (mobiel != null) {
            mobiel.opgeruimd();
        }
    }

    /** Het mobiel van de speler, of null. Zoekt in alle dimensies. */
    @Nullable
    public static KnabbelburgermobielEntity van(ServerPlayer voor) {
        String s = GuhQuests.saved(voor).getStringOr(KEY, "");
        if (s.isEmpty()) {
            return null;
        }
        UUID id;
        try {
            id = UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null; // ongeldige id
        }
        // getEntity only sees loaded entities, so a mobiel in an unloaded chunk gives null.
        for (ServerLevel dimensie : voor.level().getServer().getAllLevels()) {
            Entity e = dimensie.getEntity(id);
            if (e instanceof KnabbelburgermobielEntity mobiel && mobiel.isAlive()) {
                return mobiel;
            }
        }
        return null;
    }

    /** Is dit het mobiel dat bij de speler is opgeslagen? */
    static boolean isDeEchte(ServerPlayer voor, UUID mobiel) {
        // Compares the stored text only, so it works without the entity being loaded.
        return mobiel.toString().equals(GuhQuests.saved(voor).getStringOr(KEY, ""));
    }
}
