package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;

/**
 * Houdt bij welke baas een speler bevecht en of hij een nieuwe baas mag starten.
 *
 * <ul>
 *   <li><b>Eén baas tegelijk.</b> Wie de arena verlaat, verliest na {@link #GRATIE} ticks zijn
 *       gevecht.</li>
 *   <li><b>De volgorde.</b> Per gebied moet de voorganger eerst verslagen zijn (geldig voor
 *       {@link #RUN_TICKS} ticks), tenzij de arena van de voorganger geladen is en daar geen baas
 *       meer staat. Creative slaat de volgorde over.</li>
 * </ul>
 */
public final class Z3Toegang {

    private Z3Toegang() {}

    /** De arena-volgorde per gebied. */
    public static final Map<String, List<String>> VOLGORDE = Map.of(
            "werf", List.of("z3bazen:taleggio", "z3bazen:brokkel", "z3bazen:roquefort"),
            "hart", List.of("z3bazen:wortelwurger", "z3bazen:nestwachter", "z3bazen:bleu"));

    /** Ticks die een speler buiten de arena mag zijn voordat hij het gevecht kwijt is. */
    public static final int GRATIE = 200;

    /** Zo lang (ticks) geldt een verslagen voorganger. */
    public static final int RUN_TICKS = 72_000;

    /** Actieve baas per speler, met de tick van de laatste controle. */
    private record Actief(UUID baas, long laatst) {}
    /**
     * Static maps keyed by player UUID, cleared per player by vergeet. Nothing here survives a
     * server restart.
     */
    private static final Map<UUID, Actief> ACTIEF = new ConcurrentHashMap<>();
    /** Verslagen bazen: speler → (arena-id → tijdstip). */
    private static final Map<UUID, Map<String, Long>> VERSLAGEN =
            new ConcurrentHashMap<>();
    /** Tijdstip van de laatste waarschuwing per speler. */
    private static final Map<UUID, Long> BERICHT = new ConcurrentHashMap<>();

    /** De baas die deze speler nu bevecht, of null. */
    @Nullable
    public static Z3Baas actief(ServerPlayer p) {
        Actief a = ACTIEF.get(p.getUUID());
        if (a == null || !(p.level() instanceof ServerLevel sl)) return null;
        long nu = sl.getGameTime();
        // Reading also prunes: a stale entry is removed when the boss is gone, removed or popped,
        // or when the player is dead.
        if (!(sl.getEntity(a.baas()) instanceof Z3Baas b) || b.isRemoved() || b.geplofd() || !p.isAlive()) {
            ACTIEF.remove(p.getUUID());
            return null;
        }
        Arena ar = b.arena();
        // A boss without an arena counts as always inside. The timestamp is refreshed only when it
        // is more than 20 ticks old. The grace therefore runs out 180 to 200 ticks after leaving.
        if (ar == null || ar.binnen(p.getX(), p.getY(), p.getZ())) { // binnen de arena: bijwerken
            if (nu - a.laatst() > 20) ACTIEF.put(p.getUUID(), new Actief(a.baas(), nu));
            return b;
        }
        // Buiten de arena: na de gratietijd is het gevecht kwijt.
        if (nu - a.laatst() > GRATIE) {
            ACTIEF.remove(p.getUUID());
            return null;
        }
        return b;
    }

    /** De speler begint een gevecht tegen deze baas. */
    static void start(ServerPlayer p, Z3Baas b) {
        ACTIEF.put(p.getUUID(), new Actief(b.getUUID(), b.level().getGameTime()));
    }

    /** Het gevecht tegen deze baas is voorbij: alle spelers los. */
    static void klaar(Z3Baas b) {
        // Releases every player fighting this boss.
        ACTIEF.values().removeIf(a -> a.baas().equals(b.getUUID()));
    }

