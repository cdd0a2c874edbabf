/*
 * Client side of the building tools: packets from the server are routed by kind to open or refresh
 * the settings, capture and desk screens. Each client tick checks whether the main hand holds a
 * Vormstaf and asks the server for its state at the moment it is picked up. The returned staf tag
 * feeds both the radial menu opened by the menu key and a placement preview, which pak packs into
 * a ghost tag and hands to ClientSpoken under one fixed id. Static fields carry this state between
 * ticks, and the logout listener resets most of it. init must run once during mod setup to
 * register the key, the packet handler, the tab pages and the event listeners.
 */
package nl.qualero.guhs.feature.bouwhulp.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.client.GuhKeys;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.Gereedschap;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.GereedschapPayloads;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.Plaatsen;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.Vormstaf;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;
import nl.qualero.guhs.feature.bouwhulp.kern.Ontwerp;
import nl.qualero.guhs.feature.bouwhulp.vormen.VormInstelling;
import nl.qualero.guhs.feature.gids.client.GidsTekst;

/**
 * Clientkant van het bouwgereedschap: opent de schermen die de server stuurt, toont het ronde menu van de
 * vormstaf en een voorbeeld van wat de vormstaf zou plaatsen.
 */
public final class GereedschapClient
{
    /** De toets waarmee we het menu openen. */
    public static final KeyMapping MENU = new KeyMapping(
            "key.guhs.vormstaf_menu",
            InputConstants.Type.KEYSYM,
            342, // linker Alt
            GuhKeys.CATEGORY);

    /**
     * Een vast identificatienummer voor ons plaatsvoorbeeld, zodat een nieuw voorbeeld steeds het vorige
     * vervangt in plaats van er een bij te zetten.
     */
    private static final UUID VOORBEELD = UUID.nameUUIDFromBytes("guhs:vormstaf_voorbeeld".getBytes(StandardCharsets.UTF_8));

    /**
     * Last "staf" data from the server, or null until one arrives and again after logout; while
     * null neither the radial menu nor the preview can appear.
     */
    private static CompoundTag staf;
    /**
     * Whether the main hand held a Vormstaf on the previous tick, so the pick-up moment can be
     * detected.
     */
    private static boolean houdt;
    /** True zolang er een voorbeeld in de wereld staat, zodat we het kunnen opruimen. */
    private static boolean voorbeeldAan;
    /** Wat er laatst getoond werd, want we sturen het alleen opnieuw wanneer het verandert. */
    private static String beeldSleutel = "";
    /**
     * Origin, rotation and design key of the preview last sent to ClientSpoken; an equal key means
     * nothing is resent, and emptying it forces the next preview out.
     */
    private static String volgendeSleutel = "";
    /**
     * Design built from the settings recorded in beeldSleutel, rebuilt only when that key changes.
     */
    private static Ontwerp ontwerp;
    /**
     * Ticks still to skip before the preview may be updated again.
     */
    private static int wacht;

