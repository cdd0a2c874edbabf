/*
 * Keeps one Boot record per player UUID in world saved data, and writes it to and reads it from a
 * "Boten" list of compound tags. boot() hands out records, creating them on demand. Callers that
 * change a record must call bewaar(); the chest does this itself through setChanged. Either way
 * the data is marked dirty and gets written. Custom names and chest items need the running
 * server's registry lookup to be encoded or decoded, and both are skipped when there is no server.
 */
package nl.qualero.guhs.feature.einde2.vetbootje;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import nl.qualero.guhs.storage.GuhSavedData;
import nl.qualero.guhs.storage.Nbt;

/** De vloot: wat voor vetbootje elke speler heeft, hoe het heet, en wat er in de kist ligt. */
public final class Vloot extends SavedData {

    /**
     * A fresh Vloot is created when nothing is stored yet; otherwise load reads the stored
     * compound. Saving always starts from a new empty compound.
     */
    public static final SavedDataType<Vloot> TYPE = GuhSavedData.tagType(
            "einde2_vetbootje_vloot", Vloot::new, Vloot::load,
            v -> v.save(new CompoundTag()));

    /** Aantal vakken in de kist van een vetbootje. */
    public static final int KIST = 27;

    /** Eén vetbootje. */
    public final class Boot {
        /** Of de speler een vetbootje heeft. */
        public boolean heeft;
        /** Het nummer van het vetbootje. */
        public int nr;
        /** Kleur van de romp. */
        public DyeColor kleur = Vetbootje.STANDAARD_KLEUR;
        /** Het zeil. */
        public Zeil zeil = Zeil.MIKA;
        /** Eigen naam, of {@code null}: dan krijgt &lsquo;t de standaardnaam met de naam van de eigenaar. */
        @Nullable
        public Component naam;
        /** Naam van de eigenaar, onthouden voor als de entiteit verdwenen is. */
        public String eigenaarNaam = "";
        /** De entiteit, zolang die (ergens) bestaat. */
        @Nullable
        public UUID entiteit;
        /** De kist; elke wijziging markeert de vloot als gewijzigd. */
        public final SimpleContainer kist = new SimpleContainer(KIST) {
            // The chest is an anonymous subclass so that every change to its contents also marks
            // the whole fleet dirty. Without this, items moved in or out of a chest would not be
            // saved.
            @Override public void setChanged() { super.setChanged(); Vloot.this.setDirty(); }
        };
        // --- de hete-luchtballon ---
        /** Of de speler een heteluchtballon heeft. */
        public boolean ballon;
        /** Het nummer van de ballon. */
        public int ballonNr;

        /**
         * Package-private; outside code gets a Boot through boot(), which ties it to this Vloot as
         * its inner instance.
         */
        Boot() {}

        /**
         * A custom name wins; otherwise the translated standard name is built with the remembered
         * owner name as its argument.
         */
        public Component toonNaam() {
            return naam != null ? naam : Component.translatable("gui.guhs.einde2_vetbootje.naam.standaard", eigenaarNaam);
        }

        /** Meld dat er iets veranderd is, zodat het wél bewaard wordt. */
        public void bewaar() { Vloot.this.setDirty(); }
    }

    /**
     * Keyed by player UUID; entries are added by boot() and load and are not removed in this
     * class.
     */
    private final Map<UUID, Boot> boten = new HashMap<>();

