package com.ralrarex.proxietalkie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod started the way the game starts it, driven by typed lines. */
class LauncherTest {
    static final class_310 MC = class_310.method_1551();

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("proxvoice");
        System.setProperty("fabric.configDir", dir.toString());
        Files.writeString(dir.resolve("proxvoice.json"), "{\"serverUrl\": \"ws://127.0.0.1:9\", \"checkForUpdates\": false}");
        Launcher.start("Alice", null);
        Launcher.run("join localhost:25565");
    }

    @Test
    void helpListsTheCommands() throws Exception {
        Launcher.run("/voice help");
        assertTrue(MC.chat.contains("[Voice] /voice groups - list groups"), MC.chat.toString());
    }

    @Test
    void versionComesFromFabricModJson() {
        assertEquals("1.0.0", ModInfo.version());
    }
}
