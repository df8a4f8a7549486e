/*
 * Keeps one sweepstakes drawer state, built from a server JSON config, and publishes it through
 * sweepStakeLiveData. updateFromJson either switches the drawer off or, when the config differs
 * from the last accepted one, copies its fields, parses the item list with Gson and calls
 * prepareItems. prepareItems fills in per-item labels and icons, maps every image URL to a file in
 * a per-locale cache folder, and starts background downloads when any cached file is missing or
 * cannot be decoded. applyToDrawerList later reads the same shared sweepStake to splice a
 * sweepstakes entry into a drawer list. The object is its own CoroutineScope, backed by a
 * MainScope, and the downloads are launched from it.
 */
package com.alnoro.jallator.workflow.pages.home

import android.graphics.BitmapFactory
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.google.gson.reflect.TypeToken
import com.alnoro.jallator.LocaleUtils
import com.alnoro.jallator.PurpleRainApp
import com.alnoro.jallator.info.AccountManager
import com.alnoro.jallator.info.Price
import com.alnoro.jallator.info.SweepStake
import com.alnoro.jallator.info.SweepStakeItem
import com.alnoro.jallator.tools.JsonUtils
import com.alnoro.jallator.utilities.networking.JallaTorApi
import com.alnoro.wrenda.commonlibrary.tools.JsonSupport
import com.alnoro.wrenda.commonlibrary.tools.Logger
import com.zalrolix.fpfr.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import okio.Okio
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Type
import kotlin.coroutines.CoroutineContext

object HomeSettings : CoroutineScope {
	/**
	 * Holds the last accepted config so isSameConfig can skip repeats. It is cleared on disable,
	 * so the next enabling config is always processed in full.
	 */
	private var lastJson: JSONObject? = null
	private val drawerCacheDir = "/SweepstakesDrawerView/"
	/**
	 * Entries with these ids are dropped from the drawer list whenever the sweepstakes entry is
	 * active.
	 */
	private val excludedDrawerIds = arrayOf("pb", "pt", "gift", "fc", "ink")

	/**
	 * A single instance is mutated in place and posted again on every change, so observers receive
	 * the same object each time.
	 */
	private var sweepStake: SweepStake = SweepStake()
	var isLoaded = false
	val sweepStakeLiveData = MutableLiveData<SweepStake>()
	var isEnabled: Boolean = true

	private val mainScope = MainScope()

	override val coroutineContext: CoroutineContext
		get() = mainScope.coroutineContext

	fun updateFromJson(json: JSONObject?) {
		try {
			// A null JSON, a missing key or any value other than 1 disables the drawer and posts
			// that state.
			if (json == null || !json.has("has_sweepstakes") || json.optInt("has_sweepstakes") != 1) {
				sweepStake.isShowSweepstakes = false
				lastJson = null
				sweepStakeLiveData.postValue(sweepStake)
				Logger.i("SweepstakesDrawer", " updateJson isShowSweepstakes = false")
				return
			}
			// An unchanged config returns without posting, so observers keep the value they
			// already have.
			if (isSameConfig(json)) {
				return
			}

			lastJson = json
			sweepStake.sweepstakesInfoPo = json.optString("sweepstakes_info_po")
			sweepStake.sweepstakesBanner = json.optString("sweepstakes_banner")
			sweepStake.sweepstakesBannerAnimation = json.optString("sweepstakes_banner_animation")
			sweepStake.sweepstakesDownloadIcon = json.optString("sweepstakes_download_icon")
			sweepStake.sweepstakesInstalledIcon = json.optString("sweepstakes_installed_icon")
			val type: Type = object : TypeToken<List<SweepStakeItem>>() {}.type

			// If "sweepstakes" is absent, the nullable array's toString gives "null", which Gson
			// parses to null. Nothing is posted in that case, yet lastJson already holds this
			// config.
			val value: List<SweepStakeItem>? = JsonSupport.getGsonInstance().fromJson(json.optJSONArray("sweepstakes").toString(), type)
			if (value != null) {
				sweepStake.sweepStakeItemList = value
				prepareItems()
				sweepStake.isShowSweepstakes = true
				sweepStakeLiveData.postValue(sweepStake)
			}
		} catch (e: Exception) {
			// Parse failures are only printed, so sweepStake may be left partly updated.
			e.printStackTrace()
		}
	}

	/**
	 * Returns true only when a previous config exists and all six fields match. The item array is
	 * compared by its serialized text.
	 */
	private fun isSameConfig(json: JSONObject): Boolean {
		return lastJson?.let { last ->
			json.optString("sweepstakes_banner") == last.optString("sweepstakes_banner") &&
					json.optString("sweepstakes_banner_animation") == last.optString("sweepstakes_banner_animation") &&
					json.optString("sweepstakes_download_icon") == last.optString("sweepstakes_download_icon") &&
					json.optString("sweepstakes_info_po") == last.optString("sweepstakes_info_po") &&
					json.optString("sweepstakes_installed_icon") == last.optString("sweepstakes_installed_icon") &&
					json.optString("sweepstakes") == last.optString("sweepstakes")
		} ?: false
	}

