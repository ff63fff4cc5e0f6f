/*
 * Manages one client-side WebSocket session to a voice relay. It normalizes the typed address,
 * opens the socket asynchronously and sends a JSON hello as the first frame, but treats the
 * session as connected only after the relay replies with a welcome message. Outgoing JSON commands
 * and binary audio frames go through enqueue, which chains every send on one future so frames
 * leave in call order. Incoming text is parsed in handleText into status, group, presence and
 * invite state, held in volatile fields and a concurrent map; incoming audio is unpacked in
 * handleBinary. A generation counter, bumped by connect and disconnect and read under the object
 * lock, lets each Listener and async callback tell whether it still belongs to the latest attempt.
 */
package com.ralrarex.proxietalkie.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrarex.proxietalkie.InviteChime;
import com.ralrarex.proxietalkie.ModInfo;
import com.ralrarex.proxietalkie.ProxVoiceClient;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * Owns the WebSocket to the ProxyTalkie relay.
 *
 * Thread model:
 *  - {@link #connect}/{@link #disconnect}, group commands and audio sends may be called from
 *    any thread; connect, disconnect and status sync are {@code synchronized}.
 *  - {@link #isConnected} is a plain volatile read with no locking and no allocation.
 */
public final class RelayConnection {

    /**
     * First byte of every audio frame in both directions; handleBinary drops incoming frames whose
     * first byte differs.
     */
    private static final byte PACKET_AUDIO = 0x01;
    /**
     * Used twice: as the HTTP client's connect timeout and again on each WebSocket builder.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);

    /**
     * CONNECTING covers the gap between starting the socket and receiving "welcome"; only the
     * welcome handler sets CONNECTED.
     */
    public enum Status { DISCONNECTED, CONNECTING, CONNECTED, FAILED }

    /**
     * A single client is shared by all connection attempts of this instance; only the WebSocket
     * itself is replaced per attempt.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();

    /**
     * Set in Listener.onOpen for the current generation, and cleared by disconnect, onClose and
     * onError; enqueue reads it once per send.
     */
    private volatile WebSocket socket;
    /** Live connection status. */
    private volatile Status status = Status.DISCONNECTED;
    /** Human-readable detail shown next to the status (error message or close reason). */
    private volatile String statusDetail = "";
    /** True when the failure is permanent (e.g. bad address or outdated client) — reconnecting won't help. */
    private volatile boolean fatalError = false;
    /** When the current connection was established (ms); 0 when not connected. */
    private volatile long connectedAt = 0;

    /** Current group, or {@code null} when not in one. */
    private volatile String groupName = null;
    /** Snapshot of the current group's member names, updated on every "group" message. */
    private volatile List<String> groupMembers = List.of();
    /** The current group's owner name. */
    private volatile String groupOwner = null;

    /** A peer's mute/deaf state, as broadcast by the relay. */
    public record PeerStatus(boolean muted, boolean deafened) {}

    /** Server-wide player presence, from the relay's "presence" broadcasts. */
    private final Map<UUID, PeerStatus> peers = new ConcurrentHashMap<>();

    /** UUIDs of the current group's members. */
    private volatile Set<UUID> groupMemberIds = Set.of();
    /** UUID → name snapshot of the group members (fallback when offline/invisible). */
    private volatile Map<UUID, String> groupMemberNames = Map.of();

    /** Last mute/deafen state we sent to the relay (dedupe). */
    private Boolean sentMuted = null;
    /**
     * Both dedupe fields are read and written only inside synchronized blocks (syncStatus and the
     * welcome handler), so they need no volatile.
     */
    private Boolean sentDeafened = null;

    /** Most recent pending invite token, so "/voice accept" can join without the button. */
    private volatile String lastInviteToken = null;
    /** Whether a connection failure was already announced in chat (cleared on reconnect). */
    private volatile boolean failureAnnounced = false;

    /** Incremented on every connect/disconnect so stale async callbacks (esp. handshake failures) are ignored. */
    private long generation = 0;

    /** The "hello" handshake, sent as the very first frame on every connection. */
    private String helloJson = "{}";

    /** Host of the built-in default relay, hidden from all user-visible text (server address privacy). */
    private volatile String hiddenHost = null;

    /** Serializes outgoing frames in order without ever blocking the render/audio thread. */
    private final Object sendLock = new Object();
    /**
     * Tail of the ordered send chain; each enqueue replaces it under sendLock with a stage that
     * runs after the previous one.
     */
    private CompletableFuture<?> sendChain = CompletableFuture.completedFuture(null);
    /**
     * Count of sends queued but not yet finished; it rises in enqueue before chaining and falls in
     * whenComplete, whether the send succeeded or failed.
     */
    private final AtomicInteger pendingSends = new AtomicInteger();

    /** Connect to a relay as the given player.
     *  {@code hideAddress} names the built-in relay: its host is scrubbed from every
     *  user-visible message so the server's address stays private. */
    public synchronized void connect(String url, boolean hideAddress, UUID uuid, String name, String session, String password) {
        // Tears down any previous socket and bumps the generation first, so callbacks from an
        // older attempt are already stale when the new one starts.
        disconnect();
        this.statusDetail = "";
        // Reset before parsing so a failed parse of a custom address cannot scrub text using the
        // previous default host.
        this.hiddenHost = null;
        final URI uri;
        try {
            uri = normalizeUrl(url);
        } catch (IllegalArgumentException | URISyntaxException e) {
            // URISyntaxException carries the readable reason set in normalizeUrl (for example "the
            // address is empty"); other exceptions get a generic reason.
            String why = e instanceof URISyntaxException ue ? ue.getReason() : "not a valid address";
            status = Status.FAILED;
            statusDetail = "Bad relay address (" + why + ")";
            this.fatalError = true;
            // Log keeps the real address (unless it's the default), the chat line doesn't.
            ProxVoiceClient.LOG.warn("Voice relay address is invalid ({}): {}",
                    why, hideAddress ? "DEFAULT_RELAY_URL in RelayDefaults.java" : url);
            // Marked fatal and announced once: a malformed address cannot succeed on retry, so
            // callers checking hasFatalError can stop reconnecting.
            announceFailure((hideAddress
                    ? "The built-in relay address (RelayDefaults.java) is invalid: "
                    : "Your relay address is invalid: ") + why + ".");
            return;
        }
        // Recorded only after normalization succeeds, so hide() can replace this exact host in
        // close reasons and error messages from then on.
        if (hideAddress) this.hiddenHost = uri.getHost();
        // URL safe to log depends on origin: custom relays are the user's own choice, but the
        // built-in default ships in RelayDefaults.java — keep its real address out of logs.
        ProxVoiceClient.LOG.info("Connecting to voice relay ({})",
                hideAddress ? "default" : uri);

        // The hello is built once per connect and stored in helloJson, because it is sent later
        // from onOpen on the WebSocket's thread.
        JsonObject hello = new JsonObject();
        hello.addProperty("type", "hello");
        hello.addProperty("version", 1);
        hello.addProperty("uuid", uuid.toString());
        hello.addProperty("name", name);
        hello.addProperty("session", session);
        // A null password is sent as an empty string so the field is always present in the hello.
        hello.addProperty("password", password == null ? "" : password);
        hello.addProperty("os", System.getProperty("os.name", "unknown"));
        hello.addProperty("modVersion", ModInfo.version());
        this.helloJson = hello.toString();

        // Status moves to CONNECTING before the async build starts, so a status read during the
        // handshake does not show DISCONNECTED.
        status = Status.CONNECTING;
        // Because disconnect() above already incremented the counter, this attempt's generation is
        // two higher than the previous attempt's; both the Listener and the completion callback
        // capture it.
        final long gen = ++generation;
        try {
            http.newWebSocketBuilder()
                    .connectTimeout(CONNECT_TIMEOUT)
                    .buildAsync(uri, new Listener(gen))
                    // Surface connection/handshake failures.
                    .whenComplete((ws, err) -> {
                        if (err != null) {
                            // Failures of an attempt that has since been replaced are dropped, so
                            // they cannot overwrite the status of a newer connection.
                            if (isCurrent(gen)) {
                                // root cause of the async failure
                                status = Status.FAILED;
                                // rootMessage unwraps the async wrapper exceptions and runs the
                                // text through hide(), so a hidden default host never appears in
                                // the detail or the chat line.
                                statusDetail = rootMessage(err);
                                ProxVoiceClient.LOG.warn(
                                        "Voice relay connection failed: {}", statusDetail);
                                announceFailure("Couldn't reach the voice relay (" + statusDetail + "). Retrying...");
                            }
                        } else if (!isCurrent(gen)) {
                            // A handshake that succeeds after disconnect or a newer connect is
                            // aborted here, because onOpen also refuses to adopt it.
                            ws.abort(); // arrived after a disconnect/reconnect — ignore
                        }
                    });
        } catch (IllegalArgumentException e) {
            // Catches an argument rejected synchronously by buildAsync; like a bad address, it is
            // marked fatal.
            status = Status.FAILED;
            statusDetail = "Bad relay address";
            fatalError = true;
            announceFailure("The relay address is invalid.");
        }
    }

    /** Whether two relay addresses name the same relay once normalized. */
    public static boolean sameRelay(String a, String b) {
        try {
            // Both inputs go through the same normalization, so differences it removes
            // (surrounding spaces, http versus ws spelling, an omitted ws port) do not make two
            // relays differ.
            return normalizeUrl(a).equals(normalizeUrl(b));
        } catch (URISyntaxException e) {
            // Fallback when either address cannot be normalized: a trimmed, case-insensitive text
            // match, with a null first argument never matching.
            return a != null && a.trim().equalsIgnoreCase(b == null ? "" : b.trim());
        }
    }

    /**
     * Normalizes what players type into a connectable WebSocket URL, forgiving common slips:
     * a missing protocol gets {@code ws://}, {@code http(s)://} is swapped to the ws family, an
     * omitted port on a plain {@code ws://} address falls back to the default relay port, and
     * copy-paste whitespace is trimmed. Throws {@link URISyntaxException} (with a readable
     * reason) for anything that still isn't a valid address afterwards.
     */
    static URI normalizeUrl(String raw) throws URISyntaxException {
        // Null is treated as empty, so it fails with the same "empty" reason rather than a
        // NullPointerException.
        String u = raw == null ? "" : raw.trim();
        if (u.isEmpty()) throw new URISyntaxException(u, "the address is empty");

        String lower = u.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://")) {
            u = "ws://" + u.substring(7);
        } else if (lower.startsWith("https://")) {
            u = "wss://" + u.substring(8);
        } else if (!lower.startsWith("ws://") && !lower.startsWith("wss://")) {
            // No protocol prefix: assume plain ws://.
            u = "ws://" + u;
        }

        // The URI constructor throws URISyntaxException for characters it cannot parse; a string
        // that parses but has no server-based host reaches the check below.
        URI uri = new URI(u);
        if (uri.getHost() == null || uri.getHost().isBlank())
            throw new URISyntaxException(u, "can't read the host name (check for typos, spaces or underscores)");
        // Catch the placeholder template ("YOUR-RELAY-ADDRESS") left in as a host, e.g.
        // "your-relay-address.com".
        if (uri.getHost().toUpperCase(Locale.ROOT).contains("YOUR-RELAY-ADDRESS"))
            throw new URISyntaxException(u, "placeholder address was never replaced");

        // Plain ws:// without an explicit port: fall back to the relay's default port. (wss://
        // omitting the port is left alone — that's standard 443/HTTPS.)
        if (uri.getPort() == -1 && "ws".equalsIgnoreCase(uri.getScheme())) {
            uri = new URI("ws", null, uri.getHost(), 24555,
                    uri.getPath(), uri.getQuery(), null);
        }
        return uri;
    }

    /** Show a failure in chat once; reconnect attempts then fail silently until a success resets it. */
    private void announceFailure(String message) {
        // failureAnnounced is cleared only by the welcome handler and clearFatalError, so repeated
        // failing retries print one chat line in total.
        if (failureAnnounced) return;
        failureAnnounced = true;
        // The style argument is passed through unchanged to the chat helper.
        ProxVoiceClient.chat(message, class_124.field_1061);
    }

    public synchronized void disconnect() {
        // Any Listener or whenComplete callback holding the old generation now fails isCurrent and
        // ignores its events.
        generation++; // make any in-flight async callbacks for the old attempt stale
        WebSocket ws = socket;
        socket = null;
        status = Status.DISCONNECTED;
        connectedAt = 0;
        // Being offline means we're in no group; reset local group state.
        groupName = null;
        groupMembers = List.of();
        groupOwner = null;
        groupMemberIds = Set.of();
        groupMemberNames = Map.of();
        // Peer presence is per connection; the next "presence" broadcast rebuilds it.
        peers.clear();
        // The socket is aborted only after the field is cleared and the status set, so enqueue
        // calls racing with this line find no socket.
        if (ws != null) ws.abort();
    }

    public Status status() {
        return status;
    }

    /** Detail line for the current status (error message or close reason). */
    public String statusDetail() {
        return statusDetail;
    }

    public boolean isConnected() {
        // Both checks are needed: socket is set in onOpen, before "welcome" arrives, so a non-null
        // socket alone does not mean the relay accepted the hello.
        return status == Status.CONNECTED && socket != null;
    }

    /** Logs why a connection ended, with its uptime — for retrospective debugging. */
    private void logDrop(String reason) {
        long at = connectedAt;
        connectedAt = 0;
        // A connectedAt of 0 means "welcome" never arrived for this connection, so it ended during
        // the handshake.
        if (at == 0) {
            ProxVoiceClient.LOG.warn(
                    "Voice relay connection failed before it was ready ({})", reason);
        } else {
            // Uptime is whole seconds by integer division; for example, 90500 ms after the welcome
            // logs as 90s.
            long up = (System.currentTimeMillis() - at) / 1000;
            ProxVoiceClient.LOG.warn(
                    "Voice relay connection dropped after {}s ({})", up, reason);
        }
    }

    /** True when the last attempt failed permanently and should not be auto-retried. */
    public boolean hasFatalError() {
        return fatalError;
    }

    /** Clears a fatal error (and the one-time failure notice) so the connection can be retried. */
    public void clearFatalError() {
        // Also re-arms the one-time chat warning, so the next failed attempt after a manual retry
        // is reported again.
        this.fatalError = false;
        this.failureAnnounced = false;
    }

    // ---- state readable from the render thread -----------------------------------------

    public String groupName() {
        return groupName;
    }

    public List<String> groupMembers() {
        return groupMembers;
    }

    // ---- outgoing messages ---------------------------------------------------------------

    public void sendAudio(byte[] ulaw) {
        ByteBuffer buf = ByteBuffer.allocate(1 + ulaw.length);
        // The frame is 1 type byte followed by the payload; flip() sets the position back to 0 so
        // the whole buffer is sent.
        buf.put(PACKET_AUDIO).put(ulaw).flip();
        // Audio is real-time: droppable once the send backlog is full, so a stalled socket
        // can't make the send path block.
        enqueue(ws -> ws.sendBinary(buf, true), true);
    }

    /** Streams the player's position to the relay for 3D audio. */
    public void sendPosition(double x, double y, double z, String dim) {
        // Positions are silently skipped while offline or mid-handshake, since stale coordinates
        // are useless after reconnecting.
        if (!isConnected()) return;
        // One decimal place: sub-0.1-block precision is inaudible.
        JsonObject o = new JsonObject();
        o.addProperty("type", "pos");
        // Math.round rounds halves upward, so 12.34 gives 123.4 → 123 → 12.3, and -12.35 gives
        // -123.5 → -123 → -12.3.
        o.addProperty("x", Math.round(x * 10) / 10.0);
        o.addProperty("y", Math.round(y * 10) / 10.0);
        o.addProperty("z", Math.round(z * 10) / 10.0);
        o.addProperty("dim", dim);
        sendText(o.toString());
    }

    public void createGroup(String name, String pw) { sendGroupMessage("group_create", name, pw); }

    public void joinGroup(String name, String pw) { sendGroupMessage("group_join", name, pw); }

    public void leaveGroup() { sendSimple("group_leave"); }

    public void listGroups() { sendSimple("group_list"); }

    /** Invites an online player into the current group. */
    public void invite(String playerName) { sendTargeted("group_invite", playerName); }

    /** Removes a member from the current group (owner only). */
    public void kick(String playerName) { sendTargeted("group_kick", playerName); }

    /** Accepts an invite — the given token, or the most recent one. */
    public void acceptInvite(String token) {
        // A null or blank argument falls back to the stored token, so the click button (which
        // passes a token) and a bare "/voice accept" both work.
        String t = (token == null || token.isBlank()) ? lastInviteToken : token;
        if (t == null) {
            ProxVoiceClient.chat("You don't have any group invites.",
                    class_124.field_1061);
            return;
        }
        if (!isConnected()) {
            ProxVoiceClient.chat("Not connected to the voice relay.",
                    class_124.field_1061);
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", "group_accept");
        o.addProperty("token", t);
        sendText(o.toString());
        // Only the stored token is cleared, and only when it was the one used; accepting an older
        // explicit token leaves the latest invite pending.
        if (t.equals(lastInviteToken)) lastInviteToken = null;
    }

    /** The current group's owner name ({@code null} if none). */
    public String groupOwner() { return groupOwner; }

    /** Live mute/deaf state of a relay peer, if known. */
    public PeerStatus peerStatus(UUID player) { return peers.get(player); }

    /** UUIDs of every player currently on the relay (group or not). */
    public Set<UUID> peerIds() { return Set.copyOf(peers.keySet()); }

    /** UUIDs of the current group's members (empty when not in a group). */
    public Set<UUID> groupMemberIds() { return groupName == null ? Set.of() : groupMemberIds; }

    /** Display name: live from the player list when online, group snapshot when not, else null. */
    public String playerName(UUID id) {
        class_634 connection =
                class_310.method_1551().method_1562();
        if (connection != null) {
            class_640 info = connection.method_2871(id);
            if (info != null) return info.method_2966().getName();
        }
        return groupMemberNames.get(id);
    }

    /** Whether a player is a member of the current group. */
    public boolean isInMyGroup(UUID player) {
        return groupName != null && groupMemberIds.contains(player);
    }

    /** Pushes mute/deafen state to the relay when it changed since last sent. */
    public synchronized void syncStatus() {
        if (!isConnected()) return;
        // Reads the current mute and deafen flags from the shared config on every call; the relay
        // hears only about changes.
        boolean muted = ProxVoiceClient.CONFIG.muted;
        boolean deafened = ProxVoiceClient.CONFIG.deafened;
        // A null sentMuted means nothing has been sent on this connection, so the state goes out
        // regardless of its values; both fields are always assigned together.
        if (sentMuted != null && sentMuted == muted && sentDeafened == deafened) return;
        sentMuted = muted;
        sentDeafened = deafened;

        JsonObject o = new JsonObject();
        o.addProperty("type", "status");
        o.addProperty("muted", muted);
        o.addProperty("deafened", deafened);
        sendText(o.toString());
    }

    private void putPeer(JsonObject o) {
        try {
            // A missing or non-UUID "uuid" throws and is swallowed by the catch below, so one bad
            // entry cannot abort a whole presence list.
            UUID id = UUID.fromString(o.get("uuid").getAsString());
            // Absent flags default to false, so a peer entry without "muted" counts as unmuted.
            boolean muted = o.has("muted") && o.get("muted").getAsBoolean();
            boolean deafened = o.has("deafened") && o.get("deafened").getAsBoolean();
            // put replaces any earlier entry for the same UUID, which is how "presence_update"
            // overwrites a peer's state.
            peers.put(id, new PeerStatus(muted, deafened));
        } catch (Exception ignored) {}
    }

    /** Tells the relay which players the local listener has muted. */
    public void sendMuteList() {
        if (!isConnected()) return;
        JsonObject o = new JsonObject();
        o.addProperty("type", "mute_list");
        JsonArray names = new JsonArray();
        // The full list is sent every time; the relay gets a replacement, not a diff.
        for (String n : ProxVoiceClient.CONFIG.mutedPlayers) names.add(n);
        o.add("names", names);
        sendText(o.toString());
    }

    private void sendTargeted(String type, String playerName) {
        if (!isConnected()) {
            ProxVoiceClient.chat("Not connected to the voice relay.",
                    class_124.field_1061);
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("target", playerName);
        sendText(o.toString());
    }

    // ---- incoming --------------------------------------------------------------------------

    /**
     * Per-connection WebSocket callback bound to one connection {@code gen}eration, so data
     * from a connection you've since replaced can never be attributed to the current session.
     */
    private final class Listener implements WebSocket.Listener {
        private final long gen;
        private final StringBuilder text = new StringBuilder();
        private final ByteArrayOutputStream binary = new ByteArrayOutputStream();

        Listener(long gen) { this.gen = gen; }

        @Override
        public void onOpen(WebSocket ws) {
            // Without this check, a socket opened for a replaced attempt could become the live
            // socket and receive the new session's frames.
            if (!isCurrent(gen)) { ws.abort(); return; } // stale socket — never adopt it
            // The socket is published before the hello is queued, because enqueue does nothing
            // while socket is null.
            socket = ws;
            // The first frame on every connection is the "hello" handshake.
            sendText(helloJson);
            // The JDK listener receives nothing until data is requested, so each callback here
            // asks for exactly one more message or fragment.
            ws.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // Text can arrive split across several calls; fragments accumulate until last is true,
            // then the buffer is emptied for the next message.
            text.append(data);
            if (last) {
                String s = text.toString();
                text.setLength(0);
                if (isCurrent(gen)) handleText(s); // ignore frames from a replaced connection
            }
            // Requested even for stale frames, so a replaced connection keeps draining until it
            // closes instead of stalling.
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
            // The bytes are copied out before returning null, because the ByteBuffer may be reused
            // once this method returns.
            byte[] chunk = new byte[data.remaining()];
            data.get(chunk);
            binary.write(chunk, 0, chunk.length);
            if (last) {
                byte[] all = binary.toByteArray();
                binary.reset();
                // Only complete messages reach handleBinary; fragments of one frame are
                // concatenated in order in the stream buffer.
                if (isCurrent(gen)) handleBinary(all);
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // A close on a replaced connection changes nothing; only the current generation clears
            // shared state.
            if (isCurrent(gen)) {
                String detail = "closed, code " + statusCode
                        + (reason == null || reason.isEmpty() ? "" : ": " + hide(reason));
                // logDrop runs before the state reset, while connectedAt still holds the welcome
                // time.
                logDrop(detail);
                socket = null;
                status = Status.DISCONNECTED;
                // With no reason text the detail shows the numeric code, for example "Closed
                // (1006)"; a reason is passed through hide() first.
                statusDetail = (reason == null || reason.isEmpty()) ? "Closed (" + statusCode + ")" : hide(reason);
                groupName = null;
                groupMembers = List.of();
                groupOwner = null;
                groupMemberIds = Set.of();
                groupMemberNames = Map.of();
                peers.clear();
            }
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            // Same reset as onClose except that status becomes FAILED and the detail is the
            // unwrapped error message.
            if (isCurrent(gen)) {
                logDrop("error: " + rootMessage(error));
                socket = null;
                status = Status.FAILED;
                statusDetail = rootMessage(error);
                groupName = null;
                groupMembers = List.of();
                groupOwner = null;
                groupMemberIds = Set.of();
                groupMemberNames = Map.of();
                peers.clear();
            }
        }
    }

    // ---- internals -----------------------------------------------------------------------------------------------------

    /** Sends a frame without blocking the caller (which may be the render/audio thread). */
    private void sendText(String text) {
        // Control messages are never droppable.
        enqueue(ws -> ws.sendText(text, true), false);
    }

    /**
     * Queues a send on the ordered chain. The socket is captured at call time, so a frame
     * queued for a connection that has since been replaced goes to the old socket rather
     * than leaking into the next connection.
     *
     * Droppable (audio) frames are skipped once more than 8 sends are pending, so a backlog
     * on a slow or dead connection can't grow without bound.
     */
    private void enqueue(Function<WebSocket, CompletableFuture<WebSocket>> op, boolean droppable) {
        // The socket is read once, so the queued operation runs against the connection that was
        // live at call time.
        WebSocket ws = socket;
        if (ws == null) return;
        // With the counter above 8 (that is, 9 or more in flight), audio is dropped; text frames
        // pass this check and are always queued while a socket exists.
        if (droppable && pendingSends.get() > 8) return;
        // Incremented outside the lock, so two callers can both pass the check above at the same
        // moment.
        pendingSends.incrementAndGet();
        synchronized (sendLock) {
            // handle() swallows the previous stage's failure so one failed send does not cancel
            // every later frame; thenCompose waits for each send's future, which keeps frames
            // strictly ordered.
            sendChain = sendChain.handle((r, t) -> null)
                    .thenCompose(v -> op.apply(ws))
                    .whenComplete((r, t) -> pendingSends.decrementAndGet());
        }
    }

    private void handleText(String text) {
        JsonObject msg;
        try {
            // Anything that is not a JSON object, including arrays and malformed text, is ignored.
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            return;
        }
        // A message without "type" maps to the empty string and falls through to the default
        // branch.
        String type = msg.has("type") ? msg.get("type").getAsString() : "";
        switch (type) {
            case "welcome" -> {
                // Marks the moment the session became ready; logDrop uses it to report uptime.
                connectedAt = System.currentTimeMillis();
                // Learn the operator's backup relays (at most 5).
                if (msg.has("relays") && msg.get("relays").isJsonArray()) {
                    List<String> relays = new ArrayList<>();
                    for (JsonElement e : msg.getAsJsonArray("relays")) {
                        // Non-primitive entries are skipped without counting toward the limit of
                        // 5, so the first five string-like entries win.
                        if (e.isJsonPrimitive() && relays.size() < 5) relays.add(e.getAsString().trim());
                    }
                    ProxVoiceClient.onRelayList(relays);
                }
                status = Status.CONNECTED;
                statusDetail = "";
                // A success re-arms the once-per-outage warning, so the next failure is announced
                // again.
                failureAnnounced = false; // a working connection re-arms the one-time warning
                ProxVoiceClient.chat("Connected to voice relay",
                        class_124.field_1060);
                // Runs after status became CONNECTED, because sendMuteList and syncStatus return
                // early while isConnected() is false.
                sendMuteList(); // re-apply per-player mutes to the fresh connection
                // Clearing the dedupe under the object lock forces the following syncStatus to
                // send the current state to this fresh connection.
                synchronized (this) {
                    sentMuted = null;
                    sentDeafened = null;
                }
                // syncStatus is synchronized itself, so it is called after the block above rather
                // than inside it.
                syncStatus();
            }
            case "error" -> {
                String m = msg.has("message") ? msg.get("message").getAsString() : "Unknown error";
                // Only a message flagged fatal marks the error permanent; non-fatal errors are
                // just shown.
                if (msg.has("fatal") && msg.get("fatal").getAsBoolean()) {
                    this.fatalError = true;
                    this.statusDetail = m;
                }
                // The "outdated" code replaces the plain chat line with a two-line explainer; its
                // status detail overrides the one set above.
                if (msg.has("code") && "outdated".equals(msg.get("code").getAsString())) {
                    String url = msg.has("url") ? msg.get("url").getAsString() : "https://modrinth.com/mod/proxytalkie";
                    String min = msg.has("minVersion") ? msg.get("minVersion").getAsString() : "the latest version";
                    String yours = msg.has("yourVersion") ? msg.get("yourVersion").getAsString() : "";
                    String discord = msg.has("discordUrl") ? msg.get("discordUrl").getAsString() : "";
                    this.statusDetail = "Update ProxyTalkie to " + min + " or newer";
                    showOutdated(yours, min, url, discord);
                } else {
                    // Non-outdated errors go to chat as sent by the relay, whether or not they
                    // were fatal.
                    ProxVoiceClient.chat(m, class_124.field_1061);
                }
            }
            case "info" -> {
                String m = msg.has("message") ? msg.get("message").getAsString() : "";
                ProxVoiceClient.chat(m, class_124.field_1075);
            }
            case "group" -> {
                // A missing or JSON-null "name" means the player is not in any group.
                groupName = msg.get("name") == null || msg.get("name").isJsonNull()
                        ? null : msg.get("name").getAsString();
                List<String> members = new ArrayList<>();
                if (msg.has("members") && msg.get("members").isJsonArray()) {
                    JsonArray arr = msg.getAsJsonArray("members");
                    // Every element is read as a string; a non-primitive element throws and ends
                    // handling of this message.
                    for (JsonElement e : arr) members.add(e.getAsString());
                }
                // An immutable copy is published in one volatile write, so readers see either the
                // old list or the complete new one.
                groupMembers = List.copyOf(members);
                groupOwner = msg.get("owner") == null || msg.get("owner").isJsonNull()
                        ? null : msg.get("owner").getAsString();
                // UUIDs arrive in the same order as the names.
                Set<UUID> ids = new HashSet<>();
                Map<UUID, String> names = new HashMap<>();
                // Names are paired with UUIDs by index. Example: members [A, B] and memberUuids
                // [u1, bad, u3] give ids {u1, u3}; u1 maps to A, but u3 gets no name because index
                // 2 is past the member list.
                if (msg.has("memberUuids") && msg.get("memberUuids").isJsonArray()) {
                    int i = 0;
                    for (JsonElement e : msg.getAsJsonArray("memberUuids")) {
                        try {
                            UUID id = UUID.fromString(e.getAsString());
                            ids.add(id);
                            if (i < members.size()) names.put(id, members.get(i));
                        } catch (IllegalArgumentException ignored) {}
                        // The index advances even for unparseable UUIDs, so later entries stay
                        // aligned with their names.
                        i++;
                    }
                }
                // Written after groupName, so readers that check groupName first can briefly pair
                // the new name with the previous member IDs.
                groupMemberIds = Set.copyOf(ids);
                groupMemberNames = Map.copyOf(names);
            }
            case "presence" -> {
                // A "presence" message is a full snapshot: the map is emptied and refilled, so
                // peers missing from it are dropped.
                peers.clear();
                if (msg.has("players") && msg.get("players").isJsonArray()) {
                    for (JsonElement e : msg.getAsJsonArray("players"))
                        putPeer(e.getAsJsonObject());
                }
            }
            // Incremental add or change of one peer, applied through the same tolerant parser as
            // snapshot entries.
            case "presence_update" -> putPeer(msg);
            case "presence_remove" -> {
                // A malformed or missing UUID is ignored, leaving the map unchanged.
                try { peers.remove(UUID.fromString(msg.get("uuid").getAsString())); }
                catch (Exception ignored) {}
            }
            case "invite" -> {
                String from = msg.has("from") ? msg.get("from").getAsString() : "Someone";
                String group = msg.has("group") ? msg.get("group").getAsString() : "?";
                // The token is kept even when the relay omits it, overwriting any earlier invite.
                String token = msg.has("token") ? msg.get("token").getAsString() : "";
                // Stored before the message is shown, so typing the accept command works as soon
                // as the message appears.
                lastInviteToken = token;
                showInvite(from, group, token);
                InviteChime.play();
            }
            default -> { /* unknown message types are ignored for forward compatibility */ }
        }
    }

    /** "Can't connect" explainer pointing the player at the update page + Discord. */
    private void showOutdated(String yourVersion, String minVersion, String modrinthUrl, String discordUrl) {
        // Both lines are built on the calling thread and only sent to the player on the game
        // thread below; the version in parentheses is left out when it is empty.
        class_5250 line1 = class_2561.method_43470("[Voice] ")
                .method_27695(class_124.field_1065, class_124.field_1067)
                .method_10852(class_2561.method_43470(
                        "Can't connect to voice chat: your ProxyTalkie version"
                        + (yourVersion.isEmpty() ? "" : " (" + yourVersion + ")") + " is too old.")
                        .method_27692(class_124.field_1061));

        class_5250 line2 = class_2561.method_43470(
                        "Please update to " + minVersion + " or newer.  ")
                .method_27692(class_124.field_1054)
                .method_10852(class_2561.method_43470("Get it on ")
                        .method_27692(class_124.field_1054))
                .method_10852(link("MODRINTH", modrinthUrl, class_124.field_1060,
                        "Click to download ProxyTalkie " + minVersion + " or newer"));
        // The help link is appended only when the relay supplied a non-blank URL.
        if (discordUrl != null && !discordUrl.isBlank()) {
            line2.method_10852(class_2561.method_43470("  •  Need help? Join our ")
                            .method_27692(class_124.field_1054))
                    .method_10852(link("DISCORD", discordUrl, class_124.field_1075,
                            "Click to join the ProxyTalkie Discord"));
        }

        class_310 mc = class_310.method_1551();
        // Display is handed to execute() so it runs on the client's own thread rather than the
        // WebSocket thread that called handleText.
        mc.execute(() -> {
            // The check runs when the task executes, not when it is queued, so nothing is shown if
            // the target is null at that point.
            if (mc.field_1724 == null) return;
            mc.field_1724.method_43496(class_2561.method_43470(""));
            mc.field_1724.method_43496(line1);
            mc.field_1724.method_43496(line2);
            mc.field_1724.method_43496(class_2561.method_43470(""));
        });
    }

    private static class_5250 link(String label, String url, class_124 color, String hover) {
        URI uri;
        try {
            // URI.create throws IllegalArgumentException on bad syntax; trimming first lets padded
            // URLs through.
            uri = URI.create(url.trim());
        } catch (IllegalArgumentException e) {
            // Fallback for an unparseable URL: the label and raw URL become plain styled text with
            // no click action.
            return class_2561.method_43470(label + " (" + url + ")")
                    .method_27692(color);
        }
        // The hover text shows the caption with the URL on a second line, so the target is visible
        // before clicking.
        return class_2561.method_43470(label).method_27694(s -> s
                .method_10977(color)
                .method_10982(true)
                .method_30938(true)
                .method_10958(new class_2558(
                        class_2558.class_2559.field_11749, uri.toString()))
                .method_10949(new class_2568(
                        class_2568.class_5247.field_24342,
                        class_2561.method_43470(hover + "\n" + url))));
    }

    private void showInvite(String from, String group, String token) {
        // The button carries the token in its click command, so it accepts this exact invite even
        // if a newer one arrives later.
        class_5250 button = class_2561.method_43470("[Click to join]")
                .method_27694(s -> s
                        .method_10977(class_124.field_1060)
                        .method_10982(true)
                        .method_10958(new class_2558(
                                class_2558.class_2559.field_11750, "/voice accept " + token))
                        .method_10949(new class_2568(
                                class_2568.class_5247.field_24342,
                                class_2561.method_43470("Join \"" + group + "\" voice group"))));

        class_5250 message = class_2561.method_43470("[Voice] ")
                .method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470(from + " invited you to voice group \"" + group + "\". ")
                        .method_27692(class_124.field_1075))
                .method_10852(button)
                .method_10852(class_2561.method_43470(" (or type /voice accept)")
                        .method_27692(class_124.field_1080));

        class_310 mc = class_310.method_1551();
        // Queued onto the client thread like showOutdated, and skipped when the target is null at
        // run time.
        mc.execute(() -> {
            if (mc.field_1724 != null) mc.field_1724.method_43496(message);
        });
    }

    private synchronized boolean isCurrent(long gen) {
        // Synchronized so the read of generation matches the writes made under the same lock in
        // connect and disconnect, which run on other threads.
        return gen == generation;
    }

    private void sendGroupMessage(String type, String name, String pw) {
        if (!isConnected()) {
            ProxVoiceClient.chat("Not connected to the voice relay.",
                    class_124.field_1061);
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("name", name);
        // A null password becomes an empty string, so the relay always receives the field.
        o.addProperty("password", pw == null ? "" : pw);
        sendText(o.toString());
    }

    private void sendSimple(String type) {
        if (!isConnected()) {
            ProxVoiceClient.chat("Not connected to the voice relay.",
                    class_124.field_1061);
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        sendText(o.toString());
    }

    /** Audio frame: type byte, speaker UUID (16 bytes), flags byte (bit 0 = group), then the payload. */
    private void handleBinary(byte[] data) {
        // The header is 18 bytes (1 type, 16 UUID, 1 flags), so the minimum of 19 guarantees at
        // least one payload byte; a 19-byte frame yields a 1-byte payload.
        if (data.length < 19 || data[0] != PACKET_AUDIO) return;
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.get(); // type
        // The two big-endian longs, most significant first, rebuild the speaker UUID from bytes
        // 1–16.
        UUID speaker = new UUID(bb.getLong(), bb.getLong());
        boolean group = (bb.get() & 1) != 0;
        // The payload starts at offset 18, right after the flags byte read above.
        byte[] ulaw = Arrays.copyOfRange(data, 18, data.length);
        // The decoded speaker, group flag and payload are handed to the playback component exactly
        // as received.
        ProxVoiceClient.PLAYBACK.receive(speaker, group, ulaw);
    }

    /** Walks to the deepest cause so async wrapper messages are replaced by the real failure. */
    private String rootMessage(Throwable t) {
        while (t.getCause() != null) t = t.getCause();
        // A cause without a message falls back to its simple class name, so the detail is never
        // null.
        String m = t.getMessage();
        // Passed through hide() because network errors can echo the host name.
        return hide(m == null ? t.getClass().getSimpleName() : m);
    }

    /** Scrubs the hidden default-relay host out of any text before display. */
    private String hide(String text) {
        String host = this.hiddenHost;
        // With no hidden host set (custom relays), text passes through unchanged; otherwise every
        // occurrence of the host is replaced.
        if (text == null || host == null || host.isEmpty()) return text;
        return text.replace(host, "default relay");
    }
}
