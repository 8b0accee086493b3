/*
 * Draws a rotating wheel of adapter items as a custom View, and turns touch drags, flings and
 * programmatic selection into changes of one rotation angle. Every angle change passes through its
 * setter, which notifies the angle listener and recomputes each item's bounds by rotating the
 * item's resting point around the wheel centre. The item whose angle from selection is nearest 0
 * counts as selected. Drags change the angle directly, while flings and snaps run on two Scrollers
 * that onDraw advances one step per frame while requiresUpdate is set. Drawing asks the item
 * transformer for each rect, caches adapter drawables per position, and overlays a selection ring
 * animated by the selection transformer. An adapter must be set, by show or the adapter property,
 * and the view laid out before touches arrive or reload is called.
 */
package com.telririo.gospot.home.view.wheelView

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.view.InflateException
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Scroller

import com.orhanobut.logger.Logger
import com.telririo.gospot.App
import com.telririo.gospot.R
import com.telririo.gospot.common.util.SystemUtils
import com.telririo.gospot.home.adapter.WheelAdapter
import com.telririo.gospot.home.adapter.WheelData
import com.telririo.gospot.home.view.wheelView.adapter.WheelArrayAdapter
import com.telririo.gospot.home.view.wheelView.adapter.WheelViewAdapter
import com.telririo.gospot.home.view.wheelView.transformer.FadingSelectionTransformer
import com.telririo.gospot.home.view.wheelView.transformer.ScalingItemTransformer
import com.telririo.gospot.home.view.wheelView.transformer.WheelItemTransformer
import com.telririo.gospot.home.view.wheelView.transformer.WheelSelectionTransformer

import java.util.ArrayList

import kotlin.reflect.KClass

/**
 * Item geometry, item states and both animations all derive from angle, so any code that moves the
 * wheel should assign angle or call addAngle rather than editing item states directly.
 */
class WheelView : View {
    /**
     * 当前角度
     */
    private var angle = 0f
        set(angle) {
            // Drags, fling steps, snap steps and show all assign here, so the listener sees every
            // intermediate angle, not just settled ones.
            field = angle
            if (null != onWheelAngleChangeListener) {
                onWheelAngleChangeListener!!.onWheelAngleChange(angle)
            }
            // Before the first layout there is no circle to place items on, so a layout pass is
            // requested; onLayout then builds the bounds and lays the items out.
            if (wheelBounds == null) {
                requestLayout()
            } else {
                layoutWheelItems()
            }
        }

    var mData: Any? = null;

    /**
     * 上一次的位置,包含小数部分
     */
    var lastAdjustAngle: Int = 0;

    /**
     * Reset to 0 when a drag starts and summed from the per-move deltas in calcDraggedAngle;
     * ACTION_UP counts the gesture as a click only while its absolute value stays under 0.7
     * degrees.
     */
    var draggedAngle = -1.0f//拖动累计的角度

    var onItemClickListener: OnWheelItemClickListener? = null

    /**
     * 当前选中的位置
     */
    var rawSelectedPosition = 0


    /**
     * Stays -1 while nothing is settled: during a drag, after show and after setSelected. It takes
     * mTargetPos only when the snap scroller reaches its final X, and drawWheelItems marks a
     * drawable as selected only for this position.
     */
    var selectedPos = -1;

    /**
     * Adapter position the current snap heads to; set by show, setSelected and adjustPos, and
     * copied into selectedPos when the snap ends.
     */
    var mTargetPos = -1;

    /**
     * 当前触电x
     */
    var lastWheelTouchX: Float = -1.0f;

    var lastWheelTouchY: Float = -1f;

    var onWheelItemSelectListener: OnWheelItemSelectListener? = null

    //角度选择状态
    lateinit var itemStates: Array<ItemState>

    /**
     * Fling distance runs in item-width units: update converts each change of currX into degrees,
     * one itemWidth per itemAngle.
     */
    private val mFlingScroller = Scroller(App.instance(), LinearInterpolator())

    /**
     * Snap positions are degrees multiplied by 1000 and held as ints, so an angle of -47.5 is
     * stored as -47500 and each step is divided by 1000 again in update.
     */
    private val mAdjustScroller = Scroller(App.instance(), DecelerateInterpolator())

    /**
     * Last frame handed to layoutWheel, -1 until the first non-empty layout; onLayout compares
     * against these to skip re-layout when nothing moved.
     */
    var mLeft = -1;
    var mTop = -1;
    var mWidth = -1;
    var mHeight = -1;

    //是否改变,布局
    private var requiresUpdate: Boolean = false

    var onWheelAngleChangeListener: OnWheelAngleChangeListener? = null

    var onWheelItemVisibilityChangeListener: OnWheelItemVisibilityChangeListener? = null

    /**
     * While this flag is true, onDraw calls update to advance the fling or snap. update clears it
     * once both scrollers are idle and the wheel is not being dragged.
     */
    private fun setRequiresUpdate(requiresUpdate: Boolean) {
        this.requiresUpdate = requiresUpdate
    }

    /**
     * Sets the `Drawable` that defines the selection indicator.
     */
    private fun setSelectionDrawable(selectionDrawable: Drawable?) {
        this.selectionDrawable = selectionDrawable
        invalidate()
    }


    /**
     * Sets the item angle, in degrees.
     */
    private fun setWheelItemAngle(angle: Float) {
        // The padding is folded into the stored angle, and the count truncates: angle 40 with
        // padding 5 gives itemAngle 45 and itemCount 8.
        itemAngle = angle + itemAnglePadding
        itemCount = calculateItemCount(itemAngle)
        if (wheelBounds != null) {
            invalidate()
        }
    }

    private fun setWheelItemCount(count: Int) {
        // This path adds no padding: a count of 8 gives itemAngle 45.
        itemCount = count
        itemAngle = calculateItemAngle(count)
        if (wheelBounds != null) {
            invalidate()
        }
    }

    private fun calculateItemAngle(itemCount: Int): Float {
        return 360.0f / itemCount.toFloat()
    }

