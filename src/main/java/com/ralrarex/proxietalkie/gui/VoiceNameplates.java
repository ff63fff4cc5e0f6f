/*
 * Draws voice-status icons above other players' nametags. render is called per player, reads the
 * relay's per-peer status, builds a text component of glyphs and hands it to drawLine, which
 * positions and renders it in world space. A second drawLine call places a group caption one line
 * higher. glyph and micGlyph choose between custom-font glyphs and plain fallback characters. That
 * choice depends on iconsFound, which probes the resource manager once and caches its answer in
 * two static fields shared by both methods.
 */
package com.ralrarex.proxietalkie.gui;

import com.ralrarex.proxietalkie.ProxVoiceClient;
import com.ralrarex.proxietalkie.net.RelayConnection;

import java.util.UUID;

import net.minecraft.class_1159;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5250;
import net.minecraft.class_742;
import net.minecraft.class_898;

/**
 * Icon row above each player's nametag: a muted glyph, a deafened glyph, or a mic that
 * animates while the player talks. Glyphs come from a custom font; plain symbols are used
 * when its assets are missing.
 *
 * Muted and deafened can show at once, so the row is an icon group rather than a single
 * priority icon. Players in your group get an "In group" caption above the row.
 */
public final class VoiceNameplates {

    /**
     * Namespace for the mod's font and texture resource ids.
     */
    private static final String ASSET_NS = "proxvoice";

    /** Custom font that maps each icon char to its glyph. */
    private static final class_2960 FONT_JSON = new class_2960(ASSET_NS, "font/voice_icons.json");
    /** Texture backing {@link #FONT_JSON}. */
    private static final class_2960 FONT_PNG  = new class_2960(ASSET_NS, "textures/font/voice_icons.png");
    /** Texture for the animated mic frames. */
    private static final class_2960 MIC_PNG   = new class_2960(ASSET_NS, "textures/font/voice_mic.png");

    /**
     * Font id set on the text style so the private-use characters resolve through the custom font.
     */
    private static final class_2960 ICON_FONT = new class_2960(ASSET_NS, "voice_icons");

    /** PUA codes in the font atlas, mapped to glyphs in voice_icons.json. */
    private static final String MIC       = "\uE000"; // mic idle
    /**
     * Frame 0 is the idle mic; frames 1..3 cycle while the player is talking.
     */
    private static final String[] MIC_FRAMES = { "\uE003", "\uE004", "\uE005", "\uE006" }; // U+E003..E006
    /**
     * Each talking frame lasts 150 ms, so the three-frame cycle repeats every 450 ms.
     */
    private static final long FRAME_MS = 150;
    private static final String MUTED     = "\uE001";
    private static final String DEAFENED  = "\uE002";

    /** Plain-char fallbacks for when voice_icons.png/.json is absent. */
    private static final String FALLBACK_MIC      = "\u266A";
    private static final String FALLBACK_MUTED    = "\u2716";
    private static final String FALLBACK_DEAFENED = "\u2298";

    /** null = not yet checked (deferred to first use). */
    private static Boolean iconsFound = null;
    /**
     * Only meaningful after iconsFound() has run, since that method is the one place that assigns
     * it.
     */
    private static boolean micFramesFound = false;

    /**
     * RGB values without an alpha byte, passed to the style's colour.
     */
    private static final int COLOR_IDLE    = 0xE0E0E0;
    private static final int COLOR_TALKING = 0x55FF55;
    /**
     * World-space height of one text line above the nametag; every lift is a multiple of it.
     */
    private static final float SPACING = 0.25875F;

    private VoiceNameplates() {}

    public static void render(class_742 player, class_4587 poseStack, class_4597 buffer, int light) {
        if (!ProxVoiceClient.CONFIG.showPlayerIcons) return;
        var mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        // Skips the local player and any player for which method_5765 is true.
        if (player == mc.field_1724 || player.method_5765()) return; // not for self

        var dispatcher = mc.method_1561();
        // The value is compared with 64*64, so it is a squared distance; beyond 64 units no icons
        // are drawn.
        if (dispatcher.method_23168(player) > 64.0 * 64.0) return; // too far away

        UUID uuid = player.method_5667();
        RelayConnection relay = ProxVoiceClient.RELAY;
        RelayConnection.PeerStatus status = relay.peerStatus(uuid);
        if (status == null) return; // no voice status known for that player

        class_5250 icons = class_2561.method_43473();
        if (status.muted()) icons.method_10852(glyph(MUTED, 0xFFFFFF));
        if (status.deafened()) {
            // With both flags set, the row reads muted glyph, space, deafened glyph.
            if (status.muted()) icons.method_10852(class_2561.method_43470(" "));
            icons.method_10852(glyph(DEAFENED, 0xFFFFFF));
        }
        // The mic appears only when neither flag is set, so it never shares the row with the other
        // two glyphs.
        if (!status.muted() && !status.deafened()) {
            // Only the mic icon animates/lights up while the player is talking.
            icons.method_10852(micGlyph(ProxVoiceClient.PLAYBACK.isSpeaking(uuid)));
        }

        boolean inSight = !player.method_21751();
        // One exact player name gets its row shifted 10 units up in text space; every other name
        // uses 0.
        int yOffset = "deadmau5".equals(player.method_5477().getString()) ? -10 : 0;
        // Within 10 units (100 squared), and when method_1189(2) on the player's method_7327() is
        // non-null, two lines sit above the head, so the lift becomes 2*0.25875 = 0.5175.
        boolean showingState = dispatcher.method_23168(player) < 100.0 && player.method_7327().method_1189(2) != null;
        int textsAbove = showingState ? 2 : 1;
        float liftBase = SPACING * textsAbove;

        drawLine(mc, dispatcher, player, poseStack, buffer, light, icons, liftBase, yOffset, inSight);

        // The caption sits one SPACING above the icon row.
        if (relay.isInMyGroup(uuid)) {
            drawLine(mc, dispatcher, player, poseStack, buffer, light,
                    class_2561.method_43470("In group").method_27692(class_124.field_1060), SPACING * (textsAbove + 1), yOffset, inSight);
        }
    }

