/*
 * Overhead camera for viewing one plot. `start` swaps the client camera to an invisible `Kijker`
 * entity, hides the HUD and minimap, and saves the settings that `stop` restores. Every render
 * frame, `frame` reads keys into target values, eases the current values toward them and places
 * the camera. `richt`, `zoom`, `draai` and `schuif` only change the targets. The projection
 * helpers rebuild the same orientation as the camera and convert mouse positions to ground points
 * and back.
 */
package nl.qualero.guhs.feature.erfenis.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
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
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/** Het bovenaanzicht van een plot: een losse camera-entiteit boven het plot, met pannen, zoomen
 *  en draaien, plus de omrekening tussen wereld en scherm. */
public final class Overzicht {
  /** De vaste kijkhoek naar beneden, in graden. */
  public static final float PITCH = 56f;
  /** Gezichtsveld tijdens het overzicht. */
  public static final float FOV = 45f;

  // Grenzen voor de afstand van de camera tot het kijkpunt.
  static final double MIN_AFSTAND = 16, MAX_AFSTAND = 90;

  private static boolean actief;
  @Nullable private static Kijker camera;

  /** Hoek van het bekeken plot. */
  private static BlockPos oorsprong = BlockPos.ZERO;
  /**
   * The doel fields are targets set by input. x, z, afstand and yaw follow them smoothly in
   * `frame`.
   */
  private static double doelX, doelZ, x, z;
  private static double doelAfstand = 56, afstand = 56;
  private static float doelYaw = 180f, yaw = 180f;
  private static long laatste;
  private static boolean oudeHud;
  private static CameraType oudeType = CameraType.FIRST_PERSON;

  private Overzicht() {}

  public static boolean actief() {
    return actief;
  }

