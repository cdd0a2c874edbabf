package nl.qualero.guhs.feature.vadsrijk.kleding;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;

/**
 * De kledingkast van een speler — waar cosmetica leeft. Per speler in {@link KledingData}:
 * {@code heeft{id}}, {@code keuze{slot→id}}, {@code kills}, {@code bezocht{kleermaker}}
 * en {@code looks{slot|asset→item}} — de verzamelde harnas-looks ({@link #verzamel}).
 *
 * <p>Wat iemand kiest gaat als {@link KledingPayloads.Uiterlijk} naar alle spelers.
 */
public final class Kledingkast {

    /** Gereserveerde keuze voor "look verborgen". */
    public static final String VERBORGEN = "verborgen";
    /** Harnas-slots waar looks op mogen (HEAD/CHEST/LEGS/FEET). */
    public static final List<EquipmentSlot> HARNAS = List.of(
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);

    private Kledingkast() {}

    // ── ontgrendelen ─────────────────────────────────────

    public static boolean heeft(ServerPlayer p, String id) {
        return KledingData.deel(p, "heeft").getBooleanOr(id, false);
    }

    public static List<String> alleHeeft(ServerPlayer p) {
        return new ArrayList<>(KledingData.deel(p, "heeft").keySet());
    }

    /**
     * Ontgrendelt een ding; {@code true} als het nieuw was. Bij de eerste vleugel
     * (nog geen rug gekozen) wordt die meteen de gedragen rug.
     *
     * @param melding toon bericht, chime en (bij vleugels binnen het rijk) een titel
     */
    public static boolean ontgrendel(ServerPlayer p, String id, boolean melding) {
        var d = Cosmetica.van(id);
        // An unknown id or one already owned returns false with no save, message or payload. This
        // keeps geefBron's "new" result honest and repeat unlocks silent.
        if (d == null || heeft(p, id)) return false;
        KledingData.deel(p, "heeft").putBoolean(id, true);
        // Computed after the ownership flag is set. Only the first wing auto-equips, and only
        // while no rug is chosen; a later wing never replaces the worn rug.
        boolean eersteVleugel = d.soort() == Cosmetica.Soort.VLEUGEL
                && keuze(p, "rug").isEmpty();
        if (eersteVleugel) KledingData.deel(p, "keuze").putString("rug", id);
        KledingData.bewaard(p);
        if (melding) {
            Component naam = Component.translatable(d.naamKey())
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
            p.sendSystemMessage(Component.translatable("vadsrijk.kleding.nieuw", naam,
                    Component.translatable("vadsrijk.kleding.soort." + d.soort().id))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 1.0f, 1.4f);
            if (d.soort() == Cosmetica.Soort.VLEUGEL && Vadsrijk.in(p) && !RijkScenes.bezig(p)) {
                RijkScenes.titel(p, Component.translatable(d.naamKey())
                                .withStyle(ChatFormatting.LIGHT_PURPLE),
                        Component.translatable("vadsrijk.kleding.vleugel.onder."
                                + (d == Cosmetica.VAHOEGVEERTJES ? "eerste" : "kracht"),
                                Component.translatable("vadsrijk.kleding.kracht."
                                        + d.kracht().name().toLowerCase(Locale.ROOT))),
                        80, 0xFF8CC8);
            }
        }
        // Only the rug changed here as far as others can see, so the appearance is pushed only in
        // that case. It is pushed after saving so it reflects the stored choice.
        if (eersteVleugel) stuurUiterlijk(p);   // die rug is nú ook de gedragen rug
        Zweven.stuurStaat(p);
        return true;
    }

    /** Neemt een ding af en wist elke keuze die ernaar wees. */
    public static void vergeet(ServerPlayer p, String id) {
        KledingData.deel(p, "heeft").remove(id);
        CompoundTag k = KledingData.deel(p, "keuze");
        // Iterates over a copy of the keys because entries are removed from k inside the loop.
        // Every slot holding exactly this id is cleared, so one removal can empty several slots.
        for (String s : List.copyOf(k.keySet()))
            if (k.getStringOr(s, "").equals(id)) k.remove(s);
        KledingData.bewaard(p);
        stuurUiterlijk(p);
        Zweven.stuurStaat(p);
    }

    /** Ontgrendelt alle dingen met bron {@code geheim:<geheimId>}. */
    public static boolean geheim(ServerPlayer p, String geheimId) {
        return geefBron(p, "geheim:" + geheimId);
    }

