package nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensRegistry;

import org.slf4j.LoggerFactory;

/**
 * De drie bazen van zone 5 en hun arena's, plus de koppeling met de finale
 * van het verhaal (reflectief, zodat de bazen ook zonder finale laden).
 */
public final class Z5Bazen {
    private Z5Bazen() {}

    public static final String ARENA_SPION = "z5wezens:zilverstaart";
    public static final String ARENA_GORGONZOLA = "z5wezens:gorgonzola";
    public static final String ARENA_DONDERBUIK = "z5wezens:donderbuik";

    /**
     * Filled only by registreer(), in insertion order: zilverstaart, gorgonzola, donderbuik. It is
     * empty before that.
     */
    public static final Map<String, Arena> ARENAS = new LinkedHashMap<>();

    /** Of er een spawn van de Zilverstaart is aangevraagd; wordt bij de spawn weer gewist. */
    private static volatile boolean spionGevraagd;

    /**
     * The factory may return null. stelIn is then skipped and null goes back to Arenas unchanged.
     */
    private static void arena(Arena a, int lv, Element e, Function<ServerLevel, ? extends Z5Baas> maak) {
        ARENAS.put(a.id(), a);
        Arenas.registreer(a, sl -> {
            Z5Baas b = maak.apply(sl);
            if (b != null) b.stelIn(lv, e, false, Set.of());
            return b;
        });
    }

    public static void registreer() {
        // ── De Zilverstaart ──
        arena(new Arena(ARENA_SPION, Z5WezensPlekken.WOLKWALDROOM, 16,
                Z5WezensPlekken.WOLKWALDROOM_DEUR, 10,
                Z5WezensPlekken.WOLKWALDROOM.below(40), "vadsrijk.z5wezens.baas.zilverstaart")
                .met(16, 6, 14), 60, Element.VUUR,
                sl -> {
                    // alleen op aanvraag via start("spion")
                    if (!spionGevraagd) return null;
                    // The flag is cleared before create, so one request allows at most one spawn
                    // attempt, even if create returns null.
                    spionGevraagd = false;
                    return Z5WezensRegistry.ZILVERSTAART.get().create(sl, EntitySpawnReason.SPAWNER);
                });

        // ── De Gorgonzola ──
        arena(new Arena(ARENA_GORGONZOLA, Z5WezensPlekken.KETELKAMER, 13,
                Z5WezensPlekken.KETEL_DEUR, 300,
                Z5WezensPlekken.KETEL_DEUR.offset(-3, 0, 3), "vadsrijk.z5wezens.baas.gorgonzola")
                .met(13, 4, 10), 59, Element.VUUR,
                sl -> Z5WezensRegistry.GORGONZOLA.get().create(sl, EntitySpawnReason.SPAWNER));

        // ── De Donderbuik ──
        arena(new Arena(ARENA_DONDERBUIK, Z5WezensPlekken.DONDERBUIK, 20,
                Z5WezensPlekken.DONDERBUIK_DEUR, 1200,
                Z5WezensPlekken.DONDERBUIK_DEUR.offset(-2, 0, 0), "vadsrijk.z5wezens.baas.donderbuik")
                .met(20, 8, 20), 60, Element.WATER,
                sl -> Z5WezensRegistry.DONDERBUIK.get().create(sl, EntitySpawnReason.SPAWNER));

        // Runs only after all three arenas are in ARENAS and registered with Arenas.
        bijVerhaalAanmelden();
    }

