package nl.qualero.guhs.feature.droomplein;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.snoesverhaal.DroomBronnen;
import nl.qualero.guhs.registry.ModItems;

/**
 * De werpfontein: gooi een Kaas Knabbel in de bak op het plein en de fontein vertelt wat een
 * andere speler — of diens Guh — droomt.
 */
public final class DroomFontein {
    /** Halve breedte van de bak rond het midden van het plein. */
    static final int STRAAL = 6;
    /** Hoogte van de bak, vanaf het midden gemeten. */
    static final int ONDER = 0;
    /**
     * Together with ONDER this makes the basin span from the plein centre's Y up to 4 above.
     */
    static final int BOVEN = 4;
    /** Aantal droomteksten, en hoe ver rond de bak men de droom hoort. */
    static final int DROMEN = 12;
    /** Aantal teksten voor als er niemand is om over te dromen. */
    static final int ALLEEN = 3;
    /** Hoogstens zoveel Guhs per wereld zoeken. */
    static final int GUH_MAX = 64;

    private DroomFontein() {}

    /** Het gebied van de bak: rond het midden van het plein, van bodem tot kant. */
    static AABB bak() {
        BlockPos m = DroomEilanden.midden("plein");
        // The upper X/Z corners get +1 so the block at m+6 is fully inside. With m = (0,64,0) the
        // box is x and z -6..7, y 64..68, 13 blocks wide.
        return new AABB(m.getX() - STRAAL, m.getY() + ONDER, m.getZ() - STRAAL,
            m.getX() + STRAAL + 1, m.getY() + BOVEN, m.getZ() + STRAAL + 1);
    }

    /** Elke 5e tick, als er iemand in de droomwereld is: kijk wat er in de bak ligt. */
    static void tick(ServerTickEvent.Post event) {
        // Every 5 ticks, at offset 2. Nothing is consumed while nobody is in the dream world, so
        // knabbels just lie in the basin until then.
        if (event.getServer().getTickCount() % 5 != 2) return;
        ServerLevel level = event.getServer().getLevel(DromenFeature.DIM);
        if (level == null || level.players().isEmpty()) return;

        // Each pass takes one knabbel per stack. A stack of 3 lasts three passes, which is 15
        // ticks.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, bak(),
                i -> i.getItem().is(ModItems.KAAS_KNABBELS.get()))) {
            gooi(level, item);
        }
    }

    /** Eén knabbel is één droom: in, weg, vertellen. */
    static void gooi(ServerLevel level, ItemEntity item) {
        item.getItem().shrink(1);
        // The entity is removed only once its stack is empty. The effects below still use its last
        // position.
        if (item.getItem().isEmpty()) item.discard();

        level.sendParticles(ParticleTypes.BUBBLE_POP, item.getX(), item.getY() + 0.3, item.getZ(),
            20, 0.4, 0.3, 0.4, 0.05);
        level.sendParticles(ParticleTypes.END_ROD, item.getX(), item.getY() + 1.0, item.getZ(),
            8, 0.4, 0.8, 0.4, 0.02);
        level.playSound(null, item.blockPosition(), SoundEvents.BUBBLE_POP, SoundSource.BLOCKS,
            1f, 1.2f);

        // The owner may be null or not a player. Only a throwing player is passed to DroomBronnen.
        Entity gooier = item.getOwner();
        if (gooier instanceof ServerPlayer sp) DroomBronnen.fontein(sp);

        Component droom = droom(level.getServer(), gooier instanceof ServerPlayer p ? p : null,
            level.getRandom());
        // de gooier en iedereen in de buurt van de bak hoort het
        for (ServerPlayer p : level.players()) {
            // The thrower hears it anywhere in this world. Others must stand within 12 blocks of
            // the basin, because DROMEN doubles as the range.
            if (p == gooier || bak().inflate(DROMEN).contains(p.position())) p.sendSystemMessage(droom);
        }
    }

    /** De droom, met een echte speler en, als die er een heeft, zijn échte Guh. */
    static Component droom(MinecraftServer server, @Nullable ServerPlayer gooier, RandomSource rnd) {
        List<ServerPlayer> anderen = new ArrayList<>();
        // Other players come from every dimension. The dreamer falls back to the thrower himself
        // when he is alone online.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p != gooier) anderen.add(p);
        ServerPlayer baas = !anderen.isEmpty() ? anderen.get(rnd.nextInt(anderen.size())) : gooier;
        Component wat = Component.translatable("gui.guhs.droomplein.fontein.droom" + rnd.nextInt(DROMEN));

        // Reached only when no one else is online and there is no thrower.
        if (baas == null) {
            return kop(Component.translatable("gui.guhs.droomplein.fontein.alleen" + rnd.nextInt(ALLEEN)));
        }

        GuhEntity guh = guhVan(baas, rnd);
        Component wie = guh != null
            ? Component.translatable("gui.guhs.droomplein.fontein.wie", guh.getName(), baas.getName())
            : Component.translatable("gui.guhs.droomplein.fontein.wie_iemand", baas.getName());
        return kop(Component.translatable("gui.guhs.droomplein.fontein.droomt", wie, wat));
    }

    private static Component kop(Component tekst) {
        return Component.translatable("gui.guhs.droomplein.fontein.kop").withStyle(ChatFormatting.AQUA)
            .append(Component.literal(" "))
            .append(tekst.copy().withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
    }

    /** Een willekeurige Guh van deze baas, waar ter wereld hij ook huist. */
    @Nullable
    static GuhEntity guhVan(ServerPlayer baas, RandomSource rnd) {
        List<GuhEntity> guhs = new ArrayList<>();
        for (ServerLevel l : baas.level().getServer().getAllLevels()) {
            // GUH_MAX is passed as the limit to each level's search. All levels add to the same
            // list.
            l.getEntities(EntityTypeTest.forClass(GuhEntity.class), g -> g.isOwnedBy(baas), guhs, GUH_MAX);
        }
        // Null when the player owns no Guh anywhere, which gives the "wie_iemand" wording.
        return guhs.isEmpty() ? null : guhs.get(rnd.nextInt(guhs.size()));
    }
}
