package nl.qualero.guhs.feature.vadsrijk.klassen;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Bomen;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Spec;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Specs;

/** Het advancement-systeem: drie stappen per klasse. Na de eerste stap kies je
 *  een spec via {@link Specs}; elke voltooide stap speelt een ceremonie af. */
public final class Advancement {

    private Advancement() {}

    /** Loopt advancement via de klassenbalie. */
    public static boolean VIA_BALIE = true;

    // ── Level-drempels per stap ───────────────────────────────────────────
    public static final int LV1 = 17;
    public static final int LV2 = 35;
    public static final int LV3 = 58;

    /** De poortjes: stap → check die gepast moet zijn voor die stap. */
    public static final Map<Integer, Predicate<ServerPlayer>> POORT = new ConcurrentHashMap<>();
    /** Toggle: poortjes wel/niet vereist voor advancement. */
    public static boolean POORTEN = true;

    /** Hoeveel stappen in totaal (k1 · k2 · k3). */
    public static final int MAX_STAP = 3;

    /** Extra hooks die bij elke advancement-ceremonie worden aangeroepen met speler en stap. */
    public static final List<BiConsumer<ServerPlayer, Integer>> CEREMONIE = new CopyOnWriteArrayList<>();

    /** Hoe ver iemand gevorderd is binnen de klasse van {@code klasse}: de
     *  hoogste voltooide advancement-knoop (k1..k3), 1..3, of 0 als nog geen. */
    public static int stap(Player p, String klasse) {
        // A class without an entry in the tree map has not started advancing, so it counts as step
        // 0.
        Set<String> k = Spelers.data(p).boom.get(klasse);
        if (k == null) return 0;
        // Scan from the top down so the highest completed node wins. voltooi also lays every lower
        // node, so k2 implies k1 is present.
        for (int s = MAX_STAP; s >= 1; s--) {
            if (k.contains(Bomen.advKnoop(klasse, s))) return s;
        }
        return 0;
    }

    /** Level nodig om stap {@code stap} (0-based) te nemen: 0→17, 1→35, 2→58. */
    public static int nodigLevel(int stap) {
        // Any step outside 0..2 gives 0. kanDoen only calls this with s below MAX_STAP, so it
        // never gets there.
        return stap == 0 ? LV1 : stap == 1 ? LV2 : stap == 2 ? LV3 : 0;
    }

    /** Level nodig om k{@code s} te halen (k1=17 · k2=35 · k3=58). Alias van {@link #nodigLevel}. */
    public static int levelVan(int s) { return nodigLevel(s - 1); }

    /** Mag ik de huidige stap van de actieve klasse nemen? */
    public static boolean kanDoen(ServerPlayer p) {
        return kanDoen(p, Spelers.klasse(p).id());
    }

    /** Mag ik de volgende stap van klasse {@code klasse} nemen? */
    public static boolean kanDoen(ServerPlayer p, String klasse) {
        // An unknown class can never advance. doe(p, klasse) relies on this before it dereferences
        // Klassen.van.
        if (Klassen.van(klasse) == null) return false;
        int s = stap(p, klasse);                        // aantal al voltooide stappen
        // Na k1 moet eerst een spec gekozen zijn.
        if (s >= 1 && Specs.spec(p, klasse) == null) return false;
        // Poortjes: de poort voor de volgende stap moet gepast zijn.
        if (POORTEN && s < MAX_STAP && POORT.containsKey(s + 1)
                && !POORT.get(s + 1).test(p)) return false;
        // s is the number of completed steps, which is also the 0-based index of the next one.
        // With s=1 you need level 35 for k2. After k3 (s=3) the answer is always false.
        return s < MAX_STAP && Spelers.level(p, klasse) >= nodigLevel(s);
    }

    /** Voltooi mijn huidige stap van de actieve klasse. False als het niet mag. */
    public static boolean doe(ServerPlayer p) {
        return doe(p, Spelers.klasse(p).id());
    }

