package nl.qualero.guhs.feature.vadsrijk.zone3.systemen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * Het premiebord van zone 3: dagpremies, contracten en de penningenwinkel.
 * Alle acties lopen via een server-payload — de client vertelt alleen wat hij
 * wil, de server beslist en stuurt daarna het nieuwe beeld terug.
 */
public final class Premiebord {

    private Premiebord() {}

    /**
     * Registreert de twee richtingen: het beeld naar de client en de acties naar de server.
     */
    static void register(net.neoforged.neoforge.network.registration.PayloadRegistrar r) {
        // The client only hands the view on to ontvanger, which does nothing until the client side
        // replaces it.
        r.playToClient(Scherm.TYPE, Scherm.STREAM_CODEC, (p, c) -> ontvanger.accept(p));
        // Actions run only for a ServerPlayer sender. The client sends just the action name and
        // arguments, and doe decides everything.
        r.playToServer(Doe.TYPE, Doe.STREAM_CODEC, (p, c) -> {
            var spelerAbstract = c.player();
            if (spelerAbstract instanceof ServerPlayer sp) doe(sp, p.actie(), p.args());
        });
    }

    public static final String PREMIES = "premies";
    public static final String JACHT = "jacht";
    public static final String WINKEL = "winkel";

    /**
     * De ontvanger (client) van het beeld; standaard doet hij niets.
     */
    public static java.util.function.Consumer<Scherm> ontvanger = p -> {};

    /** Het beeld. data: tab, saldi, premies, voortgang, claims, contracten, winkel; items: de winkelitems. */
    public record Scherm(CompoundTag data, java.util.List<ItemStack> items) implements net.minecraft.network.protocol.common.custom.CustomPacketPayload {
        public static final net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<Scherm> TYPE =
                new net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<>(nl.qualero.guhs.Guhs.id("vr_z3_systemen_bord"));
        public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, Scherm> STREAM_CODEC =
                net.minecraft.network.codec.StreamCodec.composite(
                        net.minecraft.network.codec.ByteBufCodecs.COMPOUND_TAG, Scherm::data,
                        ItemStack.OPTIONAL_STREAM_CODEC.apply(
                                net.minecraft.network.codec.ByteBufCodecs.list()), Scherm::items,
                        Scherm::new);

        @Override
        public net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<? extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Een actie van de client: de naam en haar argumenten. */
    public record Doe(String actie, CompoundTag args) implements net.minecraft.network.protocol.common.custom.CustomPacketPayload {
        public static final net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<Doe> TYPE =
                new net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<>(nl.qualero.guhs.Guhs.id("vr_z3_systemen_bord_doe"));
        public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, Doe> STREAM_CODEC =
                net.minecraft.network.codec.StreamCodec.composite(
                        net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8, Doe::actie,
                        net.minecraft.network.codec.ByteBufCodecs.COMPOUND_TAG, Doe::args,
                        Doe::new);

        @Override
        public net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<? extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * De server-kant: opent het bord voor een speler.
     */
    public static void open(ServerPlayer p, String tab) {
        // Outside Vadsrijk nothing is sent, so the board does not open.
        if (!Vadsrijk.in(p)) return;
        stuur(p, tab, "");
    }

    /**
     * Een actie van de speler; alleen binnen Vadsrijk. Een onbekende actie stuurt niets terug.
     */
    static void doe(ServerPlayer p, String actie, CompoundTag args) {
        // Both Vadsrijk.in and the player's binnen flag must hold. Otherwise the action is dropped
        // and no view is sent back.
        if (!Vadsrijk.in(p) || !Spelers.data(p).binnen) return;
        // Without a "tab" argument the reply shows the premies tab.
        String tab = args.getStringOr("tab", PREMIES);
        String msg;
        switch (actie) {
            // A missing "slot" becomes -1, which claim and ruil reject as out of range.
            case "claim"    -> msg = Premies.claim(p, args.getIntOr("slot", -1));
            case "ruil"     -> msg = Premies.ruil(p, args.getIntOr("slot", -1));
            case "contract" -> msg = Contracten.neem(p, args.getStringOr("id", ""));
            case "koop"     -> msg = Premies.koop(p, args.getStringOr("id", ""));
            // "tab" only re-sends the view for the chosen tab, with an empty message.
            case "tab"      -> msg = "";
            // A null message means nothing is sent back.
            default         -> msg = null;
        }
        if (msg != null) stuur(p, tab, msg);
    }

