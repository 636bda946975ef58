/*
 * Manages the overlay widgets drawn over the player. It creates each widget by reflection, binds
 * it to the player core and files it under a token. `showWidget` finds or creates a record, hides
 * lower-or-equal typed widgets for singletons, then `showWidgetInternal` inserts it into a showing
 * list kept sorted by function type and hands it to `PlayerFunctionRender` for drawing. Hiding can
 * mark a record as removing. Its release and its removal from the token map are deferred to one
 * runnable posted on the render view, so map iteration in `visitFunctionWidgets` is never
 * disturbed by removals.
 */
package com.qiniu.qplayer2ext.commonplayer.layer.function

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams
import androidx.annotation.RestrictTo
import com.qiniu.qplayer2ext.common.collection.Collections
import com.qiniu.qplayer2ext.commonplayer.ICommonPlayerCoreBinderProxy
import com.qiniu.qplayer2ext.commonplayer.ILogicProvider
import com.qiniu.qplayer2ext.commonplayer.data.CommonPlayableParams
import com.qiniu.qplayer2ext.commonplayer.data.CommonVideoParams
import com.qiniu.qplayer2ext.commonplayer.layer.IPlayerLayer
import com.qiniu.qplayer2ext.commonplayer.layer.function.BaseFunctionWidget.Configuration
import java.util.LinkedList

/**
 * 功能视图容器
 *
 */