    /** Voltooi de huidige stap van klasse {@code klasse}. k1 opent de spec-keuze;
     *  k2/k3 voltooien direct. False als het niet mag. */
    public static boolean doe(ServerPlayer p, String klasse) {
        // k1 al voltooid maar nog geen spec gekozen → spec-keuze opnieuw openen.
        if (Klassen.van(klasse) != null && stap(p, klasse) >= 1 && Specs.spec(p, klasse) == null) {
            // This branch runs before kanDoen, so it checks neither level nor gates. It reports
            // true even though no step is completed.
            Specs.zetOpen(Spelers.data(p), klasse, true);
            KlasseBalie.vraagSpec(p, klasse);
            return true;
        }
        if (!kanDoen(p, klasse)) return false;
        // Not null here, because kanDoen already returned false for an unknown class.
        Klasse k = Klassen.van(klasse);
        int s = stap(p, k.id()) + 1;                    // 1=k1 · 2=k2 · 3=k3
        // k1 is not put on the tree here. This only opens the spec choice.
        if (s == 1) {
            Specs.zetOpen(Spelers.data(p), k.id(), true);
            KlasseBalie.vraagSpec(p, k.id());
            return true;
        }
        // k2/k3 voltooien.
        voltooi(p, k.id(), s);
        return true;
    }

    /** Kies {@code spec} voor zijn klasse. False als het niet mag of de keuze mislukt. */
    public static boolean doe(ServerPlayer p, Spec spec) {
        // Before k1, choosing a spec requires the same conditions as taking k1. After that it only
        // needs the spec choice itself. Specs.kies signals success by returning null.
        if (stap(p, spec.klasse) == 0 && !kanDoen(p, spec.klasse)) return false;
        Specs.zetOpen(Spelers.data(p), spec.klasse, true);
        return Specs.kies(p, spec) == null;
    }

    /** Leg de stap-knopen tot en met {@code stap} op de boom en speel de ceremonie af. */
    public static void voltooi(ServerPlayer p, String klasse, int stap) {
        SpelerData d = Spelers.data(p);
        // Lays every node 1..stap, not only the last one, so stap() and the lower steps stay
        // consistent.
        for (int i = 1; i <= stap; i++) {
            Boom.knopen(d, klasse).add(Bomen.advKnoop(klasse, i));
        }
        Spelers.sync(p);
        ceremonie(p, klasse, stap);
    }

    // ── Titels ────────────────────────────────────────────────────────────

    /** Titel-key voor een klasse en stap. Stap 0 → de naam van de klasse
     *  (onbekende klasse → key op id); anders de stap-titel. */
    public static String titelKey(String klasse, int stap) {
        // Step 0 means no advancement yet, so the title is the class name itself.
        if (stap <= 0) {
            Klasse k = Klassen.van(klasse);
            return k != null ? k.naamKey() : "vadsrijk.klassen.klasse." + klasse;
        }
        return "vadsrijk.klassen.titel." + klasse + "." + stap;
    }

    /** Spec-aware titel: met een gekozen spec de titel van die spec; anders de gewone titel. */
    public static String titelKey(Player p, String klasse, int stap) {
        Spec sp = Specs.spec(p, klasse);
        // A spec title is only used from step 1. At step 0 the class name wins even if a spec
        // exists.
        return stap >= 1 && sp != null ? sp.titelKey(stap) : titelKey(klasse, stap);
    }

    /** De titel van de speler zélf (klasse + voortgang). */
    public static String titelKey(Player p) {
        String k = Spelers.klasse(p).id();
        return titelKey(p, k, stap(p, k));
    }

    /** Omschrijving in de advancement-overlay:
     *  {@code vadsrijk.klassen.adv.onder.<spec of klasse>.<stap>}. */
    static String onderKey(ServerPlayer p, String klasse, int stap) {
        Spec sp = Specs.spec(p, klasse);
        return sp != null
                ? "vadsrijk.klassen.adv.onder." + sp.id + "." + stap
                : "vadsrijk.klassen.adv.onder." + klasse + "." + stap;
    }

    // ── Advancement-ceremonies ────────────────────────────────────────────

