// Stand-in for the Weibo SDK: result codes and the intent key the client answers under.
package com.sina.weibo.sdk.constant;

public class WBConstants {
    public static class ErrorCode {
        public static final int ERR_OK = 0;
        public static final int ERR_CANCEL = 1;
        public static final int ERR_FAIL = 2;
    }

    public static class Response {
        public static final String ERRCODE = "_weibo_resp_errcode";
    }
}
