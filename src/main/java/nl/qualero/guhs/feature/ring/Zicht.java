/*
 * Decides per player whether a tagged entity may be seen, and keeps clients in line with that. A
 * rule lives on the entity itself: a scoreboard tag marks that it has a rule, and its persistent
 * data holds the owner UUID, the step ranges, or both. `magZien` is the single check; the
 * `StartTracking` listener in `register` runs it each time a player starts tracking an entity.
 * `kijkOpnieuw` runs it again for everything around a player after that player's step has changed.
 * Hiding sends only a client-side remove packet; the entity stays in the world and keeps ticking.
 */
package nl.qualero.guhs.feature.ring;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.verhaal.Verhaallijnen;

/**
 * Wie ziet welk wezen. Een wezen kan alleen voor één speler zijn ({@link #alleenVoor}), of alleen
 * te zien in bepaalde stappen van een verhaallijn ({@link #alleenBij}). Wezens zonder regel ziet
 * iedereen. Een toeschouwer ziet alles; creative spelers zien alles behalve wat
 * {@linkplain #streng streng} is.
 */
public final class Zicht {

    /** Tag van elk wezen met een zichtregel. */
    public static final String TAG = "guhs_ring_zicht";
    /** Tag van een wezen dat ook creative spelers niet buiten zijn stappen zien. */
    public static final String STRENG = "guhs_ring_zicht_streng";
    /** Persistente sleutel: de UUID van de enige speler die het wezen ziet. */
    public static final String ALLEEN = "guhs_ring_alleen";
    /** Persistente sleutel: {@code <lijn>:<van>-<tot>[,<van>-<tot>...]}. */
    public static final String BIJ = "guhs_ring_bij";

    /** Hoe ver om een speler {@link #kijkOpnieuw} kijkt. */
    static final double BEREIK = 128.0;

    private Zicht() {}

    /** Verbergt een wezen meteen weer voor wie het niet mag zien, zodra die het gaat volgen. */
    static void register() {
        // The event fires when the server starts tracking the entity for this player, so the spawn
        // has just been sent; the remove packet follows right behind it.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.StartTracking e) -> {
            if (e.getEntity() instanceof ServerPlayer p && !magZien(p, e.getTarget())) verberg(p, e.getTarget());
        });
    }

    /** Alleen deze speler ziet het wezen. */
    public static void alleenVoor(Entity e, UUID speler) {
        // TAG is what `magZien` and `kijkOpnieuw` filter on, so a rule written without this tag is
        // never looked at.
        e.addTag(TAG);
        e.getPersistentData().putString(ALLEEN, speler.toString());
    }

    /**
     * Alleen te zien voor spelers die in deze lijn op een stap binnen een van de bereiken staan;
     * {@code bereiken} zijn paren van en tot (beide inbegrepen).
     */
    public static void alleenBij(Entity e, String lijn, int... bereiken) {
        // For lijn "x" and bereiken 2, 4, 7, 7 this builds "x:2-4,7-7". An odd last number has no
        // partner and is left out.
        StringBuilder s = new StringBuilder(lijn).append(':');
        for (int i = 0; i + 1 < bereiken.length; i += 2) {
            if (i > 0) s.append(',');
            s.append(bereiken[i]).append('-').append(bereiken[i + 1]);
        }
        // Calling this again replaces the earlier ranges, because the key is overwritten rather
        // than appended to.
        e.addTag(TAG);
        e.getPersistentData().putString(BIJ, s.toString());
    }

    /** Ook creative spelers zien het wezen alleen volgens de regel. */
    public static void streng(Entity e) {
        e.addTag(STRENG);
    }

    /** Haalt elke zichtregel weg: iedereen ziet het wezen weer. */
    public static void voorIedereen(Entity e) {
        // Both tags and both keys have to go; a leftover ALLEEN or BIJ would apply again as soon
        // as TAG came back.
        e.removeTag(TAG);
        e.removeTag(STRENG);
        CompoundTag data = e.getPersistentData();
        data.remove(ALLEEN);
        data.remove(BIJ);
    }

    /** De enige speler die dit wezen ziet, of null. */
    @Nullable
    public static UUID eigenaar(Entity e) {
        // A missing key gives the empty default. An empty or unparsable value returns null, and
        // `magZien` then treats the entity as having no owner rule.
        String s = e.getPersistentData().getStringOr(ALLEEN, "");
        if (s.isEmpty()) return null;
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException x) {
            return null;
        }
    }

    /** Mag deze speler dit wezen zien? */
    public static boolean magZien(ServerPlayer p, Entity e) {
        // The checks run in order and stop at the first one that decides. Spectators and entities
        // without TAG pass at once, and creative players pass unless STRENG is set. After that the
        // owner rule and the step rule must both hold.
        if (p.isSpectator() || !e.entityTags().contains(TAG)) return true;
        if (p.isCreative() && !e.entityTags().contains(STRENG)) return true;
        UUID eigenaar = eigenaar(e);
        if (eigenaar != null && !eigenaar.equals(p.getUUID())) return false;
        String bij = e.getPersistentData().getStringOr(BIJ, "");
        return bij.isEmpty() || binnen(p, bij);
    }

    /** Staat de speler in de lijn van {@code bij} op een stap binnen een van de bereiken? */
    private static boolean binnen(ServerPlayer p, String bij) {
        // The last colon splits, so a line name that contains colons itself stays whole. With no
        // colon at all, every player passes.
        int dubbel = bij.lastIndexOf(':');
        if (dubbel < 0) return true;
        Verhaallijn lijn = Verhaallijnen.van(bij.substring(0, dubbel));
        // If the line is unknown, the player counts as being on step 0, so a range such as 0-2
        // still matches.
        int stap = lijn == null ? 0 : lijn.stap(p);
        for (String bereik : bij.substring(dubbel + 1).split(",")) {
            // The search starts at index 1 so that a leading minus sign is not taken for the
            // separator: "-1-3" splits at index 2 and gives -1 to 3.
            int streep = bereik.indexOf('-', 1);
            if (streep < 0) continue;
            try {
                int van = Integer.parseInt(bereik.substring(0, streep));
                int tot = Integer.parseInt(bereik.substring(streep + 1));
                if (stap >= van && stap <= tot) return true;
            } catch (NumberFormatException x) {
                // A malformed range matches nothing.
            }
        }
        return false;
    }

    /**
     * Bekijkt de wezens met een regel rond de speler opnieuw, bv. na een nieuwe stap: wat hij
     * niet meer mag zien verdwijnt, wat hij nu wel mag zien komt terug.
     */
    public static void kijkOpnieuw(ServerPlayer p) {
        // The box is the player's bounding box grown by BEREIK (128) on every side. Entities
        // outside it keep whatever the client last received.
        ServerLevel level = p.level();
        List<Entity> terug = new ArrayList<>();
        for (Entity e : level.getEntities((Entity) null, p.getBoundingBox().inflate(BEREIK),
                x -> x.entityTags().contains(TAG))) {
            // Entities that are visible are only collected here. They are re-sent after the loop,
            // which also reaches players who could already see them.
            if (magZien(p, e)) terug.add(e);
            else verberg(p, e);
        }
        // Tracking the entity anew sends it to every player that may see it; the listener above
        // hides it again from the others.
        for (Entity e : terug) {
            level.getChunkSource().removeEntity(e);
            level.getChunkSource().addEntity(e);
        }
    }

    /**
     * A player with no connection gets no packet; nothing else happens.
     */
    private static void verberg(ServerPlayer p, Entity e) {
        if (p.connection != null) p.connection.send(new ClientboundRemoveEntitiesPacket(e.getId()));
    }
}
