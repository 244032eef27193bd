/*
 * A process-wide singleton that holds the running ProcessService between its attach in onCreate
 * and detach in onDestroy. Callers use it to ask whether a stitch name is still queued, and they
 * get false while no service is attached.
 */
package com.baidu.panocam.app.queue.service;

public class ProcessServiceHolder {

    private static ProcessServiceHolder instance=null;
    /**
     * The one-element array is both the slot and the monitor; the array itself is never replaced,
     * so all three methods lock the same object.
     */
    private ProcessService[] serviceRef = {null};

    public static synchronized ProcessServiceHolder getInstance() {
        
        if (instance == null) {
            instance = new ProcessServiceHolder();
        }
        return instance;
    }
    
    public void attach(ProcessService service) {
        
        synchronized (serviceRef) {
            serviceRef[0] = service;
        }
    }
    
    public void detach() {
        
        synchronized (serviceRef) {
            serviceRef[0] = null;
        }
    }
    
    public boolean containsStitchName(String stitchName) {

        boolean result = false;
        
        synchronized (serviceRef) {

            if (serviceRef[0] != null) {
                result = serviceRef[0].containsStitchName(stitchName);
            }
        }
        
        return result;
    }
}
