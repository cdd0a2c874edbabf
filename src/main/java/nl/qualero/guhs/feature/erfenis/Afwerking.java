/*
 * Runs the finishing touches of the inheritance feature: postcards that arrive as the farm levels
 * up, rewards that hand out items and restamp buildings, a cow named Bertha that appears in music
 * tents during a recurring party window, and the location of the detective bureau's door for
 * Sherlock. init wires everything in by registering the moment listener, the command registration
 * and the server tick handler, and by giving Sherlock two lookups that both go through bureauDeur.
 * Progress lives on each Base in vondsten and beloningen, and every change marks ErfenisData
 * dirty. pasToe restamps the buildings that belong to a reward, and naStempel then adds the cellar
 * under the farm or Bertha in the tent.
 */
package nl.qualero.guhs.feature.erfenis;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.erfenis.koppeling.Makelaarsbrief;
import nl.qualero.guhs.feature.erfenis.sherlock.Sherlock;
import nl.qualero.guhs.feature.erfenis.vorm.GebouwVormen;

/**
 * Afwerking van de Erfenis: ansichtkaarten per hoeve-level, de beloningen met hun boeken en
 * gebouw-afwerking, Bertha op het dorpsfeestje en de deur van het detectivebureau.
 */
public final class Afwerking {

    // ── ansichtkaarten ──
    // Kaart nr komt zodra de hoeve level POST_VANAF_HOEVE + (nr - EERSTE_POST) haalt.
    static final int EERSTE_POST = 4;
    /**
     * With these values card 4 arrives at farm level 3, card 5 at level 4 and so on up to card 8
     * at level 7, so there are five cards in total.
     */
    static final int LAATSTE_POST = 8;
    static final int POST_VANAF_HOEVE = 3;

    // ── Bertha ──
    static final String BERTHA_TAG = "guhs_bertha";
    /** het dorpsfeestje duurt de eerste FEEST_MIN van elke FEEST_ELKE minuten (1200 ticks). */
    static final int FEEST_MIN = 4;
    /**
     * Twenty minutes is 24000 ticks, so the party takes the first 4800 ticks of every 24000.
     */
    static final int FEEST_ELKE = 20;

    /**
     * Only static members; the class is never instantiated.
     */
    private Afwerking() {}

    /**
     * Each call registers the listeners again, so it has to run once during setup.
     */
    static void init() {
        ErfenisMomenten.luister(Afwerking::opMoment);
        NeoForge.EVENT_BUS.addListener(Afwerking::commando);
        NeoForge.EVENT_BUS.addListener(Afwerking::tick);
        // Sherlock vraagt de plek voor en de uitkijkrichting van de deur van het detectivebureau op.
        Sherlock.bureauPlek = (s, u) -> { BureauDeur d = bureauDeur(s, u); return d == null ? null : d.voor(); };
        Sherlock.bureauUit  = (s, u) -> { BureauDeur d = bureauDeur(s, u); return d == null ? null : d.uit(); };
    }

    // ====================================================================================== //
    // ═══  ansichtkaarten  ══════════════════════════════════════════════════════════════════ //
    // ====================================================================================== //

    /** Bij een nieuw hoeve-level krijgt de speler de kaarten die hem dan toekomen. */
    static void opMoment(ServerPlayer p, String m) {
        // Only moments of the form "hoeve_level:<n>" matter; the number is taken after the last
        // colon, so "hoeve_level:5" yields 5.
        if (!m.startsWith("hoeve_level:")) return;
        Base b = ErfenisData.get(p.level().getServer()).van(p.getUUID());
        // NPC bases and players whose tutorial counter is still below 6 get no cards yet.
        if (b == null || b.npc || b.tutorial < 6) return;
        int hoeve;
        try {
            hoeve = Integer.parseInt(m.substring(m.lastIndexOf(':') + 1));
        } catch (NumberFormatException e) {
            // A malformed level number is silently ignored.
            return;
        }
        // Every missing card up to this level is sent at once, so a jump from level 2 to level 5
        // delivers cards 4, 5 and 6.
        for (int nr : kaartenTot(b, hoeve)) stuurKaart(p, b, nr);
    }

