package nl.qualero.guhs.feature.vadsrijk.zone8.beweging;

import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;

/**
 * De ritten zelf: instappen, tikken, aankomen en opvangen na een logout.
 */
public final class Z8Banen {

    static final String K = "vadsrijk.z8beweging.baan.";

    /**
     * When set, start and bij skip the Vadsrijk zone check.
     */
    static boolean test;

    /**
     * Departure tick of the last swan, shared by all players on the server.
     */
    private static long laatsteZwaan;

    private Z8Banen() {
    }

    /** Of de rit open is voor de speler. */
    public static boolean open(ServerPlayer p, String rit) {
        // Only lange_baan is gated. It opens once the hert puzzle is solved or the quest is done.
        return !rit.equals("lange_baan")
                || BewegingData.opgelost(p, "hert")
                || Questlog.klaar(p, "z8_he3_lange_baan");
    }

    /** Begint een rit; null als dat niet kan. */
    @Nullable
    public static BaanZitje start(ServerPlayer p, String id) {
        Banen.Rit r = Banen.van(id);

        // Refused when there is no such ride, the player is not in a server level, is outside the
        // zone (unless test), is already seated or is dead.
        if (r == null || !(p.level() instanceof ServerLevel sl)
                || !test && !Vadsrijk.in(sl)
                || p.getVehicle() instanceof BaanZitje
                || !p.isAlive()) {

            return null;
        }

        if (!open(p, id)) {
            p.sendSystemMessage(Component.translatable(K + "dicht").withStyle(ChatFormatting.GRAY));
            return null;
        }

        double van = r.van();

        // Departure is always at least 10 ticks out.
        long start = sl.getGameTime() + 10;

        if (r.baan().soort == Banen.Soort.ZWAAN) {
            Vec3 h = r.baan().op(van);

            // Ver van het instappunt: dan vanaf het begin varen.
            if (van > 0 && p.position().distanceToSqr(h) > 40 * 40) {
                van = 0;
            }

            // Wachten tot er ruimte tussen de zwanen is
            start += Banen.wachttijd(van, start);

            // Niet vlak na of voor de vorige zwaan vertrekken.
            if (start < laatsteZwaan + 70L && start >= laatsteZwaan - 70L) {
                // With a last departure of 1000, a proposed 980 becomes 1070. A proposal of 1070
                // or later, or 929 or earlier, is left alone.
                start = laatsteZwaan + 70L;
            }
            laatsteZwaan = start;
        }

        BaanZitje z = Z8BewegingRegistry.ZITJE.get().create(sl, EntitySpawnReason.EVENT);

        if (z == null) {
            return null;
        }

        // eerst van een eventueel ander voertuig af
        p.stopRiding();
        z.zetRit(r, van, start);
        sl.addFreshEntity(z);
        // The player is moved to 0.2 above the seat first and then forced into riding.
        p.teleportTo(sl, z.getX(), z.getY() + 0.2, z.getZ(), Set.of(), z.getYRot(), 0.0f, true);

        if (!p.startRiding(z, true, true)) {
            // instappen mislukt: zitje weg en speler bij het einde neerzetten
            z.discard();

            neerzetten(p, r);
            return null;
        }

        // The ride id is stored so tik and ingelogd can recover the player if the seat disappears.
        BewegingData.zet(p, "rit", id);
        geluid(p, r, 1.5f);
        p.sendSystemMessage(Component.translatable(K + "start." + id).withStyle(ChatFormatting.GOLD));

        return z;
    }

    private static void geluid(ServerPlayer p, Banen.Rit r, float toon) {
        p.level().playSound(null, p.blockPosition(),
                r.baan().soort == Banen.Soort.ZWAAN ? SoundEvents.BOAT_PADDLE_WATER
                        : SoundEvents.CHAIN_PLACE,
                SoundSource.AMBIENT, 0.8f, toon);
    }

