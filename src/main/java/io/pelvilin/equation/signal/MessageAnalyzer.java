/*
 * Records metadata about each received envelope: both timestamps, the numeric type, source id and
 * device, destination, content size in bytes and the urgent flag. The content itself is never
 * kept. getEntries gives callers a snapshot of all records so far.
 */
package io.pelvilin.equation.signal;

import io.pelvilin.equation.EquationManager;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class MessageAnalyzer {

    private static final Logger LOG = Logger.getLogger(MessageAnalyzer.class.getName());

    /**
     * Guarded by its own monitor. Entries are kept for as long as the analyzer lives.
     */
    private final List<MessageAnalysisEntry> entries = new ArrayList<>();

    public MessageAnalyzer(EquationManager waveManager) {
    }

    public void analyze(SignalServiceEnvelope envelope) {
        SignalServiceProtos.Envelope e = envelope.getEnvelope();
        // The source is null when the envelope carries no source service id.
        MessageAnalysisEntry entry = new MessageAnalysisEntry(e.getTimestamp(), e.getServerTimestamp(), e.getType().getNumber(),
                e.hasSourceServiceId() ? e.getSourceServiceId() : null, e.getSourceDevice(),
                e.getDestinationServiceId(), e.getContent().size(), e.getUrgent());
        LOG.fine("analyzed " + entry);
        synchronized (entries) {
            entries.add(entry);
        }
    }

    public List<MessageAnalysisEntry> getEntries() {
        synchronized (entries) {
            // List.copyOf returns an unmodifiable snapshot, so later analyze calls do not change a
            // list that was already handed out.
            return List.copyOf(entries);
        }
    }
}
