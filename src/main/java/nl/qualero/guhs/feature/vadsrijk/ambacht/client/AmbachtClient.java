/*
 * Client side of the crafting feature: it wires a key, a HUD layer, payload receivers and world
 * events, and turns right-clicks on spots into minigames or direct requests. Server payloads are
 * moved onto the client thread, where sync data fills ClientPlekken and screen data opens or
 * refreshes AmbachtScherm, WerkplaatsScherm or KorfWisselScherm. klik and hud both pick their
 * target through doel, so the spot a click acts on is the one the HUD describes. tick drains the
 * book key, advances Minigame and emits particles per spot, and logging out clears ClientPlekken,
 * Minigame and PlekTekenaar.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPayloads;
import nl.qualero.guhs.feature.vadsrijk.ambacht.GrondstofBlok;
import nl.qualero.guhs.feature.vadsrijk.ambacht.NodeSoort;
import nl.qualero.guhs.feature.vadsrijk.client.CollectieTabs;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.client.KernClient;

/**
 * Client-kant: het ambachtenboek en de werkplaats openen (ook als collectietab),
 * de pluk-HUD, de klikgestuurde pluk-minigames en de plek-glinster (tot op 48 blokken).
 */
public final class AmbachtClient {
    public static final KeyMapping BOEK = new KeyMapping("key.guhs.vr_ambachten",
            InputConstants.Type.KEYSYM, 89, KernClient.CATEGORIE);
    /**
     * Tab id under which init registers the book in CollectieTabs.
     */
    public static final String TAB = "ambachten";
    private static final RandomSource R = RandomSource.create();
    /**
     * Particle radius in blocks; tick compares squared distances, so 48 becomes 2304.
     */
    static final int GLINSTER = 48;
    private AmbachtClient() {}
    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(BOEK));
        modBus.addListener((RegisterGuiLayersEvent e) -> e.registerAbove(
                VanillaGuiLayers.CROSSHAIR, Guhs.id("vr_ambacht_hud"), AmbachtClient::hud));
        // Payloads may arrive off the client thread, so execute defers the work to the main
        // thread, where screens and ClientPlekken are changed.
        AmbachtPayloads.syncOntvanger = s -> Minecraft.getInstance()
                .execute(() -> ClientPlekken.zet(s.data()));
        AmbachtPayloads.schermOntvanger = s -> Minecraft.getInstance()
                .execute(() -> scherm(s.data(), s.items()));
        NeoForge.EVENT_BUS.addListener(PlekTekenaar::teken);
        NeoForge.EVENT_BUS.addListener(AmbachtClient::klik);
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        // Clearing on logout keeps known spots, a running minigame and drawn state from carrying
        // over to the next world or server.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            ClientPlekken.wis();
            Minigame.stop();
            PlekTekenaar.vergeet();
        });
        // het ambachtenboek als tabblad in de collectie
        CollectieTabs.registreer(TAB, 40, () -> Component.translatable("vadsrijk.ambacht.titel"),
                AmbachtClient::open);
    }
    /** Vraagt de server het ambachtenboek op het overzicht te openen. */
    public static void open() {
        CompoundTag tag = new CompoundTag();
        tag.putString("tab", "overzicht");
        // The server replies with a screen payload, which is handled in scherm.
        ClientPacketDistributor.sendToServer(new AmbachtPayloads.Doe("boek", tag));
    }
    private static void scherm(CompoundTag data, List<ItemStack> items) {
        Minecraft mc = Minecraft.getInstance();
        // A missing scherm key defaults to boek. An open werkplaats or book screen is updated in
        // place, keeping its widgets. korfwissel always opens a fresh screen, and any other name,
        // unknown ones included, is treated as the book.
        String schermNaam = data.getStringOr("scherm", "boek");
        if (schermNaam.equals("werkplaats")) {
            if (mc.screen instanceof WerkplaatsScherm w) {
                w.update(data, items);
            } else {
                mc.setScreen(new WerkplaatsScherm(data, items));
            }
        } else if (schermNaam.equals("korfwissel")) {
            mc.setScreen(new KorfWisselScherm(data, items));
        } else if (mc.screen instanceof AmbachtScherm b) {
            b.update(data, items);
        } else {
            mc.setScreen(new AmbachtScherm(data, items));
        }
    }
    private static boolean hier() {
        Minecraft mc = Minecraft.getInstance();
        // Clicks are handled only inside Vadsrijk and while no screen is open.
        return mc.player != null && Vadsrijk.in(mc.player) && mc.screen == null;
    }
    private static boolean opNode() {
        Minecraft mc = Minecraft.getInstance();
        // True only when the crosshair hits a block that is a GrondstofBlok; entity hits and
        // misses give false.
        return mc.level != null && mc.hitResult instanceof BlockHitResult bh
                && bh.getType() == HitResult.Type.BLOCK
                && mc.level.getBlockState(bh.getBlockPos()).getBlock() instanceof GrondstofBlok;
    }
    /** De plek waarvoor rechtsklik/HUD geldt: op het blok, anders de bekeken plek. */
    @Nullable
    static ClientPlekken.Plek doel(float pt) {
        Minecraft mc = Minecraft.getInstance();
        // A spot registered on the targeted block wins. Otherwise, or when that block has none,
        // the looked-at spot is found with partial tick pt, which is 1 from klik and the frame's
        // value from hud.
        if (opNode() && mc.hitResult instanceof BlockHitResult bh) {
            ClientPlekken.Plek p = ClientPlekken.opBlok(bh.getBlockPos());
            if (p != null) {
                return p;
            }
        }
        return ClientPlekken.bekeken(pt);
    }
    private static void klik(InputEvent.InteractionKeyMappingTriggered e) {
        if (!hier() || !e.isUseItem()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // While a minigame runs, each use click goes to Minigame.tik, and the vanilla use is
        // cancelled only when tik reports that it consumed the click.
        if (Minigame.bezig()) {
            if (Minigame.tik()) {
                e.setCanceled(true);
                e.setSwingHand(false);
            }
            return;
        }
        ClientPlekken.Plek p = doel(1);
        // Without a spot the click passes through unchanged, except on a GrondstofBlok.
        if (p == null) {
            if (opNode()) {
                e.setCanceled(true); // op een grondstofblok zonder plek geen gewone klik
                e.setSwingHand(false);
            }
            return;
        }
        // From here on the vanilla use never happens, but the hand still swings as feedback.
        e.setCanceled(true);
        e.setSwingHand(true);
        // Order matters: an empty spot with echt set is reported before the level check, and only
        // a spot passing both checks reaches a direct request or a minigame.
        if (p.echt() && p.leeg()) {
            mc.gui.setOverlayMessage(Component.translatable("vadsrijk.ambacht.oogst.leeg"), false);
        } else if (!p.lvOk()) {
            mc.gui.setOverlayMessage(Component.translatable("vadsrijk.ambacht.oogst.te_laag",
                    Component.translatable(p.ambacht().naamKey()), p.nodig()), false);
        } else {
            // sluipend of een korf zonder eigen raten: direct sturen, anders de minigame
            boolean korfZonderOogst = p.soort() == NodeSoort.KORF
                    && (!p.eigen() || p.raten() <= 0);
            if (mc.player.isShiftKeyDown() || korfZonderOogst) {
                Minigame.stuur(p.id(), 0, true);
            } else {
                Minigame.start(p.id(), p.soort());
            }
        }
    }
    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer pl = mc.player;
        // Leaving Vadsrijk, or having no player or level, ends any running minigame.
        if (pl == null || mc.level == null || !Vadsrijk.in(pl)) {
            Minigame.stop();
            return;
        }
        // Drains every queued press. Presses made while a screen is open are consumed without
        // opening the book, so they do not pile up.
        while (BOEK.consumeClick()) {
            if (mc.screen == null) {
                open();
            }
        }
        Minigame.tick();
        long t = mc.level.getGameTime();
        for (ClientPlekken.Plek p : ClientPlekken.PLEKKEN) {
            var b = p.pos();
            // Spots beyond GLINSTER blocks get no particles at all; the squared distance avoids a
            // square root.
            if (b.distSqr(pl.blockPosition()) > (double) (GLINSTER * GLINSTER)) {
                continue;
            }
            // The level-coloured sparkle shows only on spots with echt set that are not empty.
            if (p.echt() && !p.leeg()) {
                glinster(mc, p, t);
            }
            if (b.distSqr(pl.blockPosition()) > (double) (40 * 40)) {
                continue; // extra tekens alleen tot op 40 blokken
            }
            // Rare spots add an END_ROD particle every 4 ticks. It starts a full block up on ore
            // and 0.3 up on the other kinds.
            if (p.zeldzaam() && t % 4 == 0) {
                double y0 = p.soort() == NodeSoort.ERTS ? 1.0 : 0.3;
                mc.level.addParticle(ParticleTypes.END_ROD, true, false,
                        b.getX() + R.nextDouble(), b.getY() + y0 + R.nextDouble() * 0.8,
                        b.getZ() + R.nextDouble(), 0, 0.02, 0);
            }
            // Fishing spots pop bubbles at the surface every 10 ticks, and diving spots release
            // rising bubbles every 8 ticks, both only while not empty.
            if (p.soort() == NodeSoort.VIS && !p.leeg() && t % 10 == 0) {
                mc.level.addParticle(ParticleTypes.BUBBLE_POP, b.getX() + 0.2 + R.nextDouble() * 0.6,
                        b.getY() + 0.95, b.getZ() + 0.2 + R.nextDouble() * 0.6, 0, 0.02, 0);
            }
            if (p.soort() == NodeSoort.DUIK && !p.leeg() && t % 8 == 0) {
                mc.level.addParticle(ParticleTypes.BUBBLE, b.getX() + 0.3 + R.nextDouble() * 0.4,
                        b.getY() + 0.5, b.getZ() + 0.3 + R.nextDouble() * 0.4, 0, 0.08, 0);
            }
            // korfwaaier: een stofje dat tussen korf en een bloem heen of terug vliegt
            if (p.soort() == NodeSoort.KORF && p.eigen() && !p.bloemen().isEmpty()
                    && t % 6 == 0) {
                // Only for own korven with flowers: picks a random flower and direction. Outbound
                // dust starts at the korf in a deeper yellow, and return dust starts at the flower
                // in a paler one.
                BlockPos bl = p.bloemen().get(R.nextInt(p.bloemen().size()));
                boolean heen = R.nextBoolean();
                double x0 = heen ? b.getX() + 0.5 : bl.getX() + 0.5;
                double y0 = heen ? b.getY() + 0.6 : bl.getY() + 0.5;
                double z0 = heen ? b.getZ() + 0.5 : bl.getZ() + 0.5;
                double x1 = heen ? bl.getX() + 0.5 : b.getX() + 0.5;
                double y1 = heen ? bl.getY() + 0.5 : b.getY() + 0.6;
                double z1 = heen ? bl.getZ() + 0.5 : b.getZ() + 0.5;
                int kleur = heen ? 0xFFD030 : 0xFFF090;
                final int STAPPEN = 14;
                // The initial velocity is one fourteenth of the start-to-end gap per tick, plus
                // 0.02 upward. For example, a flower 7 blocks east gives 0.5 per tick along x.
                mc.level.addParticle(new DustParticleOptions(kleur, 0.7f), x0, y0, z0,
                        (x1 - x0) / STAPPEN, (y1 - y0) / STAPPEN + 0.02, (z1 - z0) / STAPPEN);
            }
        }
    }
    private static void glinster(Minecraft mc, ClientPlekken.Plek p, long t) {
        var b = p.pos();
        // Spots the player can use sparkle every 6 ticks, too-low ones every 30. The hash offset
        // of 0 to 63 staggers nearby spots, e.g. t=100 with offset 2 fires because 102 % 6 == 0.
        int elke = p.lvOk() ? 6 : 30;
        if ((t + (b.hashCode() & 63)) % elke != 0) {
            return;
        }
        // The base colour is the ambacht colour lightened 30% toward white. When the level is too
        // low it is greyed and drawn at size 0.6 instead of 1.1.
        int k = licht(p.ambacht().kleur & 0xFFFFFF, 0.3);
        if (!p.lvOk()) {
            k = grijs(k); // te laag level: zichtbaar maar gedempt
        }
        // Ore and fish particles start above the block top; other kinds spread over the block's
        // height.
        double y = switch (p.soort()) {
            case ERTS -> b.getY() + 1.05 + R.nextDouble() * 0.3;
            case VIS -> b.getY() + 0.95 + R.nextDouble() * 0.3;
            default -> b.getY() + 0.2 + R.nextDouble() * 0.9;
        };
        mc.level.addParticle(new DustParticleOptions(k, p.lvOk() ? 1.1f : 0.6f),
                true, false, b.getX() + 0.1 + R.nextDouble() * 0.8,
                y, b.getZ() + 0.1 + R.nextDouble() * 0.8, 0, 0.02, 0);
        // Rare spots add a larger gold dust 0.2 above the normal particle.
        if (p.zeldzaam()) {
            mc.level.addParticle(new DustParticleOptions(0xFFD84A, 1.3f), true, false,
                    b.getX() + R.nextDouble(), y + 0.2, b.getZ() + R.nextDouble(), 0, 0.03, 0);
        }
    }
    /** Kleur verlichten richting wit (f=0 origineel, f=1 wit). */
    private static int licht(int rgb, double f) {
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;
        // Each channel moves fraction f of its distance to 255 and is then truncated, e.g. r=100
        // with f=0.3 gives 100 + 155*0.3 = 146.5, so 146.
        return ((int) (r + (255 - r) * f)) << 16 | ((int) (g + (255 - g) * f)) << 8
                | (int) (b + (255 - b) * f);
    }
    /** Kleur doen vervagen richting grijs (voor 'nog te laag lv'). */
    private static int grijs(int rgb) {
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;
        // Each channel is averaged with the mean of all three, e.g. (200, 100, 0) has mean 100 and
        // becomes (150, 100, 50).
        int m = (r + g + b) / 3;
        return ((r + m) / 2) << 16 | ((g + m) / 2) << 8 | ((b + m) / 2);
    }
    private static void hud(GuiGraphicsExtractor gfx, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn outside Vadsrijk or with the GUI hidden. The minigame is drawn first,
        // and while it runs it replaces the spot text.
        if (mc.player == null || !Vadsrijk.in(mc.player) || mc.options.hideGui) {
            return;
        }
        Minigame.teken(gfx, mc.font);
        if (!Minigame.bezig() && mc.screen == null) {
            ClientPlekken.Plek p = doel(delta.getGameTimeDeltaPartialTick(false));
            // An empty spot with echt set shows only the empty line, with no level or tier.
            if (p != null && p.echt() && p.leeg()) {
                gfx.centeredText(mc.font, Component.translatable("vadsrijk.ambacht.hud.leeg",
                        Component.translatable(p.soort().naamKey())), gfx.guiWidth() / 2,
                        gfx.guiHeight() / 2 + 14, 0xFFB8B8C8);
            } else if (p != null) {
                // korven tonen raten en honing, andere plekken soort, tier en benodigd level
                Component c = p.soort() == NodeSoort.KORF
                        ? (!p.eigen() && !p.lvOk()
                            ? Component.translatable("vadsrijk.ambacht.hud.te_laag_lv",
                                    Component.translatable(p.soort().naamKey()), p.nodig())
                            : Component.translatable(p.eigen() ? "vadsrijk.ambacht.hud.korf"
                                    : "vadsrijk.ambacht.hud.korf_vrij", p.raten(),
                                    Component.translatable("item.guhs.vr_amb_" + p.honing())))
                        : p.eigenLv()
                        ? Component.translatable(p.lvOk() ? "vadsrijk.ambacht.hud.plek_lv"
                                : "vadsrijk.ambacht.hud.te_laag_lv",
                                Component.translatable(p.soort().naamKey()), p.nodig())
                        : Component.translatable(p.lvOk() ? "vadsrijk.ambacht.hud.plek"
                                : "vadsrijk.ambacht.hud.te_laag",
                                Component.translatable(p.soort().naamKey()), p.tier(), p.nodig());
                // A foreign korf below level shows te_laag_lv; other korven show raten and a honey
                // item name built from p.honing(). Non-korf spots omit the tier when eigenLv is
                // set. The text turns red when the level is too low, and the rare line sits 11
                // pixels lower.
                gfx.centeredText(mc.font, c, gfx.guiWidth() / 2, gfx.guiHeight() / 2 + 14,
                        p.lvOk() ? 0xFFFFE8F4 : 0xFFFF9090);
                if (p.zeldzaam()) {
                    gfx.centeredText(mc.font, Component.translatable("vadsrijk.ambacht.hud.zeldzaam"),
                            gfx.guiWidth() / 2, gfx.guiHeight() / 2 + 25, 0xFFFFD84A);
                }
            }
        }
        // buff-, gezellig- en uitgerust-regels linksonder
        int y = gfx.guiHeight() - 62;
        // Seconds since the last sync. buffOver and gezellig hold the seconds left at that sync
        // and are counted down locally, floored at 0, e.g. buffOver 200 after 75 s gives 125,
        // shown as 2 and 5.
        long sinds = (System.currentTimeMillis() - ClientPlekken.ontvangen) / 1000;
        if (!ClientPlekken.buff.isEmpty()) {
            long over = Math.max(0, ClientPlekken.buffOver - sinds);
            gfx.text(mc.font, Component.translatable("vadsrijk.ambacht.hud.buff",
                    Component.translatable("item.guhs.vr_amb_eten_" + ClientPlekken.buff),
                    over / 60, over % 60), 4, y, 0xFFFFC8A0, true);
            // Each drawn line moves the next one 10 pixels up, so the lines stack upward from 62
            // pixels above the bottom.
            y -= 10;
        }
        if (ClientPlekken.gezellig > 0) {
            long over = Math.max(0, ClientPlekken.gezellig - sinds);
            // Gezellig is shown in whole minutes only.
            gfx.text(mc.font, Component.translatable("vadsrijk.ambacht.hud.gezellig", over / 60),
                    4, y, 0xFFFF9AD8, true);
            y -= 10;
        }
        // uitgerust is not counted down locally and is shown only while at least one spot is
        // known.
        if (ClientPlekken.uitgerust > 0 && !ClientPlekken.PLEKKEN.isEmpty()) {
            gfx.text(mc.font, Component.translatable("vadsrijk.ambacht.hud.uitgerust",
                    ClientPlekken.uitgerust / 60), 4, y, 0xFFA0E0FF, true);
        }
    }
}