    /** Rit klaar: uitstappen en neerzetten bij het einde. */
    static void aangekomen(ServerPlayer p, BaanZitje z) {
        // uit is set before stopRiding, so magUitstappen lets the rider off. Clearing the stored
        // ride stops tik from placing the player a second time.
        z.uit = true;
        BewegingData.zet(p, "rit", "");
        p.stopRiding();
        neerzetten(p, z.rit());
        geluid(p, z.rit(), 1.0f);
        p.sendSystemMessage(Component.translatable(K + "klaar." + z.rit().baan().soort.name().toLowerCase(Locale.ROOT))
                .withStyle(ChatFormatting.GOLD));
    }

    static BlockPos eind(Banen.Rit r) {
        BlockPos b = Banen.plek(r.baan().uit);

        // Zonder uitstapplek: het laatste punt van de baan.
        return b != null ? b : BlockPos.containing(r.baan().op(r.baan().lengte()));
    }

    static void neerzetten(ServerPlayer p, Banen.Rit r) {
        if (!(p.level() instanceof ServerLevel sl)) {
            return;
        }

        BlockPos b = eind(r);
        double y = b.getY();

        // Outside Vadsrijk the Y of the place is used without a floor lookup.
        if (Vadsrijk.in(sl)) {
            sl.getChunk(b); // chunk laden voor de vloerhoogte
            y = Npcs.vloer(sl, b);
        }

        p.teleportTo(sl, b.getX() + 0.5, y, b.getZ() + 0.5, Set.of(), Banen.yaw(r.baan().uit), 0.0f, true);
        // Clears the motion and fall distance built up during the ride.
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
    }

    /** Of de rijder van het zitje af mag. */
    static boolean magUitstappen(Entity rider, BaanZitje z) {
        // A rider may always leave once the ride is flagged done, the seat is removed, the time is
        // up or the rider is dead.
        if (z.uit || z.isRemoved() || z.tijd(0) >= z.duur() || !rider.isAlive()) {
            return true;
        }

        // Een speler die shift houdt mag niet, behalve op de zwaan
        return !(rider instanceof ServerPlayer p && p.isShiftKeyDown())
                || z.rit().baan().soort == Banen.Soort.ZWAAN;
    }

    /** Rit zonder zitje opruimen; neerzetten als de speler nog bij de baan is. */
    static void tik(ServerPlayer p) {
        // Clears the stored ride first so this runs only once per lost seat. The player is placed
        // only when still near the track and alive.
        String rit = BewegingData.tekst(p, "rit");

        if (rit.isEmpty() || p.getVehicle() instanceof BaanZitje) {
            return;
        }

        BewegingData.zet(p, "rit", "");
        Banen.Rit r = Banen.van(rit);

        if (r != null && bij(p, r) && p.isAlive()) {
            neerzetten(p, r);
        }
    }

    private static boolean bij(ServerPlayer p, Banen.Rit r) {
        if (!test && !Vadsrijk.in(p)) {
            return false;
        }

        // horizontaal binnen 14 van een punt en niet ver erboven
        for (Vec3 v : r.baan().punten) {
            // Only vertices are checked, so a player midway along a long segment may count as
            // away.
            if (Math.hypot(v.x - p.getX(), v.z - p.getZ()) < 14
                    && p.getY() < v.y + 6) {
                return true;
            }
        }

        return false;
    }

    /** Bij uitloggen: van de baan af en neerzetten bij het einde. */
    static void uitgelogd(ServerPlayer p) {
        if (p.getVehicle() instanceof BaanZitje z) {
            // Same order as aangekomen: flag uit, clear the ride, dismount, place the player, then
            // remove the seat.
            z.uit = true;
            BewegingData.zet(p, "rit", "");
            p.stopRiding();
            neerzetten(p, z.rit());
            z.discard();
        }
    }

    /** Je verbindt opnieuw: op de laatste halte, niet op de login-plek. */
    static void ingelogd(ServerPlayer p) {
        // tik does the recovery. This check skips it when no ride is stored or the player is still
        // seated.
        if (!BewegingData.tekst(p, "rit").isEmpty() && !(p.getVehicle() instanceof BaanZitje)) {
            tik(p);
        }
    }
}
