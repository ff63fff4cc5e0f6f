// Stand-in for the game client (Minecraft is not served): a console host that loads the mod through its
// fabric.mod.json, runs the client tick 20 times a second and does what typed lines ask.
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.PlayerLabelRenderCallback;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_642;
import net.minecraft.class_742;
import net.minecraft.class_746;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Usage: java -cp ... host.Launcher [NAME [UUID]] &lt; script. The player name and UUID may also come
 * from the properties player.name and player.uuid; the config dir from fabric.configDir.
 */
public final class Launcher {
    private static final class_310 MC = class_310.method_1551();
    private static final ScheduledExecutorService CLIENT = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Client thread");
        t.setDaemon(true);
        return t;
    });
    private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource() {};
    private static String name;
    private static UUID uuid;
    private static boolean openAl;

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : System.getProperty("player.name", "Player"),
                args.length > 1 ? args[1] : System.getProperty("player.uuid"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                for (String out : run(line)) System.out.println(out);
            } catch (Exception e) {
                System.out.println("[host] " + e);
            }
        }
        System.exit(0);
    }

    /** Opens OpenAL, initialises the mod's client entrypoints, registers its commands and starts ticking. */
    public static void start(String playerName, String playerUuid) throws Exception {
        name = playerName;
        uuid = playerUuid == null ? UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))
                : UUID.fromString(playerUuid);
        call(() -> {
            MC.thread = Thread.currentThread();
            openAl();
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(
                    Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)).getAsJsonObject();
            // Unlike Fabric Loader, which runs main entrypoints before client ones and also
            // accepts object entries and field or method references, this reads only plain class
            // names under client and builds each one with its no-argument constructor.
            for (var entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
            // Fabric API fires this callback when the client receives the server's command tree on
            // joining a world; here it fires once at start, before any join.
            ClientCommandRegistrationCallback.EVENT.invoker().register(ClientCommandManager.DISPATCHER, new net.minecraft.class_7157());
            return null;
        });
        // The period matches the game's 20 ticks a second, but the tick here only runs queued
        // tasks, the end-tick listeners, the open screen's tick and the listener update, with no
        // world or entity ticking.
        CLIENT.scheduleAtFixedRate(Launcher::tick, 50, 50, TimeUnit.MILLISECONDS);
    }

    private static void openAl() {
        try {
            long device = ALC10.alcOpenDevice((ByteBuffer) null);
            long context = ALC10.alcCreateContext(device, (IntBuffer) null);
            ALC10.alcMakeContextCurrent(context);
            AL.createCapabilities(ALC.createCapabilities(device));
            AL10.alEnable(0x200); // AL_SOURCE_DISTANCE_MODEL: sources may pick their own distance model
            openAl = true;
        } catch (Throwable t) {
            System.out.println("[host] no OpenAL: " + t);
        }
    }

    private static void tick() {
        try {
            MC.runTasks();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(MC);
            if (MC.field_1755 != null) MC.field_1755.method_25393();
            if (openAl && MC.field_1724 != null) listener(MC.field_1724);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** As the game's sound engine does, the OpenAL listener stands at the player's eyes and looks along the yaw. */
    private static void listener(class_746 me) {
        double yaw = Math.toRadians(me.method_36454());
        AL10.alListener3f(AL10.AL_POSITION, (float) me.method_23317(), (float) me.method_23320(), (float) me.method_23321());
        // The game's listener also tilts with the camera pitch; here the pitch is ignored, the
        // forward vector stays level and up stays (0, 1, 0).
        AL10.alListenerfv(AL10.AL_ORIENTATION, new float[]{(float) -Math.sin(yaw), 0, (float) Math.cos(yaw), 0, 1, 0});
    }

    /** Runs one typed line on the client thread and returns what it prints. */
    public static List<String> run(String line) throws Exception {
        if (line.startsWith("wait ")) {
            Thread.sleep(Long.parseLong(line.substring(5).trim()));
            return List.of();
        }
        return call(() -> command(line));
    }

    private interface Task<T> { T get() throws Exception; }

    private static <T> T call(Task<T> task) throws Exception {
        try {
            return CLIENT.submit(task::get).get();
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
    }

    private static List<String> command(String line) throws Exception {
        List<String> out = new ArrayList<>();
        String[] w = line.trim().split("\\s+");
        class_437 screen = MC.field_1755;
        switch (w[0]) {
            // Unlike the game, joining opens no connection: it only fills the world, player,
            // server entry and player list fields. So a player that a "player" line adds exists
            // only in that list and in the world.
            case "join" -> {
                class_746 me = new class_746(name, uuid);
                me.y = 64;
                MC.field_1687 = new class_638("minecraft:overworld");
                MC.field_1687.players.add(me);
                MC.field_1724 = me;
                MC.server = new class_642(w[1]);
                MC.connection = new class_634();
                MC.connection.players.put(uuid, new class_640(new GameProfile(uuid, name)));
            }
            case "leave" -> {
                MC.field_1724 = null;
                MC.field_1687 = null;
                MC.server = null;
                MC.connection = null;
            }
            case "move" -> {
                place(MC.field_1724, w, 1);
                if (w.length > 4) MC.field_1687.dimension = w[4];
            }
            case "player" -> {
                UUID id = UUID.fromString(w[2]);
                class_742 p = (class_742) MC.field_1687.method_18470(id);
                if (p == null) {
                    p = new class_742(w[1], id);
                    MC.field_1687.players.add(p);
                    MC.connection.players.put(id, new class_640(new GameProfile(id, w[1])));
                }
                place(p, w, 3);
                if (w.length > 6 && !w[6].equals(MC.field_1687.dimension)) MC.field_1687.players.remove(p);
            }
            case "press" -> {
                key(w[1]).setPressed(true);
                tick();
                key(w[1]).setPressed(false);
            }
            case "hold" -> key(w[1]).setPressed(true);
            case "release" -> key(w[1]).setPressed(false);
            case "screen" -> {
                if (screen == null) return List.of("no screen");
                class_332.DRAWN.clear();
                boolean at = w.length > 2;
                screen.method_25394(new class_4587(), at ? Integer.parseInt(w[1]) : -1, at ? Integer.parseInt(w[2]) : -1, 0);
                out.add("screen \"" + screen.method_25440().getString() + "\" " + screen.getClass().getSimpleName());
                out.addAll(class_332.DRAWN);
            }
            case "click" -> {
                int n = nth(w, 2);
                widget(screen, rest(w, 1, n), n).method_25306();
            }
            case "type" -> {
                int n = nth(w, 3);
                ((class_342) widget(screen, w[1].replace('_', ' '), n)).method_1852(rest(w, 2, n));
            }
            case "slide" -> ((class_357) widget(screen, w[1].replace('_', ' '), nth(w, 3))).method_25347(Double.parseDouble(w[2]));
            case "close" -> { if (screen != null) screen.method_25419(); }
            case "hud" -> {
                class_332.DRAWN.clear();
                HudRenderCallback.EVENT.invoker().onHudRender(new class_4587(), 0);
                out.addAll(class_332.DRAWN);
            }
            case "nameplates" -> {
                for (class_742 p : MC.field_1687.method_18456()) {
                    if (p == MC.field_1724) continue;
                    class_4597 buffer = new class_4597();
                    PlayerLabelRenderCallback.EVENT.invoker().render(p, new class_4587(), buffer, 0xF000F0);
                    for (String d : buffer.drawn) out.add(p.method_5477().getString() + ": " + d);
                }
            }
            case "suggest" -> out.add(String.join(" ", ClientCommandManager.DISPATCHER
                    .getCompletionSuggestions(line.substring(line.indexOf('/') + 1), SOURCE).getList()));
            default -> {
                if (!line.startsWith("/")) return List.of("unknown line: " + line);
                try {
                    ClientCommandManager.DISPATCHER.execute(line.substring(1), SOURCE);
                } catch (CommandSyntaxException e) {
                    MC.addChat(class_2561.method_43470(e.getMessage()).method_27692(class_124.field_1061));
                }
            }
        }
        return out;
    }

    private static void place(net.minecraft.class_1657 p, String[] w, int at) {
        p.x = Double.parseDouble(w[at]);
        p.y = Double.parseDouble(w[at + 1]);
        p.z = Double.parseDouble(w[at + 2]);
    }

    /** The words from the given one on, without a trailing widget number n. */
    private static String rest(String[] w, int from, int n) {
        return String.join(" ", java.util.Arrays.copyOfRange(w, from, w.length - (n > 0 ? 1 : 0)));
    }

    /** A key binding by its name (push_to_talk) or by its key (V). */
    private static class_304 key(String key) {
        for (class_304 k : MC.field_1690.field_1839) {
            if (k.getId().endsWith("." + key) || key.length() == 1 && k.getCode() == key.toUpperCase(Locale.ROOT).charAt(0)
                    || key.equals("\\") && k.getCode() == '\\') return k;
        }
        throw new IllegalArgumentException("no key " + key);
    }

    /** The trailing number N of a line longer than its plain form, else 0. */
    private static int nth(String[] w, int plain) {
        return w.length > plain && w[w.length - 1].matches("\\d+") ? Integer.parseInt(w[w.length - 1]) : 0;
    }

    /** The n-th (else the first) visible widget whose caption is, or else starts with, the label. */
    private static class_339 widget(class_437 screen, String label, int n) {
        if (screen == null) throw new IllegalStateException("no screen open");
        n = Math.max(n, 1);
        List<class_339> exact = new ArrayList<>(), starts = new ArrayList<>();
        for (class_339 c : screen.method_25396()) {
            String caption = c.method_25369().getString();
            if (c.field_22764 && caption.equals(label)) exact.add(c);
            if (c.field_22764 && caption.startsWith(label)) starts.add(c);
        }
        List<class_339> found = exact.isEmpty() ? starts : exact;
        if (found.size() < n) throw new IllegalArgumentException("no widget " + label + (n > 1 ? " " + n : ""));
        return found.get(n - 1);
    }
}
