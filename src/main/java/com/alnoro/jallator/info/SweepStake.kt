package com.alnoro.jallator.info

/**
 * The sweepstakes block of the drawer: the server's banner and icon URLs, the partner apps it
 * lists, the local copies of the downloaded files and the built-in fallbacks.
 */
class SweepStake {
    var isShowSweepstakes: Boolean = false
    var isAllFileDownload: Boolean = false
    var sweepStakeItemList: List<SweepStakeItem> = ArrayList()

    var sweepstakesInfoPo: String = ""
    var sweepstakesBanner: String = ""
    var sweepstakesBannerAnimation: String = ""
    var sweepstakesDownloadIcon: String = ""
    var sweepstakesInstalledIcon: String = ""

    var sweepstakesBannerPath: String = ""
    var sweepstakesBannerAnimationPath: String = ""
    var sweepstakesDownloadIconPath: String = ""
    var sweepstakesInstalledIconPath: String = ""

    var defaultSweepstakesBannerAnimation: String = ""
    var defaultSweepstakesBannerRes: Int = 0
    var sweepstakesDownloadIconDefault: Int = 0
    var sweepstakesInstalledIconDefault: Int = 0
}

/**
 * One partner app of the sweepstakes list. name, img, need_show and link come from the server
 * (read with Gson); the rest is filled in by the app.
 */
class SweepStakeItem {
    var name: String = ""
    var img: String = ""
    /** 1: the app still has to be downloaded. */
    var need_show: Int = 0
    /** The page a click on the row opens; null: the row ignores clicks. */
    var link: String? = null

    var appName: String = ""
    var localRes: Int = 0
    var subTitle: String = ""
    var showSubTitle: Boolean = false
    var imgFilePath: String = ""
}
