package nl.qualero.guhs.feature.guhwinter.kern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.guhwinter.Guhwinter;
import nl.qualero.guhs.quest.Reisguh;

/**
 * Het Winterplein-reispunt van Guh Winter: registratie bij Reisguh + het laden van het anker voor
 * dat punt uit guhwinter/ankers.json.
 */
public final class Winterplein {
    /** Standaardpositie, gebruikt als ankers.json geen bruikbaar anker heeft. */
    public static final BlockPos STANDAARD = new BlockPos(-300, 31, -662);
    public static final float STANDAARD_YAW = 0f;

    private Winterplein() {}

    /** Zet het winterplein-reispunt op de positie uit het anker (of de standaard). Geeft de positie,
     *  of null als Guh Winter niet bezig is (dan wordt het reispunt weggehaald). */
    @Nullable
    public static BlockPos zorg(MinecraftServer server) {
        // When Guh Winter is not running, the travel point is removed so it does not linger.
        if (!Guhwinter.bezig(server)) { Reisguh.haalPuntWeg(server, ID); return null; }
        BlockPos pos = STANDAARD; float yaw = STANDAARD_YAW;
        JsonObject ankerJson = anker(server, ANKER);
        // The anchor is used only when x, y and z are all present. Without them the default
        // position and yaw stay.
        if (ankerJson != null && ankerJson.has("x") && ankerJson.has("y") && ankerJson.has("z")) {
            pos = new BlockPos(ankerJson.get("x").getAsInt(), ankerJson.get("y").getAsInt(), ankerJson.get("z").getAsInt());
            // yaw is optional and defaults to 0.
            yaw = ankerJson.has("yaw") ? ankerJson.get("yaw").getAsFloat() : 0f;
        }
        Reisguh.zetVastPunt(server, ID, Component.translatable("guhwinter.kern.reis.winterplein"), pos, yaw);
        return pos;
    }

    /** Ontdek het Winterplein-reispunt voor deze speler. true = net ontdekt. */
    public static boolean ontdek(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // This makes sure the point exists, or is removed, before discovery is recorded.
        zorg(server);
        return Reisguh.ontdekVoor(server, player.getUUID(), ID);
    }

    @Nullable
    static JsonObject anker(MinecraftServer server, String naam) {
        // The resource is read again on every call.
        Optional<Resource> r = server.getResourceManager().getResource(Guhs.id("guhwinter/ankers.json"));
        if (r.isEmpty()) return null;
        // Any read or parse error gives null, and the caller then falls back to STANDAARD.
        try (Reader in = r.get().openAsReader()) {
            JsonElement root = JsonParser.parseReader(in);
            if (!root.isJsonObject()) return null;
            JsonObject o = root.getAsJsonObject();
            // This accepts anchors either under an "ankers" object or directly at the top level.
            if (o.has("ankers") && o.get("ankers").isJsonObject()) o = o.getAsJsonObject("ankers");
            return o.has(naam) && o.get(naam).isJsonObject() ? o.getAsJsonObject(naam) : null;
        } catch (Exception ex) { return null; }
    }

    /** Vaste id van dit reispunt. */
    public static final UUID ID = UUID.nameUUIDFromBytes("guhs:guhwinter_winterplein".getBytes(StandardCharsets.UTF_8));
    /** De naam van het anker in ankers.json. */
    public static final String ANKER = "winterplein_reis";
}
