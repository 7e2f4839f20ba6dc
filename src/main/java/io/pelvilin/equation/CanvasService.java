package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.canvas.CanvasEntryDbRecord;
import io.pelvilin.clientdata.canvas.CanvasKey;
import io.pelvilin.clientdata.canvas.CreateCanvasRequest;
import io.pelvilin.clientdata.canvas.InsertCanvasEntryRequest;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.equation.model.UpdateCanvasRequest;

import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Canvases (shared whiteboards) of a conversation. Every update is kept as the canvas's next version.
 */
public class CanvasService {

    private static final Logger LOG = Logger.getLogger(CanvasService.class.getName());

    private final EquationManager equation;
    private final SqliteStorageBean storageBean;

    public CanvasService(EquationManager equation, SqliteStorageBean storageBean) {
        this.equation = equation;
        this.storageBean = storageBean;
    }

    public CanvasDbRecord createCanvas(ChannelKey channelKey) {
        CanvasKey key = storageBean.getCanvasData().createCanvas(new CreateCanvasRequest(channelKey, UUID.randomUUID().toString()));
        LOG.info("Created canvas " + key + " in " + channelKey);
        return storageBean.getCanvasData().findByKey(key);
    }

    public synchronized CanvasDbRecord updateCanvas(UpdateCanvasRequest request) {
        CanvasDbRecord canvas = storageBean.getCanvasData().findByKey(request.canvasKey());
        if (canvas == null) {
            throw new IllegalArgumentException("No canvas " + request.canvasKey());
        }
        int version = canvas.latestEntry() == null ? 1 : canvas.latestEntry().version() + 1;
        storageBean.getCanvasEntryData().insertCanvasEntry(new InsertCanvasEntryRequest(canvas.key(),
                equation.getAccount().getUser().recipient().key(), request.title(), request.content(),
                request.bodyRanges() == null ? List.of() : request.bodyRanges(), version));
        return storageBean.getCanvasData().findByKey(canvas.key());
    }

    public List<CanvasDbRecord> getCanvasListByChannel(ChannelKey channelKey) {
        return storageBean.getCanvasData().getByChannel(channelKey);
    }

    /**
     * Every version of the canvas with this identifier in the channel, oldest first.
     */
    public List<CanvasEntryDbRecord> getCanvasHistory(ChannelKey channelKey, String identifier) {
        return getCanvasListByChannel(channelKey).stream()
                .filter(canvas -> canvas.identifier().equals(identifier))
                .findFirst()
                .map(canvas -> storageBean.getCanvasEntryData().getEntries(canvas.key()))
                .orElse(List.of());
    }

    public boolean deleteCanvas(CanvasKey canvasKey) {
        return storageBean.getCanvasData().deleteCanvas(canvasKey);
    }
}
