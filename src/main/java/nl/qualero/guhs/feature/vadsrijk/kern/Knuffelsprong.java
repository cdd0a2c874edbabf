package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.indeling.Continent;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;

/**
 * Een boogsprong naar voren. Tijdens de sprong en tot kort na de landing staat
 * valschade uit.
 */
public final class Knuffelsprong {

    public static final String ID = "knuffelsprong";

    public static final int SLOT = 4;

    /** Herlaadtijd per lading, in tikken. */
    public static final int COOLDOWN = 100;

    /** Horizontale en verticale snelheid van de boog. */
    public static final double VOORUIT = 1.95;
    public static final double OMHOOG = 0.85;

    /** Opwaartse hop vanaf de grond, vóór de boog. */
    public static final double HOP = 0.5;

    /** Tot welke tik valschade uit staat. */
    private static final Map<UUID, Long> BESCHERMD = new ConcurrentHashMap<>();
    /** Tik waarop de sprong begon. */
    private static final Map<UUID, Long> GESTART = new ConcurrentHashMap<>();

    private Knuffelsprong() {
    }

    public static boolean gebruik(ServerPlayer p) {
        if (!Vadsrijk.in(p) || p.isSpectator() || RijkScenes.bezig(p)) return false;
        if (Statussen.heeft(p, Status.VERDOOFD)) return false;
        if (p.isPassenger() || p.isFallFlying() || p.getAbilities().flying) return false;
        if (Z8SpelKern.bezig(p)) return false;

        SpelerData data = Spelers.data(p);
        long nu = p.level().getGameTime();

        int max = maxLadingen(p);
        long rest = rest(data.klaarOp.getOrDefault(ID, 0L) - nu, max);
        if (ladingen(rest, max) <= 0) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.kern.skill.cooldown")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }

        float yaw = p.getYRot() * Mth.DEG_TO_RAD;
        // This follows Minecraft's yaw convention: yaw 0 faces +Z, and 90° faces -X.
        Vec3 vooruit = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        ServerLevel sl = p.level();

        // 100 ticks is only an upper bound; tick() cuts it to ten ticks after landing.
        beschermTot(p, nu + 100);
        GESTART.put(p.getUUID(), nu);
        p.resetFallDistance();

        // Vanaf de grond eerst een kleine hop; de boog volgt twee tikken later.
        boolean opGrond = p.onGround();
        if (opGrond) {
            duw(p, new Vec3(vooruit.x * 0.3, HOP, vooruit.z * 0.3));
        }
        Runnable boog = () -> {
            // De speler kan intussen weg zijn of het Vadsrijk verlaten hebben.
            if (p.isRemoved() || !Vadsrijk.in(p)) return;
            duw(p, new Vec3(vooruit.x * VOORUIT, OMHOOG, vooruit.z * VOORUIT));
            p.resetFallDistance();
            sl.sendParticles(ParticleTypes.CHERRY_LEAVES, p.getX(), p.getY() + 0.5, p.getZ(),
                    14, 0.4, 0.3, 0.4, 0.02);
        };
        if (opGrond) {
            // LATER holds one pending arc per player. A new ground jump within two ticks replaces
            // the earlier arc.
            LATER.put(p.getUUID(), new Uitgesteld(nu + 2, boog));
        } else {
            boog.run();
        }

        sl.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 0.1, p.getZ(),
                16, 0.5, 0.1, 0.5, 0.05);
        sl.sendParticles(ParticleTypes.HEART, p.getX(), p.getY() + 1.0, p.getZ(),
                4, 0.4, 0.4, 0.4, 0.0);
        sl.playSound(null, p.blockPosition(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS,
                0.5F, 1.7F);
        sl.playSound(null, p.blockPosition(), SoundEvents.WOOL_PLACE, SoundSource.PLAYERS,
                1.0F, 0.8F);

        // klaarOp holds the tick at which all charges are full again, and each jump adds one
        // COOLDOWN to the clamped remainder. With two charges, a first jump at rest 0 stores
        // nu+100, leaving one charge. A second jump right after stores nu+200, leaving none.
        data.klaarOp.put(ID, nu + Math.max(0, rest) + COOLDOWN);
        Tips.toon(p, "vadsrijk.kern.tip.knuffelsprong");
        if (max > 1) SprongLes.gesprongen(p, nu);
        Spelers.sync(p);
        return true;
    }

