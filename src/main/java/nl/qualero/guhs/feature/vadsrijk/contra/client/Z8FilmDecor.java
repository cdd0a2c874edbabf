package nl.qualero.guhs.feature.vadsrijk.contra.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.contra.Voxels;
import nl.qualero.guhs.feature.vadsrijk.zone8.beweging.Z8Films;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.client.CutsceneSpeler;

import org.joml.Vector3f;

/**
 * Tekent het decor van de Z8-films dat niet in een .vox staat: de lansen, de vallende helm, de mat,
 * de troonzaal met kaart, poot, vlag en duim, en de schuivende en rijdende burcht. De stand volgt de
 * klok van de lopende cutscene.
 */
public final class Z8FilmDecor {
    public static Vec3 ridder;
    public static Vec3 ridderO;
    public static Vec3 brie;
    public static Vec3 brieO;
    public static float ridderYaw;
    public static float brieYaw;

    private static Object set;
    private static Mesh lans, helm, grass, throneHall, kaart, poot, vlag, duim;

    private Z8FilmDecor() {
    }

    /** Smoothstep over een op [0, 1] begrensde fractie. */
    static float zacht(double fractie) {
        float t = (float) Math.max(0, Math.min(1, fractie));
        return t * t * (3F - 2F * t);
    }

    /** Tekent. {@code true} zolang er een Zone 8-scène speelt. */
    static boolean teken(Tekenaar t, Vector3f camPos, Vec3 camOrigin, ClientLevel level) {
        Cutscene scene = CutsceneSpeler.scene();
        // No drawing happens and false is returned unless a scene with the "vr_z8_" prefix is
        // playing.
        if (scene == null || !scene.id().startsWith("vr_z8_")) {
            return false;
        }
        zorg();
        float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float tijd = CutsceneSpeler.tijd(pt);
        Vec3 a = Vec3.atLowerCornerOf(CutsceneSpeler.anker());
        int licht = 15728736;

        t.push();
        Z8Decor.naar(t, a, camOrigin);
        switch (scene.id()) {
            case "vr_z8_troonzaal8" -> troon(t, tijd);
            case "vr_z8_burcht_schuift" -> schuift(t, camPos, tijd, licht);
            case "vr_z8_finale" -> finale(t, camPos, tijd, licht, a, pt);
            default -> {
            }
        }
        t.pop();
        return true;
    }

    /** Tijd sinds een cue in de gegeven film. */
    private static float sinds(String film, String promptId, float nu) {
        return nu - Z8Films.tijd(film, promptId);
    }

    /** De burcht schuift in stappen opzij; de rok zakt in en de mat groeit uit. */
    private static void schuift(Tekenaar t, Vector3f camPos, float tijd, int licht) {
        // Every timing here counts from a cue in the film, so values are negative before their cue
        // and zacht turns those into 0.
        float p = sinds("vr_z8_burcht_schuift", "schuif", tijd) / 22f;
        int k = Math.max(0, Math.min(7, (int) Math.floor(p)));
        // Each 22-tick step of p plays its move in the first 22/2.2 = 10 ticks and then holds. At
        // 25 ticks p = 1.136, giving 1 + zacht(0.3) = 1.216; at 33 ticks it is already 2. From p =
        // 7 on, the castle rests at x = -1 - 7 = -8.
        float stap = p < 0 ? 0 : (k >= 7 ? 7 : k + zacht((p - k) * 2.2));
        // The skirt squashes over 40 ticks after "rok" and springs back over 30 ticks after
        // "gras". At most it shrinks to 80% of its height.
        float rok = zacht(sinds("vr_z8_burcht_schuift", "rok", tijd) / 40f) * (1f - zacht(sinds("vr_z8_burcht_schuift", "gras", tijd) / 30f));

        t.push();
        t.zet(-1f - stap, 0f, 0f);
        t.schaal(1.006f, 1.003f, 1.006f);
        Z8Vox staat = Z8Vox.van("das_staat");
        Z8Vox zoom = Z8Vox.van("das_rok");
        if (staat != null && zoom != null) {
            staat.teken(t, camPos, licht);
            t.push();
            // de rok schaalt in y rond hoogte 9
            t.zet(0, 9, 0);
            float s = 1f - 0.20f * rok;
            t.schaal(1, s, 1);
            t.zet(0, -9, 0);
            zoom.teken(t, camPos, licht);
            t.pop();
        }
        t.pop();

        // De mat groeit in x uit vanaf de cue "gras".
        float gras = zacht(sinds("vr_z8_burcht_schuift", "gras", tijd) / 70f);
        // Below 1% width the mat is not drawn at all.
        if (gras > 0.01f) {
            t.push();
            t.zet(-47f, 0.05f, 12f);
            t.schaal(gras, 1f, 1f);
            t.deel(grass, licht, -1);
            t.pop();
        }
    }