    /**
     * The centre comes from the wheelPosition bits: LEFT alone puts it at x 0, RIGHT alone at the
     * full width, and both or neither at half the width; TOP and BOTTOM work the same for y. For a
     * 400x300 view with only BOTTOM set, the centre is (200, 300) before the offsets are added.
     */
    private fun setWheelBounds(measuredWidth: Int, measuredHeight: Int) {
        var relativeX = 0f
        relativeX += if (isPositionLeft()) 0f else .5f
        relativeX += if (isPositionRight()) .5f else 0f

        var relativeY = 0f
        relativeY += if (isPositionTop()) 0f else .5f
        relativeY += if (isPositionBottom()) .5f else 0f

        // obtain actual center coordinate
        val centerX = offsetX + measuredWidth * relativeX
        val centerY = offsetY + measuredHeight * relativeY
        var radius: Int = measureWheelRadius(wheelRadius, measuredWidth, measuredHeight)
        wheelBounds = Circle(centerX, centerY, radius.toFloat())

        if (null != wheelDrawable) {
            // The wheel drawable fills the circle's boundingRect, so drawWheel can rotate it about
            // the same centre the items use.
            wheelDrawable!!.bounds = wheelBounds!!.boundingRect
        }
    }

    /**
     * Item i rests at wheelToItemDistance from the centre, at -selectionAngle + i*itemAngle
     * degrees from the positive x axis; with y pointing down, positive angles turn clockwise on
     * screen. Each resting point is then rotated by the current angle. Its angleFromSelection is
     * angle + i*itemAngle: with itemAngle 30 and angle -60, item 2 sits at 0 and becomes the
     * transformer's selected item.
     */
    private fun layoutWheelItems() {
        // A distance of -1 is derived once and then kept: radius 500, itemHeight 120 and
        // wheelPadding 20 give 380. Later radius changes do not recompute it, because it is no
        // longer -1.
        if (wheelToItemDistance == -1) {
            wheelToItemDistance = (wheelBounds!!.radius - itemHeight - wheelPadding).toInt()
        }

        val radOfItemPadding: Float = Math.toRadians(itemAngle.toDouble()).toFloat()
        val radOfActualStartAngleFromY: Float = Math.toRadians(-selectionAngle.toDouble()).toFloat()
        val radOfActualAngle: Double = Math.toRadians(angle.toDouble())
        val cosOfActualAngle: Double = Math.cos(radOfActualAngle)
        val sinOfActualAngle: Double = Math.sin(radOfActualAngle)
        val centerX = wheelBounds!!.centerX
        val centerY = wheelBounds!!.centerY
        var selectedItemState: ItemState? = null
        var nearestTo = Float.MAX_VALUE
        // Assumes itemStates holds adapterItemCount entries; the adapter setter, reload and
        // addWheelItem resize both together.
        for (i in 0..adapterItemCount - 1) {
            val radOfDefaultItemAngle = radOfActualStartAngleFromY + radOfItemPadding * i
            val actualItemAngle = angle + itemAngle * i


            val originalX =
                wheelBounds!!.centerX + wheelToItemDistance * Math.cos(radOfDefaultItemAngle.toDouble()).toFloat()
            val originalY =
                wheelBounds!!.centerY + wheelToItemDistance * Math.sin(
                    radOfDefaultItemAngle.toDouble()
                ).toFloat()
            // Standard 2D rotation of the resting point about the centre by the current angle,
            // computed once from the shared cosine and sine.
            val actualX =
                centerX + ((originalX - centerX) * cosOfActualAngle - (originalY - centerY) * sinOfActualAngle).toFloat()
            val actualY =
                centerY + ((originalX - centerX) * sinOfActualAngle + (originalY - centerY) * cosOfActualAngle).toFloat()

            val itemState = itemStates.get(i)
            val bounds = itemState.bounds
            // Bounds are itemWidth by itemHeight, centred on the rotated point and truncated to
            // whole pixels.
            bounds.set(
                (actualX - itemWidth / 2).toInt(),
                (actualY - itemHeight / 2).toInt(),
                (actualX + itemWidth / 2).toInt(),
                (actualY + itemHeight / 2).toInt()
            )

            //据中间角度
            itemState.angleFromSelection = actualItemAngle
            itemState.adapterPosition = i
            // The item closest to angle 0 is handed to the item transformer as the selected one.
            // With no adapter items selectedItemState stays null and nothing is handed over.
            if (Math.abs(actualItemAngle) < nearestTo) {
                nearestTo = Math.abs(actualItemAngle)
                selectedItemState = itemState;
            }
        }
        //判断中间角度
        selectedItemState?.let { itemTransformer.layout(it) }
        invalidate()
    }

    /**
     * Runs on every update frame once no fling is active and the wheel is not dragged. Returning
     * while a snap runs means the target is chosen once per snap. It picks the item with the
     * smallest absolute angle from selection and scrolls by that angle over 400 ms. Example with
     * itemAngle 30 and angle -47.5: item 1 is at -17.5 and item 2 at 12.5, so item 2 wins and the
     * scroll runs from -47500 to -60000.
     */
    private fun adjustPos() {
        if (!mAdjustScroller.isFinished) {
            return;
        }
        // Reaching the snap step shows the ring again after ACTION_DOWN hid it.
        showRing()
        var nearestTo = Float.MAX_VALUE
        var adapterPosition = -1;
        //判断距离中间角度状态
        for (itemState in itemStates) {
            var abs = Math.abs(itemState.angleFromSelection)
            if (abs < nearestTo) {
                nearestTo = abs
                adapterPosition = itemState.adapterPosition;
            }
        }
        mTargetPos = adapterPosition;
        // Once the wheel rests on an item, no further scroll starts. Differences below a
        // thousandth of a degree usually truncate to equal ints and are skipped as well.
        if (nearestTo != 0f) {
            var startX = (angle * 1000).toInt()
            var endX = ((angle - itemStates[adapterPosition].angleFromSelection) * 1000).toInt()
            if (startX != endX) {
                mAdjustScroller.startScroll(
                    startX, 0,
                    endX - startX, 0, 400
                )
                lastAdjustAngle = startX;
            }
        }
    }

    /**
     * Each helper tests one bit of wheelPosition; setWheelBounds combines them into the centre's
     * fractions.
     */
    private fun isPositionLeft() =
        hasMask(wheelPosition, LEFT_MASK)

