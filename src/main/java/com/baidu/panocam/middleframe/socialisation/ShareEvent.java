package com.baidu.panocam.middleframe.socialisation;

/**
 * when share been completed, success, cancel, or error, shareEvent posted, all share module
 * subscribe this event, in order to response all the share result(success, cancel, error)
 * should be post to the callback method.
 */
public class ShareEvent {
    /**
     * Set to 1 on success, 0 on cancel, -1 on error.
     */
    public int status;
}
