package nl.qualero.guhs.feature.raket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * De reis naar de maan: stap voor stap de raket bouwen met spullen uit je eigen
 * rugzak, een bemanning van drie Guhs in astronautenpakjes, en daarna de
 * lancering naar de maan.
 */
public final class Raket {

    private static final String G = "gui.guhs.raket.";

    private Raket() {}

    /* ---------- de klik ---------- */

    /**
     * Rechts-klik op het platform: bouw de klare stappen in de wereld en werk
     * aan de huidige stap — of, als alles staat: lanceren / naar de maan.
     * Met shift alleen het overzicht tonen.
     */
    static void klik(ServerLevel level, BlockPos pos, LanceerplatformBlockEntity be, ServerPlayer p) {
        // Runs before the shift check, so even a shift-click that only shows the overview calls
        // zetBouwer with this player.
        be.zetBouwer(p.getUUID());
        if (p.isShiftKeyDown()) {
            toonNodig(be, p);
            return;
        }
        // bezig is 1-based: step 1 is STAPPEN.get(0), and any value above STAPPEN.size() means
        // every step is done.
        int bezig = be.bezig();
        // bouw de klare stappen opnieuw na in de wereld
        for (int s = 1; s <= be.klaar(); s++) {
            // This rebuilds every finished step on each click, without effects. plaats skips
            // blocks that already match, so only missing or changed blocks come back.
            RaketBouw.plaats(level, pos, s, false);
        }
        if (bezig > RaketStappen.STAPPEN.size()) {
            // alles staat: de laatste klik is de lancering
            if (!be.gelanceerd()) {
                lanceer(level, pos, be, p);
            } else {
                // al gelanceerd: meteen weer naar de maan
                KaasMaan.naarMaan(p, pos);
            }
            return;
        }
        // The -1 turns the 1-based bezig into a list index.
        RaketStappen.Stap stap = RaketStappen.STAPPEN.get(bezig - 1);
        if (stap.bemanning()) {
            bemanning(level, pos, be, p);
        } else {
            lever(level, pos, be, p, stap);
        }
    }

    /**
     * Trek de (nog ontbrekende) spullen van de huidige stap uit de rugzak van
     * de speler. Geeft terug hoeveel er werd ingeleverd.
     */
    static int lever(ServerLevel level, BlockPos pos, LanceerplatformBlockEntity be, ServerPlayer p,
            RaketStappen.Stap stap) {
        int totaal = 0;
        for (int i = 0; i < stap.eisen().size(); i++) {
            RaketStappen.Eis e = stap.eisen().get(i);
            // binnen(i) is tied to the requirement by its position i. Reordering a step's eisen
            // would attach stored counts to the wrong items.
            int nodig = e.aantal() - be.binnen(i);
            if (nodig <= 0) continue;
            int n = neem(p, e.item().get(), nodig);
            if (n > 0) {
                be.zetBinnen(i, be.binnen(i) + n);
                totaal += n;
            }
        }
        // This is checked even when nothing was taken this click, so a step whose counts are
        // already full completes on the next click.
        boolean compleet = true;
        for (int i = 0; i < stap.eisen().size(); i++) {
            compleet &= be.binnen(i) >= stap.eisen().get(i).aantal();
        }
        if (compleet) {
            stapKlaar(level, pos, be, p, stap);
        } else if (totaal > 0) {
            level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.6f, 1.2f);
            p.sendSystemMessage(Component.translatable(G + "erin", totaal)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            toonNodig(be, p);
        } else {
            // helemaal niks nieuws: geef het overzicht nog maar eens
            toonNodig(be, p);
        }
        // Counts only the items taken during this call, not earlier deliveries.
        return totaal;
    }

    private static void stapKlaar(ServerLevel level, BlockPos pos, LanceerplatformBlockEntity be,
                                  ServerPlayer p, RaketStappen.Stap stap) {
        // This must run before plaats, so be.klaar() already includes the step just finished and
        // that step is placed with effects.
        be.stapKlaar();
        RaketBouw.plaats(level, pos, be.klaar(), true);
        GuhAdvancements.grant(p, "raket_" + stap.key());
        p.sendSystemMessage(Component.translatable(G + "stap.klaar",
                        Component.translatable(G + "stap." + stap.key()))
                .withStyle(ChatFormatting.GOLD));
        // After stapKlaar, bezig() refers to the next step. A value above the size means only the
        // launch is left.
        if (be.bezig() <= RaketStappen.STAPPEN.size()) {
            p.sendSystemMessage(Component.translatable(G + "volgende",
                    Component.translatable(G + "stap." + RaketStappen.STAPPEN.get(be.bezig() - 1).key()))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            p.sendSystemMessage(Component.translatable(G + "klaar_voor_lancering")
                    .withStyle(ChatFormatting.AQUA));
        }
    }

    /** Haal max `max` stuks `item` uit de rugzak van `p`. Emmers komen leeg terug. */
    static int neem(ServerPlayer p, Item item, int max) {
        Inventory inv = p.getInventory();
        int genomen = 0;
        // Slots are scanned in inventory order and the loop stops as soon as max is reached.
        for (int i = 0; i < inv.getContainerSize() && genomen < max; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.is(item)) continue;
            // For example, max 10 with a slot of 64 takes 10 and leaves 54.
            int n = Math.min(s.getCount(), max - genomen);
            s.shrink(n);
            genomen += n;
            // Each taken bucket item gives back the same number of empty buckets. If the inventory
            // is full they drop at the player.
            if (isEmmer(item)) { // de emmer zelf is maar leen
                ItemStack leeg = new ItemStack(Items.BUCKET, n);
                if (!inv.add(leeg)) p.drop(leeg, false);
            }
        }
        return genomen;
    }

