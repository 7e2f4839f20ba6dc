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

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos.CallMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;

/**
 * Call signalling, call state and the call log. There is no media engine: the session descriptions and ICE
 * candidates are opaque bytes made up per call, and a call is CONNECTED once offer and answer were exchanged.
 * One call is active at a time. Group calls are announced to the members with an opaque RING message
 * (kind byte, call id, group identifier).
 */
public class WaveCallManager {

    private static final Logger LOG = Logger.getLogger(WaveCallManager.class.getName());
    private static final long MAX_OFFER_AGE = 60_000;
    private static final byte OPAQUE_RING = 1;
    private static final byte OPAQUE_ACK = 2;

    private final EquationManager equation;
    private final CallData callData;
    private final UserService userService;
    private final GroupService groupService;
    private final SignalBridge signalBridge;
    private final SecureRandom random = new SecureRandom();

    private Call activeCall;
    private UserRecord activePeer;
    private int peerDeviceId;

    public WaveCallManager(EquationManager equation, CallData callData, UserService userService, GroupService groupService,
            SignalBridge signalBridge) {
        this.equation = equation;
        this.callData = callData;
        this.userService = userService;
        this.groupService = groupService;
        this.signalBridge = signalBridge;
    }

    public synchronized Call prepareOutgoingCall(RecipientKey recipientKey, boolean enableVideo) {
        return prepare(recipientKey, enableVideo, false);
    }

    public synchronized Call prepareOutgoingGroupCall(RecipientKey recipientKey, boolean enableVideo) {
        return prepare(recipientKey, enableVideo, true);
    }

    private Call prepare(RecipientKey recipientKey, boolean video, boolean group) {
        if (activeCall != null) {
            throw new IllegalStateException("There is already a call: " + activeCall);
        }
        activeCall = new Call(random.nextLong() & Long.MAX_VALUE, recipientKey, Call.Direction.OUTGOING, video, group,
                System.currentTimeMillis());
        activePeer = group ? null : userService.getUserByRecipientKey(recipientKey);
        peerDeviceId = 0;
        LOG.info("Prepared " + activeCall);
        return activeCall;
    }

    public synchronized void startOutgoingCall() {
        Call call = requireActive(Call.Direction.OUTGOING, Call.State.PREPARING);
        storeCall(call);
        signalBridge.sendCallMessage(activePeer, CallMessage.newBuilder()
                .setOffer(CallMessage.Offer.newBuilder().setId(call.getId()).setOpaque(sessionDescription())
                        .setType(call.isVideo() ? CallMessage.Offer.Type.OFFER_VIDEO_CALL : CallMessage.Offer.Type.OFFER_AUDIO_CALL))
                .build());
        sendIceCandidate(call);
        call.setState(Call.State.RINGING);
    }

    public synchronized void startOutgoingGroupCall() {
        Call call = requireActive(Call.Direction.OUTGOING, Call.State.PREPARING);
        GroupRecord group = groupService.getGroupByRecipientKey(call.getPeer());
        byte[] groupId = group.getGroupIdentifier().serialize();
        CallMessage ring = CallMessage.newBuilder().setOpaque(CallMessage.Opaque.newBuilder()
                .setData(ByteString.copyFrom(opaque(OPAQUE_RING, call.getId(), groupId)))).build();
        storeCall(call);
        try {
            signalBridge.sendGroupCallMessage(group, ring);
        } catch (IOException ex) {
            LOG.info("Group send of the call failed (" + ex.getMessage() + "), ringing the members one by one");
            for (UserKey member : equation.getGroupUsers(group)) {
                signalBridge.sendCallMessage(userService.getUserByUserKey(member), ring);
            }
        }
        call.setState(Call.State.CONNECTED);
    }

