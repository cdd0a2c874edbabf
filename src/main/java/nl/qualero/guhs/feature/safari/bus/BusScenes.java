/*
 * Builds the bus ride scenes, three outbound variants and one return, as timed Cutscene builders
 * whose positions are block offsets from an anchor. registreer must run before heen(RandomSource)
 * or TERUG are used, because HEEN starts empty and TERUG starts null; Busrit checks both before
 * playing. The outbound anchor comes from the lobby bus box through parkAnker.
 */
package nl.qualero.guhs.feature.safari.bus;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.safari.SafariFeature;
import nl.qualero.guhs.feature.safari.lobby.LobbyPlekken;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/**
 * De busritten heen en terug als filmscènes. Posities zijn in blokken ten
 * opzichte van het anker van de scène.
 */
public final class BusScenes {

    /** Duur van de heenrit. */
    public static final int HEEN_DUUR = 340;

    /** Duur van de terugrit. */
    public static final int TERUG_DUUR = 180;

    /**
     * Stays empty until registreer fills it, and heen(RandomSource) would then throw because
     * nextInt needs a positive bound.
     */
    public static List<Cutscene> HEEN = List.of();
    public static Cutscene TERUG;

    private BusScenes() {}

    static void registreer() {
        // Drie varianten van de heenrit.
        HEEN = List.of(heen(0), heen(1), heen(2));
        TERUG = terug();
    }

    /** Een willekeurige variant van de heenrit. */
    public static Cutscene heen(RandomSource rnd) {
        // With three variants, nextInt(3) gives 0, 1 or 2, so each variant is picked equally
        // often.
        return HEEN.get(rnd.nextInt(HEEN.size()));
    }

    @Nullable
    public static BlockPos parkAnker() {
        AABB bus = LobbyPlekken.get().bus;
        // Takes the minimum corner of the bus box, floored to a block, or null when the lobby has
        // no bus box set.
        return bus == null ? null : BlockPos.containing(bus.minX, bus.minY, bus.minZ);
    }

    private static Vec3 vec3(double x, double y, double z) {
        return new Vec3(x, y, z);
    }

    /** Voegt een zebra met de gegeven variant als acteur toe. */
    private static void zebra(Cutscene.Builder b, String naam, String variant, Vec3 start) {
        // Each zebra starts facing yaw -90 and carries its species and variant in the actor tag.
        b.acteur(naam, SafariFeature.DIER, start, -90.0F, tag -> {
            tag.putString("Soort", "zebra");
            tag.putString("Variant", variant);
        });
    }

    private static Cutscene heen(int i) {
        // i only enters the scene id, which gives each variant its own registered name.
        Cutscene.Builder b = Cutscene.maak("safari_bus_heen_" + i).duur(HEEN_DUUR)
                .verbergEcht(20)
                .cameraOntwijkt()
                .npc("chauffeur", GuhNpcEntity.Kind.SAFARI_CHAUFFEUR,
                        vec3(-1.5, 0, 10.5), 90)
                .speler(vec3(-0.8, 0, 8.5), 90);

        // Zebra's die straks de weg oversteken.
        zebra(b, "zebra1", "vrouw", vec3(-14, 0, 23.5));
        zebra(b, "zebra2", "man", vec3(-17, 0, 24.5));
        zebra(b, "zebra3", "baby", vec3(-15.5, 0, 25.2));
        zebra(b, "zebra4", "vrouw", vec3(-19, 0, 23.0));

        // The shots run back to back, 0 to 80, then cuts to 80 to 170, 170 to 250 and 250 to 340,
        // so the last one ends at HEEN_DUUR.
        b.camera(0, vec3(5.5, 3.0, 29.5), vec3(5.5, 3.0, 8.0))
                .camera(80, vec3(5.5, 2.6, 22.0), vec3(5.5, 3.0, 4.0));

        b.zeg(10, "chauffeur", "weg", 40);
        b.zeg(46, "chauffeur", "savanne", 34);
        b.cameraKnip(80, vec3(9.0, 1.8, 30.0), vec3(3.0, 1.4, 24.0))
                .camera(170, vec3(8.0, 1.9, 29.5), vec3(14.0, 1.4, 24.0));
        // Ieder zijn eigen route over de weg.
        b.loop("zebra1", 84, 160, vec3(22.0, 0, 23.5));
        b.loop("zebra2", 90, 164, vec3(19.0, 0, 24.5));
        b.loop("zebra3", 92, 166, vec3(20.5, 0, 25.2));
        b.loop("zebra4", 98, 168, vec3(17.0, 0, 23.0));
        b.zeg(104, "chauffeur", "zebra", 40);

        b.cameraKnip(170, vec3(5.5, 9.0, 4.0), vec3(5.5, 10.0, -25.0))
                .camera(250, vec3(5.5, 10.0, -2.0), vec3(5.5, 10.0, -25.0));
        b.zeg(190, "chauffeur", "poort", 50);

        b.cameraKnip(250, vec3(-13, 2.6, 15), vec3(-4, 1.2, 9))
                .camera(340, vec3(-12, 2.4, 13), vec3(-5, 1.2, 8.5));
        // At 252 the chauffeur turns toward the spot the player walks to between 262 and 300.
        b.kijk("chauffeur", 252, vec3(-5.5, 1, 8.5));
        b.zeg(256, "chauffeur", "grap", 60);
        // Uitstappen.
        b.loop("speler", 262, 300, vec3(-5.5, 0, 8.5));
        b.kijk("speler", 302, vec3(-5.5, 1, -10));
        b.animatie("chauffeur", 304, "zwaai");
        b.zeg(306, "chauffeur", "uitstappen", 34);
        return b.registreer();
    }

    private static Cutscene terug() {
        Cutscene.Builder b = Cutscene.maak("safari_bus_terug").duur(TERUG_DUUR)
                .verbergEcht(16)
                .cameraOntwijkt()
                .npc("chauffeur", GuhNpcEntity.Kind.SAFARI_CHAUFFEUR,
                        vec3(0.5, 0, 0.5), 90)
                .speler(vec3(-0.6, 0, 1.5), -90);

        // Two shots: 0 to 100 near the bus, then a cut to a wide view held until TERUG_DUUR.
        b.camera(0, vec3(5.0, 2.6, 9.0), vec3(-1.0, 1.4, 0.5))
                .camera(100, vec3(4.5, 2.2, 7.5), vec3(-1.0, 1.4, 1.5));

        // Speler loopt weg, chauffeur kijkt hem na en zwaait.
        b.loop("speler", 8, 50, vec3(2.5, 0, 5.5));
        // After arriving at 50, the player turns at 52 toward the chauffeur's standing spot,
        // raised one block.
        b.kijk("speler", 52, vec3(0.5, 1, 0.5));
        // From 30 on, the chauffeur already faces the point the player is walking to.
        b.kijk("chauffeur", 30, vec3(2.5, 1, 5.5));
        b.animatie("chauffeur", 56, "zwaai");
        b.zeg(58, "chauffeur", "doei", 40);

        b.cameraKnip(100, vec3(-6, 7, 22), vec3(-27, 10, -23))
                .camera(180, vec3(-14, 18, 24), vec3(-27, 12, -23));

        b.zeg(112, "", "zon", 50);
        return b.registreer();
    }
}
