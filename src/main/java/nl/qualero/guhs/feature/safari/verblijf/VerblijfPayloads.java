/*
 * Carries the habitat board between server and client in two payloads. Open sends the full board
 * state to the player as a CompoundTag. Doe brings back a button press as a board position, an
 * action index, a number and a text. open, ververs and openSamenstellen each recompute the board
 * with herreken, build the tag with staat and send it; doe checks a Doe, dispatches on its Actie
 * and then sends the refreshed state. On the client the received tag goes to the replaceable
 * opener consumer, which does nothing until client code sets it.
 */
package nl.qualero.guhs.feature.safari.verblijf;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.bouwhulp.helpers.Bouwopdracht;
import nl.qualero.guhs.feature.guhpixel.Klok;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;

/**
 * Het verhaal tussen het bord en de spelers: een bord gaat open als de
 * verzorger het raakt, stuurt de stand van zaken mee, en ontvangt wat hij doet.
 *
 * <p>Alles dat hier binnenkomt komt van de client; de server controleert
 * afstand en rechten daarom opnieuw.</p>
 */
public final class VerblijfPayloads {

    private VerblijfPayloads() {}

    /** De dingen die de verzorger met het bord kan doen. De volgorde mag niet veranderen. */
    public enum Actie {
        /**
         * The ordinal is what travels as Doe.actie, so inserting or reordering constants changes
         * what a client's number means. The BOUW_ block maps onto Bouwopdracht.Knop by offset:
         * BOUW_ZOEK is ordinal 16 and BOUW_KIES is 14, giving Knop index 2.
         */
        VERVERS, NAAM, TERUG, VERSTOP, STRAAL, VORM, BREEDTE, DIEPTE, RAND, SLAAPPLEK, SLAAPPLEK_WEG, CADEAUS,
        BEZORG_KIES, BEZORG_STUUR, BOUW_KIES, BOUW_VARIANT, BOUW_ZOEK, BOUW_WIJS, BOUW_HERBEREKEN, BOUW_BEDIEN,
        BOUW_STOP, BOUW_VERBLIJF, SLAAPPLEK_WIJS, VERBLIJF_GOED, VERBLIJF_WEG, VERBLIJF_LIJSTJE, FAMILIE
    }

    /** Wat er op het bord staat. */
    public record Open(CompoundTag data) implements CustomPacketPayload {
        /**
         * Identifier of the server-to-client payload; the codec sends just the one compound tag.
         */
        public static final CustomPacketPayload.Type<Open> TYPE = new CustomPacketPayload.Type<>(Guhs.id("verblijf_open"));
        public static final StreamCodec<FriendlyByteBuf, Open> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, Open::data, Open::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Hands the tag to whatever opener is currently installed; with the default consumer the
         * tag is ignored.
         */
        public static void handle(Open p, IPayloadContext context) {
            opener.accept(p.data());
        }
    }

