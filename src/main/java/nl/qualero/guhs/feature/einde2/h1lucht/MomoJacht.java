package nl.qualero.guhs.feature.einde2.h1lucht;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.appa.E2AppaFeature;
import nl.qualero.guhs.feature.einde2.appa.Momo;
import nl.qualero.guhs.feature.einde2.appa.MomoGuhEntity;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.Cutscenes;

/**
 * De Momo-jacht. Momo verschijnt voor de speler, is via {@link Zicht} alleen voor die speler zichtbaar
 * en vliegt langs de {@code momo_route} zolang de speler dichtbij genoeg blijft. Bij het eindpunt vang
 * je hem en volgt een cutscene.
 */
public final class MomoJacht {

    /** Binnen deze afstand tot de speler vliegt Momo verder; daarbuiten blijft hij hangen. */
    static final double VOOR = 7.0;

    /** Verder weg dan dit wacht Momo op de speler en kijkt hij naar hem om. */
    static final double WACHT = 13.0;

    /** Loopsnelheid (bl/tick ≈ 6 m/s). */
    static final double SNELHEID = 0.3;

    /** Extra hoogte van het aanvliegpad boven speler of torendeur. */
    static final double BOVEN = 2.2;

    private static final class Staat {
        MomoGuhEntity momo;
        /** Aanvliegpad: tussenpunten, dan de keuken zelf. */
        List<Vec3> heen = List.of();
        /** Welk punt uit {@link #heen} hij nu aantikt. */
        int heenPunt;
        /** Index van het volgende punt op de route. */
        int punt = 1;
        boolean wachtGezegd;
    }

    /**
     * Holds one chase per player UUID.
     */
    private static final Map<UUID, Staat> STATEN = new ConcurrentHashMap<>();

    private MomoJacht() {

    }

    /** Momo jat iets: deeltjes, geluid en berichten. */
    static void jat(ServerPlayer p) {
        Schijn.deeltjes(p, ParticleTypes.CLOUD, p.position().add(0, 1.4, 0), 12, 0.4, 0.05);
        Schijn.geluid(p, E2AppaFeature.MOMO.get(), p.blockPosition(), 1.0f, 1.3f);
        p.sendSystemMessage(Component.translatable("gui.guhs.einde2_h1_lucht.momo.jat")
            .withStyle(ChatFormatting.GOLD));
        p.sendSystemMessage(Component.translatable("gui.guhs.einde2_h1_lucht.momo.volg")
            .withStyle(ChatFormatting.YELLOW));
        Schijn.deeltjes(p, ParticleTypes.CRIT, p.position().add(0, 1.6, 0), 8, 0.3, 0.1);
        // Momo's deuntje.
        E2Audio.stinger(p, "deuntje.momo");
    }

