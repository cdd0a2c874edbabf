package nl.qualero.guhs.feature.vadsrijk.kleding;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Knuffelsprong;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;

/**
 * Zweven en bewegingskrachten van capes in Vadsrijk: wie mag zweven, de staat
 * naar de client, valbescherming en het zweefvlucht-geheim.
 */
public final class Zweven {

    /**
     * Static helpers only.
     */
    private Zweven() {}

    /** Dalen met de cape aan. */
    public static final double VAL = -0.12;
    /** Langzamer dalen. */
    public static final double VAL_LANG = -0.065;
    /** Vooruit per tik. */
    public static final double VOORUIT = 0.22;
    /** Snel vooruit per tik. */
    public static final double VOORUIT_SNEL = 0.34;
    /** Kracht van de dubbele sprong en de dash. */
    public static final double SPRONG = 0.48;
    public static final double DASH = 0.95;
    /** Zoveel blokken dalen in één zweefvlucht geeft het geheim. */
    public static final int GEHEIM_DAAL = 100;

    /** Gebieden waar niet gezweefd mag worden. */
    public static final Set<String> GEEN_ZWEEF_GEBIEDEN = ConcurrentHashMap.newKeySet();

    static {
        // A concurrent set, so area ids can be added while players are being checked.
        GEEN_ZWEEF_GEBIEDEN.addAll(List.of(
                "z2_spiegelburcht",
                "z3_zeppelinwerf",
                "z3_hart",
                "z4_wrak",
                "z5_buikgangen",
                "z5_schuilnest",
                "z5_proefarena",
                "z5d_droom"));
    }

    /** Extra verboden: levert een van deze true, dan mag de speler niet zweven. */
    public static final List<Predicate<ServerPlayer>> VERBODEN = new CopyOnWriteArrayList<>();

    /** Wie er nu zweeft. */
    private static final Set<UUID> ZWEEFT = ConcurrentHashMap.newKeySet();
    /** Vanaf welke hoogte de zweefvlucht begon. */
    private static final Map<UUID, Double> START = new ConcurrentHashMap<>();
    /** Laatst gestuurde staat, zodat een pakket alleen bij een wissel gaat. */
    private static final Map<UUID, String> LAATST = new ConcurrentHashMap<>();

    /** Zweven is hier en nu toegestaan. */
    public static boolean mag(ServerPlayer p) {
        // Every rule must pass; the first one that fails forbids gliding.
        if (!Vadsrijk.in(p)) return false;
        if (p.isSpectator()) return false;
        if (RijkScenes.bezig(p)) return false;
        if (nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern.bezig(p)) return false;
        // Niet in een baasarena.
        if (nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.op(
                p.getX(), p.getY(), p.getZ()) != null) return false;
        // No area at this position means no area rule applies.
        var gebied = Gebieden.op(p.getX(), p.getY(), p.getZ());
        if (gebied != null && GEEN_ZWEEF_GEBIEDEN.contains(gebied.id())) return false;
        // A copy-on-write list, so adding a rule while this loop runs does not break the
        // iteration.
        for (Predicate<ServerPlayer> v : VERBODEN) if (v.test(p)) return false;
        return true;
    }

    /** De bewegingskracht van de gekozen cape, als de speler die heeft. */
    @Nullable
    public static Cosmetica.Kracht kracht(ServerPlayer p) {
        String rug = Kledingkast.keuze(p, "rug");
        // A cape that is chosen but not owned gives no power.
        if (!Kledingkast.heeft(p, rug)) return null;
        return Cosmetica.kracht(rug);
    }

    public static boolean kan(ServerPlayer p) {
        // Needs the glide toggle on, an owned cape with a power, and a place where gliding is
        // allowed.
        return Kledingkast.zweven(p) && kracht(p) != null && mag(p);
    }

    public static boolean zweeft(ServerPlayer p) {
        return ZWEEFT.contains(p.getUUID());
    }

    /** Stuurt de huidige staat naar de speler. */
    public static void stuurStaat(ServerPlayer p) {
        Cosmetica.Kracht k = kracht(p);
        KledingPayloads.Staat s = new KledingPayloads.Staat(
                Kledingkast.zweven(p), mag(p), k == null ? "" : k.name(),
                nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.op(
                        p.getX(), p.getY(), p.getZ()) != null);
        // Remember what was sent so the tick loop does not send the same state again; this method
        // itself always sends.
        String sleutel = s.toString();
        LAATST.put(p.getUUID(), sleutel);
        KledingPayloads.stuur(p, s);
    }

    // ---- tik ----