    private fun isPositionRight() =
        hasMask(wheelPosition, RIGHT_MASK)

    private fun isPositionTop() =
        hasMask(wheelPosition, TOP_MASK)

    private fun isPositionBottom() =
        hasMask(wheelPosition, BOTTOM_MASK)

    /**
     * Obtained on the first drag and cleared on later ones; only ACTION_CANCEL recycles it, after
     * flingWheel has read it.
     */
    var velocityTracker: VelocityTracker? = null

    //轮盘
    var wheelBounds: Circle? = null

    //上一次转动角度
    var lastTouchAngle = -1.0f


    /**
     * Set by startWheelDrag and cleared by flingWheel on ACTION_UP, ACTION_CANCEL or a touch
     * outside the circle. While it is true, update skips the snap and drawables are never
     * requested as selected.
     */
    var isDraggingWheel = false


    /**
     * Item under the finger at ACTION_DOWN; ACTION_UP reports a click only if the same item is
     * still under the finger.
     */
    var clickedItem: ItemState? = null

    /**
     * -1 until an adapter is set; afterwards it must equal the sizes of itemStates and
     * itemCacheArray, since the loops index both with it.
     */
    var adapterItemCount = -1

    /**
     * 转盘,选择图片
     */
    private var selectionDrawable: Drawable? = null

    lateinit var empityItemDrawable: Drawable;


    companion object {
        /**
         * In degrees, compared against the absolute value of draggedAngle.
         */
        private const val CLICK_MAX_DRAGGED_ANGLE = 0.7f

        /**
         * Used both as the default style resource, where 0 means none, and as the default for
         * radius and item sizes.
         */
        private const val NEVER_USED = 0
        /**
         * Bit flags for wheelPosition; they combine, so LEFT|TOP is 5.
         */
        private const val LEFT_MASK = 1 shl 0
        private const val RIGHT_MASK = 1 shl 1
        private const val TOP_MASK = 1 shl 2
        private const val BOTTOM_MASK = 1 shl 3
        /**
         * One rect shared by all instances and reused for every item in the draw loop; it holds
         * the transformer's output only until that item is drawn.
         */
        private val sTempRect = Rect()
        /**
         * Empty ItemDrawable is shared in the class
         */
        private var EMPTY_CACHE_ITEM = CacheItem(false, true, true, null)
    }

    /**
     * When true, positions outside the adapter range are not empty; they wrap through Circle.wrap.
     */
    var isRepeatable = false;


    /**
     * One slot per adapter position, left null until getCacheItem first creates it for that
     * position.
     */
    lateinit var itemCacheArray: Array<CacheItem?>

    /**
     * sets adapter, which holds all items to display.
     */
    var adapter: WheelAdapter? = null
        set(adapter) {
            // Replacing the adapter drops all cached drawables and item states. The new states
            // keep empty bounds until the next layoutWheelItems, because this setter only
            // invalidates.
            field = adapter
            if (null == adapter) {
                throw NullPointerException()
            }
            val count = adapter.getCount()
            itemCacheArray = arrayOfNulls<CacheItem>(count)
            adapterItemCount = count
            itemStates = Array(count) {
                ItemState()
            }
            invalidate()
        }

    private var itemCount = 0

    /**
     * Called on every assignment to angle, including each animation frame.
     */
    interface OnWheelAngleChangeListener {
        fun onWheelAngleChange(angle: Float)
    }


    /**
     * Fired only when a snap settles on a position different from rawSelectedPosition.
     */
    interface OnWheelItemSelectListener {
        fun onWheelItemSelected(
            view: WheelView,
            position: Int,
            item: WheelData
        )
    }
    /**
     * isSelected is true when the clicked position equals the last settled position.
     */
    interface OnWheelItemClickListener {
        fun onWheelItemClick(
            view: WheelView,
            position: Int,
            isSelected: Boolean
        )
    }

    /**
     * Fired only on transitions, when an item starts or stops passing the draw filter in
     * drawWheelItems.
     */
    interface OnWheelItemVisibilityChangeListener {
        fun onItemVisibilityChange(
            adapter: WheelViewAdapter<WheelData>,
            position: Int,
            visible: Boolean
        )
    }


    /**
     * 用于绘制
     */
    var wheelDrawable: Drawable? =null

    /**
     * Determines whether to rotate the wheel drawable when begin spin animation.
     */
    var isWheelDrawableRotatable = true

    /**
     * Degrees between neighbouring items; stays -1 unless the attributes give a count, an angle,
     * or a radius and distance.
     */
    var itemAngle = -1.0f

    var itemAnglePadding = -1.0f

    /**
     * 中间线
     */
    var selectionAngle = -1.0f

    var selectionPadding = -1

    var wheelPadding = -1

    /**
     * -1 means derive it from the radius on the next layout.
     */
    var wheelToItemDistance = -1

    var itemWidth = -1

    var itemHeight = -1

    /**
     * Read with getLayoutDimension, so match_parent in XML arrives as -1 and makes the wheel fit
     * the view; a missing attribute gives 0.
     */
    var wheelRadius = -1

    var offsetX = -1

    /**
     * onMeasure overwrites this on every measure pass, so the XML value holds only until the first
     * measure.
     */
    var offsetY = -1

    /**
     * Being a data class, equality compares fields. The click check therefore matches the same
     * state object while its bounds, angle and position are unchanged.
     */
    data class ItemState(
        val wheelView: WheelView? = null,
        var bounds: Rect = Rect(),//自身所占控件区域（自身得到位置）
        var angleFromSelection: Float = -1.0f,//自身距当前选择的角度
        var adapterPosition: Int = -1//Adapter对应的位置
    )