    /**
     * Start een fase vanuit het verhaal. Voor "spion": vraagt de Zilverstaart
     * aan als die er nog niet is, en brengt de speler en nabije partijgenoten
     * naar de deur als hij er ver vandaan staat.
     */
    public static boolean start(ServerPlayer p, String fase) {
        // Only the "spion" phase is handled. Any other phase returns false and changes nothing.
        if (!"spion".equals(fase)) return false;
        if (!(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl)) return false;

        // A request is made only when the arena has no boss. Otherwise players are only brought to
        // the door.
        VadsrijkBaas al = Arenas.baas(sl, ARENA_SPION);
        if (al == null) {
            // Set before the reset, because the Zilverstaart factory returns null unless this flag
            // is set.
            spionGevraagd = true;
            Arenas.reset(sl.getServer(), ARENA_SPION);
        }

        BlockPos deur = Z5WezensPlekken.WOLKWALDROOM_DEUR;
        // Squared distance against 40 * 40 = 1600, so only players more than 40 blocks from the
        // door are moved.
        if (p.position().distanceToSqr(deur.getX(), deur.getY(), deur.getZ()) > 40 * 40) {
            List<ServerPlayer> mee = new ArrayList<>();
            for (ServerPlayer q : sl.players()) {
                // de speler zelf en partijgenoten binnen 24 blokken
                if (q != p && !(q.distanceTo(p) < 24
                        && Partijen.zelfdeParty(p, q))) continue;
                mee.add(q);
            }
            for (ServerPlayer q : mee) {
                // Makes sure the chunk at the door is loaded before the teleport.
                sl.getChunk(deur);
                // Puts the player in the middle of the door block, 0.1 above its base, facing yaw
                // 90 with pitch 0.
                q.teleportTo(sl, deur.getX() + 0.5, deur.getY() + 0.1, deur.getZ() + 0.5,
                        Set.of(), 90f, 0f, true);
            }
        }
        // True even when the boss already existed or nobody was moved.
        return true;
    }

    /** Of er een spawn van de Zilverstaart is aangevraagd. */
    public static boolean spionGevraagd() {
        return spionGevraagd;
    }

    /** De finale-klasse, of null als die er niet is. */
    @Nullable
    private static Class<?> finale() {
        try {
            // Looked up by name so this class has no compile-time link to the finale. A missing or
            // unlinkable class gives null, and both finale hooks then do nothing.
            return Class.forName("nl.qualero.guhs.feature.vadsrijk.zone5.verhaal.Z5Finale");
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /**
     * Meldt de fase SPION reflectief aan bij de finale, met een proxy die
     * {@link #start} aanroept.
     */
    private static void bijVerhaalAanmelden() {
        Class<?> f = finale();
        if (f == null) return;
        try {
            Class<?> faseKlasse = Class.forName("nl.qualero.guhs.feature.vadsrijk.zone5.verhaal.Z5Finale$Fase");
            Class<?> startKlasse = Class.forName("nl.qualero.guhs.feature.vadsrijk.zone5.verhaal.Z5Finale$Start");
            // Throws IllegalArgumentException if the enum has no SPION. That is caught below as a
            // RuntimeException.
            Object spion = Enum.valueOf((Class<Enum>) faseKlasse.asSubclass(Enum.class), "SPION");
            Object start = Proxy.newProxyInstance(
                    Z5Bazen.class.getClassLoader(), new Class<?>[]{startKlasse},
                    (o, m, a) -> {
                        // Only a one-argument call with a ServerPlayer is forwarded, and start's
                        // boolean is returned.
                        if ("start".equals(m.getName()) && a != null && a.length == 1
                                && a[0] instanceof ServerPlayer p) return start(p, "spion");
                        if ("hashCode".equals(m.getName())) return System.identityHashCode(o);
                        if ("equals".equals(m.getName())) return o == a[0];
                        return "toString".equals(m.getName()) ? "Z5Bazen.spion" : null;
                    });
            // A static registreer(Fase, Start), so it is invoked with a null receiver.
            Method reg = f.getMethod("registreer", faseKlasse, startKlasse);
            reg.invoke(null, spion, start);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LoggerFactory.getLogger("guhs/z5wezens")
                    .warn("could not register with Z5Finale", e);
        }
    }

    /** Verslag door naar de finale, reflectief (zelfde reden als {@link #bijVerhaalAanmelden}). */
    public static void spionVerslagen(ServerPlayer p) {
        Class<?> f = finale();
        if (f == null) return;
        try {
            // A missing method or an exception thrown by it is only logged.
            f.getMethod("spionVerslagen", ServerPlayer.class).invoke(null, p);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LoggerFactory.getLogger("guhs/z5wezens").warn("Z5Finale.spionVerslagen failed", e);
        }
    }
}
