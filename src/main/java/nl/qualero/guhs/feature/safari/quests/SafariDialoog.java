package nl.qualero.guhs.feature.safari.quests;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.world.TikWacht;

/**
 * Verzamelt safari-dialoogregels per speler en toont ze als één scène via
 * {@link Praat}, zodra de speler geen item meer gebruikt.
 */
public final class SafariDialoog {

    public static final String SLEUTEL = "safari_quest";

    public static final String PARK = "gui.guhs.safari.dialoog.park";
    public static final String RANGER = "gui.guhs.safari.dialoog.hoofdranger";
    public static final String VERKLEED = "gui.guhs.safari.dialoog.verkleed";
    /** Naamsleutel voor Dikkie. */
    public static final String DIKKIE = "gui.guhs.safari.olifant.naam";

    /**
     * Lines wait here per player until flush shows them; the entry is removed once shown or once
     * the player is gone.
     */
    private static final Map<UUID, List<Praat.Regel>> WACHT = new ConcurrentHashMap<>();

    static void register() {
        // The empty listener gives the scene key a handler; choosing an option does nothing.
        Praat.luister(SLEUTEL, (p, spreker, optie) -> {});   // keuzes doen niets
        TikWacht.post("SafariDialoog:40", event -> flush(event.getServer()));
    }

    /** Zet een regel klaar voor de speler. */
    public static void zeg(ServerPlayer p, @Nullable Entity spreker, String naamKey, String tekstKey, Object... args) {
        // Lines keep their call order, and the scene shows them in that order.
        WACHT.computeIfAbsent(p.getUUID(), k -> new ArrayList<>()).add(new Praat.Regel(spreker, naamKey, tekstKey, args));
    }

    /** Meldt een ontvangen item als regel van het park. */
    public static void beloning(ServerPlayer p, ItemStack stack) {
        zeg(p, null, PARK, "gui.guhs.safari.beloning.item", stack.getHoverName());
    }

    /** De tekstsleutels die nog wachten. */
    public static List<String> wachtend(ServerPlayer p) {
        List<String> uit = new ArrayList<>();
        for (Praat.Regel r : WACHT.getOrDefault(p.getUUID(), List.of())) uit.add(r.tekstKey());
        return uit;
    }

    public static void vergeet(ServerPlayer p) {
        WACHT.remove(p.getUUID());
    }

    private static void flush(MinecraftServer server) {
        if (WACHT.isEmpty()) return;
        // Removing entries while iterating is allowed on a ConcurrentHashMap's entry set.
        for (Map.Entry<UUID, List<Praat.Regel>> e : WACHT.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // Queued lines of players who are offline or disconnected are dropped.
            if (p == null || p.hasDisconnected()) { WACHT.remove(e.getKey()); continue; }
            // While the player is using an item, the lines stay queued for a later tick.
            if (p.isUsingItem() || e.getValue().isEmpty()) continue;
            // remove takes the list out of the map in one step. Lines added after this start a new
            // list for the next flush.
            List<Praat.Regel> regels = WACHT.remove(e.getKey());
            // This is null if vergeet removed the entry in between.
            if (regels == null || regels.isEmpty()) continue;
            try {
                // The lines were already removed, so a scene that throws loses them, and the loop
                // carries on with the other players.
                Praat.scene(p, SLEUTEL, regels, new Praat.Optie(1, "gui.guhs.safari.dialoog.top"));
            } catch (RuntimeException ignored) {}   // een mislukte scène houdt de rest niet op
        }
    }

    private SafariDialoog() {}
}
