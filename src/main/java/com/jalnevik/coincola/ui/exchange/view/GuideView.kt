/*
 * Draws a full-screen overlay that steps through a list of guide steps. It dims the view, cuts a
 * rounded hole over the current step's anchor view, and places a text bubble with an arrow next to
 * the hole. setSteps resets to the first step and calls refreshStep, which updates the bubble text
 * and buttons and then asks for a redraw and a layout. onDraw recomputes the hole and onLayout
 * moves the bubble, both from the same anchor rectangle. The previous, next and skip buttons move
 * currentIndex inside the list or call dismiss, which fires the listener and detaches the view.
 */
package com.jalnevik.coincola.ui.exchange.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.jalnevik.coincola.R
import com.jalnevik.coincola.databinding.ViewGuideBinding
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

/**
 * 新手引导视图
 *
 * 功能：
 * 1. 提供新手引导功能，包括上一步、下一步和跳过操作。
 * 2. 支持设置引导步骤，逐步引导用户了解应用功能。
 * 3. 可监听引导结束事件。
 */
class GuideView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var binding: ViewGuideBinding

    // 幕布画笔
    private val dimPaint = Paint().apply {
        color = Color.parseColor("#99000000")
        style = Paint.Style.FILL
    }

    // 透明画笔，用于挖空高亮区域
    private val clearPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    // 气泡背景
    private val arrowDrawable = ArrowDrawable()

    // 高亮区域的圆角半径
    private val cornerRadius = SystemUtils.dip2px(6f).toFloat()

    // 气泡与高亮区域的间距
    private val spacing = SystemUtils.dip2px(8f)

    // 引导步骤列表
    private val steps = mutableListOf<GuideStep>()

    // 当前引导步骤索引
    private var currentIndex = 0

    // 引导结束监听器
    private var onDismissListener: (() -> Unit)? = null

    /**
     * 计算气泡内容的位置
     *
     * @param anchorRect 目标区域
     * @param contentWidth 当前气泡内容的宽度 (px)
     * @param contentHeight 当前气泡内容的高度 (px)
     * @return ContentPosition 包含气泡位置和箭头方向
     */
    private fun computePosition(
        anchorRect: RectF,
        contentWidth: Int,
        contentHeight: Int
    ): ContentPosition {
        // By default the bubble sits below the anchor with its left edge on the anchor's left
        // edge, spacing px lower, and the arrow points up from the left.
        var x = anchorRect.left
        var y = anchorRect.bottom + spacing
        var arrow = ArrowDrawable.ArrowDirection.TOP_LEFT

        // X 超出右侧边界则向左移
        if (x + contentWidth > width) {
            // Example: width 1080, contentWidth 400, x 900. Since 900+400 > 1080, x becomes
            // 1080-400-10 = 670, which leaves a 10px right margin.
            x = width - contentWidth - 10f
        }
        // X 小于 10 则贴左
        if (x < 10f) {
            // This clamp runs after the right-edge shift. For a bubble wider than the view, the
            // left margin wins and the bubble runs past the right edge.
            x = 10f
        }

        // Y 超出底部则放到上方
        if (y + contentHeight > height) {
            // Example: height 1920, anchor top 1500 and bottom 1600, contentHeight 300, spacing 8.
            // Then y = 1608, and 1608+300 > 1920, so y = 1500-300-10 = 1190 and the bubble sits
            // above the anchor.
            y = anchorRect.top - contentHeight - 10f
            arrow = ArrowDrawable.ArrowDirection.BOTTOM_LEFT
        }

        // 根据 anchor 中心点，决定箭头左右方向
        if (anchorRect.centerX() > x + contentWidth / 2) {
            arrow = if (y > anchorRect.centerY()) {
                ArrowDrawable.ArrowDirection.TOP_RIGHT
            } else {
                ArrowDrawable.ArrowDirection.BOTTOM_RIGHT
            }
        }

        return ContentPosition(x, y, arrow)
    }


    /**
     * 获取目标区域的屏幕矩形
     */
    private fun getAnchorRect(anchorView: View, highlightPadding: Rect?): RectF {
        // These are window coordinates, used directly as this view's drawing coordinates. The hole
        // lines up only when the overlay's origin is at the window's origin.
        val locations = IntArray(2)
        anchorView.getLocationInWindow(locations)
        // A null padding becomes a zero Rect. Each padding side pushes that edge of the rectangle
        // outward.
        val highlight = highlightPadding ?: Rect()
        return RectF(
            locations[0].toFloat() - highlight.left,
            locations[1].toFloat() - highlight.top,
            (locations[0] + anchorView.width + highlight.right).toFloat(),
            (locations[1] + anchorView.height + highlight.bottom).toFloat()
        )
    }

    init {
        // ViewGroups skip onDraw by default. Clearing this flag lets the dim layer and the hole be
        // painted.
        setWillNotDraw(false)
        // A clickable view consumes touches, so taps on the dimmed area do not reach the views
        // beneath it.
        isClickable = true
        isFocusable = true

        // 初始化气泡内容
        binding = ViewGuideBinding.inflate(LayoutInflater.from(context), this, false)
        // The drawable is kept in a field so positionContent can change its arrow direction later.
        binding.root.background = arrowDrawable
        addView(binding.root)
        bindClickListeners()
    }

    private fun bindClickListeners() {
        binding.btnPrevious.setOnClickListener { v ->
            onPreviousClicked(v)
        }

        binding.btnNext.setOnClickListener { v ->
            onNextClicked(v)
        }

        binding.btnSkip.setOnClickListener { v ->
            onSkipClicked(v)
        }
    }

    @SensorsDataInstrumented
    private fun onPreviousClicked(v: View) {
        showPreviousStep()
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    @SensorsDataInstrumented
    private fun onNextClicked(v: View) {
        // On the last step Next acts as finish. With an empty list, 0 never equals -1, so
        // showNextStep runs and does nothing.
        if (currentIndex == steps.size - 1) {
            dismiss()
        } else {
            showNextStep()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    @SensorsDataInstrumented
    private fun onSkipClicked(v: View) {
        dismiss()
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    /**
     * 显示下一个引导步骤
     */
    private fun showNextStep() {
        if (currentIndex < steps.lastIndex) {
            currentIndex++
            refreshStep()
        }
    }

    /**
     * 显示上一个引导步骤
     */
    private fun showPreviousStep() {
        if (currentIndex > 0) {
            currentIndex--
            refreshStep()
        }
    }

    /**
     * 定位气泡内容
     */
    private fun positionContent(anchorRect: RectF) {
        // measuredWidth and measuredHeight come from the last measure pass, which is why this runs
        // from onLayout.
        val (x, y, arrow) = computePosition(
            anchorRect,
            binding.root.measuredWidth,
            binding.root.measuredHeight
        )
        binding.root.x = x
        binding.root.y = y
        arrowDrawable.setArrowDirection(arrow)
    }

    /**
     * 定位气泡位置
     */
    private fun updateContentPosition() {
        // With no steps, the bubble is not moved.
        steps.getOrNull(currentIndex)?.let { step ->
            val anchorRect = getAnchorRect(step.anchorView, step.highlightPadding)
            positionContent(anchorRect)
        }
    }

    /**
     * 刷新当前页面
     */
    private fun refreshStep() {
        //1.刷新内容
        steps.getOrNull(currentIndex)?.let { step ->
            binding.tvTitle.text = step.title
            binding.tvContent.text = step.content
            // INVISIBLE keeps the button's space, so the bubble keeps the same layout on the first
            // step.
            binding.btnPrevious.visibility =
                if (currentIndex > 0) View.VISIBLE else View.INVISIBLE
            // The last step labels Next as complete, which matches onNextClicked dismissing there.
            binding.btnNext.text = if (currentIndex == steps.lastIndex)
                context.getString(R.string.exchange_guide_complete) else context.getString(R.string.next)
        }
        //2.刷新位置
        invalidate()
        // requestLayout leads to onLayout, which measures the new text and then repositions the
        // bubble.
        requestLayout()
    }

    /**
     * 关闭引导视图
     */
    fun dismiss() {
        // The listener runs before the view is removed, whether dismiss comes from skip or from
        // the last Next.
        onDismissListener?.invoke()
        (parent as? ViewGroup)?.removeView(this)
    }


    override fun onDraw(canvas: Canvas) {
        // 保存离屏图层，使 CLEAR 混合只作用于遮罩
        val saveCount = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)

        // 绘制半透明背景
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dimPaint)

        // 绘制镂空高亮圆角区域
        steps.getOrNull(currentIndex)?.let { step ->
            val anchorRect = getAnchorRect(step.anchorView, step.highlightPadding)
            // The rectangle is rebuilt on every draw from the anchor's current position.
            canvas.drawRoundRect(anchorRect, cornerRadius, cornerRadius, clearPaint)
        }

        // 恢复画布
        canvas.restoreToCount(saveCount)

    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        // The bubble is positioned here, after the parent has laid out and measured its children.
        updateContentPosition()
    }

    /**
     * 设置引导结束监听器
     * @param listener 引导结束监听器
     */
    fun setOnDismissListener(listener: () -> Unit) {
        onDismissListener = listener
    }

    /**
     * 设置新手引导
     * @param steps 引导步骤列表
     */
    fun setSteps(steps: List<GuideStep>) {
        // The caller's items are copied into the internal list, so later changes to the caller's
        // list do not affect the guide.
        this.steps.clear()
        this.steps.addAll(steps)
        // Resetting to 0 keeps an old index from pointing past the end of a shorter new list.
        currentIndex = 0
        refreshStep()
    }

}