    /** Per-tick: laat Momo aanwezig zijn en langs de route lopen. */
    static void tick(ServerPlayer p) {
        // Leaving step 6 or the temple ends the chase and removes Momo.
        if (E2H1Lucht.LIJN.stap(p) != 6 || !E2H1Lucht.inTempel(p)) {
            stop(p);
            return;
        }
        // Geen twee cutscenes tegelijk; laat de ene eerst uitspelen.
        if (nl.qualero.guhs.feature.verhaal.Cutscenes.bezig(p)) {
            return;
        }
        ServerLevel g = p.level();
        List<Vec3> route = E2H1Lucht.pad(g, "momo_route");
        Vec3 eind = E2H1Lucht.midden(g, "momo_eind");
        // At least two points are needed, since the walk starts at index 1.
        if (route.size() < 2 || eind == null) {
            return;
        }

        Staat st = STATEN.get(p.getUUID());
        // A new Staat restarts the approach path and the route from the beginning.
        if (st == null || st.momo == null || st.momo.isRemoved()) {
            // De jacht opent pas als de speler staat — niet midden in de val.
            if (Training.zweeft(p) || p.hasEffect(MobEffects.SLOW_FALLING)) {
                return;
            }
            st = verschijn(p, g, route);
            if (st == null) {
                return;
            }
        }

        MomoGuhEntity momo = st.momo;
        Vec3 hier = momo.position();
        long nu = g.getGameTime();

        // Route af: Momo wacht bij het eindpunt tot de speler hem vangt.
        if (st.punt >= route.size()) {
            if (p.position().distanceTo(eind) < 3.5) {
                // If the cutscene does not start, the state is kept and the catch is retried on
                // the next tick.
                gevangen(p, st, BlockPos.containing(eind));
            } else {
                if (nu % 30 == 0) {
                    Schijn.geluid(p, E2AppaFeature.MOMO.get(), momo.blockPosition(), 0.8f, 1.2f);
                }
            }
            spoor(p, hier, nu);
            return;
        }

        // Te ver weg: Momo wacht en kijkt naar de speler; alleen binnen VOOR vliegt hij door.
        double afstand = p.position().distanceTo(hier);
        // The trail is drawn every tick, even while Momo waits. CLOUD appears every 2 ticks and
        // END_ROD every 4.
        spoor(p, hier, nu);
        // Three bands: beyond WACHT Momo waits and turns his head to the player, between VOOR and
        // WACHT he hangs silently, and within VOOR he flies on.
        if (afstand > WACHT) {
            // The wait message is sent once per waiting spell. The "weg" message at 143 only
            // follows a wait message.
            if (!st.wachtGezegd) {
                st.wachtGezegd = true;
                p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_h1_lucht.momo.wacht")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            if (nu % 40 == 0) {
                Schijn.geluid(p, E2AppaFeature.MOMO.get(), momo.blockPosition(), 1.0f, 1.5f);
            }
            momo.setYHeadRot((float) Math.toDegrees(Math.atan2(-(p.getX() - hier.x), p.getZ() - hier.z)));
            return;
        }
        if (afstand > VOOR) {
            return;
        }
        if (st.wachtGezegd) {
            st.wachtGezegd = false;
            p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_h1_lucht.momo.weg")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        }

        // Eerst het aanvliegpad, daarna de route.
        boolean opWeg = st.heenPunt < st.heen.size();
        Vec3 doel = opWeg ? st.heen.get(st.heenPunt) : route.get(st.punt).add(0, 1.2, 0);
        Vec3 d = doel.subtract(hier);
        double len = d.length();
        // Moves at most SNELHEID per tick toward the target, and snaps onto it once within reach.
        // This also avoids dividing by a zero length. Example: 1.0 block away gives 0.3, 0.6, 0.9,
        // then the last 0.1 snaps, so it arrives on the fourth tick.
        Vec3 nieuw = len <= SNELHEID ? doel : hier.add(d.scale(SNELHEID / len));
        if (len <= SNELHEID) {
            if (opWeg) {
                st.heenPunt++;
                // Aanvliegpad af: meld de toren.
                if (st.heenPunt == st.heen.size()) {
                    p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_h1_lucht.momo.toren")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            } else {
                st.punt++;
            }
        }

        // Draai Momo naar het volgende punt.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        momo.snapTo(nieuw.x, nieuw.y, nieuw.z, yaw, 0f);
        momo.setYHeadRot(yaw);
        momo.setYBodyRot(yaw);

        // Af en toe een geluid terwijl hij vliegt.
        if (nu % 50 == 0) {
            Schijn.geluid(p, E2AppaFeature.MOMO.get(), momo.blockPosition(), 0.9f, 1.4f);
        }
    }

    private static Staat verschijn(ServerPlayer p, ServerLevel g, List<Vec3> route) {
        Staat st = new Staat();
        st.momo = E2AppaFeature.MOMO_GUH.get().create(g, EntitySpawnReason.TRIGGERED);
        if (st.momo == null) {
            return null;
        }
        // Verschijnt een paar blokken voor de speler, in diens kijkrichting.
        Vec3 kijk = p.getLookAngle();
        Vec3 vlak = new Vec3(kijk.x, 0, kijk.z);
        // Looking almost straight up or down leaves a horizontal part shorter than 0.01. In that
        // case +z is used so the spawn still lands in front.
        vlak = vlak.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : vlak.normalize();
        Vec3 s = p.position().add(vlak.scale(2.5)).add(0, 1.6, 0);
        // Z'n doelpunt: het begin van de route.
        Vec3 keuken = route.get(0).add(0, 1.2, 0);
        Vec3 deur = torendeur(g);
        List<Vec3> heen = new ArrayList<>();
        // The approach through the tower is used only when the player is more than 14 blocks from
        // the route start and the tower zone exists. Otherwise heen holds only the keuken.
        if (p.position().distanceTo(route.get(0)) > 14 && deur != null) {
            // Ver van de keuken: eerst hoog aanvliegen via de torendeur.
            double hoog = Math.max(p.getY(), deur.y) + BOVEN;
            // The door lies at maxZ + 0.5, so this point sits 4 blocks further out on the +z side.
            Vec3 aanloop = new Vec3(deur.x, hoog, deur.z + 4);
            // First climbs straight up above the spawn point to cruising height. Then it flies
            // level over any hall corners and descends at the door.
            heen.add(new Vec3(s.x, hoog, s.z));
            // Om de hal heen als de rechte lijn er te dicht langs gaat.
            AABB hal = E2H1Lucht.zone(g, "hal");
            if (hal != null) {
                for (Vec3 hoek : omDeHal(s, aanloop, hal)) {
                    heen.add(new Vec3(hoek.x, hoog, hoek.z));
                }
            }
            heen.add(aanloop);        // boven de gang vóór de deur
            heen.add(deur.add(0, 1.2, 2));
            heen.add(deur.add(0, 1.2, 0));
        }
        heen.add(keuken);            // dan de keuken
        st.heen = heen;
        st.momo.snapTo(s.x, s.y, s.z, 180f, 0f);
        // Without AI or gravity, Momo moves only through snapTo in tick.
        st.momo.setNoAi(true);
        st.momo.setNoGravity(true);
        st.momo.setInvulnerable(true);
        st.momo.setGlowingTag(true);
        Zicht.alleenVoor(st.momo, p.getUUID());
        nl.qualero.guhs.feature.einde2.h1lucht.Tijdelijk.merk(st.momo);
        // Visibility and the marking are set before the entity enters the level.
        g.addFreshEntity(st.momo);
        STATEN.put(p.getUUID(), st);

        Schijn.deeltjes(p, ParticleTypes.CLOUD, s, 16, 0.4, 0.05);
        Schijn.geluid(p, E2AppaFeature.MOMO.get(), BlockPos.containing(s), 1.0f, 1.3f);
        p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_h1_lucht.momo.daar")
            .withStyle(ChatFormatting.LIGHT_PURPLE));
        return st;
    }

    /**
     * Hoekpunten (y = 0) om de hal heen van {@code van} naar {@code naar}. Komt de rechte lijn niet
     * binnen 3 blokken van de hal, dan is de lijst leeg.
     */
    static List<Vec3> omDeHal(Vec3 van, Vec3 naar, AABB hal) {
        AABB rond = hal.inflate(3, 0, 3);
        boolean raakt = false;
        // Samples 41 points along the straight line and checks only x and z against the hall
        // widened by 3.
        for (int i = 0; i <= 40 && !raakt; i++) {
            Vec3 q = van.add(naar.subtract(van).scale(i / 40.0));
            raakt = q.x > rond.minX && q.x < rond.maxX && q.z > rond.minZ && q.z < rond.maxZ;
        }
        if (!raakt) {
            return List.of();
        }
        Vec3 zw = new Vec3(hal.minX - 6, 0, hal.maxZ + 5);
        Vec3 nw = new Vec3(hal.minX - 6, 0, hal.minZ - 4);
        Vec3 no = new Vec3(hal.maxX + 6, 0, hal.minZ - 4);
        // On the +z side of the hall the path takes two corners. Otherwise it takes one corner on
        // the -z side, east or west depending on where van lies.
        if (van.z > hal.maxZ) {
            return van.x > hal.maxX
                ? List.of(new Vec3(hal.maxX + 6, 0, hal.maxZ + 5), no) : List.of(zw, nw);
        }
        return van.x > hal.maxX ? List.of(no) : List.of(nw);
    }

    /** De toren-deur: midden van {@code monnikenverblijf} in x, onderkant, net buiten de +z-kant. */
    private static Vec3 torendeur(ServerLevel g) {
        AABB toren = E2H1Lucht.zone(g, "monnikenverblijf");
        if (toren == null) {
            return null;
        }
        return new Vec3(toren.getCenter().x, toren.minY, toren.maxZ + 0.5);
    }

    private static void spoor(ServerPlayer p, Vec3 hier, long nu) {
        if (nu % 2 == 0) {
            E2H1Lucht.ver(p, ParticleTypes.CLOUD, hier.add(0, 0.3, 0), 1, 0.08, 0);
        }
        if (nu % 4 == 0) {
            E2H1Lucht.ver(p, ParticleTypes.END_ROD, hier.add(0, 0.5, 0), 1, 0.1, 0);
        }
    }

    /**
     * Momo is gevangen: speel de cutscene en ruim hem op. Start de cutscene niet, dan blijft de jacht
     * gewoon doorlopen.
     */
    private static void gevangen(ServerPlayer p, Staat st, BlockPos anker) {
        if (!Cutscenes.speel(p, H1Scenes.MOMO, anker, Rotation.NONE, MomoJacht::klaar)) {
            return;
        }
        Tijdelijk.weg(st.momo);
        STATEN.remove(p.getUUID());
    }

    /** Cutscene klaar: opruimen, Momo geven en verder in de lijn. */
    static void klaar(ServerPlayer p) {
        // When gevangen already removed the state, this finds nothing and removes nothing.
        stop(p);
        Momo.geef(p);
        E2H1Lucht.LIJN.verder(p, 6);
    }

    static boolean bezig(ServerPlayer p) {
        return STATEN.containsKey(p.getUUID());
    }

    static void stop(ServerPlayer p) {
        vergeet(p.getUUID());
    }

    static void vergeet(UUID speler) {
        Staat st = STATEN.remove(speler);
        if (st != null) {
            Tijdelijk.weg(st.momo);
        }
    }
}
