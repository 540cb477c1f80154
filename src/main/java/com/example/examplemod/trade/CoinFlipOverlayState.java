package com.example.examplemod.trade;

import java.util.UUID;

/**
 * Server-side record of a session's coin flip. The flow is NONE -> REQUESTED -> CHOOSING -> ACTIVE
 * -> RESULT, and SyncTradeSessionS2C copies it one to one into its CoinFlipOverlayData.
 */
public class CoinFlipOverlayState {

    public enum Status {
        NONE,
        REQUESTED,
        CHOOSING,
        ACTIVE,
        RESULT
    }

    public enum CoinSide {
        HEADS,
        TAILS
    }

    private Status status = Status.NONE;
    private UUID requestedBy;
    private UUID requestedTo;
    private CoinSide resultSide;
    private UUID resultWinner;

    public Status getStatus() {
        return status;
    }

    public UUID getRequestedBy() {
        return requestedBy;
    }

    public UUID getRequestedTo() {
        return requestedTo;
    }

    public CoinSide getResultSide() {
        return resultSide;
    }

    public UUID getResultWinner() {
        return resultWinner;
    }

    void request(UUID by, UUID to) {
        this.status = Status.REQUESTED;
        this.requestedBy = by;
        this.requestedTo = to;
    }

    void setStatus(Status status) {
        this.status = status;
    }

    // The side is rolled when the receiver chooses; the winner is known at the same moment.
    void roll(CoinSide resultSide, UUID resultWinner) {
        this.status = Status.ACTIVE;
        this.resultSide = resultSide;
        this.resultWinner = resultWinner;
    }

    void reset() {
        this.status = Status.NONE;
        this.requestedBy = null;
        this.requestedTo = null;
        this.resultSide = null;
        this.resultWinner = null;
    }
}
