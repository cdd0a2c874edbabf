package nl.qualero.guhs.feature.einde2.geestspel;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Het chakra-pad bij de guru: zeven chakra's, van wortel tot kroon, die je
 * één voor één opent door {@value #MEDITEER} ticks stil te zitten. Wie alle
 * zeven open heeft, krijgt een gloed die je aan en uit kunt zetten.
 */
public final class Chakras {

  private Chakras() {}

  /** Ticks stil zitten bij één chakra, vijf seconden. */
  public static final int MEDITEER = 100;

  /**
   * Dialogue key for the end-of-sit conversation; its option 1 opens the chakra.
   */
  private static final String SLEUTEL = "einde2_geest_spel_chakra";
  private static final String GURU = "einde2_geest_spel_guru";
  /** Opgeslagen keuze of de gloed aan staat. */
  static final String GLOED = "guhs_einde2_geest_spel_gloed";

  private static Verhaallijn lijn() {
    return GeestLijnen.chakra();

  }

  /** Kleur per chakra, wortel → kroon, voor de deeltjes. */
  static final int[] KLEUR = {
      0xC0392B, 0xE67E22, 0xF1C40F, 0x2ECC71, 0x3498DB, 0x5B4BDB, 0xB980F0
  };

  /** Wie er zit: welke chakra, sinds welke tick en op welke plek. */
  private record Zit(int n, long sinds, Vec3 plek) {}

  /**
   * Sits in progress live only in memory, keyed by player UUID. A new click replaces the player's
   * earlier entry.
   */
  private static final Map<UUID, Zit> ZIT = new ConcurrentHashMap<>();

  static void register() {
    NpcRollen.zet(GuhNpcEntity.Kind.GURU_PATHIK_GUH, "geestenwereld/guru_pathik", new Guru());
    Praat.luister(SLEUTEL, (p, npc, optie) -> {
      // Option 1 is the "los" choice, offered only when a sit finishes in tick.
      if (optie == 1) {
        losgelaten(p);
      }
    });
    Praat.luister(GURU, (p, npc, optie) -> {
    });
  }

  // ─── de guru ──────────────────────────────────────────────────────────────

  private static final class Guru implements NpcRole {
    @Override
    public void talk(GuhNpcEntity npc, ServerPlayer p) {
      lijn().begin(p);
      int stap = lijn().stap(p);
      String k = "gui.guhs.einde2_geest_spel.chakra.guru";
      if (lijn().klaar(p)) {
        GeestSpel.praat(p, GURU, List.of(GeestSpel.regel(npc, "", k + ".klaar")),
            new Praat.Optie(2, "gui.guhs.einde2_geest_spel.optie.dank"));
      } else if (stap == 0) {
        // De eerste keer legt ze het uit.
        GeestSpel.praat(p, GURU,
            List.of(
                GeestSpel.regel(npc, "", k + ".1"),
                GeestSpel.regel(npc, "", k + ".2"),
                GeestSpel.regel(npc, "", k + ".3")),
            new Praat.Optie(2, "gui.guhs.einde2_geest_spel.optie.goed"));
      } else {
        GeestSpel.praat(p, GURU,
            List.of(GeestSpel.regel(
                npc, "", k + ".verder", stap, 7)),
            new Praat.Optie(2, "gui.guhs.einde2_geest_spel.optie.goed"));
      }
    }
  }

  // ─── de zeven chakra's ────────────────────────────────────────────────────

  /**
   * Klik op een chakra-prop ({@code chakra_1} t/m {@code chakra_7}). Alleen
   * de volgende nog dichte chakra start het zitten; na afloop zet een klik de
   * gloed aan of uit.
   */
  static boolean klik(ServerPlayer p, String prop) {
    // False leaves props that are not chakras to other click handlers.
    if (!prop.startsWith("chakra_")) {
      return false;
    }
    final int n;
    try {
      n = Integer.parseInt(prop.substring("chakra_".length()));
    } catch (NumberFormatException e) {
      return false;
    }
    // Only 1 to 7 are accepted. Because parseInt is used, "chakra_01" and "chakra_+1" also count
    // as chakra 1.
    if (n < 1 || n > 7) {
      return false;
    }

    if (lijn().klaar(p)) {
      // Klaar: een klik schakelt de gloed.
      boolean aan = !GuhQuests.saved(p).getBooleanOr(GLOED, true);
      GuhQuests.saved(p).putBoolean(GLOED, aan);
      GeestSpel.balk(p,
          aan ? "gui.guhs.einde2_geest_spel.chakra.gloed_aan"
              : "gui.guhs.einde2_geest_spel.chakra.gloed_uit");
      return true;
    }

    // stap is the number of open chakras, so chakra n is the next one exactly when n - 1 == stap.
    int stap = lijn().stap(p);
    if (n - 1 < stap) {
      GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.chakra.al_open", n);
      return true;
    }
    if (n - 1 > stap) {
      // Eerst de vorige chakra.
      GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.chakra.eerst", stap + 1);
      return true;
    }

    lijn().begin(p);
    ZIT.put(p.getUUID(), new Zit(n, p.level().getGameTime(), p.position()));
    GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.chakra.zit." + n);
    return true;
  }

  /** Per tik: de voortgang tonen en deeltjes om het lichaam. */
  static void tick(ServerPlayer p) {
    Zit z = ZIT.get(p.getUUID());
    if (z == null) {
      return;
    }
    // Beweeg je meer dan een halve blok, dan is het zitten voorbij.
    if (p.position().distanceToSqr(z.plek()) > 0.25) {
      ZIT.remove(p.getUUID());
      GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.chakra.bewogen");
      return;
    }

    long t = p.level().getGameTime() - z.sinds();
    // Example: after 40 ticks, 40 * 5 / 100 = 2 filled dots. From 100 ticks on it stays at 5.
    int bolletjes = (int) Math.min(5, t * 5 / MEDITEER);
    GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.chakra.adem",
        "●".repeat(bolletjes) + "○".repeat(5 - bolletjes));

    stof(p, z.n(), 3);

    // The sit is removed first so this dialogue appears only once. The zit_n flag only marks the
    // sit as done; the chakra opens on release.
    if (t >= MEDITEER) {
      ZIT.remove(p.getUUID());
      String k = "gui.guhs.einde2_geest_spel.chakra." + z.n();
      Entity guru =
          GeestPlek.bewoner(p.level(), "guru_pathik");
      GeestSpel.praat(p, SLEUTEL,
          List.of(GeestSpel.regel(guru, "entity.guhs.guh_npc.guru_pathik_guh", k + ".naam"),
              GeestSpel.regel(guru, "entity.guhs.guh_npc.guru_pathik_guh", k + ".les")),
          new Praat.Optie(1, "gui.guhs.einde2_geest_spel.chakra.los"));
      lijn().vlag(p, "zit_" + z.n(), true);
    }
  }

  /**
   * Na het loslaten in het gesprek opent de chakra waarbij je uitgezeten
   * hebt; na de zevende volgt de gloed.
   */
  static void losgelaten(ServerPlayer p) {
    int stap = lijn().stap(p);
    // Only the next chakra can open, and only once its sit flag is set. A stray option 1 or a
    // finished path changes nothing.
    if (stap >= 7 || !lijn().vlag(p, "zit_" + (stap + 1))) {
      return;
    }
    lijn().zet(p, stap + 1);
    stof(p, stap + 1, 40);
    // Pitch rises 0.1 per chakra, from 0.7 for the first to 1.3 for the seventh.
    GeestSpel.geluid(p, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0f, 0.7f + stap * 0.1f);

    if (lijn().klaar(p)) {
      // Finishing the path turns the glow on even if it was switched off before.
      GuhQuests.saved(p).putBoolean(GLOED, true);
      GuhAdvancements.grant(p, "einde2_geest_spel_chakra");
      GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.chakra.gloed");
      GeestSpel.geluid(p, "stinger.opgelost", 1.0f, 1.2f);
    } else {
      GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.chakra.open", stap + 1, 7);
    }
  }

  /** Stofdeeltjes in de kleur van de chakra, alleen voor deze speler. */
  private static void stof(ServerPlayer p, int n, int aantal) {
    // The index is clamped to 0..6, so any n picks a valid colour.
    p.level().sendParticles(p, new DustParticleOptions(KLEUR[Math.max(0, Math.min(6, n - 1))], 1.2f),
        false, false, p.getX(), p.getY() + 1.0, p.getZ(), aantal, 0.4, 0.6, 0.4, 0.01);
  }

  /**
   * Drops an unfinished sit without a message or progress.
   */
  static void stop(ServerPlayer p) {
    ZIT.remove(p.getUUID());
  }

  // ─── de gloed ─────────────────────────────────────────────────────────────

  /** Of de speler gloeit: pad klaar en gloed niet uitgezet. */
  public static boolean gloeit(ServerPlayer p) {
    return lijn().klaar(p) && GuhQuests.saved(p).getBooleanOr(GLOED, true);
  }

  /**
   * GLOW- en END_ROD-deeltjes rond een gloeiende speler, niet voor
   * toeschouwers of onzichtbare spelers.
   */
  static void gloedTick(ServerPlayer p) {
    if (!gloeit(p) || p.isSpectator() || p.isInvisible()) {
      return;
    }
    ServerLevel sl = p.level();
    sl.sendParticles(
        ParticleTypes.GLOW,
        p.getX(), p.getY() + 1.0, p.getZ(), 3, 0.35, 0.6, 0.35, 0.01);
    sl.sendParticles(
        ParticleTypes.END_ROD,
        p.getX(), p.getY() + 1.6, p.getZ(), 1, 0.25, 0.25, 0.25, 0.005);
  }
}
