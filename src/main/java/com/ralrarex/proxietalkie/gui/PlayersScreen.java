/*
 * Lists the other players, nearby peers plus group members, each with a per-player volume slider
 * and mute box, paged to fit the screen height. method_25426 rebuilds everything from
 * collectPlayers() and records which ids are shown. method_25393 recolors names each tick by
 * speaking state, and every 40 ticks it rebuilds when that id set has changed. Volume changes go
 * straight into VoiceConfig; mute changes also save and send the mute list; closing saves and
 * returns to parent.
 */
package com.ralrarex.proxietalkie.gui;

import com.ralrarex.proxietalkie.ProxVoiceClient;
import com.ralrarex.proxietalkie.VoiceConfig;
import com.ralrarex.proxietalkie.net.RelayConnection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;

public class PlayersScreen extends CompatScreen {
    private static final int NAME_W = 100;
    private static final int SLIDER_W = 140;
    private static final int MUTE_W = 60;
    private static final int ROW_W = NAME_W + 4 + SLIDER_W + 6 + MUTE_W; // 310
    private static final int ROW = 24;

    private record Entry(UUID id, String name, boolean inGroup) {
    }

    private record Row(UUID id, Label label, String name, boolean inGroup) {
    }

    private final class_437 parent;
    /**
     * Survives rebuilds and is clamped into range in method_25426.
     */
    private int page = 0;
    private Set<UUID> shownIds = Set.of();
    private final List<Row> rows = new ArrayList<>();
    private int tickCounter = 0;

