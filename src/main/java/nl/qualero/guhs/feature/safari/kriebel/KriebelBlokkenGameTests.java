/*
 * Game tests for the infobord block entity and its translations. The first test places a board,
 * then checks which text key it picks when the species is empty, known or unknown. It also saves
 * the entity to a tag and loads that into a fresh entity, and checks that every kriebel block has
 * a translated name. The second test reads the Dutch and English language files straight from the
 * classpath and lists every park species without a board key in either file.
 */
package nl.qualero.guhs.feature.safari.kriebel;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.registries.DeferredBlock;

import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.gametest.GuhTest;

public class KriebelBlokkenGameTests {
	/** Een infobord kiest de tekst bij zijn soort en bewaart die soort. */
	@GuhTest(template = "empty")
	public static void infobordLeestZijnSoort(GameTestHelper helper) {
		BlockPos p = new BlockPos(1, 1, 1);
		helper.setBlock(p, KriebelBlokken.INFOBORD.get().defaultBlockState());

		InfobordBlockEntity be = (InfobordBlockEntity) helper.getLevel().getBlockEntity(helper.absolutePos(p));
		helper.assertTrue(be != null, "infobord has a block entity");
		// An empty species returns the waiting key without consulting the language table.
		helper.assertTrue(be.tekstKey().equals("gui.guhs.safari.infobord.leeg"), "no species: the waiting text");

		be.zetSoort("leeuw");
		// This passes only if the loaded language has the leeuw key; otherwise tekstKey falls back
		// to the general text.
		helper.assertTrue(be.tekstKey().equals("gui.guhs.safari.infobord.leeuw"), "leeuw: its own text, got " + be.tekstKey());

		// De soort moet opslaan en laden overleven. Anders wordt een opgeslagen bord, na een herstart,
		// wel een infobord — maar een leeg.
		CompoundTag tag = be.saveWithoutMetadata(helper.getLevel().registryAccess());
		InfobordBlockEntity kopie = new InfobordBlockEntity(be.getBlockPos(), be.getBlockState());
		// Loading goes through loadAdditional, which reads "Soort" back, so a lost field would
		// show as an empty species here.
		kopie.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), tag));
		helper.assertTrue("leeuw".equals(kopie.soort()), "species saved and loaded");

		// Een onbekende soort krijgt de algemene tekst.
		be.zetSoort("onbekend_kriebeltje");
		helper.assertTrue(be.tekstKey().equals("gui.guhs.safari.infobord.algemeen"), "unknown species: the general text");

		// Elk kriebelblok heeft een vertaalde naam.
		for (DeferredBlock<?> b : KriebelBlokken.ALLE) {
			helper.assertTrue(Language.getInstance().has(((Block) b.get()).getDescriptionId()),
					"name of " + b.getId());
		}
		helper.succeed();
	}

	/** Elke soort heeft een eigen bordtekst, in het Nederlands en het Engels. */
	@GuhTest(template = "empty")
	public static void infobordTekstVoorElkeSoort(GameTestHelper helper) {
		Set<String> nederlands = sleutels("nl_nl");
		Set<String> engels = sleutels("en_us");
		List<String> mist = new ArrayList<>();
		for (String soort : ParkData.get().soorten.keySet()) {
			String k = "gui.guhs.safari.infobord." + soort;
			// A species counts as missing if either language lacks its key.
			if (!nederlands.contains(k) || !engels.contains(k)) mist.add(soort);
		}
		// Without this floor, an empty or partly loaded species table would leave the missing list
		// empty and pass.
		helper.assertTrue(ParkData.get().soorten.size() >= 87, "all species loaded");
		helper.assertTrue(mist.isEmpty(), "info board text missing for " + mist);
		helper.succeed();
	}

	private static Set<String> sleutels(String taal) {
		try (InputStream in = KriebelBlokkenGameTests.class.getResourceAsStream("/assets/guhs/lang/" + taal + ".json")) {
			return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
					.getAsJsonObject().keySet();
		} catch (IOException | RuntimeException e) {
			return Set.of();
		}
	}
}