  /** Open (of bewaar plek als je 'm al had). Camera-entiteit + opgeplakte POV + HUD weg. */
  static void start(BlockPos plot) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null || mc.level == null) return;
    // Calling it again for the same plot while active keeps the current view. A different plot
    // resets the view but keeps the existing camera entity.
    boolean zelfde = actief && plot.equals(oorsprong);
    oorsprong = plot;
    if (!zelfde) {
      // ander plot: kijkpunt, afstand en draaiing opnieuw
      doelX = x = plot.getX() + 52;
      doelZ = z = plot.getZ() + 52;
      afstand = 40;
      doelAfstand = 40;
      yaw = 180f;
      doelYaw = 180f;
    }
    if (!actief) {
      camera = new Kijker(mc.level, mc.player.getEyeHeight());
      // The originals are saved only on the first activation, so switching plots can't overwrite
      // them with the overview's own hidden-GUI state.
      oudeHud = mc.options.hideGui;
      oudeType = mc.options.getCameraType();
      mc.options.hideGui = true;
      MinimapStil.uit(); // minimap weg; na het overzicht weer terug
      mc.options.setCameraType(CameraType.FIRST_PERSON);
      actief = true;
      laatste = System.nanoTime();
      zetCamera();
      // The camera is placed and its previous position set before it becomes the camera entity, so
      // the first frame doesn't interpolate from the spawn point.
      camera.setOldPosAndRot();
      mc.setCameraEntity(camera);
    }
  }

  static void stop() {
    if (!actief) return;
    actief = false;
    Minecraft mc = Minecraft.getInstance();
    mc.options.hideGui = oudeHud;
    MinimapStil.terug();
    mc.options.setCameraType(oudeType);
    // The HUD, minimap and view mode are restored even when there is no player.
    if (mc.player != null) mc.setCameraEntity(mc.player);
    camera = null;
  }

  public static BlockPos oorsprong() {
    return oorsprong;
  }

  // --- elke frame ---

  /** Toetsbesturing, afvlakken naar het doel en de camera bijwerken. */
  static void frame(boolean toetsen) {
    Minecraft mc = Minecraft.getInstance();
    if (!actief || camera == null) return;
    if (mc.level == null || mc.player == null || camera.level() != mc.level) {
      // This closes the screens, which is expected to end the overview. The camera itself is not
      // stopped here.
      OverzichtScherm.sluitAlles(); // wereld weg of gewisseld
      return;
    }
    long nu = System.nanoTime();
    // Capped at 0.1 s, so after a stall the view moves at most one tenth of a second's worth
    // instead of jumping.
    double dt = Math.min(0.1, (nu - laatste) / 1_000_000_000.0);
    laatste = nu;
    if (toetsen) {
      Window w = mc.getWindow();
      double vooruit = 0, opzij = 0;
      if (InputConstants.isKeyDown(w, GLFW.GLFW_KEY_W) || InputConstants.isKeyDown(w, GLFW.GLFW_KEY_UP)) vooruit += 1; // WASD of pijltjes
      if (InputConstants.isKeyDown(w, GLFW.GLFW_KEY_S) || InputConstants.isKeyDown(w, GLFW.GLFW_KEY_DOWN)) vooruit -= 1;
      if (InputConstants.isKeyDown(w, GLFW.GLFW_KEY_D) || InputConstants.isKeyDown(w, GLFW.GLFW_KEY_RIGHT)) opzij += 1;
      if (InputConstants.isKeyDown(w, GLFW.GLFW_KEY_A) || InputConstants.isKeyDown(w, GLFW.GLFW_KEY_LEFT)) opzij -= 1;
      if (vooruit != 0 || opzij != 0) {
        // Speed in blocks per second is 0.9 times the zoom distance. At distance 40 and dt = 0.016
        // that is about 0.58 blocks per frame.
        double snelheid = doelAfstand * 0.9 * dt; // dichtbij = langzaam, ver = snel
        double r = Math.toRadians(doelYaw);
        // At yaw 180 this gives forward = (0, -1) and right = (1, 0), so W moves toward -Z and D
        // toward +X.
        double fx = -Math.sin(r), fz = Math.cos(r);
        double rx = -fz, rz = fx;
        doelX += (fx * vooruit + rx * opzij) * snelheid;
        doelZ += (fz * vooruit + rz * opzij) * snelheid;
      }
    }
    klem();
    // For example, at 60 fps k ≈ 0.18, so each frame closes about 18% of the remaining gap,
    // independent of frame rate.
    double k = 1 - Math.exp(-dt * 12); // halveringstijd ~0,06s
    x += (doelX - x) * k;
    z += (doelZ - z) * k;
    afstand += (doelAfstand - afstand) * k;
    // The yaw difference is wrapped, so easing from 350 to 10 degrees turns 20 degrees rather than
    // 340.
    yaw += Mth.wrapDegrees(doelYaw - yaw) * (float) k;
    zetCamera();
    camera.setOldPosAndRot();
  }

  /** Niet eindeloos de wildernis in, en de zoom binnen z'n grenzen. */
  private static void klem() {
    // Lets the view point range from 6 blocks before the plot origin to 110 past it on both axes.
    double lo = -6, hi = 110;
    doelX = Mth.clamp(doelX, oorsprong.getX() + lo, oorsprong.getX() + hi);
    doelZ = Mth.clamp(doelZ, oorsprong.getZ() + lo, oorsprong.getZ() + hi);
    doelAfstand = Mth.clamp(doelAfstand, MIN_AFSTAND, MAX_AFSTAND);
  }

  /** Zet de camera-entiteit zo dat haar oog op positie() staat. */
  private static void zetCamera() {
    Vec3 p = positie();
    if (camera != null) {
      // Subtracting the eye height puts the eye, not the feet, at the computed camera position.
      camera.setPos(p.x, p.y - camera.getEyeHeight(), p.z);
      camera.setYRot(yaw);
      camera.setXRot(PITCH);
    }
  }

  // --- acties ---

  static void richt(double wx, double wz, double dist) {
    doelX = wx;
    doelZ = wz;
    // A distance of 0 or less keeps the current zoom.
    if (dist > 0) doelAfstand = dist;
    klem();
  }

  static void zoom(double stappen) {
    // Each step multiplies the distance by 0.88, so 56 becomes about 49.3. Negative steps zoom
    // out.
    doelAfstand = Mth.clamp(doelAfstand * Math.pow(0.88, stappen), MIN_AFSTAND, MAX_AFSTAND);
  }

  static void draai(int kwart) {
    // Always snaps to a multiple of 90. With kwart 1, 180 becomes 270. With kwart 0, 135 rounds to
    // 180.
    doelYaw = Math.round((doelYaw + 90f * kwart) / 90f) * 90f;
  }

  /** Verschuift het kijkpunt direct, zonder afvlakken. */
  static void schuif(double dx, double dz) {
    doelX += dx;
    doelZ += dz;
    klem();
    x = doelX;
    z = doelZ;
    zetCamera();
    if (camera != null) camera.setOldPosAndRot(); // geen interpolatie over de sprong
  }

  // --- projectie tussen wereld en scherm ---

  static double grondY() {
    // A fixed ground plane. Ray hits and projection ignore the real terrain height.
    return 65.0;
  }

  private static Quaternionf draaiing() {
    // Built the same way as the view from yaw and `PITCH`, so these vectors match what `hoeken`
    // makes the renderer draw.
    return new Quaternionf().rotationYXZ((float) Math.PI - yaw * ((float) Math.PI / 180f), -PITCH * ((float) Math.PI / 180f), 0);
  }

  private static Vec3 toVec3(Vector3f v) {
    return new Vec3(v.x, v.y, v.z);
  }

  /** Kijkrichting van de camera. */
  static Vec3 vooruit() {
    return toVec3(draaiing().transform(new Vector3f(0, 0, -1)));
  }

  static Vec3 omhoog() {
    return toVec3(draaiing().transform(new Vector3f(0, 1, 0)));
  }

  static Vec3 links() {
    return toVec3(draaiing().transform(new Vector3f(-1, 0, 0)));
  }

  static Vec3 positie() {
    // Moves back from the view point (x, 65, z) by `afstand` along the view direction. At pitch 56
    // and distance 40 the eye sits about 33 blocks higher, near y 98.
    return new Vec3(x, grondY(), z).subtract(vooruit().scale(afstand));
  }

  private static double aspect() {
    Window w = Minecraft.getInstance().getWindow();
    return w.getHeight() == 0 ? 1 : (double) w.getWidth() / w.getHeight();
  }

  /** De ray door (mx,my), als {oorsprong, richting} — de richting al genormaliseerd. */
  static Vec3[] straal(double mx, double my, double gw, double gh) {
    // Maps GUI pixels to -1..1: the left edge gives -1, the right edge 1, and the top row gives ny
    // = 1.
    double nx = 2 * mx / gw - 1;
    double ny = 1 - 2 * my / gh;
    double t = Math.tan(Math.toRadians(FOV) / 2);
    Vec3 d = vooruit()
        .add(links().scale(-nx * t * aspect()))
        .add(omhoog().scale(ny * t));
    return new Vec3[] {positie(), d.normalize()};
  }

  /** De grond-treffer onder de muis, of null (naar de horizon kijken geeft niks). */
  @Nullable
  static Vec3 grond(double mx, double my, double gw, double gh) {
    Vec3[] r = straal(mx, my, gw, gh);
    // A ray that isn't pointing down never meets the ground plane.
    if (r[1].y > -0.0001) return null;
    double t = (grondY() - r[0].y) / r[1].y;
    return t <= 0 ? null : r[0].add(r[1].scale(t));
  }

  /** Van een wereldplaats naar GUI-coördinaten, of null als de plaats achter de camera ligt. */
  @Nullable
  static double[] projecteer(Vec3 p, double gw, double gh) {
    // The inverse of `straal`: depth along the view direction, then the sideways and vertical
    // offsets divided by the half-extent of the view at that depth.
    Vec3 rel = p.subtract(positie());
    double diep = rel.dot(vooruit());
    // Points behind the camera or closer than 0.1 blocks are treated as off screen.
    if (diep < 0.1) return null;
    double t = Math.tan(Math.toRadians(FOV) / 2);
    double nx = -rel.dot(links()) / (diep * t * aspect());
    double ny = rel.dot(omhoog()) / (diep * t);
    return new double[] {(nx + 1) / 2 * gw, (1 - ny) / 2 * gh};
  }

  // --- camera-hoeken en FOV ---

  /** Alleen ónze camera-entiteit kijkt zo raak, dus alleen dán zijn we het. */
  static void hoeken(ViewportEvent.ComputeCameraAngles event) {
    if (actief && Minecraft.getInstance().getCameraEntity() == camera) {
      event.setYaw(yaw);
      event.setPitch(PITCH);
      event.setRoll(0);
    }
  }

  static void fov(ViewportEvent.ComputeFov event) {
    // Only the configured FOV is replaced, and only while our entity is the camera.
    if (actief && event.usedConfiguredFov() && Minecraft.getInstance().getCameraEntity() == camera) {
      event.setFOV(FOV);
    }
  }

  /** De onzichtbare camera-entiteit, met de ooghoogte van de speler. */
  private static final class Kijker extends Entity {
    @Nullable private final EntityDimensions maat;

    Kijker(Level level, float oogHoogte) {
      // Borrows the marker type with no collision. `noPhysics` and the tiny fixed size keep it out
      // of the world's movement and collision.
      super(EntityType.MARKER, level);
      this.maat = EntityDimensions.fixed(0.1f, 0.1f).withEyeHeight(oogHoogte);
      this.noPhysics = true;
      refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
      // Any call made before `maat` is assigned, such as one from the superclass constructor,
      // falls back to the type's own size. `refreshDimensions` then applies the fixed size.
      return maat == null ? super.getDimensions(pose) : maat;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
      // Refuses all damage, so the camera can't be hurt or removed by it.
      return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {}
  }
}
