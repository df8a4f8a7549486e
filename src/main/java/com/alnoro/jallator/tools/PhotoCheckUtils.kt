/*
 * Finds camera photos added after the last order timestamp from the "photo_reminder" A/B test
 * model, publishes their paths through LiveData, counts them, and decides and reports which
 * reminder variant applies. getNewPhotoAsync queries MediaStore on the IO dispatcher, then swaps
 * the result into newPhotoList on the main scope and posts it. rollPhotoReminder settles on a
 * result, stores it in PreferenceStore and sends tracking events. It relies on
 * getNewPhotoCountSync and isQuantityQualified, which also refresh the shared lastOrderTime,
 * isPhotoReminderActive, maxQuantity and minQuantity fields.
 */
package com.alnoro.jallator.tools

import android.content.Context
import android.database.Cursor
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.alnoro.jallator.PurpleRainApp
import com.alnoro.jallator.utilities.networking.JallaTorApi
import com.alnoro.wrenda.commonlibrary.tools.Logger
import com.alnoro.wrenda.commonlibrary.tools.PermissionHelper
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoConstants
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment
import com.zalrolix.repository.FPABTestRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.coroutines.CoroutineContext

object PhotoCheckUtils : CoroutineScope {
    /** The object itself, under the name its callers use (PhotoCheckUtils.instance). */
    @JvmField
    val instance: PhotoCheckUtils = this

    private var photoCheckRunning = false
    private var isFirstCheck = false

    private var maxQuantity = 0
    private var minQuantity = 0
    private var isPhotoReminderActive = false
    private var lastOrderTime: Long = 0
    private val newPhotoList = mutableListOf<String>()
    private var photoCheckEnabled = true

    fun getNewPhotoList(): MutableList<String> {
        return newPhotoList
    }

    fun setPhotoCheckRunning(photoCheckRunning: Boolean) {
        this.photoCheckRunning = photoCheckRunning
    }

    fun setFirstCheck(firstCheck: Boolean) {
        isFirstCheck = firstCheck
    }

    private val newPhotoLiveData = MutableLiveData<List<String>>()
    fun getNewPhotoLiveData(): MutableLiveData<List<String>> {
        return newPhotoLiveData
    }

    /**
     * Runs after the property initializers above it, so both the list and the LiveData already
     * exist. Observers therefore start with an empty list instead of null.
     */
    init {
        newPhotoLiveData.value = newPhotoList
    }


    private var selectPhotoMode = SelectPhotoConstants.SelectMode.MODE_SELECTPHOTO

    private val cameraDirPath =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera"

    /**
     * Both MediaStore queries match bucket_id against this value. A row qualifies only when its
     * bucket id equals this hash of the lowercased camera path.
     */
    private val cameraBucketId: String = hashPath(cameraDirPath)

    /**
     * Coroutines started through this object run on the main dispatcher. Because of that,
     * getNewPhotoAsync can update the list and call setValue on the LiveData after switching back
     * from IO.
     */
    private val scope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    fun getLastOrderTime(): Long {
        return lastOrderTime
    }

    /**
     * Lowercases the path with the default locale, then returns String.hashCode as decimal text;
     * for example "ABC" becomes "abc", whose hash 97*961 + 98*31 + 99 gives "96354".
     */
    fun hashPath(path: String): String {
        return path.lowercase(Locale.getDefault()).hashCode().toString()
    }

    /**
     * Works only when photo permission is granted, the variation is not baseline, the model is
     * active and a non-zero last order timestamp is known. Otherwise it returns without querying.
     */
    fun getNewPhotoAsync(context: Context) {

        val permissionHelper = PermissionHelper.getInstance()
        if (!permissionHelper.hasPermission(
                PurpleRainApp.getLastInstance(),
                SelectPhotoFragment.PHOTO_PERMISSION
            )
        ) {
            return
        }
        if (FPABTestRepository.isVariationBaseline("photo_reminder")) {
            return
        }
        Logger.i("NewPhotoCheck", "getNewPhotoAsync")

        // When no model is returned, the values left from an earlier call stay in effect.
        FPABTestRepository.getABTestModel("photo_reminder")?.let {
            lastOrderTime = it.getLast_order_ts()
            isPhotoReminderActive = it.isIs_active()
        }

        if (!isPhotoReminderActive || lastOrderTime == 0L) {
            return
        }
        launch {
            // The query runs off the main thread and uses the order timestamp held at launch time.
            val pathList = withContext(Dispatchers.IO) { queryPhotoPaths(context, getLastOrderTime()) }
            // The list is replaced and re-posted only when its content or order changed, so
            // observers are not notified for an identical result.
            if (!isPhotoListSame(pathList)) {
                newPhotoList.clear()
                newPhotoList.addAll(pathList)
                Logger.i("NewPhotoCheck", "newPhotoList  size = ${newPhotoList.size}")
                newPhotoLiveData.value = newPhotoList
            }

        }
    }