    /**
     * Wat de verzorger wil, op welk bord. De server gelooft zijn positie en
     * zijn klik nooit alleen.
     */
    public record Doe(BlockPos pos, int actie, int waarde, String tekst) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Doe> TYPE = new CustomPacketPayload.Type<>(Guhs.id("verblijf_doe"));
        /**
         * Field order in the codec defines the wire layout; the text is limited to 64 characters
         * by stringUtf8(64).
         */
        public static final StreamCodec<FriendlyByteBuf, Doe> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Doe::pos,
                ByteBufCodecs.VAR_INT, Doe::actie,
                ByteBufCodecs.VAR_INT, Doe::waarde,
                ByteBufCodecs.stringUtf8(64), Doe::tekst,
                Doe::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Only a ServerPlayer sender reaches doe, so the request is handled with the server-side
         * player who sent it.
         */
        public static void handle(Doe p, IPayloadContext context) {
            if (context.player() instanceof ServerPlayer sp) doe(sp, p);
        }
    }

    /**
     * Open is registered as client-bound and Doe as server-bound; neither payload can be sent
     * before this runs.
     */
    static void register(PayloadRegistrar registrar) {
        registrar.playToClient(Open.TYPE, Open.STREAM_CODEC, (p, c) -> Open.handle(p, c));
        registrar.playToServer(Doe.TYPE, Doe.STREAM_CODEC, (p, c) -> Doe.handle(p, c));
    }

    /** Opent het bord voor de speler. */
    public static void open(ServerPlayer p, VerblijfsbordBlockEntity be) {
        stuur(p, be, false);
    }

    /** Opent het bord om de familie samen te stellen. */
    public static void openSamenstellen(ServerPlayer p, VerblijfsbordBlockEntity be) {
        // Same as stuur, but it sets Samenstellen instead of AlleenVerversen, so the client can
        // tell a family-composition opening apart.
        if (!(p.level() instanceof ServerLevel level)) return;
        be.herreken(level);
        CompoundTag t = staat(p, level, be);
        t.putBoolean("Samenstellen", true);
        PacketDistributor.sendToPlayer(p, new Open(t));
    }

    /** Ververst het openstaande bord, bijvoorbeeld na een knop. */
    static void ververs(ServerPlayer p, VerblijfsbordBlockEntity be) {
        stuur(p, be, true);
    }

    /**
     * herreken runs before staat, so the tag reflects the current board; open passes false and
     * ververs passes true, letting the client tell a fresh opening from a refresh.
     */
    private static void stuur(ServerPlayer p, VerblijfsbordBlockEntity be, boolean alleenVerversen) {
        if (!(p.level() instanceof ServerLevel level)) return;
        be.herreken(level);
        CompoundTag t = staat(p, level, be);
        t.putBoolean("AlleenVerversen", alleenVerversen);
        PacketDistributor.sendToPlayer(p, new Open(t));
    }

    /** De hele stand van zaken van het bord, voor de client. */
    static CompoundTag staat(ServerPlayer p, ServerLevel level, VerblijfsbordBlockEntity be) {
        // Keys are read by the client by name. Slaapplek, Weg, the Eisen extras and the courier
        // fields are only present when their condition holds, so their absence carries meaning.
        CompoundTag t = new CompoundTag();
        String soort = be.soort();
        t.putLong("Pos", be.getBlockPos().asLong());
        t.putString("Soort", soort);
        t.putString("Eigenaar", be.eigenaarNaam());
        t.putBoolean("Mag", be.magBewerken(p));
        t.putInt("Straal", be.straal());
        t.putBoolean("Rechthoek", be.rechthoek());
        t.putInt("Breedte", be.breedte());
        t.putInt("Diepte", be.diepte());
        if (be.slaapplek() != null) t.putLong("Slaapplek", be.slaapplek().asLong());

        ListTag dieren = new ListTag();
        t.putBoolean("Geslacht", VerblijfsbordBlockEntity.heeftGeslacht(soort));
        t.putBoolean("FamilieGekozen", be.familieGekozen());
        // One entry per family slot, always FAMILIE.length entries. Entity is the network id of
        // the loaded animal, or -1 with an empty Stemming when the member is unset or not loaded
        // in this level.
        for (int i = 0; i < VerblijfsbordBlockEntity.FAMILIE.length; i++) {
            CompoundTag d = new CompoundTag();
            d.putString("Rol", be.rol(i));
            d.putBoolean("Actief", be.lidActief(i));
            d.putString("Naam", be.naam(i));
            UUID id = be.lid(i);
            if (id != null && level.getEntity(id) instanceof ThuisDier dier) {
                d.putInt("Entity", dier.getId());
                d.putString("Stemming", be.stemming(dier));
                d.putBoolean("Weg", dier.weg());
            } else {
                d.putInt("Entity", -1);
                d.putString("Stemming", "");
            }
            dieren.add(d);
        }
        t.put("Dieren", dieren);
        // Works on a copy, so the Bl, Soort and VriendSoorten additions go only to the client and
        // never into the board's own uitslag.
        CompoundTag tevreden = be.uitslag().copy();
        VerblijfData.Dier info = VerblijfData.dier(soort);
        if (info != null) {
            // Per eis tot vier blokken als items, zodat de client ze als
            // plaatjes kan tonen.
            ListTag eisen = tevreden.getListOrEmpty("Eisen");
            for (int i = 0; i < eisen.size(); i++) {
                CompoundTag e = eisen.getCompoundOrEmpty(i);
                String id = e.getStringOr("Id", "");
                // Each requirement in the result is matched by Id with the species data; a
                // requirement with no match gets neither Soort nor Bl.
                info.eisen().stream().filter(x -> x.id().equals(id)).findFirst().ifPresent(x -> {
                    ListTag bl = new ListTag();
                    e.putString("Soort", x.soort());
                    if (x.soort().equals("tag")) {
                        // De blokken komen uit de tag zelf, niet uit een eigen
                        // lijstje, zodat blokken die later bij de tag komen
                        // vanzelf meedoen.
                        BuiltInRegistries.BLOCK.getTagOrEmpty(TagKey.create(Registries.BLOCK,
                                        Identifier.parse(x.tag())))
                                .forEach(h -> {
                                    // Keeps the first four blocks of the tag, in tag order, that
                                    // have an item form; blocks without an item are skipped, and
                                    // iteration continues after four without adding more.
                                    if (bl.size() < 4 && h.value().asItem() != Items.AIR)
                                        bl.add(StringTag.valueOf(
                                                BuiltInRegistries.ITEM.getKey(h.value().asItem()).toString()));
                                });
                    } else {
                        // The limit of four is applied before unknown ids and itemless blocks are
                        // filtered out, so a list of four containing one unknown id yields only
                        // three icons.
                        x.blokken().stream().limit(4)
                                .forEach(b -> BuiltInRegistries.BLOCK.getOptional(Identifier.parse(b))
                                        .filter(bk -> bk.asItem() != Items.AIR)
                                        .ifPresent(bk -> bl.add(StringTag.valueOf(
                                                BuiltInRegistries.ITEM.getKey(bk.asItem()).toString()))));
                    }
                    e.put("Bl", bl);
                });
            }
            // VriendSoorten goes inside Tevreden, while Voer, Taken, Speeltje, Bezorger and
            // Rijdier sit at the top level of the tag.
            ListTag vrienden = new ListTag();
            info.vrienden().forEach(s -> vrienden.add(StringTag.valueOf(s)));
            tevreden.put("VriendSoorten", vrienden);
            ListTag voer = new ListTag();
            info.voer().forEach(s -> voer.add(StringTag.valueOf(s)));
            t.put("Voer", voer);
            ListTag taken = new ListTag();
            info.taken().forEach(s -> taken.add(StringTag.valueOf(s)));
            t.put("Taken", taken);
            t.putString("Speeltje", info.speeltje());
            t.putBoolean("Bezorger", info.bezorger());
            t.putBoolean("Rijdier", info.rijdier());
        }
        t.put("Tevreden", tevreden);
        ListTag cadeaus = new ListTag();
        // One entry per container slot, including empty ones with Id "" and N 0, so the client
        // sees each slot in its position.
        for (int i = 0; i < be.cadeaus().getContainerSize(); i++) {
            ItemStack s = be.cadeaus().getItem(i);
            CompoundTag c = new CompoundTag();
            c.putString("Id", s.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(s.getItem()).toString());
            c.putInt("N", s.getCount());
            cadeaus.add(c);
        }
        // After the gifts come the star count, the build state and Cooldown. Math.max clamps the
        // remaining time at zero: free at 1000 and now 1500 gives 0, not -500.
        t.put("Cadeaus", cadeaus);
        // De sterren die de speler voor deze soort in de gids heeft.
        t.putInt("Sterren", SafariSpeler.dex(p, soort).sterren());
        // De stand van de bouwopdracht.
        t.put("Bouw", Bouwopdracht.staat(p, level, be));
        // Hoe lang het nog duurt voor de speler dit bord weer kan kopen.
        t.putLong("Cooldown", Math.max(0L, SafariSpeler.bordVrijOp(level.getServer(), p.getUUID(), soort)
                - Klok.nu()));
        // Voor bezorgers: naar wie de ooievaar kan, de gekozen bestemming en
        // of hij al onderweg is.
        if (info != null && info.bezorger()) {
            ListTag vrienden = new ListTag();
            // Lists the entries of anderen for this board's owner, as UUID string and name, for
            // the destination picker.
            for (Map.Entry<UUID, String> e : Ooievaar.Bussen.get(level.getServer()).anderen(be.eigenaar()).entrySet()) {
                CompoundTag v = new CompoundTag();
                v.putString("Id", e.getKey().toString());
                v.putString("Naam", e.getValue());
                vrienden.add(v);
            }
            t.put("Vrienden", vrienden);
            // An empty string stands for no chosen destination; a negative aankomst means nothing
            // is on its way.
            t.putString("Bestemming", be.bestemming == null ? "" : be.bestemming.toString());
            t.putBoolean("Onderweg", be.aankomst >= 0L);
        }
        return t;
    }

    /** Wat de server met wat de verzorger vroeg doet. Controleert alles opnieuw. */
    static void doe(ServerPlayer p, Doe d) {
        // The steps run in a fixed order: level, distance, board present, action index,
        // permission, then the action itself.
        if (!(p.level() instanceof ServerLevel level)) return;
        // Alleen binnen 16 blokken van het bord.
        if (p.distanceToSqr(d.pos().getX() + 0.5, d.pos().getY() + 0.5, d.pos().getZ() + 0.5) > 16.0 * 16.0) return;
        // If there is no board at the sent position, the request is dropped without any refresh.
        if (!(level.getBlockEntity(d.pos()) instanceof VerblijfsbordBlockEntity be)) return;
        // An out-of-range index falls back to VERVERS, so actie 99 or -1 only sends the state
        // again.
        Actie a = d.actie() >= 0 && d.actie() < Actie.values().length ? Actie.values()[d.actie()] : Actie.VERVERS;
        // Anyone in range may refresh; every other action from someone without edit rights only
        // gets a message and the current state, and returns before the switch.
        if (a != Actie.VERVERS && !be.magBewerken(p)) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.verblijf.niet_jouw", be.eigenaarNaam())
                    .withStyle(ChatFormatting.RED));
            ververs(p, be);
            return;
        }
        switch (a) {
            case VERVERS -> { /* alleen de stand opnieuw sturen */ }
            // The name is cut to its first 24 characters before hernoem; waarde is passed along
            // unchanged.
            case NAAM -> be.hernoem(level, d.waarde(), d.tekst().length() > 24 ? d.tekst().substring(0, 24) : d.tekst());
            case TERUG -> be.terugroepen(level);
            case VERSTOP -> be.verstoppen(level);
            case STRAAL -> be.zetStraal(level, d.waarde());
            case VORM -> be.zetVorm(level, d.waarde() != 0);
            case BREEDTE -> be.zetBreedte(level, d.waarde());
            case DIEPTE -> be.zetDiepte(level, d.waarde());
            case RAND -> be.randTonen(p, 400);
            case SLAAPPLEK -> {
                // Wijst naar de plek waar je staat, als die in het weiland valt en
                // hooguit 8 blokken boven of onder het bord ligt.
                BlockPos hier = p.blockPosition();
                // The player's block must lie inside the area and within 8 blocks of the board's
                // height: with the board at y 64, y 72 is accepted and y 73 is refused.
                if (be.binnen(hier.getX(), hier.getZ()) && Math.abs(hier.getY() - be.getBlockPos().getY()) <= 8)
                    be.zetSlaapplek(hier);
                else p.sendOverlayMessage(Component.translatable("gui.guhs.verblijf.thuisplek.te_ver")
                        .withStyle(ChatFormatting.RED));
            }
            // null clears the sleeping spot.
            case SLAAPPLEK_WEG -> be.zetSlaapplek(null);
            case CADEAUS -> {
                // De cadeaus gaan naar de speler; wat niet past valt op de grond.
                for (int i = 0; i < be.cadeaus().getContainerSize(); i++) {
                    ItemStack s = be.cadeaus().getItem(i);
                    if (!s.isEmpty()) {
                        // The slot is emptied before the stack is handed out, so a stack can leave
                        // the board only once; if add reports failure, the stack is dropped at the
                        // player.
                        be.cadeaus().setItem(i, ItemStack.EMPTY);
                        if (!p.getInventory().add(s)) p.drop(s, false);
                    }
                }
                // Marks the board changed once, after all slots are handled.
                be.setChanged();
            }
            case BEZORG_KIES -> {
                // Empty text clears the destination, and a malformed UUID also clears it instead
                // of throwing.
                try { be.bestemming = d.tekst().isEmpty() ? null : UUID.fromString(d.tekst()); }
                catch (IllegalArgumentException bad) { be.bestemming = null; }
                be.setChanged();
            }
            case BEZORG_STUUR -> {
                // A null result means the delivery left; GEEN_KIST and GEEN_STORK share one
                // message.
                Ooievaar.Fout fout = Ooievaar.stuur(level, be);
                if (fout != null) p.sendOverlayMessage(Component.translatable(switch (fout) {
                    case GEEN_KIST, GEEN_STORK -> "gui.guhs.verblijf.bezorgen.geen_kist";
                    case GEEN_BUS -> "gui.guhs.verblijf.bezorgen.geen_bus";
                    case ONDERWEG -> "gui.guhs.verblijf.bezorgen.onderweg";
                }).withStyle(ChatFormatting.RED));
            }
            // De knoppen van de bouwopdracht, in dezelfde volgorde als Bouwopdracht.Knop.
            case BOUW_KIES, BOUW_VARIANT, BOUW_ZOEK, BOUW_WIJS, BOUW_HERBEREKEN, BOUW_BEDIEN, BOUW_STOP, BOUW_VERBLIJF ->
                Bouwopdracht.doe(p, level, be, Bouwopdracht.Knop.values()[a.ordinal() - Actie.BOUW_KIES.ordinal()], d.waarde());
            // Starts SlaapplekAanwijzen for this player and board.
            case SLAAPPLEK_WIJS -> SlaapplekAanwijzen.begin(p, be);
            // The three VERBLIJF_ actions each go straight to their own Bouwopdracht method.
            case VERBLIJF_GOED -> Bouwopdracht.verblijfGoedgekeurd(p, level, be);
            case VERBLIJF_WEG -> Bouwopdracht.verblijfAnnuleren(p, level, be);
            case VERBLIJF_LIJSTJE -> Bouwopdracht.verblijfLijstje(p, level, be);
            case FAMILIE -> {
                // split with limit -1 keeps trailing empty parts, so "a,b," gives three entries:
                // a, b and an empty string. zetFamilie reports a rejected list by returning false.
                if (!be.zetFamilie(level, d.tekst().split(",", -1))) {
                    p.sendOverlayMessage(Component.translatable("gui.guhs.verblijf.samenstellen.ongeldig")
                            .withStyle(ChatFormatting.RED));
                }
            }
        }
        // Every request that reaches the switch ends with a fresh state, including refused ones,
        // so the open board on the client matches the server.
        ververs(p, be);
    }

    /** Wat de client doet met een binnengekomen stand van het bord. */
    public static volatile Consumer<CompoundTag> opener = t -> {};
}
