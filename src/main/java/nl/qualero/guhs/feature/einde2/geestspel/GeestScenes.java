/*
 * Builds and registers six scripted spirit scenes, maps each scene id to a named place in
 * GeestPlek, and starts a scene for a player at that place. Every builder works in offsets from
 * the anchor block, where (0.5, 0, 0.5) is that block's centre; rel turns other named places into
 * such offsets, and richting and yawNaar derive facing from them. Positions are read from
 * GeestPlek while register runs, so those places must already be known then, and the scenes keep
 * those offsets. speel resolves the registered scene by id and its anchor position.
 */
package nl.qualero.guhs.feature.einde2.geestspel;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;

public final class GeestScenes {

    public static final String REIGER = "einde2_geest_spel_reiger";
    public static final String WAN = "einde2_geest_spel_wan";
    public static final String HEI_BAI = "einde2_geest_spel_hei_bai_bloei";
    public static final String KLOK = "einde2_geest_spel_geestenklok";
    public static final String MAAN = "einde2_geest_spel_maannacht";
    public static final String PAKGUH = "einde2_geest_spel_pakguh_uitleg";

    public static final String ANKER_REIGER = "stenen_lotus";
    public static final String ANKER_WAN = "wan_onthulling";
    public static final String ANKER_HEI_BAI = "eikel_plek";
    public static final String ANKER_KLOK = "geestenklok";
    public static final String ANKER_MAAN = "plek_hemelvijver";
    public static final String ANKER_PAKGUH = "proef_pakguh_start";

    /**
     * Holds the scene ids in fixed order; List.of makes it unmodifiable.
     */
    public static final List<String> ALLE = List.of(REIGER, WAN, HEI_BAI, KLOK, MAAN, PAKGUH);

    private static Cutscene reiger;
    private static Cutscene wan;
    private static Cutscene heiBai;
    private static Cutscene klok;
    private static Cutscene maan;
    private static Cutscene pakguh;

    private GeestScenes() {
    }

    /**
     * Looks the scene up by id through Cutscene, so it returns null for an id that has not been
     * registered yet.
     */
    @Nullable
    public static Cutscene van(String id) {
        return Cutscene.van(id);
    }

    /**
     * Any id not matched here, including MAAN itself and unknown ids, falls through to the
     * moon-pond anchor.
     */
    public static String anker(String id) {
        return switch (id) {
            case REIGER -> ANKER_REIGER;
            case WAN -> ANKER_WAN;
            case HEI_BAI -> ANKER_HEI_BAI;
            case KLOK -> ANKER_KLOK;
            case PAKGUH -> ANKER_PAKGUH;
            default -> ANKER_MAAN;
        };
    }

    /**
     * Returns true only when the scene is registered, its anchor place resolves and
     * Cutscenes.speel accepts it. In every other case the continuation is run here at once and
     * false is returned, so a caller's follow-up step is not lost when a scene cannot start.
     */
    public static boolean speel(ServerPlayer p, String id, @Nullable Consumer<ServerPlayer> daarna) {
        Cutscene s = Cutscene.van(id);
        BlockPos anker = GeestPlek.pos(anker(id));
        if (s != null && anker != null && Cutscenes.speel(p, s, anker, Rotation.NONE, daarna)) return true;
        if (daarna != null) daarna.accept(p);
        return false;
    }

    /**
     * Each builder reads GeestPlek offsets at this moment and ends in registreer, which is how van
     * and speel later find the scenes by id.
     */
    static void register() {
        reiger = reiger();
        wan = wan();
        heiBai = heiBai();
        klok = klok();
        maan = maan();
        pakguh = pakguh();
    }

    /**
     * Offset from the block at van to the centre of the block at naar, measured from van's block
     * corner, so it lines up with the (0.5, 0, 0.5) anchor centre. Example: van at (10,64,20) and
     * naar at (13,65,18) give (3.5, 1, -1.5). Null if either place is unknown.
     */
    @Nullable
    static Vec3 rel(String van, String naar) {
        BlockPos a = GeestPlek.pos(van);
        BlockPos b = GeestPlek.pos(naar);
        if (a == null || b == null) return null;
        return new Vec3(b.getX() - a.getX() + 0.5, b.getY() - a.getY(), b.getZ() - a.getZ() + 0.5);
    }

