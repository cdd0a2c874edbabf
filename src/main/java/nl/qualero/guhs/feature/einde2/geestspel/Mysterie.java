package nl.qualero.guhs.feature.einde2.geestspel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.geestwezens.GeestWezen;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;

/**
 * De geheime lagen van "Geest Spel": voetstappensporen naar drie geheimen, de geestenklok,
 * het moerasvisioen, de wan en de bloei.
 */
public final class Mysterie {

    /**
     * Het voetstappen-spoor terwijl het loopt: welk pad, en hoe ver de speler erin zit.
     * @see #spoor(ServerPlayer)
     */
    private record Spoor(int pad, int stap) {
    }

    /** Welke voetstap-spoor (1–3) deze speler volgt. @see #vergeet(ServerPlayer) */
    private static final Map<UUID, Spoor> SPOOR = new ConcurrentHashMap<>();
    /** Tot wanneer de geestenklok rust. @see #luid(ServerPlayer) */
    private static final Map<UUID, Long> KLOK_RUST = new ConcurrentHashMap<>();
    /** Wanneer het moerasvisioen weer mag. @see #moeras(ServerPlayer) */
    private static final Map<UUID, Long> MOERAS_RUST = new ConcurrentHashMap<>();
    /** Wanneer de wan weer mag verschijnen. @see #wanTick(ServerPlayer) */
    private static final Map<UUID, Long> WAN_RUST = new ConcurrentHashMap<>();
    /** Hoelang de speler naar de wan kijkt (10 per tick). @see #wanTick(ServerPlayer) */
    private static final Map<UUID, Integer> WAN_GEKEKEN = new ConcurrentHashMap<>();
    /** Tot wanneer de wan er staat. @see #wanGlimp(ServerPlayer, boolean) */
    private static final Map<UUID, Long> WAN_TOT = new ConcurrentHashMap<>();
    /** Tot wanneer het moerasvisioen er staat. @see #moeras(ServerPlayer) */
    private static final Map<UUID, Long> VISIOEN_TOT = new ConcurrentHashMap<>();

    /**
     * Only static members, so no instances are made.
     */
    private Mysterie() {
    }

    /** De verhaallijn van de wan. @see GeestLijnen#wan() */
    private static Verhaallijn wan() {
        return GeestLijnen.wan();
    }

    /**
     * Het mysterie-deel van de tick: voetstappen, moerasvisioen, wan, eiland en bloei.
     * De vreemde dingen van de klok gaan via {@link #vreemd(ServerPlayer)}, niet vanuit de tick.
     *
     * @param p de speler wiens geheime lagen deze tick verwerkt worden
     */
    static void tick(ServerPlayer p) {
        voetstappen(p);
        moeras(p);
        wanTick(p);
        eiland(p);
        bloei(p);
    }

    /**
     * Of een geheim al gevonden is. Bit-veld in `guhs_einde2_geest_spel_geheimen`
     * (1: voetstappen 1, 2: voetstappen 2, 3: voetstappen 3).
     *
     * @see Mysterie#vind(ServerPlayer, int)
     */
    static boolean geheim(ServerPlayer p, int n) {
        // Geheim n (1–3) is bit n-1, so n = 3 tests the value 4. The stored field defaults to 0,
        // which means nothing is found yet.
        return (GuhQuests.saved(p).getIntOr(GEHEIMEN, 0) & (1 << (n - 1))) != 0;
    }

    /** Sleutel van het bit-veld met gevonden geheimen. @see Mysterie#geheim(ServerPlayer, int) */
    static final String GEHEIMEN = "guhs_einde2_geest_spel_geheimen";

    /** Sleutel die bijhoudt of het moerasvisioen gezien is. */
    static final String MOERAS = "guhs_einde2_geest_spel_moeras";

