package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.Herstel;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.roofvogel.Kruinroofvogel;
import nl.qualero.guhs.world.TikWacht;

import org.slf4j.LoggerFactory;

public final class Z3BazenApi {

    /** Luisteraars voor momenten per speler, zoals "baas:" + baas-id. */
    public static final List<BiConsumer<ServerPlayer, String>> MOMENT = new CopyOnWriteArrayList<>();
    /**
     * The default lets every player pass. Assigning a new predicate replaces it, and volatile
     * makes the new one visible to other threads.
     */
    public static volatile Predicate<ServerPlayer> HEEFT_SPLINTERS = p -> true;
    public static volatile Predicate<ServerPlayer> HART_VERHAAL = p -> true;

    /** Openstaande aanvraag voor een Vahoegnir; maakVahoegnir neemt hem op. */
    @Nullable
    private static volatile Aanvraag aanvraag;

    private Z3BazenApi() {}

    /**
     * Each listener runs in its own try, so a RuntimeException is logged and the remaining
     * listeners still run. The copy-on-write list allows listeners to be added while this loop
     * iterates.
     */
    public static void moment(ServerPlayer p, String id) {
        for (var m : MOMENT) {
            try {
                m.accept(p, id);
            } catch (RuntimeException fout) {
                LoggerFactory.getLogger("guhs/z3bazen").warn("z3bazen moment {} failed", id, fout);
            }
        }
    }

    /** Na een verslagen baas: wie in de bijdragen zat krijgt het moment. */
    static void verslagen(Z3Baas b) {
        if (!(b.level() instanceof ServerLevel sl)) return;
        for (var p : sl.players()) {
            // Only players in the boss's own level are checked, so a contributor in another level
            // gets no moment.
            if (b.bijdragen().spelers().contains(p.getUUID())) moment(p, "baas:" + b.baasId());
        }
    }

    // --- de Vahoegnir ---

    private record Aanvraag(boolean herinnering) {}

    /**
     * Vraagt een Vahoegnir aan. Is er al een baas in de arena of een levende
     * Vahoegnir, dan: niets.
     */
    public static boolean startVahoegnir(ServerPlayer p, boolean herinnering) {
        if (!(p.level() instanceof ServerLevel sl)) return false;
        return startVahoegnir(herinnering, sl);
    }

    private static boolean startVahoegnir(boolean herinnering, ServerLevel sl) {
        // Refused while the arena has a boss or any loaded Vahoegnir exists. In that case nothing
        // is stored and the arena is not reset.
        if (Arenas.baas(sl, "z3bazen:vahoegnir") != null || !alleVahoegnirs(sl).isEmpty()) return false;
        // The request is stored before the arena reset. maakVahoegnir takes it up later.
        aanvraag = new Aanvraag(herinnering);
        Arenas.reset(sl.getServer(), "z3bazen:vahoegnir");
        return true;
    }

    /** Alle geladen Vahoegnirs die nog niet verwijderd zijn. */
    public static List<Vahoegnir> alleVahoegnirs(ServerLevel sl) {
        List<Vahoegnir> l = new ArrayList<>();
        // Entities that are already discarded but still listed are skipped.
        for (var e : TikWacht.alle(sl.getAllEntities())) if (e instanceof Vahoegnir v && !v.isRemoved()) l.add(v);
        return l;
    }

    private static String pos(BlockPos b) {
        return b.getX() + " " + b.getY() + " " + b.getZ();
    }

    /** Waar de Vahoegnirs zijn, of waar het nest ligt als er geen geladen is. */
    public static String vahoegnirWaar(ServerLevel sl) {
        var l = alleVahoegnirs(sl);
        // With none loaded, the text also says whether a request is still waiting.
        if (l.isEmpty()) return "Geen Vahoegnir geladen"
            + (aanvraag != null ? " (hij landt zodra het nest geladen is)" : "")
            + ". Het nest: " + pos(Z3BazenPlekken.NEST_CENTRUM) + ".";
        var t = new StringBuilder();
        for (var v : l) {
            // The Vads values are truncated to whole numbers, so 12.9 shows as 12.
            t.append(t.isEmpty() ? "" : "\n").append("Vahoegnir @ ").append(pos(v.blockPosition()))
                .append(" (fase ").append(v.fase()).append(", ").append((int) v.vads()).append("/")
                .append((int) v.maxVads()).append(" Vads")
                .append(v.geplofd() ? ", in zijn einde" : "")
                .append(v.herinnering ? ", herinnering" : "")
                .append(v.arena() == null ? ", ZONDER arena: reset hem" : "")
                .append(")");
        }
        return t.toString();
    }

