/*
 * Runs Dikkie the elephant's two-stage quest for each player and keeps his entity present at the
 * stable. Progress is stored in SafariSpeler under three keys: QUEST holds the stage ("" then
 * "dieet", "loopband", "klaar"), GEGETEN holds a comma list of eaten diet keys, and RONDEN holds
 * the lap count as text. klik and the two-argument praat both lead into the three-argument praat,
 * which starts the quest and works through the diet. loopband and ren count laps only while the
 * stage is "loopband", and the lap that reaches five calls klaar for the rewards. bewaak spawns
 * Dikkie with zet or removes extra copies.
 */
package nl.qualero.guhs.feature.safari.quests;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.feature.safari.Safari;
import nl.qualero.guhs.feature.safari.SafariDier;
import nl.qualero.guhs.feature.safari.SafariFeature;
import nl.qualero.guhs.feature.safari.SafariOpslag;
import nl.qualero.guhs.feature.safari.kern.SafariMunten;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;

/**
 * Dikkie the elephant's quest. First the diet: one of each item, nothing
 * twice. Then the treadmill: five laps, for a reward.
 *
 * <p>The treadmill does nothing until the diet is done.
 */
public final class VaheOlifant {

    public static final String QUEST = "vahe_olifant";
    public static final String GEGETEN = "vahe_olifant_dieet";
    public static final String RONDEN = "vahe_olifant_ren";

    /**
     * Entity tag that marks Dikkie; klik and bewaak recognise him only by this tag.
     */
    public static final String TAG = "guhs_safari_dikkie";
    public static final int MUNTEN = 150;
    /** Laps needed on the treadmill. */
    public static final int RONDES = 5;

    /** The diet: key (also part of its translation key) to item, in order. */
    static final Map<String, Item> DIEET = new LinkedHashMap<>(Map.of());
    static {
        DIEET.put("appel", Items.APPLE);
        DIEET.put("wortel", Items.CARROT);
        DIEET.put("meloen", Items.MELON_SLICE);
    }

    /** Tick of each player's last lap, for the pause between clicks. */
    private static final Map<UUID, Long> PAUZE = new ConcurrentHashMap<>();

    private VaheOlifant() {
    }

    /** A click on Dikkie: talk, with the item in the main hand. */
    static boolean klik(ServerPlayer p, Entity e) {
        // Returns false for any other entity, so the caller can pass the click on.
        if (!e.entityTags().contains(TAG)) return false;
        praat(p, p.getMainHandItem(), e);
        return true;
    }

    /** Talk to Dikkie without his entity. */
    static void praat(ServerPlayer p, ItemStack hand) {
        praat(p, hand, null);
    }

    /** Speaks under Dikkie's name. */
    private static void zeg(ServerPlayer p, @javax.annotation.Nullable Entity dikkie,
                              String sleutel, Object... args) {
        SafariDialoog.zeg(p, dikkie, "gui.guhs.safari.olifant.naam", sleutel, args);
    }

