/*
 * Sends real items from the chest next to a habitat sign to another player's stork box after a
 * fixed delay. stuur checks, in this order, that no trip is underway, that the destination owner
 * has a registered box, that the adjacent chest holds items and that a grown animal is not weg. It
 * then moves up to nine stacks into the sign's pakket, sends the animal off and sets aankomst.
 * aangekomen puts what fits into the box, returns the rest to the chest or drops it, and messages
 * both players. Bussen is saved world data that maps each owner's UUID to a box position and a
 * name.
 */
package nl.qualero.guhs.feature.safari.verblijf;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Ooievaar met pakket.
 *
 * <p>Het pakket zijn <em>echte</em> items, uit de kist naast het verblijfsbord gehaald en na
 * de reistijd in de ooievaarsbus van de bestemming gelegd.
 */
public final class Ooievaar {

    /** 10 seconden vliegen, ook naar een verre bus. */
    public static final int REISTIJD = 200;

    /**
     * Reasons stuur can refuse; a null result from stuur means the trip started.
     */
    public enum Fout { GEEN_STORK, GEEN_KIST, GEEN_BUS, ONDERWEG }

    /** Stuurt de ooievaar. Begint de reis, of vertelt waarom niet. */
    @Nullable
    public static Fout stuur(ServerLevel level, VerblijfsbordBlockEntity be) {
        // A negative aankomst means idle; a non-negative value is the game time of arrival.
        if (be.aankomst >= 0) return Fout.ONDERWEG;
        // The box is looked up by the destination owner's UUID. A broken box also fails here,
        // because weg removes its entry.
        if (be.bestemming == null || Bussen.get(level.getServer()).bus(be.bestemming) == null) return Fout.GEEN_BUS;

        // De kist is de bron — was er niks in, dan wordt er niks verstuurd.
        var kist = be.kistErnaast(level);
        // An empty chest is refused here, so a trip that starts always carries at least one stack.
        if (kist == null || kist.isEmpty()) return Fout.GEEN_KIST;

        ThuisDier stork = null;
        for (ThuisDier d : be.dieren(level)) {
            // The first grown animal that is not weg carries the package; babies are never sent.
            if (!d.isBaby() && !d.weg()) { stork = d; break; }
        }
        if (stork == null) return Fout.GEEN_STORK;

        be.pakket.clear();
        // Takes at most nine non-empty slots, in slot order, matching the box's nine slots. In a
        // chest with twelve filled slots, the last three stay behind.
        for (int i = 0; i < kist.getContainerSize() && be.pakket.size() < 9; i++) {
            ItemStack s = kist.getItem(i);
            if (!s.isEmpty()) {
                // The stack is copied and its slot emptied, so while travelling the items exist
                // only in pakket.
                be.pakket.add(s.copy());
                kist.setItem(i, ItemStack.EMPTY);
            }
        }
        kist.setChanged();

        stork.vliegWeg(220);
        // Example: sent at game time 1000, the package lands at 1200.
        be.aankomst = level.getGameTime() + REISTIJD;
        be.setChanged();
        return null;
    }

    /** Bij aankomst: het pakket de bus in; wat niet past of niet bezorgd kan worden gaat terug. */
    static void aangekomen(ServerLevel level, VerblijfsbordBlockEntity be) {
        // Reset first, so the trip counts as finished whatever happens below.
        be.aankomst = -1;

        MinecraftServer server = level.getServer();
        // Box, level and name are looked up again on arrival, so a box broken or moved during the
        // flight is handled by where it stands now.
        GlobalPos bus = be.bestemming == null ? null : Bussen.get(server).bus(be.bestemming);
        ServerLevel doel = bus == null ? null : server.getLevel(bus.dimension());
        String vriend = be.bestemming == null ? "?" : Bussen.get(server).naam(be.bestemming);

        if (doel != null) {
            // Loads the target chunk so the box block entity can be found even when no player is
            // nearby.
            doel.getChunk(bus.pos());
            if (doel.getBlockEntity(bus.pos()) instanceof OoievaarsbusBlockEntity b) {
                for (int i = 0; i < be.pakket.size(); i++) {
                    // addItem returns what did not fit. Storing that back in pakket leaves an
                    // empty stack for each stack that was fully delivered.
                    ItemStack rest = b.inhoud().addItem(be.pakket.get(i));
                    be.pakket.set(i, rest);
                }
                b.setChanged();

                // The recipient is messaged whenever the box was found, even if nothing fit.
                var ontvanger = server.getPlayerList().getPlayer(be.bestemming);
                if (ontvanger != null) {
                    ontvanger.sendSystemMessage(Component.translatable(
                            "gui.guhs.verblijf.bezorgen.ontvangen", be.eigenaarNaam()));
                }
            }
        }

        // Past niet → terug de kist in, en past dáár niet → op de grond laten vallen.
        boolean terug = false;
        // Leftovers go only into empty slots and are not merged into existing stacks. Each
        // leftover stack needs one free slot, or it is dropped.
        var kist = be.kistErnaast(level);
        for (ItemStack s : be.pakket) {
            if (s.isEmpty()) continue; // al bezorgd
            // Any leftover stack switches the sender's message to the vol text.
            terug = true;
            ItemStack rest = s;
            if (kist instanceof Container c) {
                for (int i = 0; i < c.getContainerSize() && !rest.isEmpty(); i++) {
                    if (c.getItem(i).isEmpty()) {
                        c.setItem(i, rest);
                        rest = ItemStack.EMPTY;
                    }
                }
            }
            if (!rest.isEmpty()) {
                BlockPos p = be.getBlockPos();
                // Dropped at the centre of the block above the sign.
                Containers.dropItemStack(level, p.getX() + 0.5, p.getY() + 1, p.getZ() + 0.5, rest);
            }
        }
        // pakket is emptied so the next stuur starts clean.
        be.pakket.clear();
        be.setChanged();

        // The sender is the sign's owner and is messaged only while online.
        var afzender = be.eigenaar() == null ? null : server.getPlayerList().getPlayer(be.eigenaar());
        if (afzender != null) {
            afzender.sendSystemMessage(Component.translatable(terug
                    ? "gui.guhs.verblijf.bezorgen.vol" : "gui.guhs.verblijf.bezorgen.klaar", vriend));
        }
    }

