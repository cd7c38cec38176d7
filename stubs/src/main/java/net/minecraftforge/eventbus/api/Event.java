package net.minecraftforge.eventbus.api;

/** Stand-in for Forge's event base (see README); any event may be cancelled here. */
public class Event {
    private boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        canceled = cancel;
    }
}
