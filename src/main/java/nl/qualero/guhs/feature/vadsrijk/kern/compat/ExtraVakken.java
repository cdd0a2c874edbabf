/*
 * Collects item slots from the Curios and Accessories mods through reflection and offers them as
 * Vak get/set handles grouped per Bron. init checks which of the two mods are loaded, builds a
 * Bron for each whose API class and entry method resolve, and adds it to ALLE, or records the mod
 * id in NIET_GELUKT and logs a warning. ALLE stays empty until init has run, and van searches it
 * by id. Each Bron resolves the player's slots anew on every vakken call and returns an empty list
 * when the player has no handler or any reflective step fails, so a caller gets either every slot
 * of a source or none.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Vakken van andere mods (Curios, Accessories) die meeruilen in de inventaris-swap van Vadsrijk. De
 * aanroepen lopen via reflectie. Een API die niet is zoals verwacht laat zijn vakken gewoon staan en
 * zegt dat in de log, in plaats van te crashen.
 */
public final class ExtraVakken {
    /**
     * Package-wide logger for setup results and failed reads.
     */
    static final Logger LOGGER = LogUtils.getLogger();

    /** Een bron van extra vakken: welke vakken er zijn, en hoe ze lezen en schrijven. */
    public interface Bron {
        /** De mod-id van de bron. */
        String id();

        /** De vakken; leeg als ze bij deze speler niet te vinden zijn. */
        List<Vak> vakken(ServerPlayer speler);
    }

    /** Eén extra vak. */
    public interface Vak {
        ItemStack get();
        void set(ItemStack s);
    }

    /**
     * Filled only by init; a CopyOnWriteArrayList lets van iterate over a snapshot while adds
     * happen.
     */
    public static final List<Bron> ALLE = new CopyOnWriteArrayList<>();

    /** De geladen mods die deze kern kent, maar waarvan de API niet klopte: die vakken ruilen niet mee. */
    public static final List<String> NIET_GELUKT = new CopyOnWriteArrayList<>();

    private ExtraVakken() {
    }

    /** De bron met deze id, of {@code null} als die er niet is. */
    @Nullable
    public static Bron van(String id) {
        // Linear search; the first source with a matching id wins.
        for (Bron b : ALLE) {
            if (b.id().equals(id)) {
                return b;
            }
        }
        return null;
    }

    /** Zoekt de bronnen van de geladen mods op. */
    public static void init() {
        // The mod is checked before Class.forName, so its API classes are only looked up when it
        // is present.
        if (ModList.get().isLoaded("curios")) {
            Bron b = curios();
            if (b != null) {
                ALLE.add(b);
                LOGGER.info("Vadsrijk: Curios slots are part of the inventory swap");
            } else {
                NIET_GELUKT.add("curios");
                LOGGER.warn("Vadsrijk: Curios is present but its API was not as expected: its slots are NOT swapped");
            }
        }
        if (ModList.get().isLoaded("accessories")) {
            Bron b = accessories();
            if (b != null) {
                ALLE.add(b);
                LOGGER.info("Vadsrijk: Accessories slots are part of the inventory swap");
            } else {
                NIET_GELUKT.add("accessories");
                LOGGER.warn("Vadsrijk: Accessories is present but its API was not as expected: its slots are NOT swapped");
            }
        }
    }

