// Stand-in for the list engine's data callback: item taps and page requests.
package com.baidu.cuteengine.util.callback;

public interface ListCallback {
    void onClick(int dataIndex, String dataId);

    void onLoadNextPageData(int viewId, int layerId);
}
