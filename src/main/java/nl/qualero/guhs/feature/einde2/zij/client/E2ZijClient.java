package nl.qualero.guhs.feature.einde2.zij.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhKeys;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.zij.KrachtPayloads;
import nl.qualero.guhs.feature.verhaal.Cutscenes;

import org.lwjgl.glfw.GLFW;

/**
 * De actieve kracht van {@code einde2_zij}, aan de client-kant:
 *
 * <ul>
 *   <li>een losse sleutel ([H]) opent het wiel na een korte {@link #HOUD houd}
 *       ({@link KrachtWiel}); een korte tik gebruikt de gekozen kracht;</li>
 *   <li>een HUD-vakje toont het actieve element met afkoel-vlak
 *       en water-timer;</li>
 *   <li>terwijl de water-timer loopt, lopen en springen we over het water
 *       ({@link #onPlayerTick}).</li>
 * </ul>
 */
public final class E2ZijClient {

  /**
   * The hold-versus-tap split is done by counting ticks in onClientTick, so this key has no
   * modifier or conflict handling of its own.
   */
  public static final KeyMapping KRACHT = new KeyMapping(
      "key.guhs.einde2_kracht",
      InputConstants.Type.KEYSYM,
      GLFW.GLFW_KEY_H,
      GuhKeys.CATEGORY);

  /** Ticks ingedrukt houden voor het wiel (≈0,3s). */
  static final int HOUD = 6;

  /** De kleur van een element. */
  static final int[] KLEUR = {0xFFF2E6B8, 0xFF5AB4F0, 0xFF6FA84A, 0xFFF07032};

  /** Het door de speler gekozen element (default: het eerste ontgrendelde). */
  @Nullable
  static String gekozen;

  /**
   * Press state: -1 means no press is pending, and 0 or more counts the ticks the key has been
   * held since the press was registered.
   */
  private static int houd = -1;

  private E2ZijClient() {}

  public static void init(final IEventBus modBus) {
    modBus.addListener((final RegisterKeyMappingsEvent event) -> event.register(KRACHT));
    modBus.addListener((final RegisterGuiLayersEvent event) ->
        event.registerAbove(VanillaGuiLayers.HOTBAR, Guhs.id("einde2_zij_kracht"), E2ZijClient::hud));
    NeoForge.EVENT_BUS.addListener(E2ZijClient::onClientTick);
    NeoForge.EVENT_BUS.addListener(E2ZijClient::onPlayerTick);
  }

  // ----- lezen ----------------------------------------------------------------------------

  /** De ontgrendelde element-krachten, zoals de server ze stuurde. */
  static List<KrachtPayloads.Regel> krachten() {
    return KrachtPayloads.CLIENT.krachten;
  }

  /** Het actieve element: de eigen keuze als die nog ontgrendeld is, anders de eerste. */
  @Nullable
  static KrachtPayloads.Regel keuze() {
    final List<KrachtPayloads.Regel> k = krachten();
    if (k.isEmpty()) return null;
    // A null gekozen never matches any id, so with no own choice the first unlocked power is used.
    for (final KrachtPayloads.Regel r : k) if (r.id().equals(gekozen)) return r;
    return k.get(0);
  }

  /** Resterende afkoeling in ticks, vloeiend aflopend vanaf de server-meting. */
  static int rest(final KrachtPayloads.Regel r) {
    final Minecraft mc = Minecraft.getInstance();
    // The server sent the remaining cooldown at game time "ontvangen", and the client counts it
    // down locally. Example: rest 100 received at tick 1000 gives 70 at tick 1030, and never less
    // than 0.
    final long verstreken = mc.level == null
        ? 0L
        : mc.level.getGameTime() - KrachtPayloads.CLIENT.ontvangen;
    return (int) Math.max(0, r.rest() - verstreken);
  }

  static ItemStack icoon(final KrachtPayloads.Regel r) {
    // An unparsable or unknown item id gives an empty stack. naam then falls back to that stack's
    // hover name.
    final Identifier id = Identifier.tryParse(r.icoon());
    return id != null && BuiltInRegistries.ITEM.containsKey(id)
        ? new ItemStack(BuiltInRegistries.ITEM.getValue(id))
        : ItemStack.EMPTY;
  }