    private static boolean isEmmer(Item item) {
        // Buckets are detected by registry path, so any item whose path ends in "_bucket" counts,
        // such as water_bucket.
        return BuiltInRegistries.ITEM.getKey(item).getPath().endsWith("_bucket");
    }

    /* ---------- bemanning ---------- */

    static boolean bemanning(ServerLevel level, BlockPos pos, LanceerplatformBlockEntity be, ServerPlayer p) {
        List<GuhEntity> guhs = astronauten(level, pos, p);
        // At least three are needed. With more, only the first three in the list are seated.
        if (guhs.size() < 3) {
            p.sendSystemMessage(Component.translatable(G + "bemanning.nodig", guhs.size(), 3)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return false;
        }
        // Places step 4 first, so the cabin floor at y=8 (TOP-7) is under the seats at y=9.
        RaketBouw.plaats(level, pos, 4, false);
        List<UUID> ids = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            GuhEntity g = guhs.get(i);
            Vec3 stoel = Vec3.atBottomCenterOf(pos.offset(RaketBouw.STOELEN.get(i)));
            g.getNavigation().stop();
            g.snapTo(stoel.x, stoel.y, stoel.z, 180f, 0f);
            g.setOrderedToSit(true);
            g.setInSittingPose(true);
            g.addTag("guhs_raket_bemanning");
            ids.add(g.getUUID());
        }
        be.zetBemanning(ids);
        // The crew step is always treated as the last entry of STAPPEN. Completing it pushes bezig
        // past the end, and the next click launches.
        stapKlaar(level, pos, be, p, RaketStappen.STAPPEN.get(RaketStappen.STAPPEN.size() - 1));
        return true;
    }

    /** De getamde Guhs van de speler in de buurt die een astronautenpakje aan hebben. */
    static List<GuhEntity> astronauten(ServerLevel level, BlockPos pos, ServerPlayer p) {
        // AABB(pos) is one block. Inflating by 12 gives a 25x25x25 box centred on the platform.
        AABB box = new AABB(pos).inflate(12);
        return level.getEntitiesOfClass(GuhEntity.class, box,
                g -> g.isTame() && g.isOwnedBy(p)
                        && g.getClothes(GuhClothes.Slot.BODY) == GuhClothes.ASTRONAUTENPAKJE);
    }

    /* ---------- lancering ---------- */

    /**
     * Start de lancering met de cutscene; als die niet start, gaat de
     * lancering direct door.
     */
    static void lanceer(ServerLevel level, BlockPos pos, LanceerplatformBlockEntity be, ServerPlayer p) {
        // naLancering runs exactly once: from the cutscene callback with its player, or straight
        // away below if the scene did not start.
        boolean gestart = Cutscenes.speel(p, RaketScene.LANCERING, pos, Rotation.NONE,
                q -> naLancering(level, pos, q));
        if (!gestart) {
            naLancering(level, pos, p);
        }
    }

    /**
     * Na de lancering: het platform onthoudt dat de raket gelanceerd is, de
     * speler krijgt de prestatie en gaat naar de maan.
     */
    static void naLancering(ServerLevel level, BlockPos pos, ServerPlayer p) {
        // The block entity is looked up again because this can run after the cutscene. If the
        // platform is gone, the flag is not set but the player still goes to the moon.
        if (level.getBlockEntity(pos) instanceof LanceerplatformBlockEntity be) {
            be.zetGelanceerd(true);
        }
        GuhAdvancements.grant(p, "raket_gelanceerd");
        p.sendSystemMessage(Component.translatable("gui.guhs.raket.gelanceerd")
                .withStyle(ChatFormatting.GOLD));
        KaasMaan.naarMaan(p, pos);
    }

    /* ---------- overzicht ---------- */

    static void toonNodig(LanceerplatformBlockEntity be, ServerPlayer p) {
        int bezig = be.bezig();
        if (bezig > RaketStappen.STAPPEN.size()) {
            p.sendSystemMessage(Component.translatable(be.gelanceerd() ? "gui.guhs.raket.naar_maan"
                            : "gui.guhs.raket.klaar_voor_lancering")
                    .withStyle(ChatFormatting.AQUA));
            return;
        }
        RaketStappen.Stap stap = RaketStappen.STAPPEN.get(bezig - 1);
        p.sendSystemMessage(Component.translatable(G + "stap.kop", bezig, RaketStappen.STAPPEN.size(),
                        Component.translatable(G + "stap." + stap.key()))
                .withStyle(ChatFormatting.GOLD));
        if (stap.bemanning()) {
            p.sendSystemMessage(Component.translatable(G + "bemanning.uitleg", 3)
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        for (int i = 0; i < stap.eisen().size(); i++) {
            RaketStappen.Eis e = stap.eisen().get(i);
            // The count is capped for display, so 12 delivered of 10 shows 10/10.
            int in = Math.min(be.binnen(i), e.aantal());
            MutableComponent r = Component.literal(" - ")
                    .append(e.item().get().getName(e.item().get().getDefaultInstance()))
                    .append(Component.literal(": " + in + "/" + e.aantal()));
            p.sendSystemMessage(r.withStyle(in >= e.aantal() ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        }
    }
}
