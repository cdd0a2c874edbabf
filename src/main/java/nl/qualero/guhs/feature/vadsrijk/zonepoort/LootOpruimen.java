/*
 * Finds and optionally removes Vadsrijk gear whose zone lies above the zone a player has opened,
 * both on online players and in offline player.dat files. `voer` builds a list of targets and
 * scans each one with `scanOnline` or `scanDat`. Those scans collect `Vondst` records, and each
 * record carries a `weg` runnable that deletes exactly that item from the live container, list or
 * NBT parent. A dry run only logs and shows the finds. A real run then calls `verwijder` and saves
 * the result, by syncing an online player or by rewriting the offline file through `schrijf`.
 */
package nl.qualero.guhs.feature.vadsrijk.zonepoort;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.Util;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.compat.ExtraVakken;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.opslag.Opslag;
import nl.qualero.guhs.feature.vadsrijk.opslag.OpslagData;
import nl.qualero.guhs.feature.vadsrijk.opslag.OpslagRegistry;
import nl.qualero.guhs.feature.vadsrijk.opslag.Vak;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;

import org.slf4j.Logger;

/**
 * Vadsrijk-loot opruimen: zoekt uitrusting die boven de open zone van een speler valt, online en in
 * offline spelerbestanden. {@code /loot opruimen} is een proefrun, {@code /loot opruimen --echt}
 * verwijdert. Elk gevonden item staat in de serverlog.
 *
 * <p>Niet bereikt: marktaanbiedingen, de bondsbank, items in de wereld of in geplaatste blokken.
 */
@SuppressWarnings("null")
public final class LootOpruimen {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private LootOpruimen() {}

    private static final Logger LOG = LogUtils.getLogger();

    /** Maximaal zoveel regels op het scherm; de volledige lijst staat toch in de serverlog. */
    static final int MAX_REGELS = 60;

    /** Waar NeoForge de data attachments in player.dat bewaart. */
    static final String NEOFORGE_ATTACHMENTS = "neoforge:attachments";
    /** De sleutel van de karakterkast. */
    static final String KARAKTERS = "account_karakter";

    /** Gecachte componentsleutel waarmee Vadsrijk-uitrusting in een item-tag herkend wordt. */
    private static String uitrustingSleutel;

    /**
     * Een gevonden stuk te-hoge uitrusting. {@code weg} verwijdert precies dit stuk uit de plek
     * waar het stond (de tag of de container).
     */
    public record Vondst(String plek, String type, Zeldzaamheid zeldzaamheid, int level,
            int aantal, int itemZone, int open, Runnable weg) {}

    /** De uitslag van een scan: de open zone die gold en wat er bovenuit viel. */
    public record Resultaat(int open, List<Vondst> vondsten) {}

    /** Valt de uitrusting boven de open zone? */
    public static boolean teHoog(Uitrusting u, int open) {
        // A zone of 0 or lower never counts as too high. Example: zone 4 with open 3 gives true,
        // and zone 3 with open 3 gives false.
        int z = ZonePools.zoneVan(u.type());
        return z > 0 && z > open;
    }

    /**
     * De hoogste zone die de speler volgens de NPC-data bereikt heeft (1 t/m 9): uit de gestarte
     * boeken en de afgeronde zones.
     */
    public static int spelerZone(@Nullable CompoundTag npc) {
        // Without NPC data the player counts as having only zone 1.
        if (npc == null) {
            return 1;
        }
        int z = 1;
        CompoundTag q = npc.getCompoundOrEmpty("q");
        // Every book with a non-zero "s" raises z to that book's zone, except paradise books,
        // which count as zone 1.
        for (String id : q.keySet()) {
            if (q.getCompoundOrEmpty(id).getIntOr("s", 0) != 0) {
                z = Math.max(z, ZoneBoeken.paradijs(id) ? 1 : ZoneBoeken.zoneVan(id));
            }
        }
        // n runs from 1 to 8, and finishing zone n opens n+1. Example: a started zone-3 book plus
        // zone1_klaar and zone2_klaar gives max(3, 2, 3) = 3, and zone8_klaar alone gives 9.
        for (int n = 1; n < 9; n++) {
            if (npc.getBooleanOr("zone" + n + "_klaar", false)) {
                z = Math.max(z, n + 1);
            }
        }
        return Math.max(1, Math.min(9, z));
    }

