/*
 * Checks the config loader's fallbacks by writing raw JSON into a JUnit temp folder and loading it
 * through a server rooted there. Truncated or empty text yields the defaults, with 20 maximum
 * hearts. A valid maxHearts of 7 is kept beside null maps and a zero combat tag, which become
 * empty maps and 15 seconds.
 */
package com.veldano.lifesteal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifestealDataStoreTest {
	@TempDir
	Path dir;

	private LifestealDataStore.Data load(String json) throws Exception {
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/lifesteal-engine.json"), json);
		// The server's output sink discards every line, since only the parsed data matters here.
		return LifestealDataStore.load(new MinecraftServer(dir, line -> {})).data();
	}

	@Test
	void malformedOrEmptyFilesGiveDefaults() throws Exception {
		assertEquals(20, load("{ \"maxHearts\": ").maxHearts);
		// The malformed file is kept aside, where saving the defaults cannot overwrite it.
		try (Stream<Path> files = Files.list(dir.resolve("config"))) {
			Path kept = files.filter(file -> file.toString().endsWith(".broken")).findFirst().orElseThrow();
			assertEquals("{ \"maxHearts\": ", Files.readString(kept));
		}
		assertEquals(20, load("").maxHearts);
	}

	@Test
	void explicitNullMapsAndANonPositiveCombatTagAreReplaced() throws Exception {
		LifestealDataStore.Data data = load("{\"maxHearts\": 7, \"combatTagSeconds\": 0, \"playerHearts\": null, \"playerKills\": null, \"playerDeaths\": null}");
		assertEquals(7, data.maxHearts);
		assertEquals(15, data.combatTagSeconds);
		assertTrue(data.playerHearts.isEmpty() && data.playerKills.isEmpty() && data.playerDeaths.isEmpty());
	}
}
