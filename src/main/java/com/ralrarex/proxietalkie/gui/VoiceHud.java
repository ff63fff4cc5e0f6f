/*
 * Draws a voice-chat indicator on the HUD each frame once register() hooks render into Fabric's
 * HUD render callback. render reads the shared config, relay, microphone and playback state from
 * ProxVoiceClient and works out a corner anchor. It then draws a mic glyph built from filled
 * rectangles, a level bar with an optional threshold tick, and a row of speaking players' heads.
 * Head drawing goes through skinFor, which resolves a skin texture, and drawFace, which blits the
 * face and hat regions of that texture.
 */
package com.ralrarex.proxietalkie.gui;

import com.ralrarex.proxietalkie.ProxVoiceClient;
import com.ralrarex.proxietalkie.VoiceConfig;
import com.ralrarex.proxietalkie.VoiceMode;
import com.ralrarex.proxietalkie.audio.MicrophoneCapture;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1068;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * Small always-on indicator for the local player: a mic icon, an input level bar and the
 * heads of whoever is currently talking. Anchored to a configurable screen corner; in the
 * top-right it moves down while status-effect icons are shown.
 */
public final class VoiceHud {

    /**
     * Gap in pixels between the screen edge and the icon, and between the icon, the level bar and
     * the head row.
     */
    private static final int MARGIN = 6;
    /** Pixel size of the player-head previews on the HUD. */
    private static final int HEAD = 12;
    /**
     * Horizontal gap between heads, so consecutive heads are HEAD + HEAD_GAP = 16 px apart.
     */
    private static final int HEAD_GAP = 4;
    /** Never draw more than this many heads; the rest are shown as up to five pips. */
    private static final int MAX_HEADS = 8;
    /**
     * Width of the mic glyph; its rectangles reach 12 px down, so the drawn height is larger.
     */
    private static final int ICON = 8;
    private static final int BAR_W = 40;

    /** Vertical offset to dodge the vanilla active-status-effect panel (in the top-right). */
    private static final int EFFECTS_OFFSET = 50;

    private VoiceHud() {}

    public static void register() {
        // Each call adds another listener, so render then runs on every HUD render.
        HudRenderCallback.EVENT.register(VoiceHud::render);
    }