    /** Ontgrendelt (met melding) alle dingen met een bepaalde bron; {@code true} als er iets nieuw was. */
    public static boolean geefBron(ServerPlayer p, String bron) {
        boolean nieuw = false;
        for (var d : Cosmetica.alle())
            if (d.bron().equals(bron)) nieuw |= ontgrendel(p, d.id(), true);
        return nieuw;
    }

    /** Zweven kan wie de vahoegveertjes heeft. */
    public static boolean zweven(ServerPlayer p) {
        return heeft(p, Cosmetica.VAHOEGVEERTJES.id());
    }

    public static int kills(ServerPlayer p) {
        return KledingData.kast(p).getIntOr("kills", 0);
    }

    static void telKill(ServerPlayer p) {
        CompoundTag k = KledingData.kast(p);
        // Reads the current count through kills(), so a missing tag counts from 0.
        k.putInt("kills", kills(p) + 1);
        KledingData.bewaard(p);
    }

    // ── keuze ────────────────────────────────────────────

    /** Het id in een keuzeslot; {@code ""} als het leeg is. */
    public static String keuze(ServerPlayer p, String sleutel) {
        return KledingData.deel(p, "keuze").getStringOr(sleutel, "");
    }

    /**
     * Kiest een ding voor een soort. {@code ""} = het slot leegmaken. Bezit nodig
     * tenzij je weghaalt; een gedeeld rug-slot wordt alleen geleegd als het ding
     * erin van dezelfde soort is.
     */
    public static boolean kies(ServerPlayer p, Cosmetica.Soort soort, String id) {
        if (!id.isEmpty()) {
            var d = Cosmetica.van(id);
            if (d == null || d.soort() != soort || !heeft(p, id)) return false;
        }
        CompoundTag k = KledingData.deel(p, "keuze");
        if (id.isEmpty()) {
            // de rug wordt gedeeld: niet leegmaken als er een andere soort in zit
            if (soort.keuze().equals("rug")) {
                var nu = Cosmetica.van(k.getStringOr("rug", ""));
                if (nu != null && nu.soort() != soort) return false;
            }
            k.remove(soort.keuze());
        } else {
            k.putString(soort.keuze(), id);
        }
        // Only a name colour change needs the display and tab names refreshed.
        veranderd(p, soort == Cosmetica.Soort.NAAMKLEUR);
        return true;
    }

    /** Kiest (of wist, {@code ""}) welke look in een harnas-garderobeslot staat. */
    public static boolean kiesLook(ServerPlayer p, EquipmentSlot slot, String item) {
        if (!HARNAS.contains(slot)) return false;
        CompoundTag k = KledingData.deel(p, "keuze");
        // Key per slot, e.g. HEAD gives "tm.head"; uiterlijk reads the same keys.
        String sleutel = "tm." + slot.getName();
        if (item.isEmpty()) k.remove(sleutel);
        else if (item.equals(VERBORGEN)) k.putString(sleutel, VERBORGEN);
        else {
            if (!looks(p, slot).contains(item)) return false;   // nooit verzameld
            k.putString(sleutel, item);
        }
        veranderd(p, false);
        return true;
    }

    /** Na elke keus: opslaan, uiterlijk en zweef-staat versturen. */
    private static void veranderd(ServerPlayer p, boolean naam) {
        KledingData.bewaard(p);
        stuurUiterlijk(p);
        Zweven.stuurStaat(p);
        if (naam) {                             // naamkleur veranderd
            p.refreshDisplayName();
            p.refreshTabListName();
        }
    }

    // ── garderobe (looks) ────────────────────────────────

    /**
     * De garderobe-sleutel van een stack: {@code slot|assetId} voor een
     * harnas-onderdeel met een {@code Equippable}-component en een asset.
     * {@code null} = geen look.
     */
    @Nullable
    public static String lookSleutel(ItemStack s) {
        if (s.isEmpty()) return null;
        var e = s.get(DataComponents.EQUIPPABLE);
        // assetId is an Optional; stacks without an asset, or equippable outside the four armour
        // slots, have no look.
        if (e == null || e.assetId().isEmpty() || !HARNAS.contains(e.slot())) return null;
        // Gives the key, e.g. "chest|" followed by the asset identifier. The slot name comes first
        // so looks() can filter by prefix.
        return e.slot().getName() + "|" + e.assetId().get().identifier();
    }