    /**
     * Horizontal unit vector towards naar; when naar is null or closer than 0.1 blocks
     * horizontally (squared distance under 0.01) it falls back to +Z. Example: (3.5, 1, -1.5)
     * becomes about (0.919, 0, -0.394).
     */
    private static Vec3 richting(@Nullable Vec3 naar) {
        if (naar == null || naar.horizontalDistanceSqr() < 0.01) return new Vec3(0, 0, 1);
        Vec3 h = new Vec3(naar.x, 0, naar.z);
        return h.normalize();
    }

    /**
     * Minecraft yaw, where 0 faces +Z and -90 faces +X. Example: towards (0,0,1) atan2(1,0) is 90
     * degrees, minus 90 gives 0; towards (1,0,0) it gives -90.
     */
    private static float yawNaar(Vec3 van, Vec3 naar) {
        return (float) (Math.toDegrees(Math.atan2(naar.z - van.z, naar.x - van.x)) - 90.0);
    }

    /**
     * The lookup is deferred until the supplier is called, and an id not in the entity registry
     * yields an armor stand instead.
     */
    static Supplier<EntityType<?>> type(String id) {
        return () -> {
            Identifier rl = Identifier.parse(id);
            return BuiltInRegistries.ENTITY_TYPE.containsKey(rl)
                ? BuiltInRegistries.ENTITY_TYPE.getValue(rl) : EntityType.ARMOR_STAND;
        };
    }

    /**
     * A negative soort writes no Soort tag at all, so -1 leaves the entity's own default; Stil and
     * NoAI are always set.
     */
    private static Consumer<CompoundTag> nbt(int soort, @Nullable String houding) {
        return t -> {
            if (soort >= 0) t.putInt("Soort", soort);
            t.putBoolean("Stil", true);
            t.putBoolean("NoAI", true);
            if (houding != null) t.putString("Houding", houding);
        };
    }

    /**
     * Averages the offsets of whichever of the six pedestals exist. Example: only two found at
     * (2,0,4) and (4,0,6) gives (3,0,5). Null when none is found.
     */
    @Nullable
    private static Vec3 voetstukken() {
        double x = 0, y = 0, z = 0;
        int n = 0;
        for (int i = 1; i <= 6; i++) {
            Vec3 v = rel(ANKER_REIGER, "tegel_voetstuk_" + i);
            if (v != null) {
                x += v.x; y += v.y; z += v.z; n++;
            }
        }
        return n == 0 ? null : new Vec3(x / n, y / n, z / n);
    }

