package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import nl.qualero.guhs.feature.vadsrijk.indeling.Continent;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;

/**

  De sprong-les: na een tijdje op het continent krijgt de speler uitleg over de sprongtoets,
  en de les is klaar zodra hij twee keer kort na elkaar springt of de tijd om is. */
public final class SprongLes {

  public static final String UITLEG = "" + "sprongles:uitleg";
  public static final String GEDAAN = "" + "sprongles:gedaan";
  /** Ticks op het continent voordat de les begint. */
  public static final int WACHT = 60;
  /** Maximaal aantal ticks tussen twee sprongen die samen tellen. */
  public static final int SAMEN = 60;
  /** Ticks waarna de les vanzelf als gedaan telt. */
  public static final int DUUR = 30 * 30;

  /** Sinds wanneer een speler op het continent staat. */
  static final Map<java.util.UUID, Long> OP_CONTINENT = new ConcurrentHashMap<>();
  /** Wie midden in de les zit, met de starttijd. */
  static final Map<java.util.UUID, Long> LES = new ConcurrentHashMap<>();
  /** Tijd van de vorige sprong. */
  static final Map<java.util.UUID, Long> VORIGE = new ConcurrentHashMap<>();

  private SprongLes() {}

  static void tick(ServerPlayer p, long nu) {
    UUID id = p.getUUID();
    Set<String> gezien = Spelers.data(p).gezien;
    // Once GEDAAN is set, the lesson never runs again for this player.
    if (gezien.contains(GEDAAN)) return;
    Long les = LES.get(id);
    if (les != null) {
      // Past DUUR the lesson ends as done even without the double jump.
      if (nu - les > DUUR) { LES.remove(id); gezien.add(GEDAAN); return; }
      // The hint is resent every tick while the lesson runs.
      p.sendOverlayMessage(Component.translatable("vadsrijk.kern.sprongles.probeer",
          Component.keybind("key.guhs.vr_sprong")).withStyle(ChatFormatting.LIGHT_PURPLE));
      return;
    }
    // Leaving the continent or being in a scene resets the waiting time. UITLEG without a running
    // lesson, e.g. after a restart, counts as done.
    if (gezien.contains(UITLEG) || !Continent.op(p) || RijkScenes.bezig(p)) {
      OP_CONTINENT.remove(id);
      // Uitleg al gehad maar geen les meer lopend: dan telt hij als gedaan.
      if (gezien.contains(UITLEG)) gezien.add(GEDAAN);
      return;
    }
    // Records the first tick on the continent. WACHT = 60 then means 3 seconds before the lesson
    // can start.
    long sinds = OP_CONTINENT.computeIfAbsent(id, k -> nu);
    // Waits until the player is on the ground.
    if (nu - sinds >= WACHT && p.onGround()) start(p, nu);
  }

  public static void start(ServerPlayer p, long nu) {
    // UITLEG is set first, so tick never starts the lesson twice.
    Spelers.data(p).gezien.add(UITLEG);
    OP_CONTINENT.remove(p.getUUID());
    LES.put(p.getUUID(), nu);
    RijkScenes.titel(p,
        Component.translatable("vadsrijk.kern.sprongles.titel").withStyle(ChatFormatting.GOLD,
            ChatFormatting.BOLD),
        Component.translatable("vadsrijk.kern.sprongles.onder"), 80, 0x8FD4FF);
    p.sendSystemMessage(Component.translatable("vadsrijk.kern.sprongles.1",
        Component.keybind("key.guhs.vr_sprong")).withStyle(ChatFormatting.LIGHT_PURPLE));
    p.sendSystemMessage(Component.translatable("vadsrijk.kern.sprongles.2")
        .withStyle(ChatFormatting.GRAY));
    p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
        SoundSource.PLAYERS, 1f, 1.3f);
  }

  /** Twee sprongen binnen {@link #SAMEN} ticks tijdens de les maken de les af. */
  static void gesprongen(ServerPlayer p, long nu) {
    UUID id = p.getUUID();
    // Every jump is recorded, even outside the lesson, so a jump just before the start can pair
    // with one during it. Jumps at ticks 100 and 150 (50 ≤ SAMEN) finish it.
    Long vorige = VORIGE.put(id, nu);
    if (LES.containsKey(id) && vorige != null && nu - vorige <= SAMEN) {
      LES.remove(id);
      Spelers.data(p).gezien.add(GEDAAN);
      p.sendOverlayMessage(Component.translatable("vadsrijk.kern.sprongles.top")
          .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
      p.sendSystemMessage(Component.translatable("vadsrijk.kern.sprongles.top")
          .withStyle(ChatFormatting.GOLD));
      p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP,
          SoundSource.PLAYERS, 0.8f, 1.4f);
    }
  }

  /** Of de speler nu in de les zit. */
  public static boolean bezig(ServerPlayer p) {
    return LES.containsKey(p.getUUID());
  }

  static void vergeet(UUID id) {
    OP_CONTINENT.remove(id);
    LES.remove(id);
    VORIGE.remove(id);
  }
}