    static void praat(ServerPlayer p, ItemStack hand,
                              @javax.annotation.Nullable Entity dikkie) {
        MinecraftServer server = p.level().getServer();
        // The switch treats an empty stage as "not started".
        String stand = SafariSpeler.quest(server, p.getUUID(), QUEST);
        switch (stand) {
            case "" -> {
                SafariSpeler.zetQuest(server, p.getUUID(), QUEST, "dieet");
                // The first talk only starts the diet; a diet item held at that moment is not
                // eaten.
                zeg(p, dikkie, "gui.guhs.safari.olifant.start");
            }
            case "dieet" -> {
                // A list parsed fresh from storage; the code appends the new key to it and writes
                // the whole list back.
                List<String> gegeten = gegeten(server, p.getUUID());
                for (var e : DIEET.entrySet()) {
                    // At most one item is eaten per click because of the break. A key that has
                    // already been eaten is skipped, so offering the same item again matches
                    // nothing and leaves the stack untouched.
                    if (!gegeten.contains(e.getKey()) && hand.is(e.getValue())) {
                        // Players with instabuild keep their item.
                        if (!p.getAbilities().instabuild) hand.shrink(1);
                        gegeten.add(e.getKey());
                        // For example, after an apple and then a melon the stored value is
                        // "appel,meloen".
                        SafariSpeler.zetQuest(server, p.getUUID(), GEGETEN, String.join(",", gegeten));
                        p.sendOverlayMessage(Component.translatable("gui.guhs.safari.olifant.hap")
                                .withStyle(ChatFormatting.GREEN));
                        p.level().playSound(null, p.blockPosition(), SoundEvents.GENERIC_EAT.value(),
                                SoundSource.NEUTRAL, 1.0f, 0.6f);
                        break;
                    }
                }
                // The remaining list is computed after eating, so the click that eats the last
                // item also finishes the diet.
                List<String> nog = new ArrayList<>();
                for (String k : DIEET.keySet()) if (!gegeten.contains(k)) nog.add(k);
                if (nog.isEmpty()) {
                    SafariSpeler.zetQuest(server, p.getUUID(), QUEST, "loopband");
                    zeg(p, dikkie, "gui.guhs.safari.olifant.loopband");
                } else {
                    // Builds the translated names of the missing items separated by ", ", for
                    // example the wortel and meloen keys when only the apple has been eaten.
                    MutableComponent lijst = Component.empty();
                    for (int i = 0; i < nog.size(); i++) {
                        if (i > 0) lijst.append(", ");
                        lijst.append(Component.translatable("gui.guhs.safari.olifant." + nog.get(i)));
                    }
                    zeg(p, dikkie, "gui.guhs.safari.olifant.dieet", lijst);
                }
            }
            case "loopband" -> zeg(p, dikkie, "gui.guhs.safari.olifant.loopband");
            // Covers "klaar" and any other stored value.
            default -> zeg(p, dikkie, "gui.guhs.safari.olifant.na");
        }
    }

    /** A right-click on the treadmill block. */
    static boolean loopband(ServerPlayer p, BlockPos pos) {
        BlockPos band = QuestData.get().loopband;
        // Returns false when no treadmill is configured or a different block was clicked.
        if (band == null || !band.equals(pos)) return false;
        ren(p, true);
        return true;
    }

