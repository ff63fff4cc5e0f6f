/*
 * Registers a client-side "/voice" command tree with Brigadier and routes each subcommand either
 * straight to ProxVoiceClient.RELAY or to a private handler that edits ProxVoiceClient.CONFIG. The
 * mute, unmute and volume handlers change the shared config and save it to disk. Mute and unmute
 * then push the new list through RELAY.sendMuteList. Autocomplete for player arguments merges
 * names from field_1687's player list and RELAY.groupMembers, then filters them by the typed
 * prefix in suggest. Handlers return 1 on success and 0 when they refuse the input, and Brigadier
 * takes that number as the command's result.
 */
package com.ralrarex.proxietalkie;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_310;

/** Client-side chat commands for voice groups, muting and per-player volume. */
public final class VoiceCommands {

    /**
     * Private constructor: the class holds only static members and is never instantiated.
     */
    private VoiceCommands() {}

    /**
     * The tree is built inside the callback, so it is added to the dispatcher whenever the event
     * fires, not at this call itself.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) ->
                dispatcher.register(ClientCommandManager.literal("voice")
                        .executes(ctx -> help())
                        .then(ClientCommandManager.literal("help").executes(ctx -> help()))
                        .then(ClientCommandManager.literal("invite")
                                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                        .suggests((c, b) -> suggest(nearbyPlayerNames(), b))
                                        .executes(ctx -> {
                                            // The name goes to invite exactly as typed. word()
                                            // stops at the first space, so a name argument can
                                            // never contain spaces.
                                            ProxVoiceClient.RELAY.invite(StringArgumentType.getString(ctx, "player"));
                                            return 1;
                                        })))
                        .then(ClientCommandManager.literal("remove")
                                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                        .suggests((c, b) -> suggest(otherGroupMembers(), b))
                                        .executes(ctx -> {
                                            // Suggestions come from otherGroupMembers, but any
                                            // typed word is sent to kick as is.
                                            ProxVoiceClient.RELAY.kick(StringArgumentType.getString(ctx, "player"));
                                            return 1;
                                        })))
                        .then(ClientCommandManager.literal("accept")
                                .executes(ctx -> {
                                    // With no code, null is passed; the help text describes this
                                    // form as joining the latest invite.
                                    ProxVoiceClient.RELAY.acceptInvite(null);
                                    return 1;
                                })
                                .then(ClientCommandManager.argument("code", StringArgumentType.word())
                                        .executes(ctx -> {
                                            // The typed code is forwarded in place of the null
                                            // used by the bare form.
                                            ProxVoiceClient.RELAY.acceptInvite(StringArgumentType.getString(ctx, "code"));
                                            return 1;
                                        })))
                        .then(ClientCommandManager.literal("create")
                                .then(ClientCommandManager.argument("name", StringArgumentType.word())
                                        .executes(ctx -> {
                                            // Without a password argument the empty string is
                                            // sent, so createGroup gets "" rather than null for no
                                            // password.
                                            ProxVoiceClient.RELAY.createGroup(StringArgumentType.getString(ctx, "name"), "");
                                            return 1;
                                        })
                                        .then(ClientCommandManager.argument("password", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    // greedyString() consumes the rest of the line,
                                                    // spaces included, so "my secret" is accepted as one
                                                    // password; trim() makes " pw " and "pw" send the
                                                    // same value.
                                                    ProxVoiceClient.RELAY.createGroup(StringArgumentType.getString(ctx, "name"),
                                                            StringArgumentType.getString(ctx, "password").trim());
                                                    return 1;
                                                }))))
                        .then(ClientCommandManager.literal("join")
                                .then(ClientCommandManager.argument("name", StringArgumentType.word())
                                        .executes(ctx -> {
                                            // Same shape as create: a missing password becomes ""
                                            // and a given one is trimmed.
                                            ProxVoiceClient.RELAY.joinGroup(StringArgumentType.getString(ctx, "name"), "");
                                            return 1;
                                        })
                                        .then(ClientCommandManager.argument("password", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    ProxVoiceClient.RELAY.joinGroup(StringArgumentType.getString(ctx, "name"),
                                                            StringArgumentType.getString(ctx, "password").trim());
                                                    return 1;
                                                }))))
                        .then(ClientCommandManager.literal("mute")
                                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                        .suggests((c, b) -> suggest(mutablePlayerNames(), b))
                                        .executes(ctx -> mute(StringArgumentType.getString(ctx, "player")))))
                        .then(ClientCommandManager.literal("unmute")
                                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                        .suggests((c, b) -> suggest(ProxVoiceClient.CONFIG.mutedPlayers, b))
                                        .executes(ctx -> unmute(StringArgumentType.getString(ctx, "player")))))
                        .then(ClientCommandManager.literal("muted").executes(ctx -> listMuted()))
                        .then(ClientCommandManager.literal("volume")
                                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                        .suggests((c, b) -> suggest(voicePlayerNames(), b))
                                        .executes(ctx -> showVolume(StringArgumentType.getString(ctx, "player")))
                                        .then(ClientCommandManager.argument("percent", IntegerArgumentType.integer(0, VoiceConfig.MAX_PLAYER_VOLUME))
                                                .executes(ctx -> setVolume(StringArgumentType.getString(ctx, "player"),
                                                        IntegerArgumentType.getInteger(ctx, "percent"))))))
                        .then(ClientCommandManager.literal("leave")
                                .executes(ctx -> {
                                    // Handled entirely by RELAY; nothing in CONFIG is touched
                                    // here.
                                    ProxVoiceClient.RELAY.leaveGroup();
                                    return 1;
                                }))
                        .then(ClientCommandManager.literal("reconnect")
                                .executes(ctx -> {
                                    // The notice is printed before forceReconnect is called, so it
                                    // appears in chat first.
                                    ProxVoiceClient.chat("Reconnecting to voice...", class_124.field_1054);
                                    ProxVoiceClient.forceReconnect();
                                    return 1;
                                }))
                        .then(ClientCommandManager.literal("groups")
                                .executes(ctx -> {
                                    ProxVoiceClient.RELAY.listGroups();
                                    return 1;
                                }))));
    }

    /**
     * Adds a name to the persistent mute list, refusing with 0 a name equal to field_1724's name
     * when case is ignored.
     */
    private static int mute(String name) {
        class_310 mc = class_310.method_1551();
        // When field_1724 is null the check is skipped and any name can be muted.
        if (mc.field_1724 != null && mc.field_1724.method_5477().getString().equalsIgnoreCase(name)) {
            ProxVoiceClient.chat("You can't mute yourself. Use the Mute Microphone key instead.", class_124.field_1061);
            return 0;
        }
        VoiceConfig cfg = ProxVoiceClient.CONFIG;
        // isMuted ignores case, so muting "steve" while "Steve" is listed reports it as already
        // muted and returns 1, keeping one entry per name.
        if (cfg.isMuted(name)) {
            ProxVoiceClient.chat(name + " is already muted.", class_124.field_1054);
            return 1;
        }
        // The name is stored as typed, not lowercased; save runs before sendMuteList, so the file
        // and the relay both get the list that includes the new name.
        cfg.mutedPlayers.add(name);
        cfg.save();
        ProxVoiceClient.RELAY.sendMuteList();
        ProxVoiceClient.chat("Muted " + name + ". You won't hear them anymore. (/voice unmute " + name + " to undo)", class_124.field_1060);
        return 1;
    }