    /**
     * Handles an incoming offer. An offer older than a minute, or one arriving during another call, is stored as
     * missed and does not ring.
     * @return the ringing call, or null
     */
    public synchronized Call handleCallOfferMessage(SignalServiceProtos.Content content, CallMessage.Offer offer,
            UserRecord sender, int senderDeviceId, long timestamp) {
        if (activeCall != null && activeCall.getId() == offer.getId()) {
            return null;
        }
        Call call = new Call(offer.getId(), sender.recipient().key(), Call.Direction.INCOMING,
                offer.getType() == CallMessage.Offer.Type.OFFER_VIDEO_CALL, false, timestamp);
        storeCall(call);
        boolean old = System.currentTimeMillis() - timestamp > MAX_OFFER_AGE;
        if (old || activeCall != null) {
            LOG.info("Offer " + offer.getId() + " does not ring: " + (old ? "too old" : "busy"));
            if (!old) {
                signalBridge.sendCallMessage(sender, CallMessage.newBuilder().setHangup(CallMessage.Hangup.newBuilder()
                        .setId(offer.getId()).setType(CallMessage.Hangup.Type.HANGUP_BUSY)
                        .setDeviceId(equation.getLocalDeviceId())).build());
            }
            finish(call, timestamp);
            return null;
        }
        call.setState(Call.State.RINGING);
        activeCall = call;
        activePeer = sender;
        peerDeviceId = senderDeviceId;
        return call;
    }

    public synchronized void acceptCall() {
        Call call = requireActive(Call.Direction.INCOMING, Call.State.RINGING);
        if (!call.isGroup()) {
            signalBridge.sendCallMessage(activePeer, toPeer().setAnswer(CallMessage.Answer.newBuilder()
                    .setId(call.getId()).setOpaque(sessionDescription())).build());
            sendIceCandidate(call);
        }
        connected(call);
        syncCallEvent(call, true);
    }

    public synchronized void receivedAnswer(long callId, SignalServiceProtos.Content content, CallMessage.Answer answer,
            SignalServiceAddress sender, int senderDeviceId) {
        Call call = activeCall;
        if (call == null || call.getId() != callId || call.getDirection() != Call.Direction.OUTGOING) {
            LOG.info("Answer for a call that is not ours: " + callId);
            return;
        }
        peerDeviceId = senderDeviceId;
        connected(call);
        sendIceCandidate(call);
        signalBridge.sendCallMessage(activePeer, toPeer()
                .setOpaque(CallMessage.Opaque.newBuilder().setData(ByteString.copyFrom(opaque(OPAQUE_ACK, callId, new byte[0]))))
                .build());
        notifyClient(call);
    }

    public synchronized void handleReceivedIceCandidates(int senderDeviceId, List<CallMessage.IceUpdate> updates) {
        Call call = activeCall;
        for (CallMessage.IceUpdate update : updates) {
            if (call != null && call.getId() == update.getId()) {
                call.addRemoteIceCandidate();
            } else {
                LOG.info("ICE candidate for unknown call " + update.getId() + " from device " + senderDeviceId);
            }
        }
    }

    public synchronized void receivedOpaqueMessage(ServiceId.Aci sender, int senderDeviceId, byte[] data) {
        if (data.length < 9) {
            LOG.warning("Opaque call message of " + data.length + " bytes from " + sender);
            return;
        }
        long callId = ByteBuffer.wrap(data, 1, 8).getLong();
        if (data[0] == OPAQUE_ACK) {
            if (activeCall != null && activeCall.getId() == callId) {
                LOG.info("Caller confirmed call " + callId);
                notifyClient(activeCall);
            }
        } else if (data[0] == OPAQUE_RING) {
            GroupRecord group = equation.getGroupByGroupIdentifier(Arrays.copyOfRange(data, 9, data.length));
            if (group == null) {
                LOG.warning("Group call ring for a group we do not know, from " + sender);
                return;
            }
            Call call = new Call(callId, group.recipient().key(), Call.Direction.INCOMING, false, true, System.currentTimeMillis());
            storeCall(call);
            if (activeCall != null) {
                finish(call, call.getTimestamp());
                return;
            }
            call.setState(Call.State.RINGING);
            activeCall = call;
            activePeer = userService.getUserByServiceId(sender);
            peerDeviceId = senderDeviceId;
            notifyClient(call);
        }
    }

    /**
     * @return true when the hangup ended the active call
     */
    public synchronized boolean handleHangupSignalMessage(CallMessage.Hangup hangup, long timestamp, int localDeviceId) {
        Call call = activeCall;
        if (call == null || call.getId() != hangup.getId()) {
            return false;
        }
        LOG.info("Remote hangup (" + hangup.getType() + ") of " + call + " on device " + localDeviceId);
        finish(call, timestamp);
        return true;
    }

