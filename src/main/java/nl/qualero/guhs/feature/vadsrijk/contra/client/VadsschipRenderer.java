package nl.qualero.guhs.feature.vadsrijk.contra.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.vadsrijk.contra.Voxels;
import nl.qualero.guhs.feature.vadsrijk.contra.schip.Vaarroute;
import nl.qualero.guhs.feature.vadsrijk.contra.schip.Vadsschip;

/**
 * Tekent het Vadsschip via de zelfgebakken mesh: romp, twee raderen, vlaggen, loopplank en gloed.
 */
public class VadsschipRenderer extends EntityRenderer<Vadsschip, VadsschipRenderer.State> {

    /** Bakstenen voor de kajuitwanden. */
    private static final BlockState BAKSTEEN = Blocks.BRICKS.defaultBlockState();

    /** Modelset waarvoor de meshes gebakken zijn; bij een nieuwe set opnieuw bakken. */
    private static Object set;
    private static Mesh romp, rad, vlag, plank;

    /** Halfbreedte van de romp op lengtepositie z, smaller naar voor- en achterschip. */
    private static double breedte(int z) {
        // The hull is 9 half-widths wide between z -25 and 14 and tapers elliptically beyond that.
        // For example, z = 23 gives u = 0.5 and w ≈ 7.79. Math.max(0, …) keeps sqrt off negative
        // values once |u| passes 1.
        double w = 9.0;
        if (z > 14) {
            double u = (z - 14) / 18.0; // naar de voorkant
            w = 9.0 * Math.sqrt(Math.max(0, 1 - u * u));
        } else if (z < -25) {
            double u = (z + 25) / 9.0; // naar het achterschip
            w = 9.0 * Math.sqrt(Math.max(0, 1 - u * u));
        }
        // The half-width never drops below 1.5, so even the very ends of the hull keep cells. At
        // the bow end z = 31 the ellipse gives about 2.96; at the stern end z = -32 it gives about
        // 5.66.
        return Math.max(1.5, w);
    }

    public static class State extends EntityRenderState {
        float yaw;
        float rader;
        float t; // animatieklok in seconden
        boolean aanLig; // ligt aan: minder deining, loopplank zichtbaar
        float vaart;
    }