    /** Bouwt de bordgegevens; de winkelitems komen in {@code items}, waarnaar de gegevens op index verwijzen. */
    static CompoundTag data(ServerPlayer p, String tab, java.util.List<ItemStack> items) {
        CompoundTag d = new CompoundTag();
        d.putString("tab", tab);
        d.putLong("munten", Spelers.data(p).munten);
        d.putInt("penningen", Z3Data.penningen(p));
        d.putInt("veren", Z3Data.veren(p));
        d.putInt("verenNodig", 25);
        d.putInt("level", Spelers.level(p));
        // Same value as Premies.MIN_LEVEL, but written separately, so changing one does not change
        // the other.
        d.putInt("minLevel", 40);
        d.putInt("contractLevel", 45);
        d.putLong("reset", Z3Data.secondenTotReset());

        CompoundTag t = Premies.vandaag(p);
        d.putBoolean("geruild", t.getBooleanOr("geruild", false));
        d.putInt("weekN", t.getIntOr("weekN", 0));
        d.putInt("weekDoel", Premies.WEEKDOEL);
        d.putBoolean("weekKist", t.getBooleanOr("weekKist", false));

        ListTag l = new ListTag();
        java.util.List<String> ids = Premies.ids(p);
        // i is the slot index that voortgang and geclaimd use. An id missing from POOL is left out
        // of the list, but the slot numbering still follows ids.
        for (int i = 0; i < ids.size(); i++) {
            Premies.Premie x = Premies.POOL.get(ids.get(i));
            if (x == null) continue;
            CompoundTag e = new CompoundTag();
            e.putString("key", x.naamKey());
            e.putInt("aantal", x.aantal());
            e.putInt("voortgang", Premies.voortgang(p, i));
            e.putBoolean("geclaimd", Premies.geclaimd(p, i));
            e.putBoolean("baas", x.baas());
            l.add(e);
        }
        d.put("premies", l);

        ListTag c = new ListTag();
        for (String id : Contracten.vandaag()) {
            CompoundTag e = new CompoundTag();
            e.putString("id", id);
            e.putString("key", Contracten.naamKey(id));
            c.add(e);
        }
        d.put("contracten", c);
        d.putString("actief", Contracten.actief(p));

        // Elke waar verwijst met "item" naar haar index in de itemlijst van het beeld.
        ListTag w = new ListTag();
        for (Premies.Waar x : Premies.WINKEL) {
            CompoundTag e = new CompoundTag();
            e.putString("id", x.id());
            e.putString("key", x.naamKey());
            e.putInt("prijs", x.prijs());
            // The index is taken before the add, so it points at the stack added on the next line.
            // For example, the first waar gets 0 and the second gets 1, even if items was not
            // empty on entry.
            e.putInt("item", items.size());
            // The supplier is called again on every build, so each view gets fresh stacks.
            items.add(x.item().get());
            w.add(e);
        }
        d.put("winkel", w);
        return d;
    }

    /** server-kant: stuur het bord-beeld naar de speler. */
    static void stuur(ServerPlayer p, String tab, String melding) {
        java.util.List<ItemStack> items = new java.util.ArrayList<>();
        CompoundTag d = data(p, tab, items);
        // Set after data() builds the tag, and data() never writes "melding", so nothing is
        // overwritten.
        d.putString("melding", melding);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, new Scherm(d, items));
    }
}