    static void tick(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        long nu = server.overworld().getGameTime();
        // Loop over a copy, because entries are removed inside the loop.
        for (UUID id : List.copyOf(ZWEEFT)) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // A glide ends when the player is gone, can no longer glide, or is riding something.
            if (p == null || !kan(p) || p.isPassenger()) {
                ZWEEFT.remove(id);
                START.remove(id);
                continue;
            }
            // Tijdens het zweven geen valafstand opbouwen.
            p.resetFallDistance();
            // Renewed every tick, so fall protection lasts 10 ticks past the last gliding tick.
            Knuffelsprong.beschermTot(p, p.level().getGameTime() + 10);
        }
        // Elke 10 tikken de staat controleren en alleen bij een wissel sturen.
        if (sl != null && nu % 10 == 3) {
            for (ServerPlayer p : sl.players()) {
                Cosmetica.Kracht k = kracht(p);
                KledingPayloads.Staat s = new KledingPayloads.Staat(
                        Kledingkast.zweven(p), mag(p),
                        k == null ? "" : k.name(),
                        nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.op(
                                p.getX(), p.getY(), p.getZ()) != null);
                // With no previous entry the comparison fails, so the first check always sends.
                if (!s.toString().equals(LAATST.get(p.getUUID()))) {
                    LAATST.put(p.getUUID(), s.toString());
                    KledingPayloads.stuur(p, s);
                }
            }
        }
    }

    /** Een pakket van de speler: uit (0), aan (1) of de kracht gebruiken (2). */
    static void ontvang(ServerPlayer p, int staat) {
        UUID id = p.getUUID();
        long t = p.level().getGameTime();
        switch (staat) {
            case 0 -> {
                // The start height is dropped even when the player was not gliding.
                Double s = START.remove(id);
                if (ZWEEFT.remove(id)) {
                    // Na het stoppen nog even beschermd tegen valschade.
                    Knuffelsprong.beschermTot(p, t + 20);
                    p.resetFallDistance();
                    // The secret needs a drop of at least 100 blocks: starting at y 180 and
                    // stopping at y 75 is 105, which counts.
                    if (s != null && s - p.getY() >= GEHEIM_DAAL) {
                        Kledingkast.geheim(p, "zweefvlucht");
                    }
                }
            }
            case 1 -> {
                if (kan(p) && !p.isPassenger()) {
                    ZWEEFT.add(id);
                    // Keeps the first start height, so repeated "on" packets do not reset the drop
                    // count.
                    START.putIfAbsent(id, p.getY());
                    p.resetFallDistance();
                }
            }
            case 2 -> {
                // Alleen met dubbele sprong of luchtdash, en alleen waar zweven mag.
                Cosmetica.Kracht k = kracht(p);
                // A null power also returns here. No motion is applied on the server, only
                // protection, particles and sound.
                if ((k != Cosmetica.Kracht.DUBBELE_SPRONG && k != Cosmetica.Kracht.LUCHTDASH)
                        || !mag(p) || !(p.level() instanceof ServerLevel sl)) return;
                // 60 ticks of fall protection after a double jump or dash.
                Knuffelsprong.beschermTot(p, t + 60);
                p.resetFallDistance();
                sl.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 0.2,
                        p.getZ(), 10, 0.35, 0.1, 0.35, 0.03);
                sl.playSound(null, p.blockPosition(), SoundEvents.ENDER_DRAGON_FLAP,
                        SoundSource.PLAYERS, 0.35f, 1.9f);
            }
        }
    }

    // ---- val ----

    static void val(LivingFallEvent e) {
        // Falls outside Vadsrijk are never touched.
        if (!(e.getEntity() instanceof ServerPlayer p) || !Vadsrijk.in(p)) return;
        // Zachte landing of zweven annuleert de val.
        boolean zacht = kracht(p) == Cosmetica.Kracht.ZACHTE_LANDING;
        if (zacht || ZWEEFT.contains(p.getUUID())) {
            e.setCanceled(true);
            // Landing effects only for falls longer than 2.5 blocks; shorter falls are still
            // cancelled, just silently.
            if (zacht && e.getDistance() > 2.5 && p.level() instanceof ServerLevel sl) {
                sl.sendParticles(new DustParticleOptions(0xFF8CC8, 1.6f), p.getX(),
                        p.getY() + 0.1, p.getZ(), 24, 0.6, 0.15, 0.6, 0.02);
                sl.sendParticles(ParticleTypes.POOF, p.getX(), p.getY() + 0.1,
                        p.getZ(), 8, 0.4, 0.05, 0.4, 0.02);
                sl.playSound(null, p.blockPosition(), SoundEvents.WOOL_FALL,
                        SoundSource.PLAYERS, 1.0f, 1.3f);
            }
        }
        // Landing ends the glide, and the secret is checked here too, so a glide that ends on the
        // ground still counts.
        if (ZWEEFT.remove(p.getUUID())) {
            Double s = START.remove(p.getUUID());
            if (s != null && s - p.getY() >= GEHEIM_DAAL) {
                Kledingkast.geheim(p, "zweefvlucht");
            }
        }
    }

    /** Vergeet alle zweefstaat van een speler. */
    static void vergeet(UUID id) {
        // Clears all three maps, so a returning player starts with no glide and gets a fresh state
        // packet.
        ZWEEFT.remove(id);
        START.remove(id);
        LAATST.remove(id);
    }
}