    /** {@code arenaId} ("z3bazen:brokkel") → zijn voorganger ("z3bazen:taleggio"), of null. */
    @Nullable
    public static String voorganger(String arenaId) {
        // The first arena of a list, and an id in no list, have no predecessor. For example,
        // brokkel → taleggio and roquefort → brokkel.
        for (List<String> l : VOLGORDE.values()) {
            int i = l.indexOf(arenaId);
            if (i > 0) return l.get(i - 1);
        }
        return null;
    }

    /** Markeert een arena als verslagen; dit geldt {@link #RUN_TICKS} ticks. */
    static void verslagen(ServerPlayer p, String arenaId, long t) {
        VERSLAGEN.computeIfAbsent(p.getUUID(), k -> new HashMap<>()).put(arenaId, t);
    }

    /** Markeert alle voorgangers van deze arena als verslagen. */
    public static void geefVrij(ServerPlayer p, String arenaId) {
        long t = p.level().getGameTime();
        // Walks the whole chain. For roquefort it marks brokkel and taleggio, both with the same
        // tick.
        for (String v = voorganger(arenaId); v != null; v = voorganger(v)) {
            verslagen(p, v, t);
        }
    }

    /** Of de voorganger van deze arena verslagen is (of zijn arena geladen is zonder baas). */
    public static boolean vrijgegeven(ServerPlayer p, String arenaId) {
        String v = voorganger(arenaId);
        if (v == null || p.getAbilities().instabuild) return true; // creative: altijd vrij
        Map<String, Long> m = VERSLAGEN.get(p.getUUID());
        Long t = m == null ? null : m.get(v);
        // 72,000 ticks is one hour at 20 ticks per second. A defeat at tick 1000 counts up to and
        // including tick 73000.
        if (t != null && p.level().getGameTime() - t <= RUN_TICKS) return true;
        Arena a = Arenas.van(v);
        // An unloaded or unknown arena never counts as free through this fallback.
        return a != null && p.level() instanceof ServerLevel sl
                && sl.isLoaded(a.centrum()) && Arenas.baas(sl, v) == null;
    }

    /** Mag deze speler deze baas bevechten (volgorde en ten hoogste één tegelijk)? */
    public static boolean mag(ServerPlayer p, Z3Baas b) {
        Z3Baas ander = actief(p);
        if (ander != null && ander != b) return false;                       // al een ander gevecht
        // An empty arenaId means no order applies. The current opponent stays allowed even if the
        // order would now refuse it.
        return ander == b || b.arenaId.isEmpty() || vrijgegeven(p, b.arenaId);
    }

    /** Legt uit waarom de speler deze baas niet mag bevechten, hooguit eens per 60 ticks. */
    static void waarschuw(ServerPlayer p, Z3Baas b) {
        long nu = p.level().getGameTime();
        Long vorig = BERICHT.get(p.getUUID());
        // If game time went backwards (vorig > nu), the throttle is skipped and a message is sent.
        if (vorig != null && nu - vorig < 60 && nu >= vorig) return;
        BERICHT.put(p.getUUID(), nu);
        Z3Baas ander = actief(p);
        if (ander != null && ander != b) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.z3bazen.ander_gevecht",
                    naam(ander.baasId())).withStyle(ChatFormatting.GOLD));
            return;
        }
        String v = voorganger(b.arenaId);
        if (v != null) p.sendOverlayMessage(Component.translatable("vadsrijk.z3bazen.volgorde",
                naam(b.baasId()), naam(v.substring(v.indexOf(':') + 1))).withStyle(ChatFormatting.GOLD));
    }

    /** Vertaalde naam van een baas-id ("taleggio"). */
    static Component naam(String baasId) {
        return Component.translatable("entity.guhs.vr_z3_baas_" + baasId);
    }

    /** Vergeet alles van deze speler. */
    public static void vergeet(ServerPlayer p) {
        ACTIEF.remove(p.getUUID());
        VERSLAGEN.remove(p.getUUID());
        BERICHT.remove(p.getUUID());
    }
}