    private static Cutscene reiger() {
        Vec3 l = new Vec3(0.5, 0, 0.5);
        Vec3 voet = voetstukken();
        Vec3 r = richting(voet);
        // Perpendicular to r in the horizontal plane; for r = (0,0,1) it is (-1,0,0). The same
        // construction is used in the other builders.
        Vec3 opzij = new Vec3(-r.z, 0, r.x);
        // The player stands at ground level under the pedestals' centre, or six blocks along r
        // when no pedestal exists.
        Vec3 speler = voet != null ? new Vec3(voet.x, 0, voet.z) : l.add(r.scale(6.0));
        Vec3 vogel = rel(ANKER_REIGER, "reiger");
        // Without a placed heron the actor goes three blocks behind the centre, opposite the
        // pedestals.
        if (vogel == null) vogel = l.add(r.scale(-3.0));
        Vec3 kop = vogel.add(0, 4.5, 0);

        // Times passed to the steps are positions inside duur; seconden reads duur at 20 per
        // second, so 1140 is 57 seconds.
        Cutscene.Builder b = Cutscene.maak(REIGER)
            .duur(1140).bij("geest_witte_lotus")
            .cameraOntwijkt()
            .verbergEcht(10)
            .speler(speler, yawNaar(speler, l))
            .acteur("reiger", type("guhs:oude_reigerguh"), vogel, yawNaar(vogel, speler), nbt(-1, "slaap"))
            .camera(0, l.add(r.scale(14.0)).add(opzij.scale(4.0)).add(0, 7, 0), l.add(0, 1, 0))
            .camera(130, l.add(r.scale(9.0)).add(opzij.scale(-3.0)).add(0, 4, 0), l.add(0, 1, 0))
            .zeg(60, "", "r1", 70)
            .cameraKnip(140, l.add(r.scale(5.0)).add(0, 2.5, 0), l.add(0, 1.2, 0))
            .schud(150, 0.6f, 30)
            .zeg(200, "", "r2", 60)
            .camera(240, l.add(r.scale(8.0)).add(opzij.scale(5.0)).add(0, 3, 0), kop)
            .animatie("reiger", 240, "ontwaak")
            .zeg(300, "reiger", "r3", 80)
            .cameraKnipVolgt(380, speler.add(opzij.scale(2.5)).add(r.scale(2.0)).add(0, 2.0, 0), "speler")
            .zeg(390, "reiger", "r4", 80)
            .cameraKnip(470, l.add(r.scale(11.0)).add(opzij.scale(-6.0)).add(0, 6.0, 0), kop)
            .camera(700, l.add(r.scale(11.0)).add(opzij.scale(6.0)).add(0, 6.0, 0), kop)
            .animatie("reiger", 470, "spreek")
            .zeg(480, "reiger", "r5", 90)
            .zeg(580, "reiger", "r6", 90)
            .zeg(680, "reiger", "r7", 90)
            .cameraKnip(780, kop.add(r.scale(5.0)).add(0, -0.5, 0), kop)
            .zeg(790, "reiger", "r8", 90)
            .zeg(890, "reiger", "r9", 100)
            .cameraKnip(1000, l.add(r.scale(10.0)).add(0, 9.0, 0), l.add(r.scale(-6.0)))
            .zeg(1010, "", "r10", 80)
            .kijk("speler", 240, kop);

        // Pedestals light up one after another, at 28, 46, 64, 82, 100 and 118; a missing pedestal
        // simply gets no burst.
        for (int i = 1; i <= 6; i++) {
            Vec3 v = rel(ANKER_REIGER, "tegel_voetstuk_" + i);
            if (v != null) b.deeltjes(10 + i * 18, ParticleTypes.END_ROD, v.add(0, 1.2, 0), 14, 0.25);
        }
        b.deeltjes(150, ParticleTypes.END_ROD, l.add(0, 1.5, 0), 80, 1.6)
            .deeltjes(170, ParticleTypes.GLOW, l.add(0, 1.0, 0), 60, 2.0)
            .deeltjes(250, ParticleTypes.END_ROD, kop, 50, 1.4)
            .deeltjes(1000, ParticleTypes.END_ROD, l.add(r.scale(-6.0)).add(0, 2.0, 0), 70, 1.6)
            .geluid(150, E2Audio.geluid("stinger.opgelost"), 0.9f, 1.0f)
            .geluid(245, E2Audio.geluid("geest.reiger"), 1.0f, 1.0f)
            .geluid(1000, E2Audio.geluid("stinger.tegel"), 0.9f, 0.8f);
        return b.registreer();
    }

    private static Cutscene wan() {
        Vec3 w = new Vec3(0.5, 0, 0.5);
        Vec3 cam = rel(ANKER_WAN, "wan_camera");
        // When wan_camera is unknown, r falls back to +Z and camHoog below is built from the
        // centre instead.
        Vec3 r = richting(cam);
        Vec3 opzij = new Vec3(-r.z, 0, r.x);
        Vec3 speler = w.add(r.scale(4.0));
        Vec3 camHoog = cam != null ? cam : w.add(r.scale(9.0)).add(0, 3.0, 0);
        Vec3 kop = w.add(0, 1.4, 0);

        // The steps are not listed in time order; the zeg at 710 comes after the camera move at
        // 780 in the chain.
        return Cutscene.maak(WAN)
            .duur(1160).bij("geest_wan")
            .cameraOntwijkt()
            .verbergEcht(8)
            .speler(speler, yawNaar(speler, w))
            .acteur("wan", type("guhs:wan_guh"), w, yawNaar(w, speler), nbt(-1, null))
            .camera(0, w.add(r.scale(18.0)).add(opzij.scale(6.0)).add(0, 8, 0), w.add(0, 1, 0))
            .camera(160, camHoog, kop)
            .zeg(40, "", "w1", 80)
            .zeg(170, "wan", "w2", 70)
            .cameraKnip(250, w.add(r.scale(2.2)).add(opzij.scale(0.8)).add(0, 1.5, 0), kop)
            .zeg(260, "", "w3", 90)
            .zeg(360, "wan", "w4", 90)
            .cameraKnipVolgt(450, speler.add(opzij.scale(-2.5)).add(r.scale(1.5)).add(0, 1.8, 0), "speler")
            .zeg(460, "wan", "w5", 90)
            .cameraKnip(550, w.add(r.scale(6.0)).add(opzij.scale(4.0)).add(0, 2.5, 0), kop)
            .zeg(560, "wan", "w6", 80)
            .zeg(640, "wan", "w7", 60)
            .camera(780, w.add(r.scale(6.0)).add(opzij.scale(-4.0)).add(0, 3.5, 0), kop)
            .zeg(710, "wan", "w8", 100)
            .cameraKnip(820, w.add(r.scale(3.0)).add(0, 1.6, 0), kop)
            .zeg(830, "wan", "w9", 90)
            .zeg(920, "wan", "w10", 100)
            .animatie("wan", 1030, "verdwijn")
            .cameraKnip(1020, w.add(r.scale(8.0)).add(0, 4.0, 0), w.add(0, 1, 0))
            .zeg(1050, "", "w11", 90)
            .deeltjes(1040, ParticleTypes.END_ROD, kop, 120, 0.8)
            .deeltjes(1060, ParticleTypes.GLOW, w.add(0, 0.3, 0), 40, 0.5)
            .deeltjes(560, ParticleTypes.GLOW, w.add(0, 2.5, 0), 30, 0.6)
            .geluid(0, E2Audio.geluid("geest.maannacht"), 0.7f, 0.8f)
            .geluid(1035, E2Audio.geluid("stinger.opgelost"), 0.8f, 1.2f)
            .kijk("speler", 0, kop)
            .registreer();
    }