    /**
     * Het voetstappen-spoor. Zonder spoor begint er een als de speler bij het begin van een
     * nog niet gevonden pad komt. Daarna schuift de stap door zolang de speler bij de
     * volgende voetstap is, en worden de eerstvolgende drie voetstappen als lichtjes
     * getekend, om en om naar links en rechts. Op de laatste voetstap wordt het geheim
     * gevonden.
     *
     * @param p de speler wiens volgende spoor deze tick verwerkt wordt
     * @see Mysterie#vind(ServerPlayer, int)
     */
    private static void voetstappen(ServerPlayer p) {
        Spoor s = SPOOR.get(p.getUUID());
        if (s == null) {
            // Nog geen spoor lopende — kijk of je in de buurt van een nieuw spoor komt
            for (int n = 1; n <= 3; n++) {
                List<Vec3> pad = GeestPlek.pad("voetstappen_" + n);
                // Only paths that have points and are not yet found count. The first of 1 to 3
                // whose start is within 4 blocks wins.
                if (!pad.isEmpty() && !geheim(p, n) && p.position().closerThan(pad.get(0), 4)) {
                    SPOOR.put(p.getUUID(), new Spoor(n, 0));
                    GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.voetstappen.begin");
                    GeestSpel.geluid(p, "geest.lantaarn_tinkel", 0.4f, 1.6f);
                    return;
                }
            }
            return;
        }

        List<Vec3> pad = GeestPlek.pad("voetstappen_" + s.pad());
        // A path without points ends the trail.
        if (pad.isEmpty()) {
            SPOOR.remove(p.getUUID());
            return;
        }

        // Stap → bereikte voetstappen
        int stap = s.stap();
        // Moves past every footstep within 3 blocks, several in one tick if they lie close
        // together. It stops at the last index, so stap is always a valid index and the last
        // footstep is reached but never passed.
        while (stap < pad.size() - 1 && p.position().closerThan(pad.get(stap), 3)) {
            stap++;
        }
        if (stap != s.stap()) {
            SPOOR.put(p.getUUID(), new Spoor(s.pad(), stap));
        }

        // Te ver van de volgende voetstap? Dan vervalt het spoor
        if (p.position().distanceToSqr(pad.get(stap)) > 1600) {
            SPOOR.remove(p.getUUID());
            return;
        }

        // De eerstvolgende voetstappen als lichtjes, om en om naar opzij
        for (int i = stap; i < Math.min(pad.size(), stap + 3); i++) {
            Vec3 a = pad.get(i);
            // The last footstep has no next one, so d is zero and it is drawn without a sideways
            // shift.
            Vec3 b = i + 1 < pad.size() ? pad.get(i + 1) : a;
            Vec3 d = b.subtract(a);
            Vec3 zij = d.lengthSqr() < 0.01 ? Vec3.ZERO
                    : new Vec3(-d.z, 0, d.x).normalize().scale(0.22 * (i % 2 == 0 ? 1 : -1));
            Vec3 q = a.add(zij).add(0, 0.08, 0);
            p.level().sendParticles(p, ParticleTypes.GLOW, false, false, q.x, q.y, q.z, 2, 0.05, 0, 0.05, 0);
            p.level().sendParticles(p, ParticleTypes.END_ROD, false, false, q.x, q.y, q.z, 1, 0.03, 0, 0.03, 0);
        }

        // Laatste voetstap bereikt → het geheim
        if (stap >= pad.size() - 1) {
            Vec3 g = GeestPlek.midden("geheim_" + s.pad());
            if (g != null) {
                p.level().sendParticles(p, ParticleTypes.END_ROD, false, false, g.x, g.y + 1.0, g.z,
                        6, 0.3, 0.4, 0.3, 0.02);
            }
            // Without a geheim marker, the secret is found on the last footstep. With a marker,
            // the player must also be within 2.5 blocks, and the trail stays active until then.
            if (g == null || p.position().closerThan(g, 2.5)) {
                vind(p, s.pad());
            }
        }
    }

    // ===================== 1: de voetstappen =====================

    static void vind(ServerPlayer p, int n) {
        // Ends the running trail even when this secret was already found.
        SPOOR.remove(p.getUUID());
        if (geheim(p, n)) {
            return;
        }
        // Example: with 0b011 found and n = 3, alle becomes 0b111. Already-found secrets return
        // early above, so only the call that completes all three bits grants the advancement.
        int alle = GuhQuests.saved(p).getIntOr(GEHEIMEN, 0) | (1 << (n - 1));
        GuhQuests.saved(p).putInt(GEHEIMEN, alle);
        GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.geheim." + n);
        GeestSpel.geluid(p, "stinger.opgelost", 0.7f, 1.4f);
        switch (n) {
            case 1 -> GeestSpel.geef(p, ModItems.KAAS_KNABBELS.get(), 8);
            case 2 -> wanGlimp(p, true);
            default -> GeestSpel.geef(p, ModItems.GEFRITUURDE_KAASKNABBELS.get(), 3);
        }
        if (alle == 0b111) {
            GuhAdvancements.grant(p, "einde2_geest_spel_voetstappen");
        }
    }