    /** Declines the ringing call without answering; it ends as missed on both sides. */
    public synchronized void ignoreCall() {
        Call call = requireActive(Call.Direction.INCOMING, Call.State.RINGING);
        hangup(call);
    }

    public synchronized void hangupCall(Call call) {
        if (activeCall == null || (call != null && call.getId() != activeCall.getId())) {
            LOG.info("No such active call to hang up: " + call);
            return;
        }
        hangup(activeCall);
    }

    private void hangup(Call call) {
        if (!call.isGroup() && call.getState() != Call.State.PREPARING) {
            signalBridge.sendCallMessage(activePeer, CallMessage.newBuilder().setHangup(CallMessage.Hangup.newBuilder()
                    .setId(call.getId()).setType(CallMessage.Hangup.Type.HANGUP_NORMAL)
                    .setDeviceId(equation.getLocalDeviceId())).build());
        }
        finish(call, System.currentTimeMillis());
    }

    public synchronized void enableVideoCall(boolean enable) {
        if (activeCall != null) {
            activeCall.setVideo(enable);
            notifyClient(activeCall);
        }
    }

    public List<CallRecord> getAllCalls() {
        return callData.findAll().stream().map(CallRecord::fromDb).toList();
    }

    /** A call was handled on another of our devices. */
    public synchronized void processCallEvent(SyncMessage.CallEvent event) {
        RecipientRecord conversation = conversationOf(event.getConversationId().toByteArray());
        if (conversation == null) {
            LOG.warning("Call event " + event.getId() + " for an unknown conversation");
            return;
        }
        CallKey key = findCall(event.getId());
        if (event.getEvent() == SyncMessage.CallEvent.Event.DELETE) {
            if (key != null) {
                callData.delete(key);
            }
            return;
        }
        CallRecord.Status status = event.getEvent() == SyncMessage.CallEvent.Event.ACCEPTED
                ? CallRecord.Status.ACCEPTED : CallRecord.Status.MISSED;
        if (key == null) {
            callData.insertCall(event.getId(), conversation.key(), event.getDirection() != SyncMessage.CallEvent.Direction.OUTGOING,
                    event.getType() == SyncMessage.CallEvent.Type.VIDEO_CALL, status.name(), event.getTimestamp());
        } else {
            callData.updateStatus(key, status.name());
        }
        if (activeCall != null && activeCall.getId() == event.getId() && activeCall.getState() == Call.State.RINGING) {
            LOG.info("Call " + event.getId() + " was handled on another device");
            activeCall.setState(Call.State.ENDED);
            activeCall = null;
            notifyClient(null);
        }
    }

    /** Call links are not kept; their updates are only logged. */
    public void processCallLinkUpdate(SyncMessage.CallLinkUpdate update) {
        LOG.info("Ignoring call link update of type " + update.getType());
    }

    /** CLEAR removes the calls up to the event's time, in one conversation for CLEAR_IN_CONVERSATION. */
    public synchronized void processCallLogEvent(SyncMessage.CallLogEvent event) {
        SyncMessage.CallLogEvent.Type type = event.getType();
        if (type != SyncMessage.CallLogEvent.Type.CLEAR && type != SyncMessage.CallLogEvent.Type.CLEAR_IN_CONVERSATION) {
            LOG.info("Call log event " + type + " needs no change");
            return;
        }
        RecipientRecord conversation = type == SyncMessage.CallLogEvent.Type.CLEAR ? null
                : conversationOf(event.getConversationId().toByteArray());
        for (CallDbRecord call : callData.findAll()) {
            if (call.timestamp() <= event.getTimestamp()
                    && (conversation == null || conversation.key().equals(call.conversationRecipient().key()))) {
                callData.delete(call.key());
            }
        }
    }

    private Call requireActive(Call.Direction direction, Call.State state) {
        if (activeCall == null || activeCall.getDirection() != direction || activeCall.getState() != state) {
            throw new IllegalStateException("No " + direction + " call in state " + state + ", active: " + activeCall);
        }
        return activeCall;
    }

    private void connected(Call call) {
        call.setState(Call.State.CONNECTED);
        CallKey key = findCall(call.getId());
        if (key != null) {
            callData.updateStatus(key, CallRecord.Status.ACCEPTED.name());
        }
    }

