package nl.qualero.guhs.feature.vadsrijk.opslag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/**
 * Een container met vakken, met een optionele stapelfactor die de maximale stapelgrootte
 * vermenigvuldigt.
 */
public final class Vak extends SimpleContainer {

  private final int stapelFactor;

  public Vak(int grootte) {
    this(grootte, 1);
  }

  /**
   * @param stapelFactor vermenigvuldiger voor de maximale stapelgrootte; minstens 1
   */
  public Vak(int grootte, int stapelFactor) {
    super(grootte);
    // A factor of 0 or below is raised to 1, so stack sizes can never shrink or become zero.
    this.stapelFactor = Math.max(1, stapelFactor);
  }

  /**
   * De maximale stapel voor een item bij deze factor. Onstapelbare items houden hun eigen
   * maximum.
   */
  public static int plafond(ItemStack s, int factor) {
    int m = s.getMaxStackSize();
    // Example: an item with a maximum of 64 and factor 4 gets 256. An item with a maximum of 1
    // stays at 1 whatever the factor.
    return factor > 1 && m > 1 ? m * factor : m;
  }

  /** De stapelfactor van dit vak — zie {@link #plafond}. */
  public int stapelFactor() {
    return stapelFactor;
  }

  /** Het plafond van het vak: de standaard maximale stapel maal de factor. */
  @Override
  public int getMaxStackSize() {
    return super.getMaxStackSize() * stapelFactor;
  }

  @Override
  public int getMaxStackSize(ItemStack stack) {
    return plafond(stack, stapelFactor);
  }

  /** Hoeveel vakken niet leeg zijn. */
  public int gevuld() {
    int n = 0;
    for (int i = 0; i < getContainerSize(); i++) {
      if (!getItem(i).isEmpty()) {
        n++;
      }
    }
    return n;
  }

  /**
   * Voegt gelijke stapels samen tot het plafond van het vak en sorteert ze op item-id, naam en
   * aantal (grootste eerst).
   */
  public void sorteer() {
    // Elke stapel vult eerst bestaande gelijke stapels aan; een rest wordt een nieuwe stapel.
    List<ItemStack> alle = new ArrayList<>();
    for (int i = 0; i < getContainerSize(); i++) {
      // Every slot is emptied here. Merging never adds stacks, so the write-back below fits and
      // leaves the slots after the list empty.
      ItemStack s = removeItemNoUpdate(i);
      if (s.isEmpty()) {
        continue;
      }
      for (ItemStack a : alle) {
        // Only merge into a stack that is still below this vak's cap for that item. Otherwise the
        // stack would overflow.
        if (ItemStack.isSameItemSameComponents(a, s) && a.getCount() < getMaxStackSize(a)) {
          int k = Math.min(s.getCount(), getMaxStackSize(a) - a.getCount());
          a.grow(k);
          s.shrink(k);
          if (s.isEmpty()) {
            break;
          }
        }
      }
      if (!s.isEmpty()) {
        alle.add(s);
      }
    }
    alle.sort(
        Comparator.comparing((ItemStack s) -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString())
            .thenComparing(s -> s.getHoverName().getString())
            .thenComparing(s -> -s.getCount()));
    for (int i = 0; i < alle.size(); i++) {
      setItem(i, alle.get(i));
    }
    // One change notification for the whole sort, not one per slot.
    setChanged();
  }
}