    /**
     * Bergt alle harnas-looks uit de inventaris en van het lichaam op in de
     * garderobe. Geeft het aantal nieuwe looks.
     */
    public static int verzamel(ServerPlayer p) {
        CompoundTag looks = KledingData.deel(p, "looks");
        int nieuw = 0;
        Inventory inv = p.getInventory();
        // Equipped armour is read again below. Any double visit is harmless because onthoud skips
        // keys already present.
        for (int i = 0; i < inv.getContainerSize(); i++)
            nieuw += onthoud(looks, inv.getItem(i));
        for (EquipmentSlot s : HARNAS)
            nieuw += onthoud(looks, p.getItemBySlot(s));
        // Saves only when something was added; alleLooks saves unconditionally.
        if (nieuw > 0) KledingData.bewaard(p);
        return nieuw;
    }

    /** Bewaart één look; {@code 1} als hij nieuw in de garderobe kwam. */
    static int onthoud(CompoundTag looks, ItemStack s) {
        String k = lookSleutel(s);
        // The first stack seen for a slot|asset key wins. A later item with the same asset is
        // ignored, and non-guhs items are never stored.
        if (k == null || looks.contains(k)) return 0;
        if (!vadsrijkHarnas(s)) return 0;       // alleen eigen harnassen
        looks.putString(k, BuiltInRegistries.ITEM.getKey(s.getItem()).toString());
        return 1;
    }

    /** Alleen de eigen harnassen van het rijk tellen: {@code guhs:vr_*}. */
    static boolean vadsrijkHarnas(ItemStack s) {
        var id = BuiltInRegistries.ITEM.getKey(s.getItem());
        return id.getNamespace().equals("guhs") && id.getPath().startsWith("vr_");
    }

    /** De ids in de garderobe voor een slot (gesorteerd, voor het scherm). */
    public static List<String> looks(ServerPlayer p, EquipmentSlot slot) {
        List<String> l = new ArrayList<>();
        CompoundTag looks = KledingData.deel(p, "looks");
        for (String k : looks.keySet())
            if (k.startsWith(slot.getName() + "|")) l.add(looks.getStringOr(k, ""));
        l.sort(String::compareTo);
        return l;
    }

    /** Bergt alle {@code guhs:vr_*}-items uit de registry op als look; geeft het aantal nieuwe. */
    public static int alleLooks(ServerPlayer p) {
        CompoundTag looks = KledingData.deel(p, "looks");
        int n = 0;
        for (Item it : BuiltInRegistries.ITEM) {
            var id = BuiltInRegistries.ITEM.getKey(it);
            if (id.getNamespace().equals("guhs") && id.getPath().startsWith("vr_"))
                n += onthoud(looks, new ItemStack(it));
        }
        // Saves even when nothing new was added.
        KledingData.bewaard(p);
        return n;
    }

    // ── uiterlijk ────────────────────────────────────────

    /** Het uiterlijk dat anderen van je zien: ids in {@code rug hoofd plof spoor aura tm.*},
     * {@code verf} = verfkleur, {@code naamkleur}. Cosmetica alleen als je ze bezit. */
    public static CompoundTag uiterlijk(ServerPlayer p) {
        CompoundTag k = KledingData.deel(p, "keuze");
        CompoundTag u = new CompoundTag();
        // Only these five keys are copied, and each only while still owned. A choice left behind
        // after losing an item is never shown to others.
        for (String s : List.of("rug", "hoofd", "plof", "spoor", "aura")) {
            String v = k.getStringOr(s, "");
            if (!v.isEmpty() && heeft(p, v)) u.putString(s, v);
        }
        for (EquipmentSlot s : HARNAS) {
            String v = k.getStringOr("tm." + s.getName(), "");
            // Look ids are not checked against the wardrobe here; kiesLook already filtered them
            // when they were set.
            if (!v.isEmpty()) u.putString("tm." + s.getName(), v);   // VERBORGEN telt mee
        }
        var verf = Cosmetica.van(k.getStringOr("verf", ""));
        // Paint is sent as its colour value, not its id.
        if (verf != null && heeft(p, verf.id())) u.putInt("verf", verf.kleur());
        int nk = naamkleur(p);
        // -1 means default, so the key is omitted instead of sending a colour.
        if (nk >= 0) u.putInt("naamkleur", nk);
        return u;
    }

    /** De gekozen naamkleur, of {@code -1} voor de standaard. */
    public static int naamkleur(ServerPlayer p) {
        var d = Cosmetica.van(keuze(p, "naamkleur"));
        return d != null && heeft(p, d.id()) ? d.kleur() : -1;
    }

    /** Pusht een speler z'n uiterlijk naar alle spelers. */
    public static void stuurUiterlijk(ServerPlayer p) {
        var s = p.level().getServer();
        // Without a server nothing is sent.
        if (s == null) return;
        var u = new KledingPayloads.Uiterlijk(p.getUUID(), uiterlijk(p));
        for (var ander : s.getPlayerList().getPlayers()) KledingPayloads.stuur(ander, u);
    }

