/*
 * Keeps a saved list, per level, of the portal positions where a Reisguh was already given. van
 * fetches it from the level's data storage, creating it if absent. onthoud adds a position only
 * when no stored one is near, and vergeet drops nearby ones; both mark the data dirty so it gets
 * saved. portaalNaamBij separately checks whether a translated portal name holds an X and Z near a
 * portal. load and save keep the positions as packed longs under "Portalen".
 */
package nl.qualero.guhs.quest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Bij welke portalen de Reis-beloning — een Reisguh — al gegeven is.
 */
public final class ReisguhPortalen extends SavedData {
    /** Zo groot is het gebied rond een portaal waarbinnen er nog maar één Reisguh komt. */
    public static final int GEBIED = 8;

    private final List<BlockPos> portalen = new ArrayList<>();

    static final SavedDataType<ReisguhPortalen> TYPE = GuhSavedData.tagType("reisguh_portalen",
            ReisguhPortalen::new, ReisguhPortalen::load, ReisguhPortalen::save);

    public static ReisguhPortalen van(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean gehad(BlockPos portaal) {
        for (BlockPos p : portalen) {
            // A box test, each axis within GEBIED, so (0,0,0) and (8,-8,8) count as the same
            // portal.
            if (Math.abs(p.getX() - portaal.getX()) <= GEBIED &&
                    Math.abs(p.getY() - portaal.getY()) <= GEBIED &&
                    Math.abs(p.getZ() - portaal.getZ()) <= GEBIED) {
                return true;
            }
        }
        return false;
    }

    public void onthoud(BlockPos portaal) {
        if (!gehad(portaal)) {
            // Stores an immutable copy, so a mutable position passed in cannot shift the stored
            // entry later.
            portalen.add(portaal.immutable());
            setDirty();
        }
    }

    /** Vergeet de onthouden portalen dichtbij deze plek. */
    public void vergeet(BlockPos portaal) {
        // Removal goes by straight-line distance under 9 rather than gehad's box, so a box corner
        // such as (8,8,8), about 13.9 away, stays stored.
        if (portalen.removeIf(p -> p.closerThan(portaal, GEBIED + 1))) {
            setDirty();
        }
    }

    /**
     * Of de naam (een "quest.guhs.reis.portal_name"-vertaling met X en Z)
     * een plek binnen het gebied rond dit portaal noemt.
     */
    public static boolean portaalNaamBij(Component naam, BlockPos portaal) {
        if (naam.getContents() instanceof TranslatableContents t
                && t.getKey().equals("quest.guhs.reis.portal_name")
                && t.getArgs().length >= 2) {
            Integer x = getal(t.getArgs()[0]);
            Integer z = getal(t.getArgs()[1]);
            // The name carries no Y, so only X and Z are compared.
            return x != null && z != null
                    && Math.abs(x - portaal.getX()) <= GEBIED
                    && Math.abs(z - portaal.getZ()) <= GEBIED;
        }
        return false;
    }

    private static Integer getal(Object arg) {
        // Een getal, of tekst (ook in een Component) die een getal is.
        if (arg instanceof Number n) return n.intValue();
        // Anything else is read as text; text that does not parse gives null, and the name then
        // does not match.
        String s = arg instanceof Component c ? c.getString() : String.valueOf(arg);
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static ReisguhPortalen load(CompoundTag tag) {
        ReisguhPortalen data = new ReisguhPortalen();
        for (Tag t : tag.getListOrEmpty("Portalen")) {
            // Entries that are not long tags are skipped.
            if (t instanceof LongTag l) data.portalen.add(BlockPos.of(l.longValue()));
        }
        return data;
    }

    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (BlockPos p : portalen) list.add(LongTag.valueOf(p.asLong()));
        tag.put("Portalen", list);
        return tag;
    }
}