  /** De hoofdstukken waarvan de vertaalsleutels als terugval voor een krachtnaam dienen. */
  private static final String[] HOOFDSTUKKEN = {"h1_lucht", "h2_water", "h3_aarde", "h4_vuur"};

  /**
   * De naam van een kracht: eerst de eigen vertaalsleutel, dan die van een
   * hoofdstuk, anders de naam van het icoon-item.
   */
  static Component naam(final KrachtPayloads.Regel r) {
    final String key = "gui.guhs.einde2_kracht." + r.id();
    if (I18n.exists(key)) return Component.translatable(key);
    for (final String h : HOOFDSTUKKEN) {
      final String k = "gui.guhs.einde2_" + h + ".kracht." + r.id();
      if (I18n.exists(k)) return Component.translatable(k);
    }
    return icoon(r).getHoverName();
  }

  @Nullable
  static Component uitleg(final KrachtPayloads.Regel r) {
    final String key = "gui.guhs.einde2_kracht." + r.id() + ".uitleg";
    return I18n.exists(key) ? Component.translatable(key) : null;
  }

  // ----- het wiel in en uit ---------------------------------------------------------------

  static void kies(final String id) {
    gekozen = id;
  }

  static void gebruik(final KrachtPayloads.Regel r) {
    ClientPacketDistributor.sendToServer(new KrachtPayloads.Gebruik(r.id()));
  }

  private static void onClientTick(final ClientTickEvent.Post event) {
    final Minecraft mc = Minecraft.getInstance();
    if (mc.player == null || mc.level == null) {
      houd = -1;
      return;
    }
    // Buiten vrij spel (menu, cutscene) negeren we de toets, maar lopen de
    // tikken wel leeg, zodat ze na het sluiten niet alsnog meetellen.
    final boolean vrij = mc.screen == null && !Cutscenes.bezig(mc.player);
    if (!vrij) {
      while (KRACHT.consumeClick()) {
        // tikken buiten vrij spel tellen niet
      }
      // Any screen other than the wheel cancels a pending press. After the wheel opens, houd is
      // already -1.
      if (!(mc.screen instanceof KrachtWiel)) houd = -1;
      return;
    }
    while (KRACHT.consumeClick()) {
      // Extra clicks during the same hold do not restart the count.
      if (houd < 0) houd = 0;
    }
    if (KRACHT.isDown()) {
      // The wheel opens exactly on the tick the count reaches HOUD. With no unlocked powers it
      // never opens, and releasing the key then shows the "geen" message.
      if (houd >= 0 && ++houd == HOUD && !krachten().isEmpty()) {
        mc.setScreen(new KrachtWiel());
        houd = -1;
      }
      return;
    }
    // A release before HOUD counts as a tap. The cooldown check is only the client-side estimate
    // from rest.
    if (houd >= 0) {
      houd = -1;
      final KrachtPayloads.Regel r = keuze();
      if (r == null) {
        mc.player.sendOverlayMessage(Component.translatable("gui.guhs.einde2_zij.kracht.geen"));
      } else if (rest(r) > 0) {
        mc.player.sendOverlayMessage(
            Component.translatable("gui.guhs.einde2_zij.kracht.wacht", naam(r)));
      } else {
        gebruik(r);
      }
    }
  }

  // ----- waterlopen -----------------------------------------------------------------------

