package nl.qualero.guhs.feature.erfenis.koppeling;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.bio.Bezocht;
import nl.qualero.guhs.feature.erfenis.Erfenis;
import nl.qualero.guhs.feature.erfenis.ErfenisMomenten;
import nl.qualero.guhs.feature.vadsrijk.kern.Inventaris;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.world.ModDimensions;

/**
 * <b>De {@code Makelaarsbrief}</b>: een brief die de <b>postguh</b> bezorgt aan spelers die de
 * Guhmension bezocht hebben, na <b>{@value #WACHTTIJD} ticks</b> speeltijd.
 *
 * <ul>
 *   <li><b>Bezorging:</b> de postguh verschijnt kort naast de speler ({@link GuhNpcEntity.Kind#POSTGUH})
 *       en verdwijnt na {@value #POSTGUH_TIJD} ticks weer met een rookpof.</li>
 *   <li><b>Koop:</b> wie de brief heeft (of in creative is) ruilt één <b>kaasknabbel</b> in voor een
 *       erfhekje; bij de eerste koop komt er een leverkist bij.</li>
 *   <li><b>Opnieuw:</b> wie de brief gelezen heeft maar kwijt is, krijgt na nog eens
 *       {@value #OPNIEUW} ticks een nieuwe.</li>
 * </ul>
 *
 * <p>Servergedrag draait op de server-tick: {@link #tick(ServerTickEvent.Post)} ruimt verlopen postguhs
 * op en laat elke 20 ticks de klok per speler lopen. Onthouden per speler in {@link KoppelingData.Speler}.</p>
 *
 * @see KoppelingData
 * @see KoppelingFeature
 */
public final class Makelaarsbrief {
    private Makelaarsbrief() {
    }

    /** Na zoveel speeltijd krijgt een speler de eerste brief. */
    public static final int WACHTTIJD = 20 * 60 * 30;
    /** Extra wachttijd voordat een kwijtgeraakte brief opnieuw bezorgd wordt. */
    static final int OPNIEUW = 20 * 60 * 20;
    /** Hoe lang de postguh blijft staan voordat hij verdwijnt. */
    static final int POSTGUH_TIJD = 100;
    /** Tag op de postguh-NPC, zodat hij na het laden niet terugkomt. */
    static final String POSTGUH_TAG = "guhs_erfenis_postguh";

    /** Actieve postguhs en op welke server-tick ze verdwijnen (per server-run). */
    private static final Map<UUID, Long> POSTGUHS = new ConcurrentHashMap<>();

    /** De makelaarsbrief zelf; gebruiken opent het leesscherm. */
    public static class BriefItem extends Item {
        public BriefItem(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            if (player instanceof ServerPlayer serverPlayer) {
                open(serverPlayer);
            }
            // SUCCESS is returned on both sides; only the server opens the reading screen.
            return InteractionResult.SUCCESS;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltipAdder, TooltipFlag tooltipFlag) {
            tooltipAdder.accept(Component.translatable("item.guhs.makelaarsbrief.lore").withStyle(ChatFormatting.GRAY));
        }
    }

