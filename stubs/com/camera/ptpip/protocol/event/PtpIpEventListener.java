// Stand-in for the PTP/IP library's event listener: the camera events a capture reports.
package com.camera.ptpip.protocol.event;

public class PtpIpEventListener {
    public void onObjectAdded(int objectHandle) {
    }

    public void onCaptureComplete(int transactionId) {
    }

    public void onStoreFull(int devicePropCode) {
    }
}