    /**
     * removeIf drops every case-insensitive match, e.g. both "Alex" and "alex" if both were
     * stored; when nothing matched it returns 0 and skips save and sendMuteList.
     */
    private static int unmute(String name) {
        VoiceConfig cfg = ProxVoiceClient.CONFIG;
        boolean removed = cfg.mutedPlayers.removeIf(m -> m.equalsIgnoreCase(name));
        if (!removed) {
            ProxVoiceClient.chat(name + " isn't muted.", class_124.field_1054);
            return 0;
        }
        cfg.save();
        ProxVoiceClient.RELAY.sendMuteList();
        ProxVoiceClient.chat("Unmuted " + name + ".", class_124.field_1060);
        return 1;
    }

    /** Shows someone's current volume level and how to change it. */
    private static int showVolume(String name) {
        // playerVolumePercent yields 100 when no override is stored, so an unknown name shows
        // 100%; the muted tag is checked separately because mutes and volumes are kept apart.
        int p = ProxVoiceClient.CONFIG.playerVolumePercent(name);
        ProxVoiceClient.chat(name + " is at " + p + "%" + (ProxVoiceClient.CONFIG.isMuted(name) ? " (muted)" : "")
                + ". Change it with /voice volume " + name + " <0-200>", class_124.field_1054);
        return 1;
    }

