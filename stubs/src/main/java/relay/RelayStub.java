// Stand-in for the voice relay server (not available here): a small working WebSocket relay on Java-WebSocket that
// speaks the mod's protocol (hello/welcome, presence, positions, status, groups, invites, audio forwarding).
package relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.Version;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Usage: java -cp ... relay.RelayStub PORT [PASSWORD]. Properties: relay.minVersion (older mods get the
 * "outdated" error), relay.range (audio range in blocks, default 48), relay.backups (comma-separated
 * relay URLs sent in welcome).
 */
public class RelayStub extends WebSocketServer {
    private static final class Player {
        final WebSocket socket;
        UUID uuid;
        String name, session, dim = "";
        double x, y, z;
        boolean muted, deafened;
        List<String> muteList = new ArrayList<>();
        Group group;

        Player(WebSocket socket) { this.socket = socket; }
    }

    private static final class Group {
        final String name, password, session;
        String owner;
        final List<Player> members = new ArrayList<>();

        Group(String name, String password, String session) {
            this.name = name;
            this.password = password;
            this.session = session;
        }
    }

    private final String password;
    private final Map<WebSocket, Player> players = new LinkedHashMap<>();
    private final Map<String, Group> groups = new HashMap<>();
    private final Map<String, Group> invites = new HashMap<>();

