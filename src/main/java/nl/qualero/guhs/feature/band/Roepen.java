package nl.qualero.guhs.feature.band;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.item.PickedUpGuhItem;

/**
 * Een guh van je band roepen, waar hij ook is: geladen in de wereld komt hij meteen, uit de
 * zakken van een speler ook; uit een kist, een wiel of van de grond laadt het roepen de plek en
 * zoekt hem daar; bij een offline houder wacht hij op het belbord ({@link RoepPost}).
 */
public final class Roepen {

    public enum Uitkomst { OK, BEZIG, KWIJT, NIET_JOUW, NIET_THUIS }

    /** Hoeveel tikken we hoogstens zoeken op een plek. */
    static final int WACHT_MAX = 1200;

    static final DeferredRegister<TicketType> TICKETS = DeferredRegister.create(Registries.TICKET_TYPE, "guhs");

    /** Houdt de plek van een geroepen guh geladen zolang we zoeken; we geven hem zelf weer vrij. */
    private static final DeferredHolder<TicketType, TicketType> TICKET =
            TICKETS.register("roepen", () -> new TicketType(0L, 6));

    /** Een zoektocht: voor wie, in welk level, waar, wat voor plek, en hoe lang al. */
    private record Zoek(UUID speler, ServerLevel level, BlockPos pos, PlekSoort soort, int[] ticks) {}

    private static final Map<UUID, Zoek> ZOEKEN = new ConcurrentHashMap<>();

    private Roepen() {}

    /** Het soort chunkticket waarmee de plek van iets dat geroepen wordt geladen blijft. */
    public static TicketType ticket() {
        return TICKET.get();
    }

    /** Wordt guh {@code id} nu geroepen? */
    public static boolean bezig(UUID id) {
        return ZOEKEN.containsKey(id);
    }

    /** Ligt hij op een plek van deze soort als item? */
    public static boolean isItem(PlekSoort soort) {
        return switch (soort) {
            case ITEM_SPELER, ITEM_KIST, ITEM_BANK, ITEM_RUGZAK, ITEM_GROND -> true;
            default -> false;
        };
    }

    /** Roept guh {@code id} naar {@code p}. */
    public static Uitkomst roep(ServerPlayer p, UUID id) {
        // Vanuit het Vadsrijk kan geen guh geroepen worden.
        if (Vadsrijk.in(p)) return Uitkomst.NIET_THUIS;
        MinecraftServer s = p.level().getServer();
        BandData.Rec r = BandData.get(s).vind(p.getUUID(), id);
        if (r == null) return Uitkomst.NIET_JOUW;
        switch (r.plek.soort()) {
            case IN_DE_KNABBELVELDEN, IN_DE_WOLKJES, OP_VAKANTIE, OP_KANTOOR -> {
                return Uitkomst.NIET_THUIS;
            }
            default -> { }
        }
        if (ZOEKEN.containsKey(id)) return Uitkomst.BEZIG;
        // Geladen: meteen hierheen.
        Entity e = Band.zoekGeladen(s, id);
        if (e != null) {
            if (!p.getUUID().equals(Band.eigenaar(e))) return Uitkomst.NIET_JOUW;
            breng(p, e);
            return Uitkomst.OK;
        }
        // In de zakken van een speler die online is.
        ItemStack item = UitItem.uitSpelers(s, p.getUUID(), id);
        if (item != null) return verschijn(p, PickedUpGuhItem.guhData(item)) != null ? Uitkomst.OK : Uitkomst.KWIJT;
        Plek plek = r.plek;
        // Bij een houder die offline is: wachten tot die inlogt.
        if (plek.soort() == PlekSoort.ITEM_SPELER && !plek.tekst().getString().isEmpty()) {
            RoepPost.wacht(s, plek.tekst().getString(), p.getUUID(), id);
            return Uitkomst.BEZIG;
        }
        ServerLevel level = plek.dim() == null ? null : s.getLevel(plek.dim());
        if (level == null || plek.pos() == null || plek.soort() == PlekSoort.ONBEKEND) return Uitkomst.KWIJT;
        if (isItem(plek.soort()) || plek.soort() == PlekSoort.GUHWIEL) {
            item = UitItem.uitWereld(level, plek.pos(), plek.soort(), id);
            if (item != null) return verschijn(p, PickedUpGuhItem.guhData(item)) != null ? Uitkomst.OK : Uitkomst.KWIJT;
        }
        // De plek laden en zoeken tot hij gevonden wordt.
        level.getChunkSource().addTicketWithRadius(ticket(), ChunkPos.containing(plek.pos()), 2);
        ZOEKEN.put(id, new Zoek(p.getUUID(), level, plek.pos(), plek.soort(), new int[1]));
        return Uitkomst.BEZIG;
    }