    private static Cutscene heiBai() {
        Vec3 e = new Vec3(0.5, 0, 0.5);
        Vec3 bai = rel(ANKER_HEI_BAI, "hei_bai");
        if (bai == null) bai = e.add(-4, 0, 3);
        // r points from the giant back towards the anchor, because the offset to it is negated;
        // the player stands 1.8 blocks along it.
        Vec3 r = richting(new Vec3(-bai.x, 0, -bai.z));
        Vec3 opzij = new Vec3(-r.z, 0, r.x);
        Vec3 speler = e.add(r.scale(1.8));
        // The second actor starts twelve blocks below the giant, out of sight.
        Vec3 weg = bai.add(0, -12, 0);
        Vec3 kop = bai.add(0, 3.5, 0);

        // Both actors share one facing, taken from the giant's spot, so the small one faces the
        // player once it moves up.
        return Cutscene.maak(HEI_BAI)
            .duur(420).bij("geest_hei_bai")
            .cameraOntwijkt()
            .verbergEcht(12)
            .speler(speler, yawNaar(speler, e))
            .acteur("reus", type("guhs:hei_bai_guh"), bai, yawNaar(bai, speler), nbt(1, null))
            .acteur("bai", type("guhs:hei_bai_guh"), weg, yawNaar(bai, speler), nbt(0, null))
            .camera(0, e.add(r.scale(7.0)).add(opzij.scale(3.0)).add(0, 3, 0), e.add(0, 0.5, 0))
            .animatie("speler", 10, "buk")
            .animatie("speler", 50, "sta")
            .zeg(30, "", "h1", 70)
            .camera(110, e.add(r.scale(9.0)).add(opzij.scale(-4.0)).add(0, 4, 0), kop)
            .animatie("reus", 120, "kalm")
            .zeg(130, "", "h2", 70)
            .zwart(200, 240)
            .loop("reus", 205, 210, weg.add(3, 0, 0))
            .loop("bai", 212, 218, bai)
            .cameraKnip(225, e.add(r.scale(4.0)).add(opzij.scale(2.0)).add(0, 1.6, 0), bai.add(0, 0.6, 0))
            .zeg(250, "", "h3", 70)
            .camera(400, e.add(r.scale(12.0)).add(opzij.scale(6.0)).add(0, 7, 0), e)
            .zeg(330, "bai", "h4", 50)
            .deeltjes(30, ParticleTypes.HAPPY_VILLAGER, e.add(0, 0.3, 0), 10, 0.3)
            .deeltjes(245, ParticleTypes.HAPPY_VILLAGER, e.add(0, 0.5, 0), 60, 5.0)
            .deeltjes(260, ParticleTypes.CHERRY_LEAVES, e.add(0, 4.0, 0), 80, 7.0)
            .deeltjes(300, ParticleTypes.CHERRY_LEAVES, e.add(0, 5.0, 0), 80, 9.0)
            .geluid(240, E2Audio.geluid("stinger.opgelost"), 0.8f, 1.1f)
            .registreer();
    }