    /**
     * Ends the call: the log says ACCEPTED if it was connected, else MISSED; an info message goes in the
     * conversation and our other devices hear about it.
     */
    private void finish(Call call, long timestamp) {
        boolean wasConnected = call.getState() == Call.State.CONNECTED;
        call.setState(Call.State.ENDED);
        if (call == activeCall) {
            activeCall = null;
            activePeer = null;
        }
        CallRecord.Status status = wasConnected ? CallRecord.Status.ACCEPTED : CallRecord.Status.MISSED;
        CallKey key = findCall(call.getId());
        if (key == null) {
            return;
        }
        callData.updateStatus(key, status.name());
        InfoMessage.Type type = !wasConnected ? InfoMessage.Type.INFO_CALL_MISSED
                : call.getDirection() == Call.Direction.INCOMING ? InfoMessage.Type.INFO_CALL_INCOMING
                : InfoMessage.Type.INFO_CALL_OUTGOING;
        equation.clientNotifyCallMessage(key, type, timestamp);
        syncCallEvent(call, wasConnected);
    }

    private void syncCallEvent(Call call, boolean accepted) {
        byte[] conversationId = call.isGroup()
                ? groupService.getGroupByRecipientKey(call.getPeer()).getGroupIdentifier().serialize()
                : userService.getUserByRecipientKey(call.getPeer()).aci().toServiceIdBinary();
        signalBridge.sendSyncMessage(SyncMessage.newBuilder().setCallEvent(SyncMessage.CallEvent.newBuilder()
                .setConversationId(ByteString.copyFrom(conversationId))
                .setId(call.getId())
                .setTimestamp(call.getTimestamp())
                .setType(call.isGroup() ? SyncMessage.CallEvent.Type.GROUP_CALL
                        : call.isVideo() ? SyncMessage.CallEvent.Type.VIDEO_CALL : SyncMessage.CallEvent.Type.AUDIO_CALL)
                .setDirection(call.getDirection() == Call.Direction.INCOMING
                        ? SyncMessage.CallEvent.Direction.INCOMING : SyncMessage.CallEvent.Direction.OUTGOING)
                .setEvent(accepted ? SyncMessage.CallEvent.Event.ACCEPTED : SyncMessage.CallEvent.Event.NOT_ACCEPTED))
                .build());
    }

    /** The conversation of a call event: a 16-byte ACI for a direct call, else a group identifier. */
    private RecipientRecord conversationOf(byte[] conversationId) {
        try {
            if (conversationId.length == 16 || conversationId.length == 17) {
                UserRecord user = userService.getUserByServiceId(ServiceId.parseFromBinary(conversationId));
                return user == null ? null : user.recipient();
            }
        } catch (ServiceId.InvalidServiceIdException ex) {
            LOG.warning("Invalid service id in call event");
            return null;
        }
        GroupRecord group = equation.getGroupByGroupIdentifier(conversationId);
        return group == null ? null : group.recipient();
    }

    private void storeCall(Call call) {
        if (findCall(call.getId()) == null) {
            callData.insertCall(call.getId(), call.getPeer(), call.getDirection() == Call.Direction.INCOMING,
                    call.isVideo(), CallRecord.Status.RINGING.name(), call.getTimestamp());
        }
    }

    private CallKey findCall(long callId) {
        try {
            return callData.findByCallId(callId);
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void sendIceCandidate(Call call) {
        if (activePeer != null) {
            signalBridge.sendCallMessage(activePeer, toPeer()
                    .addIceUpdate(CallMessage.IceUpdate.newBuilder().setId(call.getId()).setOpaque(sessionDescription()))
                    .build());
        }
    }

    private CallMessage.Builder toPeer() {
        CallMessage.Builder builder = CallMessage.newBuilder();
        return peerDeviceId > 0 ? builder.setDestinationDeviceId(peerDeviceId) : builder;
    }

    private ByteString sessionDescription() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return ByteString.copyFrom(b);
    }

    private static byte[] opaque(byte kind, long callId, byte[] rest) {
        return ByteBuffer.allocate(9 + rest.length).put(kind).putLong(callId).put(rest).array();
    }

    private void notifyClient(Call call) {
        if (equation.getWaveClient() != null) {
            equation.getWaveClient().gotCallUpdate(call);
        }
    }
}
