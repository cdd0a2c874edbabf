package nl.qualero.guhs.feature.guhwinter.tekenen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.feature.guhwinter.Guhwinter;

/**
 * Het kerstalbum: bladeren door de tekeningen aan de kerstboom.
 *
 * <p>Iedere speler krijgt één album zodra {@link Guhwinter#albumOpen} dat toestaat. Met het
 * album in de inventory kan je een exemplaar van een kerstboomtekening pakken; dat wordt
 * bijgehouden in {@link TekeningenData#pak}.</p>
 */
public final class Kerstalbum {
    private Kerstalbum() {}

    public static class AlbumItem extends Item {
        public AlbumItem(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // Always opens at page 0, and open clamps the page to the available rows.
            if (player instanceof ServerPlayer sp) open(sp, 0);
            return InteractionResult.SUCCESS;
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                    TooltipDisplay display, Consumer<Component> builder,
                                    TooltipFlag flag) {
            builder.accept(Component.translatable("item.guhs.guhwinter_kerstalbum.lore")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /** Geeft deze speler een album als het album open is en hij er nog geen gekregen heeft. */
    public static void geefAlsNodig(ServerPlayer speler) {
        MinecraftServer server = speler.level().getServer();
        TekeningenData data = TekeningenData.get(server);
        // The received-mark in TekeningenData stops a second album, even if the first has left the
        // inventory.
        if (!Guhwinter.albumOpen(server) || data.albumGekregen(speler.getUUID())) return;
        geef(speler);
    }

    /** Geeft een exemplaar en markeert dat zo aan die speler. */
    public static void geef(ServerPlayer speler) {
        MinecraftServer server = speler.level().getServer();
        // The mark is set before the item is handed over, and geef itself never checks it, so a
        // direct call always gives another album.
        TekeningenData.get(server).markeerAlbum(speler.getUUID());
        Tekeningen.geef(speler, new ItemStack(TekenenFeature.KERSTALBUM.get()));
        speler.sendSystemMessage(Tekeningen.melding("guhwinter.tekenen.album.gekregen"));
        speler.level().playSound(null, speler.blockPosition(),
                SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 0.6f, 1.4f);
    }

    /** Iedere online speler krijgt z'n album. */
    static void opAlbumMoment(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) geefAlsNodig(p);
    }

    // ---- de boekpagina's ----

    /** Stuurt de speler het album met alle kerstboomtekeningen en of hij ze al gepakt heeft. */
    public static void open(ServerPlayer speler, int pagina) {
        MinecraftServer server = speler.level().getServer();
        TekeningenData data = TekeningenData.get(server);
        List<TekenPayloads.AlbumRij> rijen = new ArrayList<>();
        for (Tekening t : data.kerstboomTekeningen()) {
            rijen.add(new TekenPayloads.AlbumRij(t.id(), t.makerNaam(), data.gepakt(speler.getUUID(), t.id())));
        }
        PacketDistributor.sendToPlayer(speler,
                new TekenPayloads.AlbumOpen(rijen, Math.max(0, Math.min(pagina, rijen.size() - 1))));
    }

    /**
     * Legt een exemplaar van tekening {@code id} in de inventory, als het een kerstboomtekening
     * is, de speler een album heeft en hij hem nog niet gepakt had. Opent daarna het album
     * opnieuw op dezelfde pagina.
     */
    static void pak(ServerPlayer speler, UUID id, int pagina) {
        MinecraftServer server = speler.level().getServer();
        TekeningenData data = TekeningenData.get(server);
        Tekening t = data.get(id);
        // An unknown id, a drawing not on the tree, or no album in the inventory ends silently
        // without reopening the album.
        if (t == null || !data.isKerstboom(id) || !heeftAlbum(speler)) return;
        // A copy is handed out only when data.pak returns true, but the album reopens either way
        // so the client sees the current state.
        if (data.pak(speler.getUUID(), id)) {
            Tekeningen.geef(speler, Tekeningen.maakItem(id, t.makerNaam()));
            speler.sendOverlayMessage(Tekeningen.melding("guhwinter.tekenen.album.gepakt", t.makerNaam()));
            speler.level().playSound(null, speler.blockPosition(),
                    SoundEvents.ITEM_PICKUP,
                    SoundSource.PLAYERS, 0.7f, 1.2f);
        }
        open(speler, pagina);
    }

    private static boolean heeftAlbum(ServerPlayer speler) {
        // An album stack anywhere in the inventory counts, not just one in hand.
        return speler.getInventory().contains(s -> s.is(TekenenFeature.KERSTALBUM.get()));
    }
}