    /** De open zone: de spelerzone, begrensd door wat de server open heeft (min. 1). */
    public static int hoogsteOpen(@Nullable CompoundTag npc, int serverOpen) {
        // Both inputs are floored at 1 first. Example: player zone 5 with server open 3 gives 3,
        // and server open 0 gives min(5, 1) = 1.
        return Math.max(1, Math.min(spelerZone(npc), Math.max(1, serverOpen)));
    }

    static String uitrustingSleutel() {
        if (uitrustingSleutel == null) {
            // Looks the key up in the registry on the first call. If the registry has no key for
            // the component, the fixed name is used instead.
            var id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(KernRegistry.UITRUSTING.get());
            uitrustingSleutel = id == null ? "guhs:vr_uitrusting" : id.toString();
        }
        return uitrustingSleutel;
    }

    /** De Vadsrijk-uitrusting van een item-tag, of {@code null} als dit geen uitrusting is. */
    @Nullable
    public static Uitrusting gear(CompoundTag c) {
        // A tag without a "components" compound is not gear. A component that fails to decode also
        // gives null, so loop then keeps descending into that tag.
        if (!(c.get("components") instanceof CompoundTag comps)) return null;
        Tag t = comps.get(uitrustingSleutel());
        return t == null ? null
                : Uitrusting.CODEC.parse(NbtOps.INSTANCE, t).result().orElse(null);
    }

    /** Vindt alle te-hoge uitrusting in één speler.dat. Er wordt niets verwijderd. */
    public static Resultaat scanDat(CompoundTag dat, int serverOpen) {
        // The player attachment is read from NeoForge's attachment compound. If the attachment or
        // its extra.npc tag is missing, hoogsteOpen gets null and the open zone becomes 1.
        CompoundTag kern = dat.getCompoundOrEmpty(NEOFORGE_ATTACHMENTS).getCompoundOrEmpty(KernRegistry.SPELER.getId().toString());
        int open = hoogsteOpen(kern.getCompoundOrEmpty("extra").getCompound("npc").orElse(null), serverOpen);
        List<Vondst> uit = new ArrayList<>();
        // The root gets a null weg because the whole file is never a removable find.
        loop(dat, "", open, serverOpen, uit, null);
        return new Resultaat(open, uit);
    }

    /**
     * Loopt de boom af: Vadsrijk-uitrusting wordt één vondst en er wordt niet verder in gezocht.
     * {@code weg} verwijdert deze tag uit z'n ouder; {@code null} betekent dat hij niet los te
     * verwijderen is.
     */
    static void loop(Tag tag, String pad, int open, int serverOpen, List<Vondst> uit, @Nullable Runnable weg) {
        if (tag instanceof CompoundTag c) {
            Uitrusting u = gear(c);
            // Stacks without a "count" are treated as a single item.
            int aantal = c.getIntOr("count", 1);
            if (u == null && c.get("item") instanceof CompoundTag item && c.contains("n")) {
                // een item met een los aantal "n"
                u = gear(item);
                // The long "n" is clamped into int range. Example: 5000000000 becomes 2147483647.
                aantal = (int) Math.min(Integer.MAX_VALUE, c.getLongOr("n", 1L));
            }
            // Recognised gear ends the descent whether or not it is too high. It is recorded only
            // when it is too high and a weg exists.
            if (u != null) {
                if (weg != null && teHoog(u, open)) uit.add(vondst(pad, u, aantal, open, weg));
                return;
            }
            // Walks a snapshot of the keys, so the loop is not tied to the live key set. Each
            // child gets a weg that removes its own key from this compound.
            for (String k : List.copyOf(c.keySet())) {
                Tag kind = c.get(k);
                if (k.equals(KARAKTERS) && kind instanceof CompoundTag lijst) {
                    // The character cabinet is scanned with each stored character's own open zone,
                    // not the owner's.
                    karakters(lijst, pad, serverOpen, uit);
                } else {
                    loop(kind, bij(pad, naam(k)), open, serverOpen, uit, () -> c.remove(k));
                }
            }
        } else if (tag instanceof ListTag l) {
            for (int i = 0; i < l.size(); i++) {
                Tag el = l.get(i);
                // Removal goes by identity rather than by index i, because earlier removals in the
                // same run shift the positions.
                loop(el, bij(pad, plekInLijst(el, i)), open, serverOpen, uit, () -> weg(l, el));
            }
        }
    }

