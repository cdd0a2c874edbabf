/*
 * A container menu without slots that carries the current colour, sail index and name to the
 * client screen, plus two client-to-server packets. Kies applies a choice through kies(), but only
 * while the sender has a WerfMenu open, and then closes it. Brander switches a balloon's burner on
 * or off, but only when the sender is that balloon's controlling passenger. kies() checks the
 * ranges and cleans the name with schoon() before handing everything to Vetbootje.stel.
 */
package nl.qualero.guhs.feature.einde2.vetbootje;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/** Het menu van het werfboekje: u kiest een kleur, u kiest een zeil, u schrijft een naam. */
public class WerfMenu extends AbstractContainerMenu {

    /**
     * These three values are fixed at construction; the client reads them from the buffer in the
     * order colour, sail, name.
     */
    public final int kleur;
    public final int zeil;
    public final String naam;

    public WerfMenu(int id, int kleur, int zeil, String naam) {
        super(E2VetbootjeFeature.WERF_MENU.get(), id);
        this.kleur = kleur;
        this.zeil = zeil;
        this.naam = naam;
    }

    public static WerfMenu client(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Reads the values in the same order the server writes them, with the name capped at 64
        // characters.
        return new WerfMenu(id, buf.readVarInt(), buf.readVarInt(), buf.readUtf(64));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking never moves anything.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Always valid, because the menu is not tied to a block or an item position.
        return true;
    }

    /** Registreert de pakketjes van de client naar de server. */
    public static void register(PayloadRegistrar r) {
        // Both packets travel client to server during play only.
        r.playToServer(Kies.TYPE, Kies.STREAM_CODEC, Kies::handle);
        r.playToServer(Brander.TYPE, Brander.STREAM_CODEC, Brander::handle);
    }

    /** Stuurtekens, § en DEL eruit, witruimte samengevoegd, hooguit 24 tekens. */
    public static String schoon(String naam) {
        StringBuilder uit = new StringBuilder();
        for (char c : naam.toCharArray()) {
            // Geen opmaakcodes en geen stuurtekens zoals nieuwe regels.
            if (c >= 32 && c != '§' && c != 127) uit.append(c);
        }
        String s = uit.toString().trim().replaceAll("\\s+", " ");
        // The second trim removes a trailing space left when the 24-character cut falls just after
        // a space.
        return s.length() > 24 ? s.substring(0, 24).trim() : s;
    }

    /** Pas de boot aan. */
    public static boolean kies(ServerPlayer player, int kleur, int zeil, String naam) {
        // Returns false with no effect at all when the player has no boat, the colour is outside
        // the 16 dye ids 0 to 15, or the sail is not a valid Zeil index.
        if (!Vetbootje.heeft(player) || kleur < 0 || kleur > 15 || zeil < 0 || zeil >= Zeil.values().length) return false;
        String eigen = schoon(naam);
        // An empty cleaned name clears the custom name, so toonNaam falls back to the standard
        // name.
        Vetbootje.stel(player, DyeColor.byId(kleur), Zeil.values()[zeil], eigen.isEmpty() ? null : Component.literal(eigen));
        player.level().playSound(null, player.blockPosition(), E2VetbootjeFeature.VERF.get(),
                SoundSource.PLAYERS, 0.9f, 1.0f);
        player.sendOverlayMessage(Component.translatable("gui.guhs.einde2_vetbootje.werf.klaar").withStyle(ChatFormatting.GOLD));
        return true;
    }

    // ---- de brander -------------------------------------------------------------------------------------------

    /** Zet de brander van de heteluchtballon aan of uit; alleen de bestuurder mag dat. */
    public record Brander(int ballon, boolean aan) implements CustomPacketPayload {
        public static final Type<Brander> TYPE = new Type<>(Guhs.id("einde2_vetbootje_brander"));
        /**
         * Encoded as the balloon's entity id as a varint, followed by one boolean.
         */
        public static final StreamCodec<ByteBuf, Brander> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Brander::ballon,
                ByteBufCodecs.BOOL, Brander::aan,
                Brander::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Brander p, IPayloadContext ctx) {
            // The packet does nothing unless the sender rides the very balloon it names, matched
            // by network entity id, and is that balloon's controlling passenger.
            if (ctx.player() instanceof ServerPlayer sp
                    && sp.getVehicle() instanceof HeteluchtballonEntity stuk
                    && stuk.getId() == p.ballon() && stuk.getControllingPassenger() == sp) {
                stuk.zetBrander(p.aan());
            }
        }
    }

    public record Kies(int kleur, int zeil, String naam) implements CustomPacketPayload {
        public static final Type<Kies> TYPE = new Type<>(Guhs.id("einde2_vetbootje_werf_kies"));
        /**
         * The name field accepts at most 64 characters; schoon() cuts it further to 24.
         */
        public static final StreamCodec<ByteBuf, Kies> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Kies::kleur,
                ByteBufCodecs.VAR_INT, Kies::zeil,
                ByteBufCodecs.stringUtf8(64), Kies::naam,
                Kies::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void handle(Kies p, IPayloadContext ctx) {
            // Packets arriving when no WerfMenu is open are ignored.
            if (!(ctx.player() instanceof ServerPlayer sp) || !(sp.containerMenu instanceof WerfMenu)) return;
            kies(sp, p.kleur(), p.zeil(), p.naam());
            // The menu closes whether or not kies accepted the values.
            sp.closeContainer();
        }
    }
}
