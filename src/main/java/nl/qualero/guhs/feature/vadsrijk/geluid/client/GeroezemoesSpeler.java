/*
 * Plays client-side crowd murmur by running once per client tick. Every 20 ticks it measures
 * nearby Guhs, area, market and night to set a target intensity, and the current intensity eases
 * toward that target. The eased intensity sets the volumes of three looping beds, and one-off
 * sounds are played at paced gaps. All state is static and shared by the tick, the dev commands
 * and the info output. A level change wipes that state, including a pinned value, and init must
 * run once to register the tick listener.
 */
package nl.qualero.guhs.feature.vadsrijk.geluid.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.geluid.Geroezemoes;
import nl.qualero.guhs.feature.vadsrijk.geluid.StemPlan;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.client.RijkHud;
import nl.qualero.guhs.feature.vadsrijk.stadsmuziek.client.StadsMuziekSpeler;
import nl.qualero.guhs.world.GuhTime;

/**
 * Geroezemoes in het Vadsrijk. Drie bedlussen (rustig/druk/markt) mengen
 * mee naar gelang de intensiteit; daarbovenop losse geluiden, bij voorkeur
 * vanaf een Guh dichtbij, anders op 6-12 blokken rond de speler. De
 * intensiteit volgt plek, aantal Guhs, groepjes, markt en dag/nacht, en kan
 * via de dev-stem (`/guhs vadsrijk geluid geroezemoes ...`) worden vastgezet.
 */
public final class GeroezemoesSpeler {
    /** Basisvolume van de bedlussen. */
    static final float BASIS = 0.45F;
    /** Volume van losse geluiden. */
    static final float LOS_VOL = 0.38F;

    private static final RandomSource R = RandomSource.create();

    // ── bedden ──
    private static final Lus[] BED = new Lus[3];
    /**
     * Target volume per bed, with the index matching Geroezemoes.BEDDEN; each Lus reads its slot
     * live through a supplier, so changes apply without restarting the loop.
     */
    private static final float[] DOEL = new float[3];
    /**
     * Counts consecutive ticks a bed's target stays at or below 0.002; the loop only fades out
     * after more than 100 such ticks, so short dips don't restart it.
     */
    private static final int[] STIL = new int[3];

    // ── staat ──
    private static final List<Entity> GUHS = new ArrayList<>();
    @Nullable private static ClientLevel vorigLevel;
    private static int klok;
    /**
     * Tick of klok from which the next one-off sound may play; starting at 200 keeps the first one
     * back until klok reaches 200.
     */
    private static int volgendeLos = 200;
    private static float nu;
    private static float doel;
    /**
     * Any value of zero or more pins the target and also enables the sound outside the Vadsrijk.
     */
    private static float forceer = -1f; // <0 = automatisch
    @Nullable private static String plek;
    private static boolean groep, markt, nacht;

    private GeroezemoesSpeler() {}

