package io.pelvilin.equation;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.call.CallData;
import io.pelvilin.clientdata.call.CallDbRecord;
import io.pelvilin.clientdata.call.CallKey;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.groups.GroupService;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.CallMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;

import static io.pelvilin.equation.model.Call.Direction.INCOMING;
import static io.pelvilin.equation.model.Call.Direction.OUTGOING;
import static io.pelvilin.equation.model.Call.State.CONNECTED;
import static io.pelvilin.equation.model.Call.State.ENDED;
import static io.pelvilin.equation.model.Call.State.PREPARING;
import static io.pelvilin.equation.model.Call.State.RINGING;

// Call signalling, state and log. No media engine: session descriptions and ICE candidates are opaque random bytes.
// Opaque messages: kind byte (1 = group ring, 2 = answer acknowledged), call id, then the group identifier for a ring.
public class WaveCallManager {

    private static final Logger LOG = Logger.getLogger(WaveCallManager.class.getName());

    private final EquationManager eq;
    private final CallData data;
    private final UserService users;
    private final GroupService groups;
    private final SignalBridge bridge;
    private final SecureRandom random = new SecureRandom();
    /**
     * At most one call is active. Every method that touches it holds this object's lock.
     */
    private Call active;
    /**
     * The other user of a direct call. It is null for group calls, where sendIce sends nothing.
     */
    private UserRecord peer;

    public WaveCallManager(EquationManager eq, CallData data, UserService users, GroupService groups, SignalBridge bridge) {
        this.eq = eq;
        this.data = data;
        this.users = users;
        this.groups = groups;
        this.bridge = bridge;
    }

    public synchronized Call prepareOutgoingCall(RecipientKey key, boolean video) {
        return prepare(key, video, false);
    }

    public synchronized Call prepareOutgoingGroupCall(RecipientKey key, boolean video) {
        return prepare(key, video, true);
    }

    /**
     * One call at a time. Until it is started, the call exists only in memory and nothing is sent
     * or logged.
     */
    private Call prepare(RecipientKey key, boolean video, boolean group) {
        if (active != null) {
            throw new IllegalStateException("Busy");
        }
        peer = group ? null : users.getUserByRecipientKey(key);
        // Masking clears the sign bit so ids are never negative, e.g. 0x8000000000000001 becomes
        // 1.
        return active = new Call(random.nextLong() & Long.MAX_VALUE, key, OUTGOING, video, group, System.currentTimeMillis());
    }

    public synchronized void startOutgoingCall() {
        Call c = require(OUTGOING, PREPARING);
        // Logged as RINGING before the offer goes out. Offer, answer and ICE payloads are 32
        // random bytes.
        store(c);
        send(CallMessage.newBuilder().setOffer(CallMessage.Offer.newBuilder().setId(c.getId()).setOpaque(random(32))
                .setType(c.isVideo() ? CallMessage.Offer.Type.OFFER_VIDEO_CALL : CallMessage.Offer.Type.OFFER_AUDIO_CALL)));
        sendIce(c);
        c.setState(RINGING);
    }

    public synchronized void startOutgoingGroupCall() {
        Call c = require(OUTGOING, PREPARING);
        GroupRecord group = groups.getGroupByRecipientKey(c.getPeer());
        // The ring payload is kind 1, then the call id, then the serialized group identifier.
        CallMessage ring = opaque(1, c.getId(), group.getGroupIdentifier().serialize()).build();
        store(c);
        try {
            bridge.sendGroupCallMessage(group, ring);
        } catch (Exception ex) {
            LOG.info("Group send failed, ringing each member");
            for (UserKey member : eq.getGroupUsers(group)) {
                bridge.sendCallMessage(users.getUserByUserKey(member), ring);
            }
        }
        // A group call counts as connected at once, without waiting for any member to reply.
        c.setState(CONNECTED);
    }

    public synchronized Call handleCallOfferMessage(Content content, CallMessage.Offer offer, UserRecord sender, int senderDeviceId, long timestamp) {
        Call c = new Call(offer.getId(), sender.recipient().key(), INCOMING,
                offer.getType() == CallMessage.Offer.Type.OFFER_VIDEO_CALL, false, timestamp);
        // An offer whose sender timestamp is more than 60 s behind the local clock is logged as
        // missed, with no busy reply.
        return ring(c, sender, System.currentTimeMillis() - timestamp > 60000);
    }

    private Call ring(Call c, UserRecord sender, boolean old) {
        // A call id already in the log is a duplicate and is dropped.
        if (find(c.getId()) != null) {
            return null;
        }
        // Stored first so a refused call still gets a log entry and an info message. finish leaves
        // the current active call alone, since c is not it.
        store(c);
        if (old || active != null) {
            if (!old) {
                bridge.sendCallMessage(sender, hangup(c, CallMessage.Hangup.Type.HANGUP_BUSY));
            }
            finish(c, c.getTimestamp());
            return null;
        }
        c.setState(RINGING);
        peer = sender;
        return active = c;
    }