    /**
     * Uses a fixed +Z direction instead of a GeestPlek place; yaw 180 turns the player back
     * towards the centre, three blocks away.
     */
    private static Cutscene klok() {
        Vec3 k = new Vec3(0.5, 0, 0.5);
        Vec3 r = new Vec3(0, 0, 1);
        Vec3 speler = k.add(r.scale(3.0));

        Cutscene.Builder b = Cutscene.maak(KLOK)
            .duur(260).bij("geest_verschijningen")
            .cameraOntwijkt()
            .speler(speler, 180f)
            .camera(0, k.add(5, 2, 6), k.add(0, 2, 0))
            .geluid(5, E2Audio.geluid("geest.klok"), 1.2f, 0.7f)
            .schud(8, 0.4f, 25)
            .zeg(30, "", "k1", 50)
            .camera(110, k.add(-7, 6, 9), speler.add(0, 1, 0))
            .zeg(130, "", "k2", 70)
            .geluid(120, E2Audio.geluid("geest.koh_stilte"), 0.7f, 1.0f);

        // Each row pairs an entity id with a Soort value kept as a string; "-1" means no Soort
        // tag.
        String[][] geesten = {
            {"guhs:lantaarngeest", "0"},
            {"guhs:libelkonijnguh", "-1"},
            {"guhs:lantaarngeest", "2"},
            {"guhs:libelkonijnguh", "-1"},
        };
        for (int i = 0; i < geesten.length; i++) {
            // Spreads the four spirits evenly on a five-block circle around the player, one block
            // up, rotated by 0.4 radians. Example: i = 1 gives about 1.971 rad, so roughly (-1.95,
            // 1, 4.61) from the player and yaw about 112.9.
            double hoek = (Math.PI * 2 * i / geesten.length) + 0.4;
            Vec3 at = speler.add(Math.cos(hoek) * 5.0, 1.0, Math.sin(hoek) * 5.0);
            b.acteur("geest" + i, type(geesten[i][0]), at, (float) Math.toDegrees(hoek),
                nbt(Integer.parseInt(geesten[i][1]), null))
                .kijk("geest" + i, 100 + i * 6, speler.add(0, 1.4, 0));
        }
        return b.registreer();
    }

    private static Cutscene maan() {
        Vec3 v = new Vec3(0.5, 0, 0.5);
        Vec3 vijver = rel(ANKER_MAAN, "koi_tui");
        Vec3 r = richting(vijver);
        // Without a koi_tui place r is +Z, so the target becomes (0.5, 6, 16.5).
        Vec3 doel = vijver != null ? vijver : v.add(r.scale(16.0)).add(0, 6, 0);
        Vec3 boven = doel.add(0, 34, 0);
        Vec3 speler = v.add(r.scale(1.5));

        return Cutscene.maak(MAAN)
            .duur(280).bij("geest_verschijningen")
            .cameraOntwijkt()
            .speler(speler, yawNaar(speler, doel))
            .acteur("tui", type("guhs:geest_koi"), boven, 0f, nbt(0, null))
            .camera(0, v.add(r.scale(-6.0)).add(0, 3, 0), doel.add(0, 14, 0))
            .loop("tui", 10, 150, doel.add(0, 2.0, 0))
            .geluid(0, E2Audio.geluid("geest.maannacht"), 1.0f, 1.0f)
            .zeg(40, "", "m1", 70)
            .camera(160, speler.add(r.scale(-3.0)).add(0, 1.4, 0), doel.add(0, 2.0, 0))
            .zeg(170, "", "m2", 80)
            .deeltjes(150, ParticleTypes.END_ROD, doel, 80, 4.0)
            .deeltjes(200, ParticleTypes.GLOW, doel.add(0, -2.0, 0), 60, 6.0)
            .kijk("speler", 0, boven)
            .registreer();
    }

