package nl.qualero.guhs.feature.vadsrijk.kern.client;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.knuffeldal.client.PraatScherm;
import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;

/**
 * De client-kant van de rij-cutscenes. De camera gaat op een marker-entity die langs de punten van de
 * scene glijdt; aan begin en eind blijft het beeld zwart tot de wereld rond de camera geladen is.
 */
public final class SceneSpeler {
    @Nullable
    private static RijkScene scene;
    /**
     * Ticks since the scene really began. It stays 0 during the start wait.
     */
    private static int t;

    /** De marker langs welke de scene de camera trekt — weg als de scene stopt. */
    @Nullable
    private static Camera camera;

    /** De camera-stand van vóór de scene, weer terug aan 't eind. */
    private static CameraType oudeCamera = CameraType.FIRST_PERSON;

    private static float spelerYaw, spelerPitch;

    /** Wachtfase bij de start: tot de wereld rond de marker geladen is (-1 = niet aan het wachten). */
    private static int laden = -1;

    /** Wachtfase bij 't eind: tot de wereld rond de speler geladen is. */
    private static int naLaden = -1;

    /** Het wegebbende zwart na een wachtfase. */
    private static int uitfade;

    /** Het maximum aantal ticks dat een wachtfase duurt. */
    static final int MAX_LADEN = 60;

    static final int FADE = 8;

    private SceneSpeler() {
    }

