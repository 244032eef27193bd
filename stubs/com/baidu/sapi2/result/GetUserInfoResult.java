// Stand-in for the Baidu account (SAPI) SDK: user-info result.
package com.baidu.sapi2.result;

public class GetUserInfoResult {
    public String portrait;
}
