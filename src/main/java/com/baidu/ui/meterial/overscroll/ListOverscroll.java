/*
 * Ties the overscroll glow to an AbsListView by owning one renderer, edge-glow pair, touch
 * tracker, scroll tracker and size record, to which the host forwards its size, touches, drawing
 * and scroll callbacks. attach() turns off the platform overscroll and may read a glow colour from
 * layout attributes. setSize() must come first, because touch handling ignores events while the
 * height is 0, and drawing keeps invalidating the view until both edges are idle.
 */
package com.baidu.ui.meterial.overscroll;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import java.lang.reflect.Field;

/**
 * 滚动列表管理类.
 */
public final class ListOverscroll extends BaseGlow {

    /**
     * 样式表属性集合.
     */
    private static int[] attrs;

    /**
     * 发光颜色属性.
     */
    private static int arcColorAttr;

    static {
        attrs = null;
        arcColorAttr = -1;
    }

    /**
     * 发光渲染.
     */
    private GlowRenderer glowRenderer;

    /**
     * 上下边缘发光管理.
     */
    private EdgeGlow edgeGlow;

    /**
     * 触摸跟踪器.
     */
    private TouchTracker touchTracker;

    /**
     * 滚动跟踪器.
     */
    private ScrollTracker scrollTracker;

    /**
     * 发光尺寸管理.
     */
    private GlowSize glowSize;

    /**
     * Default ctor.
     */
    public ListOverscroll() {
        glowRenderer = new GlowRenderer();
        edgeGlow = new EdgeGlow();
        touchTracker = new TouchTracker();
        scrollTracker = new ScrollTracker(edgeGlow, touchTracker);
        glowSize = new GlowSize();
    }

    /**
     * 包装原始ScrollListener, 返回内部监听器.
     * @param listener 实际监听器
     * @return 内部监听器
     */
    public final AbsListView.OnScrollListener wrapScrollListener(AbsListView.OnScrollListener listener) {
        // The returned listener must be the one set on the list: it forwards calls to the given
        // listener and is where the touching and flinging flags get updated.
        return scrollTracker.wrapListener(listener);
    }

    /**
     * 获取Edge发光管理器.
     *
     * @return 发光管理器
     */
    public final EdgeGlow getEdgeGlow() {
        return edgeGlow;
    }

    /**
     * 设置发光颜色.
     *
     * @param newColor 发光颜色
     */
    public final void setColor(final int newColor) {
        glowRenderer.setColor(newColor);
    }

    /**
     * 设置发光尺寸.
     * @param wid 宽度
     * @param hei 高度
     */
    public final void setSize(final int wid, final int hei) {
        glowSize.setSize(wid, hei);
    }

    /**
     * 绘制方法.
     *
     * @param view   当前视图
     * @param canvas 当前画布
     */
    public final void draw(View view, Canvas canvas) {
        if (canvas == null) {
            return;
        }
        glowRenderer.draw(canvas, this);
        // Each draw advances the animators, so asking for another frame while either edge runs is
        // what keeps them moving; once both are idle, redrawing stops.
        if (view != null && (!edgeGlow.isTopIdle() || !edgeGlow.isBottomIdle())) {
            // 下一帧重绘
            view.invalidate();
        }
    }

    /**
     * 触摸事件响应.
     *
     * @param view  当前视图
     * @param event 触摸事件
     */
    public final void onTouch(View view, MotionEvent event) {
        final boolean update = touchTracker.handleTouch(event, glowSize.getHeight(), this);
        if (update && view != null) {
            // 下一帧重绘
            view.invalidate();
        }
    }

    /**
     * 附加到视图.
     *
     * @param view  视图
     * @param attrs 属性集
     */
    public final void attach(AbsListView view, AttributeSet attrs) {
        if (view == null) {
            return;
        }
        // 使用自定义过度滚动
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // 置空原始滚动监听器
        view.setOnScrollListener(null);

        // Any scroll listener set before attach was cleared above, so one from wrapScrollListener
        // has to be installed afterwards.
        final Context context = view.getContext();
        // The styleable array and colour index are found by reflection on the app's generated R
        // class once per process. If the array is not found, the static stays null and the next
        // attach tries again; every failure is swallowed and leaves the default colour.
        if (ListOverscroll.attrs == null && context != null) {
            try {
                final Class<?> styleable = Class.forName(context.getPackageName() + ".R$styleable");
                final Field attrsField = styleable.getField("meterial_attrs");
                ListOverscroll.attrs = (int[]) attrsField.get(styleable);
                final Field colorField = styleable.getField("meterial_attrs_arc_color");
                ListOverscroll.arcColorAttr = (Integer) colorField.get(styleable);
            } catch (final ClassNotFoundException ignore) {
            } catch (final NoSuchFieldException ignore) {
            } catch (final IllegalAccessException ignore) {
            } catch (final IllegalArgumentException ignore) {
            } catch (final Exception e) {
            }
        }

        // The parameter attrs shadows the static field, hence the class-qualified name. A missing
        // colour field leaves arcColorAttr at -1, so no colour is read, and an attribute absent
        // from the layout falls back to DEFAULT_COLOR.
        if (context != null && attrs != null && ListOverscroll.attrs != null) {
            // attrs非空，支持自定义颜色
            final TypedArray sa = context.obtainStyledAttributes(attrs, ListOverscroll.attrs);
            if (sa != null) {
                // 读取自定义颜色属性
                if (ListOverscroll.arcColorAttr != -1) {
                    setColor(sa.getColor(ListOverscroll.arcColorAttr, DEFAULT_COLOR));
                }
                // 收回属性集
                sa.recycle();
            }
        }
    }

    /**
     * 获取滚动跟踪器.
     *
     * @return 滚动跟踪器
     */
    public final ScrollTracker getScrollTracker() {
        return scrollTracker;
    }

    /**
     * 获取发光区尺寸管理器.
     *
     * @return 发光区尺寸管理器
     */
    public final GlowSize getGlowSize() {
        return glowSize;
    }

    /**
     * 获取触摸跟踪器.
     *
     * @return 触摸跟踪器
     */
    public final TouchTracker getTouchTracker() {
        return touchTracker;
    }

    /**
     * 按拉动方向触发边缘发光.
     */
    public final void onRelease() {
        final ScrollTracker scrollTracker = this.scrollTracker;
        // activate copies the direction of the last qualifying move, so active picks the top glow
        // and otherwise the bottom one; an edge that is already animating is not restarted.
        this.touchTracker.activate();
        if (this.touchTracker.isActive()) {
            if (this.edgeGlow.isTopIdle()) {
                this.edgeGlow.showTop();
            }
        } else if (this.edgeGlow.isBottomIdle()) {
            this.edgeGlow.showBottom();
        }
    }

}
