// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game client: player, world, options, open screen, chat lines and a task queue run on the client thread. */
public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public class_746 field_1724;
    public class_638 field_1687;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public class_437 field_1755;
    public class_642 server;
    public class_634 connection;
    public final List<String> chat = new CopyOnWriteArrayList<>();
    public Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_898 dispatcher = new class_898();
    private final class_1144 sounds = new class_1144();
    private final class_1041 window = new class_1041();
    private final class_3300 resources = new class_3300();

    public static class_310 method_1551() { return INSTANCE; }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** Runs the tasks queued from other threads; the host calls it every tick. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void addChat(class_2561 line) {
        chat.add(line.getString());
        System.out.println("[chat] " + line.getString());
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    public class_642 method_1558() { return server; }

    public class_634 method_1562() { return connection; }

    public class_898 method_1561() { return dispatcher; }

    public class_1144 method_1483() { return sounds; }

    public class_1041 method_22683() { return window; }

    public class_3300 method_1478() { return resources; }
}