    // --- de bussen: per eigenaar de plek van zijn ooievaarsbus ---------------------------

    public static final class Bussen extends SavedData {

        /**
         * Saved under safari_ooievaarsbussen through GuhSavedData.tagType, with load and save as
         * the tag converters.
         */
        public static final SavedDataType<Bussen> TYPE = GuhSavedData.tagType(
                "safari_ooievaarsbussen", Bussen::new, Bussen::load, Bussen::save);

        private final Map<UUID, GlobalPos> bussen = new HashMap<>();
        /**
         * Names stay after weg removes a box; anderen skips them by requiring a box entry.
         */
        private final Map<UUID, String> namen = new HashMap<>();

        public static Bussen get(MinecraftServer server) {
            // Kept in the overworld's data storage, so every dimension shares one map.
            return server.overworld().getDataStorage().computeIfAbsent(TYPE);
        }

        @Nullable
        public GlobalPos bus(UUID eigenaar) {
            return bussen.get(eigenaar);
        }

        public String naam(UUID eigenaar) {
            return namen.getOrDefault(eigenaar, "?");
        }

        /** Wie er een bus heeft, behalve {@code behalve}, op naam gesorteerd. */
        public Map<UUID, String> anderen(@Nullable UUID behalve) {
            // The LinkedHashMap keeps the sorted order for callers. Example: names b, A and c come
            // out as A, b, c because the sort ignores case.
            Map<UUID, String> uit = new LinkedHashMap<>();
            // A null behalve excludes no one, since no key equals null.
            namen.entrySet().stream()
                    .filter(e -> !e.getKey().equals(behalve) && bussen.containsKey(e.getKey()))
                    .sorted(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER))
                    .forEach(e -> uit.put(e.getKey(), e.getValue()));
            return uit;
        }

        public void zet(UUID eigenaar, String naam, ResourceKey<Level> dim, BlockPos pos) {
            // One box per owner: placing a new box replaces the stored position.
            bussen.put(eigenaar, GlobalPos.of(dim, pos.immutable()));
            namen.put(eigenaar, naam);
            setDirty();
        }

        public void weg(UUID eigenaar, ResourceKey<Level> dim, BlockPos pos) {
            GlobalPos g = bussen.get(eigenaar);
            // Removes only when the stored position matches, so breaking an old, replaced box
            // leaves the current one registered.
            if (g != null && g.dimension().equals(dim) && g.pos().equals(pos)) {
                bussen.remove(eigenaar);
                setDirty();
            }
        }

        /**
         * Writes one child tag per owner UUID; names without a box are not saved.
         */
        private CompoundTag save() {
            CompoundTag t = new CompoundTag();
            bussen.forEach((id, g) -> {
                CompoundTag b = new CompoundTag();
                b.putString("Dim", g.dimension().identifier().toString());
                b.putLong("Pos", g.pos().asLong());
                b.putString("Naam", namen.getOrDefault(id, ""));
                t.put(id.toString(), b);
            });
            return t;
        }

        private static Bussen load(CompoundTag t) {
            Bussen b = new Bussen();
            for (String k : t.keySet()) {
                // A key that is not a UUID throws IllegalArgumentException, and that entry is
                // skipped.
                try {
                    UUID id = UUID.fromString(k);
                    CompoundTag c = t.getCompoundOrEmpty(k);
                    ResourceKey<Level> dim = ResourceKey.create(
                            Registries.DIMENSION,
                            Identifier.parse(c.getStringOr("Dim", "minecraft:overworld")));
                    b.bussen.put(id, GlobalPos.of(dim, BlockPos.of(c.getLongOr("Pos", 0L))));
                    b.namen.put(id, c.getStringOr("Naam", "?"));
                } catch (IllegalArgumentException ignored) {
                    // ongeldige sleutel: overslaan
                }
            }
            return b;
        }
    }

    private Ooievaar() {
    }
}
