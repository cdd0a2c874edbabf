package nl.qualero.guhs.feature.vadsrijk.zone5.wereld;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Figurant;
import nl.qualero.guhs.feature.vadsrijk.zone5.wolkwal.Wolkwacht;

/**
 * The townsfolk of zone 5, shown with the figure system of zone 3.
 * <p>
 * The plan ({@link Z5WereldPlekken}) is fixed for the whole world and does not
 * look at who is watching. One density comparison decides who appears at all,
 * the same for each player. A figure appears when a player in zone 5 comes
 * within {@link #ZICHT}, and is removed once no such player is within
 * {@link #WEG}.
 * </p>
 */
public final class Z5Bewoners {

    /** Binnen deze afstand van een speler verschijnt een figuur. */
    public static final int ZICHT = 56;

    /** Verder dan dit van elke speler wordt een figuur weer opgeruimd. */
    public static final int WEG = 80;

    /** Max figures materialized at once. */
    public static final int MAX = 160;

    /** Proef-knop: zet de bewoners aan of uit. */
    public static volatile boolean aan = true;

    /** Wie er NU leeft, per plaats-index in het plan. */
    private static final Map<Integer, Z3Figurant> NU = new HashMap<>();

    /** Deel dat buiten de kathedraal blijft staan. */
    public static final double DICHTHEID = 0.75;

    /** Deel dat in de kathedraal blijft staan — het schip wordt dunner bevolkt. */
    public static final double DICHTHEID_KATHEDRAAL = 0.4;

    private Z5Bewoners() {
    }

    /** Ligt dit punt in de kathedraal (schip + koor)? */
    static boolean inKathedraal(double x, double y, double z) {
        // Both plan places must exist, or nothing counts as cathedral and the outside density
        // applies. The box runs from 6 below the apse x to 1 past the gate x, 34 either side of
        // the gate in z, and from 4 below to 60 above the gate.
        BlockPos apsis = Z5WereldPlekken.plek("kathedraal_apsis");
        BlockPos poort = Z5WereldPlekken.plek("kathedraal_poort");
        return apsis != null && poort != null
                && x >= apsis.getX() - 6 && x <= poort.getX() + 1
                && Math.abs(z - poort.getZ()) <= 34
                && y >= poort.getY() - 4 && y <= poort.getY() + 60;
    }

    /** De ene vergelijking: blijft deze bewoner staan? Gedeeld met de test. */
    public static boolean blijft(Z5WereldPlekken.Bewoner b) {
        // Wachters (2) en genoemde figuren (3) blijven altijd.
        if (b.soort() == 2 || b.soort() == 3) {
            // These kinds never reach the hash, so they show whatever the density.
            return true;
        }
        double d = inKathedraal(b.x(), b.y(), b.z()) ? DICHTHEID_KATHEDRAAL : DICHTHEID;
        return Dichtheid.blijft(b.x(), b.y(), b.z(), d);
    }

    /** Hoeveel er NU staan. */
    public static int aantal() {
        return NU.size();
    }

    /** De skin die deze zone 5-figuur draagt. */
    static String textuur(Z5WereldPlekken.Bewoner b) {
        // De wachter draagt altijd de wachterguh-skin.
        if (b.soort() == 2) {
            return "textures/entity/npc_wachterguh.png";
        }
        return "textures/entity/" + b.skin() + ".png";
    }

    /**
     * Model, skin, animatiebestand en animatie die bij deze figuur horen:
     * guh_npc voor de npc-skins, het konijntje voor de konijnen, en anders guh.
     */
    static String[] vorm(Z5WereldPlekken.Bewoner b) {
        String skin = b.skin();
        // Zitten telt waar het model dat kent: de konijnen hebben "zit", de guh "sit".
        boolean zit = b.soort() == 1;
        // The model drops "npc_": skin npc_x gets model guh_npc_x. It always gets the sitting
        // animation, whatever the soort.
        if (skin.startsWith("npc_")) {
            return new String[]{"guh_npc_" + skin.substring(4), "textures/entity/" + skin + ".png",
                                "guh_sitting", "animation.guh_sitting.idle"};
        }
        if (skin.startsWith("guh_konijntje")) {
            return new String[]{"guh_konijntje", "textures/entity/" + skin + ".png",
                                "guh_konijntje", zit ? "zit" : "idle"};
        }
        // Het uiltje is een vogel: op het guh-model krijgt hij de sneeuwvacht.
        if (skin.equals("guh_uiltje")) {
            // Only the texture changes; model and animation stay guh.
            skin = "guh_snow";
        }
        return new String[]{"guh", "textures/entity/" + skin + ".png", "guh",
                            zit ? "animation.guh.sit" : "animation.guh.idle"};
    }

