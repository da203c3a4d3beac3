/*
 * Keeps the device backlight on at full level from a background thread. setPulsing(true) replaces
 * any current worker and starts a new thread that runs this object. setPulsing(false) clears the
 * shared thread field and wakes the worker from its ten-second wait.
 */
package mc;

import com.nokia.mid.ui.DeviceControl;

class BlNokia extends MidcBase {

    private static volatile Thread pulseThread;
    
    final void setPulsing( boolean pulsing ) {
        Thread thisThread = pulseThread;
        if ( pulsing ) {
            // Request for ON.
            if ( thisThread != null ) {
                setPulsing( false );
            }
            pulseThread = thisThread = new Thread( this );
            thisThread.start();
        } else {
            // Request for OFF.
            pulseThread = null;
            // Wake up the waiting thread.
            synchronized( this ) {
                notifyAll();
            }
        }
    }

    public void run() {
        // Only the thread most recently stored in pulseThread sets the lights; a replaced or
        // cancelled thread returns without doing anything.
        if ( pulseThread == Thread.currentThread() ) {
            synchronized( this ) {
                DeviceControl.setLights( 0, 100 );
                try {
                    wait( 10000 );
                } catch ( InterruptedException e ) {
                }
            }
        }
    }

}
