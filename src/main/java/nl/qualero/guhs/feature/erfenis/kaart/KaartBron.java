package nl.qualero.guhs.feature.erfenis.kaart;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * De plek waar de kaart z'n dorpen vandaan haalt (zie bijvoorbeeld {@link KaartBronErfenis}).
 */
public interface KaartBron {
    /** De spelersdorpen op de kaart. */
    List<KaartDorp> spelerDorpen(MinecraftServer server, long nu);

    /** Welk dorp is van deze speler? */
    @Nullable
    UUID eigenDorp(ServerPlayer p);

    /**
     * Laat een speler een dorp bezoeken. Geeft {@code true} als dat lukte, anders {@code false}; de reden staat dan
     * al in de chat. {@code npc} is, indien gegeven, het NPC-dorp achter {@code dorp}.
     */
    boolean bezoek(ServerPlayer p, UUID dorp, @Nullable NpcDorp npc, boolean bovenaanzicht);

    /** Een NPC-dorp kwam op de kaart of veranderde. */
    default void npcVeranderd(MinecraftServer server, NpcDorp dorp) {}

    /** Een NPC-dorp verdween van de kaart. */
    default void npcWeg(MinecraftServer server, NpcDorp dorp) {}

    /** Het hoeve-level van het dorp van deze speler; 1 als hij geen dorp op de kaart heeft. */
    default int hoeveLevel(MinecraftServer server, UUID speler) {
        // Scans every player village and matches its id against the player's UUID. An
        // implementation with direct lookup can override this.
        for (KaartDorp d : spelerDorpen(server, System.currentTimeMillis())) {
            if (d.id().equals(speler)) {
                return d.hoeve();
            }
        }
        return 1;
    }

    /** Het marktplein-level van deze speler; standaard 0. */
    default int marktpleinLevel(MinecraftServer server, UUID speler) {
        // Sources without marketplaces keep 0.
        return 0;
    }

    /** De cellen die door spelersdorpen bezet zijn. */
    default Set<Long> bezetteCellen(MinecraftServer server) {
        Set<Long> s = new HashSet<>();
        // Cells are keyed by KaartData.sleutel. Two villages on one cell give a single entry.
        for (KaartDorp d : spelerDorpen(server, System.currentTimeMillis())) {
            s.add(KaartData.sleutel(d.cx(), d.cz()));
        }
        return s;
    }
}
