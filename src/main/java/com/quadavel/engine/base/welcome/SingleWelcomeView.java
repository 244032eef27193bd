/*
 * Drives two StageViews from the horizontal scroll. The front stage's run percent follows progress
 * within the current page and its index follows the page number, while the back stage's percent
 * follows progress across all pages. Stages are set with setStages and dropped by release. The
 * stages array doubles as the lock, so a scroll update sees both assignments of setStages or
 * neither.
 */
package com.quadavel.engine.base.welcome;

import android.content.Context;
import android.util.AttributeSet;

import com.quadavel.engine.base.stage2.StageState;
import com.quadavel.engine.base.stage2.StageView;

public class SingleWelcomeView extends WcScrollView {
    public SingleWelcomeView(Context context) {
        super(context);
    }

    public SingleWelcomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleWelcomeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private StageView[] stages = new StageView[2];

    public void setStages(StageView vBack, StageView vFront) {
        synchronized (stages) {
            stages[0] = vBack;
            stages[1] = vFront;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        synchronized (stages) {
            if (stages[0] != null && stages[1] != null) {
                // 每屏的宽度
                int w = this.getPageWidth();

                // 整数是当前页面是第几屏？余数是介于两屏之间的哪儿？
                int n = Math.abs(l / w);
                int count = this.getChildCount();
                float pFront = Math.abs(
                                l * 1.0f %
                                this.getPageWidth() /
                                this.getPageWidth()
                                );

                if (n < 0) {
                    n = 0;
                }
                else if (n > count - 2) {
                    n = count - 2;

                    pFront = 1.0f - pFront;
                }

                pFront = Math.min(Math.max(pFront, 0.0f), 1.0f);

                // The front state's index changes only when the page number does.
                if (currentPage2 != n) {
                    currentPage2 = n;
                    StageState st = stages[1].getState();

                    if (st != null) {
                        st.setIndex(currentPage2);
                    }
                }

                stages[1].setRunPercent(pFront);


                // Overall progress across the count - 1 gaps between pages. Example: l = 1500 with
                // 3 pages 1000 wide gives 1.5 / 2 = 0.75.
                float pBack = Math.abs(
                                                    l * 1f /
                                                    getPageWidth() /
                                                    (count - 1)
                                                    );
                pBack = Math.min(Math.max(pBack, 0.0f), 1.0f);
                stages[0].setRunPercent(pBack);
            }
        }
    }

    private int currentPage2 = 0;

    public void release() {
        synchronized (stages) {
            if (stages[0] != null) {
                // Each stage is released and its slot cleared, so later scroll changes skip both
                // until setStages is called again.
                stages[0].release();
                stages[0] = null;
            }

            if (stages[1] != null) {
                stages[1].release();
                stages[1] = null;
            }
        }
    }
}
