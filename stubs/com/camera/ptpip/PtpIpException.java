// Stand-in for the PTP/IP library's exception: a failed PTP/IP operation.
package com.camera.ptpip;

public class PtpIpException extends Exception {
    public PtpIpException(String message) {
        super(message);
    }
}
