package nl.qualero.guhs.feature.raket;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.Guhs;

/**
 * De bouwstappen voor de raket, met per stap de benodigde items.
 */
public final class RaketStappen {

  /** Aantal bemanningsleden. */
  public static final int BEMANNING = 3;

  /** Bereik rond de raket voor de bemanning. */
  public static final double BEMANNING_BEREIK = 12.0;

  /**
   * Een ingrediënt voor een stap. {@code item} is een factory zodat het item pas wordt opgezocht
   * wanneer het nodig is, niet al bij het laden van deze klasse.
   */
  public record Eis(Supplier<Item> item, int aantal) {}

  /** Eén bouwstap van de raket. Een lege {@code eisen} betekent: de bemanningsstap. */
  public record Stap(String key, List<Eis> eisen) {
    /**
     * Any step with an empty requirement list counts as the crew step, not only the one keyed
     * bemanning.
     */
    public boolean bemanning() {
      return eisen.isEmpty();
    }
  }

  private static Eis eis(final Supplier<Item> item, final int aantal) {
    return new Eis(item, aantal);
  }

  /**
   * Each get() looks the id up in the item registry again and caches nothing, so it should only be
   * called once the mod's items are registered.
   */
  private static Supplier<Item> guhs(final String id) {
    return () -> BuiltInRegistries.ITEM.getValue(Guhs.id(id));
  }

  /**
   * List.of makes both the step list and each requirement list immutable.
   */
  public static final List<Stap> STAPPEN = List.of(
      new Stap("romp", List.of(
          eis(guhs("knuffelsteen"), 64),
          eis(() -> Items.IRON_INGOT, 24),
          eis(() -> Items.GLASS, 16))),
      new Stap("motor", List.of(
          eis(guhs("knabbelbatterij"), 2),
          eis(guhs("guh_oven"), 1),
          eis(() -> Items.IRON_BLOCK, 4),
          eis(() -> Items.REDSTONE, 16))),
      new Stap("brandstof", List.of(
          eis(guhs("block_of_kaasknabbels"), 24),
          eis(guhs("kaas_saus_bucket"), 4))),
      new Stap("bemanning", List.of()));

  private RaketStappen() {}
}