class PlayerFunctionContainer <T2: ILogicProvider, T3: CommonPlayableParams, T4: CommonVideoParams>(
        private val mContext: Context,
        private val mPlayerCoreBinderProxy: ICommonPlayerCoreBinderProxy<T2, T3, T4>)
    : IPlayerLayer {

    /**
     * Render view that actually attaches and detaches widget views; it is also the view this layer
     * exposes through getView and the target for posting the deferred removal runnable.
     */
    private val mFunctionRender: PlayerFunctionRender<T2, T3, T4> = PlayerFunctionRender(mContext)

    /**
     * Per-widget bookkeeping: the widget, its config read once at creation, and the token handed
     * to callers.
     */
    private class FunctionWidgetRecord<T2: ILogicProvider, T3: CommonPlayableParams, T4: CommonVideoParams>(
            val widget: BaseFunctionWidget<T2, T3, T4>,
            val config: FunctionWidgetConfig,
            val token: FunctionWidgetToken<T2, T3, T4>) {
        // Mirrors every assignment onto the token, so token listeners are notified whenever
        // showing state is written here.
        var isShowing: Boolean = false
            set(value) {
                field = value
                token.isShowing = value
            }
        // Set once removal is queued; after that every show and hide path ignores the record and
        // class lookups skip it.
        var isRemoving: Boolean = false
        // Last layout params the widget was shown with; null until its first successful show.
        var layoutParams: FunctionWidgetLayoutParams? = null
        // Configuration to deliver through onConfigurationChanged when an already-showing widget
        // is re-shown with new layout params.
        var pendingDispatchConfiguration: Configuration? = null
    }

    /**
     * Tokens keep default reference equality, so lookups succeed only with the exact token
     * instance returned by showWidget.
     */
    private val mFunctionWidgetByToken = HashMap<FunctionWidgetToken<T2, T3, T4>, FunctionWidgetRecord<T2, T3, T4>>()

    /**
     * Showing records ordered by ascending function type; within one type, later shows come after
     * earlier ones.
     */
    private val mShowingWidget = ArrayList<FunctionWidgetRecord<T2, T3, T4>>()

    /**
     * Records waiting for onRelease and map removal in mRemoveWidgetRunnable.
     */
    private val mPendingRemoveWidget = LinkedList<FunctionWidgetRecord<T2, T3, T4>>()

    private val mOnFunctionWidgetVisibilityChangeListeners =
            Collections.safeIteratorList(
                    LinkedList<IOnFunctionWidgetVisibilityChangeListener<T2, T3, T4>>())

    /**
     * Guards against posting the removal runnable more than once before it runs.
     */
    private var mRemoveWidgetRunnableScheduled = false

    private val mRemoveWidgetRunnable = Runnable {
        // Clearing the flag and copying the queue before releasing means any removal queued during
        // onRelease lands in a fresh queue and schedules its own run.
        mRemoveWidgetRunnableScheduled = false
        val pendingRemoveWidgets = LinkedList(mPendingRemoveWidget)
        mPendingRemoveWidget.clear()
        for (record in pendingRemoveWidgets) {
            record.widget.onRelease()
            mFunctionWidgetByToken.remove(record.token)
        }
    }

    /**
     * True while iterating the token map; public show calls refuse to run then, since they could
     * insert into the map mid-iteration.
     */
    private var mVisitingFunctionWidgets = false

    private fun visitFunctionWidgets(action: (FunctionWidgetRecord<T2, T3, T4>) -> Unit) {
        mVisitingFunctionWidgets = true
        for ((_ , v) in mFunctionWidgetByToken) {
            action(v)
        }
        mVisitingFunctionWidgets = false
    }

    private val mShowingWidgetWithDisableOrientation =
            LinkedList<FunctionWidgetRecord<T2, T3, T4>>()


    /**
     * Never consumes the back press; always returns false.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun onBackPressed(): Boolean {
        return false
    }

    //region 对外暴露的公共 API
    fun showWidget(
            clazz: Class<out BaseFunctionWidget<T2, T3, T4>>,
            layoutParams: FunctionWidgetLayoutParams = EmptyLayoutParams): FunctionWidgetToken<T2, T3, T4>? {
        // Passes no configuration, so a newly shown widget gets onWidgetShow(null).
        return showWidget(
                clazz,
                layoutParams,
                null)
    }

    fun showWidget(
            clazz: Class<out BaseFunctionWidget<T2, T3, T4>>,
            layoutParams: FunctionWidgetLayoutParams,
            configuration: Configuration?)
            : FunctionWidgetToken<T2, T3, T4>? {
        // Refuses re-entrant calls made from inside a visit callback and returns null instead of a
        // token.
        if (mVisitingFunctionWidgets) {
            Log.e(TAG, "could not show widget when visiting function widgets")
            return null
        }
        // An existing, non-removing widget of the same class is reused unless its config asks for
        // a fresh instance.
        val r = findFunctionWidgetRecord(clazz)
        val lp =
                if (layoutParams == EmptyLayoutParams) {
                    r?.layoutParams ?: layoutParams
                } else {
                    layoutParams
                }
        if (r != null
                && !r.config.forceNewInstance) {
            // Singleton launch hides every other widget whose function type is greater than or
            // equal to the one being shown, keeping only lower types visible.
            if (r.config.launchType == FunctionWidgetConfig.LaunchType.Singleton) {
                visitFunctionWidgets { r1 ->
                    if (r1 != r) {
                        if (r1.layoutParams!!.functionType >= lp.functionType) {
                            // Hidden without forced removal, so the flag 0x10 rule decides whether
                            // each one is kept or queued for release.
                            hideWidgetInternal(r1, false)
                        }
                    }
                }
            }
            // For a reused record this may only update layout and configuration if it is already
            // showing.
            showWidgetInternal(r, lp, configuration)
            return r.token
        } else {
            if (r != null
                    && r.config.forceNewInstance) {
                Log.i(TAG, "forceNewInstance flag is true, so create a new instance")
            } else {
                Log.i(TAG, "widget is not created, create a new instance")
            }
            // Throws IllegalStateException when the class has no Context constructor or
            // construction fails.
            val widget = createWidget(clazz)
            if (widget != null) {
                val token = generatorToken(widget)
                widget.token = token
                val record = FunctionWidgetRecord(
                        widget,
                        widget.functionWidgetConfig,
                        token)
                if (record.config.launchType == FunctionWidgetConfig.LaunchType.Singleton) {
                    // The new record is not yet in the map here, so this visit only reaches
                    // previously created widgets.
                    visitFunctionWidgets { r1 ->
                        if (r1 != record) {
                            if (r1.layoutParams!!.functionType >= lp.functionType) {
                                hideWidgetInternal(r1, false)
                            }
                        }
                    }
                }
                // Binding happens before the first show so the widget can use the player core in
                // onWidgetShow.
                mPlayerCoreBinderProxy.bindCommonPlayerCore(widget)
                showWidgetInternal(record, lp, configuration)
                // Registered only after the show succeeds; showWidgetInternal can throw for an
                // unsupported function type, leaving nothing registered.
                mFunctionWidgetByToken[token] = record
                return token
            }
            return null
        }
    }

    fun showWidget(token: FunctionWidgetToken<T2, T3, T4>) {
        showWidget(token, null)
    }

    /**
     * Re-shows a hidden but kept widget with its stored layout params; it does nothing for
     * unknown, removing or already-showing tokens.
     */
    fun showWidget(
            token: FunctionWidgetToken<T2, T3, T4>, configuration: Configuration?) {
        if (mVisitingFunctionWidgets) {
            Log.e(TAG, "could not show widget when visiting function widgets")
            return
        }
        val r = mFunctionWidgetByToken[token]
        if (r != null && r.isRemoving != true) {
            if (r.isShowing) {
                Log.w(TAG, "widget for token: $token is already showing")
                return
            }
            val lp = r.layoutParams
            showWidgetInternal(
                    r,
                    lp ?: EmptyLayoutParams,
                    configuration)
        } else {
            Log.w(TAG, "not found a widget for token: $token")
        }
    }

    private fun showWidgetInternal(
            record: FunctionWidgetRecord<T2, T3, T4>,
            layoutParams: FunctionWidgetLayoutParams,
            configuration: Configuration?) {
        // Log text says hideWidget, but this guard is on the show path.
        if (record.isRemoving) {
            Log.w(TAG, "wan to hideWidget, but this widget is removing, do nothing")
            return
        }

        // Re-showing with equal params is a no-op; different params move the widget and call
        // onNewLayoutParams instead of onWidgetShow.
        if (record.isShowing
                && !layoutParams.different(record.layoutParams)) {
            Log.i(TAG, "function widget already showing and layoutParams not changed, do nothing!!!")
            return
        }

        // Removed first so the record is reinserted at the position matching its possibly new
        // function type.
        mShowingWidget.remove(record)
        mShowingWidgetWithDisableOrientation.remove(record)

        val index = lastIndexOfTypeInShowingRecords(layoutParams.functionType)
        if (index == -1) {
            Log.i(TAG, "something error, do not found a correct index: $index")
            return
        }

        mShowingWidget.add(index, record)

        // widgets with flag 0x40 are also tracked in mShowingWidgetWithDisableOrientation
        if ((record.config.flag
                        and 0x40) != 0
                && !mShowingWidgetWithDisableOrientation.contains(record)) {
            mShowingWidgetWithDisableOrientation.add(record)
        }

        // Stored before rendering so later singleton checks and re-shows see the current params.
        record.layoutParams = layoutParams

        mFunctionRender.showWidget(record.widget, layoutParams)
        // Checked before isShowing is set true, telling a first show (configuration passed to
        // onWidgetShow) from a re-layout (configuration deferred to onConfigurationChanged).
        if (record.isShowing) {
            record.widget.onNewLayoutParams(layoutParams)
            record.pendingDispatchConfiguration = configuration
        } else {
            record.widget.onWidgetShow(configuration)
        }
        // Setting this also sets the token's flag, which triggers its onShow listener before the
        // visibility listeners below run.
        record.isShowing = true

        //回调
        if (record.pendingDispatchConfiguration != null) {
            record.widget.onConfigurationChanged(record.pendingDispatchConfiguration!!)
            record.pendingDispatchConfiguration = null
        }
        mOnFunctionWidgetVisibilityChangeListeners.forEach {
            it.onWidgetShow(record.token)
        }
    }

    /**
     * Returns the insertion index that keeps mShowingWidget sorted by type value, placing the new
     * record after all records of equal or lower type. Example with type values 1, 1, 3 showing
     * and 2 inserted: index 2 holds 3, which is greater, index 1 holds 1, which is not, so it
     * returns 2, giving 1, 1, 2, 3.
     */
    private fun lastIndexOfTypeInShowingRecords(
            type: FunctionWidgetLayoutParams.FunctionType): Int {
        if (type != FunctionWidgetLayoutParams.FunctionType.EMBEDDED_VIEW
                && type != FunctionWidgetLayoutParams.FunctionType.NORMAL
                && type != FunctionWidgetLayoutParams.FunctionType.POPUP_WINDOW
                && type != FunctionWidgetLayoutParams.FunctionType.DIALOG) {
            // Only these four function types may be shown; anything else throws.
            throw IllegalArgumentException("illegal function type $type")
        }
        if (mShowingWidget.size == 0) {
            return 0
        }
        for (i in mShowingWidget.size - 1 downTo 0) {
            val r = mShowingWidget[i]
            // A record without layout params counts as type value 0.
            val t = r.layoutParams?.functionType?.type ?: 0
            if (t <= type.type) {
                return i + 1
            }
        }
        // Reached when every showing record has a higher type, so the new one goes first.
        return 0
    }

    private fun generatorToken(widget: BaseFunctionWidget<T2, T3, T4>)
            : FunctionWidgetToken<T2, T3, T4> {
        // The id comes from the widget's hashCode; identity of the token object, not the id, is
        // what the map keys on.
        return FunctionWidgetToken(widget.hashCode(), widget.javaClass)
    }

    private fun createWidget(
            classObj: Class<out BaseFunctionWidget<T2, T3, T4>>): BaseFunctionWidget<T2, T3, T4>? {
        // Widgets must expose a public constructor taking a single Context.
        try {
            val constructor =
                    classObj.getConstructor(
                            Context::class.java)
            if (constructor != null) {
                return constructor.newInstance(mContext)
            }
        } catch (e: Exception) {
            throw IllegalStateException("create widget failed! $e")
        }
        return null
    }

    /**
     * With forceRemove false, a widget keeps its instance when its flag 0x10 is set; otherwise
     * hiding also queues it for release.
     */
    private fun hideWidgetInternal(
            record: FunctionWidgetRecord<T2, T3, T4>,
            forceRemove: Boolean = false) {
        if (record.isRemoving) {
            Log.w(TAG, "want to hideWidget, but this widget is removing, do nothing")
            return
        }
        // Widgets that are not showing are skipped, unless removal is forced (removeWidget,
        // release): a hidden, kept widget is then removed without being dismissed again.
        val wasShowing = record.isShowing
        if (!wasShowing && !forceRemove) {
            Log.w(TAG, "want to hideWidget, but this widget is not showing, do nothing")
            return
        }
        if (wasShowing) {
            record.isShowing = false
            // Dismiss callback runs before the render detaches the view.
            record.widget.onWidgetDismiss()
            mFunctionRender.hideWidget(record.widget)
        }
        // without flag 0x10 the widget is removed once it is hidden
        if ((record.config.flag
                        and 0x10) == 0
                || forceRemove) {
            mPendingRemoveWidget.add(record)
            record.isRemoving = true
            // Setting this clears the token's showing flag and fires onRemoved on its listener.
            record.token.isRemoved = true
            scheduleRemoveFunctionWidget()
        }
        // Widgets that were not showing were never in the showing lists and get no dismiss
        // notification.
        if (!wasShowing) return
        mShowingWidget.remove(record)
        mShowingWidgetWithDisableOrientation.remove(record)
        mOnFunctionWidgetVisibilityChangeListeners.forEach {
            it.onWidgetDismiss(record.token)
        }
    }

    /**
     * If several live instances of one class exist (forceNewInstance), the map's iteration order
     * decides which is returned.
     */
    private fun findFunctionWidgetRecord(clazz: Class<out BaseFunctionWidget<T2, T3, T4>>)
            : FunctionWidgetRecord<T2, T3, T4>? {
        var result: FunctionWidgetRecord<T2, T3, T4>? = null
        visitFunctionWidgets { r ->
            if (r.widget.javaClass == clazz
                    && !r.isRemoving) {
                Log.i(TAG, "found widget for clazz=${clazz.name}")
                result = r
            }
        }
        return result
    }

    private fun scheduleRemoveFunctionWidget() {
        if (mRemoveWidgetRunnableScheduled) {
            return
        }
        mRemoveWidgetRunnableScheduled = true
        mFunctionRender.post(mRemoveWidgetRunnable)
    }

    /**
     * Goes through every registered widget: release forces each into the removal queue, while
     * hideAllWidget only dismisses those showing and keeps flag 0x10 ones.
     */
    private fun hideAllWidgetInternal(release: Boolean) {
        visitFunctionWidgets { record ->
            hideWidgetInternal(record, release)
        }
    }

    /**
     * Uses the non-forced hide, so a widget with flag 0x10 stays registered and can be re-shown by
     * token.
     */
    fun hideWidget(token: FunctionWidgetToken<T2, T3, T4>) {
        Log.i(TAG, "hide widget...")
        val r = mFunctionWidgetByToken[token]
        if (r == null || r.isRemoving == true) {
            Log.i(TAG, "do not found a widget for token($token)")
            return
        }
        hideWidgetInternal(r)
    }

    fun hideAllWidget() {
        hideAllWidgetInternal(false)
    }

    /**
     * onRelease for each widget runs later, in the posted runnable, not during this call.
     */
    fun release() {
        hideAllWidgetInternal(true)
    }

    /**
     * Forces removal even of a hidden, kept widget; an already-removing one is ignored inside
     * hideWidgetInternal.
     */
    fun removeWidget(token: FunctionWidgetToken<T2, T3, T4>) {
        val r = mFunctionWidgetByToken[token]
        if (r == null) {
            Log.i(TAG, "do not found a widget for token($token)")
            return
        }
        hideWidgetInternal(r, true)
    }

    fun addOnFunctionWidgetVisibilityChangeListener(
            listener: IOnFunctionWidgetVisibilityChangeListener<T2, T3, T4>?) {
        mOnFunctionWidgetVisibilityChangeListeners.add(listener)
    }

    fun removeOnFunctionWidgetVisibilityChangeListener(
            listener: IOnFunctionWidgetVisibilityChangeListener<T2, T3, T4>?) {
        mOnFunctionWidgetVisibilityChangeListeners.remove(listener)
    }
    //endregion

    init {
        // Gives the render a back reference to this container.
        mFunctionRender.bindPlayerFunctionContainer(this)
    }

    override fun getView(): View {
        return mFunctionRender
    }

    class FunctionWidgetToken<T2: ILogicProvider, T3: CommonPlayableParams, T4: CommonVideoParams>(
            val id: Int,
            val clazz: Class<out BaseFunctionWidget<T2, T3, T4>>) {

        /**
         * Each assignment notifies the listener, even if the value is unchanged.
         */
        var isShowing: Boolean = false
            set(value) {
                field = value
                if (!value) {
                    widgetChangedListener?.onDismiss()
                } else {
                    widgetChangedListener?.onShow()
                }
            }

        var isRemoved: Boolean = false
            set(value) {
                field = value
                if (value) {
                    // Assigned before onRemoved, so a listener sees onDismiss first, then
                    // onRemoved.
                    isShowing = false
                    widgetChangedListener?.onRemoved()
                }
            }

        var widgetChangedListener: WidgetChangedListener? = null

        override fun toString(): String {
            return "id=$id;clazz=${clazz.name}"
        }

        class FunctionWidgetInsetConfig(
                var support: Boolean = false,
                var contentLeftPadding: Int = 0,
                var contentTopPadding: Int = 0,
                var contentRightPadding: Int = 0,
                var contentBottomPadding: Int = 0) {

        }

        /**
         * Empty default bodies let implementers override only the callbacks they need.
         */
        interface WidgetChangedListener {
            fun onShow() {

            }

            fun onDismiss() {

            }

            fun onRemoved() {

            }
        }
    }

    companion object {
        const val TAG = "PlayerFunctionContainer"

        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        private val EmptyLayoutParams =
                FunctionWidgetLayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT)

        fun getEmptyLayoutParams(): FunctionWidgetLayoutParams {
            return EmptyLayoutParams
        }
    }
}
