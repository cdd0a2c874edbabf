/*
 * Serves the menu from the server side. It registers a /menu command and two payloads, the client
 * request Vraag and the server reply Antwoord. The command sends an "open" Antwoord carrying the
 * tab name. The client then asks for data with a Vraag, and on the main thread beantwoord answers
 * players in Vadsrijk with character, travel-map or boss-book data. Each reply is an NBT compound
 * plus an item list, and on the client every Antwoord is handed to the consumer in ontvanger.
 */
package nl.qualero.guhs.feature.vadsrijk.menu;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.bazenboek.Bazenboek;
import nl.qualero.guhs.feature.vadsrijk.karakter.Karakter;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPayloads;
import nl.qualero.guhs.feature.vadsrijk.npc.Reiskaart;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

import org.slf4j.Logger;

public final class MenuServer {

    /**
     * Receives every Antwoord that reaches the client. The default discards it, so client code
     * must replace it to see replies.
     */
    public static Consumer<Antwoord> ontvanger = a -> { };

    /**
     * Each hook gets the player and the character tag and may add to it. The copy-on-write list
     * lets hooks be added while karakter is iterating.
     */
    public static final List<BiConsumer<ServerPlayer, CompoundTag>>
            KARAKTER_EXTRA = new CopyOnWriteArrayList<>();
    /**
     * This order fixes the index of each stack in the gear list the client receives.
     */
    public static final Slot[] GEAR = {
            Slot.WAPEN, Slot.HOOFD, Slot.BORST, Slot.BENEN, Slot.VOETEN,
            Slot.RING, Slot.RING2, Slot.KETTING, Slot.OORBEL, Slot.ARMBAND, Slot.HANDSCHOENEN, Slot.CAPE
    };

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Used only for command suggestions; the tab argument is not checked against it.
     */
    public static final List<String> TABS = new CopyOnWriteArrayList<>(List.of(
            "karakter", "skillboom", "questlog", "voltooiing", "rijdieren",
            "zeilbootje", "huisdieren", "kledingkast", "knapzak", "materiaaltas", "ambachten", "puzzels", "ridders",
            "reiskaart", "bazen", "instellingen"));

    private MenuServer() {
    }

    public static void register(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(MenuServer::commando);
    }