  /**
   * Terwijl de water-timer loopt, lopen en springen we over het water; met de
   * voeten in het water drijven we omhoog naar het oppervlak.
   */
  private static void onPlayerTick(final PlayerTickEvent.Pre event) {
    if (!(event.getEntity() instanceof final LocalPlayer p)) return;
    // Only the client's own player is handled. Sneaking, riding, flying or spectating turns water
    // walking off so the player can still go into the water.
    if (p != Minecraft.getInstance().player
        || p.isSpectator() || p.isShiftKeyDown() || p.isPassenger() || p.getAbilities().flying) return;
    final long tot = KrachtPayloads.CLIENT.waterTot;
    // A waterTot of 0 or less means no timer. The last tick at which water walking still applies
    // is tick tot itself.
    if (tot <= 0 || p.level().getGameTime() > tot) return;
    final BlockPos onder = BlockPos.containing(p.getX(), p.getY() - 0.05, p.getZ());
    final boolean voetenNat = p.level().getFluidState(
        BlockPos.containing(p.getX(), p.getY() + 0.15, p.getZ())).is(FluidTags.WATER);
    final boolean waterOnder = p.level().getFluidState(onder).is(FluidTags.WATER);
    final Vec3 v = p.getDeltaMovement();
    // Feet are probed 0.15 above, and the block below 0.05 under, the player's position. When the
    // feet are wet but the head is dry, the player is lifted at least 0.18 per tick.
    if (voetenNat && !p.isUnderWater()) {
      // voeten in het water: omhoog, naar het wateroppervlak
      p.setDeltaMovement(v.x, Math.max(v.y, 0.18), v.z);
    } else if (waterOnder && !voetenNat && v.y <= 0) {
      // het wateroppervlak: staan, lopen en springen doen we vanhier vanzelf
      final double top = onder.getY() + 1.0;
      p.setDeltaMovement(v.x, 0, v.z);
      // The player is snapped onto the top face of the water block. Being on the ground lets
      // jumping work and clears fall damage.
      if (p.getY() < top) p.setPos(p.getX(), top, p.getZ());
      p.setOnGround(true);
      p.resetFallDistance();
      // Splashes come every 4th tick, and only while moving faster than about 0.045 blocks per
      // tick.
      if (p.tickCount % 4 == 0 && v.horizontalDistanceSqr() > 0.002) {
        p.level().addParticle(ParticleTypes.SPLASH, p.getX(), top + 0.05, p.getZ(), 0, 0.05, 0);
      }
    }
  }

  // ----- HUD ------------------------------------------------------------------------------

  private static void hud(final GuiGraphicsExtractor g, final DeltaTracker delta) {
    final Minecraft mc = Minecraft.getInstance();
    if (mc.player == null || mc.options.hideGui || mc.player.isSpectator()
        || Cutscenes.bezig(mc.player)) return;
    final KrachtPayloads.Regel r = keuze();
    if (r == null) return;
    // The box sits 8 px right of the hotbar, whose half width is 91 px.
    final int x = g.guiWidth() / 2 + 91 + 8;
    final int y = g.guiHeight() - 23;
    // floorMod keeps any element index, even a negative one, within the four colours.
    final int kleur = KLEUR[Math.floorMod(r.element(), KLEUR.length)];
    g.fill(x - 1, y - 1, x + 23, y + 23, kleur);
    g.fill(x, y, x + 22, y + 22, 0xE0201418);
    g.item(icoon(r), x + 3, y + 3);
    final int rest = rest(r);
    if (rest > 0 && r.afkoel() > 0) {
      // The dark overlay grows with the remaining share, with at least 1 px showing. Example: rest
      // 50 of afkoel 100 gives 11 of 22 px.
      final int h = Math.max(1, Math.round(22f * rest / r.afkoel()));
      g.fill(x, y + 22 - h, x + 22, y + 22, 0xA0000000);
      // Seconds are rounded up, so 21 ticks shows as 2.
      g.centeredText(mc.font, String.valueOf((rest + 19) / 20), x + 11, y + 7, 0xFFFFFFFF);
    }
    // De water-timer: een balkje onder het vakje.
    final long water = KrachtPayloads.CLIENT.waterTot - (mc.level == null ? 0 : mc.level.getGameTime());
    if (water > 0) {
      // The bar is scaled to 300 ticks, and longer timers are clipped to 22 px.
      final int w = (int) Math.round(22.0 * water / 300.0);
      g.fill(x, y + 24, x + Math.min(22, w), y + 26, KLEUR[Einde2Ids.Element.WATER.ordinal()]);
    }
  }

}