    /** Leesscherm openen (ook nadat de brief gekocht is). */
    public static void open(ServerPlayer player) {
        KoppelingData data = KoppelingData.get(player.level().getServer());
        KoppelingData.Speler sp = data.speler(player.getUUID());
        // Opening only lifts state 0 to 1 and never lowers a bought brief (2).
        if (sp.briefStaat == 0) {
            sp.briefStaat = 1;
            data.setDirty();
        }
        player.level().playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1F, 1.1F);
        KoppelingPayloads.stuur(player, new KoppelingPayloads.BriefOpen(sp.briefStaat == 2, telKnabbels(player)));
    }

    /** Uitkomst van een poging de brief te kopen. */
    public enum Koop {
        GEKOCHT, EXTRA, GEEN_KNABBEL, GEEN_BRIEF
    }

    /** Koop met één kaasknabbel: een erfhekje, en bij de eerste koop ook een leverkist. */
    public static Koop koop(ServerPlayer player) {
        // Creative players skip only the brief check; they still pay one knabbel.
        if (!heeftBrief(player) && !player.isCreative()) {
            player.sendSystemMessage(Component.translatable("erfenis.koppeling.brief.kwijt").withStyle(ChatFormatting.RED));
            return Koop.GEEN_BRIEF;
        }
        // The knabbel is taken before any state changes, so a failed purchase leaves briefStaat
        // and the inventory untouched.
        if (!neemKnabbel(player)) {
            player.sendSystemMessage(Component.translatable("erfenis.koppeling.brief.geen_knabbel").withStyle(ChatFormatting.RED));
            return Koop.GEEN_KNABBEL;
        }
        MinecraftServer server = player.level().getServer();
        KoppelingData data = KoppelingData.get(server);
        KoppelingData.Speler sp = data.speler(player.getUUID());
        // This must be read before briefStaat is set to 2 below, or every purchase would look like
        // a repeat.
        boolean eerste = sp.briefStaat != 2;
        sp.briefStaat = 2;
        data.setDirty();
        geef(player, new ItemStack(KoppelingFeature.ERFHEKJE_ITEM.get()));
        player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7F, 1.4F);
        if (eerste) {
            // De leverkist komt alleen bij de eerste koop.
            geef(player, new ItemStack(KoppelingFeature.LEVERKIST_ITEM.get()));
            player.sendSystemMessage(Component.translatable("erfenis.koppeling.brief.gekocht").withStyle(ChatFormatting.LIGHT_PURPLE));
            ErfenisMomenten.melding(server, player.getUUID(), "brief_gelezen");
            return Koop.GEKOCHT;
        }
        player.sendSystemMessage(Component.translatable("erfenis.koppeling.brief.extra").withStyle(ChatFormatting.LIGHT_PURPLE));
        return Koop.EXTRA;
    }

    /** Heeft deze speler de brief ooit gekocht? */
    public static boolean gekocht(MinecraftServer server, UUID speler) {
        // spelerAls does not create a record, so these queries never add players to the data.
        KoppelingData.Speler sp = KoppelingData.get(server).spelerAls(speler);
        return sp != null && sp.briefStaat == 2;
    }

    /** Brief-stadium: 0 niets, 1 bezorgd of gelezen, 2 gekocht. */
    public static int staat(MinecraftServer server, UUID speler) {
        KoppelingData.Speler sp = KoppelingData.get(server).spelerAls(speler);
        return sp == null ? 0 : sp.briefStaat;
    }

    /** Getelde speeltijd (in ticks) voor de brief-klok. */
    public static int ticks(MinecraftServer server, UUID speler) {
        KoppelingData.Speler sp = KoppelingData.get(server).spelerAls(speler);
        return sp == null ? 0 : sp.briefTicks;
    }

    /**
     * Server-tick: verlopen postguhs verdwijnen, en eens per 20 ticks loopt de brief-klok per speler.
     */
    static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long nu = server.getTickCount();
        if (!POSTGUHS.isEmpty()) {
            // An expired entry is removed even when its entity is not loaded anywhere. Such a
            // postguh stays saved with its tag, and opJoin drops it when it is loaded back.
            POSTGUHS.entrySet().removeIf(postguh -> {
                if (postguh.getValue() > nu) return false;
                // Every level is searched because the player may have changed dimension since the
                // postguh spawned.
                for (ServerLevel level : server.getAllLevels()) {
                    Entity entiteit = level.getEntity(postguh.getKey());
                    if (entiteit != null) {
                        poef(level, entiteit.position());
                        entiteit.discard();
                    }
                }
                return true;
            });
        }
        // This runs once per 20 server ticks, on ticks 9, 29, 49 and so on. Each run credits 20
        // ticks to every online player's clock.
        if (nu % 20L != 9L) return;
        KoppelingData data = KoppelingData.get(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            klok(player, data, 20);
        }
    }

    /** Laat de brief-klok van één speler lopen; {@code true} als de brief nu bezorgd is. */
    static boolean klok(ServerPlayer player, KoppelingData data, int ticks) {
        // Spectators and dead players neither count time nor receive the brief.
        if (player.isSpectator() || !player.isAlive()) return false;
        KoppelingData.Speler sp = data.spelerAls(player.getUUID());
        if (sp == null) {
            // Alleen spelers die de Guhmension bezocht hebben of er nu zijn krijgen een klok.
            if (!Bezocht.dimensie(player, ModDimensions.GUHMENSION) && player.level().dimension() != ModDimensions.GUHMENSION) return false;
            sp = data.speler(player.getUUID());
        }
        // State 1 with the brief in the inventory pauses the clock. State 1 without it (lost)
        // keeps counting towards a new delivery, and state 2 never counts again.
        if (sp.briefStaat == 2 || sp.briefStaat == 1 && heeftBrief(player)) return false;
        // Eerste brief na WACHTTIJD; een kwijtgeraakte brief na nog eens OPNIEUW ticks (60 000 totaal).
        int grens = sp.briefStaat == 0 ? WACHTTIJD : 60000;
        // The clock stops growing once it reaches the limit. It steps by 20 from 0 or 36 000, so
        // it lands exactly on 36 000 or 60 000 and never overshoots.
        if (sp.briefTicks < grens) {
            sp.briefTicks += ticks;
            data.setDirty();
            return false;
        }
        // While the player is busy the clock stays at the limit, so the brief goes out on the
        // first 20-tick check where magNu holds.
        if (!magNu(player)) return false; // Wachten tot de speler vrij is.
        bezorg(player);
        sp.briefStaat = 1;
        // Resetting to WACHTTIJD (36 000) means a lost brief counts from 36 000 up to 60 000,
        // exactly OPNIEUW (24 000) more ticks. The literal 60000 in klok is WACHTTIJD + OPNIEUW,
        // so changing either constant needs that literal changed too.
        sp.briefTicks = WACHTTIJD;
        data.setDirty();
        return true;
    }

    /** Mag de brief nu bezorgd worden (geen cutscene, rit, slaap, Erfenis of Vadsrijk)? */
    static boolean magNu(ServerPlayer player) {
        return !Cutscenes.bezig(player)
                && player.getVehicle() == null
                && !Erfenis.in(player)
                && !player.isSleeping()
                && !Vadsrijk.in(player);
    }

    /** Bezorg de brief: de postguh verschijnt, de speler krijgt de brief en een bericht. */
    public static void bezorg(ServerPlayer player) {
        ServerLevel level = player.level();
        postguhErbij(player);
        geef(player, new ItemStack(KoppelingFeature.MAKELAARSBRIEF.get()));
        level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 0.8F, 1.5F);
        player.sendSystemMessage(Component.translatable("erfenis.koppeling.postguh").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(": ").withStyle(ChatFormatting.GOLD))
                .append(Component.translatable("erfenis.koppeling.brief.bezorgd", player.getName()).withStyle(ChatFormatting.WHITE)));
    }

    /** Bezorg willekeurig spul via de postguh, met een eigen bericht. */
    public static void bezorgPost(ServerPlayer player, ItemStack spul, Component regel) {
        // Inside the Vadsrijk no postguh appears and the goods go to the home inventory instead of
        // the carried one.
        boolean vadsrijk = Vadsrijk.in(player); // In het Vadsrijk gaat het spul naar de thuisinventaris.
        if (!Cutscenes.bezig(player) && player.getVehicle() == null && !player.isSleeping() && !vadsrijk) {
            postguhErbij(player); // Alleen verschijnen als de speler vrij is.
        }
        if (vadsrijk) {
            Inventaris.legThuis(player, spul);
        } else {
            geef(player, spul);
        }
        player.level().playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 0.8F, 1.5F);
        player.sendSystemMessage(Component.translatable("erfenis.koppeling.postguh").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(": ").withStyle(ChatFormatting.GOLD))
                .append(regel.copy().withStyle(ChatFormatting.WHITE)));
    }

    /** Spawn de tijdelijke postguh vlak bij de speler. */
    private static void postguhErbij(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 plek = plekVoorPostguh(level, player);
        // Without a free spot no postguh appears, but bezorg still hands over the brief and the
        // message.
        if (plek == null) return;
        GuhNpcEntity postguh = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.TRIGGERED);
        if (postguh == null) return;
        postguh.setKind(GuhNpcEntity.Kind.POSTGUH);
        Vec3 naar = player.position().subtract(plek); // Laat de GUH naar de speler kijken.
        // Yaw follows the game's convention. With the player due +z, naar is (0, 0, 1) and yaw is
        // 0. With the player due +x, atan2(-1, 0) gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-naar.x, naar.z));
        postguh.snapTo(plek.x, plek.y, plek.z, yaw, 0F);
        postguh.yHeadRot = yaw;
        postguh.yBodyRot = yaw;
        // Without AI and damage the postguh stays where it was placed until the expiry removes it.
        postguh.setNoAi(true);
        postguh.setInvulnerable(true);
        postguh.setCustomName(Component.translatable("erfenis.koppeling.postguh"));
        postguh.addTag(POSTGUH_TAG);
        if (level.addFreshEntity(postguh)) {
            // The postguh is only tracked when it really entered the world. Its expiry is now +
            // 100 ticks, so tick 5000 expires at 5100, about five seconds at 20 ticks per second.
            // Tick counts restart with the server, matching the in-memory map.
            POSTGUHS.put(postguh.getUUID(), (long) level.getServer().getTickCount() + POSTGUH_TIJD);
            poef(level, plek);
        }
    }

    /** Een plekje naast de speler waar een GUH past: twee vrije blokken, stevige grond eronder. */
    @Nullable
    static Vec3 plekVoorPostguh(ServerLevel level, ServerPlayer player) {
        // Pitch 0 keeps the look vector horizontal. The offsets try two blocks ahead, two to
        // either side, then 1.5 ahead.
        Vec3 kijk = Vec3.directionFromRotation(0F, player.getYRot());
        double[][] proberen = {
                {kijk.x * 2.0, kijk.z * 2.0}, // Voor de speler, dan opzij, dan dichterbij
                {-kijk.z * 2.0, kijk.x * 2.0},
                {kijk.z * 2.0, -kijk.x * 2.0},
                {kijk.x * 1.5, kijk.z * 1.5}
        };
        for (double[] offset : proberen) {
            BlockPos basis = BlockPos.containing(player.getX() + offset[0], player.getY(), player.getZ() + offset[1]);
            // Heights are tried nearest first: same level, one up, one down, then two up and two
            // down.
            for (int dy : new int[]{0, 1, -1, 2, -2}) {
                BlockPos pos = basis.above(dy);
                if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                        && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                        && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
                    return Vec3.atBottomCenterOf(pos);
                }
            }
        }
        return null;
    }

    /** Verschijn- en verdwijneffect: een rookpof, hartjes en een kip-geluidje. */
    static void poef(ServerLevel level, Vec3 plek) {
        level.sendParticles(ParticleTypes.POOF, plek.x, plek.y + 0.8, plek.z, 12, 0.3, 0.5, 0.3, 0.02);
        level.sendParticles(ParticleTypes.HEART, plek.x, plek.y + 1.6, plek.z, 2, 0.3, 0.2, 0.3, 0.0);
        level.playSound(null, BlockPos.containing(plek), SoundEvents.CHICKEN_EGG, SoundSource.NEUTRAL, 0.8F, 1.3F);
    }

    /**
     * Postguhs zijn tijdelijk: een postguh die van schijf geladen wordt, mag de wereld niet meer in.
     */
    static void opJoin(EntityJoinLevelEvent event) {
        // Only entities read back from disk are cancelled. A fresh spawn from postguhErbij is not
        // loadedFromDisk, so it still joins.
        if (event.loadedFromDisk() && event.getEntity().entityTags().contains(POSTGUH_TAG)) {
            event.setCanceled(true);
        }
    }

    static boolean heeftBrief(Player player) {
        return player.getInventory().contains(stack -> stack.is(KoppelingFeature.MAKELAARSBRIEF.get()));
    }

    /** Hoeveel kaasknabbels de speler bij zich heeft (voor het leesscherm van de brief). */
    static int telKnabbels(Player player) {
        int n = 0;
        // Every slot of the player inventory is counted, not just the hotbar.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(ModItems.KAAS_KNABBELS.get())) {
                n += stack.getCount();
            }
        }
        return n;
    }

    /** Haal één kaasknabbel uit de inventaris, waar hij ook ligt. */
    static boolean neemKnabbel(Player player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(ModItems.KAAS_KNABBELS.get())) {
                // Only the first matching slot is reduced, in slot order.
                stack.shrink(1);
                player.getInventory().setChanged();
                return true;
            }
        }
        return false;
    }

    /** Geef iets aan de speler, op de grond als de inventaris vol is. */
    static void geef(Player player, ItemStack stack) {
        // add can store part of the stack and shrink it. Only the remainder that did not fit is
        // dropped.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }
}
