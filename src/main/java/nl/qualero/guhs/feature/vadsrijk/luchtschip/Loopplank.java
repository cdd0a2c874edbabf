package nl.qualero.guhs.feature.vadsrijk.luchtschip;

import static nl.qualero.guhs.feature.vadsrijk.luchtschip.Lijnen.ALLE;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.Lijnen.Haven;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.Lijnen.Lijn;

/**
 * De loopplank: aan de kade zet je een voet op een plank en je staat aan boord.
 * Ligt er geen schip, dan word je teruggezet op de kade.
 */
public final class Loopplank {

    /** Klikbereik rond een haven, in blokken. */
    public static final double KLIK_BEREIK = 4.0;

    /** Diepte van de plank, in blokken. */
    static final double VOOR = 4.0;

    /** Breedte van de plank naar weerszijden, in blokken. */
    static final double OPZIJ = 3.5;

    /** Laatste instappoging per speler, in speltijd. */
    private static final Map<UUID, Long> LAATST = new HashMap<>();

    private Loopplank() {
    }

    static void tik(MinecraftServer server) {
        for (ServerLevel sl : server.getAllLevels()) {
            if (sl.players().isEmpty()) {
                continue;
            }
            boolean vadsrijk = Vadsrijk.in(sl);
            for (ServerPlayer p : sl.players()) {
                if (p.isPassenger() || p.isSpectator() || p.getAbilities().flying
                    || !p.isAlive() || RijkScenes.bezig(p)) {
                    continue;
                }
                for (Lijn l : ALLE) {
                    // Test lines act in every level. Other lines act only in Vadsrijk and only
                    // while active.
                    if (!l.test() && !(vadsrijk && l.actief())) {
                        continue;
                    }
                    // The first harbour that handles the player ends the search for this player.
                    if (stap(sl, p, l, l.a()) || stap(sl, p, l, l.b())) {
                        break;
                    }
                }
            }
        }
    }

    /** Is deze speler op deze haven, op de stapplaat van de plank? */
    static boolean stap(ServerLevel sl, ServerPlayer p, Lijn l, Haven h) {
        BlockPos b = h.plek();
        Vec3 u = h.uit();

        double dx = p.getX() - (b.getX() + 0.5);
        double dz = p.getZ() - (b.getZ() + 0.5);
        double voor = dx * u.x + dz * u.z;
        double opzij = -dx * u.z + dz * u.x;
        double dy = p.getY() - b.getY();
        // The offset is projected onto uit (voor) and its perpendicular (opzij). Only a strip 0.55
        // to 4.5 blocks out and 3.5 blocks to each side counts, from 1.5 above down to 4 below
        // plank level. With richting 0 and a player 2 blocks south of plek: voor = 2 and opzij =
        // -dx.
        if (voor <= 0.55 || voor > 4.5 || Math.abs(opzij) > OPZIJ || dy > 1.5 || dy < -4) {
            return false;
        }
        BlockPos voet = BlockPos.containing(p.getX(), b.getY() - 1, p.getZ());
        // A solid block at plank level under the player ends the check. Only open air there leads
        // to boarding or return.
        if (!sl.getBlockState(voet).getCollisionShape(sl, voet).isEmpty()) {
            return false;
        }
        LuchtschipEntity e = aangemeerd(sl, l, h);
        long nu = sl.getGameTime();

        if (e != null && dy > -1.0) {
            Long t = LAATST.get(p.getUUID());
            // At most one attempt per 10 ticks. nu < t resets the limit after game time has gone
            // back.
            if (t == null || nu - t >= 10 || nu < t) {
                LAATST.put(p.getUUID(), nu);
                if (Luchtschepen.instappen(p, e)) {
                    return true;
                }
            }
            // Met een schip aan de kade blijft wie nog op plankhoogte staat gewoon staan.
            if (dy > -0.5) {
                // Returning true also stops tik from checking other lines.
                return true;
            }
        }
        // Below plank level, the player goes back to the quay. The waiting message only comes when
        // no ship lies here.
        if (dy < -0.5) {
            terug(sl, p, h, e == null ? l : null);
            return true;
        }
        return false;
    }

    /** Het schip dat nu aangemeerd ligt, of {@code null} als er geen ligt. */
    @Nullable
    static LuchtschipEntity aangemeerd(ServerLevel sl, Lijn l, Haven h) {
        int k = Dienstregeling.schipAan(l, h, Tijd.nu(sl, l));
        if (k < 0) {
            return null;
        }
        LuchtschipEntity e = Luchtschepen.schip(sl, l.id() + ":" + k);
        // The schedule names the ship, but an entity that is still flying does not count as
        // moored.
        return e != null && !e.vliegt() ? e : null;
    }

    /**
     * Terug de kade op; ligt er geen schip, dan volgt een melding met de tijd tot
     * het volgende vertrek.
     */
    static void terug(ServerLevel sl, ServerPlayer p, Haven h, @Nullable Lijn wacht) {
        BlockPos b = h.plek();
        // 0.4 blocks behind plek, on the quay side of the plank.
        Vec3 v = new Vec3(b.getX() + 0.5, b.getY(), b.getZ() + 0.5).subtract(h.uit().scale(0.4));
        p.teleport(new TeleportTransition(sl, v, Vec3.ZERO, p.getYRot(), p.getXRot(), TeleportTransition.DO_NOTHING));
        // Cleared so the drop before the teleport deals no fall damage.
        p.resetFallDistance();
        p.setDeltaMovement(Vec3.ZERO);

        if (wacht != null) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.luchtschip.loopplank.nog_niet",
                Luchtschepen.klok(Dienstregeling.totVertrek(wacht, (long) Tijd.nu(sl, wacht))))
                .withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * Klik op een blok bij een haven: instappen als er een schip ligt en de poort
     * open is.
     */
    static boolean klik(ServerPlayer p, BlockPos k) {
        if (!(p.level() instanceof ServerLevel sl) || p.isPassenger() || p.isSpectator()) {
            return false;
        }
        boolean vadsrijk = Vadsrijk.in(sl);
        for (Lijn l : ALLE) {
            if (!l.test() && !(vadsrijk && l.actief())) {
                continue;
            }
            for (Haven h : new Haven[]{l.a(), l.b()}) {
                BlockPos b = h.plek();
                double dx = k.getX() - b.getX();
                double dz = k.getZ() - b.getZ();
                // 16 is KLIK_BEREIK squared, and the block must also be within 3 blocks
                // vertically.
                if (Math.abs(k.getY() - b.getY()) <= 3 && dx * dx + dz * dz <= 16) {
                    LuchtschipEntity e = aangemeerd(sl, l, h);
                    // The first harbour in range decides. No ship, or a non-null result from
                    // Poorten.dicht, refuses boarding without trying other lines.
                    if (e == null || Poorten.dicht(p, l, h == l.a()) != null) {
                        return false;
                    }
                    return Luchtschepen.instappen(p, e);
                }
            }
        }
        return false;
    }

    static void vergeet(ServerPlayer p) {
        // Drops the player's throttle entry so the map does not keep it.
        LAATST.remove(p.getUUID());
    }
}