    /**
     * Installs the adapter, which rebuilds all per-item arrays, and then animates the wheel from
     * 90 degrees back to 0 over 500 ms. The scroll starts at 90000 and the angle is set to 90
     * right after, so the per-frame deltas bring the angle to exactly 0, where position 0 sits
     * once settled.
     */
    fun show(adapter: WheelAdapter, data: Any?) {
        this.adapter = adapter
        adapter.onDownloadIconListener = object :
            WheelArrayAdapter.OnDownloadIconListener {
            override fun onIconDownloaded(position: Int) {
                // Ignores downloads for positions that no longer exist, for example after reload
                // shrank the list.
                if (position > adapterItemCount - 1) return
                itemCacheArray[position]?.dirty = true
                invalidate()
            }
        }
        mData = data

        /**
         * 90 degrees in the snap scroller's thousandths, scrolled down to 0.
         */
        mAdjustScroller.startScroll(90000, 0, -90000, 0, 500)//顶部回正
        lastAdjustAngle = 90000;

        setRequiresUpdate(true)
        angle = 90f
        mTargetPos = 0
        selectedPos = -1;

        //中转更值图初始化
        selectionDrawable?.let { selectionTransformer.init(it) }
        rawSelectedPosition = 0;
        showRing();
    }

    /**
     * Only re-initialises the selection transformer with the ring drawable; the wheel angle and
     * selection are untouched.
     */
    fun hide() {
        selectionDrawable?.let { selectionTransformer.init(it) }
    }

    /**
     * Forces the next draw to fetch a new drawable from the adapter; a slot that was never drawn
     * is still null and is left as is.
     */
    fun notifyItemChange(position: Int){
        itemCacheArray[position]?.dirty = true
        invalidate()
    }

    /**
     * Swaps the adapter's items in place and rebuilds every per-item array. It calls
     * layoutWheelItems directly, so the wheel must already have been laid out. Then it scrolls
     * back to the previous selection, clamped to the new count: selection 5 with 3 new items goes
     * to 2.
     */
    fun reload(data: ArrayList<WheelData>){
        adapter!!.items.clear()
        adapter!!.items.addAll(data)
        val count = adapter!!.getCount()
        itemCacheArray = arrayOfNulls<CacheItem>(count)
        adapterItemCount = count
        itemStates = Array(count) {
            ItemState()
        }
        layoutWheelItems()
        // A shorter list moves the selection to its last item.
        val keptPosition = minOf(rawSelectedPosition, count - 1)
        // Clearing it makes onSelectedPosition treat the kept position as new, so the select
        // listener fires again once the scroll settles.
        rawSelectedPosition=-1
        setSelected(keptPosition)
    }

    /**
     * Reads the last settled position, which show sets to 0; during a drag or snap it still names
     * the previous item.
     */
    fun getSelectedItem():WheelData{
        return adapter!!.getItem(rawSelectedPosition)
    }

    /**
     * Assigned in initWheelView and replaceable by the selectionTransformer attribute.
     */
    lateinit var selectionTransformer: WheelSelectionTransformer

    /**
     * Bit flags from the wheelPosition attribute; 0 centres the wheel in both axes.
     */
    var wheelPosition = -1


    /**
     * Default transformers are installed first, so that attributes in the three-argument
     * constructor can replace them.
     */
    constructor(context: Context) : super(context) {
        initWheelView()
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initWheelView();

        // Passing NEVER_USED as the default style resource means no fallback style beyond
        // defStyle.
        val style: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.WheelView, defStyle, NEVER_USED)
        var selectionColor: Int
        // The selectionDrawable attribute becomes the shared drawable for empty positions;
        // selectionColor is read only when that attribute is missing, and then builds an oval
        // selection drawable.
        var drawable = style.getDrawable(R.styleable.WheelView_selectionDrawable)
        if (null != drawable) {
            setEmptyItemDrawable(drawable)
        } else {
            if (style.hasValue(R.styleable.WheelView_selectionColor)) {
                selectionColor = style.getColor(R.styleable.WheelView_selectionColor, Color.TRANSPARENT)
                setSelectionColor(selectionColor)
            }
        }

        selectionPadding = style.getDimensionPixelSize(R.styleable.WheelView_selectionPadding, 0)
        isRepeatable = style.getBoolean(R.styleable.WheelView_repeatable, false)
        isWheelDrawableRotatable = style.getBoolean(R.styleable.WheelView_wheelDrawableRotatable, true)
        selectionAngle = style.getFloat(R.styleable.WheelView_selectionAngle, 0.0f)
        // match_parent yields -1, which measureWheelRadius turns into half the smaller padded
        // side.
        wheelRadius = style.getLayoutDimension(R.styleable.WheelView_radius, NEVER_USED)
        offsetX = style.getDimensionPixelSize(R.styleable.WheelView_offsetX, 0)
        offsetY = style.getDimensionPixelSize(R.styleable.WheelView_offsetY, 0)
        // A missing attribute leaves -1, so the distance is derived from the radius in
        // layoutWheelItems.
        wheelToItemDistance =
            style.getLayoutDimension(R.styleable.WheelView_itemToWheelDistance, -1)
        var count = style.getInteger(R.styleable.WheelView_wheelItemCount, 0)
        itemAnglePadding = style.getFloat(R.styleable.WheelView_itemAnglePadding, 0.0f)
        wheelDrawable = style.getDrawable(R.styleable.WheelView_wheelDrawable)

        // An explicit count wins; the itemAngle attribute is read only when the count is 0.
        if (count != 0) {
            setWheelItemCount(count)
        }else{
            var wheelItemAngle = style.getFloat(R.styleable.WheelView_itemAngle, .0f)
            if (0.0f != wheelItemAngle) {
                setWheelItemAngle(wheelItemAngle);
            }
        }