    private static Z3Figurant maak(ServerLevel level, Vec3 pos, Z5WereldPlekken.Bewoner b) {
        String[] v = vorm(b);
        // Named figures (3) at full size, the rest at 0.8.
        return Z3Figurant.maak(level, pos, b.yaw(), v[0], v[1], v[2], v[3],
                b.soort() == 3 ? 1.0F : 0.8F);
    }

    /**
     * Ruim figuren op die niemand meer nabij heeft, en laat figuren verschijnen
     * waar een speler in zone 5 dichtbij komt.
     */
    static void tick(ServerLevel level) {
        // While off, nothing is spawned or cleaned up; figures already out stay until wis.
        if (!aan) {
            return;
        }
        // Spectators and players outside zone 5 neither call figures up nor keep them.
        List<ServerPlayer> spelers = new ArrayList<>();
        for (ServerPlayer sp : level.players()) {
            if (!sp.isSpectator() && Z5WereldPlekken.inZone5(sp.getX(), sp.getY(), sp.getZ())) {
                spelers.add(sp);
            }
        }
        // Ruim de doden op, en ook de levenden zonder speler binnen WEG.
        NU.entrySet().removeIf(e -> {
            Z3Figurant f = e.getValue();
            // 80 here matches WEG. The band between ZICHT and WEG stops a figure from flickering
            // as a player walks along the edge. With no players, noneMatch is true and every entry
            // goes.
            boolean weg = f == null || f.isRemoved() || spelers.stream()
                    .noneMatch(s -> s.position().distanceToSqr(f.position()) < 80.0 * 80.0);
            // Entries already removed are only dropped from the map, not discarded again.
            if (weg && f != null && !f.isRemoved()) {
                f.discard();
            }
            return weg;
        });
        if (spelers.isEmpty()) {
            return;
        }
        List<Z5WereldPlekken.Bewoner> plan = Z5WereldPlekken.BEWONERS;
        // The plan index is the key, so lower indices win once MAX is reached.
        for (int i = 0; i < plan.size() && NU.size() < MAX; i++) {
            if (NU.containsKey(i)) {
                continue;
            }
            Z5WereldPlekken.Bewoner b = plan.get(i);
            if (!blijft(b)) {
                continue; // "vallen weg"
            }
            Vec3 pos = new Vec3(b.x(), b.y(), b.z());
            // Verschijnt pas als iemand dicht genoeg is (binnen ZICHT).
            boolean dicht = false;
            for (ServerPlayer sp : spelers) {
                // Squared distances: ZICHT 56 compares against 3136.
                if (sp.position().distanceToSqr(pos) < (double) ZICHT * ZICHT) {
                    dicht = true;
                    break;
                }
            }
            // Nooit verschijnen waar nog niet gebouwd is: wacht tot de
            // klaar-laag zegt dat de blokken hier staan.
            if (!dicht || !Dubbel.klaar(level, BlockPos.containing(pos))) {
                continue;
            }
            // Wachters come from Wolkwacht, with a coat chosen by plan index and scale 0.85.
            Z3Figurant f = b.soort() == 2
                    ? Wolkwacht.prop(level, pos, b.yaw(), Wolkwacht.vacht(i), false, 0.85F)
                    : maak(level, pos, b);
            // A failed spawn leaves the index free, so it is tried again next tick.
            if (f != null) {
                Dubbel.merk(f, "z5:bewoner:" + i);
                NU.put(i, f);
            }
        }
    }

    /** Ruim alles op. */
    public static void wis() {
        // Clears the map too, so the next tick starts from nothing.
        for (Z3Figurant f : NU.values()) {
            if (f != null && !f.isRemoved()) {
                f.discard();
            }
        }
        NU.clear();
    }
}
