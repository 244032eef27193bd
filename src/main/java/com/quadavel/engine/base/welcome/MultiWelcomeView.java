/*
 * Turns a horizontal pager of welcome pages into stage animations driven by scrolling. After
 * inflation, a WelcomeConfig that lists one row of stage ids per child loads the first id of each
 * row. Each id goes into the StageView that is the first child of that page, with drawing and
 * interaction disabled. onScrollChanged then works out the current page and fraction, shows only
 * the current and next stages, and runs them in opposite directions. It also blends the background
 * between two configured colors as the last page comes into view.
 */
package com.quadavel.engine.base.welcome;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.quadavel.engine.base.stage2.StageState;
import com.quadavel.engine.base.stage2.StageView;
import com.quadavel.engine.base.stage2.callback.StageListener;

public class MultiWelcomeView extends WcScrollView {

    public MultiWelcomeView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public MultiWelcomeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Nothing is loaded without a config; if the row count differs from the page count, every
        // page is left unloaded.
        if (config != null) {
            String[][] aryRes = config.getStageIds();

            if (aryRes != null) {
                int totalRes = aryRes.length;
                int totalView = this.getChildCount();

                if (totalRes == totalView) {
                    for (int i = 0; i < totalView; i++) {
                        ViewGroup vg = (ViewGroup) this.getChildAt(i);

                        if (vg != null) {
                            StageView sv = ((StageView) vg.getChildAt(0));

                            if (sv != null) {
                                // Drawing and interaction are disabled on each stage; only the
                                // scroll position sets its progress.
                                sv.setDrawingEnabled(false);
                                sv.setInteractive(false);

                                StageListener bc = new StageListener() {
                                    @Override
                                    public void onStageLoaded(StageState st) {

                                    }

                                    @Override
                                    public void onStageFinished(StageState st) {
                                        // When a stage finishes, its state's index returns to 0.
                                        st.setIndex(0);
                                    }
                                };

                                sv.loadStage(aryRes[i][0], bc);

                                // Only the first page gets a starting percent, 1 when reversed and
                                // 0 otherwise; the rest are set as they scroll into view.
                                if (i == 0) {
                                    if (config.isReversed()) {
                                        sv.setRunPercent(1.0f);
                                    }
                                    else {
                                        sv.setRunPercent(0.0f);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private WelcomeConfig config = null;

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (config != null) {
            // n is the page the left edge is on and p is the fraction toward the next page.
            // Example: page width 1080 and l = 1620 give n = 1 and p = 540 / 1080 = 0.5.
            int n = Math.abs(l / getPageWidth());   // 当前页面是第几屏？
            float p = Math.min(Math.max(Math.abs(l * 1.0f % getPageWidth() / getPageWidth()), 0.0f), 1.0f);  // 是介于两屏之间的哪儿？
            int max = this.getChildCount();
            float a = 0.0f;

            for (int i = 0; i < max; i++) {
                ViewGroup vg = (ViewGroup) this.getChildAt(i);

                if (vg != null) {
                    StageView sv = ((StageView) vg.getChildAt(0));

                    if (sv != null) {
                        // Pages before n and after n + 1 are hidden. Page n runs with p and page n
                        // + 1 with 1 - p, or the two are swapped when the config is reversed.
                        if (i < n) {
                            sv.setVisibility(View.INVISIBLE);
                        }
                        else if (i == n) {
                            sv.setVisibility(View.VISIBLE);

                            if (config.isReversed()) {
                                sv.setRunPercent(1.0f - p);
                            }
                            else {
                                sv.setRunPercent(p);
                            }
                        }
                        else if (i == n + 1) {
                            sv.setVisibility(View.VISIBLE);

                            if (config.isReversed()) {
                                sv.setRunPercent(p);
                            }
                            else {
                                sv.setRunPercent(1.0f - p);
                            }
                        }
                        else {
                            sv.setVisibility(View.INVISIBLE);
                        }

                        // a drives the background blend: it is 0 until the second-to-last page, p
                        // while scrolling from that page onto the last, and 1 on the last page.
                        // Example: with 3 pages, n = 1 and p = 0.5 give a = 0.5.
                        if (i == max - 1) {
                            if (n == i - 1) {
                                a = p;
                            }
                            else if (n == i) {
                                a = 1.0f;
                            }
                        }

                    }
                }
            }

            // 尝试获取颜色
            int[][] aryColor = config.getColors();

            // The config's colors need at least two rows of red, green and blue. Each channel is
            // mixed linearly, so reds of 0 and 200 at a = 0.5 give 100.
            if (
                aryColor != null &&
                aryColor[0] != null && aryColor[1] != null
                ) {
                    int r = (int) (
                        aryColor[0][0] * (1.0f - a) + aryColor[1][0] * a
                        );
                    int g = (int) (
                        aryColor[0][1] * (1.0f - a) + aryColor[1][1] * a
                        );
                    int b = (int) (
                        aryColor[0][2] * (1.0f - a) + aryColor[1][2] * a
                        );

                    this.setBackgroundColor(Color.rgb(r, g, b));
            }
        }
    }
}