    private static Cutscene pakguh() {
        Vec3 a = new Vec3(0.5, 0, 0.5);
        Vec3 echo = rel(ANKER_PAKGUH, "echo_pakguh");
        if (echo == null) echo = a.add(-2, 0, 6);
        Vec3 s1 = rel(ANKER_PAKGUH, "ijs_spiegel_1");
        Vec3 s2 = rel(ANKER_PAKGUH, "ijs_spiegel_2");
        Vec3 ketting = rel(ANKER_PAKGUH, "verlovingsketting");
        // Fallbacks are chained: the second mirror and the necklace are placed relative to the
        // first mirror, whether found or defaulted.
        if (s1 == null) s1 = a.add(5, 0, -8);
        if (s2 == null) s2 = s1.add(6, 0, -3);
        if (ketting == null) ketting = s1.add(16, 1, 0);

        Vec3 speler = a;
        Vec3 kop = echo.add(0, 1.3, 0);
        Vec3 r = richting(echo);
        Vec3 opzij = new Vec3(-r.z, 0, r.x);
        // Halfway point between player and echo, used to frame both in the opening shots.
        Vec3 midden = speler.add(echo).scale(0.5);
        Vec3 l1 = s1.add(0, 1.2, 0);
        Vec3 l2 = s2.add(0, 1.2, 0);
        Vec3 k = ketting.add(0, 0.6, 0);

        Cutscene.Builder b = Cutscene.maak(PAKGUH)
            .duur(450).bij("geest_witte_lotus")
            .cameraOntwijkt()
            .verbergEcht(10)
            .speler(speler, yawNaar(speler, echo))
            .npc("pakguh", GuhNpcEntity.Kind.PAKGUH_ECHO, echo, yawNaar(echo, speler))
            .kijk("speler", 0, kop)
            .camera(0, midden.add(opzij.scale(4.5)).add(0, 2.2, 0), midden.add(0, 1.2, 0))
            .camera(95, midden.add(opzij.scale(3.2)).add(r.scale(0.8)).add(0, 1.9, 0), kop)
            .zeg(15, "pakguh", "p1", 75)
            .cameraKnip(100, l1.add(-4.5, 3.6, 3.5), l1)
            .zeg(110, "pakguh", "p2", 80)
            .kijk("pakguh", 100, l1)
            .camera(200, l1.add(l2.subtract(l1).scale(0.5)).add(-3.5, 3.8, 4.0),
                l1.add(l2.subtract(l1).scale(0.5)))
            .zeg(205, "pakguh", "p3", 85)
            .cameraKnip(300, k.add(-4.0, 3.0, 3.5), k)
            .zeg(305, "pakguh", "p4", 75)
            .cameraKnipVolgt(385, speler.add(opzij.scale(-2.2)).add(r.scale(1.2)).add(0, 1.8, 0), "pakguh")
            .kijk("pakguh", 385, speler.add(0, 1.4, 0))
            .animatie("pakguh", 390, "zwaai")
            .zeg(390, "pakguh", "p5", 55)
            .geluid(100, () -> SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 0.9f)
            .geluid(300, () -> SoundEvents.AMETHYST_BLOCK_RESONATE, 0.9f, 1.2f);

        // Ten bursts (100 to 280) of a nine-point column above the first mirror, from 7 blocks up
        // down to 0.6 (7 - 8 * 0.8).
        for (int t = 100; t < 300; t += 20) {
            for (int i = 0; i <= 8; i++) {
                b.deeltjes(t, ParticleTypes.END_ROD, l1.add(0, 7.0 - i * 0.8, 0), 1, 0.02);
            }
        }
        Vec3 d = l2.subtract(l1);
        // Six passes (210 to 285) trace a dotted line from mirror one to mirror two. Integer
        // division i / 3 delays later points, so the line grows over a few ticks. Example: a
        // 6.7-block gap gives n = 13 and delays 0 to 4.
        for (int t = 210; t < 300; t += 15) {
            int n = Math.max(4, (int) (d.length() * 2));
            for (int i = 0; i <= n; i++) {
                b.deeltjes(t + i / 3, ParticleTypes.END_ROD, l1.add(d.scale((double) i / n)), 1, 0.02);
            }
        }
        b.deeltjes(150, ParticleTypes.WAX_ON, l1, 12, 0.35)
            .deeltjes(170, ParticleTypes.WAX_ON, l1, 12, 0.35);

        // Glow and flame over the necklace repeat at 300, 312 and so on to 384, ending just before
        // the final camera cut at 385.
        for (int t = 300; t < 385; t += 12) {
            b.deeltjes(t, ParticleTypes.GLOW, k, 8, 0.3);
            b.deeltjes(t, ParticleTypes.SOUL_FIRE_FLAME, k.add(0, 1.4, 0), 2, 0.15);
        }
        return b.registreer();
    }

    /**
     * Scene length in seconds, or 0 for an unregistered id.
     */
    public static double seconden(String id) {
        Cutscene s = Cutscene.van(id);
        return s == null ? 0 : s.duur() / 20.0;
    }
}