    private static void render(class_4587 poseStack, float tickDelta) {
        VoiceConfig cfg = ProxVoiceClient.CONFIG;
        // A null position falls back to the top-right corner; OFF, or having no local player,
        // draws nothing.
        HudPosition pos = (cfg.hudPosition == null) ? HudPosition.TOP_RIGHT : cfg.hudPosition;
        class_310 mc = class_310.method_1551();
        if (pos == HudPosition.OFF || mc.field_1724 == null) return;

        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        boolean right = pos.isRight();
        boolean bottom = pos.isBottom();

        // On a 480-wide screen, right-anchoring gives iconX = 480 - 6 - 8 = 466.
        int iconX = right ? screenW - MARGIN - ICON : MARGIN;
        int iconY;
        if (bottom) {
            // Bottom anchoring reserves HEAD (12) rather than ICON, which matches the glyph's
            // 12-pixel drawn height.
            iconY = screenH - MARGIN - HEAD;
        } else {
            // Status-effect icons push the HUD down only in the top-right corner; the other
            // corners ignore them.
            boolean effectsShowing = right && !mc.field_1724.method_6026().isEmpty();
            iconY = MARGIN + (effectsShowing ? EFFECTS_OFFSET : 0);
        }
        // Head row sits just below the icon when top-anchored, just above when bottom-anchored.
        int headY = bottom ? (iconY - MARGIN - HEAD) : (iconY + ICON + 10);

        boolean connected = ProxVoiceClient.RELAY.isConnected();
        boolean transmitting = ProxVoiceClient.MIC.isTransmitting();

        int color;
        // The order sets precedence: disconnected gray beats muted/deafened gray, which beats
        // transmitting green.
        if (!connected)                              color = 0xFF777777;
        else if (cfg.muted || cfg.deafened)          color = 0xFFBBBBBB;
        else if (transmitting)                       color = 0xFF40E040; // live, transmitting
        else                                         color = 0xFFFFFFFF; // live, idle
        // Dark backdrop behind the mic glyph.
        int x = iconX, y = iconY;
        // The backdrop spans x-2..x+10 and y-2..y+14, enclosing the 12-pixel-tall glyph with a
        // border.
        class_332.method_25294(poseStack, x - 2, y - 2, x + ICON + 2, y + ICON + 6, 0x80000000);
        // mic capsule and cradle
        class_332.method_25294(poseStack, x + 2, y, x + 6, y + 7, color);
        class_332.method_25294(poseStack, x, y + 5, x + 1, y + 9, color);
        class_332.method_25294(poseStack, x + 7, y + 5, x + 8, y + 9, color);
        class_332.method_25294(poseStack, x, y + 8, x + 8, y + 9, color);
        // stand + foot
        class_332.method_25294(poseStack, x + 3, y + 9, x + 5, y + 11, color);
        class_332.method_25294(poseStack, x + 1, y + 11, x + 7, y + 12, color);
        // diagonal slash when muted/deafened
        if (cfg.muted || cfg.deafened) {
            // When both flags are set, the deafened colour wins.
            int slash = cfg.deafened ? 0xFFC040FF : 0xFFFF3030;
            for (int i = 0; i < 12; i++) {
                // Each of the 12 rows steps right by i*9/12 with integer division, giving x
                // offsets 0,0,1,2,3,3 … up to 8 at i=11, a slope from top-left to bottom-right.
                class_332.method_25294(poseStack, x - 1 + (i * 9) / 12, y + i, x + 1 + (i * 9) / 12, y + i + 1, slash);
            }
        }

        // input level bar beside the icon
        if (connected && !cfg.muted) {
            // Right-anchored, the bar sits left of the icon; left-anchored, it sits to the right,
            // with MARGIN between.
            int barX = right ? (iconX - MARGIN - BAR_W) : (iconX + ICON + MARGIN);
            float db = ProxVoiceClient.MIC.levelDb();
            // Maps -60..0 dB linearly onto 0..40 px: -30 dB gives 0.5*40 = 20 px, anything above 0
            // dB fills the bar and anything below -60 leaves it empty.
            int w = (int) (clamp01((db + 60f) / 60f) * BAR_W); // -60dB -> 0, 0dB -> full
            class_332.method_25294(poseStack, barX, y + 3, barX + BAR_W, y + 6, 0x80000000);
            int fill = transmitting ? 0xFF40E040 : 0xFFAAAAAA;
            // In both branches the fill starts at the bar end nearest the icon and grows away from
            // it.
            if (right) class_332.method_25294(poseStack, barX + BAR_W - w, y + 3, barX + BAR_W, y + 6, fill);
            else       class_332.method_25294(poseStack, barX, y + 3, barX + w, y + 6, fill);
            // threshold tick so you can see how close you are in voice-activation mode
            if (cfg.mode == VoiceMode.VOICE_ACTIVATION) {
                // Uses the same scale as the level: a threshold of -40 dB puts the tick (20/60)*40
                // = 13 px from the icon-side end.
                int t = (int) (clamp01((cfg.activationThresholdDb + 60f) / 60f) * BAR_W);
                int tx = right ? (barX + BAR_W - t) : (barX + t);
                class_332.method_25294(poseStack, tx, y + 1, tx + 1, y + 8, 0xFFFFFFFF);
            }
        }

        // small avatar heads of the players currently speaking
        List<UUID> talkers = ProxVoiceClient.PLAYBACK.speakingIds();
        int step = HEAD + HEAD_GAP;
        // Left-anchored heads start at x=4, not at MARGIN.
        int hx = right ? (screenW - MARGIN - HEAD) : 4;
        // Talkers beyond MAX_HEADS get no head.
        int shown = Math.min(talkers.size(), MAX_HEADS);
        for (int i = 0; i < shown; i++) {
            int borderX1 = hx - 1, borderY1 = headY - 1, borderX2 = hx + HEAD + 1, borderY2 = headY + HEAD + 1;
            // The ring is one pixel larger on every side, and the face drawn over it covers the
            // middle, leaving a 1-px green border.
            class_332.method_25294(poseStack, borderX1, borderY1, borderX2, borderY2, 0xFF40E040); // "talking" ring
            drawFace(poseStack, skinFor(mc, talkers.get(i)), hx, headY, HEAD);
            // After the loop, hx holds the slot where the next head would go, and the pips below
            // are placed in that slot.
            hx += right ? -step : step;
        }
        // overflow: up to five green pips for heads beyond MAX_HEADS
        for (int i = 0; i < Math.min(talkers.size() - MAX_HEADS, 5); i++) {
            // Pip count is min(talkers - 8, 5), so 8 or fewer talkers give none and 11 give 3.
            // Each 2x2 pip sits 4 px further from the anchor.
            int px = right ? (hx + HEAD - 3 - i * 4) : (hx + 1 + i * 4);
            class_332.method_25294(poseStack, px, headY + 5, px + 2, headY + 7, 0xFF40E040);
        }
    }

    /**
     * NaN passes through Math.max/min, and casting NaN*BAR_W to int yields 0, so an undefined
     * level draws an empty bar.
     */
    private static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }

    /** Draws the face layer of a 64x64 skin texture at the given position/size. */
    private static void drawFace(class_4587 poseStack, class_2960 skin, int x, int y, int size) {
        // Binds the skin to texture slot 0 and resets the shader colour to opaque white so no
        // earlier tint carries into the face.
        RenderSystem.setShaderTexture(0, skin);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // face has base layer at u=8,v=8 and an overlay (hat) at u=40,v=8, both 8x8
        class_332.method_25293(poseStack, x, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64); // base face
        // Blending is on only for the hat, so its transparent pixels let the base face show
        // through; it is switched off again straight after.
        RenderSystem.enableBlend();
        class_332.method_25293(poseStack, x, y, size, size, 40.0F, 8.0F, 8, 8, 64, 64); // hat overlay
        RenderSystem.disableBlend();
    }

    /** Skin for the given player; loopback maps to the local user. */
    private static class_2960 skinFor(class_310 mc, UUID id) {
        // A loopback talker is shown with the local player's skin.
        if (id.equals(MicrophoneCapture.LOOPBACK_ID) && mc.field_1724 != null) id = mc.field_1724.method_5667();
        class_634 conn = mc.method_1562();
        if (conn != null) {
            // Looks the UUID up on the current connection; a hit returns that entry's skin.
            class_640 info = conn.method_2871(id);
            if (info != null) return info.method_2968();
        }
        // With no connection or no matching entry, falls back to class_1068's result for the UUID
        // alone.
        return class_1068.method_4648(id);
    }

}
