/*
 * Runs the ring tram for a player. halte opens a dialogue at a stop, and antwoord turns the chosen
 * option into a ride. rit then spawns a TramCabine and mounts the player, and the cabine calls
 * aangekomen when the ride ends to set the player down at a stop. Positions on the ring are angles
 * around CX/CZ, found from each stop's world anchor through StadPlekken.HALTE_PLEK, and BIJ
 * carries the departure stop from dialogue to answer. Two stored flags gate the feature: tram
 * enables rides at all, and tramrit, set on the first arrival, unlocks direct trips between stops.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.stad;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * De tram over de ring: een rondrit die terugkeert bij dezelfde halte, en na de eerste rit
 * snelreizen van halte naar halte.
 */
public final class Tram {

    private Tram() {}

    static final String SLEUTEL = "vr_z7stad_tram";
    static final String K = "vadsrijk.z7stad.tram.";

    /** Middelpunt en straal van de tramring; kabelhoogte en hoe ver de cabine eronder hangt. */
    static final double CX = 3840.5;
    static final double CZ = -1919.5;
    static final float R = 131.0F;
    static final double KABEL_Y = 110.0;
    static final double HANG = 4.2;

    // Snelheden in blokken per seconde.
    static final float SNEL = 16.0F;
    static final float RONDRIT = 14.0F;

    // Gesprekskeuzes naast de halte-indexen.
    static final int RONDE = 90;
    static final int STOP = 99;

    static void init() {
        // Without this registration, choices made in dialogues opened under SLEUTEL are never
        // handled.
        Praat.luister(SLEUTEL, Tram::antwoord);
    }

    /** Punt op de ring onder de kabel bij een hoek in radialen. */
    public static Vec3 opRing(double hoek) {
        // Example: hoek 0 gives (3971.5, 105.8, -1919.5), which is R blocks east of the centre and
        // HANG below the cable.
        return new Vec3(CX + R * Math.cos(hoek), KABEL_Y - HANG,
            CZ + R * Math.sin(hoek));
    }

    /**
     * De hoek van een halte op de ring, of 0 als de halte geen plek heeft.
     */
    static float hoek(String halte) {
        BlockPos b = grond(halte);
        if (b == null) return 0.0F;
        // Measured from the centre of the anchor block, so the result lies in [-π, π]. A stop
        // without an anchor silently sits at angle 0, which is also a real ring position.
        return (float) Math.atan2(b.getZ() + 0.5 - CZ, b.getX() + 0.5 - CX);
    }

    @Nullable
    static BlockPos grond(String halte) {
        String spot = StadPlekken.HALTE_PLEK.get(halte);
        return spot == null ? null : Z7WereldPlekken.plek(spot);
    }

    /** De halte die het dichtst bij een hoek op de ring ligt. */
    static String dichtste(double hoek) {
        // Falls back to station when there are no stops. Each difference is wrapped through
        // atan2(sin, cos) before taking its size, so angles 3.1 and -3.1 are 0.08 apart, not 6.2.
        String best = "station";
        double d = Double.MAX_VALUE;
        for (String h : StadPlekken.HALTE_PLEK.keySet()) {
            double x = Math.abs(Math.atan2(Math.sin(hoek - hoek(h)), Math.cos(hoek - hoek(h))));
            if (x < d) {
                d = x;
                best = h;
            }
        }
        return best;
    }

    // ────────────────────────────────────────────────────────────── de rit

    // Per speler de halte waar het tramgesprek werd geopend.
    private static final Map<UUID, String> BIJ = new ConcurrentHashMap<>();

    static void halte(ServerPlayer p, String halte) {
        if (!StadData.vlag(p, "tram")) {
            // Tram nog niet aan: alleen een stille regel en een lage toon.
            Praat.scene(p, SLEUTEL, List.of(
                new Praat.Regel(null, "vadsrijk.z7stad.tram.naam", "vadsrijk.z7stad.tram.stil")));
            // Nothing is stored in BIJ here, so no ride can start from this silent line.
            StadScenes.geluid(p, SoundEvents.NOTE_BLOCK_BASS.value(), 0.6F, 0.5F);
            return;
        }
        // Remembered so antwoord knows the departure stop. A dialogue opened at another stop
        // overwrites it.
        BIJ.put(p.getUUID(), halte);
        List<Praat.Optie> o = new ArrayList<>();
        o.add(new Praat.Optie(90, "vadsrijk.z7stad.tram.rondrit"));
        if (StadData.vlag(p, "tramrit")) {
            // i counts every stop in key-set order, including the skipped current stop. Option i
            // therefore equals that stop's position in the list antwoord builds from the same key
            // set, which relies on both passes seeing the same order.
            int i = 0;
            for (String h : StadPlekken.HALTE_PLEK.keySet()) {
                if (!h.equals(halte)) o.add(new Praat.Optie(i, "vadsrijk.z7stad.tram.naar." + h));
                i++;
            }
        }
        o.add(new Praat.Optie(99, "vadsrijk.z7stad.tram.blijf"));
        Praat.scene(p, SLEUTEL, List.of(new Praat.Regel(null, "vadsrijk.z7stad.tram.naam",
            StadData.vlag(p, "tramrit") ? "vadsrijk.z7stad.tram.welkom" : "vadsrijk.z7stad.tram.eerste",
            Component.translatable("vadsrijk.z7stad.tram.halte." + halte))),
            o.toArray(new Praat.Optie[0]));
    }