    /**
     * De karakterkast: de opgeborgen karakters (s0..s9) en het archief, elk gescand met een eigen
     * open zone.
     */
    static void karakters(CompoundTag lijst, String pad, int serverOpen, List<Vondst> uit) {
        for (String k : List.copyOf(lijst.keySet())) {
            Tag t = lijst.get(k);
            // Accepts only two-character keys "s" plus a digit. Example: "s0" becomes "karakter 1"
            // and "s9" becomes "karakter 10".
            if (k.length() == 2 && k.charAt(0) == 's' && Character.isDigit(k.charAt(1))
                    && t instanceof CompoundTag s) {
                karakter(s, bij(pad, "karakter " + (k.charAt(1) - '0' + 1)), serverOpen, uit);
            } else if (k.equals("archief") && t instanceof ListTag l) {
                // Archive entries that are not compounds are skipped. Entries are numbered from 1
                // in the path.
                for (int i = 0; i < l.size(); i++) {
                    if (l.get(i) instanceof CompoundTag staat)
                        karakter(staat, bij(pad, "karakterarchief #" + (i + 1)), serverOpen, uit);
                }
            }
        }
    }

    /** Eén opgeborgen Vadsrijk-staat uit de kast; zonder 'data' valt er niets te scannen. */
    private static void karakter(CompoundTag s, String pad, int serverOpen, List<Vondst> uit) {
        if (!(s.get("data") instanceof CompoundTag data)) return;
        // The open zone comes from the character's own NPC data, still capped by serverOpen.
        int open = hoogsteOpen(data.getCompoundOrEmpty("extra").getCompound("npc").orElse(null), serverOpen);
        // The open zone is appended to the path so that log lines show which limit applied. The
        // data root itself gets no weg.
        loop(data, pad + " (open zone " + open + ")", open, serverOpen, uit, null);
    }

    private static void weg(ListTag l, Tag el) {
        // Compares with == so that only the very tag that was scanned is removed, even when equal
        // copies exist. Only the first match is removed.
        for (int i = 0; i < l.size(); i++) if (l.get(i) == el) {
            l.remove(i);
            return;
        }
    }

    /** Verwijdert een element (op identiteit) uit een lijst. */
    private static <T> void wegUit(List<T> l, T el) {
        for (int i = 0; i < l.size(); i++) if (l.get(i) == el) {
            l.remove(i);
            return;
        }
    }

    /** Waar het element in een lijst staat: het vaknummer als het een Slot heeft, anders de positie. */
    private static String plekInLijst(Tag el, int i) {
        // A tag with a "Slot" entry is labelled by its stored slot number and falls back to i if
        // that is unreadable. Without one it uses its 1-based position.
        if (el instanceof CompoundTag c && c.contains("Slot")) {
            return "vak " + c.getIntOr("Slot", i);
        }
        return "#" + (i + 1);
    }

    private static String bij(String pad, String deel) {
        // Empty parts leave the path unchanged. Example: "" plus "inventaris" gives "inventaris",
        // and that plus "vak 5" gives "inventaris > vak 5".
        if (deel.isEmpty()) return pad;
        return pad.isEmpty() ? deel : pad + " > " + deel;
    }