	private fun prepareItems() {
		// These defaults are set again on every accepted config, before the items are processed.
		sweepStake.defaultSweepstakesBannerAnimation = "sweepstakes_drawer_gif_opt.gif"
		sweepStake.defaultSweepstakesBannerRes = R.drawable.sweepstakes_drawer_opt
		sweepStake.sweepstakesDownloadIconDefault = R.drawable.image_sweepstakes_download
		sweepStake.sweepstakesInstalledIconDefault = R.drawable.image_sweepstakes_installed
		for (sweepStakeItem in sweepStake.sweepStakeItemList) {
			var appName = ""
			var localRes = 0
			var subTitle = ""
			var showSubTitle = false
			// Any name not listed here, including "ink", falls into the else branch.
			when (sweepStakeItem.name) {
				"pt" -> {
					appName = LocaleUtils.getString(R.string.navigate_phototile)
					localRes = R.drawable.icon_pt
					subTitle = LocaleUtils.getString(R.string.TXT_SPRINGBOARD_PT)
					if (AccountManager.getAppFreeCount(sweepStakeItem.name) > 0) {
						showSubTitle = true
					}
				}

				"pb" -> {
					appName = LocaleUtils.getString(R.string.navigate_photobook)
					localRes = R.drawable.icon_pb
					subTitle = LocaleUtils.getString(R.string.TXT_SPRINGBOARD_PB)
					if (AccountManager.getAppFreeCount(sweepStakeItem.name) > 0) {
						showSubTitle = true
					}
				}

				"fg" -> {
					val inkUSInstalled = JsonUtils.isInkUSInstalled(PurpleRainApp.getLastInstance())
					appName = LocaleUtils.getString(R.string.TXT_SPRINGBOARD_GIFT)
					subTitle = LocaleUtils.getString(R.string.TXT_SPRINGBOARD_GIFT_SUBTEXT)
					val appFreeCount = AccountManager.getAppFreeCount(sweepStakeItem.name)
					// For example, with the ink app installed and a free count of 2 the subtitle
					// shows. When that app is not installed, only isNewToGift decides.
					if (inkUSInstalled && appFreeCount > 0 || !inkUSInstalled && AccountManager.isNewToGift()) {
						showSubTitle = true
					}
					localRes = R.drawable.icon_gift
				}

				"fc" -> {
					appName = LocaleUtils.getString(R.string.navigate_freeprint_cards)
					localRes = R.drawable.icon_fcuk
					if (AccountManager.getAppFreeCount(sweepStakeItem.name) > 0) {
						showSubTitle = true
					}
					subTitle = LocaleUtils.getString(R.string.TXT_SPRINGBOARD_FC)
				}

				else -> {
					appName = LocaleUtils.getString(R.string.TXT_SPRINGBOARD_INK)
					localRes = R.drawable.icon_ink
					subTitle = LocaleUtils.getString(R.string.TXT_SPRINGBOARD_INK_SUBTEXT)
					// In the US the subtitle needs isNewToInk. In the UK it always shows.
					if (LocaleUtils.isUS() && AccountManager.isNewToInk() || LocaleUtils.isUK()) {
						showSubTitle = true
					}
				}
			}
			sweepStakeItem.appName = appName
			sweepStakeItem.localRes = localRes
			sweepStakeItem.subTitle = subTitle
			sweepStakeItem.showSubTitle = showSubTitle
		}


		// Paths are assigned before the check, so items carry their file paths even while the
		// downloads are still running.
		assignLocalPaths()
		// collectDownloadUrls returns the local cache paths, not the URLs, and this check tests
		// those files.
		sweepStake.isAllFileDownload = areAllFilesValid(collectDownloadUrls())

		Logger.i("SweepstakesDrawer", " isAllFileDownload = " + sweepStake.isAllFileDownload)
		if (!sweepStake.isAllFileDownload) {
			downLoadImage()
		}
	}

	// Inserts the sweepstakes entry before the first known product entry and drops the product entries.
	fun applyToDrawerList(drawerItemList: ArrayList<Price.DrawerItem?>): ArrayList<Price.DrawerItem?> {
		if (!sweepStake.isShowSweepstakes) {
			return drawerItemList
		}
		val drawerItem = Price.DrawerItem()
		drawerItem.id = "SweepstakesDrawer"
		drawerItem.type = "2"
		fun indexOfId(id: String) = drawerItemList.indexOfFirst { it?.id == id }
		val indices = mutableListOf(
			indexOfId("fp"),
			indexOfId("pb"),
			indexOfId("pt"),
			indexOfId("gift"),
			indexOfId("fc"),
			indexOfId("ink")
		)
		// Position 0 is ignored. Ids [home, pb, fc] give indices -1, 1, 2, so the entry goes in at
		// 1, and filtering then leaves [home, SweepstakesDrawer].
		val minPositiveIndex = indices.filter { it > 0 }.minOrNull()
		// If no product id sits past position 0, nothing is inserted, but the excluded ids are
		// still removed.
		minPositiveIndex?.let { drawerItemList.add(it, drawerItem) }
		// The caller's list has already been changed by the insert above. A new filtered list is
		// returned.
		return ArrayList(drawerItemList.filterNot { it?.id in excludedDrawerIds })
	}