    @Nullable
    private static Bron curios() {
        try {
            // Class and entry method are resolved once here; if either is missing, the catch
            // returns null and init records the mod as failed.
            Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method inv = api.getMethod("getCuriosInventory", LivingEntity.class);
            return new Bron() {
                @Override
                public String id() {
                    return "curios";
                }

                @Override
                public List<Vak> vakken(ServerPlayer p) {
                    List<Vak> uit = new ArrayList<>();
                    try {
                        // A static call, hence the null receiver; the result is unwrapped when it
                        // is an Optional, and an empty one means the player has no slots.
                        Object o = inv.invoke(null, p);
                        Object handler = o instanceof Optional<?> opt ? opt.orElse(null) : o;
                        if (handler == null) {
                            return uit;
                        }
                        Object items = handler.getClass().getMethod("getEquippedCurios").invoke(handler);
                        // The methods come from the runtime class of the equipped-items object,
                        // which is why setAccessible follows.
                        Method slots = items.getClass().getMethod("getSlots");
                        Method get = items.getClass().getMethod("getStackInSlot", int.class);
                        Method set = items.getClass().getMethod("setStackInSlot", int.class, ItemStack.class);
                        // de methoden worden via de implementatieklasse gevonden, die niet publiek hoeft te zijn
                        slots.setAccessible(true);
                        get.setAccessible(true);
                        set.setAccessible(true);
                        // The slot count is read once per call; each handle captures its index and
                        // this items object, so new handles are built on every vakken call.
                        int n = (int) slots.invoke(items);
                        for (int i = 0; i < n; i++) {
                            final int slot = i;
                            uit.add(new Vak() {
                                @Override
                                public ItemStack get() {
                                    try {
                                        // A failed reflective read looks like an empty slot, while
                                        // a failed write in set is raised as
                                        // IllegalStateException.
                                        return (ItemStack) get.invoke(items, slot);
                                    } catch (ReflectiveOperationException ex) {
                                        return ItemStack.EMPTY;
                                    }
                                }

                                @Override
                                public void set(ItemStack s) {
                                    try {
                                        set.invoke(items, slot, s);
                                    } catch (ReflectiveOperationException ex) {
                                        throw new IllegalStateException(ex);
                                    }
                                }
                            });
                        }
                    } catch (ReflectiveOperationException | RuntimeException ex) {
                        // Any error drops the handles already built, so a half-read source yields
                        // no slots at all.
                        LOGGER.warn("Vadsrijk: reading the Curios slots failed", ex);
                        uit.clear();
                    }
                    return uit;
                }
            };
        } catch (ReflectiveOperationException | LinkageError ex) {
            return null;
        }
    }

    @Nullable
    private static Bron accessories() {
        try {
            Class<?> cap = Class.forName("io.wispforest.accessories.api.AccessoriesCapability");
            // The capability is fetched through a static get on the LivingEntity, resolved once
            // when the source is built.
            Method get = cap.getMethod("get", LivingEntity.class);
            return new Bron() {
                @Override
                public String id() {
                    return "accessories";
                }

                @Override
                public List<Vak> vakken(ServerPlayer p) {
                    List<Vak> uit = new ArrayList<>();
                    try {
                        Object c = get.invoke(null, p);
                        // The capability may come wrapped in an Optional; an empty one means no
                        // slots.
                        if (c instanceof Optional<?> opt) {
                            c = opt.orElse(null);
                        }
                        if (c == null) {
                            return uit;
                        }
                        Object map = c.getClass().getMethod("getContainers").invoke(c);
                        // A result that is not a Map gives no slots instead of an error.
                        if (!(map instanceof Map<?, ?> m)) {
                            return uit;
                        }
                        // sorteer op sleutel, zodat de vakken steeds in dezelfde volgorde komen
                        List<Object> sleutels = new ArrayList<>(m.keySet());
                        // Keys are compared by their string form, so keys "ring" and "necklace"
                        // give necklace slots first; List.sort is stable, so keys with the same
                        // string keep the map's order.
                        sleutels.sort((a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
                        for (Object k : sleutels) {
                            Object container = m.get(k);
                            // Per key, all main accessory slots come before the cosmetic ones; a
                            // result that is not a Container is skipped, while a missing method
                            // throws and clears the whole list.
                            for (String naam : new String[]{"getAccessories", "getCosmeticAccessories"}) {
                                Object inh = container.getClass().getMethod(naam).invoke(container);
                                if (inh instanceof Container con) {
                                    for (int i = 0; i < con.getContainerSize(); i++) {
                                        final int slot = i;
                                        uit.add(new Vak() {
                                            @Override
                                            public ItemStack get() {
                                                // These handles call the Container directly, so no
                                                // reflective error can occur here.
                                                return con.getItem(slot);
                                            }

                                            @Override
                                            public void set(ItemStack s) {
                                                con.setItem(slot, s);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } catch (ReflectiveOperationException | RuntimeException ex) {
                        // As with Curios, a failure part-way leaves an empty list rather than a
                        // partial one.
                        LOGGER.warn("Vadsrijk: reading the Accessories slots failed", ex);
                        uit.clear();
                    }
                    return uit;
                }
            };
        } catch (ReflectiveOperationException | LinkageError ex) {
            // A missing class or method makes the source unusable, and init records it in
            // NIET_GELUKT.
            return null;
        }
    }
}