    public synchronized void acceptCall() {
        Call c = require(INCOMING, RINGING);
        // Group calls send no direct answer. Only the state and the log change.
        if (!c.isGroup()) {
            send(CallMessage.newBuilder().setAnswer(CallMessage.Answer.newBuilder().setId(c.getId()).setOpaque(random(32))));
            sendIce(c);
        }
        connected(c);
    }

    public synchronized void receivedAnswer(long callId, Content content, CallMessage.Answer answer, SignalServiceAddress sender, int senderDeviceId) {
        // Only an answer to the active outgoing call counts. It is acknowledged with a 9-byte
        // opaque message of kind 2.
        if (isActive(callId) && active.getDirection() == OUTGOING) {
            connected(active);
            sendIce(active);
            send(opaque(2, callId, new byte[0]));
            notifyClient(active);
        }
    }

    public synchronized void handleReceivedIceCandidates(int senderDeviceId, List<CallMessage.IceUpdate> updates) {
        for (CallMessage.IceUpdate u : updates) {
            if (isActive(u.getId())) {
                active.addRemoteIceCandidate();
            }
        }
    }

    public synchronized void receivedOpaqueMessage(ServiceId.Aci sender, int senderDeviceId, byte[] data) {
        // Anything shorter than the kind byte plus an 8-byte id is ignored.
        if (data.length < 9) {
            return;
        }
        long id = ByteBuffer.wrap(data, 1, 8).getLong();
        // Kind 2 only updates the matching active call. Kind 1 rings unless the group is unknown,
        // and uses local time so it is never treated as old.
        if (data[0] == 2 && isActive(id)) {
            notifyClient(active);
        } else if (data[0] == 1) {
            GroupRecord group = eq.getGroupByGroupIdentifier(Arrays.copyOfRange(data, 9, data.length));
            if (group != null) {
                Call c = ring(new Call(id, group.recipient().key(), INCOMING, false, true, System.currentTimeMillis()),
                        users.getUserByServiceId(sender), false);
                if (c != null) {
                    notifyClient(c);
                }
            }
        }
    }

    public synchronized boolean handleHangupSignalMessage(CallMessage.Hangup hangup, long timestamp, int localDeviceId) {
        if (!isActive(hangup.getId())) {
            return false;
        }
        // The info message carries the hangup's timestamp.
        finish(active, timestamp);
        return true;
    }

    public synchronized void ignoreCall() {
        hangupCall(require(INCOMING, RINGING));
    }

    public synchronized void hangupCall(Call call) {
        // A null call means the active one, and any other call is ignored. No hangup is sent for
        // group calls, or for a call still PREPARING, since no offer went out.
        if (active != null && (call == null || isActive(call.getId()))) {
            if (!active.isGroup() && active.getState() != PREPARING) {
                bridge.sendCallMessage(peer, hangup(active, CallMessage.Hangup.Type.HANGUP_NORMAL));
            }
            finish(active, System.currentTimeMillis());
        }
    }

    public synchronized void enableVideoCall(boolean enable) {
        if (active != null) {
            active.setVideo(enable);
            notifyClient(active);
        }
    }

    /**
     * Reads the log directly and does not take this object's lock.
     */
    public List<CallRecord> getAllCalls() {
        return data.findAll().stream().map(CallRecord::fromDb).toList();
    }

    public synchronized void processCallEvent(SyncMessage.CallEvent event) {
        RecipientRecord conversation = conversationOf(event.getConversationId().toByteArray());
        CallKey key = find(event.getId());
        // DELETE removes the entry if there is one and never ends an active call.
        if (event.getEvent() == SyncMessage.CallEvent.Event.DELETE) {
            if (key != null) {
                data.delete(key);
            }
            return;
        }
        // Any event other than ACCEPTED logs MISSED. An unknown call is inserted only when its
        // conversation resolves.
        String status = (event.getEvent() == SyncMessage.CallEvent.Event.ACCEPTED ? CallRecord.Status.ACCEPTED : CallRecord.Status.MISSED).name();
        if (key != null) {
            data.updateStatus(key, status);
        } else if (conversation != null) {
            data.insertCall(event.getId(), conversation.key(), event.getDirection() != SyncMessage.CallEvent.Direction.OUTGOING,
                    event.getType() == SyncMessage.CallEvent.Type.VIDEO_CALL, status, event.getTimestamp());
        }
        // A ringing call handled on another device stops here without a hangup message. A
        // connected call keeps running.
        if (isActive(event.getId()) && active.getState() == RINGING) {
            active.setState(ENDED);
            active = null;
            notifyClient(null);
        }
    }

