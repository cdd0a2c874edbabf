package nl.qualero.guhs.feature.vadsrijk.zone2.wereld;

import java.util.function.BiPredicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.wereld.Later;

/**
 * De gondel tussen dal en berg. Een klik op de knop bij een van de eindpunten,
 * daarna zweeft de camera langs de kabel terwijl de speler al aan de andere
 * kant staat en daar vastgehouden wordt tot de scène voorbij is.
 */
public final class Z2Gondel {

    /**
     * Scene length in ticks. The player is held at the arrival until DUUR - 5 and the arrival bell
     * sounds at DUUR - 10, so both fall inside the ride.
     */
    public static final int DUUR = 240;

    /**
     * Mag de gondel? Seam voor onderhoud op de berg, een stop-bij-keuze, noem
     * maar op. Standaard altijd ja. Het tweede argument is true richting de
     * berg, false terug naar het dal.
     */
    public static BiPredicate<ServerPlayer, Boolean> MAG_RIJDEN = (p, omhoog) -> true;

    private Z2Gondel() {}

    /** Rijdt de gondel. {@code omhoog} false = terug naar het dal. false als het niet lukt. */
    public static boolean rijd(ServerPlayer p, boolean omhoog) {
        // A running scene blocks a second ride, so rides never stack.
        if (!(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl) || RijkScenes.bezig(p)) return false;

        // Checked before any teleport, so a refusal leaves the player where they stood.
        if (!MAG_RIJDEN.test(p, omhoog)) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.wereld.z2.gondel.dicht")
                    .withStyle(ChatFormatting.AQUA));
            return false;
        }

        Vec3 van = Vec3.atCenterOf(omhoog ? Z2WereldPlekken.KABEL_DAL: Z2WereldPlekken.KABEL_BERG);
        Vec3 naar = Vec3.atCenterOf(omhoog ? Z2WereldPlekken.KABEL_BERG: Z2WereldPlekken.KABEL_DAL);
        BlockPos aankomst = omhoog ? Z2WereldPlekken.GONDEL_BERG: Z2WereldPlekken.GONDEL_DAL;

        Vec3 richting = naar.subtract(van).normalize();
        // Horizontal perpendicular of the cable. It is normalized again because the y part of
        // richting makes (-z, 0, x) shorter than 1.
        Vec3 opzij = new Vec3(-richting.z, 0, richting.x).normalize();
        // Yaw 0 faces +Z, so a cable running toward +X gives atan2(-1, 0) = -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-richting.x, richting.z));

        // De bel bij het instappen, zelfde klank als bij de luchtschepen.
        sl.playSound(null, p.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 1.2F, 1.4F);

        // Meteen naar de aankomst; de scène speelt de rit onder de camera af.
        p.teleport(new TeleportTransition(sl, Vec3.atBottomCenterOf(aankomst), Vec3.ZERO, yaw, 0,
                TeleportTransition.DO_NOTHING));
        p.resetFallDistance();

        RijkScene.Builder b = RijkScene.maak("vr_z2_gondel", DUUR);
        // Evenwijdig onder de kabel, afwisselend links en rechts kijkend.
        final int passen = 6;
        for (int i = 0; i <= passen; i++) {
            double t = i / (double) passen;
            // Seven keys spread over 0..DUUR-2: ticks 0, 40, 79, 119, 159, 198 and 238.
            int tick = (int) Math.round(t * (DUUR - 2));
            Vec3 c = van.lerp(naar, t).add(0, -6, 0).add(opzij.scale(1.5));
            Vec3 kijk = c.add(richting.scale(30)).add(opzij.scale(i % 2 == 0 ? 6 : -6)).add(0, -6, 0);
            // The last key looks at the arrival, so the scene ends on where the player already
            // stands.
            if (i == passen) kijk = Vec3.atBottomCenterOf(aankomst).add(richting.scale(8)).add(0, 1, 0);
            b.camera(tick, c, kijk);
        }
        b.titel("vadsrijk.wereld.z2.gondel.titel",
                omhoog ? "vadsrijk.wereld.z2.gondel.omhoog": "vadsrijk.wereld.z2.gondel.omlaag",
                30, 80, 0xBFE8FF);
        RijkScenes.speel(p, b.bouw());

        Z2Reizen.landOp(p, Vec3.atBottomCenterOf(aankomst), DUUR - 5);

        // Het gerammel van de cabine onderweg, en een bel bij aankomst.
        for (int t = 0; t < DUUR; t += 40) {
            // The position is read when the sound plays, so it follows the player at the arrival.
            // Rattles sound at ticks 0, 40, ... 200.
            Later.na(t, () -> sl.playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.MINECART_INSIDE, SoundSource.AMBIENT, 0.25F, 0.7F));
        }
        Later.na(DUUR - 10, () -> sl.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.BELL_BLOCK, SoundSource.AMBIENT, 1, 1.6F));
        return true;
    }

    /**
     * Een klik bij een van de gondel-knoppen: de dal-knop rijdt omhoog, de
     * berg-knop omlaag. True als de klik bij een knop hoorde.
     */
    static boolean klik(ServerPlayer p, BlockPos pos) {
        // Manhattan distance 1 covers the button block and its six neighbours. True is returned
        // even when the ride is refused, so the click is still consumed.
        if (Z2WereldPlekken.GONDEL_DAL_KNOP.distManhattan(pos) <= 1) {
            rijd(p, true);
            return true;
        }
        if (Z2WereldPlekken.GONDEL_BERG_KNOP.distManhattan(pos) <= 1) {
            rijd(p, false);
            return true;
        }
        return false;
    }
}
