package com.example.examplemod.trade.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Spinning coin for the trade screen's coin flip overlay.
 * start(face) spins the coin for the spin duration, slowing down, so that it lands on the given face,
 * then holds that face for the hold duration. Phases: IDLE -> SPINNING -> HOLDING -> DONE.
 */
public class CoinFlipAnimWidget {
    private static final ResourceLocation HEADS_TEXTURE = new ResourceLocation("swells_marketplace", "textures/gui/heads_coin.png");
    private static final ResourceLocation TAILS_TEXTURE = new ResourceLocation("swells_marketplace", "textures/gui/tails_coin.png");

    /** Half turns per second at the start of the spin. */
    private static final int HALF_TURNS_PER_SECOND = 6;

    public enum Face {
        HEADS,
        TAILS
    }

    public enum Phase {
        IDLE,
        SPINNING,
        HOLDING,
        DONE
    }

    private int centerX;
    private int centerY;
    private int coinSize = 64;
    private long spinDurationMs = 3000;
    private long holdDurationMs = 2000;

    private Phase phase = Phase.IDLE;
    private Face finalFace = Face.HEADS;
    private long startTime;
    /** Half turns of the whole spin: even lands on HEADS (the starting face), odd on TAILS. */
    private int halfTurns;

    public void setPosition(int centerX, int centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public void setCoinSize(int coinSize) {
        this.coinSize = coinSize;
    }

    public void setSpinDuration(long spinDurationMs) {
        this.spinDurationMs = spinDurationMs;
    }

    public void setHoldDuration(long holdDurationMs) {
        this.holdDurationMs = holdDurationMs;
    }

    /**
     * Starts a spin that lands on the given face.
     */
    public void start(Face face) {
        this.finalFace = face;
        int turns = Math.max(2, (int) (spinDurationMs * HALF_TURNS_PER_SECOND / 2000L));
        this.halfTurns = turns * 2 + (face == Face.TAILS ? 1 : 0);
        this.startTime = System.currentTimeMillis();
        this.phase = Phase.SPINNING;
    }

    /**
     * Stops a running animation. With hold the coin shows its final face for the hold duration,
     * otherwise the animation ends at once.
     */
    public void stop(boolean hold) {
        if (!isRunning()) {
            return;
        }
        if (hold) {
            this.startTime = System.currentTimeMillis() - spinDurationMs;
            this.phase = Phase.HOLDING;
        } else {
            this.phase = Phase.DONE;
        }
    }

    public void reset() {
        this.phase = Phase.IDLE;
        this.startTime = 0;
    }

    /**
     * True while spinning and while holding the final face.
     */
    public boolean isRunning() {
        updatePhase();
        return phase == Phase.SPINNING || phase == Phase.HOLDING;
    }

    public Phase getPhase() {
        updatePhase();
        return phase;
    }

    private void updatePhase() {
        if (phase != Phase.SPINNING && phase != Phase.HOLDING) {
            return;
        }
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed >= spinDurationMs + holdDurationMs) {
            phase = Phase.DONE;
        } else if (elapsed >= spinDurationMs) {
            phase = Phase.HOLDING;
        }
    }

    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        updatePhase();
        if (phase == Phase.IDLE) {
            return;
        }
        double angle;
        if (phase == Phase.SPINNING) {
            double t = (double) (System.currentTimeMillis() - startTime) / Math.max(1L, spinDurationMs);
            t = Math.min(1.0, Math.max(0.0, t));
            // Ease out: fast at first, slowing down to land
            double eased = 1.0 - Math.pow(1.0 - t, 3);
            angle = eased * halfTurns * Math.PI;
        } else {
            angle = halfTurns * Math.PI;
        }
        double cos = Math.cos(angle);
        // The coin turns about its vertical axis: its width follows |cos| and the face follows the sign
        ResourceLocation texture = cos >= 0 ? HEADS_TEXTURE : TAILS_TEXTURE;
        if (phase != Phase.SPINNING) {
            texture = finalFace == Face.HEADS ? HEADS_TEXTURE : TAILS_TEXTURE;
        }
        float widthScale = (float) Math.max(0.05, Math.abs(cos));

        PoseStack pose = gfx.m_280168_();
        pose.m_85836_();
        pose.m_252880_(centerX, centerY, 0);
        pose.m_85841_(widthScale, 1.0f, 1.0f);
        gfx.m_280163_(texture, -coinSize / 2, -coinSize / 2, 0, 0, coinSize, coinSize, coinSize, coinSize);
        pose.m_85849_();
    }
}