    public PlayersScreen(class_437 parent) {
        super(class_2561.method_43470("Player Voices"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        VoiceConfig cfg = ProxVoiceClient.CONFIG;
        rows.clear();

        // title
        int titleW = field_22793.method_27525(field_22785);
        label(field_22789 / 2 - titleW / 2, 12, titleW, field_22785);
        class_2561 hint = class_2561.method_43470("Only changes what YOU hear. Works nearby and in groups.")
                .method_27692(class_124.field_1080);
        int hintW = field_22793.method_27525(hint);
        label(field_22789 / 2 - hintW / 2, 24, hintW, hint);

        // who's around — nearby players plus your group members
        List<Entry> players = collectPlayers();
        Set<UUID> ids = new HashSet<>();
        for (Entry e : players) {
            ids.add(e.id());
        }
        shownIds = ids;

        int left = field_22789 / 2 - ROW_W / 2;
        int top = 42;
        // At height 240: (240 − 42 − 34) / 24 = 6 rows per page, so 13 players give (13 + 5) / 6 =
        // 3 pages; never fewer than 3 rows.
        int perPage = Math.max(3, (field_22790 - top - 34) / ROW);
        int pages = Math.max(1, (players.size() + perPage - 1) / perPage);
        // Pulls the page back when the player list has shrunk below it.
        page = Math.max(0, Math.min(page, pages - 1));

        if (players.isEmpty()) {
            class_2561 none = class_2561.method_43470("No other players with ProxyTalkie right now.")
                    .method_27692(class_124.field_1080);
            int w = field_22793.method_27525(none);
            label(field_22789 / 2 - w / 2, top + 10, w, none);
        }

        int y = top;
        for (int i = page * perPage; i < Math.min(players.size(), (page + 1) * perPage); i++) {
            Entry e = players.get(i);
            // Names start in the not-talking color; method_25393 recolors them afterward.
            Label nameLabel = label(left, y + 6, NAME_W, nameText(e.name(), e.inGroup(), false));
            tooltip(nameLabel, class_2561.method_43470(e.inGroup() ? e.name() + " (in your group)" : e.name()));
            rows.add(new Row(e.id(), nameLabel, e.name(), e.inGroup()));

            method_37063(new PlayerVolumeSlider(left + NAME_W + 4, y, SLIDER_W, e.name(), cfg));

            class_4286 muteBox = checkbox(left + NAME_W + 4 + SLIDER_W + 6, y,
                    class_2561.method_43470("Mute"), cfg.isMuted(e.name()), checked -> {
                        // Saves and sends the mute list only when setMuted returns true.
                        if (cfg.setMuted(e.name(), checked)) {
                            cfg.save();
                            ProxVoiceClient.RELAY.sendMuteList();
                        }
                    });
            tooltip(muteBox, class_2561.method_43470("Checked: you won't hear " + e.name() + " at all."));

            y += ROW;
        }

        // paging + done
        int bottom = field_22790 - 26;
        int btnW = 60;
        if (pages > 1) {
            class_4185 prev = method_37063(btn(class_2561.method_43470("< Prev"), b -> {
                // The page is changed first, so the rebuild lays out the new page.
                page--;
                method_41843();
            }, left, bottom, btnW, 20));
            // field_22763 is false on the first page here and on the last page for Next.
            prev.field_22763 = page > 0;
            class_2561 pageText = class_2561.method_43470("Page " + (page + 1) + " / " + pages);
            int pw = field_22793.method_27525(pageText);
            label(left + btnW + 8, bottom + 6, pw, pageText);
            class_4185 next = method_37063(btn(class_2561.method_43470("Next >"), b -> {
                page++;
                method_41843();
            }, left + btnW + 16 + pw, bottom, btnW, 20));
            next.field_22763 = page < pages - 1;
        }
        // Aligned to the right edge of the row area.
        method_37063(btn(class_2561.method_43470("Done"), b -> method_25419(), left + ROW_W - 80, bottom, 80, 20));
    }

    /** nearby players + group members, deduped, group members first */
    private static List<Entry> collectPlayers() {
        RelayConnection relay = ProxVoiceClient.RELAY;
        class_310 mc = class_310.method_1551();
        UUID me = mc.field_1724 == null ? null : mc.field_1724.method_5667();
        Set<UUID> group = relay.groupMemberIds();
        Set<UUID> all = new HashSet<>(relay.peerIds());
        all.addAll(group);
        // The local player's own id is left out of the list.
        if (me != null) {
            all.remove(me);
        }
        List<Entry> list = new ArrayList<>();
        for (UUID id : all) {
            String name = relay.playerName(id);
            // Players without a known name are skipped, so they are also missing from shownIds.
            if (name == null) {
                continue; // no known name — skip
            }
            list.add(new Entry(id, name, group.contains(id)));
        }
        // Group members first, then case-insensitive by name.
        list.sort((a, b) -> {
            if (a.inGroup() != b.inGroup()) {
                return a.inGroup() ? -1 : 1;
            }
            return a.name().toLowerCase(Locale.ROOT).compareTo(b.name().toLowerCase(Locale.ROOT));
        });
        return list;
    }

    /** green = talking right now, aqua = group member, white = otherwise */
    private static class_2561 nameText(String name, boolean inGroup, boolean talking) {
        class_124 color = talking ? class_124.field_1060 : inGroup ? class_124.field_1075 : class_124.field_1068;
        // Names over 16 characters keep their first 15 plus an ellipsis, so a 20-character name
        // shows as 16.
        String shown = name.length() > 16 ? name.substring(0, 15) + "…" : name;
        return class_2561.method_43470(shown).method_27692(color);
    }

    @Override
    public void method_25393() {
        super.method_25393();
        for (Row r : rows) {
            // Runs every tick, so a name turns green as soon as isSpeaking reports true.
            r.label().setMessage(nameText(r.name(), r.inGroup(), ProxVoiceClient.PLAYBACK.isSpeaking(r.id())));
        }
        // new arrivals / departures trigger a page rebuild, checked every 40 ticks
        if (++tickCounter >= 40) {
            tickCounter = 0;
            // The membership check runs only while method_25397 returns false.
            if (!method_25397()) {
                Set<UUID> now = new HashSet<>();
                for (Entry e : collectPlayers()) {
                    now.add(e.id());
                }
                // Only the id sets are compared; a renamed player alone does not trigger a
                // rebuild.
                if (!now.equals(shownIds)) {
                    method_41843();
                }
            }
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        ProxVoiceClient.CONFIG.save();
        field_22787.method_1507(parent);
    }

    /** 0%..200%, 5% steps; applied to the player's volume as the slider moves */
    private static final class PlayerVolumeSlider extends class_357 {
        private static final double MAX = VoiceConfig.MAX_PLAYER_VOLUME;
        private final String name;
        private final VoiceConfig cfg;

        PlayerVolumeSlider(int x, int y, int width, String name, VoiceConfig cfg) {
            // The slider position is percent / 200, so 100% starts at 0.5.
            super(x, y, width, 20, class_2561.method_43473(), cfg.playerVolumePercent(name) / MAX);
            this.name = name;
            this.cfg = cfg;
            method_25346();
        }

        private int snapped() {
            // Example: position 0.513 gives 102.6 / 5 = 20.52, which rounds to 21 and yields 105%.
            return (int) (Math.round(field_22753 * MAX / 5.0) * 5L);
        }

        @Override
        protected void method_25346() {
            int p = snapped();
            method_25355(class_2561.method_43470("Volume: " + p + "%")
                    .method_27692(p == 100 ? class_124.field_1068 : class_124.field_1054));
        }

        @Override
        protected void method_25344() {
            // Stores the snapped value, so the config only ever receives multiples of 5 between 0
            // and 200.
            cfg.setPlayerVolumePercent(name, snapped());
        }
    }
}