    /**
     * 该方法返回相机在上次下单到现在的时间段内新增相片的数量。
     * 该方法调用系统API，进行IO操作，一定要注意调用该方法的线程
     * @param context 需要上下文环境
     * @return 相机在上次下单到现在的时间段内新增相片的数量
     *
     */
    fun getNewPhotoCountSync(context: Context): Int {

        val permissionHelper = PermissionHelper.getInstance()
        if (!permissionHelper.hasPermission(
                PurpleRainApp.getLastInstance(),
                SelectPhotoFragment.PHOTO_PERMISSION
            )
        ) {
            return 0
        }

        Logger.i("NewPhotoCheck", "getNewPhotoCountSync ${System.currentTimeMillis()}")
        FPABTestRepository.getABTestModel("photo_reminder")?.let {
            lastOrderTime = it.getLast_order_ts()
            isPhotoReminderActive = it.isIs_active()
        }
        // A zero timestamp means there is no order to count from, so the method reports no new
        // photos.
        if (lastOrderTime == 0L) {
            return 0
        }
        val localOrderTime = getLocalOrderTime()
        Logger.i("NewPhotoCheck", "lastOrderTime ${lastOrderTime}  localOrderTime $localOrderTime")
        // Counting is skipped only when a value equal to the current order time was stored through
        // saveLocalOrderTime.
        if (lastOrderTime == localOrderTime) {
            return 0
        }
        // The stored time is reset to 0 before counting. A later call with the same order time
        // therefore counts again unless that time is stored once more.
        saveLocalOrderTime(0L)
        val selection = "bucket_id = ? AND date_added > ? "

        val selectionArgs = arrayOf(cameraBucketId, lastOrderTime.toString())
        val sortOrder = MediaStore.Images.ImageColumns._ID + " DESC"
        // Only _ID is projected because the caller needs the row count, not the paths.
        val projection = arrayOf(MediaStore.Images.ImageColumns._ID)
        val cursor = context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )
        // A null cursor falls through to 0. A non-null cursor is closed before its count is
        // returned.
        cursor?.let {
            val count = it.count
            Logger.i("NewPhotoCheck", "getNewPhotoCountSync  count = $count  ${System.currentTimeMillis()}")
            it.close()
            return count
        }

