/*
 * Holds one call. Its id, peer, direction, group flag and timestamp are fixed at creation. The
 * state, video flag and remote ICE candidate count change while the call runs, and they are
 * volatile so other threads read the latest values.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.recipient.RecipientKey;

// A call as the client sees it; the peer is the other user's recipient, or the group's.
public class Call {

    public enum Direction { INCOMING, OUTGOING }

    public enum State { PREPARING, RINGING, CONNECTED, ENDED }

    private final long id;
    private final RecipientKey peer;
    private final Direction direction;
    private final boolean group;
    private final long timestamp;
    /**
     * Every call starts in PREPARING; nothing here limits which state may follow which.
     */
    private volatile State state = State.PREPARING;
    private volatile boolean video;
    private volatile int remoteIceCandidates;

    public Call(long id, RecipientKey peer, Direction direction, boolean video, boolean group, long timestamp) {
        this.id = id;
        this.peer = peer;
        this.direction = direction;
        this.video = video;
        this.group = group;
        this.timestamp = timestamp;
    }

    public long getId() {
        return id;
    }

    public RecipientKey getPeer() {
        return peer;
    }

    public Direction getDirection() {
        return direction;
    }

    public boolean isGroup() {
        return group;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public int getRemoteIceCandidates() {
        return remoteIceCandidates;
    }

    public void addRemoteIceCandidate() {
        remoteIceCandidates++;
    }
}