    private static void commando(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> m = Commands.literal("menu")
                .executes(c -> {
                    // Without an argument the tab is the empty string.
                    open(c.getSource().getPlayerOrException(), "");
                    return 1;
                })
                .then(Commands.argument("tab", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(TABS, b))
                        .executes(c -> {
                            open(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "tab"));
                            return 1;
                        }));
        // The literal is registered under the root that VadsrijkCommando.wortel builds around it.
        event.getDispatcher().register(VadsrijkCommando.wortel(m));
    }

    public static void open(ServerPlayer p, String tab) {
        CompoundTag t = new CompoundTag();
        t.putString("tab", tab);
        PacketDistributor.sendToPlayer(p, new Antwoord("open", t, List.of()));
    }

    public static void payloads(PayloadRegistrar r) {
        r.playToServer(Vraag.TYPE, Vraag.STREAM_CODEC, (Vraag m, IPayloadContext c) -> {
            // Only server players are answered, and the work is queued to the main thread because
            // beantwoord reads live player state.
            if (c.player() instanceof ServerPlayer sp) c.enqueueWork(() -> beantwoord(sp, m.wat()));
        });
        r.playToClient(Antwoord.TYPE, Antwoord.STREAM_CODEC, (Antwoord m, IPayloadContext c) -> ontvanger.accept(m));
    }

    static void beantwoord(ServerPlayer p, String wat) {
        // Players outside Vadsrijk and unknown request names get no reply at all.
        if (!Vadsrijk.in(p)) return;
        switch (wat) {
            case "karakter" -> PacketDistributor.sendToPlayer(p, new Antwoord(wat, karakter(p), gear(p)));
            case "reiskaart" -> PacketDistributor.sendToPlayer(p, new Antwoord(wat, reiskaart(p), List.of()));
            case "bazen" -> PacketDistributor.sendToPlayer(p, new Antwoord(wat, Bazenboek.scherm(p), List.of()));
            default -> {
            }
        }
    }

    public static CompoundTag karakter(ServerPlayer p) {
        CompoundTag t = new CompoundTag();
        SpelerData d = Spelers.data(p);
        t.putString("naam", Karakter.naam(p));
        t.putString("modus", Karakter.modus(p).naamKey());
        t.putBoolean("pensioen", Karakter.gepensioneerd(p));
        int lv = d.level();
        t.putInt("level", lv);
        long gx = d.generiekXp;
        // Sends progress within the current level: total generic xp minus the total needed to
        // reach that level.
        t.putLong("xp", gx - Levels.totaalVoorGeneriek(lv));
        // From level 100 up the next-level requirement is sent as 0.
        t.putLong("xpNodig", lv >= 100 ? 0L : Levels.xpVoorGeneriek(lv));
        // At the zone cap the requirement is forced to 0, and cap fields are added with the next
        // zone limited to 6.
        if (ZonePoort.opPlafond(p, d)) {
            t.putLong("xpNodig", 0L);
            t.putString("maxKey", "vadsrijk.zonepoort.menu.max");
            t.putLong("gespaard", ZonePoort.gespaard(d, null));
            t.putInt("volgendeZone", Math.min(6, ZonePoort.hoogste(p) + 1));
            t.putInt("cap", ZonePoort.plafond(p));
        }
        Klasse k = Spelers.klasse(p);
        t.putString("klasse", k.naamKey());
        // The title is chosen from the level of the active class, not the generic level.
        t.putString("titel", k.titelKey(d.level(k.id())));
        t.putInt("klasseLevel", d.level(k.id()));
        ListTag kl = new ListTag();
        // Adds one entry per class; actief marks the player's current class.
        for (Klasse o : Klassen.alle()) {
            CompoundTag c = new CompoundTag();
            c.putString("naam", o.naamKey());
            c.putInt("lv", d.level(o.id()));
            c.putBoolean("actief", o.id().equals(k.id()));
            c.putDouble("inhaal", Spelers.inhaalFactor(d, o.id()));
            kl.add(c);
        }
        t.put("klassen", kl);
        t.putLong("munten", d.munten);
        t.putDouble("wapenSchade", Spelers.wapenSchade(p));

        Stats s = Spelers.stats(p);
        ListTag sl = new ListTag();
        for (Stat st : Stat.values()) {
            double v = s.get(st);
            // Stats within 0.005 of zero are skipped unless they are main stats, so main stats are
            // always listed.
            if (Math.abs(v) < 0.005 && !st.hoofd()) continue;
            CompoundTag c = new CompoundTag();
            c.putString("k", st.key());
            c.putDouble("v", v);
            c.putBoolean("p", st.procent);
            c.putBoolean("h", st.hoofd());
            sl.add(c);
        }
        t.put("stats", sl);
        // An empty "extra" list is put in before the hooks run, so they can append to it.
        t.put("extra", new ListTag());
        for (BiConsumer<ServerPlayer, CompoundTag> f : KARAKTER_EXTRA) {
            // Each hook is caught on its own, so a failing hook only logs a warning and the other
            // hooks and the reply still go ahead.
            try { f.accept(p, t); } catch (RuntimeException e) { LOG.warn("[vadsrijk menu] karakter extra failed", e); }
        }
        return t;
    }

    /**
     * Returns one stack per GEAR entry, in GEAR order. The weapon comes from the main hand, armour
     * from its vanilla slot, and the rest from Sieraden. Copies are sent so the reply holds no
     * live inventory stacks.
     */
    public static List<ItemStack> gear(ServerPlayer p) {
        List<ItemStack> l = new ArrayList<>();
        for (Slot s : GEAR) {
            if (s == Slot.WAPEN) {
                l.add(p.getMainHandItem().copy());
            } else if (s.vanilla != null) {
                l.add(p.getItemBySlot(s.vanilla).copy());
            } else {
                l.add(Sieraden.get(p, s).copy());
            }
        }
        return l;
    }

    /**
     * Flattens the travel map into NBT; the keys must match those reiskaartVan reads.
     */
    public static CompoundTag reiskaart(ServerPlayer p) {
        NpcPayloads.Reiskaart k = Reiskaart.bouw(p);
        CompoundTag t = new CompoundTag();
        t.putString("hier", k.hier());
        ListTag l = new ListTag();
        for (NpcPayloads.ReisPlek pl : k.plekken()) {
            CompoundTag c = new CompoundTag();
            c.putString("id", pl.id());
            c.putInt("staat", pl.staat());
            c.putString("reden", pl.reden());
            c.putInt("arg", pl.arg());
            l.add(c);
        }
        t.put("plekken", l);
        t.putInt("x", k.x());
        t.putInt("z", k.z());
        ListTag n = new ListTag();
        for (NpcPayloads.ReisNaam rn : k.namen()) {
            CompoundTag c = new CompoundTag();
            c.putString("g", rn.gebied());
            c.putInt("zone", rn.zone());
            c.putInt("x", rn.x());
            c.putInt("z", rn.z());
            n.add(c);
        }
        t.put("namen", n);
        ListTag v = new ListTag();
        for (NpcPayloads.ReisVuur rv : k.vuren()) {
            CompoundTag c = new CompoundTag();
            c.putInt("x", rv.x());
            c.putInt("z", rv.z());
            c.putInt("zone", rv.zone());
            v.add(c);
        }
        t.put("vuren", v);
        return t;
    }

    /**
     * Rebuilds the travel map from reiskaart's tag; missing keys become empty strings or 0 and
     * missing lists become empty.
     */
    public static NpcPayloads.Reiskaart reiskaartVan(CompoundTag t) {
        List<NpcPayloads.ReisPlek> l = new ArrayList<>();
        ListTag pl = t.getListOrEmpty("plekken");
        for (int i = 0; i < pl.size(); i++) {
            CompoundTag c = pl.getCompoundOrEmpty(i);
            l.add(new NpcPayloads.ReisPlek(c.getStringOr("id", ""), c.getIntOr("staat", 0),
                    c.getStringOr("reden", ""), c.getIntOr("arg", 0)));
        }
        List<NpcPayloads.ReisNaam> n = new ArrayList<>();
        ListTag namenLijst = t.getListOrEmpty("namen");
        for (int i = 0; i < namenLijst.size(); i++) {
            CompoundTag c = namenLijst.getCompoundOrEmpty(i);
            n.add(new NpcPayloads.ReisNaam(c.getStringOr("g", ""), c.getIntOr("zone", 0),
                    c.getIntOr("x", 0), c.getIntOr("z", 0)));
        }
        List<NpcPayloads.ReisVuur> v = new ArrayList<>();
        ListTag vl = t.getListOrEmpty("vuren");
        for (int i = 0; i < vl.size(); i++) {
            CompoundTag c = vl.getCompoundOrEmpty(i);
            v.add(new NpcPayloads.ReisVuur(c.getIntOr("x", 0), c.getIntOr("z", 0), c.getIntOr("zone", 0)));
        }
        return new NpcPayloads.Reiskaart(t.getStringOr("hier", ""), l, t.getIntOr("x", 0), t.getIntOr("z", 0), n, v);
    }

    /**
     * Carries only the name of the requested data, which beantwoord switches on.
     */
    public record Vraag(String wat) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Vraag> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("vr_menu_vraag"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Vraag> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Vraag::wat, Vraag::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Antwoord(String wat, CompoundTag data, List<ItemStack> items) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Antwoord> TYPE =
                new CustomPacketPayload.Type<>(Guhs.id("vr_menu_antwoord"));
        /**
         * Encodes fields in the order wat, data, items. The optional item codec allows empty
         * stacks, which gear sends for empty slots.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Antwoord> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Antwoord::wat,
                ByteBufCodecs.COMPOUND_TAG, Antwoord::data,
                ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list()), Antwoord::items,
                Antwoord::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