    // ===================== klikken =====================

    /** Klik op een prop: de geestenklok, een geheim, het moerasvisioen of de wan-onthulling. */
    static boolean klik(ServerPlayer p, String prop) {
        if ("geestenklok".equals(prop)) {
            luid(p);
            return true;
        }
        if (prop.startsWith("geheim_")) {
            int n;
            try {
                // A non-numeric suffix is treated like an unknown prop.
                n = Integer.parseInt(prop.substring("geheim_".length()));
            } catch (NumberFormatException e) {
                return false;
            }
            // Het geheim ligt er pas als het spoor gevonden is
            if (!geheim(p, n)) {
                GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.geheim.nog");
            } else {
                GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.geheim." + n);
            }
            return true;
        }
        if ("moeras_visioen".equals(prop) || "wan_onthulling".equals(prop)) {
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel." + prop);
            return true;
        }
        return false;
    }

    /**
     * De geestenklok luiden, met rusttijd. De eerste keer speelt een scène; daarna luidt de
     * klok, kijken de geestwezens in de buurt de speler aan en gebeurt er iets vreemds.
     *
     * @param p de speler die de klok luidt
     * @see #vreemd(ServerPlayer)
     * @see Mysterie#KLOK_RUST
     */
    static void luid(ServerPlayer p) {
        long nu = p.level().getGameTime();
        Long rust = KLOK_RUST.get(p.getUUID());
        if (rust != null && nu < rust) {
            GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.klok.rust");
            return;
        }
        // The rest is set before the first-time check, so the first ring with its scene also
        // starts the 600-tick pause (30 s at 20 ticks per second). It lives only in memory.
        KLOK_RUST.put(p.getUUID(), nu + 600);
        // Read before the flag is written, so only the very first ring plays the scene.
        boolean eerste = !GuhQuests.saved(p).getBooleanOr("guhs_einde2_geest_spel_klok", false);
        GuhQuests.saved(p).putBoolean("guhs_einde2_geest_spel_klok", true);
        GuhAdvancements.grant(p, "einde2_geest_spel_klok");

        if (eerste) {
            GeestScenes.speel(p, "einde2_geest_spel_geestenklok", Mysterie::vreemd);
            return;
        }

        Vec3 k = GeestPlek.midden("geestenklok");
        if (k != null) {
            GeestSpel.geluid(p, k, E2Audio.geluid("geest.klok").get(), 1.4f, 0.7f);
        }
        // De geestwezens in de buurt kijken de speler aan
        kijkAllemaal(p);

        // Daarna iets vreemds
        p.level().getServer().execute(() -> vreemd(p));
    }

    /** Laat alle geestwezens binnen 48 blokken naar de speler kijken. @see #luid(ServerPlayer) */
    private static void kijkAllemaal(ServerPlayer p) {
        for (GeestWezen w : p.level().getEntitiesOfClass(GeestWezen.class,
                new AABB(p.blockPosition()).inflate(48))) {
            // Turns up to 90 degrees per tick in yaw and pitch.
            w.getLookControl().setLookAt(p, 90.0f, 90.0f);
        }
    }