    /** Dev: start zo nodig een Vahoegnir en zet de speler aan de nestrand. */
    public static String devVahoegnir(ServerPlayer p, boolean herinnering) {
        var sl = Vadsrijk.level(p.level().getServer());
        if (sl == null) return "Geen Vadsrijk-wereld.";
        sl.getChunk(Z3BazenPlekken.NEST_CENTRUM); // laadt de chunk van het nest
        // The nest chunk has just been loaded, so a Vahoegnir standing there counts as present.
        var er = Arenas.baas(sl, "z3bazen:vahoegnir") != null || !alleVahoegnirs(sl).isEmpty();
        // startVahoegnir checks again and may still refuse. nieuw is true only when a request was
        // actually stored.
        boolean nieuw = !er && startVahoegnir(herinnering, sl);
        var d = Z3BazenPlekken.NEST_DEUR;
        // The player is teleported in every case. +0.5 centres them on the block and +0.1 lifts
        // them just above the floor.
        p.teleportTo(sl, d.getX() + 0.5, d.getY() + 0.1, d.getZ() + 0.5, Set.of(), p.getYRot(), p.getXRot(), true);
        if (nieuw) return (herinnering ? "Een herinnering aan Vahoegnir..." : "Vahoegnir landt in het oude nest.")
            + " Je staat aan de nestrand " + pos(d)
            + "; het nest (arena) is " + pos(Z3BazenPlekken.NEST_CENTRUM) + ".";
        return "Hij is er al. " + vahoegnirWaar(sl)
            + "\nJe staat aan de nestrand " + pos(d) + ". Kwijt of vast? /guhs vadsrijk z3bazen vahoegnir reset";
    }

    /**
     * Verwijdert alle Vahoegnirs en de aanvraag, reset de arena en zet de nesttakken terug.
     * Geeft het aantal verwijderde Vahoegnirs.
     */
    public static int resetVahoegnir(ServerLevel sl) {
        // The request is cleared first, so no Vahoegnir can be made from it after the reset.
        aanvraag = null;
        int n = 0;
        for (var v : alleVahoegnirs(sl)) { v.discard(); n++; }
        Arenas.reset(sl.getServer(), "z3bazen:vahoegnir");
        Herstel.terug(sl, "z3_nest_takken");
        return n;
    }

    /** Neemt de openstaande aanvraag op en maakt er een Vahoegnir van; null zonder aanvraag. */
    @Nullable
    static Vahoegnir maakVahoegnir(ServerLevel sl) {
        var a = aanvraag;
        if (a == null) return null;
        // The request is consumed before create runs. If create returns null, the request is gone
        // anyway.
        aanvraag = null;
        var v = (Vahoegnir) ((EntityType<?>) Z3BazenRegistry.VAHOEGNIR.get()).create(sl, EntitySpawnReason.SPAWNER);
        if (v != null) {
            v.herinnering = a.herinnering();
            v.stelIn(50, null, false, Set.of());
        }
        return v;
    }

    /** Lantaarnpaal aansteken: in een arena met een levende baas beslist die baas, anders gaat hij gewoon aan. */
    static boolean paal(ServerLevel sl, BlockPos pos, ServerPlayer p) {
        // Looks up the arena at the block's horizontal centre.
        var a = Arenas.op(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // A boss that has geplofd no longer decides, and the lamp is lit directly.
        if (a != null && Arenas.baas(sl, a.id())
            instanceof Z3Baas z && !z.geplofd()) return z.paalAan(sl, pos, p);
        // Flag 3 notifies neighbours and sends the change to clients.
        sl.setBlock(pos, sl.getBlockState(pos).setValue(Z3Blokken.Lantaarnpaal.LIT, true), 3);
        return true;
    }

    /** Of er op deze plek gereden mag worden. */
    public static boolean magRijden(Vec3 v) { return Kruinroofvogel.magRijden(v); }
}