    static void init() {
        // execute runs the start on the client thread, where all the state here is read and
        // changed.
        KernPayloads.sceneOntvanger = s -> Minecraft.getInstance().execute(() -> start(s.scene()));
        KernPayloads.titelOntvanger =
                t -> Minecraft.getInstance().execute(() -> RijkHud.titel(t.titel(), t.onder(), t.ticks(), t.kleur()));

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre e) -> voorTick());
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeCameraAngles e) -> hoeken(e));
        // Tijdens de scene geen hand in beeld.
        NeoForge.EVENT_BUS.addListener((RenderHandEvent e) -> {
            if (scene != null) e.setCanceled(true);
        });
        // Bij het uitloggen alles terugzetten, zodat de volgende wereld niet in het zwart begint.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            // stop() can start an end wait, and it does nothing without a scene, so both are
            // cleared afterwards.
            stop();
            naLaden = -1;
            uitfade = 0;
        });
    }

    public static boolean actief() {
        return scene != null;
    }

    /** Welke scene er nu draait, of null. */
    @Nullable
    public static RijkScene huidig() {
        return scene;
    }

    /** Hoe ver de scene is, in ticks. */
    public static int tijd() {
        return t;
    }

    /**
     * De zwarte balk, 0..1: schuift in de eerste tien ticks in en in de laatste tien weer uit.
     */
    static float balk(float pt) {
        RijkScene s = scene;
        if (s == null) return 0f;
        final int fade = 10;
        float tt = t + pt;
        // Example: with duur 100, t = 95 and pt 0, min(9.5, 0.5) gives 0.5. A scene shorter than
        // 20 ticks never shows the full bar.
        return Mth.clamp(Math.min(tt / fade, (s.duur() - tt) / fade), 0f, 1f);
    }

    static void start(RijkScene s) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // A running scene is stopped first, so its camera mode and player angles are restored
        // before new ones are saved below.
        stop();
        scene = s;
        t = 0;
        spelerYaw = mc.player.getYRot();
        spelerPitch = mc.player.getXRot();
        // Een praatscherm netjes sluiten, elk ander scherm behalve het pauzemenu gewoon weg.
        if (mc.screen instanceof PraatScherm praat) {
            praat.onClose();
        } else if (mc.screen != null && !(mc.screen instanceof PauseScreen)) {
            mc.setScreen(null);
        }
        camera = new Camera(mc.level);
        // The marker is placed on the start point with no interpolation before it becomes the
        // camera entity.
        zet(0, true);
        // The mode is saved after stop(), so it is the player's own mode even when one scene
        // replaces another.
        oudeCamera = mc.options.getCameraType();
        mc.options.setCameraType(CameraType.FIRST_PERSON); // de marker niet van buiten tekenen
        mc.setCameraEntity(camera);
        // stop() may have started an end wait for the old scene; that wait is dropped here.
        naLaden = -1;

        // Staat de wereld er al, dan meteen beginnen; anders eerst wachten.
        if (wereldKlaar(camera.getEyePosition(), op(0)[1])) {
            laden = -1;
            begin(s);
        } else {
            laden = 0;
        }
    }

    /** De scene begint echt: de titelkaart, als de scene er een heeft. */
    private static void begin(RijkScene s) {
        if (!s.titelKey().isEmpty()) RijkHud.titelLater(
                Component.translatable(s.titelKey()),
                Component.translatable(s.ondertitelKey()),
                s.titelDuur(), s.kleur(), s.titelOp());
    }

    /**
     * Is de wereld langs de kijklijn van de camera geladen? Kijkt binnen de kijkafstand naar de chunks
     * en gebouwde secties op vier punten van de lijn (tot 96 blokken) en naar de chunks rond het eindpunt.
     */
    static boolean wereldKlaar(Vec3 cam, Vec3 kijk) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel lv = mc.level;
        if (lv == null || mc.levelRenderer == null) return true;
        // One chunk less than the render distance, with a minimum of 2. For example, 12 gives 11.
        int rd = Math.max(2, mc.options.getEffectiveRenderDistance() - 1);
        int ccx = Mth.floor(cam.x) >> 4;
        int ccz = Mth.floor(cam.z) >> 4;
        Vec3 d = kijk.subtract(cam);
        double len = d.length();
        // The look line is cut to at most 96 blocks. With almost no length, all four points are
        // the camera itself.
        Vec3 eind = len < 0.001 ? cam : cam.add(d.scale(Math.min(len, 96) / len));

        Vec3[] punten = {cam, cam.lerp(eind, 0.33), cam.lerp(eind, 0.66), eind};
        for (Vec3 v : punten) {
            BlockPos b = BlockPos.containing(v);
            int cx = b.getX() >> 4;
            int cz = b.getZ() >> 4;
            // Chunks beyond the render distance never load, so waiting on them would always run
            // into the time limit.
            if (Math.max(Math.abs(cx - ccx), Math.abs(cz - ccz)) > rd) continue; // buiten de kijkafstand
            if (!lv.getChunkSource().hasChunk(cx, cz)) return false;
            // De chunk kan er zijn terwijl de sectie nog niet gebouwd is.
            if (!lv.isOutsideBuildHeight(b.getY()) && !mc.levelRenderer.isSectionCompiledAndVisible(b)) return false;
        }
        // De chunks rond het eindpunt.
        int ex = Mth.floor(eind.x) >> 4;
        int ez = Mth.floor(eind.z) >> 4;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                if (Math.max(Math.abs(ex + dx - ccx), Math.abs(ez + dz - ccz)) <= rd
                        && !lv.getChunkSource().hasChunk(ex + dx, ez + dz)) return false;
        return true;
    }

    /** Het zwart over het beeld: vol tijdens een wachtfase, daarna wegebbend. */
    public static float zwart(float pt) {
        if (laden >= 0 || naLaden >= 0) return 1f;
        // uitfade 8 at pt 0 gives full black; 4 gives 0.5.
        return uitfade > 0 ? Mth.clamp((uitfade - pt) / (float) FADE, 0f, 1f) : 0f;
    }

    /**
     * Moet er een laadtekst bij het zwart? Pas als een wachtfase al tien ticks duurt.
     */
    public static boolean ladenTekst() {
        // Both phases are -1 when nothing waits, so this is false then.
        return Math.max(laden, naLaden) >= 10;
    }

    /**
     * Stopt de scene: camera en kijkrichting van de speler terug, en zo nodig een wachtfase tot de
     * wereld rond de speler geladen is.
     */
    static void stop() {
        Minecraft mc = Minecraft.getInstance();
        if (scene == null) return;
        scene = null;
        laden = -1;
        if (camera != null) {
            camera = null;
            mc.options.setCameraType(oudeCamera);
            if (mc.player != null) {
                mc.player.setYRot(spelerYaw);
                mc.player.setXRot(spelerPitch);
                mc.setCameraEntity(mc.player);
                Vec3 oog = mc.player.getEyePosition();
                // The end wait starts only if the world along a 16-block look line from the
                // player's eye is not ready.
                naLaden = wereldKlaar(oog, oog.add(mc.player.getLookAngle().scale(16))) ? -1 : 0;
            }
        }
    }

    // Tijdens een scene doen de toetsen niets, behalve screenshot en volledig scherm.
    private static void voorTick() {
        if (scene == null) return;
        Minecraft mc = Minecraft.getInstance();
        for (KeyMapping k : mc.options.keyMappings) {
            if (k == mc.options.keyScreenshot || k == mc.options.keyFullscreen) continue;
            while (k.consumeClick()) {
                // afvoeren
            }
            // Held keys are also released, so walking or other held actions stop during the scene.
            k.setDown(false);
        }
    }

    // Per tick: het zwart laten wegebben, de wachtfases bijhouden en de camera verder zetten.
    private static void tick() {
        if (uitfade > 0) uitfade--;

        // Wachtfase na de scene.
        if (naLaden >= 0) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.level == null) {
                naLaden = -1;
            } else {
                Vec3 oog = mc.player.getEyePosition();
                // MAX_LADEN caps the wait at 60 ticks, even if the world never gets ready.
                if (++naLaden >= MAX_LADEN || wereldKlaar(oog, oog.add(mc.player.getLookAngle().scale(16)))) {
                    naLaden = -1;
                    uitfade = FADE;
                }
            }
        }

        RijkScene s = scene;
        if (s == null) return;
        Minecraft mc = Minecraft.getInstance();
        // De wereld of de marker is er niet meer: stoppen.
        if (mc.level == null || camera == null || camera.level() != mc.level) {
            stop();
            return;
        }
        // Wachtfase voor de scene: de camera blijft op het beginpunt tot de wereld er is.
        if (laden >= 0) {
            // During the wait the camera stays on the start point and t stays 0.
            zet(0, true);
            // The fade-out and the title card start only when the waiting ends.
            if (++laden >= MAX_LADEN || wereldKlaar(camera.getEyePosition(), op(0)[1])) {
                laden = -1;
                uitfade = FADE;
                begin(s);
            }
            return;
        }
        // t is raised before the check, so the last tick that is shown is duur - 1.
        t++;
        if (t >= s.duur()) {
            stop();
            return;
        }
        zet(t, false);
    }

    /**
     * De positie en het kijkpunt op tijd `tt` van de scene: tussen de twee omliggende punten,
     * met een zachte ease-in-out. Zonder punten het oog en de kijkrichting van de speler.
     */
    private static Vec3[] op(double tt) {
        RijkScene s = scene;
        // Callers must have a scene set. Without points mc.player must exist too.
        List<RijkScene.Punt> p = s.punten();
        if (p.isEmpty()) {
            Minecraft mc = Minecraft.getInstance();
            return new Vec3[]{mc.player.getEyePosition(),
                    mc.player.getEyePosition().add(mc.player.getLookAngle())};
        }
        // De punten die om `tt` heen liggen.
        RijkScene.Punt a = p.get(0), b = p.get(0);
        // The points are read as sorted by t. Before the first point and after the last, a and b
        // are the same point, so f is 1 and the camera rests there.
        for (RijkScene.Punt q : p) {
            if (q.t() <= tt) {
                a = q;
                b = q;
            } else {
                b = q;
                break;
            }
        }
        // Example: a.t = 20, b.t = 40 and tt = 25 give 0.25, which smoothstep turns into 0.15625.
        double f = b.t() == a.t() ? 1.0 : Mth.clamp((tt - a.t()) / (b.t() - a.t()), 0, 1);
        // Smoothstep: langzaam op gang, rustig tot stilstand.
        f = f * f * (3 - 2 * f);
        Vec3 pos = a.pos().lerp(b.pos(), f);
        Vec3 ka = kijk(a);
        Vec3 kb = kijk(b);
        return new Vec3[]{pos, ka.lerp(kb, f)};
    }

    /** Het kijkpunt van één punt: de gevolgde entity als die er is, anders het vaste kijkpunt. */
    private static Vec3 kijk(RijkScene.Punt p) {
        if (p.volgEntity() >= 0) {
            Minecraft mc = Minecraft.getInstance();
            Entity e = mc.level == null ? null : mc.level.getEntity(p.volgEntity());
            // The camera aims at 60% of the entity's height. If the entity is not loaded, the
            // fixed look point is used.
            if (e != null) return e.position().add(0, e.getBbHeight() * 0.6, 0);
        }
        return p.kijk();
    }

    private static void zet(double tt, boolean sprong) {
        Camera c = camera;
        if (c == null) return;
        Vec3[] v = op(tt);
        // The old pose is saved before the move, so rendering interpolates from the last tick's
        // spot to this one.
        c.setOldPosAndRot();
        // setPos takes the feet, so the eye height is subtracted to put the eye on the path.
        c.setPos(v[0].x, v[0].y - c.getEyeHeight(), v[0].z);
        // Kijkpunt minus oog geeft yaw en pitch.
        Vec3 d = v[1].subtract(v[0]);
        // This turns the direction into Minecraft yaw, where 0 faces +Z. d = (0, 0, 1) gives atan2
        // = 90, so the yaw is 0. Looking up gives a negative pitch.
        float yaw = (float) (Mth.atan2(d.z, d.x) * 180 / Math.PI) - 90;
        float pitch = (float) -(Mth.atan2(d.y,
                Math.sqrt(d.x * d.x + d.z * d.z)) * 180 / Math.PI);
        c.setYRot(yaw);
        c.setXRot(pitch);
        // Bij een sprong geen interpolatie vanaf de vorige plek.
        if (sprong) c.setOldPosAndRot();
    }

    // De kijkhoeken per frame, met de partial tick, zodat de camera vloeiend draait.
    private static void hoeken(ViewportEvent.ComputeCameraAngles e) {
        if (scene == null || camera == null) return;
        // The angles are recomputed each frame with the partial tick, so the turn is smooth
        // between ticks.
        Vec3[] v = op(t + e.getPartialTick());
        Vec3 d = v[1].subtract(v[0]);
        e.setYaw((float) (Mth.atan2(d.z, d.x) * 180 / Math.PI) - 90);
        e.setPitch((float) -(Mth.atan2(d.y,
                Math.sqrt(d.x * d.x + d.z * d.z)) * 180 / Math.PI));
    }

    /**
     * De onzichtbare camera: een kleine marker zonder fysica die niet geraakt kan worden.
     */
    private static final class Camera extends Entity {
        /**
         * A 0.1 block box with the eye at 0.05, which the feet offset in zet() relies on.
         */
        private final EntityDimensions maat = EntityDimensions.fixed(0.1F, 0.1F).withEyeHeight(0.05F);

        Camera(Level level) {
            super(EntityType.MARKER, level);
            this.noPhysics = true;
            this.refreshDimensions();
        }

        @Override
        public EntityDimensions getDimensions(Pose pose) {
            // `maat` is nog null als de superconstructor dit al aanroept.
            return maat == null ? super.getDimensions(pose) : maat;
        }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
        }

        @Override
        public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
            return false; // onaantastbaar
        }

        @Override
        protected void readAdditionalSaveData(ValueInput input) {
        }

        @Override
        protected void addAdditionalSaveData(ValueOutput output) {
        }
    }
}
