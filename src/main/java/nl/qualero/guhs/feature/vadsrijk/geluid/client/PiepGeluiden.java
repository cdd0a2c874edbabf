package nl.qualero.guhs.feature.vadsrijk.geluid.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.piep.sfeer.PiepGebied;
import nl.qualero.guhs.feature.vadsrijk.piep.sfeer.PiepSfeer;
import nl.qualero.guhs.world.GuhTime;

/**
 * Piep Paradijs-geluiden: omgevingsgeluiden bij vaste plekken in het gebied.
 *
 * <p>Twee lagen:
 * <ul>
 *   <li><b>Lussen</b> — naadloze plekgebonden geluiden (zangkom, watervallen, molentje,
 *       beek) die binnen hun bereik hoorbaar zijn, langzaam sterker naarmate
 *       de speler dichterbij komt. Het blubkoor zingt alleen 's avonds.</li>
 *   <li><b>Losse mompels</b> — dan en dan een kort geluidje (kopjes, een piep, de molen,
 *       feetjes) als de speler dicht bij de plek is, op enkele blokken rond de speler.</li>
 * </ul>
 * Er klinken nooit meer dan {@value #MAX_LUSSEN} lussen tegelijk. Alleen de client.
 */
public final class PiepGeluiden {

    /** Hoogstens zoveel plekgebonden lussen tegelijk. */
    static final int MAX_LUSSEN = 3;

    private static final RandomSource R = RandomSource.create();

    /** Een plekgebonden lusgeluid, met eigen volume en reikwijdte. */
    private record Soort(String id, double bereik, float vol, String plekken) {}

    /** De lusgeluiden: koor, watervallen, molentje en de beken door het gebied. */
    private static final List<Soort> SOORTEN = List.of(
            new Soort("blubkoor", 44, 0.50f, "pp_zangkom"),
            new Soort("waterval", 64, 0.34f,
                    "pp_anker_sluierval,pp_anker_bloesemval,pp_anker_oostval,pp_anker_heuvelval,"
                            + "pp_anker_fluisterval"),
            new Soort("molentje", 18, 0.30f,
                    "pp_molen,pp_anker_molentje_1,pp_anker_molentje_2,pp_anker_molentje_3,"
                            + "pp_anker_molentje_4"),
            new Soort("beek", 13, 0.26f, "") /* lege lijst = beekjes-kaart (zie beek()) */);

    /** Een losse, korte mompel die zo nu en dan rond de speler klinkt bij een plek. */
    private record Los(String plek, int straal, String id, float vol, int wanneer, int pauze) {}

    private static final List<Los> LOSSE = List.of(
            new Los("pp_theewijkje", 42, "kopjes", 0.34f, 0, 110),
            new Los("pp_theetuin", 16, "kopjes", 0.30f, 0, 140),
            new Los("pp_theewijkje", 46, "piep", 0.30f, 0, 130),
            new Los("pp_muisjesplein", 34, "piep", 0.34f, 0, 100),
            new Los("pp_wortelholletjes", 50, "piep", 0.26f, 0, 190),
            new Los("pp_kraamkamer", 20, "piep", 0.28f, 0, 160),
            new Los("pp_muisjesplein", 34, "piep", 0.16f, 1, 420),
            new Los("pp_theewijkje", 46, "piep", 0.14f, 1, 420),
            new Los("pp_molen", 18, "molen", 0.22f, 0, 150),
            new Los("pp_wensboom", 60, "feetjes", 0.26f, 1, 120),
            new Los("pp_bloemenvelden", 50, "feetjes", 0.24f, 1, 160),
            new Los("pp_wolkenweide", 46, "feetjes", 0.24f, 1, 160));

    private static final Map<String, LoopSound> LUSSEN = new HashMap<>();
    private static final Map<Los, Integer> VOLGENDE = new HashMap<>();
    /** De beek als punten, eenmalig uit de kaart getekend (zie {@link #beek()}). */
    private static List<Vec3> beek = List.of();
    private static int klok;
    private static boolean binnen;
    @Nullable
    private static ClientLevel vorig;