    /** One lap; with {@code pauze}, clicks need 30 ticks (1.5 seconds) between them. */
    static void ren(ServerPlayer p, boolean pauze) {
        MinecraftServer server = p.level().getServer();
        String stand = SafariSpeler.quest(server, p.getUUID(), QUEST);
        // No lap is counted outside the "loopband" stage. Before the diet is done the player sees
        // the treadmill's lore text; after the quest, Dikkie's closing line.
        if (!stand.equals("loopband")) {
            if (stand.equals("klaar")) zeg(p, null, "gui.guhs.safari.olifant.na");
            else p.sendOverlayMessage(Component.translatable("block.guhs.olifantenloopband.lore")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        long nu = server.getTickCount();
        Long vorige = PAUZE.get(p.getUUID());
        // Example: a lap at tick 100 and a click at tick 120 gives 20 < 30, so the click is
        // refused and the stored tick stays 100; a click at tick 130 is accepted.
        if (pauze && vorige != null && nu - vorige < 30) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.safari.olifant.even")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // The tick is recorded even when pauze is false.
        PAUZE.put(p.getUUID(), nu);
        int n = rondes(server, p.getUUID()) + 1;
        SafariSpeler.zetQuest(server, p.getUUID(), RONDEN, String.valueOf(n));
        p.sendOverlayMessage(Component.translatable("gui.guhs.safari.olifant.ren", n, RONDES)
                .withStyle(ChatFormatting.GOLD));
        BlockPos band = QuestData.get().loopband;
        if (band != null && p.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.CLOUD, band.getX() + 0.5, band.getY() + 0.5,
                    band.getZ() + 0.5, 6, 0.4, 0.2, 0.4, 0.02);
            level.playSound(null, band, SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.BLOCKS,
                    0.6f, 0.8f);
        }
        // Using >= means a stored count above five also finishes. klaar sets the stage to "klaar",
        // so later calls stop at the stage check above.
        if (n >= RONDES) klaar(p);
    }

    static void klaar(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        // The stage is set first, before the rewards are handed out.
        SafariSpeler.zetQuest(server, p.getUUID(), QUEST, "klaar");
        zeg(p, null, "gui.guhs.safari.olifant.klaar", MUNTEN);
        SafariQuests.geef(p, new ItemStack((ItemLike) SafariQuests.OLIFANTENLOOPBAND_ITEM.get()));
        SafariQuests.geef(p, new ItemStack((ItemLike) SafariQuests.FOTOLIJSTJE_ITEM.get()));
        // Coins are paid through verdienEens under the id "quest_vahe_olifant".
        SafariMunten.verdienEens(p, "quest_vahe_olifant", MUNTEN, "te vahe olifant");
        Beloningen.adv(p, "safari_vahe_olifant");
        // The hearts appear 2.5 blocks above the stable, and only when a stable position exists.
        if (QuestData.get().stal != null && p.level() instanceof ServerLevel level) {
            BlockPos s = QuestData.get().stal;
            level.sendParticles(ParticleTypes.HEART, s.getX() + 0.5, s.getY() + 2.5,
                    s.getZ() + 0.5, 10, 1.0, 0.6, 1.0, 0.0);
        }
    }

    /** What has been eaten, from the stored comma-separated diet keys. */
    static List<String> gegeten(MinecraftServer server, UUID id) {
        String s = SafariSpeler.quest(server, id, GEGETEN);
        List<String> uit = new ArrayList<>();
        // An empty stored value splits into a single blank entry, which is skipped, giving an
        // empty list; trim removes spaces around each key.
        for (String k : s.split(",")) if (!k.isBlank()) uit.add(k.trim());
        return uit;
    }

    /** How many laps are done; 0 when none are stored. */
    static int rondes(MinecraftServer server, UUID id) {
        try {
            // An empty or non-numeric stored value throws and is read as 0 laps.
            return Integer.parseInt(SafariSpeler.quest(server, id, RONDEN));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Keeps exactly one Dikkie at the stable while a player is within 96
     * blocks of it: extras are removed, a missing one is spawned.
     */
    static void bewaak(MinecraftServer server) {
        ServerLevel level = Safari.level(server);
        BlockPos stal = QuestData.get().stal;
        // Does nothing without the safari level, a stable position or any player in that level.
        if (level == null || stal == null || level.players().isEmpty()) return;
        // The chunk check comes before the entity search; the player check limits the work to
        // times when someone is within 96 blocks.
        if (!level.hasChunkAt(stal)
                || level.getNearestPlayer(stal.getX(), stal.getY(), stal.getZ(), 96, false) == null) return;
        // Searches a 16-block box around the stable. The first tagged entity found is kept and
        // every later one is discarded.
        List<Entity> er = level.getEntities((Entity) null, new AABB(stal).inflate(16),
                e -> e.entityTags().contains(TAG));
        for (int k = 1; k < er.size(); k++) er.get(k).discard();
        if (er.isEmpty()) zet(level, stal);
        else if (er.get(0) instanceof SafariDier d && d.bewoner().isEmpty()) {
            // No resident set yet: set it, keeping his custom name.
            Component naam = d.getCustomName();
            d.zetBewoner("quest_dikkie", "Dikkie");
            d.setCustomName(naam);
        }
    }

    /** Spawns Dikkie at the stable. */
    @javax.annotation.Nullable
    static SafariDier zet(ServerLevel level, BlockPos stal) {
        // If create returns null, zet returns null and nothing is spawned.
        SafariDier dier = SafariFeature.DIER.get().create(level, EntitySpawnReason.TRIGGERED);
        if (dier == null) return null;
        // The zone is looked up from the park data at the stable's x and z.
        int zone = ParkData.get().zone(stal.getX(), stal.getZ());
        dier.zet("olifant", "man", stal, 2, zone, -1,
                SafariOpslag.get(level.getServer()).generatie());
        // Centred on the stable block with yaw 180.
        dier.snapTo(stal.getX() + 0.5, stal.getY(), stal.getZ() + 0.5, 180, 0);
        dier.zetBewoner("quest_dikkie", "Dikkie");
        dier.setCustomName(Component.translatable("gui.guhs.safari.olifant.naam"));
        dier.setCustomNameVisible(true);
        // The tag lets bewaak and klik find this entity later.
        dier.addTag(TAG);
        // The entity is added to the level only after all of its setup is done.
        level.addFreshEntity(dier);
        return dier;
    }
}
