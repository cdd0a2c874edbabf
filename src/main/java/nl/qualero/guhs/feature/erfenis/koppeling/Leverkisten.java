/*
 * Delivers items to a player's leverkisten by mail. verstuur appends copies to the owner's queue
 * in KoppelingData and tries to deliver right away. The server tick retries every ELKE ticks for
 * every owner with a non-empty queue. bezorg walks the owner's registered chest positions, fills
 * each loaded chest through stop, drops positions that no longer hold a leverkist, and tells an
 * online owner how much arrived. Whatever does not fit stays queued for the next attempt.
 */
package nl.qualero.guhs.feature.erfenis.koppeling;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Post naar leverkisten: spul wacht in de rij van de eigenaar tot het in een
 * van diens geladen kisten past.
 */
public final class Leverkisten {

    private Leverkisten() {}

    /**
     * Zet spul in de post van de eigenaar en probeert het meteen te bezorgen.
     */
    public static void verstuur(MinecraftServer s, UUID eigenaar, List<ItemStack> spul) {
        KoppelingData d = KoppelingData.get(s);
        List<ItemStack> rij = d.post(eigenaar);
        // Empty stacks are skipped and the rest are copied, so the caller's stacks are not tied to
        // the queue.
        for (ItemStack st : spul) if (!st.isEmpty()) rij.add(st.copy());
        d.setDirty();
        bezorg(s, eigenaar);
    }

    /** Hoeveel er nog op de post ligt te wachten. */
    public static int wacht(MinecraftServer s, UUID eigenaar) {
        // Reads the map directly, so asking about an owner without a queue creates no entry. The
        // result is the total item count, not the number of stacks.
        List<ItemStack> rij = KoppelingData.get(s).post.get(eigenaar);
        return rij == null ? 0 : rij.stream().mapToInt(ItemStack::getCount).sum();
    }

    /** Om de hoeveel ticks de wachtende post bezorgd wordt. */
    static final int ELKE = 40;

    /** Bezorgt om de {@link #ELKE} ticks de post van iedereen met iets in de rij. */
    static void tick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        MinecraftServer s = event.getServer();
        // Runs on ticks where the count modulo 40 is 17, such as 17, 57 and 97.
        if (s.getTickCount() % ELKE != 17) return;
        KoppelingData d = KoppelingData.get(s);
        // Loops over a copy of the entries, so changes to the map during delivery do not disturb
        // this loop.
        for (var e : java.util.List.copyOf(d.post.entrySet())) {
            if (!e.getValue().isEmpty()) bezorg(s, e.getKey());
        }
    }

    /**
     * Zet wat er op de post ligt in de geladen kisten van de eigenaar en geeft
     * terug hoeveel er gezet is. Wat niet past, blijft wachten.
     */
    public static int bezorg(MinecraftServer s, UUID eigenaar) {
        KoppelingData d = KoppelingData.get(s);
        List<ItemStack> rij = d.post.get(eigenaar);
        if (rij == null || rij.isEmpty()) return 0;

        int gezet = 0;
        List<net.minecraft.core.GlobalPos> kisten = d.kisten(eigenaar);
        Iterator<net.minecraft.core.GlobalPos> it = kisten.iterator();
        while (it.hasNext() && !rij.isEmpty()) {
            net.minecraft.core.GlobalPos gp = it.next();
            ServerLevel level = s.getLevel(gp.dimension());
            // A chest in an unloaded chunk is skipped but stays in the list for a later attempt.
            if (level == null || !level.isLoaded(gp.pos())) continue;
            if (!(level.getBlockEntity(gp.pos()) instanceof Leverkist.BlockEntityImpl kist)) {
                // Removes the position from the list that KoppelingData.kisten returned, and only
                // when the loaded block there is no longer a leverkist.
                it.remove(); d.setDirty();                              // de kist bestaat niet meer
                continue;
            }
            int voor = gezet;
            // Every queued stack is offered to this chest. The rest is written back into its
            // place, and fully placed stacks are removed after the loop.
            for (int i = 0; i < rij.size(); i++) {
                ItemStack st = rij.get(i);
                int was = st.getCount();
                ItemStack rest = stop(kist, st);
                gezet += was - rest.getCount();
                rij.set(i, rest);
            }
            rij.removeIf(ItemStack::isEmpty);
            // Only a chest that actually received items gets setChanged, which updates POST and
            // plays the chime.
            if (gezet > voor) kist.setChanged();
        }
        if (gezet > 0) {
            d.setDirty();
            ServerPlayer p = s.getPlayerList().getPlayer(eigenaar);
            // The message key depends on whether the whole queue was delivered. The number placed
            // is passed as its argument.
            if (p != null) p.sendOverlayMessage(Component.translatable(
                            rij.isEmpty() ? "erfenis.koppeling.leverkist.post"
                                    : "erfenis.koppeling.leverkist.post_vol", gezet)
                    .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        }
        return gezet;
    }

    /**
     * Stopt een stapel in een container: eerst waar dezelfde soort al ligt, dan
     * een leeg vak. Terug komt wat er niet in paste.
     */
    static ItemStack stop(Container c, ItemStack stack) {
        // Works on a copy, so the caller's stack is never changed.
        ItemStack rest = stack.copy();
        // Pass 0 tops up matching stacks and pass 1 fills empty slots. For a leverkist with 9990
        // stone and 20 incoming stone, 9 go on top and 11 go into the first empty slot.
        for (int pass = 0; pass < 2 && !rest.isEmpty(); pass++) {
            for (int i = 0; i < c.getContainerSize() && !rest.isEmpty(); i++) {
                ItemStack in = c.getItem(i);
                // Bij de leverkist telt alleen het maximum van de kist, elders ook
                // de stapelgrootte van het voorwerp.
                int max = c instanceof Leverkist.BlockEntityImpl ? c.getMaxStackSize()
                        : Math.min(c.getMaxStackSize(), rest.getMaxStackSize());
                if (pass == 0 && !in.isEmpty() && ItemStack.isSameItemSameComponents(in, rest)
                        && in.getCount() < max) {
                    int n = Math.min(max - in.getCount(), rest.getCount());
                    // Grows the container's own stack in place without setItem, so the caller must
                    // mark the container as changed, as bezorg does.
                    in.grow(n);
                    rest.shrink(n);
                } else if (pass == 1 && in.isEmpty()) {
                    int n = Math.min(max, rest.getCount());
                    c.setItem(i, rest.split(n));
                }
            }
        }
        return rest;
    }

    /** Kopie van de kistenlijst van de eigenaar. */
    public static List<net.minecraft.core.GlobalPos> kisten(MinecraftServer s, UUID eigenaar) {
        // Returns a new list, so changes by callers never reach the stored list.
        return new java.util.ArrayList<>(KoppelingData.get(s).kisten(eigenaar));
    }
}
