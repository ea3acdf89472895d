/*
 * Keeps lifesteal settings and per-player heart, kill and death counts as pretty-printed JSON in
 * the server's config directory. load() reads that file into a Data object and fills in null maps
 * and a non-positive combat tag length; save() writes the current Data back to the same path.
 * Callers change the object returned by data() directly, so edits reach disk only when save() runs
 * afterwards.
 */
package com.veldano.lifesteal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class LifestealDataStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path filePath;
    private Data data;

    /**
     * Field initializers are the defaults for a fresh store; they also apply to any field missing
     * from a loaded file.
     */
    public static class Data {
        public int maxHearts = 20;
        public boolean banEnabled = false;
        public int banDurationSeconds = 3600;
        public boolean adminsLoseHearts = true;
        public boolean respawnProtectionEnabled = true;
        public int respawnProtectionSeconds = 5;
        public boolean heartItemModeEnabled = false;
        public boolean revivalSystemEnabled = false;
        public boolean antiFarmEnabled = true;
        /**
         * The cooldown is 30 * 60 = 1800 seconds, thirty minutes.
         */
        public int antiFarmCooldownSeconds = 30 * 60;
        public boolean pvpOnlyHeartLoss = false;
        public boolean combatLogoutKillEnabled = false;
        public int combatTagSeconds = 15;
        public int revivalDownSeconds = 10;
        public int revivalInvulnerabilitySeconds = 30;

        public Map<UUID, Integer> playerHearts = new HashMap<>();
        public Map<UUID, Integer> playerKills = new HashMap<>();
        public Map<UUID, Integer> playerDeaths = new HashMap<>();
    }

    private LifestealDataStore(Path filePath, Data data) {
        this.filePath = filePath;
        this.data = data;
    }

    public static LifestealDataStore load(MinecraftServer server) {
        Path configDir = server.getServerDirectory().resolve("config");
        Path file = configDir.resolve("lifesteal-engine.json");

        try {
            Files.createDirectories(configDir);
            if (Files.exists(file)) {
                String json = Files.readString(file);
                Data loaded = GSON.fromJson(json, Data.class);
                // Gson returns null for an empty file, which falls through to in-memory defaults.
                if (loaded != null) {
                    if (loaded.playerHearts == null) loaded.playerHearts = new HashMap<>();
                    if (loaded.playerKills == null) loaded.playerKills = new HashMap<>();
                    if (loaded.playerDeaths == null) loaded.playerDeaths = new HashMap<>();
                    // A value of 0 or below is reset to 15; the other durations are not checked.
                    if (loaded.combatTagSeconds <= 0) loaded.combatTagSeconds = 15;
                    return new LifestealDataStore(file, loaded);
                }
            }
        } catch (IOException | JsonSyntaxException e) {
            // unreadable or malformed file: it is moved aside, so that save() cannot overwrite the
            // stored data, and defaults are used
            try {
                if (Files.exists(file)) {
                    // The temp file's unique name keeps earlier broken copies; REPLACE_EXISTING
                    // allows moving onto the empty file createTempFile just made.
                    Files.move(file, Files.createTempFile(configDir, "lifesteal-engine-", ".json.broken"), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException moveFailed) {
                // If the bad file cannot be moved aside, loading fails with the original error
                // instead of returning defaults.
                throw new RuntimeException("Failed to load lifesteal data", e);
            }
        }

        // Defaults are only held in memory here; nothing is written until save() runs.
        return new LifestealDataStore(file, new Data());
    }

    public void save() {
        try {
            // The whole file is rewritten from the in-memory Data.
            Files.writeString(filePath, GSON.toJson(data));
        } catch (IOException e) {
            throw new RuntimeException("Failed to save lifesteal data", e);
        }
    }

    /**
     * This is the live object, not a copy.
     */
    public Data data() {
        return data;
    }
}