    private static void drawLine(class_310 mc, class_898 dispatcher, class_742 player,
            class_4587 poseStack, class_4597 buffer, int light, class_2561 text,
            float lift, int yOffset, boolean inSight) {
        // The push/pop pair brackets the translate, rotate and scale, so the caller's pose is
        // unchanged after each line.
        poseStack.method_22903();
        // Raises the line to the player's method_17682 height plus 0.5 plus the lift.
        poseStack.method_22904(0.0, player.method_17682() + 0.5F + lift, 0.0);
        poseStack.method_22907(dispatcher.method_24197());
        // Negative x and y flip the text so it reads correctly, and 0.025 shrinks font pixels to
        // world units.
        poseStack.method_22905(-0.025F, -0.025F, 0.025F);
        class_1159 matrix = poseStack.method_23760().method_23761();

        // Scales the option value to 0..255 and shifts it into the alpha byte: a value of 0.25
        // gives 63, i.e. 0x3F000000.
        int bg = ((int) (mc.field_1690.method_19343(0.25F) * 255.0F)) << 24;
        class_327 font = mc.field_1772;
        // Shifting left by half the text width centres the line on the player.
        float offsetX = -font.method_27525(text) / 2.0F;
        // The first pass draws faint (alpha 0x20) text with the backdrop and passes inSight into
        // the flag slot just before bg.
        font.method_30882(text, offsetX, yOffset, 0x20FFFFFF, false, matrix, buffer,
                inSight, bg, light);
        // The full-opacity pass without a backdrop runs only when inSight; otherwise only the
        // faint pass shows.
        if (inSight) {
            font.method_30882(text, offsetX, yOffset, 0xFFFFFFFF, false, matrix, buffer, false, 0, light);
        }
        poseStack.method_22909();
    }

    private static class_5250 glyph(String ch, int color) {
        if (!iconsFound()) {
            // Any character other than MUTED or DEAFENED, MIC included, maps to the mic fallback.
            String fb = ch.equals(MUTED) ? FALLBACK_MUTED : ch.equals(DEAFENED) ? FALLBACK_DEAFENED : FALLBACK_MIC;
            return class_2561.method_43470(fb).method_27694(s -> s.method_36139(color));
        }
        // Sets both the font and the colour on the style, so the character renders from the custom
        // font.
        return class_2561.method_43470(ch).method_27694(s -> s.method_27704(ICON_FONT).method_36139(color));
    }

    private static class_5250 micGlyph(boolean talking) {
        // iconsFound() must run before micFramesFound is read, because it is what assigns that
        // field.
        if (!iconsFound()) return glyph(MIC, talking ? COLOR_TALKING : COLOR_IDLE);
        if (!micFramesFound) return glyph(MIC, talking ? COLOR_TALKING : COLOR_IDLE);
        String s;
        if (talking) {
            // cycle the 3 "talking" frames (E004,E005,E006) to simulate the mic mouth opening/closing
            s = MIC_FRAMES[1 + (int)((System.currentTimeMillis() / FRAME_MS) % 3)];
        } else {
            // The idle state uses frame 0 of MIC_FRAMES, not MIC.
            s = MIC_FRAMES[0];
        }
        int color = talking ? COLOR_TALKING : COLOR_IDLE;
        return class_2561.method_43470(s).method_27694(st -> st.method_27704(ICON_FONT).method_36139(color));
    }

    /** Checks once whether both font assets resolve in the live ResourceManager. */
    private static boolean iconsFound() {
        // The first call probes the resources; later calls return the cached result.
        if (iconsFound == null) {
            class_3300 rm = class_310.method_1551().method_1478();
            boolean jsonOk = rm.method_14486(FONT_JSON).isPresent();
            boolean pngOk  = rm.method_14486(FONT_PNG).isPresent();
            iconsFound = jsonOk && pngOk;
            // Checked separately, so the font glyphs can be used while the mic stays static.
            micFramesFound = rm.method_14486(MIC_PNG).isPresent();
            if (iconsFound) {
                ProxVoiceClient.LOG.info("Voice icons found{}.", micFramesFound ? ""
                        : " (but voice_mic.png is missing, so the mic won't animate)");
            } else {
                // The warning names only the files that are missing.
                ProxVoiceClient.LOG.warn("Voice icons missing from the mod jar ({}{}), using plain symbols instead.",
                        jsonOk ? "" : "assets/proxvoice/font/voice_icons.json ",
                        pngOk ? "" : "assets/proxvoice/textures/font/voice_icons.png");
            }
        }
        return iconsFound;
    }
}