        return 0
    }

    /**
     * Compares in order, element by element; for example [a, b] against [b, a] is false even
     * though both hold the same paths.
     */
    private fun isPhotoListSame(photoList: List<String>): Boolean {
        if (newPhotoList.size != photoList.size) {
            return false
        }
        for (i in 0 until newPhotoList.size) {
            if (newPhotoList[i] != photoList[i]) {
                return false
            }
        }
        return true
    }


    /**
     * 该方法返回相机在最后一次下单到现在的时间段内新增的相片
     * @return 相机在最后一次下单到现在的时间段内新增相片的路径List集合
     * @param context 需要上下文环境
     * @param lastOrderTime 上次下单时间
     */

    fun queryPhotoPaths(context: Context?, lastOrderTime: Long): List<String> {
        val photoList = ArrayList<String>()


        val cursor: Cursor?
        val selection = "bucket_id = ? AND date_added > ? "
        val selectionArgs = arrayOf(cameraBucketId, lastOrderTime.toString())
        val sortOrder = MediaStore.Images.ImageColumns._ID + " DESC"
        val cr = context!!.contentResolver
        val projection = arrayOf(MediaStore.Images.ImageColumns.DATA)
        cursor = cr.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs,
            sortOrder
        )
        if (cursor != null) {
            try {
                val index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                while (cursor.moveToNext()) {
                    photoList.add("file://" + cursor.getString(index))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                cursor.close()
            }
        }
        return photoList
    }


    fun saveFinalOption(option: String) {
        PreferenceStore.instance().putString("new_photo_reminder_final_option", option)
    }

    /**
     * An empty string means no roll result has been stored yet; rollPhotoReminder treats that as
     * the cue to roll.
     */
    fun getFinalOption(): String {
        return PreferenceStore.instance().getString("new_photo_reminder_final_option", "")
    }


    fun saveLocalOrderTime(localOrderTime: Long) {
        PreferenceStore.instance().putLong("photo_reminder_local_order_time", localOrderTime)
    }

    fun getLocalOrderTime(): Long {
        return PreferenceStore.instance().getLong("photo_reminder_local_order_time", 0L)
    }

    /**
     * Both bounds are inclusive: with min "3" and max "10", counts 3 and 10 qualify but 11 does
     * not. A missing model or an empty bound returns false and leaves the stored bounds unchanged.
     * A non-numeric bound makes toInt throw NumberFormatException.
     */
    fun isQuantityQualified(newPhotoCount: Int): Boolean {

        FPABTestRepository.getABTestModel("photo_reminder")?.let {

            if (!TextUtils.isEmpty(it.getMax_quantity()) && !TextUtils.isEmpty(it.getMin_quantity())) {
                maxQuantity = it.getMax_quantity().toInt()
                minQuantity = it.getMin_quantity().toInt()
                return newPhotoCount<= maxQuantity && newPhotoCount >= minQuantity
            }
        }
        return false
    }

    fun getMaxQuantity(): Int {
        return maxQuantity
    }

    fun getMinQuantity(): Int {
        return minQuantity
    }

    /**
     * Resolves the reminder variant. A stored option is reused, and photos are counted only when
     * it is "B". Without a stored option, the rolled value is "default_A" when the experiment flag
     * is on but no experiment exists, "A" for baseline, and "B" or "not_qualified_B" depending on
     * the quantity check. When the flag is off, the result is "not_roll_at_all".
     */
    fun rollPhotoReminder() {
        val permissionHelper = PermissionHelper.getInstance()
        val authorizationStatus: String
        if (permissionHelper.hasPermission(
                PurpleRainApp.getLastInstance(),
                SelectPhotoFragment.PHOTO_PERMISSION
            )
        ) {
            authorizationStatus = "authorized"
        } else {
            authorizationStatus = "denied"
        }

        // Stays 0 for every outcome except the ones that count photos.
        var newPhotoNumbers = 0
        var realRollResult : String
        if (!TextUtils.isEmpty(getFinalOption())) {
            realRollResult = getFinalOption()
            if (realRollResult == "B") {
                //获取照片数量
                newPhotoNumbers = getNewPhotoCountSync(PurpleRainApp.getLastInstance())
            }
        } else {
            val enableNewPhotoReminderExperiment = PreferenceStore.instance().getBoolean("enable_new_photo_reminder_experiment", false)
            if (enableNewPhotoReminderExperiment) {

                //当前有此测试并且对照组（baseline）为A
                realRollResult = if (FPABTestRepository.hasExperiment("photo_reminder")) {

                    //roll的结果A没有监听事件
                    if (FPABTestRepository.isVariationBaseline("photo_reminder")) {
                        "A"

                    } else {
                        //roll的结果B事件有监听，且监听之后到的数量不在区间之内
                        //不满足数量方案
                        newPhotoNumbers = getNewPhotoCountSync(PurpleRainApp.getLastInstance())
                        // An unqualified count sends a separate tracking event carrying the
                        // bounds, the count and the permission status, and it is recorded as
                        // "not_qualified_B".
                        if (!isQuantityQualified(newPhotoNumbers)) {
                            //track方案B
                            val map = HashMap<String, Any>()
                            map["min_quantity"] = getMinQuantity()
                            map["max_quantity"] = getMaxQuantity()
                            map["new_photo_numbers"] = newPhotoNumbers
                            map["album_author_status"] = authorizationStatus
                            JallaTorApi.getsInstance().trackMarketCollectCustom(
                                "new_photo_reminder_determine_qualified_B",
                                map, NewPhotoQualifiedCallback()
                            )
                            "not_qualified_B"
                        } else {
                            //区间之内
                            "B"
                        }
                    }
                } else {
                    "default_A"
                }

                // Only a rolled result is stored. "not_roll_at_all" is not saved, so the next call
                // evaluates the flag again.
                saveFinalOption(realRollResult)
            } else {
                realRollResult = "not_roll_at_all"
            }
        }


        val map = HashMap<String, String>()
        map["new_photo_numbers"] = newPhotoNumbers.toString()
        map["real_roll_result"] = realRollResult

        map["album_author_status"] = authorizationStatus
        // These bounds are whatever isQuantityQualified last stored in this process, or 0 if it
        // never set them.
        map["min_quantity"] = getMinQuantity().toString()
        map["max_quantity"] = getMaxQuantity().toString()
        JallaTorApi.getsInstance().marketCollectEvent(
            "new_photo_detected", "new_photo_po", null,
            map, NewPhotoDetectedCallback()
        )
    }


    /**
     * Both tracking callbacks ignore success and error responses.
     */
    private class NewPhotoQualifiedCallback : JallaTorApi.ApiCallback() {
        override fun onSuccess(returnObject: org.json.JSONObject?) {}
        override fun onError(errorObject: org.json.JSONObject?) {}
    }

    private class NewPhotoDetectedCallback : JallaTorApi.ApiCallback() {
        override fun onSuccess(returnObject: org.json.JSONObject?) {}
        override fun onError(errorObject: org.json.JSONObject?) {}
    }
}