    public VadsschipRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0f;
    }

    // Het schip steekt ver buiten zijn hitbox uit.
    @Override
    protected AABB getBoundingBoxForCulling(Vadsschip schip) {
        return schip.getBoundingBox().inflate(18, 14, 18).move(0, 10, 0);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(Vadsschip schip, State state, float deelTik) {
        super.extractRenderState(schip, state, deelTik);
        state.yaw = Mth.rotLerp(deelTik, schip.yRotO, schip.getYRot());
        state.rader = Mth.lerp(deelTik, schip.raderHoekO, schip.raderHoek);
        // Wrapping at 1728000 ticks (86400 s) keeps the float clock small enough for sub-tick
        // precision. The sway and glow jump once per wrap.
        state.t = (schip.level().getGameTime() % 1728000L + deelTik) / 20f;
        Vaarroute.Stand stand = schip.stand();
        state.aanLig = stand.aanLig();
        state.vaart = stand.vaart();
    }

    private static void zorg() {
        Object huidig = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        // The meshes are static and shared by all ships. They are rebuilt only when a different
        // model set object is in use.
        if (huidig == set) return;
        set = huidig;
        bouw();
    }

    /** Bouwt de vier meshes in het lokale modelframe. */
    private static void bouw() {
        // De romp: kiel, dek en zijden laag voor laag.
        Voxels vliet = new Voxels();
        BlockState kopersteen = Model.CU, goud = Model.GOUD,
                donker = Model.DONKER, eik = Model.EIK;
        for (int z = -32; z <= 31; z++) {
            double halfBreedte = breedte(z);
            for (int y = -5; y <= 1; y++) {
                // The keel narrows by 9% per layer below deck. With a half-width of 9, layer y =
                // -5 gets 9 × 0.55 = 4.95.
                double w = halfBreedte * (y >= 0 ? 1.0 : 1.0 - (-y) * 0.09); // kiel loopt naar onder smaller toe
                for (int x = (int) -Math.ceil(w); x < Math.ceil(w); x++) {
                    // A cell counts only if its centre x + 0.5 lies within w. For w = 9 that gives
                    // x -9..8, which is 18 cells symmetric about 0.
                    if (Math.abs(x + 0.5) > w) continue;
                    boolean naad = Math.abs(x + 0.5) > w - 1.2 || z == -32 || z == 31;
                    // Below deck is dark and the deck layer is gold. Only y = 1 splits into a
                    // copper seam (the outer 1.2 and the end rows) and oak.
                    BlockState blok = y < 0 ? donker : y == 0 ? goud : (naad ? kopersteen : eik);
                    vliet.zet(x, y, z, blok);
                }
            }
            // reling langs beide zijden, met lantaarns
            for (int kant = -1; kant <= 1; kant += 2) {
                // The rail sits on the outermost hull column on each side, which matches the cell
                // range of the hull loop.
                int x = kant < 0 ? (int) -Math.ceil(halfBreedte) : (int) Math.ceil(halfBreedte) - 1;
                if (kant < 0 && z >= -14 && z <= -10) continue; // opening in de reling aan de -x-zijde
                vliet.zet(x, 2, z, kopersteen);
                // Lanterns stand at z -24, -12, 0, 12 and 24. The halo loop in submit uses the
                // same positions, so both must change together.
                if (z % 12 == 0 && z > -30 && z < 26) vliet.zet(x, 3, z, Model.LANTAARN);
            }
        }
        // Radkasten aan beide zijden.
        for (int kant = -1; kant <= 1; kant += 2) {
            for (int xa = 9; xa <= 14; xa++) {
                // The -x side mirrors about x = -0.5, so xa 9..14 becomes cells -10..-15.
                int x = kant > 0 ? xa : -xa - 1;
                for (int y = 0; y <= 8; y++) for (int z = -8; z <= 7; z++) {
                    // The wheel arc is centred at voxel y = 1, z = 0, and r is the distance of the
                    // cell centre.
                    double r = Math.hypot(y + 0.5 - 1.0, z + 0.5);
                    boolean buiten = (xa == 14);
                    // Only the outer wall (xa = 14) is a full disc of radius 7.4. The inner layers
                    // keep a one-cell rim between 6.4 and 7.4, so the housing is hollow.
                    if (buiten ? r <= 7.4 : (r > 6.4 && r <= 7.4)) {
                        BlockState volume = buiten
                                ? (r > 6.4 ? goud : (r < 2.6 ? Model.ROZE : kopersteen)) : kopersteen;
                        vliet.zet(x, y, z, volume);
                    }
                }
                // ogen en wangen op de buitenwand van elke radkast
                if (xa == 14) {
                    // The face is set one cell outside the outer wall, so it is not overwritten by
                    // the disc.
                    int ox = kant > 0 ? x + 1 : x - 1;
                    vliet.zet(ox, 2, -1, Model.ZWART).zet(ox, 2, 1, Model.ZWART)
                            .zet(ox, 4, -2, Model.MAGENTA).zet(ox, 4, 2, Model.MAGENTA);
                }
            }
        }
        // kajuitwanden rondom, met ramen
        for (int z = -14; z <= 14; z++) for (int x = -5; x <= 4; x++) for (int y = 2; y <= 6; y++) {
            boolean rand = x == -5 || x == 4 || z == -14 || z == 14;
            if (!rand) continue;
            // Walls running along x space their windows by x and the side walls by z. Either way
            // there is one window every 3 cells at y = 4.
            boolean raam = y == 4 && (x != -5 && x != 4
                    ? Math.floorMod(x, 3) == 0                 // voor- en achterwand: raam elke 3 vakken
                    : Math.floorMod(z, 3) == 0);               // zijwanden: raam elke 3 vakken
            vliet.zet(x, y, z, raam ? Model.PAREL : BAKSTEEN);
        }
        // dak over de kajuit, en het stuurhuis met ramen
        vliet.blok(-6, 7, -15, 5, 7, 15, Model.CUO);
        vliet.blok(-3, 8, 9, 2, 11, 13, eik).blok(-2, 10, 13, 1, 10, 13, Model.GLAS)
                .blok(-3, 10, 9, -3, 10, 12, Model.GLAS).blok(2, 10, 9, 2, 10, 12, Model.GLAS)
                .blok(-4, 12, 8, 3, 12, 14, goud); // dak van het stuurhuis
        // twee schoorstenen
        for (int fz : new int[]{3, -6}) {
            for (int y = 8; y <= 18; y++) {
                vliet.cilinderY(0, fz, y, y, 2.3, 1.2,
                        y == 18 || y == 16 ? goud : (y == 12 ? Model.PAREL : kopersteen));
            }
        }
        // glazen koepel met een parelmoeren kern
        vliet.bol(0, 8.5, -1.5, 2.6, 1.7, Model.ROZE_GLAS);
        vliet.bol(0, 8.5, -1.5, 1.6, 0, Model.PAREL);
        // boegbeeld: kop met oren, ogen en snuit
        vliet.blok(-2, -1, 30, 1, 3, 33, Model.ROZE).blok(-2, 4, 31, -2, 5, 32, Model.MAGENTA)
                .blok(1, 4, 31, 1, 5, 32, Model.MAGENTA);
        vliet.zet(-2, 2, 34, Model.ZWART).zet(1, 2, 34, Model.ZWART).zet(-1, 0, 34, Model.MAGENTA)
                .zet(0, 0, 34, Model.MAGENTA);
        // klein roze figuur met ogen op het dek
        vliet.blok(-1, 8, 15, 0, 9, 16, Model.ROZE).blok(-1, 10, 15, 0, 10, 16, donker)
                .zet(-1, 10, 17, goud).zet(0, 10, 17, goud);
        vliet.zet(-1, 9, 17, Model.ZWART).zet(0, 9, 17, Model.ZWART);

        // The staff coordinates are in blocks. The masts at z 12.5 and -13.5 and their tops at
        // 11.5 and 10.5 fit the flag positions in submit (10.4 and 9.4).
        romp = Mesh.bouwer().voxels(vliet, 0.5f, 0f, 0f, 0f)
                .staaf(0, 1.0f, 12.5f, 0, 11.5f, 12.5f, 0.25f, Model.DONKER, -1, 0)   // vlaggenmasten
                .staaf(0, 1.0f, -13.5f, 0, 10.5f, -13.5f, 0.25f, Model.DONKER, -1, 0)
                .staaf(-2.5f, 8.0f, 12.5f, 2.5f, 8.0f, 12.5f, 0.15f, Model.DONKER, -1, 0) // dwarsstang
                .klaar();

        // Het rad: velgring, acht spaken en een naaf.
        Voxels spaken = new Voxels();
        spaken.ringX(0, 3, 0, 0, 4, 5.2, goud); // velgring
        for (int i = 0; i < 8; i++) {
            double hoek = Math.PI * 2 * i / 8.0;
            for (int x = 0; x <= 3; x++) {
                // Spokes run from radius 1 to 5, so they meet the hub (radius up to 1.2) and the
                // rim ring (4 to 5.2).
                double ry = 1.0 * Math.cos(hoek), rz = 1.0 * Math.sin(hoek);
                spaken.lijn(x + 0.5, ry, rz, x + 0.5, 5.0 * Math.cos(hoek), 5.0 * Math.sin(hoek), 0,
                        x == 0 || x == 3 ? kopersteen : Model.CUO); // buitenste lagen koper, ertussen patina
            }
        }
        spaken.ringX(0, 3, 0, 0, 0, 1.2, goud); // naaf
        rad = Mesh.bouwer().voxels(spaken, 0.5f, 2.0f, 0f, 0f).klaar();

        // De vlag: geblokt in roze en koper, met een puntig uiteinde.
        Voxels houder = new Voxels();
        for (int z = 0; z < 10; z++) for (int y = 0; y < 5; y++) {
            // Beyond z = 6 the flag keeps only the rows with |y - 2| ≤ 9 - z. That is 5 rows at z
            // = 7, 3 at z = 8 and 1 at z = 9.
            if (z > 6 && Math.abs(y - 2) > 9 - z) continue; // punt
            // z / 3 uses integer division, so the checker squares are 3 columns wide and 1 row
            // high.
            houder.zet(0, y, -z, (y + z / 3) % 2 == 0 ? Model.ROZE_BETON : Model.CUO);
        }
        vlag = Mesh.bouwer().voxels(houder, 0.25f, 0.5f, 5.0f, 0f).klaar();

        // De loopplank, alleen getekend als het schip aanligt.
        Voxels wiege = new Voxels();
        wiege.blok(-44, 0, -4, -18, 0, 3, eik).blok(-44, 1, -4, -18, 1, -4, kopersteen)
                .blok(-44, 1, 3, -18, 1, 3, kopersteen);
        plank = Mesh.bouwer().voxels(wiege, 0.25f, 0f, 1.0f, 0f).klaar();
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        zorg();
        float afstand = (float) Math.sqrt(state.distanceToCameraSq);
        Tekenaar t = new Tekenaar(-state.yaw, state.lightCoords, afstand, false);

        // Deining; zwakker als het schip aanligt.
        float botsing = state.aanLig ? 0.3f : 1.0f;
        t.push().zet(0, (float) Math.sin(state.t * 0.8f) * 0.05f * botsing, 0)
                .draaiX((float) Math.sin(state.t * 0.9f) * 1.0f * botsing)
                .draaiZ((float) Math.sin(state.t * 0.7f) * 1.3f * botsing);
        t.deel(romp);
        // de raderen aan weerszijden
        for (int kant = -1; kant <= 1; kant += 2) {
            t.push().zet(kant * 5.75f, 0.5f, 0)
                    .draaiX(state.rader)
                    .deel(rad).pop();
        }
        // de loopplank als het schip aanligt
        if (state.aanLig) t.push().zet(0, 1.0f, -6).deel(plank).pop();
        // Flags, lantern halos and the small dome glows are drawn only within 160 blocks.
        boolean fijn = t.dichtbij(160);
        if (fijn) {
            // wapperende vlaggen en gloed van de lantaarns, alleen van dichtbij
            float wind = (float) Math.sin(state.t * 3.1f) * 14;
            t.push().zet(0, 10.4f, 12.5f).draaiY(wind).deel(vlag).pop();
            t.push().zet(0, 9.4f, -13.5f).draaiY(-wind * 0.8f).deel(vlag).pop();
            for (int z = -24; z <= 24; z += 12) {
                // breedte is in voxels, and voxels are half a block, so w and z * 0.5 + 0.25 place
                // each halo at a lantern cell.
                double w = breedte(z) * 0.5;
                t.halo((float) -w, 1.75f, z * 0.5f + 0.25f, 0.9f, Model.alfa(0xFFFFC060, 0.45f));
                t.halo((float) w - 0.5f, 1.75f, z * 0.5f + 0.25f, 0.9f, Model.alfa(0xFFFFC060, 0.45f));
            }
        }
        // pulserende gloed in de koepel, sterker als het schip vaart
        float puls = 0.75f + 0.25f * (float) Math.sin(state.t * 2.2f) + (state.aanLig ? 0 : 0.25f);
        t.halo(0, 4.5f, -0.5f, 2.8f * puls, Model.alfa(0xFFFF5FC8, 0.55f));
        if (fijn) {
            t.halo(0, 6.25f, 1.75f, 1.2f, Model.alfa(0xFFFF5FC8, 0.4f));
            t.halo(0, 6.25f, -2.75f, 1.2f, Model.alfa(0xFFFF5FC8, 0.4f));
        }
        t.pop();
        t.verstuur(pose, collector);
        super.submit(state, pose, collector, camera);
    }
}