    public static void init(IEventBus modBus)
    {
        modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(MENU));
        // execute moves packet handling onto the client's main thread, where the screens and these
        // static fields are used.
        GereedschapPayloads.ontvang = pakket -> Minecraft.getInstance().execute(() ->
                ontvang(pakket.soort(), pakket.data()));
        paginas();
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) ->
        {
            // Resets the session state, so in the next world houdt starts false and the first
            // pick-up requests the staf data again.
            staf = null;
            houdt = false;
            voorbeeldAan = false;
            beeldSleutel = "";
            volgendeSleutel = "";
        });
    }

    private static void ontvang(String soort, CompoundTag t)
    {
        Minecraft mc = Minecraft.getInstance();

        // Unknown kinds fall through every case and are ignored.
        switch (soort)
        {
            case "instel" ->
            {
                // Open always puts up a fresh settings screen; any other packet only refreshes an
                // open settings screen for the same tool, so updates for another tool are dropped.
                if (t.getBooleanOr("Open", false))
                {
                    mc.setScreen(new InstelScherm(t));
                }
                else if (mc.screen instanceof InstelScherm s && s.gereedschap().equals(t.getStringOr("Gereedschap", "")))
                {
                    s.update(t);
                }
            }
            case "staf" ->
            {
                staf = t;

                if (mc.screen instanceof RondMenu r)
                {
                    r.update(t);
                }
            }
            case "vastleg" ->
            {
                // Klaar closes the capture screen if it is open; any other packet refreshes the
                // open one or opens a new one.
                if (t.getBooleanOr("Klaar", false))
                {
                    if (mc.screen instanceof VastlegScherm)
                    {
                        mc.setScreen(null);
                    }
                }
                else if (mc.screen instanceof VastlegScherm s)
                {
                    s.update(t);
                }
                else
                {
                    mc.setScreen(new VastlegScherm(t));
                }
            }
            case "bureau" ->
            {
                // Open opens a new desk screen; without Open, only an already open desk screen is
                // refreshed, and otherwise the packet is ignored.
                if (!t.getBooleanOr("Open", false) && mc.screen instanceof BureauScherm)
                {
                    ((BureauScherm) mc.screen).update(t);
                }
                else if (t.getBooleanOr("Open", false))
                {
                    mc.setScreen(new BureauScherm(t));
                }
            }
        }
    }

    private static void tick()
    {
        Minecraft mc = Minecraft.getInstance();

        // Nothing runs without a player and level, for example on the title screen.
        if (mc.player == null || mc.level == null)
        {
            return;
        }

        boolean nuHaalt = mc.player.getMainHandItem().getItem() instanceof Vormstaf;

        // Asks only on the change from not holding to holding; the answer comes back as a "staf"
        // packet.
        if (nuHaalt && !houdt)
        {
            ClientPacketDistributor.sendToServer(new GereedschapPayloads.Doe("staf", "vormstaf", "", 0, ""));
        }

        houdt = nuHaalt;

        // All queued presses are drained so they do not pile up; the first one that qualifies
        // opens the menu, and later ones in the same tick fail because a screen is now set.
        while (MENU.consumeClick())
        {
            if (nuHaalt && mc.screen == null && staf != null)
            {
                mc.setScreen(new RondMenu(staf));
            }
        }

        voorbeeld(mc, nuHaalt);

        // Runs every fourth game tick to limit particles; Min and Max are packed block positions,
        // falling back to 0L when missing.
        if (mc.screen instanceof VastlegScherm v && mc.level.getGameTime() % 4 == 0)
        {
            kader(mc, BlockPos.of(v.data().getLongOr("Min", 0L)), BlockPos.of(v.data().getLongOr("Max", 0L)));
        }
    }

    /**
     * Toont het ontwerp op de blokplek waar de speler naar kijkt, voordat het echt wordt neergezet.
     */
    private static void voorbeeld(Minecraft mc, boolean nuHaalt)
    {
        // Mode 2 suppresses the preview; without staf data there are no settings and no preview.
        CompoundTag inst = staf == null ? null : staf.getCompoundOrEmpty("Instelling");
        int modus = inst == null ? 0 : Gereedschap.modus(inst);
        boolean toon = nuHaalt
                && inst != null
                && modus != 2
                && (mc.screen == null || mc.screen instanceof RondMenu)
                && mc.hitResult instanceof BlockHitResult trefferBlok
                && trefferBlok.getType() == HitResult.Type.BLOCK;

        if (!toon)
        {
            // The preview is removed only once, and clearing volgendeSleutel makes the same spot
            // send again when the preview returns.
            if (voorbeeldAan)
            {
                ClientSpoken.weg(VOORBEELD);
                voorbeeldAan = false;
                volgendeSleutel = "";
            }

            return;
        }

        // This wait also delays a change of settings, not only a change of position.
        if (wacht > 0)
        {
            wacht--;
            return;
        }

        BlockHitResult trefferBlok = (BlockHitResult) mc.hitResult;
        int niveau = staf.getIntOr("Niveau", 0);
        // The settings tag's text form plus the level; any change in either rebuilds the design.
        String sleutel = inst + "|" + niveau;

        if (!sleutel.equals(beeldSleutel))
        {
            ontwerp = Vormstaf.ontwerp(VormInstelling.van(inst), BouwNiveau.van(niveau), modus);
            beeldSleutel = sleutel;
            volgendeSleutel = "";
        }

        // An empty design sends nothing, and this path does not remove a preview that is already
        // shown.
        if (ontwerp == null || ontwerp.isLeeg())
        {
            return;
        }

        BlockPos oorsprong = Plaatsen.oorsprong(ontwerp, trefferBlok.getBlockPos(), trefferBlok.getDirection());
        // The rotation follows the player's facing: south gives 180, west gives clockwise 90, east
        // gives counterclockwise 90, and north falls to the default of none.
        Rotation draai = switch (mc.player.getDirection())
        {
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.CLOCKWISE_90;
            case EAST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        String nieuwePlek = oorsprong.asLong() + "|" + draai + "|" + beeldSleutel;

        // Looking at the same spot with the same facing and design costs no further work.
        if (nieuwePlek.equals(volgendeSleutel))
        {
            return;
        }

        volgendeSleutel = nieuwePlek;
        ClientSpoken.ontvang(pak(ontwerp, oorsprong, draai, mc.player.getUUID()));
        voorbeeldAan = true;
        // After a design of more than 5000 blocks the next five ticks are skipped; otherwise only
        // one is.
        wacht = ontwerp.aantal() > 5000 ? 5 : 1;
    }

    /**
     * Pakt het ontwerp in als spookgegevens voor ClientSpoken.
     */
    private static CompoundTag pak(Ontwerp o, BlockPos oorsprong, Rotation draai, UUID speler)
    {
        CompoundTag t = new CompoundTag();
        // The fixed VOORBEELD id makes each new preview replace the previous one; there is no
        // name, mirroring or helpers, and status is 0.
        t.store("Id", UUIDUtil.CODEC, VOORBEELD);
        t.store("EigenaarId", UUIDUtil.CODEC, speler);
        t.putString("Naam", "");
        t.putLong("Oorsprong", oorsprong.asLong());
        t.putInt("Draai", draai.ordinal());
        t.putInt("Spiegel", 0);
        t.putInt("Status", 0);
        t.put("Helpers", new ListTag());

        // Palet met een index per blokstaat; het raster gebruikt twee bytes per blok wanneer het palet niet in
        // één byte past.
        Vec3i g = o.grootte();
        // Insertion order matches the order of the Palet array written below; computeIfAbsent
        // gives a new state the next index and a repeated state keeps its first one, and air is
        // never indexed.
        Map<BlockState, Integer> index = new LinkedHashMap<>();

        for (BlockState st : o.blokken().values())
        {
            if (!st.isAir())
            {
                int i = index.size();
                index.computeIfAbsent(st, k -> i);
            }
        }

        // Cells store index + 1 so that 0 means empty; up to 254 states fit in one byte, and from
        // 255 on each cell takes two bytes, high byte first.
        boolean breed = index.size() > 254;
        byte[] raster = new byte[g.getX() * g.getY() * g.getZ() * (breed ? 2 : 1)];

        for (Map.Entry<BlockPos, BlockState> e : o.blokken().entrySet())
        {
            if (e.getValue().isAir())
            {
                continue;
            }

            BlockPos p = e.getKey();
            // X-major layout: for size 3x2x4, block (1,0,2) lands at (1*2+0)*4+2 = 10, which is
            // bytes 20 and 21 when wide.
            int i = (p.getX() * g.getY() + p.getY()) * g.getZ() + p.getZ();
            int v = index.get(e.getValue()) + 1;

            if (breed)
            {
                raster[i * 2] = (byte) (v >> 8);
                raster[i * 2 + 1] = (byte) v;
            }
            else
            {
                raster[i] = (byte) v;
            }
        }

        // Each state is written as its numeric id from Block.getId, in index order.
        t.putIntArray("Palet", index.keySet().stream().mapToInt(Block::getId).toArray());
        t.putIntArray("Grootte", new int[]{g.getX(), g.getY(), g.getZ()});
        t.putBoolean("Breed", breed);
        t.putByteArray("Raster", raster);
        return t;
    }

    /** Tekent de twaalf randen van het gekozen gebied met stofdeeltjes. */
    private static void kader(Minecraft mc, BlockPos van, BlockPos tot)
    {
        DustParticleOptions stof = new DustParticleOptions(0xE07AAE, 1.0F);
        double x0 = van.getX(), y0 = van.getY(), z0 = van.getZ();
        // Adding one to the maximum puts the edges around the outside of the blocks: from (0,0,0)
        // to (9,2,4) the box spans 0..10, 0..3 and 0..5.
        double x1 = tot.getX() + 1, y1 = tot.getY() + 1, z1 = tot.getZ() + 1;
        // Each t places one point on each of the twelve edges; the step caps a long edge at about
        // 24 points and gives shorter ones one point per block, so a longest side of 10 steps t by
        // 0.1 and one of 48 steps it by 1/24; the 1.0001 bound lets t reach 1 despite rounding.
        double stap = Math.max(1, Math.max(x1 - x0, Math.max(y1 - y0, z1 - z0)) / 24);

        for (double t = 0; t <= 1.0001; t += stap / Math.max(1, Math.max(x1 - x0, Math.max(y1 - y0, z1 - z0))))
        {
            double x = x0 + (x1 - x0) * t, y = y0 + (y1 - y0) * t, z = z0 + (z1 - z0) * t;

            for (double[] p : new double[][]{
                    {x, y0, z0}, {x, y1, z0}, {x, y0, z1}, {x, y1, z1},
                    {x0, y, z0}, {x1, y, z0}, {x0, y, z1}, {x1, y, z1},
                    {x0, y0, z}, {x1, y0, z}, {x0, y1, z}, {x1, y1, z}
            })
            {
                mc.level.addParticle(stof, p[0], p[1], p[2], 0, 0, 0);
            }
        }
    }

    /** Geef de schermen van de bouwkeet een houder. */
    private static OptieLijst.Houder houder(BouwkeetScreen s)
    {
        // Adapter that lets OptieLijst and BlauwdrukLijst add widgets to a bouwkeet screen;
        // opnieuw re-applies the screen's current data through update.
        return new OptieLijst.Houder()
        {
            public Button knop(Component tekst, int x, int y, int w, Runnable actie, boolean actief)
            {
                return s.knop(tekst, x, y, w, actie, actief);
            }

            public <T extends AbstractWidget> T voegToe(T widget)
            {
                return s.voegToe(widget);
            }

            public Font font()
            {
                return s.lettertype();
            }

            public void opnieuw()
            {
                s.update(s.data());
            }
        };
    }

    /**
     * Een tabpagina met de opties van een vormgereedschap en een knop om er een spook van te plaatsen.
     */
    private static BouwkeetScreen.TabPagina vormPagina(String id)
    {
        return new BouwkeetScreen.TabPagina()
        {
            public void knoppen(BouwkeetScreen s, CompoundTag tab, int x, int y, int w, int h)
            {
                // The list gets 22 pixels less height, leaving a bottom row for the place button;
                // a change is sent as action 1 with text "key" when the text is empty and the key
                // is not "tekst", otherwise "key=tekst", so key "tekst" with empty text sends
                // "tekst=".
                OptieLijst.knoppen(houder(s), tab, x, y, w, h - 22, s.magBewerken(), (key, waarde, tekst) ->
                        s.doe(id, 1, waarde, tekst.isEmpty() && !key.equals("tekst") ? key : key + "=" + tekst));
                // Action 2 places a ghost, and the button is enabled only when the screen allows
                // editing.
                s.knop(Component.translatable("gui.guhs.bouwhulp.plaats_spook"), x + w - 120, y + h - 20, 120,
                        () -> s.doe(id, 2, 0, ""), s.magBewerken())
                        .setTooltip(Tooltip.create(Component.translatable("gui.guhs.bouwhulp.plaats_spook.uitleg")));
            }

            public void teken(BouwkeetScreen s, GuiGraphicsExtractor g, CompoundTag tab, int x, int y, int w, int h)
            {
                OptieLijst.teken(g, tab, x, y, w, h - 22, 0xFF6A4A2A, 0xFFA0845E);
                // Size defaults to 0,0,0 and is drawn with the block count in the width left
                // beside the 120-pixel button.
                int[] gr = tab.getIntArray("Grootte").orElse(new int[]{0, 0, 0});
                GidsTekst.passend(g, Component.translatable("gui.guhs.blauwdruk.maat", gr[0], gr[1], gr[2],
                        tab.getIntOr("Aantal", 0)), x, y + h - 15, w - 126, 0.75F, 0xFF5A3A1E, false);
            }
        };
    }

    private static void paginas()
    {
        // The tab id is both the registration key and the tool id passed to doe, so the server
        // learns which tab acted.
        BouwkeetScreen.tab("vormen", vormPagina("vormen"));

        // Daken gebruiken dezelfde pagina als de vormen.
        BouwkeetScreen.tab("daken", vormPagina("daken"));

        BouwkeetScreen.tab("blauwdrukken", new BouwkeetScreen.TabPagina()
        {
            public void knoppen(BouwkeetScreen s, CompoundTag tab, int x, int y, int w, int h)
            {
                BlauwdrukLijst.knoppen(houder(s), tab, x, y, w, h, s.magBewerken(),
                        (handeling, waarde, tekst) -> s.doe("blauwdrukken", handeling, waarde, tekst));
            }

            public void teken(BouwkeetScreen s, GuiGraphicsExtractor g, CompoundTag tab, int x, int y, int w, int h)
            {
                BlauwdrukLijst.teken(g, tab, x, y, w, h, 0xFF5A3A1E, 0xFF6A4A2A, 0xFFA0845E);
            }
        });

    }

    private GereedschapClient()
    {
    }
}