    /** De finale: eerst de lansen en de vallende helm, daarna rijdt de burcht op wielen weg en terug. */
    private static void finale(Tekenaar t, Vector3f camPos, float tijd, int licht, Vec3 a, float pt) {
        float pop = sinds("vr_z8_finale", "pop", tijd);
        float wielen = sinds("vr_z8_finale", "wielen", tijd);
        // Before "wielen" only the lances and the helmet are drawn; the castle does not appear.
        if (wielen < 0) {
            lans(t, ridderO, ridder, ridderYaw, pt, licht, a, 0xFFFFFFFF);
            // The grey lance disappears at "pop", when the helmet takes over.
            if (pop < 0) {
                lans(t, brieO, brie, brieYaw, pt, licht, a, 0xFF707070);
            }
            if (pop >= 0 && pop < 70 && brie != null) {
                // de helm vliegt in een boog omhoog en tolt
                double hoogte = brie.y - a.y + 1.6 + 1.5 * pop - 0.02 * pop * pop;
                t.push();
                t.zet((float) (brie.x - a.x - pop * 0.06), (float) hoogte, (float) (brie.z - a.z - pop * 0.5));
                t.draaiX(pop * 23f);
                t.draaiZ(pop * 9f);
                t.deel(helm, licht, -1);
                t.pop();
            }
            return;
        }
        // Wegrijden tussen "rijdt" en "rem", vanaf "terug" weer deels terug.
        float rijdt = sinds("vr_z8_finale", "rijdt", tijd);
        float rem = sinds("vr_z8_finale", "rem", tijd);
        float terug = sinds("vr_z8_finale", "terug", tijd);
        // If both cues share a time, lang is 0. Then rijdt/lang becomes infinite and the min
        // clamps it to 1.
        float lang = (Z8Films.tijd("vr_z8_finale", "rem") - Z8Films.tijd("vr_z8_finale", "rijdt"));
        double del = rijdt <= 0 ? 0 : Math.min(1.0, rijdt / lang);
        // Before "terug", del*(2-del) eases out: del 0.5 gives 0.75. After "terug", uit falls from
        // 1 to 0.1 over 150 ticks, so the castle comes back only 90% of the way.
        double uit = terug > 0 ? (1.0 - Math.min(1.0, zacht(terug / 150f) * 0.9)) : del * (2 - del);
        double xo = 62.0 * (1.0 - uit);
        // schudden tijdens het rijden, uitdempend na het remmen
        boolean rijdend = (rijdt > 0 && rem < 0) || terug > 0;
        float duin = rijdend ? (float) Math.sin(tijd * 0.9) * 0.35f
                : (rem >= 0 && rem < 20 ? (float) Math.sin(rem * 1.2) * (20f - rem) * 0.060f : 0f);
        Z8Vox romp = Z8Vox.van("das_rijdt");
        Z8Vox por = Z8Vox.van("das_wiel");
        if (romp == null || por == null) {
            return;
        }
        t.push();
        t.zet((float) (Z8Films.BURCHT.x + xo), (float) Z8Films.BURCHT.y, (float) Z8Films.BURCHT.z);
        t.push();
        t.draaiZ(duin);
        romp.teken(t, camPos, licht);
        t.pop();
        // wielhoek uit de afgelegde weg bij straal 9
        float hoek = (float) Math.toDegrees(62.0 * uit / 9.0);
        for (int X : new int[]{-25, -8, 8, 25}) {
            for (int z : new int[]{-30, 30}) {
                t.push();
                t.zet(X + 0.5f, 9.5f, z + 0.5f);
                t.draaiZ(hoek);
                t.zet(-0.5f, -0.5f, -0.5f); // het wiel om zijn eigen midden draaien
                por.teken(t, camPos, licht);
                t.pop();
            }
        }
        t.pop();
    }