    /** De klassencamera: vier posities rond de speler met titel-overlay,
     *  deeltjes en geluid, en na afloop een chatbericht. */
    public static void ceremonie(ServerPlayer p, String klasse, int stap) {
        ServerLevel sl = p.level();
        Vec3 c = p.position();
        Vec3 hoofd = c.add(0, 1.6, 0);
        // Oriëntatie van de speler: vooruit + zij, zodat de camerastanden altijd
        // rond het lijf staan ongeacht kijkrichting.
        double yaw = Math.toRadians(p.getYRot());
        // Yaw 0 faces +Z, which gives forward (0,0,1) and side (1,0,0). Yaw 90 gives forward
        // (-1,0,0).
        Vec3 voor = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 zij = new Vec3(voor.z, 0, -voor.x);

        // The scene lasts 150 ticks. The last camera key sits at 150, the same tick as the chat
        // message below.
        RijkScene scene = RijkScene.maak("vadsrijk.klassen.adv." + klasse + "." + stap, 150)
                .camera(0, hoofd.add(voor.scale(7)).add(zij.scale(4)).add(0, 1, 0), hoofd)
                .camera(45, hoofd.add(voor.scale(4)).add(zij.scale(-6)).add(0, 3, 0), hoofd)
                .camera(90, hoofd.add(voor.scale(-3)).add(zij.scale(-4)).add(0, 7, 0), hoofd.add(0, 2, 0))
                .camera(150, hoofd.add(voor.scale(3.2)).add(0, .3, 0), hoofd)                  // sluitbeeld
                .titel(titelKey(p, klasse, stap), onderKey(p, klasse, stap), 60, 80, 0xFF7AC8)
                .bouw();
        RijkScenes.speel(p, scene);
        // Hooks run synchronously in registration order, right after the scene starts. The
        // copy-on-write list lets hooks register during iteration.
        CEREMONIE.forEach(f -> f.accept(p, stap));
        Fx.geluid(sl, c, SoundEvents.BEACON_ACTIVATE, 1.5f, .8f);

        // Roze cirkel van deeltjes die naar de speler toe krimpt.
        for (int t = 0; t < 140; t += 4) {
            // The lambda runs later and needs its own final copy of t.
            final int tt = t;
            Later.na(t, () -> {
                // The radius shrinks linearly: 3.2 at t=0, about 1.26 at t=136, the last batch (35
                // batches, every 4 ticks).
                double r = 3.2 - tt / 70.0;
                for (int i = 0; i < 4; i++) {
                    // Four points 90° apart, rotating 0.03 rad per tick, about 4.1 rad in total.
                    double a = Math.PI / 2 * i + tt * .03;
                    Vec3 v = c.add(Math.cos(a) * r, 0, Math.sin(a) * r);
                    for (int h = 0; h < 14; h += 2) {
                        sl.sendParticles(ParticleTypes.END_ROD, v.x, v.y + h * .9, v.z, 1, .05, .3, .05, .01);
                    }
                    sl.sendParticles(Fx.stof(0xFF7AC8, 2f), v.x, v.y + .3, v.z, 2, .1, .2, .1, 0);
                }
                // Chime on t = 0, 20 … 120. Pitch rises from 0.6 to about 1.46.
                if (tt % 20 == 0) Fx.geluid(sl, c, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, .6f + tt / 140f);
            });
        }
        // Feestdeeltjes om de speler.
        Later.na(60, () -> {
            sl.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, c.x, c.y + 1, c.z, 120, .8, 1.2, .8, .4);
            sl.sendParticles(ParticleTypes.CHERRY_LEAVES, c.x, c.y + 4, c.z, 80, 2.5, 1, 2.5, .03);
            sl.sendParticles(ParticleTypes.FIREWORK, c.x, c.y + 2, c.z, 60, .5, 1.5, .5, .2);
            for (int h = 0; h < 30; h++) {
                sl.sendParticles(ParticleTypes.END_ROD, c.x, c.y + h, c.z, 3, .15, .2, .15, .01);
            }
            Fx.geluid(sl, c, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.2f, 1.0f);
            Fx.geluid(sl, c, SoundEvents.PLAYER_LEVELUP, 1f, .7f);
        });

        // Het chatbericht volgt aan het einde van de scene.
        Later.na(150, () -> p.sendSystemMessage(Component.translatable(
                "vadsrijk.klassen.adv.chat",
                Component.translatable(titelKey(p, klasse, stap)),
                Component.translatable(onderKey(p, klasse, stap))
        ).withStyle(ChatFormatting.LIGHT_PURPLE)));
    }

}