    private PiepGeluiden() {}

    static void init() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel l = mc.level;
        LocalPlayer p = mc.player;
        // Any level change, including to null, stops every loop and clears the cooldowns before
        // the null check, so no sound carries over into another world.
        if (l != vorig) {
            vorig = l;
            wis();
        }
        if (l == null || p == null || mc.isPaused()) {
            return;
        }
        klok++;
        // Buiten het gebied meten we alleen traag na; binnen vaker.
        if (!binnen && klok % 20 != 0) {
            return;
        }
        if (klok % 10 != 0) {
            return;
        }
        float vol = GeluidConfig.wereld();
        binnen = vol > 0 && Vadsrijk.in(l) && PiepGebied.in(p.getX(), p.getY(), p.getZ());
        if (!binnen) {
            // Leaving sets every target to 0 so the loops fade out instead of cutting off. Only
            // loops that have already stopped are dropped here.
            LUSSEN.values().forEach(x -> x.doel = 0);
            LUSSEN.values().removeIf(AbstractTickableSoundInstance::isStopped);
            return;
        }
        long t = GuhTime.timeOfDay(l);
        boolean nacht = t > 13000 && t < 23000;

        lussen(mc, p, vol, t);
        losse(mc, p, vol, nacht);
    }

    /** Is het avond? Dan zingt het blubkoor. */
    static boolean avond(long t) {
        return t > 11500 && t < 17500;
    }

    /** Stuurt de plekgebonden lussen: hoogstens {@value #MAX_LUSSEN} tegelijk. */
    private static void lussen(Minecraft mc, LocalPlayer p, float vol, long t) {
        LUSSEN.values().removeIf(AbstractTickableSoundInstance::isStopped);
        int n = 0;
        for (Soort s : SOORTEN) {
            // Het koor is er alleen 's avonds; de rest klinkt altijd.
            boolean mag = !s.id().equals("blubkoor") || avond(t);
            Vec3 plek = mag ? dichtst(s, p.position()) : null;
            double d = plek == null ? 1e9 : Math.sqrt(plek.distanceToSqr(p.getEyePosition()));
            // The order of SOORTEN is the priority order. Once three kinds have an audible target,
            // every later kind gets 0, so the beek drops out first.
            float doel = plek == null || d >= s.bereik() || n >= MAX_LUSSEN
                    ? 0
                    : sterkte(s, d) * vol;
            LoopSound lus = LUSSEN.get(s.id());
            // The threshold matches the start volume of a new LoopSound. Anything quieter counts
            // as silence and an existing loop fades out.
            if (doel < 0.004f) {
                if (lus != null) {
                    lus.doel = 0;
                }
                continue;
            }
            n++;
            if (lus == null) {
                lus = new LoopSound("pp.lus." + s.id(), plek);
                LUSSEN.put(s.id(), lus);
                lus.doel = doel;
                mc.getSoundManager().play(lus);
            } else {
                lus.doel = doel;
                lus.naar = plek;
            }
        }
    }

    /** Valt af met (1 - d/bereik)^1.6; vlak bij een waterval wordt het wat zachter. */
    private static float sterkte(Soort s, double d) {
        // For example, half the range gives 0.5^1.6 ≈ 0.33. For a waterfall at d = 12 this gives
        // 0.8125^1.6 ≈ 0.72, times 0.675, so the result is ≈ 0.48 × 0.34 ≈ 0.16.
        double f = Math.pow(1 - d / s.bereik(), 1.6);
        if (s.id().equals("waterval") && d < 24) {
            // The factor is 0.35 right at the waterfall and climbs linearly to 1 at 24 blocks, so
            // there is no jump at the border.
            f *= 0.35 + 0.65 * (d / 24);
        }
        return (float) (s.vol() * f);
    }

    /**
     * Het punt van deze soort dat het dichtst bij {@code o} ligt, of {@code null} als
     * geen daarvan binnen bereik is. Bij de beek: het dichtstbijzijnde punt van de
     * beekjes-kaart, gemeten in het horizontale vlak.
     */
    @Nullable
    private static Vec3 dichtst(Soort s, Vec3 o) {
        Vec3 best = null;
        // The search radius is bereik + 2, measured from the feet. The caller makes the final cut
        // against bereik, using the distance from the eyes.
        double bd = (s.bereik() + 2) * (s.bereik() + 2);
        if (s.plekken().isEmpty()) {
            for (Vec3 v : beek()) {
                double dx = v.x - o.x;
                double dz = v.z - o.z;
                double d = dx * dx + dz * dz;
                if (d < bd) {
                    bd = d;
                    best = new Vec3(v.x, o.y, v.z); // op de luisterhoogte van de speler
                }
            }
            return best;
        }
        for (String id : s.plekken().split(",")) {
            // Plekken that PiepGebied does not know are skipped. If none is found, the result is
            // null and the loop's target becomes 0.
            BlockPos b = PiepGebied.plek(id);
            if (b == null) {
                continue;
            }
            double d = Vec3.atCenterOf(b).distanceToSqr(o);
            if (d < bd) {
                bd = d;
                best = Vec3.atCenterOf(b);
            }
        }
        return best;
    }

    /** De beek als punten, elke ~4 blokken langs de kaartlijnen. */
    private static List<Vec3> beek() {
        // The points are built only once. If the map yields no points, the list stays empty and is
        // rebuilt on every call.
        if (beek.isEmpty()) {
            List<Vec3> l = new ArrayList<>();
            for (int[][] b : PiepGebied.BEEKJES) {
                for (int i = 0; i + 1 < b.length; i++) {
                    double len = Math.hypot(b[i + 1][0] - b[i][0], b[i + 1][1] - b[i][1]);
                    // A 10-block segment gives n = 2, with points at its start and halfway. A
                    // segment shorter than 4 blocks still gets one point. The last end point of a
                    // line is never added.
                    int n = Math.max(1, (int) (len / 4));
                    for (int k = 0; k < n; k++) {
                        double f = (double) k / n;
                        l.add(new Vec3(Mth.lerp(f, b[i][0], b[i + 1][0]), 64,
                                Mth.lerp(f, b[i][1], b[i + 1][1])));
                    }
                }
            }
            beek = List.copyOf(l);
        }
        return beek;
    }

    /** Dan en dan een kort plekgebonden geluidje, een paar blokken van de speler af. */
    private static void losse(Minecraft mc, LocalPlayer p, float vol, boolean nacht) {
        if (!WereldGeluiden.losVrij()) {
            return;
        }
        // A random start means no entry always wins. At most one mompel plays per call.
        int start = R.nextInt(LOSSE.size());
        for (int i = 0; i < LOSSE.size(); i++) {
            Los s = LOSSE.get((start + i) % LOSSE.size());
            // wanneer 1 plays only at night and 0 only outside the night.
            if ((s.wanneer() == 1) != nacht || klok < VOLGENDE.getOrDefault(s, 0)) {
                continue;
            }
            BlockPos b = PiepGebied.plek(s.plek());
            if (b == null) {
                continue;
            }
            double dx = p.getX() - b.getX();
            double dz = p.getZ() - b.getZ();
            if (dx * dx + dz * dz > s.straal() * s.straal()) {
                continue;
            }
            // The next turn comes after pauze to 2·pauze − 1 ticks. For example, pauze 110 gives
            // 110–219 ticks.
            VOLGENDE.put(s, klok + s.pauze() + R.nextInt(s.pauze()));
            WereldGeluiden.losGebruikt();
            double a = R.nextDouble() * Math.PI * 2;
            // The sound is placed 4 to 11 blocks away horizontally, and 0.5 to 2 blocks above the
            // player's feet.
            double d = 4 + R.nextDouble() * 7;
            speel(mc, s.id(),
                    new Vec3(p.getX() + Math.cos(a) * d,
                            p.getY() + 0.5 + R.nextDouble() * 1.5,
                            p.getZ() + Math.sin(a) * d),
                    s.vol() * vol);
            return;
        }
    }

    private static void speel(Minecraft mc, String id, Vec3 c, float v) {
        // Pitch varies between 0.94 and 1.08.
        mc.getSoundManager().play(new SimpleSoundInstance(GeluidSpeler.event("pp.los." + id),
                SoundSource.AMBIENT, v, 0.94f + R.nextFloat() * 0.14f, R, c.x, c.y, c.z));
    }

    /** Speelt een geluid als voorbeeld voor de speler. */
    static void voorbeeld(String id) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) {
            return;
        }
        Vec3 c = p.getEyePosition().add(p.getLookAngle().scale(4));
        if (PiepSfeer.LUSSEN.contains(id)) {
            LoopSound l = new LoopSound("pp.lus." + id, c);
            l.doel = 0.40f;
            l.leven = 20 * 8; // acht seconden, dan stopt ze vanzelf
            mc.getSoundManager().play(l);
        } else {
            speel(mc, id, c, 0.5f);
        }
    }

    /** Toont in de chat of de speler binnen is en welke lussen spelen. */
    static void info() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        LUSSEN.forEach((id, x) -> sb.append(id).append(' ')
                .append(Math.round(x.doel * 100)).append("%  "));
        p.sendSystemMessage(Component.literal("Piep Paradijs: "
                        + (PiepGebied.in(p.getX(), p.getY(), p.getZ()) ? "binnen" : "buiten")
                        + "  |  lussen: " + (sb.length() == 0 ? "-" : sb)
                        + "  |  bed: " + GebiedSfeerSpeler.huidig())
                .withStyle(ChatFormatting.AQUA));
    }

    private static void wis() {
        Minecraft mc = Minecraft.getInstance();
        // Sounds stop here at once, with no fade.
        LUSSEN.values().forEach(mc.getSoundManager()::stop);
        LUSSEN.clear();
        VOLGENDE.clear();
        binnen = false;
    }

    /**
     * Een plekgebonden lus: dempt zacht in en uit in plaats van te knappen, en glijdt
     * vloeiend naar een nieuwe plek. Met {@link #leven} stopt ze bovendien vanzelf.
     */
    private static final class LoopSound extends AbstractTickableSoundInstance {
        volatile float doel;
        int leven = -1;
        Vec3 naar;

        LoopSound(String id, Vec3 c) {
            super(GeluidSpeler.event(id), SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            // The loop starts almost silent and fades in. canStartSilent lets it start anyway.
            // With Attenuation.NONE, loudness comes only from doel.
            this.volume = 0.004f;
            this.attenuation = Attenuation.NONE;
            this.naar = c;
            this.x = c.x;
            this.y = c.y;
            this.z = c.z;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            // A countdown of 160 ends after eight seconds. After that the target is 0 and the loop
            // fades out.
            if (leven >= 0 && --leven <= 0) {
                doel = 0;
            }
            // Each sound tick the volume closes 5% of the gap, so after 20 ticks about 64% of the
            // gap is gone. Position closes 10% per tick.
            volume = Mth.lerp(0.05f, volume, doel);
            x = Mth.lerp(0.1, x, naar.x);
            y = Mth.lerp(0.1, y, naar.y);
            z = Mth.lerp(0.1, z, naar.z);
            // Stopped loops are removed from LUSSEN on a later client tick.
            if (doel <= 0 && volume < 0.003f) {
                stop();
            }
        }
    }
}