    private static void antwoord(ServerPlayer p, @Nullable Entity spreker, int w) {
        // Removing the entry means each opened dialogue can be answered once. An answer with no
        // recorded stop, or a negative choice, is ignored.
        String van = BIJ.remove(p.getUUID());
        if (van == null || w < 0) return;
        if (w == 99) {
            Praat.sluit(p);
            return;
        }
        Praat.sluit(p);
        if (w == 90) {
            rit(p, van, van, true);
            return;
        }
        List<String> l = new ArrayList<>(StadPlekken.HALTE_PLEK.keySet());
        // Out-of-range choices simply close the dialogue without a ride.
        if (w >= 0 && w < l.size()) rit(p, van, l.get(w), false);
    }

    /** Start een rit; bij een rondrit is {@code boog} 2π, de hele ring. */
    @Nullable
    static TramCabine rit(ServerPlayer p, String van, String naar, boolean rondrit) {
        // Outside a server level no cabine is made and the result is null.
        if (!(p.level() instanceof ServerLevel sl)) return null;
        float a0 = hoek(van);
        float a1 = hoek(naar);
        float boog;
        if (rondrit) {
            boog = (float) (Math.PI * 2);
        } else {
            // Takes the shortest signed arc: a0 = 3.0 and a1 = -3.0 give about +0.28 rad (37
            // blocks) across the ±π seam instead of -6.0 the long way round. Any arc below 0.05
            // rad, including a small negative one, becomes +0.05, so the cabine always moves at
            // least about 6.5 blocks.
            boog = (float) Math.atan2(Math.sin(a1 - a0), Math.cos(a1 - a0));
            if (Math.abs(boog) < 0.05F) boog = 0.05F; // minimale boog bij dezelfde halte
        }
        TramCabine c = Z7Stad.CABINE.get().create(sl, EntitySpawnReason.EVENT);
        if (c == null) return null;
        c.naarHalte = naar;
        c.rondrit = rondrit;
        // Motion starts 10 ticks ahead, so the cabine holds still for half a second while it is
        // added and boarded. Speed is 14 blocks per second for the round trip and 16 otherwise.
        c.zetRit(a0, boog, rondrit ? RONDRIT : SNEL, sl.getGameTime() + 10);
        sl.addFreshEntity(c);
        // Speler naar de cabine verplaatsen en laten instappen.
        p.stopRiding();
        // Moves the player onto the cabine before the forced mount, leaving any earlier vehicle
        // first.
        p.teleportTo(sl, c.getX(), c.getY() + 0.2, c.getZ(), Set.of(), p.getYRot(), p.getXRot(), true);
        p.startRiding(c, true, true);
        StadScenes.geluid(p, SoundEvents.BELL_BLOCK, 0.8F, 1.6F);
        p.sendSystemMessage(Component.translatable(
                rondrit ? K + "chat.rondrit" : K + "chat.rit",
                Component.translatable(K + "halte." + naar))
            .withStyle(ChatFormatting.LIGHT_PURPLE));
        return c;
    }

    /** Uitstappen bij aankomst; de eerste rit ontgrendelt snelreizen. */
    static void aangekomen(ServerPlayer p, TramCabine c) {
        // Without a destination, the stop nearest the cabine's current angle is used. uit is set
        // before stopRiding, so magUitstappen allows this dismount.
        String naar = c.naarHalte != null ? c.naarHalte : dichtste(c.hoek(0));
        c.uit = true;
        p.stopRiding();
        neerzetten(p, naar);
        StadScenes.geluid(p, SoundEvents.BELL_BLOCK, 0.8F, 1.2F);
        // The first arrival from any ride unlocks direct trips, and the gold line is sent only
        // that once.
        if (!StadData.vlag(p, "tramrit")) {
            StadData.zetVlag(p, "tramrit", true);
            p.sendSystemMessage(Component.translatable(K + "chat.snelreis")
                .withStyle(ChatFormatting.GOLD));
        }
        // Only a round trip is reported to the NPC layer.
        if (c.rondrit) NpcApi.meld(p, "z7", "tramrit");
    }

    /** Op het halte-punt, kijkend naar de haltezuil. */
    static void neerzetten(ServerPlayer p, String halte) {
        BlockPos b = grond(halte);
        if (b == null || !(p.level() instanceof ServerLevel sl)) return;
        BlockPos zuil = StadPlekken.waar(sl.getServer(), "halte_" + halte);
        float yaw = p.getYRot();
        if (zuil != null) {
            // Uses Minecraft yaw, where 0 faces +Z. A pillar at dx 0, dz 5 gives yaw 0, and one at
            // dx 5, dz 0 gives -90, facing +X.
            yaw = (float) Math.toDegrees(Math.atan2(-(zuil.getX() - b.getX()), zuil.getZ() - b.getZ()));
        }
        p.teleportTo(sl, b.getX() + 0.5, b.getY(), b.getZ() + 0.5, Set.of(), yaw, 0.0F, true);
        // Clears fall distance built up at cable height, about 105.8.
        p.fallDistance = 0.0;
    }

    // ────────────────────────────────────────────────────────────── hulpjes voor andere klassen

    /** Uit een tramcabine alleen als de rit voorbij is of de cabine weg is. */
    static boolean magUitstappen(Entity rider, Entity voertuig) {
        // Leaving any other vehicle is always allowed. A tram allows it once uit is set, the
        // cabine is removed, or the elapsed time has reached the ride duration.
        return !(voertuig instanceof TramCabine c) || (c.uit || c.isRemoved() || c.tijd(0) >= c.duur());
    }

    /** Wie uitlogt in een cabine, wordt bij de bestemming of de dichtste halte neergezet. */
    static void uitgelogd(ServerPlayer p) {
        if (p.getVehicle() instanceof TramCabine c) {
            c.uit = true;
            String naar = c.naarHalte != null ? c.naarHalte : dichtste(c.hoek(0));
            p.stopRiding();
            neerzetten(p, naar);
            // The cabine is discarded at once instead of waiting out the 40 empty ticks.
            c.discard();
        }
    }
}
