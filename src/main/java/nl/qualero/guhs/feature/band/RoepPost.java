package nl.qualero.guhs.feature.band;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Het belbord voor de geroepen Guh'en, in de wereld opgeslagen. Twee delen. De <em>wachten</em> zijn
 * Guh'en die bij een offline houder liggen; {@link #login} trekt ze uit zijn inventaris zodra hij
 * inlogt. De <em>post</em> zijn Guh'en voor een eigenaar die offline was toen ze eruit kwamen;
 * {@link #login} levert ze af zodra de eigenaar inlogt.
 */
public final class RoepPost extends SavedData {

    public static final SavedDataType<RoepPost> TYPE =
            GuhSavedData.tagType("roep_post", RoepPost::new, RoepPost::load, RoepPost::save);

    private record Wacht(String houder, UUID eigenaar, UUID id) {}

    private record Post(UUID eigenaar, CompoundTag data) {}

    private final List<Wacht> wachten = new ArrayList<>();
    private final List<Post> post = new ArrayList<>();

    static RoepPost get(MinecraftServer s) {
        // The board lives in the overworld's data storage, so there is one per server whatever
        // dimension the players are in.
        return s.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Noteert dat Guh {@code id} van {@code eigenaar} bij {@code houder} ligt, tot die inlogt. */
    static void wacht(MinecraftServer s, String houder, UUID eigenaar, UUID id) {
        RoepPost p = get(s);
        // The holder name is lowercased with Locale.ROOT so login can match it against the
        // lowercased profile name regardless of case or server locale.
        String h = houder.toLowerCase(java.util.Locale.ROOT);
        // Removing by id first keeps at most one waiting entry per Guh, so a later call replaces
        // the earlier holder.
        p.wachten.removeIf(w -> w.id().equals(id));
        p.wachten.add(new Wacht(h, eigenaar, id));
        p.setDirty();
    }

    /** Wacht {@code id} al bij een houder? */
    static boolean wachtOp(MinecraftServer s, UUID id) {
        return get(s).wachten.stream().anyMatch(w -> w.id().equals(id));
    }

    /** Bij elke login: trekt de wachtende Guh'en uit de inventaris van de houder, en levert de post af
     * aan de eigenaar die nu online komt. */
    static void login(ServerPlayer speler) {
        MinecraftServer s = speler.level().getServer();
        RoepPost p = get(s);
        // This must be lowercased the same way as the holder in wacht, or no entry will ever
        // match.
        String naam = speler.getGameProfile().name().toLowerCase(java.util.Locale.ROOT);

        // Deze speler is houder: eruit halen, naar de eigenaar of anders op de post.
        var it = p.wachten.iterator();
        while (it.hasNext()) {
            Wacht w = it.next();
            if (!w.houder().equals(naam)) continue;
            // The entry is dropped even when the Guh is not found on the holder, so a missing item
            // is never retried.
            it.remove();
            p.setDirty();
            ItemStack item = UitItem.uitSpeler(speler, w.id());
            CompoundTag data = item == null ? null : PickedUpGuhItem.guhData(item);
            if (data == null) continue;
            ServerPlayer eigenaar = s.getPlayerList().getPlayer(w.eigenaar());
            // If the owner is offline the data goes to the post and is delivered at the owner's
            // next login.
            if (eigenaar != null) Roepen.verschijn(eigenaar, data);
            else p.post.add(new Post(w.eigenaar(), data));
        }
        // Post voor deze speler afleveren.
        var it1 = p.post.iterator();
        // The holder loop runs first, so anything it puts on the post is already in the list this
        // loop walks.
        while (it1.hasNext()) {
            Post x = it1.next();
            if (x.eigenaar().equals(speler.getUUID())) {
                it1.remove();
                p.setDirty();
                Roepen.verschijn(speler, x.data());
            }
        }
    }

    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        ListTag w = new ListTag();
        for (Wacht x : wachten) {
            CompoundTag c = new CompoundTag();
            c.putString("Houder", x.houder());
            c.store("Eigenaar", UUIDUtil.CODEC, x.eigenaar());
            c.store("Id", UUIDUtil.CODEC, x.id());
            w.add(c);
        }
        t.put("Wachten", w);
        ListTag l = new ListTag();
        for (Post x : post) {
            CompoundTag c = new CompoundTag();
            c.store("Eigenaar", UUIDUtil.CODEC, x.eigenaar());
            c.put("Data", x.data());
            l.add(c);
        }
        t.put("Post", l);
        return t;
    }

    private static RoepPost load(CompoundTag t) {
        RoepPost p = new RoepPost();
        ListTag w = t.getListOrEmpty("Wachten");
        for (int i = 0; i < w.size(); i++) {
            CompoundTag c = w.getCompoundOrEmpty(i);
            // Entries missing either UUID are skipped rather than loaded half-filled.
            UUID e = c.read("Eigenaar", UUIDUtil.CODEC).orElse(null);
            UUID id = c.read("Id", UUIDUtil.CODEC).orElse(null);
            if (e == null || id == null) continue;
            p.wachten.add(new Wacht(c.getStringOr("Houder", ""), e, id));
        }
        ListTag l = t.getListOrEmpty("Post");
        for (int i = 0; i < l.size(); i++) {
            CompoundTag c = l.getCompoundOrEmpty(i);
            UUID e = c.read("Eigenaar", UUIDUtil.CODEC).orElse(null);
            if (e == null) continue;
            // A post entry without Data loads as an empty compound.
            p.post.add(new Post(e, c.getCompoundOrEmpty("Data")));
        }
        return p;
    }
}