    /** Een lans op de tussen {@code van} en {@code nu} geïnterpoleerde plek, gedraaid naar {@code yaw}. */
    private static void lans(Tekenaar t, Vec3 van, Vec3 nu, float yaw, float pt, int licht, Vec3 a, int kleur) {
        if (nu == null || van == null) {
            return;
        }
        // The partial tick interpolates between the previous and the current position, so the
        // lance moves smoothly between ticks.
        Vec3 p = van.lerp(nu, pt).subtract(a);
        t.push();
        t.zet((float) p.x, (float) p.y + 2.1f, (float) p.z);
        t.draaiY(-yaw);
        t.zet(-0.5f, 0f, 0.6f);
        t.deel(lans, licht, kleur);
        t.pop();
    }

    /** De troonzaal: zaal, kaart en duim, de tikkende poot en de vlag die komt en zakt. */
    private static void troon(Tekenaar t, float tijd) {
        int licht = 80;
        t.deel(throneHall, licht, -1);
        t.deel(kaart, 128, -1);
        t.deel(duim, 32, -1);
        // de poot tikt in een cyclus van 60, tot de vlag-cue
        float p = tijd % 60f;
        // The sine has a period of 10 ticks and is clamped at 0, so the paw only lifts, up to 16
        // degrees, and rests for the last 10 ticks of every 60.
        float schud = p < 50f ? (float) Math.max(0, Math.sin(p / 10f * Math.PI * 2 - 1.2)) : 0f;
        float punten = sinds("vr_z8_troonzaal8", "vlag", tijd);
        boolean ruht = punten > 0;
        t.push();
        t.zet(1.75f, 2.0f, 0.2f);
        t.draaiX(ruht ? 0f : -schud * 16f);
        t.deel(poot, 112, -1);
        t.pop();
        float v = sinds("vr_z8_troonzaal8", "vlag", tijd);
        if (v > 10f) {
            // The flag appears 10 ticks after its cue and slides in over 40 ticks. The lean starts
            // at 70 ticks and builds over 260 ticks to 34 degrees about Z and 8 about X.
            float ket = zacht((v - 10f) / 40f);
            float zak = zacht((v - 70f) / 260f);
            t.push();
            // eerst schuift de vlag in beeld, daarna helt hij over
            float x = 0.9f - 0.9f * ket, y = 1.10f, z = 3.6f + 0.6f * ket;
            t.zet(x, y, z);
            t.draaiZ(zak * 34f);
            t.draaiX(zak * 8f);
            t.deel(vlag, 128, -1);
            t.pop();
        }
    }

