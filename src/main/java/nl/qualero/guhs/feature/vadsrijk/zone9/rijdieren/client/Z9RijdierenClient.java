package nl.qualero.guhs.feature.vadsrijk.zone9.rijdieren.client;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.zone9.rijdieren.Muizen;

/**
 * Client-effecten van de rijdieren in zone 9.
 *
 * <ul>
 *   <li><b>Pompoenkoets</b> — rijgeluiden, rook bij hoge snelheid, de twee muizen, een plof bij
 *       het landen en een bong voor de berijder als de klok een halve-daggrens passeert.</li>
 *   <li><b>Voorleesboek</b> — bladergeluiden en opspringende letters; na een daling volgt bij het
 *       landen een plof met een wolk letters.</li>
 * </ul>
 */
public final class Z9RijdierenClient {
    private Z9RijdierenClient() {}

    /** Client-toestand per rijdier: de muizen, het aantal dalende tikken en of hij in de lucht was. */
    private static final class Bij {
        final Muizen muizen = new Muizen();
        int daalt;
        boolean lucht;
    }

    /**
     * Weak keys drop an entry once its mount is no longer referenced. Guava compares weak keys by
     * identity.
     */
    private static final Map<RijdierEntity, Bij> BIJ =
            new com.google.common.collect.MapMaker().weakKeys().makeMap();
    /** De kloktijd bij de vorige tik. */
    private static long klok = Long.MIN_VALUE;

    public static void init(IEventBus modBus) {
        nl.qualero.guhs.feature.vadsrijk.economie.client.EconomieClient.GLOED
                .put(RijdierSoort.POMPOENKOETS, Guhs.id("textures/entity/vr_eco_pompoenkoets_glowmask.png"));
        RijdierEntity.CLIENT_TIK.add(Z9RijdierenClient::tik);
    }

    /** De muizen van déze koets — de renderer leest ze, om ze op het bot te leggen. */
    @Nullable
    static Muizen muizen(RijdierEntity r) {
        Bij b = BIJ.get(r);
        return b == null ? null : b.muizen;
    }

    /**
     * State is only created for the carriage and the reading book. For any other kind, muizen
     * returns null and the renderer draws no mice.
     */
    private static void tik(RijdierEntity r) {
        if (r.voorbeeld || r.silhouet) return; // voorbeeld- en silhouetweergaven krijgen geen effecten

        RijdierSoort s = r.soort();
        if (s == RijdierSoort.POMPOENKOETS) {
            koets(r, BIJ.computeIfAbsent(r, x -> new Bij()));
        } else if (s == RijdierSoort.VOORLEESBOEK) {
            boek(r, BIJ.computeIfAbsent(r, x -> new Bij()));
        }
    }

    private static void geluid(RijdierEntity r, SoundEvent s, float volume, float toon) {
        r.level().playLocalSound(r.getX(), r.getY(), r.getZ(), s, SoundSource.NEUTRAL, volume, toon, false);
    }

