/* Stand-in for the video device: MicroEmulator's own Manager.createPlayer(String) answers null.
 * This class takes its place ahead on the class path (see README.md). Its player has a
 * VideoControl that records the display mode, location, size and visibility it is given and
 * prints each change; it shows no picture. */
package javax.microedition.media;

import javax.microedition.media.control.VideoControl;

public final class Manager {
    /**
     * Any locator gives a new player here, unchecked, where JSR-135 parses it and can throw
     * MediaException.
     */
    public static Player createPlayer(String locator) {
        System.out.println("video player " + locator);
        return new Video();
    }

    /** The player and its video control. */
    public static final class Video implements Player, VideoControl {
        public int state = UNREALIZED;
        public int mode;
        public int x = -1;
        public int y = -1;
        public int width;
        public int height;
        public boolean visible;

        public void realize() {
            state = REALIZED;
        }

        public void prefetch() {
            state = PREFETCHED;
        }

        public void start() {
            state = STARTED;
            System.out.println("video started");
        }

        public void stop() {
            state = PREFETCHED;
        }

        /**
         * This leaves the state as it is, where JSR-135 deallocate moves a prefetched player back
         * to REALIZED.
         */
        public void deallocate() {
        }

        public void close() {
            state = CLOSED;
            System.out.println("video closed");
        }

        public long setMediaTime(long time) {
            return 0;
        }

        public long getMediaTime() {
            return 0;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "video/3gpp";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Control getControl(String type) {
            return type.endsWith("VideoControl") ? this : null;
        }

        public Object initDisplayMode(int mode, Object arg) {
            this.mode = mode;
            System.out.println("video display mode " + mode + " on " + arg.getClass().getName());
            return null;
        }

        public void setDisplayLocation(int x, int y) {
            if (x != this.x || y != this.y)
                System.out.println("video location " + x + "," + y);
            this.x = x;
            this.y = y;
        }

        public void setDisplaySize(int width, int height) {
            this.width = width;
            this.height = height;
            System.out.println("video size " + width + "x" + height);
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
            System.out.println("video visible " + visible);
        }
    }
}