    public RelayStub(int port, String password) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.password = password == null ? "" : password;
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        RelayStub relay = new RelayStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "");
        relay.start();
        System.out.println("[relay] listening on ws://127.0.0.1:" + args[0]);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {}

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Player p = players.remove(conn);
        if (p == null || p.uuid == null) return;
        leaveGroup(p);
        JsonObject gone = message("presence_remove");
        gone.addProperty("uuid", p.uuid.toString());
        toSession(p, gone);
        System.out.println("[relay] " + p.name + " left");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[relay] " + ex);
    }

    @Override
    public void onStart() {}

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
        String type = msg.has("type") ? msg.get("type").getAsString() : "";
        Player p = players.get(conn);
        if (type.equals("hello")) {
            hello(conn, msg);
            return;
        }
        if (p == null) return;
        switch (type) {
            case "pos" -> {
                p.x = msg.get("x").getAsDouble();
                p.y = msg.get("y").getAsDouble();
                p.z = msg.get("z").getAsDouble();
                p.dim = msg.get("dim").getAsString();
            }
            case "status" -> {
                p.muted = msg.get("muted").getAsBoolean();
                p.deafened = msg.get("deafened").getAsBoolean();
                JsonObject update = presence(p);
                update.addProperty("type", "presence_update");
                toSession(p, update);
            }
            case "mute_list" -> {
                p.muteList = new ArrayList<>();
                msg.getAsJsonArray("names").forEach(n -> p.muteList.add(n.getAsString().toLowerCase()));
            }
            case "group_create" -> {
                String name = msg.get("name").getAsString();
                if (groups.containsKey(key(p.session, name))) {
                    error(p, "A group named \"" + name + "\" already exists.");
                    return;
                }
                Group g = new Group(name, msg.get("password").getAsString(), p.session);
                groups.put(key(p.session, name), g);
                join(p, g);
            }
            case "group_join" -> {
                Group g = groups.get(key(p.session, msg.get("name").getAsString()));
                if (g == null) error(p, "No group named \"" + msg.get("name").getAsString() + "\".");
                else if (!g.password.equals(msg.get("password").getAsString())) error(p, "Wrong password for group \"" + g.name + "\".");
                else join(p, g);
            }
            case "group_leave" -> {
                if (p.group == null) info(p, "You're not in a group.");
                else leaveGroup(p);
            }
            case "group_list" -> {
                List<String> list = new ArrayList<>();
                for (Group g : groups.values()) {
                    if (g.session.equals(p.session)) list.add(g.name + " (" + g.members.size() + ")");
                }
                info(p, list.isEmpty() ? "No groups yet." : "Groups: " + String.join(", ", list));
            }
            case "group_invite" -> {
                Player target = byName(p, msg.get("target").getAsString());
                if (p.group == null) error(p, "You're not in a group.");
                else if (!p.name.equals(p.group.owner)) error(p, "Only the group host can invite players.");
                else if (target == null) error(p, "No player named " + msg.get("target").getAsString() + " is on voice.");
                else {
                    String token = UUID.randomUUID().toString().substring(0, 8);
                    invites.put(token, p.group);
                    JsonObject invite = message("invite");
                    invite.addProperty("from", p.name);
                    invite.addProperty("group", p.group.name);
                    invite.addProperty("token", token);
                    send(target, invite);
                    info(p, "Invited " + target.name + " to \"" + p.group.name + "\".");
                }
            }
            case "group_accept" -> {
                Group g = invites.remove(msg.get("token").getAsString());
                if (g == null || !groups.containsValue(g)) error(p, "That invite is no longer valid.");
                else join(p, g);
            }
            case "group_kick" -> {
                Player target = byName(p, msg.get("target").getAsString());
                if (p.group == null || !p.name.equals(p.group.owner)) error(p, "Only the group host can remove players.");
                else if (target == null || target.group != p.group) error(p, msg.get("target").getAsString() + " is not in your group.");
                else {
                    info(target, "You were removed from \"" + p.group.name + "\".");
                    leaveGroup(target);
                }
            }
            default -> {}
        }
    }

    private void hello(WebSocket conn, JsonObject msg) {
        String min = System.getProperty("relay.minVersion");
        if (!password.equals(msg.get("password").getAsString())) {
            JsonObject e = message("error");
            e.addProperty("message", "Wrong relay password.");
            fatal(conn, e);
            return;
        }
        if (min != null && older(msg.get("modVersion").getAsString(), min)) {
            JsonObject e = message("error");
            e.addProperty("code", "outdated");
            e.addProperty("message", "Your mod is too old.");
            e.addProperty("url", "http://127.0.0.1/update");
            e.addProperty("minVersion", min);
            e.addProperty("yourVersion", msg.get("modVersion").getAsString());
            e.addProperty("discordUrl", "");
            fatal(conn, e);
            return;
        }
        Player p = new Player(conn);
        p.uuid = UUID.fromString(msg.get("uuid").getAsString());
        p.name = msg.get("name").getAsString();
        p.session = msg.get("session").getAsString();
        players.put(conn, p);
        JsonObject welcome = message("welcome");
        JsonArray relays = new JsonArray();
        for (String r : System.getProperty("relay.backups", "").split(",")) if (!r.isBlank()) relays.add(r);
        welcome.add("relays", relays);
        send(p, welcome);
        JsonObject list = message("presence");
        JsonArray all = new JsonArray();
        for (Player o : players.values()) if (o.session.equals(p.session)) all.add(presence(o));
        list.add("players", all);
        send(p, list);
        JsonObject update = presence(p);
        update.addProperty("type", "presence_update");
        toSession(p, update);
        System.out.println("[relay] " + p.name + " joined session " + p.session);
    }

    /** Sends a fatal error and closes the connection with its message as the reason. */
    private static void fatal(WebSocket conn, JsonObject error) {
        error.addProperty("fatal", true);
        conn.send(error.toString());
        conn.close(1008, error.get("message").getAsString());
    }

    private static boolean older(String version, String min) {
        try {
            return Version.parse(version).compareTo(Version.parse(min)) < 0;
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public synchronized void onMessage(WebSocket conn, ByteBuffer data) {
        Player speaker = players.get(conn);
        if (speaker == null || data.remaining() < 2 || data.get(0) != 1) return;
        byte[] payload = new byte[data.remaining() - 1];
        data.position(1);
        data.get(payload);
        boolean group = speaker.group != null;
        double range = Double.parseDouble(System.getProperty("relay.range", "48"));
        ByteBuffer out = ByteBuffer.allocate(18 + payload.length);
        out.put((byte) 1).putLong(speaker.uuid.getMostSignificantBits()).putLong(speaker.uuid.getLeastSignificantBits());
        out.put((byte) (group ? 1 : 0)).put(payload).flip();
        for (Player l : players.values()) {
            if (l == speaker || l.deafened || !l.session.equals(speaker.session) || l.muteList.contains(speaker.name.toLowerCase())) continue;
            boolean hears = group ? l.group == speaker.group
                    : l.dim.equals(speaker.dim) && Math.hypot(Math.hypot(l.x - speaker.x, l.y - speaker.y), l.z - speaker.z) <= range;
            if (hears) l.socket.send(out.duplicate());
        }
    }

    private void join(Player p, Group g) {
        if (p.group == g) return;
        leaveGroup(p);
        if (g.owner == null) g.owner = p.name;
        g.members.add(p);
        p.group = g;
        sendGroup(g);
    }

    private void leaveGroup(Player p) {
        Group g = p.group;
        if (g == null) return;
        g.members.remove(p);
        p.group = null;
        JsonObject none = message("group");
        none.add("name", null);
        none.add("members", new JsonArray());
        none.add("memberUuids", new JsonArray());
        if (p.socket.isOpen()) send(p, none);
        if (g.members.isEmpty()) {
            groups.remove(key(g.session, g.name));
            return;
        }
        if (p.name.equals(g.owner)) g.owner = g.members.get(0).name;
        sendGroup(g);
    }

    private void sendGroup(Group g) {
        JsonObject msg = message("group");
        msg.addProperty("name", g.name);
        msg.addProperty("owner", g.owner);
        JsonArray names = new JsonArray(), ids = new JsonArray();
        for (Player m : g.members) {
            names.add(m.name);
            ids.add(m.uuid.toString());
        }
        msg.add("members", names);
        msg.add("memberUuids", ids);
        for (Player m : g.members) send(m, msg);
    }

    private Player byName(Player asker, String name) {
        for (Player o : players.values()) {
            if (o.session.equals(asker.session) && o.name.equalsIgnoreCase(name)) return o;
        }
        return null;
    }

    private static String key(String session, String group) { return session + "\n" + group.toLowerCase(); }

    private static JsonObject presence(Player p) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", p.uuid.toString());
        o.addProperty("name", p.name);
        o.addProperty("muted", p.muted);
        o.addProperty("deafened", p.deafened);
        return o;
    }

    private static JsonObject message(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        return o;
    }

    private void toSession(Player from, JsonObject msg) {
        for (Player o : players.values()) if (o != from && o.session.equals(from.session)) send(o, msg);
    }

    private void error(Player p, String text) {
        JsonObject e = message("error");
        e.addProperty("message", text);
        send(p, e);
    }

    private void info(Player p, String text) {
        JsonObject i = message("info");
        i.addProperty("message", text);
        send(p, i);
    }

    private static void send(Player p, JsonObject msg) { p.socket.send(msg.toString()); }
}
