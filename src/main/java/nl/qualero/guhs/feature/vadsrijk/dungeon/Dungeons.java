package nl.qualero.guhs.feature.vadsrijk.dungeon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.neoforged.bus.api.IEventBus;

/**
 * Het dungeon-register. Dungeon-bronnen melden zich aan via {@link #bron}.
 * De rest van het systeem leest via {@link #van(String)} / {@link #alle()}.
 */
public final class Dungeons {

    /** Leveranciers van dungeons, aangemeld via {@link #bron}. */
    private static final List<Supplier<List<? extends Dungeon>>> BRONNEN = new ArrayList<>();

    /** Test-dungeons. Alleen in geheugen: valt weg bij herstart. */
    public static final Map<String, Dungeon> TEST = new ConcurrentHashMap<>();

    private Dungeons() {
    }

    public static void register(IEventBus modBus) {
        // Sets up the door, row and board parts in this order.
        DungeonDeur.register(modBus);
        DungeonRij.register();
        DungeonBord.register();
    }

    /** Meldt een dungeon-leverancier aan. */
    public static void bron(Supplier<List<? extends Dungeon>> b) {
        BRONNEN.add(b);
    }

    /** Alle bekende dungeons (van alle bronnen). */
    public static List<Dungeon> alle() {
        List<Dungeon> l = new ArrayList<>();
        // Builds a fresh list on every call by asking every source again. Test dungeons are not
        // included.
        for (Supplier<List<? extends Dungeon>> b : BRONNEN) l.addAll(b.get());
        return l;
    }

    /** Zoekt op id — de test-dungeons eerst, dan de dungeon-bronnen. */
    @Nullable
    public static Dungeon van(String id) {
        // A test dungeon shadows a source dungeon with the same id.
        Dungeon t = TEST.get(id);
        if (t != null) return t;
        // The first match in registration order wins. Returns null when no source knows the id.
        for (Dungeon d : alle()) if (d.id().equals(id)) return d;
        return null;
    }
}
