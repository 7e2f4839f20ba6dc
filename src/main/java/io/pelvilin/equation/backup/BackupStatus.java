package io.pelvilin.equation.backup;

/**
 * Progress of a backup export.
 */
public class BackupStatus {

    private volatile String message = "";
    private volatile double progress;
    private volatile boolean done;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