    /** Voor mensen leesbare namen van NBT-sleutels; een lege naam wordt in het pad overgeslagen. */
    static String naam(String k) {
        // Needs at least one character after "tab", and all of them must be digits. Example:
        // "tab0" becomes "tab 1", while a bare "tab" falls through unchanged.
        if (k.length() > 3 && k.startsWith("tab") && k.substring(3).chars().allMatch(Character::isDigit)) {
            return "tab " + (Integer.parseInt(k.substring(3)) + 1);
        }
        // Wrapper keys map to "", so they disappear from the path shown to the admin.
        if (k.equals(KernRegistry.SPELER.getId().toString())) return "";
        if (k.equals(OpslagRegistry.DATA.getId().toString())) return "opslag";
        return switch (k) {
            case NEOFORGE_ATTACHMENTS, "extra", "data" -> "";
            case "Inventory" -> "inventaris";
            case "equipment" -> "aangetrokken";
            case "EnderItems" -> "enderkist";
            case "rijk_inventaris" -> "Vadsrijk-inventaris (opgeborgen)";
            case "gevonden" -> "kist (gevonden)";
            case "opgeborgen" -> "thuis-inventaris (opgeborgen)";
            case "sieraden" -> "sieraden (gedragen)";
            case "knapzakken" -> "knapzak";
            case "tas" -> "materiaaltas";
            case "components" -> "in item";
            default -> k;
        };
    }

    private static Vondst vondst(String pad, Uitrusting u, int aantal, int open, Runnable weg) {
        // A find at the root with an empty path is shown as "?". The item zone is recomputed here
        // for display.
        return new Vondst(pad.isEmpty() ? "?" : pad, u.type(), u.zeldzaamheid(), u.level(),
                aantal, ZonePools.zoneVan(u.type()), open, weg);
    }