    /**
     * Laat de guh uit {@code data} naast {@code p} verschijnen. Is dezelfde guh al geladen, dan komt
     * die hierheen: er ontstaat nooit een tweede.
     */
    @Nullable
    public static Entity verschijn(ServerPlayer p, CompoundTag data) {
        MinecraftServer s = p.level().getServer();
        UUID id = data.getCompoundOrEmpty("NeoForgeData").read(Band.ID, UUIDUtil.CODEC)
                .orElse(data.read("UUID", UUIDUtil.CODEC).orElse(null));
        Entity al = id == null ? null : Band.zoekGeladen(s, id);
        if (al != null) {
            breng(p, al);
            return al;
        }
        Vec3 naast = naast(p);
        Entity e = PickedUpGuhItem.release(p.level(), data, naast.x, naast.y, naast.z, p.getYRot() + 180);
        if (e == null) return null;
        aangekomen(p, e);
        return e;
    }

    /** Brengt een geladen wezen naast de speler, ook uit een andere dimensie. */
    private static void breng(ServerPlayer p, Entity e) {
        Vec3 naast = naast(p);
        e.stopRiding();
        e.teleportTo(p.level(), naast.x, naast.y, naast.z, Set.of(), p.getYRot() + 180, 0, true);
        e.setDeltaMovement(Vec3.ZERO);
        aangekomen(p, e);
    }

    /** Een plekje vlak voor de speler. */
    private static Vec3 naast(ServerPlayer p) {
        Vec3 kijk = p.getLookAngle().multiply(1, 0, 1);
        if (kijk.lengthSqr() < 1.0E-4) kijk = new Vec3(0, 0, 1);
        return p.position().add(kijk.normalize().scale(1.5));
    }

    private static void aangekomen(ServerPlayer p, Entity e) {
        p.level().sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.4, e.getZ(), 10, 0.3, 0.3, 0.3, 0.02);
        GuhVolger.zet(e, PlekSoort.BIJ_JOU, p.getGameProfile().name());
    }

    /** Elke servertik: de zoektochten verder; om de tien tikken kijken we of hij er is. */
    static void tick(ServerTickEvent.Post event) {
        if (ZOEKEN.isEmpty()) return;
        MinecraftServer s = event.getServer();
        for (var it = ZOEKEN.entrySet().iterator(); it.hasNext(); ) {
            var en = it.next();
            UUID id = en.getKey();
            Zoek z = en.getValue();
            z.ticks()[0]++;
            ServerPlayer p = s.getPlayerList().getPlayer(z.speler());
            boolean klaar = false;
            if (p != null && z.ticks()[0] % 10 == 0 && z.level().isLoaded(z.pos())) {
                Entity e = Band.zoekGeladen(s, id);
                if (e != null) {
                    breng(p, e);
                    klaar = true;
                } else {
                    ItemStack item = isItem(z.soort()) || z.soort() == PlekSoort.GUHWIEL
                            ? UitItem.uitWereld(z.level(), z.pos(), z.soort(), id) : null;
                    // Meanwhile a player may have picked it up.
                    if (item == null) item = UitItem.uitSpelers(s, z.speler(), id);
                    if (item != null) klaar = verschijn(p, PickedUpGuhItem.guhData(item)) != null;
                }
            }
            if (klaar || p == null || z.ticks()[0] > WACHT_MAX) {
                it.remove();
                z.level().getChunkSource().removeTicketWithRadius(ticket(), ChunkPos.containing(z.pos()), 2);
                if (!klaar && p != null) {
                    // Niet gevonden: de guh is kwijt en belandt in de wolkjes.
                    GuhVolger.zet(z.speler(), id, new Plek(PlekSoort.IN_DE_WOLKJES, null, null, Component.empty(),
                            z.level().getGameTime()));
                    p.sendOverlayMessage(Component.translatable("gui.guhs.roepen.kwijt").withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
        }
    }
}