    /** Aantal ladingen: twee op het continent, anders één. */
    public static int maxLadingen(ServerPlayer p) {
        return Continent.op(p) ? 2 : 1;
    }

    /** De resterende herlaadtijd, begrensd op {@code max} ladingen. */
    public static long rest(long rest, int max) {
        // Clamping caps the backlog when max drops; leaving the continent with rest 180 gives 100.
        // A max below 1 counts as 1.
        return Math.max(0, Math.min(rest, Math.max(1, max) * (long) COOLDOWN));
    }

    /** Hoeveel sprongen er nu beschikbaar zijn. */
    public static int ladingen(long rest, int max) {
        long begrensd = rest(rest, max);
        // Charges in use are the remainder rounded up to whole COOLDOWNs. With max 2: rest 0 gives
        // 2 charges, 1..100 gives 1, and 101..200 gives 0.
        return Math.max(0, max - (int) ((begrensd + COOLDOWN - 1) / COOLDOWN));
    }

    /** Tikken tot de volgende lading klaar is, 0..{@link #COOLDOWN}. */
    public static int volgende(long rest, int max) {
        long begrensd = rest(rest, max);
        if (begrensd <= 0) return 0;
        // Returns the part of rest inside its last COOLDOWN, from 1 to 100. Rest 150 gives 50, and
        // rest 200 gives 100.
        return (int) (begrensd - (begrensd - 1) / COOLDOWN * COOLDOWN);
    }

    private record Uitgesteld(long op, Runnable wat) {
    }

    private static final Map<UUID, Uitgesteld> LATER = new ConcurrentHashMap<>();

    /** Zet de snelheid en stuurt die direct naar de client. */
    private static void duw(ServerPlayer p, Vec3 v) {
        p.setDeltaMovement(v);
        // The client moves its own player, so a velocity set only on the server would not take
        // effect without this packet.
        p.connection.send(new ClientboundSetEntityMotionPacket(p));
    }

    public static void beschermTot(ServerPlayer p, long tot) {
        BESCHERMD.put(p.getUUID(), tot);
    }

    public static boolean beschermd(ServerPlayer p) {
        Long tot = BESCHERMD.get(p.getUUID());
        // The last tick is still protected.
        return tot != null && p.level().getGameTime() <= tot;
    }

    /**
     * Valschade, geschaald naar de maximale vads van de speler; nul zolang de
     * speler beschermd is.
     */
    public static double valSchade(ServerPlayer p, float vanilla) {
        if (beschermd(p)) return 0;
        return Schade.doe(new Schade.Klap(null, p, vanilla * Spelers.maxVads(p) * 0.04,
                Element.GEEN,
                Schade.Soort.WAAR, false, "val")).schade();
    }

    static void tick(ServerPlayer p) {
        UUID id = p.getUUID();
        long nu = p.level().getGameTime();
        if (nu % 10 == 0) SprongLes.tick(p, nu);
        Uitgesteld uitgesteld = LATER.get(id);
        if (uitgesteld != null && nu >= uitgesteld.op()) {
            LATER.remove(id);
            // The entry is removed before running, so a runnable that schedules again keeps its
            // new entry.
            uitgesteld.wat().run();
        }
        Long tot = BESCHERMD.get(id);
        if (tot == null) return;
        if (nu > tot) {
            BESCHERMD.remove(id);
            GESTART.remove(id);
        } else {
            p.resetFallDistance();
            // Na de landing blijft de bescherming nog hooguit tien tikken staan.
            long start = GESTART.getOrDefault(id, nu);
            // Touching the ground in the first 8 ticks, or before the delayed arc has run, does
            // not count as landing. GESTART is then pushed far ahead, so nu - start stays negative
            // and the window is shortened only once. Protection set only through beschermTot has
            // no start and is never shortened.
            if (nu - start > 8 && p.onGround() && LATER.get(id) == null) {
                BESCHERMD.put(id, Math.min(tot, nu + 10));
                GESTART.put(id, Long.MAX_VALUE / 2);
            }
        }
    }

    /**
     * The static maps outlive the player, so this drops every entry for the UUID.
     */
    static void vergeet(UUID id) {
        SprongLes.vergeet(id);
        BESCHERMD.remove(id);
        GESTART.remove(id);
        LATER.remove(id);
    }
}