    /** Hoe snel 'ie per tik vooruit komt. */
    private static double tempo(RijdierEntity r) {
        double dx = r.getX() - r.xo, dz = r.getZ() - r.zo;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * De koets rammelt als hij rijdt, tinkelt bij het vertrek en de muizen piepen af en toe. Zit de
     * eigen speler erin, dan wordt ook de klok bijgehouden.
     */
    private static void koets(RijdierEntity r, Bij b) {
        b.muizen.tik(r);
        RandomSource rnd = r.getRandom();
        double v = tempo(r);

        if (r.tickCount == 2) {
            geluid(r, SoundEvents.NOTE_BLOCK_BELL.value(), 0.5f, 1.1f); // het tinkelende vertrek
        }
        // Speed is in blocks per tick, and 0.06 is about 1.2 blocks per second. At v = 0.3 the
        // rumble plays at volume 0.09 and pitch 1.3.
        if (v > 0.06 && r.onGround()) { // alleen als de koets rijdt
            if (r.tickCount % 8 == 0) geluid(r, SoundEvents.MINECART_RIDING, (float) Math.min(0.14, v * 0.3), (float) (1.0 + Math.min(0.5, v)));
            if (r.tickCount % 5 == 0) geluid(r, SoundEvents.WOOD_STEP, 0.12f, 1.3f + rnd.nextFloat() * 0.3f);
            if (v > 0.25 && r.tickCount % 3 == 0) {
                // Smoke appears one block straight behind the carriage, spread half a block each
                // way.
                Vec3 a = Vec3.directionFromRotation(0, r.getYRot()).scale(-1);
                r.level().addParticle(ParticleTypes.WHITE_SMOKE,
                        r.getX() + a.x + (rnd.nextDouble() - 0.5), r.getY() + 0.1,
                        r.getZ() + a.z + (rnd.nextDouble() - 0.5), 0, 0.02, 0);
            }
        }
        // Af en toe piept een muis — alleen als hij zichtbaar is.
        if (rnd.nextInt(v > 0.06 ? 110 : 260) == 0) {
            Muizen.Muis m = b.muizen.muizen[rnd.nextInt(2)];
            if (m.zicht > 0.5f) r.level().playLocalSound(m.x, m.y + 0.4, m.z,
                    SoundEvents.RABBIT_AMBIENT, SoundSource.NEUTRAL, 0.5f, 1.6f + rnd.nextFloat() * 0.3f, false);
        }
        // Landen na een tijd in de lucht: een plof en een houten klap.
        boolean lucht = !r.onGround() && Math.abs(r.getY() - r.yo) > 0.02;
        // This reads the flag from the previous tick before it is updated below. The flag stays
        // set until the carriage touches the ground.
        if (b.lucht && r.onGround()) {
            geluid(r, SoundEvents.SLIME_BLOCK_STEP, 0.5f, 0.9f);
            geluid(r, SoundEvents.WOOD_FALL, 0.4f, 1.2f);
        }
        b.lucht = lucht || (b.lucht && !r.onGround());
        if (r.getFirstPassenger() == Minecraft.getInstance().player && r.getFirstPassenger() != null) klok(r);
    }

    /** Passeert de klok een halve-daggrens (middag of middernacht), dan één bong voor de berijder. */
    private static void klok(RijdierEntity r) {
        long t = r.level().getOverworldClockTime();
        long vorige = klok;
        klok = t;
        // Niet bij de eerste tik en niet als de tijd een sprong maakt.
        if (vorige == Long.MIN_VALUE || t <= vorige || t - vorige >= 40) return;
        // Half days start at 6000 (noon) and 18000 (midnight). For example, 5999 gives
        // floorDiv(-1, 12000) = -1 and 6000 gives 0, so one bong plays.
        if (Math.floorDiv(t - 6_000, 12_000) != Math.floorDiv(vorige - 6_000, 12_000)) {
            geluid(r, SoundEvents.BELL_BLOCK, 0.8f, 0.8f);
            Minecraft.getInstance().player.sendOverlayMessage(Component.translatable("vadsrijk.z9rijdier.bong"));
        }
    }

    /**
     * Het boek bladert tijdens het rijden, vaker naarmate het sneller gaat, en laat letters achter
     * zich opspringen. Na een daling volgt bij het landen een plof en een wolk letters.
     */
    private static void boek(RijdierEntity r, Bij b) {
        RandomSource rnd = r.getRandom();
        double v = tempo(r);
        double dy = r.getY() - r.yo;
        if (r.tickCount == 2) geluid(r, SoundEvents.BOOK_PAGE_TURN, 0.9f, 0.8f); // de eerste bladzij
        // Landen: eerst omlaag vallend, dan eensklaps stil.
        if (dy < -0.05) b.daalt++;
        else if (dy > -0.03) {
            // Pas na minstens drie dalende tikken telt het als een landing.
            if (b.daalt >= 3) {
                geluid(r, SoundEvents.BOOK_PAGE_TURN, 0.9f, 0.75f);
                geluid(r, SoundEvents.BOOK_PUT, 0.5f, 1.1f);
                for (int i = 0; i < 10; i++) letter(r, 2.4); // de letters springen omhoog in het rond
            }
            b.daalt = 0;
        }
        // Above 0.45 blocks per tick a page turns every 17 ticks, otherwise every 30.
        if (v > 0.15 && r.tickCount % (v > 0.45 ? 17 : 30) == 0) { // hoe sneller, hoe vaker een blad
            geluid(r, SoundEvents.BOOK_PAGE_TURN, (float) Math.min(0.35, 0.15 + v * 0.3), 1.1f + rnd.nextFloat() * 0.2f);
        }
        // Een letter per paar tikken; vaker als het boek rijdt.
        if (r.tickCount % (v > 0.15 ? 3 : 14) == 0) letter(r, 1.8);
    }

    /** Eén opspringende letter, iets achter het boek en binnen de gegeven breedte eromheen. */
    private static void letter(RijdierEntity r, double breed) {
        RandomSource rnd = r.getRandom();
        Vec3 a = Vec3.directionFromRotation(0, r.getYRot()).scale(-0.6);
        // A width of 2.4 spreads letters 1.2 blocks to either side, 0.6 blocks behind the book.
        double x = r.getX() + a.x + (rnd.nextDouble() - 0.5) * breed;
        double z = r.getZ() + a.z + (rnd.nextDouble() - 0.5) * breed;
        r.level().addParticle(ParticleTypes.ENCHANT, x, r.getY() - 0.9, z,
                (rnd.nextDouble() - 0.5) * 0.4, 0.9 + rnd.nextDouble() * 0.3, (rnd.nextDouble() - 0.5) * 0.4);
    }
}
