package nl.qualero.guhs.feature.einde2.audio;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.network.ModNetworking;

/**
 * Welk muziekgebied deze speler nu hoort. De dozen zijn die van bekende
 * structuren, vergroot met {@value #RAND_XZ} blokken opzij en {@value #RAND_Y}
 * blokken in de hoogte; een geforceerd gebied gaat voor.
 */
public final class AudioPlek {

    /**
     * Ticks between updates; 20 means once a second per player.
     */
    public static final int INTERVAL = 20;

    /** Marge rond een structuurdoos, horizontaal en verticaal. */
    public static final int RAND_XZ = 16;
    public static final int RAND_Y = 24;

    /**
     * The last area sent to each player. The empty string means no area.
     */
    private static final Map<UUID, String> GEBIED = new ConcurrentHashMap<>();
    private static final Map<UUID, String> GEFORCEERD = new ConcurrentHashMap<>();

    /** Toets-dozen: zijn die er, dan vervangen ze de gescande dozen. */
    static final Map<String, BoundingBox> TEST_DOZEN = new ConcurrentHashMap<>();

    private AudioPlek() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(AudioPlek::onPlayerTick);
        // Logging out drops all per-player audio state, including the moment in E2Audio.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            GEBIED.remove(event.getEntity().getUUID());
        GEFORCEERD.remove(event.getEntity().getUUID());
        E2Audio.vergeet(event.getEntity().getUUID());
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            // Forgetting the area makes the next werkBij send it again, even when it is the same
            // in the new dimension.
            GEBIED.remove(event.getEntity().getUUID());
        });
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Adding the entity id spreads players over the interval. For example, id 7 updates at
        // tickCount 13, 33, 53 and so on.
        if ((p.tickCount + p.getId()) % INTERVAL == 0) werkBij(p);
    }

    /** Werkt het gebied bij en stuurt het naar de client als het veranderd is. */
    public static String werkBij(ServerPlayer p) {
        String dwang = GEFORCEERD.get(p.getUUID());
        // A forced value wins, including the empty string, which forces silence.
        String nu = dwang != null ? dwang : gebied(p);
        // put returns null the first time, so the first update is always sent.
        String was = GEBIED.put(p.getUUID(), nu);
        if (!nu.equals(was)) ModNetworking.sendTo(p, new E2AudioPayloads.Plek(nu));
        return nu;
    }

    public static String gebiedNu(ServerPlayer p) {
        return GEBIED.getOrDefault(p.getUUID(), "");
    }

    /** Voor {@code /guhs einde2 audio plek}: {@code null} laat de wereld weer beslissen. */
    static void forceer(ServerPlayer p, @Nullable String gebied) {
        if (gebied == null) GEFORCEERD.remove(p.getUUID());
        else GEFORCEERD.put(p.getUUID(), gebied);
        werkBij(p);
    }

    public static String gebied(ServerPlayer p) {
        // The spirit world wins over every box.
        if (Geestenwereld.in(p)) return AudioNamen.GEESTENWERELD;
        Map<String, BoundingBox> dozen = dozen(p.level());
        if (dozen.isEmpty()) return "";
        return gebied(dozen, p.blockPosition(), s -> E2Verhaal.open(p, s));
    }

    /** De beslissing zelf, los van speler en wereld. */
    public static String gebied(Map<String, BoundingBox> dozen, BlockPos pos, Predicate<String> open) {
        for (Map.Entry<String, BoundingBox> e : dozen.entrySet()) {
            BoundingBox b = e.getValue();
            if (pos.getX() < b.minX() - RAND_XZ || pos.getX() > b.maxX() + RAND_XZ) continue;
            if (pos.getZ() < b.minZ() - RAND_XZ || pos.getZ() > b.maxZ() + RAND_XZ) continue;
            if (pos.getY() < b.minY() - RAND_Y || pos.getY() > b.maxY() + RAND_Y) continue;
            String gebied = gebiedVan(e.getKey());
            if (gebied == null) continue; // structuur zonder muziekgebied
            // Een verhaalstructuur telt pas mee als het verhaal daar open is.
            if (AudioNamen.GEBIED_VAN_VERHAAL.containsKey(e.getKey()) && !open.test(e.getKey())) continue;
            return gebied;
        }
        return "";
    }

    /** Gebied van een structuur: eerst via het verhaal, anders via het element. */
    @Nullable
    public static String gebiedVan(String structuur) {
        String g = AudioNamen.GEBIED_VAN_VERHAAL.get(structuur);
        if (g != null) return g;
        Einde2Ids.Element e = Einde2Ids.ELEMENT_VAN.get(structuur);
        return e == null ? null : AudioNamen.gebied(e);
    }

    /** De dozen van de bekende plekken, alleen in de Guheinde-wereld. */
    private static Map<String, BoundingBox> dozen(Level level) {
        Map<String, BoundingBox> uit = new LinkedHashMap<>();
        // Test boxes replace the scanned ones completely, even outside the Guheinde world.
        if (!TEST_DOZEN.isEmpty()) {
            uit.putAll(TEST_DOZEN);
            return uit;
        }
        if (!(level instanceof ServerLevel s) || !GuheindeFeature.isGuheinde(s)) return uit;
        // Story structures are added first, so they win where boxes overlap.
        for (String structuur : Einde2Ids.VERHAAL_STRUCTUREN) voegToe(s, structuur, uit);
        for (String structuur : Einde2Ids.ELEMENT_VAN.keySet()) voegToe(s, structuur, uit);
        return uit;
    }

    private static void voegToe(ServerLevel s, String structuur, Map<String, BoundingBox> uit) {
        if (!Plekken.bekend(s, structuur)) return;
        BoundingBox b = Plekken.doos(s, structuur);
        if (b != null) uit.put(structuur, b);
    }
}
