package nl.qualero.guhs.feature.vadsrijk.opslag;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * De administratie van de VIP-grap: of een account de grap al heeft gezien, en of de grap bij de
 * volgende keer openen direct moet komen.
 */
public final class VipGrap {

  /** Spelers voor wie de grap bij de eerstvolgende open direct komt. */
  private static final Set<UUID> NU = ConcurrentHashMap.newKeySet();

  private VipGrap() {}

  /** Heeft dit account de grap al gezien? */
  public static boolean gezien(ServerPlayer p) {
    return Opslag.data(p).vipGrapGezien;
  }

  /** Zet alleen de vlag. */
  static void markeer(ServerPlayer p) {
    Opslag.data(p).vipGrapGezien = true;
  }

  /** Zet de vlag terug, zodat de grap opnieuw getoond wordt. */
  public static void reset(ServerPlayer p) {
    Opslag.data(p).vipGrapGezien = false;
  }

  /** Laat de grap bij de eerstvolgende open direct komen. */
  static void meteen(ServerPlayer p) {
    // This mark is kept only in memory and is never saved with the account data.
    NU.add(p.getUUID());
  }

  /** Geeft terug of de grap bij deze open direct moet komen, en wist die markering. */
  static boolean pakMeteen(ServerPlayer p) {
    // remove returns true only if the mark was there, so the mark works for exactly one open.
    return NU.remove(p.getUUID());
  }
}