    /**
     * Taken from the overworld's data storage, so all dimensions share one fleet; the first call
     * creates it.
     */
    public static Vloot van(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Never returns null: an unknown player gets a default Boot that is added to the map. Adding
     * it does not mark the data dirty by itself.
     */
    public Boot boot(UUID speler) {
        return boten.computeIfAbsent(speler, z -> new Boot());
    }

    @Nullable
    private static HolderLookup.Provider registers() {
        // Returns null when no server is running; save and load then leave out custom names and
        // chest contents.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.registryAccess();
    }

    CompoundTag save(CompoundTag tag) {
        HolderLookup.Provider reg = registers();
        ListTag lijst = new ListTag();
        for (Map.Entry<UUID, Boot> e : boten.entrySet()) {
            Boot b = e.getValue();
            // Boten die nog helemaal standaard zijn, hoeven niet bewaard te worden.
            if (!b.heeft && !b.ballon && b.naam == null && b.kist.isEmpty() && b.nr == 0
                    && b.ballonNr == 0 && b.kleur == Vetbootje.STANDAARD_KLEUR && b.zeil == Zeil.MIKA) continue;
            CompoundTag t = new CompoundTag();
            t.store("Speler", UUIDUtil.CODEC, e.getKey());
            t.putBoolean("Heeft", b.heeft);
            t.putInt("Nr", b.nr);
            t.putInt("Kleur", b.kleur.getId());
            t.putString("Zeil", b.zeil.name());
            t.putString("EigenaarNaam", b.eigenaarNaam);
            if (b.entiteit != null) t.store("Entiteit", UUIDUtil.CODEC, b.entiteit);
            // The name is written only when encoding succeeds; a failed encode leaves "Naam" out
            // of the tag.
            if (b.naam != null && reg != null) {
                ComponentSerialization.CODEC.encodeStart(reg.createSerializationContext(NbtOps.INSTANCE), b.naam)
                        .result().ifPresent(n -> t.put("Naam", n));
            }
            ListTag kist = new ListTag();
            // Only non-empty slots are stored, each with its index. For example, an item in slot 5
            // becomes {Vak:5, Ding:…}, so the empty slots around it take no space.
            for (int i = 0; i < KIST && reg != null; i++) {
                ItemStack stuk = b.kist.getItem(i);
                if (stuk.isEmpty()) continue;
                CompoundTag vak = new CompoundTag();
                vak.putInt("Vak", i);
                vak.put("Ding", Nbt.saveStack(reg, stuk));
                kist.add(vak);
            }
            t.put("Kist", kist);
            t.putBoolean("Ballon", b.ballon);
            t.putInt("BallonNr", b.ballonNr);
            lijst.add(t);
        }
        tag.put("Boten", lijst);
        return tag;
    }

    static Vloot load(CompoundTag tag) {
        Vloot v = new Vloot();
        HolderLookup.Provider reg = registers();
        ListTag lijst = tag.getListOrEmpty("Boten");
        for (int n = 0; n < lijst.size(); n++) {
            CompoundTag t = lijst.getCompoundOrEmpty(n);
            // Entries without a readable player UUID are skipped entirely.
            UUID speler = t.read("Speler", UUIDUtil.CODEC).orElse(null);
            if (speler == null) continue;
            Boot b = v.new Boot();
            b.heeft = t.getBooleanOr("Heeft", false);
            b.nr = t.getIntOr("Nr", 0);
            b.kleur = DyeColor.byId(t.getIntOr("Kleur", Vetbootje.STANDAARD_KLEUR.getId()));
            // A missing or unknown sail name falls back to MIKA through Zeil.vanNaam.
            b.zeil = Zeil.vanNaam(t.getStringOr("Zeil", ""));
            b.eigenaarNaam = t.getStringOr("EigenaarNaam", "");
            b.entiteit = t.read("Entiteit", UUIDUtil.CODEC).orElse(null);
            Tag naam = t.get("Naam");
            if (naam != null && reg != null) {
                b.naam = ComponentSerialization.CODEC.parse(reg.createSerializationContext(NbtOps.INSTANCE), naam)
                        .result().orElse(null);
            }
            ListTag kist = t.getListOrEmpty("Kist");
            for (int vi = 0; vi < kist.size() && reg != null; vi++) {
                CompoundTag vak = kist.getCompoundOrEmpty(vi);
                // The slot defaults to -1, so an entry without an index is ignored, as is any
                // index outside 0 to 26.
                int plek = vak.getIntOr("Vak", -1);
                if (plek >= 0 && plek < KIST) b.kist.setItem(plek, Nbt.parseStack(reg, vak.getCompoundOrEmpty("Ding")));
            }
            b.ballon = t.getBooleanOr("Ballon", false);
            b.ballonNr = t.getIntOr("BallonNr", 0);
            v.boten.put(speler, b);
        }
        // Freshly loaded data is marked clean, so loading alone does not cause a rewrite.
        v.setDirty(false);
        return v;
    }
}