    static void init() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
    }

    /** Of deze entiteit meetelt als Guh voor het geroezemoes. */
    static boolean guh(Entity e) {
        // Only the registry path is checked, so the namespace of the entity type plays no part.
        var p = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
        return p.startsWith("vr_npc")
                || p.equals("vr_z3_baas_figurant")
                || p.equals("vr_ruiter_guh")
                || p.equals("vr_sl_guh");
    }

    private static void tick() {
        var mc = Minecraft.getInstance();
        var l = mc.level;
        var p = mc.player;
        // Comparing references catches both leaving the world (null) and switching level; wis
        // stops the old loops, which would otherwise keep playing.
        if (l != vorigLevel) {
            vorigLevel = l;
            wis();
        }
        // Comes after the level check so the wipe also happens when the level becomes null.
        if (l == null || p == null || mc.isPaused()) return;
        klok++;
        float vol = GeluidConfig.geroezemoes();
        // When this is false, every bed target drops to 0 and the loops fade out through bed.
        boolean in = (Vadsrijk.in(l) || forceer >= 0f) && vol > 0f;

        // elke seconde: wie staat er dichtbij en hoe druk is het
        if (klok % 20 == 0) meet(l, p, in);
        // Moves 2.5% of the gap each tick: from 0 toward 0.6 the first tick gives 0.015, and about
        // 91 ticks cover 90% of the gap.
        nu += (doel - nu) * 0.025F; // zacht naar het doel schuiven
        // gedempt zolang er een baas actief is
        float duik = RijkHud.baasActief() ? 0.25f : 1f;

        // drie bedden (rustig, druk, markt), gemengd naar intensiteit
        float[] mix = Geroezemoes.bedMix(nu);
        for (int k = 0; k < 3; k++) {
            // Example: vol 1, mix 0.5 and no boss gives 0.45 × 0.5 = 0.225; with a boss active it
            // is 0.05625.
            DOEL[k] = in ? BASIS * vol * mix[k] * duik : 0f;
            // Called even when the target is 0, so that silence can count up and fade the loop.
            bed(mc, k);
        }

        // losse geluiden; `WereldGeluiden.losVrij()` deelt de ruimte met
        // andere wereldgeluiden.
        if (in && nu > 0.05F && klok >= volgendeLos && WereldGeluiden.losVrij()) {
            speelLos(mc, l, p, Geroezemoes.kiesLos(plek, R.nextDouble()), vol);
            WereldGeluiden.losGebruikt();
            // The pause is counted in ticks from now, so the next sound waits at least that long.
            volgendeLos = klok + Geroezemoes.pauze(nu, R.nextDouble());
        }
    }

    private static void meet(ClientLevel l, LocalPlayer p, boolean in) {
        GUHS.clear();
        // Outside the Vadsrijk but pinned, doel takes the pinned value and GUHS stays empty, so
        // one-off sounds come from random positions.
        if (!in || !Vadsrijk.in(l)) {
            doel = in && forceer >= 0f ? forceer : 0f;
            return;
        }
        // Guhs binnen 22 blokken
        GUHS.addAll(l.getEntities(p, new AABB(p.blockPosition()).inflate(22), GeroezemoesSpeler::guh));
        // The box is a cube, so this trims it to a sphere of radius 22 using squared distances.
        GUHS.removeIf(e -> e.distanceToSqr(p) > 22.0 * 22.0);
        groep = false;
        // Each Guh counts itself at distance 0, so a group needs one Guh with at least two others
        // within 6 blocks.
        for (var e : GUHS) {
            int n = 0;
            for (var o : GUHS) if (o.distanceToSqr(e) <= 6.0 * 6.0) n++;
            if (n >= 3) { groep = true; break; }
        }
        var g = Gebieden.op(p.getX(), p.getY(), p.getZ());
        plek = g == null ? null : Geroezemoes.plekVan(g.id(), g.stad());
        markt = g != null && Geroezemoes.marktWijk(g.id());
        long t = GuhTime.timeOfDay(l);
        // Both ends are exclusive: 13000 and 23000 count as day.
        nacht = t > 13000L && t < 23000L;
        doel = forceer >= 0f ? forceer
                : Geroezemoes.intensiteit(plek, GUHS.size(), groep, markt, nacht);
        // in Vadswatt stemt het licht van de stadsmuziek de intensiteit bij,
        // behalve als die is vastgezet
        if (forceer < 0f && "vadswatt".equals(plek)) {
            // Reads the city music light on each measurement, so the intensity changes with it at
            // most once a second.
            doel = Geroezemoes.vadswattMoes(doel, StadsMuziekSpeler.vadswattLicht);
        }
    }

    private static void bed(Minecraft mc, int k) {
        var b = BED[k];
        // Finished instances are dropped here, so a loop that ended on its own gets started again
        // below.
        if (b != null && b.klaar()) BED[k] = b = null;
        if (DOEL[k] > 0.002F) {
            STIL[k] = 0;
            // A loop that is fading out is replaced by a new one; the old loop finishes its fade
            // and stops itself.
            if (b == null || b.gaatUit()) {
                // Copied because the lambda needs an effectively final index.
                int i = k;
                BED[k] =
                        new Lus(
                                "geroezemoes_" + Geroezemoes.BEDDEN.get(k),
                                GeluidSpeler.event(Geroezemoes.bedId(Geroezemoes.BEDDEN.get(k))),
                                SoundSource.AMBIENT,
                                () -> DOEL[i],
                                40,
                                true);
                mc.getSoundManager().play(BED[k]);
            }
        } else if (b != null && !b.gaatUit() && ++STIL[k] > 100) {
            // The Lus stops itself after the 40-tick fade, so it is simply forgotten here.
            b.uit(40);
            BED[k] = null;
        }
    }

    private static void speelLos(
            Minecraft mc, ClientLevel l, LocalPlayer p, String soort, float vol) {
        // positioneel vanaf een Guh op 3-18 blokken, anders op 6-12 blokken.
        Entity bron = null;
        // Only Guhs strictly between 3 and 18 blocks away qualify, so a Guh right next to the
        // player is never the source.
        var dichtbij = new java.util.ArrayList<Entity>();
        for (var e : GUHS)
            if (e.isAlive() && e.distanceToSqr(p) > 3.0 * 3.0 && e.distanceToSqr(p) < 18.0 * 18.0)
                dichtbij.add(e);
        if (!dichtbij.isEmpty()) bron = dichtbij.get(R.nextInt(dichtbij.size()));

        Vec3 c;
        float toon;
        if (bron != null) {
            c = new Vec3(bron.getX(), bron.getEyeY(), bron.getZ());
            var naam = bron.hasCustomName()
                    ? bron.getCustomName().getString()
                    : "guh" + bron.getId();
            // The same name always gives the same pitch; unnamed Guhs use their entity id instead.
            toon = StemPlan.toon(naam); // toonhoogte volgt de naam
        } else {
            // Picks a random point on a horizontal ring 6 to 12 blocks out, between eye height and
            // 2 blocks above it.
            double a = R.nextDouble() * Math.PI * 2, afst = 6 + R.nextDouble() * 6;
            c = new Vec3(
                    p.getX() + Math.cos(a) * afst,
                    p.getEyeY() + R.nextDouble() * 2,
                    p.getZ() + Math.sin(a) * afst);
            toon = 0.85F + R.nextFloat() * 0.45F;
        }
        // For these two kinds this replaces the name-based or random pitch.
        if (soort.equals("piep") || soort.equals("blub")) toon = 0.95F + R.nextFloat() * 0.15F;

        // Example: vol 1 and nu 0.5 give 0.38 × (0.6 + 0.4 × 0.7) ≈ 0.334; from nu 0.8 up the full
        // 0.38 applies.
        float v = LOS_VOL * vol * (0.6F + 0.4F * Math.min(1f, nu + 0.2F));
        mc.getSoundManager()
                .play(new SimpleSoundInstance(
                        GeluidSpeler.event(Geroezemoes.losId(soort)),
                        SoundSource.AMBIENT, v,
                        toon * (0.97F + R.nextFloat() * 0.06F),
                        R, c.x, c.y, c.z));
    }

    /** Dev-tools via /guhs vadsrijk geluid geroezemoes. */
    static void dev(String naam) {
        var mc = Minecraft.getInstance();
        var p = mc.player;
        // Dev commands need both a player and a level.
        if (p == null || mc.level == null) return;

        switch (naam) {
            case "rustig" -> zetForceer(0.30f);
            case "druk" -> zetForceer(0.60f);
            case "markt" -> zetForceer(1.00f);
            case "auto" -> zetForceer(-1f);
            case "info" -> info(p);
            default -> {
                // kracht:NN — intensiteit vastzetten op NN procent
                if (naam.startsWith("kracht:")) {
                    try {
                        // Clamps to 0..100, so "kracht:150" pins 1.0 and "kracht:-5" pins 0; text
                        // that is not a number is ignored without a message.
                        zetForceer(Math.max(0, Math.min(100,
                                Integer.parseInt(naam.substring(7)))) / 100f);
                    } catch (NumberFormatException ignored) {
                    }
                    return;
                }
                // speel het losse geluid vlak voor je af
                if (!Geroezemoes.LOS.contains(naam)) return;
                // Plays 5 blocks along the look direction, with a volume floor of 0.5, so it stays
                // audible even when the config volume is 0.
                Vec3 c = p.getEyePosition().add(p.getLookAngle().scale(5));
                mc.getSoundManager()
                        .play(new SimpleSoundInstance(
                                GeluidSpeler.event(Geroezemoes.losId(naam)),
                                SoundSource.AMBIENT,
                                LOS_VOL * Math.max(0.5f, GeluidConfig.geroezemoes()),
                                1f, R, c.x, c.y, c.z));
            }
        }
    }

    private static void zetForceer(float f) {
        forceer = f;
        // Switching back to automatic keeps the old target until the next measurement recomputes
        // it.
        doel = f >= 0f ? f : doel;
        var p = Minecraft.getInstance().player;
        if (p != null)
            p.sendSystemMessage(Component.literal(
                            f < 0f
                                    ? "Geroezemoes: weer automatisch."
                                    : "Geroezemoes vastgezet op "
                                            + Math.round(f * 100) + "% (terug: /guhs vadsrijk geluid geroezemoes auto)")
                    .withStyle(ChatFormatting.AQUA));
    }

    /** Toont plek, drukte, intensiteit en bedmix in de chat. */
    private static void info(LocalPlayer p) {
        float[] m = Geroezemoes.bedMix(nu);
        p.sendSystemMessage(Component.literal(String.format(Locale.ROOT,
                        "Geroezemoes: plek %s%s | guhs dichtbij %d%s | %s | intensiteit %.0f%% "
                                + "(doel %.0f%%%s) | bedden rustig %.2f druk %.2f markt %.2f | "
                                + "schuif %d%%",
                        plek == null ? "-" : plek, markt ? " (markt)" : "",
                        GUHS.size(), groep ? " (groepje)" : "",
                        nacht ? "nacht" : "dag", nu * 100, doel * 100,
                        forceer >= 0 ? ", vastgezet" : "",
                        m[0], m[1], m[2],
                        Math.round(GeluidConfig.geroezemoes() * 100)))
                .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Also resets the pinned value, so a pinned intensity does not carry over to a new level; klok
     * and volgendeLos keep counting.
     */
    private static void wis() {
        var mc = Minecraft.getInstance();
        for (int k = 0; k < 3; k++) {
            if (BED[k] != null) {
                mc.getSoundManager().stop(BED[k]);
                BED[k] = null;
            }
            DOEL[k] = 0f;
        }
        GUHS.clear();
        doel = nu = 0f;
        forceer = -1f;
    }
}
