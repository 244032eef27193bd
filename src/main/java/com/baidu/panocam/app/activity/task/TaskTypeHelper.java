/*
 * Maps numeric task type codes to an icon resource and a display name. Icons come from a static
 * map filled on first use. Names come from a fixed switch. The two lookups cover different code
 * sets: 8 has a name but no icon, 19 has a name but no icon, and unknown codes fall back to a
 * generic icon and a default label.
 */
package com.baidu.panocam.app.activity.task;

import com.baidu.panocam.R;

import java.util.HashMap;

public class TaskTypeHelper {

    /**
     * Filled lazily by initIcons. Every access synchronizes on the map itself.
     */
    private static final HashMap<Integer, Integer> typeIcons = new HashMap<>();

    private static void initIcons() {
        synchronized (typeIcons) {
            // The emptiness check makes repeated calls no-ops, so the map is filled once even when
            // several threads call in.
            if (typeIcons.isEmpty()) {
                typeIcons.put(1, R.drawable.task_jiudian);
                typeIcons.put(2, R.drawable.task_jingdian);
                typeIcons.put(3, R.drawable.task_xuexiao);
                typeIcons.put(4, R.drawable.task_canying);
                typeIcons.put(5, R.drawable.task_yule);
                typeIcons.put(6, R.drawable.task_xiaoqu);
                typeIcons.put(7, R.drawable.task_gjz);
                typeIcons.put(9, R.drawable.task_gw);
                typeIcons.put(10, R.drawable.task_shfw);
                typeIcons.put(11, R.drawable.task_yi);
                typeIcons.put(12, R.drawable.task_qcfw);
                typeIcons.put(13, R.drawable.task_jr);
                typeIcons.put(14, R.drawable.task_swda);
                typeIcons.put(15, R.drawable.task_gsqy);
                typeIcons.put(16, R.drawable.task_gef);
                typeIcons.put(17, R.drawable.task_fjc);
                typeIcons.put(18, R.drawable.task_xuexiao);
            }
        }
    }

    /**
     * Fills the map if needed, then looks up the code. For example, type 3 and type 18 both give
     * the school icon, while type 8 or 0 has no entry and gives task_other.
     */
    public static int getIconRes(int type) {
        initIcons();
        synchronized (typeIcons) {
            Integer integer = typeIcons.get(type);
            if (null == integer) {
                return R.drawable.task_other;
            } else {
                return integer;
            }
        }
    }

    public static String getTypeName(int taskTypeCode) {
        // Codes 1 to 19 each have a label. Any other code, such as 0 or 20, returns the default
        // label.
        switch(taskTypeCode){
            case 1:
                return "酒店";
            case 2:
                return "景点";
            case 3:
                return "学校";
            case 4:
                return "餐饮";
            case 5:
                return "娱乐";
            case 6:
                return "地产小区";
            case 7:
                return "公交站";
            case 8:
                return "宾馆";
            case 9:
                return "购物";
            case 10:
                return "生活服务";
            case 11:
                return "医疗";
            case 12:
                return "汽车服务";
            case 13:
                return "金融";
            case 14:
                return "商务大厦";
            case 15:
                return "公司企业";
            case 16:
                return "高尔夫球场";
            case 17:
                return "机场";
            case 18:
                return "科协";
            case 19:
                return "圈景app";
            default:
                return "已发布";
        }
    }
}