    /** Sets one person's personal volume (0-200%, 100 = normal). Saved locally. */
    private static int setVolume(String name, int percent) {
        // The argument type already limits percent to 0..200, and setPlayerVolumePercent clamps
        // again; a name equal to field_1724's name, ignoring case, is refused with 0.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1724.method_5477().getString().equalsIgnoreCase(name)) {
            ProxVoiceClient.chat("That's you! Use Mic Gain in the voice menu to change how loud you are.", class_124.field_1061);
            return 0;
        }
        VoiceConfig cfg = ProxVoiceClient.CONFIG;
        // Setting 100 removes the stored override instead of storing 100, and the key is
        // lowercased, so "Steve" and "steve" share one entry.
        cfg.setPlayerVolumePercent(name, percent);
        cfg.save();
        ProxVoiceClient.chat(name + " is now at " + percent + "%" + (percent == 100 ? " (normal)" : "") + ".", class_124.field_1060);
        return 1;
    }

    /** Nearby players plus other group members (by name), for the volume autocomplete. */
    private static List<String> voicePlayerNames() {
        // nearbyPlayerNames builds a new list on each call, so appending here changes no shared
        // state; contains is case-sensitive, so "Steve" and "steve" from the two sources would
        // both appear.
        List<String> names = nearbyPlayerNames();
        for (String m : otherGroupMembers()) {
            if (!names.contains(m)) names.add(m);
        }
        return names;
    }

    private static int listMuted() {
        // Names print in stored order with the case they had when muted.
        List<String> muted = ProxVoiceClient.CONFIG.mutedPlayers;
        ProxVoiceClient.chat(muted.isEmpty() ? "You haven't muted anyone."
                : "Muted: " + String.join(", ", muted), class_124.field_1054);
        return 1;
    }

    /** Players that can still be muted (nearby players and group members who aren't already muted). */
    private static List<String> mutablePlayerNames() {
        // Built like voicePlayerNames, then muted names are dropped through the case-insensitive
        // isMuted, so "steve" is hidden when "Steve" is muted.
        List<String> names = nearbyPlayerNames();
        for (String m : otherGroupMembers()) {
            if (!names.contains(m)) names.add(m);
        }
        names.removeIf(n -> ProxVoiceClient.CONFIG.isMuted(n));
        return names;
    }

    /**
     * Prints one chat line per subcommand and returns 1; it also runs for a bare /voice.
     */
    private static int help() {
        ProxVoiceClient.chat("/voice create <name> [password] - make a group (you become the host)", class_124.field_1054);
        ProxVoiceClient.chat("/voice join <name> [password] - join a group", class_124.field_1054);
        ProxVoiceClient.chat("/voice invite <player> - invite someone (host only)", class_124.field_1054);
        ProxVoiceClient.chat("/voice remove <player> - remove someone (host only)", class_124.field_1054);
        ProxVoiceClient.chat("/voice accept - join your latest invite", class_124.field_1054);
        ProxVoiceClient.chat("/voice leave - leave your group", class_124.field_1054);
        ProxVoiceClient.chat("/voice mute <player> - stop hearing someone", class_124.field_1054);
        ProxVoiceClient.chat("/voice unmute <player> - hear them again", class_124.field_1054);
        ProxVoiceClient.chat("/voice muted - list who you've muted", class_124.field_1054);
        ProxVoiceClient.chat("/voice volume <player> <0-200> - make someone louder or quieter (100 = normal)", class_124.field_1054);
        ProxVoiceClient.chat("/voice reconnect - reconnect to voice if it gets stuck", class_124.field_1054);
        ProxVoiceClient.chat("/voice groups - list groups", class_124.field_1054);
        return 1;
    }

    private static List<String> nearbyPlayerNames() {
        List<String> names = new ArrayList<>();
        class_310 mc = class_310.method_1551();
        // Returns an empty list when field_1687 or field_1724 is null, so suggestions come back
        // empty instead of failing.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return names;
        }
        for (class_1657 p : mc.field_1687.method_18456()) {
            // Reference comparison skips only the entry that is the same object as field_1724.
            if (p != mc.field_1724) {
                names.add(p.method_5477().getString());
            }
        }
        return names;
    }

    /** Players currently in your group (by name), minus yourself — for the remove autocomplete. */
    private static List<String> otherGroupMembers() {
        // Copied into a new list so the remove below leaves the relay's list untouched;
        // remove(Object) drops only the first exact, case-sensitive match.
        List<String> names = new ArrayList<>(ProxVoiceClient.RELAY.groupMembers());
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            names.remove(mc.field_1724.method_5477().getString());
        }
        return names;
    }

    private static CompletableFuture<Suggestions> suggest(List<String> options, SuggestionsBuilder builder) {
        // Lowercasing with Locale.ROOT keeps matching independent of the system language. An empty
        // remainder matches every option, and typing "st" suggests "Steve" and "Stone" but not
        // "Mist".
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(typed)) {
                builder.suggest(option);
            }
        }
        // buildFuture wraps the collected suggestions in an already completed future, so no work
        // is deferred.
        return builder.buildFuture();
    }
}