    // A call link appears in the log as a LINK entry with its root key's first 8 bytes as call id.
    public synchronized void processCallLinkUpdate(SyncMessage.CallLinkUpdate update) {
        // The root key needs at least 8 bytes, and its sign bit is masked like local ids. The
        // entry is logged once per id, under our own recipient, as outgoing video.
        long id = ByteBuffer.wrap(update.getRootKey().toByteArray()).getLong() & Long.MAX_VALUE;
        if (find(id) == null) {
            data.insertCall(id, eq.getAccount().getUser().recipient().key(), false, true, CallRecord.Status.LINK.name(), System.currentTimeMillis());
        }
    }

    public synchronized void processCallLogEvent(SyncMessage.CallLogEvent event) {
        var type = event.getType();
        boolean all = type == SyncMessage.CallLogEvent.Type.CLEAR;
        // Deletes entries at or before the event timestamp: in every conversation for CLEAR,
        // otherwise only in the named one. An unresolvable conversation deletes nothing, and other
        // event types do nothing.
        if (all || type == SyncMessage.CallLogEvent.Type.CLEAR_IN_CONVERSATION) {
            RecipientRecord conversation = all ? null : conversationOf(event.getConversationId().toByteArray());
            for (CallDbRecord c : data.findAll()) {
                if (c.timestamp() <= event.getTimestamp() && (all || conversation != null && conversation.key().equals(c.conversationRecipient().key()))) {
                    data.delete(c.key());
                }
            }
        }
    }

    private boolean isActive(long id) {
        return active != null && active.getId() == id;
    }

    private Call require(Call.Direction direction, Call.State state) {
        // Direction and state must both match exactly, otherwise IllegalStateException is thrown.
        if (active == null || active.getDirection() != direction || active.getState() != state) {
            throw new IllegalStateException("No " + direction + " call in state " + state);
        }
        return active;
    }

    private void connected(Call c) {
        c.setState(CONNECTED);
        data.updateStatus(find(c.getId()), CallRecord.Status.ACCEPTED.name());
    }

    // The log says ACCEPTED if the call was connected, else MISSED; an info message goes in the conversation.
    private void finish(Call c, long timestamp) {
        boolean connected = c.getState() == CONNECTED;
        c.setState(ENDED);
        // Finishing a refused incoming call must not clear the call in progress.
        if (c == active) {
            active = null;
        }
        CallKey key = find(c.getId());
        data.updateStatus(key, (connected ? CallRecord.Status.ACCEPTED : CallRecord.Status.MISSED).name());
        eq.clientNotifyCallMessage(key, !connected ? InfoMessage.Type.INFO_CALL_MISSED
                : c.getDirection() == INCOMING ? InfoMessage.Type.INFO_CALL_INCOMING : InfoMessage.Type.INFO_CALL_OUTGOING, timestamp);
    }

    // A 16-byte (or 17-byte) ACI names a direct conversation, anything else a group identifier.
    private RecipientRecord conversationOf(byte[] id) {
        try {
            // Any id under 18 bytes must parse as a service id. A parse failure returns null
            // without trying groups.
            if (id.length < 18) {
                return users.getUserByServiceId(ServiceId.parseFromBinary(id)).recipient();
            }
        } catch (ServiceId.InvalidServiceIdException ex) {
            return null;
        }
        GroupRecord group = eq.getGroupByGroupIdentifier(id);
        return group == null ? null : group.recipient();
    }

    private void store(Call c) {
        // One log row per call id. Later changes go through updateStatus.
        if (find(c.getId()) == null) {
            data.insertCall(c.getId(), c.getPeer(), c.getDirection() == INCOMING, c.isVideo(), CallRecord.Status.RINGING.name(), c.getTimestamp());
        }
    }

    private CallKey find(long id) {
        try {
            return data.findByCallId(id);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Only direct calls exchange ICE.
     */
    private void sendIce(Call c) {
        if (peer != null) {
            send(CallMessage.newBuilder().addIceUpdate(CallMessage.IceUpdate.newBuilder().setId(c.getId()).setOpaque(random(32))));
        }
    }

    private void send(CallMessage.Builder message) {
        bridge.sendCallMessage(peer, message.build());
    }

    private CallMessage hangup(Call c, CallMessage.Hangup.Type type) {
        return CallMessage.newBuilder().setHangup(CallMessage.Hangup.newBuilder().setId(c.getId()).setType(type)
                .setDeviceId(eq.getLocalDeviceId())).build();
    }

    private CallMessage.Builder opaque(int kind, long id, byte[] rest) {
        // Layout is the kind byte, the 8-byte big-endian id, then rest. Kind 2 with no rest is 9
        // bytes.
        return CallMessage.newBuilder().setOpaque(CallMessage.Opaque.newBuilder().setData(
                ByteString.copyFrom(ByteBuffer.allocate(9 + rest.length).put((byte) kind).putLong(id).put(rest).array())));
    }

    private ByteString random(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return ByteString.copyFrom(b);
    }

    private void notifyClient(Call c) {
        if (eq.getWaveClient() != null) {
            eq.getWaveClient().gotCallUpdate(c);
        }
    }
}
