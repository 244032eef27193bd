package com.baidu.panocam.app.queue.task;

/**
 * 提交到队列中的拼接任务
 */
public class StitchTask extends BaseTask
{

    /**
     * 拼接后原大图文件名
     */
    public String stitchName;

    /**
     * 本次拼接任务的图片总数
     */
    public int totalPhotoNum;

    /**
     * 当次任务的缓存目录,当次任务获取到的全部图片,将存储在此目录下
     */
    public String cacheDir;

    /**
     * 原大图转为瓦片后,瓦片的存储路径
     */
    public String tileFolderPath = null;
}
