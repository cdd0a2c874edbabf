/*
 * Switches a JourneyMap property off while the overview is open and then puts it back, using
 * reflection only. `uit` reads and remembers the current Boolean and writes false. `terug` writes
 * the remembered value back and forgets it. Any reflection failure sets a sticky flag, after which
 * every later `uit` does nothing, and so does every lookup.
 */
package nl.qualero.guhs.feature.erfenis.client;

import java.lang.reflect.Method;

import javax.annotation.Nullable;

/**
 * Zet de JourneyMap-optie {@code allowMiniMapBehindScreens} uit zolang het overzicht open is en
 * zet daarna de gevonden waarde terug.
 *
 * <p>Via reflectie, zodat JourneyMap geen compileer-afhankelijkheid is. Draait JourneyMap niet
 * mee, dan doet dit niets.
 */
public final class MinimapStil {
  /** De gevonden waarde, zodat terug() die herstelt. null = niet aangeraakt. */
  @Nullable private static Boolean oud;
  /** Na een fout niet opnieuw proberen. */
  private static boolean kapot;

  private MinimapStil() {}

  /** Zet de minimap achter schermen uit en onthoudt de oude waarde. Doet niets als dat al gebeurd is. */
  public static void uit() {
    // A second `uit` before `terug` keeps the first remembered value rather than recording the
    // already-disabled false.
    if (oud != null || kapot) return;
    Object veld = veld();
    if (veld == null) return;
    try {
      Object waarde = veld.getClass().getMethod("get").invoke(veld);
      // A non-Boolean value is left alone and `oud` stays null, so `terug` will do nothing.
      if (waarde instanceof Boolean b) {
        oud = b;
        zet(veld, false);
      }
    } catch (ReflectiveOperationException | RuntimeException e) {
      kapot = true;
    }
  }

  /** Zet de onthouden waarde terug. */
  public static void terug() {
    if (oud == null) return;
    Object veld = veld();
    if (veld != null) {
      try {
        zet(veld, oud);
      } catch (ReflectiveOperationException | RuntimeException e) {
        kapot = true;
      }
    }
    // Cleared even when the write failed or the field is gone, so a later `uit` can record a fresh
    // value.
    oud = null;
  }

  /** Roept de set-methode van het veld aan die een Boolean aanneemt. */
  private static void zet(Object veld, boolean aan) throws ReflectiveOperationException {
    // Takes the first public `set` with one parameter that a Boolean fits, such as `Boolean` or
    // `Object`. If none matches, it returns without writing anything.
    for (Method m : veld.getClass().getMethods()) {
      if (!m.getName().equals("set") || m.getParameterCount() != 1) continue;
      if (!m.getParameterTypes()[0].isAssignableFrom(Boolean.class)) continue;
      m.invoke(veld, aan);
      return;
    }
  }

  @Nullable
  private static Object veld() {
    if (kapot) return null;
    try {
      // The chain runs `getInstance`, then `getCoreProperties`, then the public field. A null at
      // either step returns null without setting the broken flag, so the next call tries again.
      Class<?> jm = Class.forName("journeymap.client.JourneymapClient");
      Object client = jm.getMethod("getInstance").invoke(null);
      Object core = client == null ? null : jm.getMethod("getCoreProperties").invoke(client);
      return core == null ? null : core.getClass().getField("allowMiniMapBehindScreens").get(core);
    } catch (ClassNotFoundException e) {
      kapot = true; // geen JourneyMap
      return null;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
      kapot = true; // andere JourneyMap-versie dan verwacht
      return null;
    }
  }
}