    /** Stuurt een net-ingelogde de bestaande uiterlijken, en iedereen het zijne + staat. */
    static void login(ServerPlayer p) {
        var s = p.level().getServer();
        if (s == null) return;
        // Sends the newcomer everyone else's appearance, skipping itself. stuurUiterlijk then
        // sends its own to all players, including itself.
        for (var ander : s.getPlayerList().getPlayers())
            if (ander != p) KledingPayloads.stuur(p, new KledingPayloads.Uiterlijk(
                    ander.getUUID(), uiterlijk(ander)));
        stuurUiterlijk(p);
        Zweven.stuurStaat(p);
    }

    // ── open ─────────────────────────────────────────────

    /**
     * Opent het garderobe-scherm, eventueel via een kleermaker ({@code via}).
     * Wie alle kleermakers bezocht heeft, krijgt het geheim {@code kleermakers}.
     */
    public static void open(ServerPlayer p, @Nullable String via) {
        open(p, via, Vadsrijk.in(p));
    }

    /** Met expliciet oordeel of de speler binnen het rijk is. */
    static void open(ServerPlayer p, @Nullable String via, boolean binnen) {
        if (via != null && !via.isEmpty()) {
            CompoundTag b = KledingData.deel(p, "bezocht");
            // Only a first visit to a tailor saves and tests the set. Re-opening through a known
            // tailor does nothing extra.
            if (!b.getBooleanOr(via, false)) {
                b.putBoolean(via, true);
                KledingData.bewaard(p);
                if (KledingRegistry.KLEERMAKERS.stream().allMatch(n -> b.getBooleanOr(n, false)))
                    geheim(p, "kleermakers");
            }
        }
        // Collecting looks and checking sources happen only inside the realm; outside, the screen
        // just shows stored data.
        if (binnen) {
            verzamel(p);
            Bronnen.check(p);
        }
        KledingPayloads.stuur(p, new KledingPayloads.Scherm(schermData(p)));
    }

    /** Wat het scherm nodig heeft. */
    public static CompoundTag schermData(ServerPlayer p) {
        CompoundTag t = new CompoundTag();
        ListTag heeft = new ListTag();
        for (String s : alleHeeft(p)) heeft.add(StringTag.valueOf(s));
        t.put("heeft", heeft);
        t.put("keuze", KledingData.deel(p, "keuze").copy());
        CompoundTag looks = new CompoundTag();
        for (EquipmentSlot s : HARNAS) {
            ListTag l = new ListTag();
            for (String it : looks(p, s)) l.add(StringTag.valueOf(it));
            looks.put(s.getName(), l);
        }
        t.put("looks", looks);
        // de behaalde titels (die je kunt kiezen)
        ListTag titels = new ListTag();
        for (Titels.Titel ti : Titels.behaald(p)) {
            CompoundTag x = new CompoundTag();
            x.putString("id", ti.id());
            x.putString("naam", ti.naamSleutel());
            // A formatting without a colour falls back to white, 0xFFFFFF.
            x.putInt("kleur", ti.kleur().getColor() == null ? 0xFFFFFF
                    : ti.kleur().getColor());
            titels.add(x);
        }
        t.put("titels", titels);
        Titels.Titel actief = Titels.actief(p);
        t.putString("titel", actief == null ? "" : actief.id());
        t.putBoolean("zweven", zweven(p));
        t.putInt("kills", kills(p));
        t.putBoolean("binnen", Vadsrijk.in(p));
        t.putInt("poort", Garderobe.poort(p));
        return t;
    }

    /** Voert een actie uit het scherm uit; bij succes gaat er verse data terug. */
    static void actie(ServerPlayer p, String actie, String naam, String waarde) {
        boolean ok = switch (actie) {
            case "kies" -> {
                var s = Cosmetica.Soort.van(naam);
                yield s != null && kies(p, s, waarde);
            }
            case "tm" -> {
                EquipmentSlot slot = null;
                // Matched by slot name, e.g. "legs" gives LEGS; anything else yields false.
                for (EquipmentSlot s : HARNAS) if (s.getName().equals(naam)) slot = s;
                yield slot != null && kiesLook(p, slot, waarde);
            }
            // An empty value is passed on as "geen".
            case "titel" -> Titels.kies(p, waarde.isEmpty() ? "geen" : waarde);
            // Does nothing except resend screen data below.
            case "ververs" -> true;                 // het scherm vroeg om verse data
            default -> false;
        };
        if (ok && !actie.equals("dicht"))
            KledingPayloads.stuur(p, new KledingPayloads.Scherm(schermData(p)));
    }
}
