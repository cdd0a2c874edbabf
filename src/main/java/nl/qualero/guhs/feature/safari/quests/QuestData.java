package nl.qualero.guhs.feature.safari.quests;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;

/**
 * Blokposities voor de safari-quests, gelezen uit {@code data/guhs/safari/}: welk
 * blok een geheimpje is (en in welk gebied), en waar Dikkie's stal, poort en
 * loopband staan.
 */
public final class QuestData {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Een geheimpje: id, gebied en blok. */
    public record Geheimpje(String id, String zone, BlockPos pos) {}

    public final List<Geheimpje> geheimpjes;
    /** Dikkie's stal, of {@code null} als die niet is opgegeven. */
    @Nullable public final BlockPos stal;
    /** De poort, of {@code null} als die niet is opgegeven. */
    @Nullable public final BlockPos poort;
    /** De loopband, of {@code null} als die niet is opgegeven. */
    @Nullable public final BlockPos loopband;

    /**
     * The field is volatile for the double-checked locking in get(): a thread that sees it
     * non-null sees a fully built QuestData.
     */
    private static volatile QuestData data;

    private QuestData(List<Geheimpje> g, @Nullable BlockPos stal, @Nullable BlockPos poort, @Nullable BlockPos loopband) {
        geheimpjes = List.copyOf(g);
        this.stal = stal;
        this.poort = poort;
        this.loopband = loopband;
    }

    public static QuestData get() {
        QuestData d = data;
        if (d == null) {
            synchronized (QuestData.class) {
                // This re-checks inside the lock so two threads racing past the first check load
                // only once.
                if (data == null) data = laad();
                d = data;
            }
        }
        return d;
    }

    /** De volgende {@link #get()} leest de bestanden opnieuw in. */
    public static synchronized void vergeet() {
        // This takes the same class lock as get(), so a reset cannot interleave with a load.
        data = null;
    }

    /** Is dit blok een geheimpje? En welke? */
    @Nullable
    public Geheimpje geheimpjeOp(BlockPos pos) {
        // If two secrets share a position, the first in file order wins.
        for (Geheimpje g : geheimpjes) if (g.pos().equals(pos)) return g;
        return null;
    }

    private static QuestData laad() {
        List<Geheimpje> geheim = new ArrayList<>();
        // A missing or unreadable file, or no "geheimpjes" key, leaves the list empty.
        JsonElement g = lees("geheimpjes.json");
        if (g != null && g.isJsonObject() && g.getAsJsonObject().has("geheimpjes")) {
            for (JsonElement e : g.getAsJsonObject().getAsJsonArray("geheimpjes")) {
                // Each entry needs id, zone and pos; pos must be an array of at least three
                // integers x, y, z.
                JsonObject o = e.getAsJsonObject();
                geheim.add(new Geheimpje(o.get("id").getAsString(), o.get("zone").getAsString(), pos(o.getAsJsonArray("pos"))));
            }
        }

        BlockPos stal = null;
        BlockPos poort = null;
        BlockPos loopband = null;
        JsonElement q = lees("quests.json");
        // All three positions come from the "olifant" object. Without it, all three stay null.
        if (q != null && q.isJsonObject() && q.getAsJsonObject().has("olifant")) {
            JsonObject o = q.getAsJsonObject().getAsJsonObject("olifant");
            stal = o.has("stal") ? pos(o.getAsJsonArray("stal")) : null;
            poort = o.has("poort") ? pos(o.getAsJsonArray("poort")) : null;
            loopband = o.has("loopband") ? pos(o.getAsJsonArray("loopband")) : null;
        }
        LOGGER.info("Safari quests: {} geheimpjes, Dikkie's stal {}", geheim.size(), stal);
        return new QuestData(geheim, stal, poort, loopband);
    }

    private static BlockPos pos(JsonArray a) {
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }

    @Nullable
    private static JsonElement lees(String bestand) {
        // The file is read from the classpath. A missing resource gives null without logging.
        try (InputStream in = QuestData.class.getResourceAsStream("/data/guhs/safari/" + bestand)) {
            if (in == null) return null;
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(r);
            }
        } catch (Exception e) {
            // Onleesbaar bestand: verder zonder deze gegevens.
            LOGGER.error("Safari quests: could not read {}", bestand, e);
            // Any failure, parse errors included, is logged and treated like a missing file.
            return null;
        }
    }
}