    /** Bouwt de meshes opnieuw zodra de blockstate-modellen zijn herladen. */
    private static void zorg() {
        Object nu = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        // The model set is compared by identity. A reload yields a new object, and the first call
        // sees a null set, so the meshes are always built before first use.
        if (nu == set) {
            return;
        }
        set = nu;
        // — De lans: negen taps toelopende stukken, wit en rood om en om, met een ijzeren kraag en een roze punt.
        BlockState wit = Blocks.WHITE_CONCRETE.defaultBlockState();
        BlockState rood = Blocks.RED_CONCRETE.defaultBlockState();
        BlockState ijzer = Blocks.IRON_BLOCK.defaultBlockState();
        Mesh.Bouwer lansen = Mesh.bouwer();
        for (int i = 0; i < 9; i++) {
            // Nine 0.40 pieces make the shaft 3.6 long. The radius tapers from 0.16 to 0.096, and
            // the pieces alternate between white and red.
            lansen.staaf(0, 0, i * 0.40f, 0, 0, (i + 1) * 0.40f, 0.16f - i * 0.008f, i % 2 == 0 ? wit : rood, -1, 0);
        }
        lansen.staaf(0, 0, 0.10f, 0, 0, 0.20f, 0.50f, ijzer, -1, 0);
        // The tip starts at 3.55, so it overlaps the end of the last piece.
        lansen.staaf(0, 0, 3.55f, 0, 0, 3.80f, 0.26f, Blocks.PINK_WOOL.defaultBlockState(), -1, 0);
        lans = lansen.klaar();

        // — De helm: een ijzeren schil met een zwart vizier.
        Voxels h = new Voxels();
        for (int X = -3; X <= 3; X++) {
            for (int Y = 0; Y <= 6; Y++) {
                for (int z = -3; z <= 3; z++) {
                    // Below Y 3 the height does not count, so the walls are straight. Above it the
                    // height weighs 1.2, which flattens the dome. Only voxels between distances
                    // 2.2 and 3.5 are kept, forming a shell.
                    double d = Math.sqrt(X * X + Math.max(0, Y - 3) * Math.max(0, Y - 3) * 1.2 + z * z);
                    if (d > 3.5 || d <= 2.2) {
                        continue;
                    }
                    h.zet(X, Y, z, z == 3 && Y == 3 ? Blocks.BLACK_CONCRETE.defaultBlockState() : ijzer);
                }
            }
        }
        // de pluim
        h.blok(0, 7, -2, 0, 9, 0, wit);
        h.blok(0, 7, -4, 0, 8, -3, Blocks.BLACK_WOOL.defaultBlockState());
        // At scale 0.16, seven voxels give a helmet about 1.1 blocks wide.
        helm = Mesh.bouwer().voxels(h, 0.16f, 0.5f, 3f, 0.5f).klaar();

        // — De mosmat.
        Voxels m = new Voxels();
        m.blok(0, 0, -4, 19, 0, 4, Blocks.MOSS_BLOCK.defaultBlockState());
        // 20 voxels at scale 0.5 make a mat 10 blocks long. Its x scaling grows it outward from
        // the near end.
        grass = Mesh.bouwer().voxels(m, 0.5f, 0f, 0f, 0f).klaar();

        // — Troonzaal: vloer, plafond en muren, zuilen, loper, troon, tafel en twee lantaarns.
        BlockState vloer = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        BlockState muur = Blocks.DEEPSLATE_TILES.defaultBlockState();
        BlockState grijs = Blocks.GRAY_CONCRETE.defaultBlockState();
        BlockState zwart = Blocks.BLACK_CONCRETE.defaultBlockState();
        BlockState kleed = Blocks.GRAY_WOOL.defaultBlockState();
        Voxels z = new Voxels();
        z.blok(-10, -1, -7, 10, -1, 11, vloer).blok(-10, 10, -7, 10, 10, 11, muur);
        for (int Y = 0; Y < 10; Y++) {
            z.blok(-10, Y, -7, 10, Y, -7, muur).blok(-10, Y, 11, 10, Y, 11, muur);
            z.blok(-10, Y, -7, -10, Y, 11, muur).blok(10, Y, -7, 10, Y, 11, muur);
        }
        for (int X : new int[]{-8, -4, 0, 4, 8}) { // vijf zuilen
            z.blok(X, 0, -6, X, 9, -6, Blocks.POLISHED_BLACKSTONE.defaultBlockState());
        }
        z.blok(-2, -1, -4, 2, -1, 9, kleed);      // de loper
        // de troon
        z.blok(1, 0, -2, 5, 0, 1, grijs).blok(1, 1, -2, 1, 1, 1, grijs).blok(5, 1, -2, 5, 1, 1, grijs);
        z.blok(1, 1, -2, 5, 7, -2, grijs);        // rugleuning
        z.blok(2, 1, -1, 4, 1, 0, kleed);         // zitkussen
        z.blok(1, 8, -2, 1, 8, -2, grijs).blok(5, 8, -2, 5, 8, -2, grijs);
        z.blok(-2, 0, 3, 1, 0, 5, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        z.zet(-9, 3, -6, Blocks.SOUL_LANTERN.defaultBlockState()).zet(9, 3, -6, Blocks.SOUL_LANTERN.defaultBlockState());
        throneHall = Mesh.bouwer().voxels(z, 1.0f, 0f, 0f, 0f).klaar();

        // — Kaart: een golvend eiland in blauw water, met vier gekleurde merktekens.
        Voxels k = new Voxels();
        for (int X = -7; X <= 6; X++) {
            for (int Z = 13; Z <= 22; Z++) {
                // An ellipse whose edge is disturbed by a sine gives a ragged island; everything
                // else becomes water.
                boolean de = Math.hypot(X / 6.0, (Z - 17.5) / 4.0) < 0.9 + 0.2 * Math.sin(X * 1.7 + Z);
                k.zet(X, 0, Z, de ? ((X + Z) % 3 == 0 ? Blocks.MOSS_BLOCK : Blocks.LIME_TERRACOTTA).defaultBlockState()
                        : Blocks.LIGHT_BLUE_TERRACOTTA.defaultBlockState());
            }
        }
        k.zet(-4, 1, 15, wit);
        k.zet(3, 1, 15, Blocks.BLUE_CONCRETE.defaultBlockState());
        k.zet(-3, 1, 20, rood);
        k.zet(4, 1, 19, zwart);
        kaart = Mesh.bouwer().voxels(k, 0.25f, 0f, 0f, 0f, 0f, 1f, 0f, false).klaar();

        // — De poot: lichtgrijze wol met vier tenen en grijze nagels, op schaal 1/16.
        Voxels b = new Voxels();
        BlockState wol = Blocks.LIGHT_GRAY_WOOL.defaultBlockState();
        b.blok(-2, 0, -14, 1, 3, 0, wol);
        b.blok(-3, 0, 0, 2, 3, 4, wol);
        for (int i = 0; i < 4; i++) {
            b.blok(-4 + i * 2, 0, 5, -4 + i * 2, 1, 8, wol);
            b.zet(-4 + i * 2, 0, 9, grijs);                // nagels
        }
        poot = Mesh.bouwer().voxels(b, 1f / 16f, 0f, 0f, 0f).klaar();

        // — De vlag aan een houten stok, op schaal 1/16.
        Voxels f = new Voxels();
        f.blok(0, 0, 0, 0, 11, 0, Blocks.DARK_OAK_PLANKS.defaultBlockState());    // mast
        f.blok(1, 7, 0, 6, 11, 0, grijs);          // de vlag
        vlag = Mesh.bouwer().voxels(f, 1f / 16f, 0.5f, 0f, 0.5f).klaar();

        // — De duim: zwart, met een grijze nagel.
        Voxels d = new Voxels();
        d.blok(-8, 0, -5, -5, 6, -4, zwart).blok(-7, 7, -5, -6, 9, -4, zwart);
        d.blok(-9, 4, -5, -9, 6, -4, zwart).blok(-4, 4, -5, -4, 6, -4, zwart);
        d.zet(-7, 8, -3, grijs).zet(-6, 8, -3, grijs);   // nagel
        duim = Mesh.bouwer().voxels(d, 1f, 0f, 0f, 0f).klaar();
    }

}
