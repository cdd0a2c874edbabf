package nl.qualero.guhs.feature.guhwinter.npc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.guhwinter.plein.GuhwinterAnkers;

import org.slf4j.Logger;

/**
 * Ankerlijst voor de Guhwinter-NPCs: de standplaatsen, opgezocht op naam via een verwisselbare {@link Bron}.
 */
public final class NpcAnkers {
    private NpcAnkers() {}

    /** Een standplaats: plek + blik-richting. */
    public record Anker(Vec3 pos, float yaw) {}

    /** De bron waaruit een naam een plek opzoekt. */
    public interface Bron {
        /**
         * Null means the name has no known spot; get passes that null on unchanged.
         */
        @Nullable
        Anker get(MinecraftServer server, String naam);
    }

    /** De bron die {@link #get} gebruikt — standaard {@link #uitPlein}. */
    public static Bron bron = NpcAnkers::uitPlein;

    /**
     * Leest de standplaats uit {@link GuhwinterAnkers}. Een heel getal voor x of z wordt het midden van het blok.
     */
    private static @Nullable Anker uitPlein(MinecraftServer server, String naam) {
        var ank = GuhwinterAnkers.zoek(naam);
        if (ank == null) return null;
        double x = ank.x(), z = ank.z();
        // Only whole numbers shift: x = -306 becomes -305.5, the middle of the block from -306 to
        // -305, while 12.3 stays. The height is never shifted.
        if (x == Math.floor(x)) x += 0.5;
        if (z == Math.floor(z)) z += 0.5;
        return new Anker(new Vec3(x, ank.y(), z), ank.yaw());
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<String, Anker> CACHE = new HashMap<>();
    /** Welke ResourceManager we voor de cache gebruikten — na een `/reload` een andere: dan opnieuw lezen. */
    private static @Nullable ResourceManager gelezenVan;

    /** De bekende plek van <code>naam</code> — <code>null</code> als die niet gevonden wordt. */
    public static @Nullable Anker get(MinecraftServer server, String naam) {
        // Every lookup goes through the current bron, so replacing bron switches the source for
        // all callers at once.
        return bron.get(server, naam);
    }

    /** Leest de standplaats uit <code>guhwinter/ankers.json</code>, gecachet per ResourceManager. */
    private static synchronized @Nullable Anker uitJson(MinecraftServer server, String naam) {
        ResourceManager rm = server.getResourceManager();
        // Compared by identity: a new ResourceManager instance empties and refills the cache.
        // gelezenVan is set before reading, so a missing or broken file is only read again after
        // the next change.
        if (rm != gelezenVan) {
            gelezenVan = rm;
            CACHE.clear();
            lees(rm);
        }
        return CACHE.get(naam);
    }

    private static void lees(ResourceManager rm) {
        var res = rm.getResource(Guhs.id("guhwinter/ankers.json"));
        // Without the file the cache stays empty and every name yields null.
        if (res.isEmpty()) return;
        try (Reader in = res.get().openAsReader()) {
            JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
            // De lijst staat óf onder "ankers", óf direct in de root.
            if (root.has("ankers") && root.get("ankers").isJsonObject())
                root = root.getAsJsonObject("ankers");
            for (var e : root.entrySet()) {
                // An entry that is not an object, or lacks x, y or z, is skipped; a missing yaw
                // becomes 0.
                if (!e.getValue().isJsonObject()) continue;
                JsonObject o = e.getValue().getAsJsonObject();
                if (!o.has("x") || !o.has("y") || !o.has("z")) continue;
                double x = o.get("x").getAsDouble(), y = o.get("y").getAsDouble(), z = o.get("z").getAsDouble();
                // Een heel getal betekent het midden van het blok.
                if (x == Math.floor(x)) x += 0.5;
                if (z == Math.floor(z)) z += 0.5;
                float yaw = o.has("yaw") ? o.get("yaw").getAsFloat() : 0f;
                CACHE.put(e.getKey(), new Anker(new Vec3(x, y, z), yaw));
            }
        } catch (Exception ex) {
            // A bad value such as a non-number ends the whole read; entries stored before it stay
            // in the cache.
            LOGGER.warn("guhwinter: could not read ankers.json for the NPCs: {}", ex.toString());
        }
    }
}
