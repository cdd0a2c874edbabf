package nl.qualero.guhs.feature.vadsrijk.opslag;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.util.ValueIOSerializable;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * De opslag: alle knapzakken, de bank en de materiaaltas.
 *
 * De vakken wonen als {@link Vak} in het geheugen en worden bij het opslaan slot
 * voor slot met de gewone itemcodec geschreven.
 *
 * Wat bij het laden niet leesbaar is, wordt niet weggegooid maar ongewijzigd
 * teruggeschreven — zie {@link #onleesbaar}.
 */
public final class OpslagData implements ValueIOSerializable {
    private static final Logger LOG = LogUtils.getLogger();

    /** Eén knapzak: zijn tabs en de inkoopstaat ervan. */
    public static final class Zak {
        public final List<Vak> tabs = new ArrayList<>();
        /** Bronnen van deze knapzak (als komma-lijstje opgeslagen). */
        public final Set<String> bronnen = new LinkedHashSet<>();
        public boolean gekocht;
        /** Hoeveel keer gekocht. */
        public int gekochtN;

        /** Aantal aankopen, ook als alleen de oude vlag {@link #gekocht} bekend is. */
        public int gekochtAantal() {
            // The stored count wins unless it is 0 while the old flag is set. For example,
            // gekochtN 0 with gekocht true gives 1, and gekochtN 3 gives 3.
            return Math.max(gekochtN, gekocht ? 1 : 0);
        }

        /** Maakt lege tabs aan tot er een tab {@code i} is (0-based). */
        public Vak tab(int i) {
            while (tabs.size() <= i) tabs.add(new Vak(54, 10));
            // Asking for tab 2 on an empty zak creates tabs 0, 1 and 2. A negative i adds nothing
            // and makes get throw.
            return tabs.get(i);
        }
    }

    /** Eén soort materiaal in de tas, met het werkelijke aantal los van de stapelgrootte. */
    public static final class Materiaal {
        public final ItemStack soort;
        public long aantal;

        public Materiaal(ItemStack soort, long aantal) {
            // Only the kind is kept, at count 1; the real amount lives in aantal. Because this is
            // a copy, later changes to the caller's stack never reach the tas.
            this.soort = soort.copyWithCount(1);
            this.aantal = aantal;
        }
    }

    public final Map<String, Zak> knapzakken = new LinkedHashMap<>();
    public final List<Vak> bank = new ArrayList<>();
    public int bankGekocht;
    public boolean vipGrapGezien;
    public final List<Materiaal> materialen = new ArrayList<>();
    public boolean autoUit;
    /**
     * Tags die bij het laden niet leesbaar waren, per plek. Ze worden bij het
     * opslaan ongewijzigd teruggeschreven.
     */
    public final Map<String, List<CompoundTag>> onleesbaar = new LinkedHashMap<>();

    /** Versieteller van de tas; wordt verhoogd na het laden. */
    public transient int tasVersie;

    private static final Codec<List<CompoundTag>> TAGS = CompoundTag.CODEC.listOf();

    @Nullable
    private transient HolderLookup.Provider lookup;

    public Zak zak(String karakter) {
        // Any lookup adds an empty Zak for an unknown key, and that Zak is then saved with the
        // rest.
        return knapzakken.computeIfAbsent(karakter, k -> new Zak());
    }

    public Vak bankTab(int i) {
        while (bank.size() <= i) bank.add(new Vak(54));
        return bank.get(i);
    }

    /**
     * De registry voor de itemcodec: gezet bij het laden, anders opgehaald van
     * de lopende server.
     */
    @Nullable
    private HolderLookup.Provider lookup() {
        // Once found, the provider is cached. It stays null while no server is running.
        if (lookup == null && ServerLifecycleHooks.getCurrentServer() != null) {
            lookup = ServerLifecycleHooks.getCurrentServer().registryAccess();
        }
        return lookup;
    }

    @Override
    public void serialize(ValueOutput out) {
        // Zonder registry valt er niets betrouwbaar weg te schrijven.
        HolderLookup.Provider l = lookup();
        if (l == null) {
            LOG.error("T-OPSLAG: no registry access while saving: storage NOT written this time");
            // Nothing at all is stored into out on this call, not even the flags.
            return;
        }
        RegistryOps<Tag> ops = l.createSerializationContext(NbtOps.INSTANCE);

        CompoundTag zakken = new CompoundTag();
        knapzakken.forEach((k, z) -> {
            CompoundTag zakTag = new CompoundTag();
            for (int i = 0; i < z.tabs.size(); i++) {
                // The keys are "tab0".."tabN-1" plus the count "tabs". Loading reads exactly
                // "tabs" entries, so a tab key past that count is not read back.
                zakTag.put("tab" + i, schrijf(ops, z.tabs.get(i), "knapzak/" + k + "/" + i));
            }
            zakTag.putInt("tabs", z.tabs.size());
            // Loading splits this on commas. An empty set gives "", which loading skips.
            zakTag.putString("bronnen", String.join(",", z.bronnen));
            zakTag.putBoolean("gekocht", z.gekocht);
            // The merged count is stored, so a save that only had the flag also gets gekocht_n
            // from now on.
            zakTag.putInt("gekocht_n", z.gekochtAantal());
            zakken.put(k, zakTag);
        });
        out.store("knapzakken", CompoundTag.CODEC, zakken);

        CompoundTag b = new CompoundTag();
        for (int i = 0; i < bank.size(); i++) b.put("tab" + i, schrijf(ops, bank.get(i), "bank/" + i));
        b.putInt("tabs", bank.size());
        out.store("bank", CompoundTag.CODEC, b);
        out.putInt("bank_gekocht", bankGekocht);
        out.putBoolean("auto_uit", autoUit);
        out.putBoolean("vip_grap", vipGrapGezien);

        List<CompoundTag> tas = new ArrayList<>();
        for (Materiaal m : materialen) {
            // Materials at 0 or below are dropped here. Loading also skips entries with n ≤ 0.
            if (m.aantal <= 0) continue;
            Optional<Tag> t = ItemStack.CODEC.encodeStart(ops, m.soort).result();
            if (t.isPresent() && t.get() instanceof CompoundTag c) {
                CompoundTag e = new CompoundTag();
                e.put("item", c);
                e.putLong("n", m.aantal);
                tas.add(e);
            } else LOG.error("T-OPSLAG: could not write material {} x{}", m.soort, m.aantal);
        }
        // Wat bij het laden onleesbaar was, gaat ongewijzigd mee.
        tas.addAll(onleesbaar.getOrDefault("tas", List.of()));
        // Unreadable tas entries are added after the readable ones, in their loaded order.
        out.store("tas", TAGS, tas);
    }

    /**
     * Schrijft een vak slot voor slot met {@link ItemStackWithSlot}. Wat bij het
     * laden onleesbaar was, wordt ongewijzigd meegeschreven.
     */
    private ListTag schrijf(RegistryOps<Tag> ops, Vak v, String plek) {
        List<CompoundTag> l = new ArrayList<>();
        for (int s = 0; s < v.getContainerSize(); s++) {
            ItemStack st = v.getItem(s);
            if (st.isEmpty()) continue;
            // Grote stapels in stukken van hoogstens een gewone stapel (max. 99) schrijven.
            int deel = Math.max(1, Math.min(st.getMaxStackSize(), 99));
            for (int over = st.getCount(); over > 0; over -= deel) {
                int k = Math.min(over, deel);
                Optional<Tag> t = ItemStackWithSlot.CODEC.encodeStart(ops, new ItemStackWithSlot(s,
                        st.copyWithCount(k))).result();
                if (t.isPresent() && t.get() instanceof CompoundTag c) l.add(c);
                else LOG.error("T-OPSLAG: could not write {} x{} in {}", st, k, plek);
            }
        }
        // The plek strings must match the ones lees uses, or unreadable tags land under another
        // key and are not written back here.
        l.addAll(onleesbaar.getOrDefault(plek, List.of()));
        ListTag lt = new ListTag();
        lt.addAll(l);
        return lt;
    }

    @Override
    public void deserialize(ValueInput in) {
        // The load-time lookup is kept and used by serialize later.
        lookup = in.lookup();
        RegistryOps<Tag> ops = lookup.createSerializationContext(NbtOps.INSTANCE);
        // Everything is cleared first, so loading twice does not double the contents or the
        // unreadable tags.
        knapzakken.clear();
        bank.clear();
        materialen.clear();
        onleesbaar.clear();

        CompoundTag zakken = in.read("knapzakken", CompoundTag.CODEC).orElse(new CompoundTag());
        for (String k : zakken.keySet()) {
            CompoundTag t = zakken.getCompoundOrEmpty(k);
            Zak z = zak(k);
            int n = t.getIntOr("tabs", 0);
            // z.tab(i) creates each tab, so all n tabs exist even when their list is missing.
            for (int i = 0; i < n; i++) lees(ops, t, "tab" + i, z.tab(i), "knapzak/" + k + "/" + i);
            // Bronnen staan als komma-lijstje opgeslagen.
            String br = t.getStringOr("bronnen", "");
            if (!br.isEmpty()) z.bronnen.addAll(List.of(br.split(",")));
            z.gekocht = t.getBooleanOr("gekocht", false);
            // Zonder teller telt een oude aankoop als één.
            z.gekochtN = t.getIntOr("gekocht_n", z.gekocht ? 1 : 0);
        }

        CompoundTag b = in.read("bank", CompoundTag.CODEC).orElse(new CompoundTag());
        int n = b.getIntOr("tabs", 0);
        for (int i = 0; i < n; i++) lees(ops, b, "tab" + i, bankTab(i), "bank/" + i);
        bankGekocht = in.getIntOr("bank_gekocht", 0);
        autoUit = in.getBooleanOr("auto_uit", false);
        vipGrapGezien = in.getBooleanOr("vip_grap", false);

        for (CompoundTag e : in.read("tas", TAGS).orElse(List.of())) {
            Optional<ItemStack> s = e.getCompound("item").flatMap(c -> ItemStack.CODEC.parse(ops, c).result());
            long aantal = e.getLongOr("n", 0);
            // An entry with n ≤ 0 is dropped entirely, even when its item cannot be read.
            if (s.isPresent() && !s.get().isEmpty() && aantal > 0) materialen.add(new Materiaal(s.get(), aantal));
            // Niet meer leesbaar: ongewijzigd bewaren.
            else if (aantal > 0) onleesbaar.computeIfAbsent("tas", x -> new ArrayList<>()).add(e);
        }
        // This goes up on every load, including one that finds nothing.
        tasVersie++;
    }

    /**
     * Vult een vak met wat er geschreven staat. Wijzen twee stapels naar
     * hetzelfde slot, dan worden ze samengevoegd of elders geplaatst.
     */
    private void lees(RegistryOps<Tag> ops, CompoundTag ouder, String sleutel, Vak v, String plek) {
        List<CompoundTag> l = new ArrayList<>();
        ouder.getList(sleutel).ifPresent(lt -> lt.forEach(t -> {
            if (t instanceof CompoundTag ct) l.add(ct);
        }));
        // Stapels waarvan het slot al bezet is; die worden hierna elders geplaatst.
        List<CompoundTag> bezet = new ArrayList<>();
        for (CompoundTag c : l) {
            Optional<ItemStackWithSlot> s = ItemStackWithSlot.CODEC.parse(ops, c).result();
            // Tags that fail to parse, are empty, or have a slot outside 0..size-1 are kept as is
            // under plek.
            if (s.isEmpty() || s.get().stack().isEmpty() || s.get().slot() < 0 || s.get().slot() >= v.getContainerSize()) {
                onleesbaar.computeIfAbsent(plek, x -> new ArrayList<>()).add(c);
            } else {
                ItemStack st = s.get().stack();
                // Samenvoegen waar het past; anders later een ander slot zoeken.
                ItemStack nu = v.getItem(s.get().slot());
                // The pieces that schrijf split up come back here with the same slot and are
                // merged by grow while past allows it.
                if (nu.isEmpty()) v.setItem(s.get().slot(), st);
                else if (past(v, nu, st)) nu.grow(st.getCount());
                else bezet.add(c);
            }
        }
        // Displaced stacks are only placed after every readable tag has had its own slot. That way
        // they cannot take a slot another tag names.
        for (CompoundTag c : bezet) {
            ItemStack st = ItemStackWithSlot.CODEC.parse(ops, c).result()
                    .map(ItemStackWithSlot::stack).orElse(ItemStack.EMPTY);
            int vrij = -1;
            // Eerst een slot waar het bij past, dan pas een vrij vakje.
            for (int i = 0; i < v.getContainerSize() && vrij < 0 && !st.isEmpty(); i++) {
                if (past(v, v.getItem(i), st)) vrij = i;
            }
            for (int i = 0; i < v.getContainerSize() && vrij < 0 && !st.isEmpty(); i++) {
                if (v.getItem(i).isEmpty()) vrij = i;
            }
            // If nothing has room, the whole tag is kept, even though its stack could be read.
            if (vrij < 0) {
                // Past nergens: ongewijzigd bewaren.
                onleesbaar.computeIfAbsent(plek, x -> new ArrayList<>()).add(c);
                continue;
            }
            if (v.getItem(vrij).isEmpty()) v.setItem(vrij, st);
            else v.getItem(vrij).grow(st.getCount());
        }
    }

    /** Past {@code erbij} nog bij op {@code nu}? */
    private static boolean past(Vak v, ItemStack nu, ItemStack erbij) {
        // The limit comes from v, not from the item, so a merge can go past the maximum that
        // schrijf splits at.
        return !nu.isEmpty() && ItemStack.isSameItemSameComponents(nu, erbij)
                && nu.getCount() + erbij.getCount() <= v.getMaxStackSize(nu);
    }
}