        itemWidth = style.getDimensionPixelSize(R.styleable.WheelView_itemWidth, NEVER_USED)
        itemHeight = style.getDimensionPixelSize(R.styleable.WheelView_itemHeight, NEVER_USED)
        // With no count but a positive radius and distance, the spacing comes from calculateAngle
        // and replaces any itemAngle attribute: radius 50 and distance 100 give 2*asin(0.5), which
        // is 60 degrees.
        if (count == 0) {
            if (wheelToItemDistance > 0 && wheelRadius>0) {
                // setWheelItemAngle adds the padding.
                itemAngle = calculateAngle(wheelRadius.toFloat(), wheelToItemDistance.toFloat())
                setWheelItemAngle(itemAngle)
            }
        }
        val itemTransformerClassName = style. getString(R.styleable.WheelView_itemTransformer)
        if (null != itemTransformerClassName) {
            itemTransformer = validateAndInstantiate<WheelItemTransformer>(
                itemTransformerClassName,
                WheelItemTransformer::class
            )
                    ?: throw NullPointerException()
        }
        val selectionTransformerClassName =
            style.getString(R.styleable.WheelView_selectionTransformer)
        if (null != selectionTransformerClassName) {
            selectionTransformer = validateAndInstantiate<WheelSelectionTransformer>(
                selectionTransformerClassName,
                WheelSelectionTransformer::class
            ) ?: throw NullPointerException()
        }
        wheelPadding = style.getDimensionPixelSize(R.styleable.WheelView_wheelPadding, 0)
        // Read last among the geometry attributes; it is only used once setWheelBounds runs at
        // layout.
        wheelPosition = style.getInt(R.styleable.WheelView_wheelPosition, 0)
        // A ring drawable replaces the selection colour's oval; without one the oval stays.
        style.getDrawable(R.styleable.WheelView_selectionRingDrawable)?.let { setSelectionDrawable(it) }
        // The TypedArray must be recycled once; no attribute may be read after this.
        style.recycle()
    }

    /**
     * 边框尺寸
     */
    var viewBounds: Rect = Rect();

    /**
     * Sets the `Drawable` color that defines the selection indicator.
     */
    private fun setSelectionColor(color: Int) {
        setSelectionDrawable(createOvalDrawable(color))
    }


    /**
     * EMPTY_CACHE_ITEM lives in the companion object, so the last call on any WheelView sets the
     * empty drawable for every instance.
     */
    fun setEmptyItemDrawable(emptyDrawable: Drawable) {
        this.empityItemDrawable = emptyDrawable
        EMPTY_CACHE_ITEM.drawable = emptyDrawable
        if (wheelBounds != null) {
            invalidate()
        }
    }


    /**
     * Creates an `OvalShape` Drawable with the specified color.
     */
    private fun createOvalDrawable(color: Int): Drawable {
        // The colour goes on the shape's paint; the bounds are set later by layoutRing.
        val ovalShapeDrawable = ShapeDrawable(OvalShape())
        val paint: Paint = ovalShapeDrawable.getPaint()
        paint.color = color
        return ovalShapeDrawable
    }


    /**
     * -1 means fit: half the smaller padded side, so 400x300 with 10 px padding everywhere gives
     * min(380, 280)/2 = 140. Any other value, including 0, is used as given.
     */
    private fun measureWheelRadius(
        wheelRadius: Int,
        measuredWidth: Int,
        measuredHeight: Int
    ): Int {
        return if (wheelRadius == -1) {
            Math.min(
                measuredWidth - paddingLeft - paddingRight,
                measuredHeight - paddingTop - paddingBottom
            ) / 2
        } else {
            wheelRadius
        }
    }


    /**
     * EXACTLY returns the spec size, AT_MOST the smaller of spec and wanted size, and UNSPECIFIED
     * the wanted size. AT_MOST 300 with size 500 gives 300. No state bits are added to the result.
     */
    private fun resolveSizeAndState(size: Int, measureSpec: Int): Int {
        val specMode = View.MeasureSpec.getMode(measureSpec)
        val specSize = View.MeasureSpec.getSize(measureSpec)
        return if (if (specMode != View.MeasureSpec.AT_MOST) specMode == View.MeasureSpec.EXACTLY else specSize < size) {
            specSize
        } else {
            size
        }
    }


    /**
     * The wheel and ring are rebuilt only when the frame's position or size changes, so an
     * unchanged layout pass keeps the current geometry.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        //变化是,并且不相同
        if ((mWidth != width) || (mHeight != height) || mLeft != left ||mTop!=top) {
            layoutWheel(left, top, width, height)
            layoutRing()
        }
        super.onLayout(changed, left, top, right, bottom)
    }


    /**
     * Deduplicates, so repeated snaps onto the same item notify the listener only once.
     */
    private fun onSelectedPosition(position: Int) {
        if (rawSelectedPosition == position) {
            return
        }
        rawSelectedPosition = position;
        if (onWheelItemSelectListener != null) {
            onWheelItemSelectListener?.onWheelItemSelected(this, position,adapter!!.getItem(position))
        }
    }

    /**
     * A zero-size frame returns before the stored frame is updated, so onLayout still sees a
     * change and retries on the next pass.
     */
    private fun layoutWheel(
        left: Int,
        top: Int,
        width: Int,
        height: Int
    ) {
        if (width == 0 || height == 0) {
            return
        }
        mLeft = left
        mTop = top
        mWidth = width
        mHeight = height
        viewBounds.set(left, top, width + left, top + height)
        setWheelBounds(width, height)
        layoutWheelItems()
    }

    /**
     * Without an exact width or height, the wheel asks for its diameter plus padding, or for the
     * spec size when there is no radius. An EXACTLY dimension starts at -1 and resolves to the
     * spec size anyway.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val widthSpecSize: Int = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightMeasureSize = View.MeasureSpec.getSize(heightMeasureSpec)
        var width = widthSpecSize
        var height: Int = -1

        if (widthMode != View.MeasureSpec.EXACTLY) {
            if (wheelRadius >= 0) {
                width = paddingLeft + wheelRadius * 2 + paddingRight
            }
        } else {
            width = -1
        }

        if (heightMode != View.MeasureSpec.EXACTLY) {
            if (wheelRadius >= 0) {
                height = paddingTop + wheelRadius * 2 + paddingBottom
            } else {
                height = heightMeasureSize
            }
        }
        width = Math.max(width, suggestedMinimumWidth)
        height = Math.max(height, suggestedMinimumHeight)
        val resolvedWidth = resolveSizeAndState(width, widthMeasureSpec)
        val resolvedHeight = resolveSizeAndState(height, heightMeasureSpec)

        // Shifts the centre vertically relative to the measured height: radius 300 in a 400 px
        // tall view gives offsetY 100.
        offsetY = wheelRadius - resolvedHeight / 2

        setMeasuredDimension(resolvedWidth, resolvedHeight)
    }

    /**
     * Item pos sits at selection when angle equals minus this value: position 3 with itemAngle 30
     * needs angle -90.
     */
    private fun getAngleForPosition(pos:Int):Float{
        return pos * itemAngle //计算当前角度的Angle
    }

    /**
     * 滑动到对应位置
     */
    public fun setSelected(pos:Int) {
        val angleForPosition = getAngleForPosition(pos)
        // Relative scroll needed to reach the target: angle -10, itemAngle 30 and pos 2 give a
        // target of -60, so the delta is -50, scrolled from -10000 by -50000.
        val destAngle: Float = -1 * angleForPosition - angle;
        val startX = (angle*1000).toInt();
        selectedPos = -1;
        mTargetPos = pos
        itemCacheArray[pos]?.dirty = true
        Logger.d("move angel:${destAngle},start:$startX,position angel:${angleForPosition}");
        // The delta is truncated to whole degrees before scaling, so -50.7 scrolls by -50000;
        // adjustPos snaps away the remaining fraction once this scroll ends.
        mAdjustScroller.startScroll(startX, 0, destAngle.toInt() * 1000, 0, 300)
        lastAdjustAngle  = startX;
        setRequiresUpdate(true)
        // onDraw runs the scroll, so an idle wheel must draw again.
        invalidate()
    }

    /**
     * 处理触摸及投掷情况
     *
     * @param event
     * @return
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // wheelBounds must exist, so touches are only handled after layout.
        if (null == event) {
            return false
        }
        val touchX = event.x
        val touchY = event.y
        // Leaving the circle ends the drag with a fling and hands the event back.
        if (!wheelBounds!!.contains(touchX, touchY)) {  //判断外部事件
            if (isDraggingWheel) {
                flingWheel()
            }
            return false
        }

        when (event.action and MotionEvent.ACTION_MASK) {
            // A click needs a listener, the same item under the finger as at ACTION_DOWN, and
            // almost no rotation.
            MotionEvent.ACTION_UP -> {
                //点击事件的处理
                if (null != onItemClickListener && null != clickedItem && clickedItem == getClickItem(
                        touchX,
                        touchY
                    ) && Math.abs(draggedAngle) < CLICK_MAX_DRAGGED_ANGLE
                ) {
                    onItemClickListener!!.onWheelItemClick(
                        this,
                        clickedItem!!.adapterPosition,
                        clickedItem!!.adapterPosition == rawSelectedPosition
                    )
                }

                if (isDraggingWheel) {
                    flingWheel()
                }
            }
            // flingWheel runs before the tracker is recycled, because it reads the tracker's
            // velocity.
            MotionEvent.ACTION_CANCEL -> {
                if (isDraggingWheel) {
                    flingWheel()
                }
                if (null != velocityTracker) {
                    velocityTracker!!.recycle()
                    velocityTracker = null
                }
            }
            // Stops any running fling or snap, records the touched item and hides the ring until
            // the next snap.
            MotionEvent.ACTION_DOWN -> {
                if (!isDraggingWheel) {
                    startWheelDrag(event, touchX, touchY)
                }
                clickedItem = getClickItem(touchX, touchY)
                hideRing()
            }MotionEvent.ACTION_MOVE ->{
                // A drag that begins with a move, such as a finger entering the circle, only
                // records the reference angle; rotation starts with the next move.
                if (!isDraggingWheel) {
                    startWheelDrag(event, touchX, touchY)
                    return true
                }
                velocityTracker!!.addMovement(event)
                calcDraggedAngle(touchX, touchY)
                // Clearing the flag keeps onDraw from running snap steps while the finger controls
                // the angle.
                if (requiresUpdate) {
                    setRequiresUpdate(false)
                }
                layoutWheelItems()
            }
        }
        return true
    }

    /**
     * Turns finger movement into rotation. The touch angle about the centre is compared with the
     * previous one through Circle.shortestAngle, its sign flipped, and the result is added to the
     * wheel angle. Past either end of the list the delta is divided by 3, so a 6-degree move turns
     * the wheel 2 degrees.
     */
    private fun calcDraggedAngle(touchX: Float, touchY: Float) {
        lastWheelTouchX = touchX;
        lastWheelTouchY = touchY;
        val touchAngle = wheelBounds!!.angleToDegree(touchX, touchY)
        var diff: Float = Circle.shortestAngle(touchAngle, lastTouchAngle)
        diff *= -1f;
        if (isRollOver) {
            diff /= 3f
        }
        addAngle(diff)
        lastTouchAngle = touchAngle
        draggedAngle += diff
    }

    /**
     * True when item 0 is past selection on the positive side (angle above 0) or the last item is
     * past it on the negative side: with 5 items 30 degrees apart, outside the range -120 to 0.
     */
    private val isRollOver: Boolean
        get() {
            val firstItemAngle = itemStates[0].angleFromSelection
            if (firstItemAngle > 0f) {
                return true
            }
            val lastItemAngle =
                itemStates[adapterItemCount - 1].angleFromSelection
            return lastItemAngle < 0f
        }

    private fun addAngle(diff:Float){
        angle = angle + diff
    }

    /**
     * 根据角度确定点击事件
     */
    private fun getClickItem(touchX: Float, touchY: Float): ItemState? {
        for(itemState in itemStates){
            if (itemState.bounds.contains(touchX.toInt(), touchY.toInt()) && (Math.abs(itemState.angleFromSelection)) < 90) {
                return itemState
            }
        }
        return null
    }

    /**
     * 开始拖动
     */
    private fun startWheelDrag(event: MotionEvent, touchX: Float, touchY: Float) {
        // Force-finishing both scrollers freezes any animation at the current angle, so the finger
        // takes over from there.
        isDraggingWheel = true
        draggedAngle = 0.0f
        selectedPos = -1;

        if (null == velocityTracker) {
            velocityTracker = VelocityTracker.obtain()
        } else {
            velocityTracker!!.clear()
        }
        velocityTracker!!.addMovement(event)

        lastTouchAngle = wheelBounds!!.angleToDegree(touchX, touchY)
        mFlingScroller.forceFinished(true)
        mAdjustScroller.forceFinished(true)
    }

    /**
     * 投掷事件处理
     */
    private fun flingWheel() {
        isDraggingWheel = false
        velocityTracker!!.computeCurrentVelocity(1000) //像素/秒
        //转到当前位置
        var currPos = angle;
        if (currPos > 0) {
            currPos = 0.0f
        }
        //计算距离0位置滑动的位置
        val flingItems = Math.rint(Math.abs(currPos / itemAngle).toDouble()).toFloat()

        val xVelocity = velocityTracker!!.xVelocity
        //顺时针,负向惯性
        val minY = 0f;
        val totalDy = flingItems * itemWidth
        var minX = 0;
        //第一次随意惯性滑动
        lastWheelTouchY = minY;
        if (xVelocity > 0) {
            lastWheelTouchX = minX.toFloat()
            mFlingScroller.fling(
                minX, 0, xVelocity.toInt(), 0, 0, totalDy.toInt(),
                0, 0
            )
        } else if (xVelocity < 0) {
            lastWheelTouchX = -1 * totalDy;
            minX = -1 * (adapterItemCount - 1) * itemWidth
            if (minX > lastWheelTouchX) {
                minX = -1 * (totalDy).toInt();
            }
            mFlingScroller.fling(
                -1 * (totalDy).toInt(), 0, xVelocity.toInt(), 0,
                minX, -1 * (totalDy).toInt(), 0, 0
            )
        }
        // Runs one step immediately; onDraw keeps stepping while the flag stays set.
        setRequiresUpdate(true)
        updateWheelStateIfReq()
    }


    /**
     * One animation step runs before drawing. Each step changes angle, whose setter re-lays out
     * and invalidates, so frames keep coming until update clears requiresUpdate.
     */
    override fun onDraw(canvas: Canvas?) {
        updateWheelStateIfReq()
        if (null == wheelBounds) {
            return
        }
        if (null != wheelDrawable && null != canvas) {
            drawWheel(canvas)
        }
        if (null != adapter && adapterItemCount > 0 && null != canvas) {
            drawWheelItems(canvas)
        }
        drawRing(canvas!!)
    }

    private fun updateWheelStateIfReq() {
        if (!requiresUpdate) {
            return
        }
        update()
    }

    /**
     * Fling first, then snap. A fling step converts scroller pixels to degrees: 50 px with
     * itemWidth 100 and itemAngle 30 is 15 degrees. If the step would pass -itemAngle*count, which
     * is -180 for 6 items of 30, the step is halved and the fling stopped. The snap step then
     * brings the wheel to rest on an item.
     */
    private fun update() {
        if (mFlingScroller.computeScrollOffset()) {
            var mCurrX = mFlingScroller.currX
            val diffX = mCurrX - lastWheelTouchX
            var diffAngle = (diffX / itemWidth) * itemAngle
            if (angle + diffAngle < -1 * itemAngle * adapterItemCount) {
                diffAngle /= 2;//惯性滑动,没有转圈的速度感
                mFlingScroller.forceFinished(true);
            }
            addAngle(diffAngle)
            lastWheelTouchX = mFlingScroller.currX.toFloat()
        } else if (!isDraggingWheel) {
            adjustPos()
            if (mAdjustScroller.computeScrollOffset()) {
                // Reaching finalX marks the snap as settled: the target is committed, listeners
                // are told, and its drawable is refetched with the selected flag.
                if (mAdjustScroller.currX == mAdjustScroller.finalX) {
                    selectedPos = mTargetPos;
                    onSelectedPosition(selectedPos);
                    Logger.d("selectedPos:$selectedPos,target:$mTargetPos")
                    //设置成为选择中心该图片中心
                    itemCacheArray[selectedPos]?.dirty = true
                }
                // Delta since the last frame, in thousandths: currX -52000 after -50000 turns the
                // wheel by -2 degrees.
                var diff: Float = (mAdjustScroller.currX - lastAdjustAngle).toFloat()
                diff /= 1000
                addAngle(diff)
                lastAdjustAngle = mAdjustScroller.currX;
            } else {
                setRequiresUpdate(false)
            }
        }
    }

    /**
     * 画转盘(可拖动)
     */
    private fun drawWheel(canvas: Canvas) {
        // The canvas is rotated about the wheel centre so the drawable turns with the items; save
        // and restore keep the rotation off the items drawn afterwards.
        if (isWheelDrawableRotatable) {

            canvas.save()
            canvas.rotate(
                angle,
                wheelBounds!!.centerX,
                wheelBounds!!.centerY
            )

            wheelDrawable!!.draw(canvas)
            canvas.restore()
        } else {  //drawable 不可旋转,设置背景
            wheelDrawable!!.setBounds(
                0,
                0,
                width,
                271
            )
            wheelDrawable!!.draw(canvas)
        }
    }

    /**
     * 画项
     */
    private fun drawWheelItems(canvas: Canvas) {
        for (position in 0..adapterItemCount - 1) {
            val itemState = itemStates[position]
            itemTransformer.transform(itemState,sTempRect)
            //脏数据重新计算
            //1.item size.(独立的  重新计算item大小变化)


            val cacheItem = getCacheItem(position)
            if (null != cacheItem.drawable) {
                val itemSize: Int = sTempRect.width()
                val drawableSize: Int = cacheItem.drawable!!.getBounds().width()
                if (drawableSize != itemSize) {
                    cacheItem.dirty = true
                }
            }
            if (Rect.intersects(sTempRect, viewBounds) &&
                Math.abs(itemState.angleFromSelection) <= 90
            ) {
                // Dirty entries ask the adapter for a drawable sized to the rect; the selected
                // flag is true only for the settled position while no drag runs.
                if (cacheItem.dirty && !cacheItem.isEmpty) { //独立,重新赋边界
                    cacheItem.drawable = adapter!!.getDrawable(
                        position, sTempRect,
                        !isDraggingWheel && position == selectedPos
                    )
                    cacheItem.dirty = false
                }
                if (!cacheItem.isVisible) {
                    cacheItem.isVisible = true
                    if (null != onWheelItemVisibilityChangeListener) {
                        onWheelItemVisibilityChangeListener!!.onItemVisibilityChange(
                            adapter!!,
                            position,
                            true
                        )
                    }
                }
                val drawable = cacheItem.drawable
                if (drawable != null) {
                    drawable.setBounds(sTempRect)
                    drawable.draw(canvas)
                }
            } else {
                if (cacheItem.isVisible) {
                    cacheItem.isVisible = false
                    if (null != onWheelItemVisibilityChangeListener) {
                        onWheelItemVisibilityChangeListener!!.onItemVisibilityChange(
                            adapter!!, position, false
                        )
                    }
                }
            }
        }
    }

    lateinit var itemTransformer: WheelItemTransformer


    /**
     * Out-of-range positions are empty only without wrapping; with isRepeatable every position
     * maps into the adapter.
     */
    private fun isEmptyItemPosition(pos:Int):Boolean{
       return !isRepeatable && (pos<0 || pos>=adapterItemCount)
    }

    private fun getSelectedPosition(): Int {
        return rawPositionToAdapterPosition(rawSelectedPosition)
    }

    /**
     * Wrapping through Circle.wrap applies only when isRepeatable is set; otherwise raw and
     * adapter positions are the same.
     */
    private fun rawPositionToAdapterPosition(position: Int): Int {
        return if (isRepeatable) Circle.wrap(position, adapterItemCount) else position
    }


    /**
     * dirty starts true so the first visible draw fetches a drawable; isEmpty entries are never
     * refetched.
     */
    data class CacheItem(
        //Drawable非空表示宽度动态变化(Rect)
        var dirty: Boolean = true,
        var isVisible: Boolean = true,
        var isEmpty: Boolean = false,
        var drawable: Drawable? = null
    )

    /**
     * Creates each position's entry on first use and reuses it afterwards, so dirty flags and
     * drawables persist between frames.
     */
    private fun getCacheItem(position:Int):CacheItem{
        if (isEmptyItemPosition(position)) {
            // EMPTY_CACHE_ITEM lives in the companion object, so every WheelView shares it. It is
            // never marked dirty by the draw loop because isEmpty is true.
            return EMPTY_CACHE_ITEM
        }
        var cacheItem:CacheItem?
        if (itemCacheArray.get(position) == null) {
            cacheItem = CacheItem()
            itemCacheArray.set(position, cacheItem)
        } else {
            cacheItem = itemCacheArray.get(position)
        }
        return cacheItem!!;
    }

    /**
     * The ring is sized from the item width with integer division first: itemWidth 101 gives 50 *
     * 1.6, a radius of 80. It is centred one pixel left of the view's middle and 11.5 dp below
     * itemHeight. Runs only from onLayout, then resets the selection transformer for the new
     * bounds.
     */
    private fun layoutRing() {
        if (selectionDrawable == null) {
            return
        }
        val radius = ((itemWidth / 2) * 1.6).toInt()

        var ringCenterX = width/2-1;
        var ringCenterY = itemHeight+SystemUtils.dip2px(11.5f)
        selectionDrawable!!.setBounds( ringCenterX - radius, ringCenterY - radius,ringCenterX + radius, ringCenterY + radius);

        selectionTransformer.init(selectionDrawable!!)
    }

    /**
     * The transformer reports whether its animation continues; invalidating then draws the next
     * frame.
     */
    private fun drawRing(canvas: Canvas) {
        if (selectionDrawable == null) {
            return
        }
        val requiresUpdate = selectionTransformer.transform(selectionDrawable!!)
        selectionDrawable!!.draw(canvas)
        if (requiresUpdate) {
            invalidate()
        }
    }

    /**
     * Skipped without a ring drawable or without items; the ring reappears when a snap step runs
     * and hides on ACTION_DOWN.
     */
    private fun showRing(){
        if (selectionDrawable == null || adapterItemCount <=0) return;
        selectionTransformer.show()
        invalidate()
    }

    private fun hideRing(){
        if (selectionDrawable == null) return;
        selectionTransformer.hide()
        invalidate()
    }

    /**
     * Defaults that the itemTransformer and selectionTransformer attributes may replace.
     */
    private fun initWheelView() {
        itemTransformer =
            ScalingItemTransformer()
        selectionTransformer =
            FadingSelectionTransformer()
    }

    /**
     * Loads the named class, checks that it implements the expected type and creates it through
     * its no-argument constructor. A missing class, a wrong type or an unusable constructor
     * becomes an InflateException carrying a message.
     */
    private fun <T : Any> validateAndInstantiate(clazzName: String, clazz: KClass<T>): T? {
        var instance: T? = null
        var errorMessage: String? = null
        try {
            val klass = Class.forName(clazzName)
            if (clazz.java.isAssignableFrom(klass)) {
                try {
                    instance = klass.newInstance() as T
                } catch (e: InstantiationException) {
                    errorMessage = "No argumentless constructor for " + klass.simpleName
                } catch (e: IllegalAccessException) {
                    errorMessage = "The argumentless constructor is not public for " + klass.simpleName
                }
            } else {
                errorMessage = "Class inflated from xml (" + klass.simpleName + ") does not implement " + clazz.simpleName
            }
        } catch (e: ClassNotFoundException) {
            errorMessage = clazzName + " class was not found when inflating from xml"
        }
        if (errorMessage != null) {
            throw InflateException(errorMessage)
        }
        return instance
    }

    /**
     * Twice the arcsine of the ratio, in degrees: 50 over 100 gives 60.
     */
    private fun calculateAngle(
        innerRadius: Float,
        outerRadius: Float
    ): Float {
        return Math.toDegrees(Math.asin((innerRadius / outerRadius).toDouble())).toFloat() * 2.0f
    }


    /**
     * Truncates: 45 degrees gives 8 items, and 50 degrees gives 7.
     */
    private fun calculateItemCount(angle: Float): Int {
        return (360.0f / angle).toInt()
    }

    private fun hasMask(
        value: Int,
        mask: Int
    ): Boolean {
        // True only when every bit of the mask is set: 5 (LEFT|TOP) tested against TOP_MASK 4
        // gives 5 and 4 = 4.
        return value and mask == mask
    }

    /**
     * Appends items without touching existing cache entries or states; the new slots start null or
     * empty. Does nothing when no adapter is set.
     */
    fun addWheelItem(list: ArrayList<WheelData>) {
        adapter?.let {
            it.addItems(list)
            itemCacheArray = itemCacheArray.plus(arrayOfNulls<CacheItem>(list.size))
            adapterItemCount += list.size
            itemStates = itemStates.plus(Array(list.size){
                ItemState()
            });
            // Items may arrive before the wheel's first layout, which places them then.
            if (wheelBounds == null) requestLayout() else layoutWheelItems()
        }
    }
}