    /** Alle kaartnummers die bij dit hoeve-level horen en nog niet gevonden zijn. */
    static List<Integer> kaartenTot(Base b, int hoeve) {
        // Returns an empty list below level 3 or when all eligible cards are already in vondsten.
        List<Integer> l = new ArrayList<>();
        for (int nr = EERSTE_POST; nr <= LAATSTE_POST; nr++)
            if (hoeve >= POST_VANAF_HOEVE + (nr - EERSTE_POST) && !b.vondsten.contains("ansichtkaart_" + nr)) l.add(nr);
        return l;
    }

    /** Markeert de kaart als gevonden, bezorgt hem als papiertje en toont de tekst in de chat. */
    static void stuurKaart(ServerPlayer p, Base b, int nr) {
        // Marking the card as found first means a repeated level moment finds it in vondsten and
        // does not send it twice.
        b.vondsten.add("ansichtkaart_" + nr);
        b.kaartjesbordErbij();
        MinecraftServer server = p.level().getServer();
        ErfenisData.get(server).setDirty();
        Erfenis.syncKijkers(server, b); // het kaartjesbord krijgt er ook één bij

        // Every card uses the keys <prefix>.naam and <prefix>.tekst.0 to .tekst.3, plus one shared
        // greeting line.
        String k = "erfenis.afwerking.ansicht." + nr;
        net.minecraft.world.item.ItemStack kaart = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.PAPER);
        kaart.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                net.minecraft.network.chat.Component.translatable(k + ".naam").withStyle(s -> s.withItalic(false).withColor(0xF29BB8)));
        java.util.List<net.minecraft.network.chat.Component> lore = new ArrayList<>();
        // The four text lines are hard-coded here and again in the chat loop below, so a card with
        // more lines needs both loops changed.
        for (int i = 0; i < 4; i++)
            lore.add(net.minecraft.network.chat.Component.translatable(k + ".tekst." + i)
                    .withStyle(s -> s.withItalic(true).withColor(net.minecraft.ChatFormatting.GRAY)));
        lore.add(net.minecraft.network.chat.Component.translatable("erfenis.afwerking.ansicht.groet")
                .withStyle(s -> s.withItalic(false).withColor(net.minecraft.ChatFormatting.LIGHT_PURPLE)));
        kaart.set(net.minecraft.core.component.DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(lore));

        // The paper item goes through the mail route; the same text is then repeated in chat so
        // the player sees it at once.
        Makelaarsbrief.bezorgPost(p, kaart,
                net.minecraft.network.chat.Component.translatable("erfenis.afwerking.ansicht.bezorgd"));
        p.sendSystemMessage(net.minecraft.network.chat.Component.literal("~ ")
                .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE)
                .append(net.minecraft.network.chat.Component.translatable(k + ".naam")
                        .withStyle(net.minecraft.ChatFormatting.BOLD, net.minecraft.ChatFormatting.LIGHT_PURPLE))
                .append(" ~"));
        // Prints the same four lines as the lore, indented and in italics.
        for (int i = 0; i < 4; i++)
            p.sendSystemMessage(net.minecraft.network.chat.Component.literal("  ")
                    .append(net.minecraft.network.chat.Component.translatable(k + ".tekst." + i))
                    .withStyle(net.minecraft.ChatFormatting.ITALIC));
    }

    // ====================================================================================== //
    // ═══  beloningen  ══════════════════════════════════════════════════════════════════════ //
    // ====================================================================================== //

    /**
     * Kent een beloning toe. De afwerking gebeurt maar één keer per vlag; het bijbehorende item
     * wordt bij elke aanroep gegeven.
     */
    public static void beloning(ServerPlayer p, String vlag) {
        // The bookkeeping and the item are separate steps: the base part runs once per flag, the
        // item part on every call.
        MinecraftServer server = p.level().getServer();
        Base b = ErfenisData.get(server).van(p.getUUID());
        // Without a base, or with an NPC base, nothing is recorded or restamped, but the item
        // below is still given.
        if (b != null && !b.npc && !b.beloningen.contains(vlag)) {
            b.beloningen.add(vlag);
            pasToe(server, b, vlag);
        }

        // Only these three flags produce an item; flags such as recept_theetaartje only do their
        // bookkeeping, and a repeat call hands out another copy.
        if (vlag.equals("testament")) geef(p, boek("testament", 3));
        else if (vlag.equals("opas_kelder")) geef(p, boek("dagboek", 3));
        else if (vlag.equals("paaltjes_terug")) geef(p, pimsWorteltje());
    }

    /** Pims gouden worteltje met eigen naam en lore. */
    static net.minecraft.world.item.ItemStack pimsWorteltje() {
        // Built fresh on each call, so every reward hands out its own stack.
        net.minecraft.world.item.ItemStack s = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GOLDEN_CARROT);
        s.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                net.minecraft.network.chat.Component.translatable("erfenis.afwerking.worteltje.naam")
                        .withStyle(st -> st.withItalic(false).withColor(0xF29BB8)));
        s.set(net.minecraft.core.component.DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(java.util.List.of(
                net.minecraft.network.chat.Component.translatable("erfenis.afwerking.worteltje.tekst.0")
                        .withStyle(st -> st.withItalic(true).withColor(net.minecraft.ChatFormatting.GRAY)),
                net.minecraft.network.chat.Component.translatable("erfenis.afwerking.worteltje.tekst.1")
                        .withStyle(st -> st.withItalic(true).withColor(net.minecraft.ChatFormatting.GRAY)))));
        return s;
    }

    /** Neemt de beloningen die Sherlock voor de eigenaar kent over in de base. */
    static void spiegel(MinecraftServer server, Base b) {
        // Copies over every reward Sherlock knows for the owner that the base lacks and applies
        // each one once; NPC and ownerless bases are skipped.
        if (b.npc || b.eigenaar == null) return;
        for (String v : Sherlock.beloningen(server, b.eigenaar))
            if (!b.beloningen.contains(v)) {
                b.beloningen.add(v);
                pasToe(server, b, v);
            }
    }

    /**
     * Stempelt de gebouwen opnieuw die bij de beloning horen. Is de base nog niet bezocht, dan
     * wordt het stempelen uitgesteld.
     */
    private static void pasToe(MinecraftServer server, Base b, String vlag) {
        // Only three flags are tied to a building type; every other flag just gets saved.
        GebouwType t = switch (vlag) {
            case "opas_kelder" -> GebouwType.HOEVE;
            case "bertha_optreden" -> GebouwType.MUZIEKTENT;
            case "bureau_eindlook" -> GebouwType.DETECTIVEBUREAU;
            default -> null;
        };
        // Marks the data dirty before the early return, so the newly added flag is saved even when
        // no building needs stamping.
        ErfenisData.get(server).setDirty();
        if (t == null) return;
        // For a base that has not been visited yet, stamping is deferred by setting moetStempelen
        // instead of touching the world now.
        if (!Erfenis.bezocht(server, b)) {
            b.moetStempelen = true;
            return;
        }
        // Iterates a copy, so changes to b.gebouwen during stamping do not disturb this loop;
        // every built building of the matching type is stamped.
        for (Gebouw g : new ArrayList<>(b.gebouwen)) {
            if (g.type != t || g.level <= 0) continue;
            Erfenis.stempelGebouw(server, b, g); // stempelt en voegt zich via naStempel in
        }
    }

    /** Na het stempelen van een gebouw: de kelder onder de hoeve en Bertha in de muziektent. */
    static void naStempel(ServerLevel level, Base b, Gebouw g, BlockPos hoek) {
        // Unbuilt (level 0) buildings get no extras.
        if (g.level <= 0) return;
        if (g.type == GebouwType.HOEVE && b.beloningen.contains("opas_kelder")) {
            // The cellar is stamped first and then filled for this base; both steps are handed to
            // GebouwVormen.daarna instead of running right away.
            GebouwVormen.daarna(level, () -> {
                OpasKelder.stempel(level, hoek, g.b(), g.d());
                OpasKelder.vulAan(level, hoek, g.b(), g.d(), b);
            });
        } else if (g.type == GebouwType.MUZIEKTENT && b.beloningen.contains("bertha_optreden")
                && dorpsfeestje(level)) {
            // Bertha is only placed here when the party is on at stamping time; otherwise the tick
            // handler places her when the next party starts.
            GebouwVormen.daarna(level, () -> bertha(level, hoek, g));
        }
    }

    /** Wist de kelder op de oude plek van een hoeve die verhuist. */
    static void voorVerhuizing(ServerLevel level, Base b, Gebouw g, BlockPos oudeHoek, int oudB, int oudD) {
        // Only a built farm with the cellar reward has a cellar to clear.
        if (g.type != GebouwType.HOEVE || g.level <= 0 || !b.beloningen.contains("opas_kelder")) return;
        // Uses the old corner, width and depth passed in, because those describe where the cellar
        // was actually stamped.
        OpasKelder.wis(level, oudeHoek, oudB, oudD, b.id);
        // For a base that still has to be stamped, OpasKelder.bezorg is called after the clearing.
        if (b.moetStempelen) OpasKelder.bezorg(level, b);
    }

    /** Bertha staat er de eerste {@link #FEEST_MIN} minuten van elke {@link #FEEST_ELKE} minuten. */
    static boolean dorpsfeestje(ServerLevel level) {
        // Uses total game time, not time of day: at 30000 ticks, 30000/1200 = 25 and 25 % 20 = 5,
        // so there is no party; at 25000 ticks, 20 % 20 = 0, so there is.
        return (level.getGameTime() / 1200L) % FEEST_ELKE < FEEST_MIN;
    }

    // ====================================================================================== //
    // ═══  Bertha  ══════════════════════════════════════════════════════════════════════════ //
    // ====================================================================================== //

    /**
     * Elke 100 ticks: zet Bertha neer in geladen muziektenten zodra het feest begint, en haal
     * haar weg als het feest voorbij is.
     */
    static void tick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        // Runs every 100 ticks, five seconds at the normal 20 ticks per second.
        if (server.getTickCount() % 100 != 0) return;
        ServerLevel level = Erfenis.level(server);
        // Only the single level returned by Erfenis.level is handled; when it is missing, nothing
        // happens.
        if (level == null) return;
        boolean feest = dorpsfeestje(level);
        for (Base b : ErfenisData.get(server).alleBases()) {
            // Only non-NPC bases that earned the Bertha reward have a tent to manage.
            if (b.npc || !b.beloningen.contains("bertha_optreden")) continue;
            BlockPos o = Plot.oorsprong(b.cx, b.cz);
            for (Gebouw g : b.gebouwen) {
                if (g.type != GebouwType.MUZIEKTENT || g.level <= 0) continue;
                BlockPos hoek = o.offset(g.x, 0, g.z);
                // Both opposite corners of the footprint must be entity-ticking, so a cow is never
                // spawned into or removed from a partly loaded tent.
                if (!level.isPositionEntityTicking(hoek)
                        || !level.isPositionEntityTicking(hoek.offset(g.b() - 1, 0, g.d() - 1))) continue;
                java.util.List<net.minecraft.world.entity.animal.cow.Cow> koeien = berthas(level, hoek, g);
                // During a party, a tent that already has Bertha is left alone, so the owner's
                // message only goes out when she is actually placed.
                if (feest && koeien.isEmpty()) {
                    bertha(level, hoek, g);
                    // de eigenaar hoort het alleen als hij in de buurt is
                    ServerPlayer eigenaar = b.eigenaar == null ? null
                            : server.getPlayerList().getPlayer(b.eigenaar);
                    // The message only goes to an online owner for whom Erfenis.in holds and who
                    // is within 64 blocks of the tent corner.
                    if (eigenaar != null && Erfenis.in(eigenaar) && eigenaar.blockPosition().closerThan(hoek, 64))
                        eigenaar.sendSystemMessage(net.minecraft.network.chat.Component
                                .translatable("erfenis.afwerking.feestje").withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
                }
                else if (!feest) koeien.forEach(net.minecraft.world.entity.Entity::discard);
            }
        }
    }

    /** Alle Bertha-koeien binnen het gebouw, van twee blokken onder tot veertig boven de hoek. */
    private static java.util.List<net.minecraft.world.entity.animal.cow.Cow> berthas(
            ServerLevel level, BlockPos hoek, Gebouw g) {
        // The box spans the footprint from the corner to corner + width/depth, and from two blocks
        // below to forty blocks above it.
        net.minecraft.world.phys.AABB vak = new net.minecraft.world.phys.AABB(
                hoek.getX(), hoek.getY() - 2, hoek.getZ(),
                hoek.getX() + g.b(), hoek.getY() + 40, hoek.getZ() + g.d());
        // Filtering on BERTHA_TAG keeps ordinary cows in the tent out of the count.
        return level.getEntitiesOfClass(net.minecraft.world.entity.animal.cow.Cow.class, vak,
                c -> c.entityTags().contains(BERTHA_TAG));
    }

    /** Zet Bertha op haar vaste plek in de muziektent, gedraaid met het gebouw. */
    static void bertha(ServerLevel level, BlockPos hoek, Gebouw g) {
        // Guards against a second Bertha when naStempel and the tick both try to place her.
        if (!berthas(level, hoek, g).isEmpty()) return;
        // plek in de ongedraaide tent van 9×9
        double lx = 3.3, lz = 4.2;
        int w = 9, d = 9;
        double x, z;
        // rot & 3 maps any rotation value to 0–3; for example, rot 1 gives x = 9 - 4.2 = 4.8 and z
        // = 3.3.
        switch (g.rot & 3) {
            case 1 -> { x = d - lz; z = lx; }
            case 2 -> { x = w - lx; z = d - lz; }
            case 3 -> { x = lz; z = w - lx; }
            default -> { x = lx; z = lz; }
        }
        BlockPos kolom = BlockPos.containing(hoek.getX() + x, hoek.getY() + 1, hoek.getZ() + z);
        // Falls back to one block above the corner when none of the five heights checked below
        // fits.
        BlockPos staan = kolom; // eerste plek met twee vrije blokken boven een vaste vloer
        // Tries heights corner+1 up to corner+5 and takes the lowest block that has two open
        // blocks above solid ground.
        for (int y = 0; y < 5; y++) {
            BlockPos p = kolom.above(y);
            if (level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                    && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()
                    && !level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()) {
                staan = p;
                break;
            }
        }
        net.minecraft.world.entity.animal.cow.Cow koe = net.minecraft.world.entity.EntityType.COW.create(
                level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        // COW.create can return null, in which case no Bertha is placed this time.
        if (koe == null) return;
        // Turns her 90 degrees per rotation step, so she turns along with the building.
        float yaw = 90f * (g.rot & 3);
        // Keeps the fractional x and z offsets, so she is not centred on a block; only the height
        // comes from the ground search.
        koe.snapTo(hoek.getX() + x, staan.getY(), hoek.getZ() + z, yaw, 0f);
        koe.setYHeadRot(yaw);
        koe.setYBodyRot(yaw);
        // Without AI, invulnerable and persistent, she stays in place, takes no harm and is not
        // despawned; only the tick handler removes her.
        koe.setNoAi(true);
        koe.setInvulnerable(true);
        koe.setPersistenceRequired();
        koe.setCustomName(net.minecraft.network.chat.Component.translatable("erfenis.afwerking.bertha"));
        koe.setCustomNameVisible(true);
        // BERTHA_TAG is what berthas() searches for, so removing it would make the tick spawn a
        // new cow on every pass.
        koe.addTag("guhs_erfenis_deco");
        koe.addTag(BERTHA_TAG);
        level.addFreshEntity(koe);
    }

    // ====================================================================================== //
    // ═══  het detectivebureau  ═════════════════════════════════════════════════════════════ //
    // ====================================================================================== //

    /**
     * De plek vóór de deur van het detectivebureau en de richting naar buiten. Is het gebouw
     * geladen, dan telt de echte onderste deurhelft; anders de voorkant volgens de rotatie.
     */
    @Nullable
    static BureauDeur bureauDeur(MinecraftServer server, java.util.UUID speler) {
        Base b = ErfenisData.get(server).van(speler);
        // A missing or NPC base yields a null level and thus a null result.
        ServerLevel level = b == null || b.npc ? null : Erfenis.level(server);
        if (level == null) return null;
        Gebouw bureau = null;
        // Takes the first built detective bureau in list order.
        for (Gebouw g : b.gebouwen)
            if (g.type == GebouwType.DETECTIVEBUREAU && g.level > 0) { bureau = g; break; }
        if (bureau == null) return null;
        BlockPos hoek = Plot.oorsprong(b.cx, b.cz).offset(bureau.x, 0, bureau.z);
        // The footprint centre, used only by the fallback below.
        double mx = hoek.getX() + bureau.b() / 2.0;
        double mz = hoek.getZ() + bureau.d() / 2.0;
        // 1) een echte deur op de begane grond
        if (level.isLoaded(hoek))
        for (int x = 0; x < bureau.b(); x++)
            for (int z = 0; z < bureau.d(); z++) {
                BlockPos p = hoek.offset(x, 1, z);
                net.minecraft.world.level.block.state.BlockState st = level.getBlockState(p);
                if (!(st.getBlock() instanceof net.minecraft.world.level.block.DoorBlock)
                        || st.getValue(net.minecraft.world.level.block.DoorBlock.HALF)
                                != net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER) continue;
                Direction f = st.getValue(net.minecraft.world.level.block.DoorBlock.FACING);
                // de kant die onder een dak ligt terwijl de andere dat niet doet, is binnen
                Direction uit = onderDak(level, p.relative(f))
                        && !onderDak(level, p.relative(f.getOpposite())) ? f.getOpposite() : f;
                // voor is the block one step outward from the door.
                return new BureauDeur(p.relative(uit), uit);
            }
        // 2) geen deur gevonden: midden van de voorkant volgens de rotatie
        Direction uit = Direction.SOUTH;
        for (int i = 0; i < (bureau.rot & 3); i++) uit = uit.getClockWise();
        boolean korteX = uit.getAxis() == Direction.Axis.X;
        // Takes half the footprint along the outward axis: b() along x, d() along z.
        double half = korteX ? bureau.b() / 2.0 : bureau.d() / 2.0;
        // Steps half + 0.5 from the centre; with corner z 100 and d 7, mz is 103.5, the point
        // lands at 107.5 and the block is z 107, just past the last row, z 106.
        return new BureauDeur(BlockPos.containing(mx + uit.getStepX() * (half + 0.5), hoek.getY() + 1,
                mz + uit.getStepZ() * (half + 0.5)), uit);
    }

    /** Zit er 2 tot 8 blokken boven deze plek iets vasts? */
    private static boolean onderDak(ServerLevel level, BlockPos p) {
        // Checks the seven blocks from two to eight above p; any block with a collision shape
        // counts as a roof.
        for (int y = 2; y <= 8; y++)
            if (!level.getBlockState(p.above(y)).getCollisionShape(level, p.above(y)).isEmpty()) return true;
        return false;
    }

    /** De plek vóór de deur en de richting naar buiten. */
    record BureauDeur(BlockPos voor, Direction uit) {}

    // ====================================================================================== //
    // ═══  /guhs erfenis  ═══════════════════════════════════════════════════════════════════ //
    // ====================================================================================== //

    private static void commando(RegisterCommandsEvent event) {
        // All three subcommands need gamemaster permission; the argument type limits ansicht to
        // cards 4 through 8.
        event.getDispatcher().register(Commands.literal("guhs").then(Commands.literal("erfenis")

                .then(Commands.literal("ansicht").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("nr", IntegerArgumentType.integer(EERSTE_POST, LAATSTE_POST))
                                .executes(c -> {
                                    // Fails for command sources that are not a player.
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    Base b = Erfenis.eigenBase(p);
                                    int nr = IntegerArgumentType.getInteger(c, "nr");
                                    // opnieuw sturen, ook als de kaart al gevonden was
                                    b.vondsten.remove("ansichtkaart_" + nr);
                                    stuurKaart(p, b, nr);
                                    return 1;
                                })))

                .then(Commands.literal("beloning").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("vlag", StringArgumentType.word())
                                .suggests((c, sb) -> SharedSuggestionProvider.suggest(List.of(
                                        "recept_theetaartje", "oma_bestelling", "opas_kelder",
                                        "bertha_optreden", "paaltjes_terug", "testament", "bureau_eindlook"), sb))
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    Erfenis.eigenBase(p);
                                    String vlag = StringArgumentType.getString(c, "vlag");
                                    beloning(p, vlag);
                                    c.getSource().sendSuccess(() -> Component
                                            .translatable("erfenis.afwerking.cmd.beloning", vlag), false);
                                    return 1;
                                })))

                .then(Commands.literal("kelder").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            Base b = Erfenis.eigenBase(p);
                            ServerLevel level = Erfenis.level(c.getSource().getServer());
                            Gebouw h = b.hoeve();
                            // Returns 0 with a failure message when there is no level, no farm, or
                            // no cellar reward.
                            if (level == null || h == null || !b.beloningen.contains("opas_kelder")) {
                                c.getSource().sendFailure(
                                        Component.translatable("erfenis.afwerking.cmd.geen_kelder"));
                                return 0;
                            }
                            BlockPos hoek = Plot.oorsprong(b.cx, b.cz).offset(h.x, 0, h.z);
                            // h.b() / 2 is integer division, unlike /2.0 in bureauDeur: width 9
                            // gives x = corner + 4.5, and depth 9 gives z = corner + 5.5. The
                            // player lands four blocks below the corner height, facing yaw 180
                            // with pitch 10.
                            p.teleport(new TeleportTransition(level, new Vec3(
                                    hoek.getX() + h.b() / 2 + 0.5, hoek.getY() - 5 + 1,
                                    hoek.getZ() + h.d() / 2 + 1.5), Vec3.ZERO, 180f, 10f, TeleportTransition.DO_NOTHING));
                            return 1;
                        }))));
    }

    // ====================================================================================== //
    // ═══  boeken en items  ═════════════════════════════════════════════════════════════════ //
    // ====================================================================================== //

    /** Een beschreven boek met vertaalde bladzijden, titel en lore. */
    static net.minecraft.world.item.ItemStack boek(String id, int bladzijden) {
        // Page i uses the key erfenis.afwerking.boek.<id>.<i>, so the pages count must match the
        // translations; both callers pass 3.
        net.minecraft.world.item.ItemStack s =
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.WRITTEN_BOOK);
        List<net.minecraft.server.network.Filterable<net.minecraft.network.chat.Component>> l = new ArrayList<>();
        for (int i = 0; i < bladzijden; i++)
            l.add(net.minecraft.server.network.Filterable.passThrough(
                    net.minecraft.network.chat.Component.translatable("erfenis.afwerking.boek." + id + "." + i)));
        // The book is marked resolved with generation 0; the name shown in the inventory comes
        // from CUSTOM_NAME below.
        s.set(net.minecraft.core.component.DataComponents.WRITTEN_BOOK_CONTENT,
                new net.minecraft.world.item.component.WrittenBookContent(
                        net.minecraft.server.network.Filterable.passThrough("Opa Knabbel"), "", 0, l, true));
        s.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                net.minecraft.network.chat.Component.translatable("erfenis.afwerking.boek." + id + ".titel")
                        .withStyle(st -> st.withItalic(false).withColor(0xF7B6CB)));
        s.set(net.minecraft.core.component.DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(List.of(
                net.minecraft.network.chat.Component.translatable("erfenis.afwerking.boek.door")
                        .withStyle(st -> st.withItalic(false).withColor(net.minecraft.ChatFormatting.GRAY)))));
        return s;
    }

    /** Geeft het item; past het niet meer in de inventaris, dan valt het op de grond. */
    private static void geef(ServerPlayer p, net.minecraft.world.item.ItemStack s) {
        // Inventory.add can take part of the stack and shrink it; whatever is left over is dropped
        // at the player's feet.
        if (!p.getInventory().add(s) && !s.isEmpty()) p.drop(s, false);
    }
}