	private fun downLoadImage() {
		// The coroutine starts on Main, and the blocking network and file work moves to Default.
		launch(Dispatchers.Main) {
			withContext(Dispatchers.Default) {
				for (sweepStakeItem in sweepStake.sweepStakeItemList) {
					download(sweepStakeItem.img)
				}
				download(sweepStake.sweepstakesBanner)
				download(sweepStake.sweepstakesBannerAnimation)
				download(sweepStake.sweepstakesDownloadIcon)
				download(sweepStake.sweepstakesInstalledIcon)
			}
		}
	}

	private fun collectDownloadUrls(): List<String> {
		val downloadList = ArrayList<String>()
		for (sweepStakeItem in sweepStake.sweepStakeItemList) {
			downloadList.add(getLocalPath(sweepStakeItem.img))
		}
		downloadList.add(getLocalPath(sweepStake.sweepstakesBanner))
		downloadList.add(getLocalPath(sweepStake.sweepstakesBannerAnimation))
		downloadList.add(getLocalPath(sweepStake.sweepstakesDownloadIcon))
		downloadList.add(getLocalPath(sweepStake.sweepstakesInstalledIcon))
		return downloadList
	}

	private fun assignLocalPaths() {
		for (sweepStakeItem in sweepStake.sweepStakeItemList) {
			sweepStakeItem.imgFilePath = getLocalPath(sweepStakeItem.img)
		}
		sweepStake.sweepstakesBannerPath = getLocalPath(sweepStake.sweepstakesBanner)
		sweepStake.sweepstakesBannerAnimationPath = getLocalPath(sweepStake.sweepstakesBannerAnimation)
		sweepStake.sweepstakesInstalledIconPath = getLocalPath(sweepStake.sweepstakesInstalledIcon)
		sweepStake.sweepstakesDownloadIconPath = getLocalPath(sweepStake.sweepstakesDownloadIcon)
	}

	private fun download(url: String): String {
		try {
			val localPath = getLocalPath(url)
			// A cached file that exists and is not empty skips the network.
			if (File(localPath).exists() && File(localPath).length() > 0) {
				return localPath
			}
			Logger.i("SweepstakesDrawer", " start download  url = $url")
			// The response body is streamed straight to the cache file through an Okio buffer.
			// Both the body and the sink are closed by use.
			val responseBody: ResponseBody? = JallaTorApi.getsInstance().downloadFile2(url)
			if (responseBody != null) {
				responseBody.use { body ->
					val source = body.source()
					Okio.buffer(Okio.sink(FileOutputStream(localPath))).use { sink ->
						sink.writeAll(source)
						sink.flush()
					}
				}
				Logger.i("SweepstakesDrawer", " end download  path = $localPath")
				return localPath
			}
		} catch (ignored: Exception) {
		}
		// Returns an empty string when the body is null or any step throws.
		return ""
	}

	private fun getLocalPath(url: String): String {
		// The hash is prefixed to the last path segment. A URL ending in "/a.png" becomes
		// "<dir>/<hash>a.png", and a URL without "/" becomes hash followed by hash.
		val hashCode = url.hashCode()
		var end = ""
		if (url.lastIndexOf("/") != -1) {
			end = url.substring(url.lastIndexOf("/") + 1)
		} else {
			end = hashCode.toString()
		}
		val dir = getCacheDirectory()
		// The cache folder is created on demand, because this runs before any download.
		if (!File(dir).exists()) {
			File(dir).mkdirs()
		}

		return dir + File.separator + hashCode + end
	}

	private fun getCacheDirectory(): String {
		val context = PurpleRainApp.getLastInstance()
		// The locale string is the last folder, so each locale keeps its own cached images.
		return (context.applicationContext.cacheDir.path + drawerCacheDir) + LocaleUtils.getLocaleString()
	}

	private fun areAllFilesValid(pathList: List<String>): Boolean {
		try {
			// An empty list counts as not downloaded. So does any empty path or any missing or
			// undecodable file.
			if (pathList.isEmpty()) {
				return false
			}
			for (path in pathList) {
				if (TextUtils.isEmpty(path)) {
					return false
				}

				if (!File(path).exists() || !isValidImage(path)) {
					return false
				}
			}
		} catch (e: Exception) {
			return false
		}
		return true
	}

	private fun isValidImage(imagePath: String): Boolean {
		try {
			val options = BitmapFactory.Options()
			// inJustDecodeBounds reads only the image header, without allocating a bitmap.
			options.inJustDecodeBounds = true
			BitmapFactory.decodeFile(imagePath, options)
			// A width that is not positive means the file could not be decoded. Deleting it lets
			// download fetch it again, since download skips only existing non-empty files.
			if (options.outWidth <= 0) {
				if (File(imagePath).exists()) {
					File(imagePath).delete()
				}
				return false
			}
			return true
		} catch (e: Exception) {
			if (File(imagePath).exists()) {
				File(imagePath).delete()
			}
			return false
		}
	}
}