    /** Vindt te-hoge uitrusting in een container; {@code weg} maakt het vak leeg. */
    public static void scanContainer(Container c, String plek, int open, List<Vondst> uit) {
        // Reads each slot through Rollen.van. The slot index is copied into a final local so the
        // lambda can capture it, and the lambda empties the slot and marks the container changed.
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            Uitrusting u = Rollen.van(s);
            if (u != null && teHoog(u, open)) {
                var slot = i;
                uit.add(vondst(plek + " > vak " + i, u, s.getCount(), open, () -> {
                    c.setItem(slot, ItemStack.EMPTY);
                    c.setChanged();
                }));
            }
        }
    }

    /** Loopt een lijst item-tags af; {@code weg} haalt het element uit de lijst. */
    static void scanTagLijst(List<CompoundTag> lijst, String plek, int open, int serverOpen,
            List<Vondst> uit) {
        for (int i = 0; i < lijst.size(); i++) {
            CompoundTag t = lijst.get(i);
            // Each element's weg removes it from the list by identity, so it still works after
            // other elements are gone.
            loop(t, bij(plek, plekInLijst(t, i)), open, serverOpen, uit, () -> wegUit(lijst, t));
        }
    }

    /**
     * Scant een online speler: inventaris, enderkist, extra vakken, de Vadsrijk-data en de opslag.
     * Er wordt niets verwijderd.
     */
    public static Resultaat scanOnline(ServerPlayer p, int serverOpen) {
        SpelerData d = Spelers.data(p);
        // Unlike scanDat, the NPC data comes from the live SpelerData extra map.
        int open = hoogsteOpen(d.extra.get("npc"), serverOpen);
        List<Vondst> uit = new ArrayList<>();
        // The label depends on d.binnen, so the log shows which inventory was live at scan time.
        scanContainer(p.getInventory(), d.binnen ? "inventaris (Vadsrijk, live)" : "inventaris (live)", open, uit);
        scanContainer(p.getEnderChestInventory(), "enderkist", open, uit);
        for (ExtraVakken.Bron bron : ExtraVakken.ALLE) {
            List<ExtraVakken.Vak> vakken;
            // A source that throws while listing its slots is skipped, and the rest of the scan
            // goes on.
            try {
                vakken = bron.vakken(p);
            } catch (RuntimeException e) {
                continue;
            }
            for (int i = 0; i < vakken.size(); i++) {
                ExtraVakken.Vak v = vakken.get(i);
                ItemStack s = v.get();
                // A null stack from a slot counts as no gear.
                Uitrusting u = s == null ? null : Rollen.van(s);
                if (u != null && teHoog(u, open)) {
                    uit.add(vondst(bron.id() + " > vak " + i, u, s.getCount(), open,
                            () -> v.set(ItemStack.EMPTY)));
                }
            }
        }
        scanTagLijst(d.rijkInventaris, naam("rijk_inventaris"), open, serverOpen, uit);
        scanTagLijst(d.gevonden, naam("gevonden"), open, serverOpen, uit);
        scanTagLijst(d.opgeborgen, naam("opgeborgen"), open, serverOpen, uit);
        for (Map.Entry<String, CompoundTag> e : List.copyOf(d.sieraden.entrySet())) {
            Uitrusting u = gear(e.getValue());
            if (u != null && teHoog(u, open)) {
                String k = e.getKey();
                // Jewellery always counts as 1 item. Removal clears both the map and its cache.
                uit.add(vondst(naam("sieraden") + " > " + k, u, 1, open, () -> {
                    d.sieraden.remove(k);
                    d.sieradenCache.remove(k);
                }));
            }
        }
        // Extra entries are walked with a null weg at their root, so an entry that is itself gear
        // is not reported, only gear nested inside it. The cabinet key goes to karakters instead.
        for (Map.Entry<String, CompoundTag> e : List.copyOf(d.extra.entrySet())) {
            if (e.getKey().equals(KARAKTERS)) {
                karakters(e.getValue(), "", serverOpen, uit);
            } else {
                loop(e.getValue(), e.getKey(), open, serverOpen, uit, null);
            }
        }
        OpslagData o = Opslag.data(p);
        for (Map.Entry<String, OpslagData.Zak> e : o.knapzakken.entrySet()) {
            List<Vak> tabs = e.getValue().tabs;
            for (int i = 0; i < tabs.size(); i++) {
                // Backpack tabs are numbered from 1 in the label.
                scanContainer(tabs.get(i), "opslag > knapzak " + e.getKey() + " > tab " + (i + 1),
                        open, uit);
            }
        }
        for (int i = 0; i < o.bank.size(); i++) {
            scanContainer(o.bank.get(i), "opslag > bank > tab " + (i + 1), open, uit);
        }
        // The material amount is clamped to int for the count. Removal takes the entry out by
        // identity and bumps tasVersie.
        for (OpslagData.Materiaal m : List.copyOf(o.materialen)) {
            Uitrusting u = Rollen.van(m.soort);
            if (u != null && teHoog(u, open)) {
                uit.add(vondst("opslag > materiaaltas", u,
                        (int) Math.min(Integer.MAX_VALUE, m.aantal), open, () -> {
                            wegUit(o.materialen, m);
                            o.tasVersie++;
                        }));
            }
        }
        // Raw tag lists are scanned element by element, like the Vadsrijk inventories.
        for (Map.Entry<String, List<CompoundTag>> e : o.onleesbaar.entrySet()) {
            scanTagLijst(e.getValue(), "opslag > onleesbaar " + e.getKey(), open, serverOpen, uit);
        }
        return new Resultaat(open, uit);
    }

    /** Voert de verwijdering uit en geeft het aantal verwijderde vondsten terug. */
    public static int verwijder(List<Vondst> vondsten) {
        // Runs every removal in list order. The return value is the number of finds, not a checked
        // count of removals.
        for (Vondst v : vondsten) v.weg().run();
        return vondsten.size();
    }

    /** /loot opruimen [speler] [--echt] (alleen gamemasters). Zonder --echt is het een proefrun. */
    static void commando(RegisterCommandsEvent event) {
        // Produces four forms: /loot opruimen, with "--echt", with a player name, and with a
        // player name plus "--echt". Typing "alle" as the name also scans everyone, because voer
        // compares it case-insensitively.
        LiteralArgumentBuilder<CommandSourceStack> opruimen = Commands.literal("opruimen")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> voer(c.getSource(), "alle", false))
                .then(Commands.literal("--echt").executes(c -> voer(c.getSource(), "alle", true)))
                .then(Commands.argument("speler", StringArgumentType.word())
                        .suggests((c, b) -> {
                            // "alle" is offered ahead of the names of online players.
                            List<String> namen = new ArrayList<>(List.of("alle"));
                            namen.addAll(List.of(c.getSource().getServer().getPlayerNames()));
                            return SharedSuggestionProvider.suggest(namen, b);
                        })
                        .executes(c -> voer(c.getSource(), StringArgumentType.getString(c, "speler"),
                                false))
                        .then(Commands.literal("--echt")
                                .executes(c -> voer(c.getSource(),
                                        StringArgumentType.getString(c, "speler"), true))));
        event.getDispatcher().register(VadsrijkCommando.wortel(Commands.literal("loot")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(opruimen)));
    }

    /** Wie er onderzocht wordt: online (levend exemplaar) of offline (geladen player.dat). */
    private record Doel(String naam, UUID id, @Nullable ServerPlayer p, @Nullable CompoundTag dat) {}

    private static int voer(CommandSourceStack s, String wie, boolean echt) {
        MinecraftServer server = s.getServer();
        // Read once, so every target in one run is measured against the same server limit.
        int serverOpen = ZonePoort.open();
        List<Doel> doelen = new ArrayList<>();
        List<String> fouten = new ArrayList<>();

        if (wie.equalsIgnoreCase("alle")) {
            Set<UUID> online = new HashSet<>();
            // Online players are added first, and their UUIDs are remembered so their files are
            // not scanned a second time.
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                online.add(p.getUUID());
                doelen.add(new Doel(p.getGameProfile().name(), p.getUUID(), p, null));
            }
            // listFiles returns null when the directory cannot be listed, and then no offline
            // targets are added.
            File[] bestanden = spelerMap(server).toFile().listFiles((dir, n) -> n.endsWith(".dat"));
            if (bestanden != null) {
                for (File f : bestanden) {
                    UUID id;
                    try {
                        // Strips the 4-character ".dat" suffix. A name that is not a UUID is
                        // skipped.
                        id = UUID.fromString(f.getName().substring(0, f.getName().length() - 4));
                    } catch (IllegalArgumentException e) {
                        continue; // geen UUID-bestandsnaam
                    }
                    if (online.contains(id)) continue; // al als online speler meegenomen
                    // Without a cached profile the name falls back to the first 8 characters of
                    // the UUID.
                    String naam = server.services().nameToIdCache().get(id)
                            .map(NameAndId::name)
                            .orElse(id.toString().substring(0, 8));
                    var dat = server.getPlayerList().loadPlayerData(
                            new NameAndId(id, naam)).orElse(null);
                    if (dat == null) {
                        fouten.add(naam + ": spelerbestand onleesbaar, overgeslagen");
                    } else if (heeftVadsrijk(dat)) {
                        doelen.add(new Doel(naam, id, null, dat));
                    }
                }
            }
        } else {
            ServerPlayer p = server.getPlayerList().getPlayerByName(wie);
            if (p != null) {
                doelen.add(new Doel(p.getGameProfile().name(), p.getUUID(), p, null));
            } else {
                // An offline lookup goes through the profile cache. An unknown name and an
                // unreadable file each stop the command with 0.
                var n = server.services().nameToIdCache().get(wie).orElse(null);
                var dat = n == null ? null : server.getPlayerList().loadPlayerData(n).orElse(null);
                if (n == null) {
                    s.sendFailure(Component.literal("Onbekende speler: " + wie
                            + " (niet online en niet in de profielcache)."));
                    return 0;
                }
                if (dat == null) {
                    s.sendFailure(Component.literal(n.name()
                            + " is offline en heeft geen leesbaar spelerbestand: niets te doen."));
                    return 0;
                }
                doelen.add(new Doel(n.name(), n.id(), null, dat));
            }
        }

        s.sendSuccess(() -> Component.literal("Vadsrijk-loot opruimen"
                + (echt ? " (ECHT: wordt verwijderd)" : " (proefrun: er wordt niets verwijderd)")
                + " - server open t/m zone " + serverOpen + ", " + doelen.size() + " speler(s).")
                .withStyle(ChatFormatting.GOLD), true);

        // regels keeps counting past the cap, so the overflow message can report the exact number
        // left over. Example: 75 lines show 60 and report 15 more.
        int regels = 0, totaal = 0, spelersMet = 0;
        for (Doel d : doelen) {
            Resultaat r;
            try {
                // bij een echte run eerst open menu's sluiten en het item op de cursor terugzetten
                if (d.p() != null && echt) {
                    Opslag.sluit(d.p());
                    if (d.p().containerMenu != d.p().inventoryMenu) d.p().closeContainer();
                    ItemStack cursor = d.p().inventoryMenu.getCarried();
                    if (!cursor.isEmpty()) {
                        d.p().inventoryMenu.setCarried(ItemStack.EMPTY);
                        d.p().getInventory().placeItemBackInInventory(cursor);
                    }
                }
                r = d.p() != null ? scanOnline(d.p(), serverOpen) : scanDat(d.dat(), serverOpen);
            } catch (RuntimeException e) {
                LOG.error("Vadsrijk-loot opruimen: scan of {} ({}) failed", d.naam(), d.id(), e);
                fouten.add(d.naam() + ": scan mislukt (" + e + "), zie serverlog");
                continue;
            }
            // Players without finds get no header and do not count in spelersMet.
            if (r.vondsten().isEmpty()) continue;
            spelersMet++;
            totaal += r.vondsten().size();
            String wat = d.p() != null ? "online" : "offline";
            // Copied into a local so the message lambda can capture it.
            int open = r.open();
            s.sendSuccess(() -> Component.literal(d.naam() + " (" + wat + ", open t/m zone "
                    + open + "): " + r.vondsten().size() + " item(s)")
                    .withStyle(ChatFormatting.YELLOW), false);

            for (Vondst v : r.vondsten()) {
                LOG.info("Vadsrijk-loot opruimen{}: {} ({}) {}: {} {} lv{} x{} (zone {} > open zone {})",
                        echt ? " REMOVED" : " (dry run)", d.naam(), d.id(), v.plek(), v.type(),
                        v.zeldzaamheid().name().toLowerCase(Locale.ROOT),
                        v.level(), v.aantal(), v.itemZone(), v.open());
                // Post-increment: the line number is checked before it is bumped, so exactly
                // MAX_REGELS lines reach the chat.
                if (regels++ < MAX_REGELS) s.sendSuccess(() -> regel(v), false);
            }

            if (echt) {
                verwijder(r.vondsten());
                // Online removal works on live objects, so the inventory is marked changed,
                // broadcast and synced.
                if (d.p() != null) {
                    d.p().getInventory().setChanged();
                    d.p().inventoryMenu.broadcastChanges();
                    Spelers.sync(d.p());
                } else {
                    if (!schrijf(server, d)) {
                        fouten.add(d.naam() + ": offline spelerbestand NIET weggeschreven (zie serverlog); niets verwijderd");
                        // When the write fails, the edited tag never reaches disk, so these finds
                        // are taken back out of the total.
                        totaal -= r.vondsten().size();
                    }
                }
            }
        }
        // Shown only when at least one line was held back from the chat.
        if (regels > MAX_REGELS) {
            int meer = regels - MAX_REGELS;
            s.sendSuccess(() -> Component.literal("... en nog " + meer + " regel(s): zie de serverlog.")
                    .withStyle(ChatFormatting.GRAY), false);
        }
        for (String f : fouten) s.sendFailure(Component.literal(f));

        // Copied into final locals so the message lambda can capture them.
        int t = totaal, m = spelersMet;
        s.sendSuccess(() -> Component.literal("Totaal: " + t + " item(s) boven de zone bij "
                + m + " speler(s)"
                + (echt ? " verwijderd (elk item staat in de serverlog)."
                        : ". Verwijderen: zelfde commando met --echt."))
                .withStyle(ChatFormatting.GOLD), true);
        // The list of places that are not reached is shown only on dry runs.
        if (!echt) {
            s.sendSuccess(() -> Component.literal("Niet bereikt (niet per speler): marktaanbiedingen, de bondsbank, items in de wereld of in geplaatste blokken.")
                    .withStyle(ChatFormatting.GRAY), false);
        }
        return totaal;
    }

    /** Eén schermregel voor een vondst. */
    private static Component regel(Vondst v) {
        // Base types that are not known show the raw type string instead of a translated name.
        BasisType bt = BasisTypes.van(v.type());
        MutableComponent naam = (bt != null ? Component.translatable(bt.naamKey()) : Component.literal(v.type()))
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(v.zeldzaamheid().rgb)));
        return Component.literal("  - " + v.plek() + ": ").withStyle(ChatFormatting.GRAY)
                .append(naam)
                .append(Component.literal(" [" + v.type()
                        + (v.aantal() > 1 ? " x" + v.aantal() : "") + "] zone " + v.itemZone()
                        + " > " + v.open() + ", "
                        + v.zeldzaamheid().name().toLowerCase(Locale.ROOT)
                        + ", lv " + v.level()).withStyle(ChatFormatting.GRAY));
    }

    /** De map met de spelerbestanden. */
    static Path spelerMap(MinecraftServer server) {
        return server.getPlayerList().getPlayerIo().getPlayerDir().toPath();
    }

    /** Heeft dit spelerbestand Vadsrijk-data ({@link KernRegistry#SPELER} of de opslag)? */
    static boolean heeftVadsrijk(CompoundTag dat) {
        // Checks for either attachment, so files that hold only storage data also count.
        CompoundTag a = dat.getCompoundOrEmpty(NEOFORGE_ATTACHMENTS);
        return a.contains(KernRegistry.SPELER.getId().toString())
                || a.contains(OpslagRegistry.DATA.getId().toString());
    }

    /**
     * Schrijft een opgeruimd offline spelerbestand terug: eenmalig eerst een backup
     * ({@code [uuid].dat_voor_opruimen}), daarna via een tijdelijk bestand veilig vervangen
     * (het oude bestand als {@code [uuid].dat_old}). Niet als de speler intussen online is.
     */
    private static boolean schrijf(MinecraftServer server, Doel d) {
        // Refuses to write while the player is online, and returns false so that voer reports the
        // failure.
        if (server.getPlayerList().getPlayer(d.id()) != null) {
            LOG.error("Vadsrijk-loot opruimen: {} logged in during the cleanup, file not written",
                    d.naam());
            return false;
        }
        try {
            Path map = spelerMap(server);
            Path echt = map.resolve(d.id() + ".dat");
            Path backup = map.resolve(d.id() + ".dat_voor_opruimen");
            // Makes the backup only once. A later run keeps the first backup and does not
            // overwrite it.
            if (Files.isRegularFile(echt) && !Files.exists(backup)) {
                Files.copy(echt, backup, StandardCopyOption.COPY_ATTRIBUTES);
            }
            // Stamps the current data version before the tag is written.
            CompoundTag dat = NbtUtils.addCurrentDataVersion(d.dat());
            // The temp file is created in the same directory. safeReplaceFile then puts it in
            // place of the .dat and keeps the previous file as .dat_old.
            Path tmp = Files.createTempFile(map, d.id() + "-", ".dat");
            NbtIo.writeCompressed(dat, tmp);
            Util.safeReplaceFile(echt, tmp, map.resolve(d.id() + ".dat_old"));
            LOG.info("Vadsrijk-loot opruimen: wrote {} ({}), backup {}", d.naam(), echt, backup);
            return true;
        } catch (Exception e) {
            LOG.error("Vadsrijk-loot opruimen: could not write the player file of {} ({})",
                    d.naam(), d.id(), e);
            return false;
        }
    }
}
