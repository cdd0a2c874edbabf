package nl.qualero.guhs.feature.guhwinter.kern;

import com.mojang.logging.LogUtils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Houdt bij welke momenten wanneer afgaan en vuurt ze af als hun tijd verstreken is.
 */
public final class Momenten {

  private static final Logger LOGGER = LogUtils.getLogger();

  /**
   * Een moment: unieke id, tijd in epoch-millis, de actie, en de volgorde van toevoegen
   * om gelijke tijden te ordenen.
   */
  public record Luisteraar(String id, long tijd, Consumer<MinecraftServer> actie, int volgorde) {}

  /**
   * Readers copy without locking; writers also lock the list so the duplicate check and the add
   * happen as one step.
   */
  private final List<Luisteraar> lijst = new CopyOnWriteArrayList<>();

  /** Voegt een moment toe; de id moet gevuld en uniek zijn. */
  public void voegToe(String id, ZonedDateTime wanneer, Consumer<MinecraftServer> actie) {
    if (id == null || id.isBlank()) {
      throw new IllegalArgumentException("Guhwinter moment without id");
    }
    synchronized (lijst) {
      if (lijst.stream().anyMatch(l -> l.id().equals(id))) {
        throw new IllegalArgumentException("Guhwinter moment id used twice: " + id);
      }
      // volgorde is the list size at adding, so momenten at the same time run in the order they
      // were added.
      lijst.add(new Luisteraar(id, wanneer.toInstant().toEpochMilli(), actie, lijst.size()));
    }
  }

  /** Alle momenten, op tijd en daarna op volgorde van toevoegen. */
  public List<Luisteraar> alle() {
    List<Luisteraar> l = new ArrayList<>(lijst);
    l.sort(Comparator.comparingLong(Luisteraar::tijd).thenComparingInt(Luisteraar::volgorde));
    return l;
  }

  /**
   * Vuurt elk verlopen moment af dat nog niet in {@code gevuurd} staat. Per moment wordt eerst
   * opgeslagen en dan de actie uitgevoerd. Geeft de id's van de afgevuurde momenten terug.
   */
  public List<String> vuur(MinecraftServer server, long nu, Set<String> gevuurd, Runnable opgeslagen) {
    List<String> uit = new ArrayList<>();
    // Sorting by time is what makes the early break below correct.
    for (Luisteraar l : alle()) {
      if (l.tijd() > nu) {
        // gesorteerd op tijd, dus de rest ligt ook nog in de toekomst
        break;
      }
      // add returns false for an id already fired, so each id fires at most once per set.
      if (gevuurd.add(l.id())) {
        uit.add(l.id());
        // Saved before the action runs, so a failing or crashing action still counts as fired and
        // does not run again.
        opgeslagen.run();
        try {
          l.actie().accept(server);
        } catch (RuntimeException e) {
          LOGGER.error("Guhwinter: moment {} failed", l.id(), e);
        }
      }
    }
    return uit;
  }
}
