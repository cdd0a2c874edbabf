/*
 * Registers five Vadsrijk titles with the shared Titels list, marks five clothing pieces as coming
 * from the source "vadsrijk", and stores the titles each player has earned. Earned titles live as
 * a list of strings under "titels" in the player's "economie" extra data. heeftTitel scans that
 * list and geefTitel appends to it, so the unlock check of every registered title reads the same
 * store that geefTitel writes to.
 */
package nl.qualero.guhs.feature.vadsrijk.economie;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.registry.ModItems;

/** Vijf titels en de kledingbron "vadsrijk". */
public final class Cosmetica {
    private Cosmetica() {}

    /** Kleding die als bron "vadsrijk" geregistreerd wordt. */
    public static final List<GuhClothes> KLEDING = List.of(
            GuhClothes.VR_ITEM_RIDDERHELMPJE,
            GuhClothes.VR_ITEM_ZWAMMENHOEDJE,
            GuhClothes.VR_ITEM_KLODDERKROONTJE,
            GuhClothes.VR_ITEM_RIDDERCAPE,
            GuhClothes.VR_ITEM_VADSRIJKSJAAL);

    public static final String RIDDER = "vr_ridder_van_zwamzoet";
    public static final String BARON = "vr_vadsmuntenbaron";
    public static final String STERRENSMID = "vr_sterrensmid";
    public static final String RIJDIERMEESTER = "vr_rijdiermeester";
    public static final String MARKTKOOPMAN = "vr_marktkoopman";

    public static final List<String> TITELS = List.of(RIDDER, BARON, STERRENSMID, RIJDIERMEESTER, MARKTKOOPMAN);

    /** Aantal verkochte items dat een titel oplevert. */
    public static final int VERKOCHT_VOOR_TITEL = 10;

    static void registreer() {
        // Each title uses its id both as its key and as the suffix of the translation key
        // gui.guhs.titels.naam.<id>, the same key geefTitel uses in its chat message. The unlock
        // check looks only at the stored list.
        Titels.registreer(new Titels.Titel(RIDDER, "gui.guhs.titels.naam." + RIDDER, ChatFormatting.LIGHT_PURPLE,
                "guhs:vr_item_ridderhelmpje", p -> heeftTitel(p, RIDDER)));
        Titels.registreer(new Titels.Titel(BARON, "gui.guhs.titels.naam." + BARON, ChatFormatting.GOLD,
                "guhs:vr_item_munt_goud", p -> heeftTitel(p, BARON)));
        Titels.registreer(new Titels.Titel(STERRENSMID, "gui.guhs.titels.naam." + STERRENSMID, ChatFormatting.YELLOW,
                "guhs:vr_item_verbetersteentje", p -> heeftTitel(p, STERRENSMID)));
        Titels.registreer(new Titels.Titel(RIJDIERMEESTER, "gui.guhs.titels.naam." + RIJDIERMEESTER, ChatFormatting.AQUA,
                "guhs:vr_item_rijfluitje", p -> heeftTitel(p, RIJDIERMEESTER)));
        Titels.registreer(new Titels.Titel(MARKTKOOPMAN, "gui.guhs.titels.naam." + MARKTKOOPMAN, ChatFormatting.GREEN,
                "guhs:vr_item_munt_zilver", p -> heeftTitel(p, MARKTKOOPMAN)));

        // All five clothing pieces get the same source name and the same translatable price text.
        for (GuhClothes c : KLEDING) {
            KledingBronnen.bron(c, "vadsrijk", Component.translatable("vadsrijk.economie.kledingprijs"));
        }
    }

    public static boolean heeftTitel(ServerPlayer p, String id) {
        // A missing list reads as empty, so a player without economie data has no titles. An entry
        // that is not a string reads as the empty string and never matches a title id.
        ListTag l = Spelers.data(p).extra("economie").getListOrEmpty("titels");
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).orElse("").equals(id)) return true;
        }
        return false;
    }

    public static boolean geefTitel(ServerPlayer p, String id) {
        // Returns false with no sound or message when the title is already held, so repeated
        // awards change nothing and the list holds each id at most once.
        if (heeftTitel(p, id)) return false;
        CompoundTag e = Spelers.data(p).extra("economie");
        // The list is copied, extended and written back with put, which also stores it when
        // "titels" did not exist yet and the read returned an empty list.
        ListTag l = e.getListOrEmpty("titels").copy();
        l.add(StringTag.valueOf(id));
        e.put("titels", l);
        EcoUtil.geluid(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.7f, 1.2f);
        EcoUtil.chat(p, "vadsrijk.economie.titel.nieuw",
                Component.translatable("gui.guhs.titels.naam." + id).withStyle(ChatFormatting.GOLD));
        return true;
    }

    public static ItemStack kledingItem(GuhClothes c) {
        return new ItemStack(ModItems.clothingItem(c));
    }
    /** Buiten het Vadsrijk en niet binnen. */
    static boolean thuis(ServerPlayer p) {
        // Both conditions must hold: a player outside the Vadsrijk who still has binnen set does
        // not count as home.
        return !Vadsrijk.in(p) && !Spelers.data(p).binnen;
    }
}
