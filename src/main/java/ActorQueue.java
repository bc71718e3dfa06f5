public final class ActorQueue {
    public static Actor[] actors;
    private static int nextSlot = 0;

    public static void initQueue() {
        actors = new Actor[10];
    }

    // Ring buffer: the oldest entry is overwritten once all ten slots are used.
    public static void push(Actor p) {
        actors[nextSlot] = null;
        actors[nextSlot] = p;
        nextSlot++;
        if (nextSlot >= 10) {
            nextSlot = 0;
        }
    }

    public static void deactivateAll() {
        for (int i = 0; i < 10; i++) {
            if (actors[i] != null) {
                actors[i].deactivate();
            }
        }
    }
}