    /**
     * Eén vreemd ding — willekeurig: de lantaarns knipogen, de koi zingen, de speler zweeft
     * even, het regent kersenbloesem, de wan verschijnt, of er komt inkt aan de voeten.
     *
     * @param p de speler die de klok heeft geluid
     * @see #luid(ServerPlayer)
     */
    static void vreemd(ServerPlayer p) {
        // Yields 0 to 5, and 5 falls to default. The message key uses the same number, so keys .0
        // to .5 are needed.
        int keuze = p.getRandom().nextInt(6);
        GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.klok.vreemd." + keuze);
        switch (keuze) {
            case 0 -> { // de lantaarns knipogen
                for (GeestWezen w : p.level().getEntitiesOfClass(GeestWezen.class,
                        new AABB(p.blockPosition()).inflate(64))) {
                    if (w.wie().contains("lantaarn")) {
                        w.zetAnimatie("knipoog");
                    }
                }
            }
            case 1 -> GeestSpel.geluid(p, "geest.koi_zang", 1f, 0.8f);
            case 2 -> { // de speler zweeft even
                // Levitation lifts for 30 ticks (1.5 s). Slow falling runs 120 ticks, so the
                // descent afterwards is gentle. Both effects hide their particles.
                p.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 30, 0, false, false));
                p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 120, 0, false, false));
            }
            case 3 -> // regen van kersenbloesem
                p.level().sendParticles(p, ParticleTypes.CHERRY_LEAVES, false, false,
                        p.getX(), p.getY() + 0.5, p.getZ(), 80, 4, 0.5, 4, 0);
            case 4 -> // een glimp van de wan
                wanGlimp(p, true);
            default -> // inkt aan de voeten
                p.level().sendParticles(p, ParticleTypes.SQUID_INK, false, false,
                        p.getX(), p.getY() + 0.1, p.getZ(), 6, 0.6, 0, 0.6, 0);
        }
    }

    // ===================== 3: het moerasvisioen =====================

    /**
     * Het moerasvisioen: in het moeras verschijnt af en toe een bekende, die weer verdwijnt
     * na een korte tijd of als de speler te dichtbij komt.
     *
     * @param p de speler die door het moeras gaat
     */
    private static void moeras(ServerPlayer p) {
        long nu = p.level().getGameTime();
        // Staat het visioen er al? Dan verdwijnt het na de tijd of als je te dichtbij komt
        Long tot = VISIOEN_TOT.get(p.getUUID());
        if (tot != null) {
            Entity e = GeestActeurs.van(p, "visioen");
            // The vision ends when its actor is gone, after 70 ticks (3.5 s), or when the player
            // comes within 6 blocks. The return below means a new vision never starts in the same
            // tick.
            if (e == null || nu >= tot || p.position().closerThan(e.position(), 6)) {
                VISIOEN_TOT.remove(p.getUUID());
                GeestActeurs.weg(p, "visioen", true);
            }
            return;
        }

        if (!GeestPlek.in(p, "moeras")) {
            return;
        }
        Long rust = MOERAS_RUST.get(p.getUUID());
        if (rust != null && nu < rust) {
            return;
        }
        Vec3 plek = GeestPlek.midden("moeras_visioen");
        if (plek == null) {
            return;
        }
        // Set before the spawn attempt, so a failed spawn also waits 240 s (4800 ticks).
        MOERAS_RUST.put(p.getUUID(), nu + 240 * 20);

        // Wie verschijnt, hangt af van de voortgang in het verhaal
        GuhNpcEntity.Kind wie = bekende(p);
        // Turns the spot to face the player. atan2 gives the angle from the +X axis, and yaw 0
        // faces +Z, hence the minus 90. Example: a player due +Z of the spot gives atan2(1, 0) =
        // 90°, so yaw is 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(p.getZ() - plek.z, p.getX() - plek.x)) - 90);
        if (GeestActeurs.zorg(p, "visioen", "guhs:guh_npc", plek, yaw, t -> t.putString("Kind", wie.id())) != null) {
            VISIOEN_TOT.put(p.getUUID(), nu + 70);
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.moeras.visioen");
            GeestSpel.geluid(p, "geest.maannacht", 0.4f, 0.6f);
            GuhQuests.saved(p).putBoolean("guhs_einde2_geest_spel_moeras", true);
            GuhAdvancements.grant(p, "einde2_geest_spel_moeras");
        }
    }

    /** Wie er dit keer verschijnt: Aang altijd, de rest pas als hun verhaallijn zover is. */
    static GuhNpcEntity.Kind bekende(ServerPlayer p) {
        // A mutable copy, because elements are added to it. Aang is always in it, so the list is
        // never empty and nextInt gets a positive bound.
        List<GuhNpcEntity.Kind> wie = new ArrayList<>(List.of(GuhNpcEntity.Kind.AANG_GUH));
        if (E2Verhaal.klaar(p, "guhvatar_water")) {
            wie.add(GuhNpcEntity.Kind.YUE_GUH);
            wie.add(GuhNpcEntity.Kind.KATARA_GUH);
        }
        if (E2Verhaal.klaar(p, "guhvatar_aarde")) {
            wie.add(GuhNpcEntity.Kind.OOM_MIROH);
            wie.add(GuhNpcEntity.Kind.TOPH_GUH);
        }
        if (E2Verhaal.vlag(p, "guhvatar_vuur", "zuka_team")) {
            wie.add(GuhNpcEntity.Kind.ZUKA_TEAM);
        }
        return wie.get(p.getRandom().nextInt(wie.size()));
    }

    // ===================== 4: de wan =====================

    /**
     * Houdt de wan bij: zolang hij er staat telt aankijken mee als glimp, en verdwijnt hij na
     * de tijd of als de speler te dichtbij komt. Anders verschijnt hij na de rusttijd af en toe.
     *
     * @param p de speler die op zoek is naar de wan
     */
    private static void wanTick(ServerPlayer p) {
        long nu = p.level().getGameTime();
        // Staat de wan er? Dan telt het kijken mee
        Long tot = WAN_TOT.get(p.getUUID());
        Entity e = GeestActeurs.van(p, "wan");
        if (tot != null && e != null) {
            // The wan vanishes after its time or once the player comes within 22 blocks, so it can
            // only be seen from afar.
            if (nu >= tot || p.position().closerThan(e.position(), 22)) {
                verdwijn(p, e);
                return;
            }
            if (GeestSpel.kijktNaar(p, e.position().add(0, 1, 0), 10, 120)) {
                // Adds 10 for each tick the player looks at the wan, and those ticks need not be
                // consecutive. The glimpse counts only when the total hits exactly 20, on the
                // second looking tick. Later looks go past 20 and never count again until wanGlimp
                // or verdwijn clears the counter.
                int g = WAN_GEKEKEN.merge(p.getUUID(), 10, Integer::sum);
                if (g == 20) {
                    glimpGezien(p); // lang genoeg aangekeken
                }
            }
            return;
        }
        // The time is still set but the actor is gone. Clearing it lets the spawn logic below run.
        if (tot != null) {
            // De wan is al weg; de tijd vergeten
            WAN_TOT.remove(p.getUUID());
        }
        // Once the wan line is done, no spontaneous glimpses follow. wanGlimp from the clock or
        // from secret 2 still works.
        if (wan().klaar(p)) {
            return; // de wan-lijn is klaar
        }

        // Na de rusttijd af en toe een glimp
        Long rust = WAN_RUST.get(p.getUUID());
        if (rust == null) {
            // The first tick without a rest value only starts a 1200-tick (60 s) wait.
            WAN_RUST.put(p.getUUID(), nu + 1200);
            return;
        }
        if (nu < rust) {
            return;
        }
        // After the rest there is a 1-in-6 chance per tick, so the glimpse follows after about six
        // ticks on average.
        if (p.getRandom().nextInt(6) != 0) {
            return;
        }
        wanGlimp(p, false);
    }

    /**
     * Laat de wan verschijnen op een willekeurige wan-plek, niet dichterbij dan 30 en niet
     * verder dan 110 blokken.
     *
     * @param p de speler die de glimp krijgt
     * @param altijd ook een melding in de balk geven
     * @return of de wan echt ergens verscheen
     */
    static boolean wanGlimp(ServerPlayer p, boolean altijd) {
        long nu = p.level().getGameTime();
        // The rest is reset before any spot is checked, so a failed attempt also waits: 20 × (90
        // to 179) gives 1800 to 3580 ticks.
        WAN_RUST.put(p.getUUID(), nu + 20 * (90 + p.getRandom().nextInt(90)));
        // Plekken niet te dichtbij en niet te ver
        List<Vec3> ver = new ArrayList<>();
        for (String id : GeestPlek.reeks("wan_")) {
            Vec3 v = GeestPlek.midden(id);
            // Keeps spots from 30 blocks up to just under 110.
            if (v != null && !p.position().closerThan(v, 30) && p.position().closerThan(v, 110)) {
                ver.add(v);
            }
        }
        if (ver.isEmpty()) {
            return false;
        }
        Vec3 plek = ver.get(p.getRandom().nextInt(ver.size()));
        // Same facing rule as the swamp vision: yaw is atan2(dz, dx) in degrees minus 90, so the
        // wan looks toward the player.
        float yaw = (float) (Math.toDegrees(Math.atan2(p.getZ() - plek.z, p.getX() - plek.x)) - 90);
        if (GeestActeurs.zorg(p, "wan", "guhs:wan_guh", plek, yaw,
                t -> t.putBoolean("Stil", true)) == null) {
            return false;
        }
        // 25 s is 500 ticks. The look counter starts fresh for this glimpse.
        WAN_TOT.put(p.getUUID(), nu + 25 * 20);
        WAN_GEKEKEN.remove(p.getUUID());
        if (altijd) {
            GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.wan.daar");
        }
        return true;
    }

    /**
     * Een glimp van de wan is lang genoeg aangekeken. Na drie glimpen gaat de wan-lijn
     * naar stap 1.
     */
    private static void glimpGezien(ServerPlayer p) {
        Verhaallijn l = wan();
        l.begin(p);
        // Glimpses count only at stap 0; from stap 1 on they do nothing.
        if (l.stap(p) != 0) {
            return;
        }
        int n = l.teller(p, "glimpen") + 1;
        l.teller(p, "glimpen", n);
        if (n >= 3) {
            l.zet(p, 1);
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.wan.drie");
        } else {
            // n is 1 or 2 here, which picks glimp.1 or glimp.2.
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.wan.glimp." + Math.min(2, n));
        }
    }

    /** Laat de wan verdwijnen in een wolkje en vergeet zijn staat. */
    private static void verdwijn(ServerPlayer p, Entity e) {
        if (e instanceof GeestWezen w) {
            w.zetAnimatie("verdwijn");
        }
        p.level().sendParticles(p, ParticleTypes.CLOUD, false, false, e.getX(), e.getY() + 1, e.getZ(),
                30, 0.4, 0.8, 0.4, 0.02);
        GeestActeurs.weg(p, "wan", true);
        WAN_TOT.remove(p.getUUID());
        WAN_GEKEKEN.remove(p.getUUID());
    }

    // ===================== 5: het eiland =====================

    /** Na de drie glimpen het pad naar eiland 8; daar speelt de wan-scène die de lijn afrondt. */
    private static void eiland(ServerPlayer p) {
        Verhaallijn l = wan();
        if (l.klaar(p) || !GeestLijnen.pad8(p)) {
            return;
        }
        // The step from stap 1 to 2 happens once. The island check below runs at any stap before
        // the line is klaar.
        if (l.stap(p) == 1) {
            l.zet(p, 2);
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.wan.pad");
            GeestSpel.geluid(p, "geest.maannacht", 0.8f, 0.7f);
            Schijn.straks(p);
        }
        if (GeestPlek.in(p, "eiland_8") || GeestPlek.bij(p, "wan_onthulling", 6)) {
            GeestScenes.speel(p, "einde2_geest_spel_wan", speler -> {
                // This check makes the reward, stap 3 and the advancement happen only once, even
                // if the scene is started again.
                if (!wan().klaar(speler)) {
                    wan().zet(speler, 3);
                    GeestSpel.geef(speler, E2GeestSpelFeature.EERSTE_KNABBEL.get(), 1);
                    GuhAdvancements.grant(speler, "einde2_geest_spel_wan");
                    GeestSpel.verteller(speler, "gui.guhs.einde2_geest_spel.wan.klaar");
                }
            });
        }
    }

    /** Zodra Heibai en de lantaarns klaar zijn, begint eenmalig de bloei. */
    static void bloeiCheck(ServerPlayer p) {
        if (GeestLijnen.heiBai().klaar(p) && GeestLijnen.lantaarns().klaar(p)
                && !GuhQuests.saved(p).getBooleanOr("guhs_einde2_geest_spel_bloei", false)) {
            // The flag is set in the same step as the message, so the bloom fires only once.
            GuhQuests.saved(p).putBoolean("guhs_einde2_geest_spel_bloei", true);
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.bloei");
            GuhAdvancements.grant(p, "einde2_geest_spel_bloei");
        }
    }

    /**
     * Na de bloei een libelkonijnguh bij elk van drie plekken, zolang de speler binnen
     * 40 blokken is; verder weg verdwijnt hij weer. @see GeestPlek
     */
    private static void bloei(ServerPlayer p) {
        if (!GuhQuests.saved(p).getBooleanOr("guhs_einde2_geest_spel_bloei", false)) {
            return;
        }
        String[] waar = { "lantaarnboom", "plek_gefluisterwoud", "eikel_plek" };
        for (int i = 0; i < waar.length; i++) {
            Vec3 v = GeestPlek.midden(waar[i]);
            String naam = "bloei_" + i;
            // Strictly within 40 blocks. Beyond that, an existing one is removed.
            boolean wil = v != null && p.position().closerThan(v, 40);
            if (wil) {
                // Each creature gets its own offset from its spot: i = 0 gives (+2, +1.5, -1) and
                // i = 2 gives (+4, +1.5, -3).
                Vec3 at = v.add(2 + i, 1.5, -1 - i);
                GeestActeurs.zorg(p, naam, "guhs:libelkonijnguh", at, 0,
                        t -> t.putInt("Honk", 6));
            } else if (GeestActeurs.heeft(p, naam)) {
                GeestActeurs.weg(p, naam, false);
            }
        }
    }

    /**
     * Klik op de eigen wan laat hem verdwijnen.
     *
     * @see Mysterie#wanTick(ServerPlayer)
     */
    static boolean klikWezen(ServerPlayer p, GeestWezen w) {
        // Only the wan owned by this player is affected; other players' wans are left alone.
        if ("wan".equals(GeestActeurs.naam(w)) && p.getUUID().equals(GeestActeurs.eigenaar(w))) {
            verdwijn(p, w);
            return true;
        }
        return false;
    }

    /**
     * Klik op een andere entity van het mysterie: de eigen wan verdwijnt, en een kennisvosje
     * wijst de weg.
     *
     * @see Mysterie#vosje(ServerPlayer, Entity)
     */
    static boolean klikAnder(ServerPlayer p, Entity e) {
        if ("wan".equals(GeestActeurs.naam(e)) && p.getUUID().equals(GeestActeurs.eigenaar(e))) {
            verdwijn(p, e);
            return true;
        }
        if (GeestPlek.markerVan(e).startsWith("kennisvos_")) {
            vosje(p, e);
            return true;
        }
        return false;
    }

    /**
     * De kennisvos wijst met een lijntje de richting: eerst naar de volgende lantaarn, anders
     * naar het begin van een nog niet gevonden voetstappenspoor.
     *
     * @see GeestWezen
     */
    static void vosje(ServerPlayer p, Entity vos) {
        // Eerst de volgende lantaarn, zolang die lijn niet klaar is
        Vec3 doel = null;
        String lantaarn = Lantaarns.volgende(p);
        // The lantern counts as a target only while the lantern line is not done.
        if (lantaarn != null && !GeestLijnen.lantaarns().klaar(p)) {
            doel = GeestPlek.midden(lantaarn);
        }
        // Anders het begin van een nog niet gevonden voetstappenspoor
        if (doel == null) {
            for (int n = 1; n <= 3 && doel == null; n++) {
                List<Vec3> pad = GeestPlek.pad("voetstappen_" + n);
                if (!geheim(p, n) && !pad.isEmpty()) {
                    doel = pad.get(0);
                }
            }
        }
        if (doel == null) {
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.vosje.niets");
            return;
        }
        GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.vosje.snuffel");
        // Een lijntje van hoogstens 24 blokken richting het doel
        Vec3 van = vos.position().add(0, 0.6, 0);
        Vec3 d = doel.subtract(van);
        // Capped at 24 blocks with a dot every 0.8 blocks, so up to 30 particles. A target at the
        // fox gives length 0 and no dots.
        double lengte = Math.min(d.length(), 24);
        Vec3 stap = d.normalize();
        for (double t = 0; t < lengte; t += 0.8) {
            Vec3 q = van.add(stap.scale(t));
            p.level().sendParticles(p, ParticleTypes.WAX_ON, false, false, q.x, q.y, q.z, 1,
                    0.02, 0.02, 0.02, 0);
        }
    }

    /** Het lopende voetstappen-spoor van de speler, of null. */
    @Nullable
    static Spoor spoor(ServerPlayer p) {
        return SPOOR.get(p.getUUID());
    }

    /** Vergeet het spoor, de wan en het visioen van de speler. */
    static void vergeet(ServerPlayer p) {
        // The rest times (KLOK_RUST, MOERAS_RUST, WAN_RUST) are kept, so cooldowns survive this.
        SPOOR.remove(p.getUUID());
        WAN_TOT.remove(p.getUUID());
        WAN_GEKEKEN.remove(p.getUUID());
        VISIOEN_TOT.remove(p.getUUID());
    }
}
