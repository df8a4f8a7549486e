/*
 * Downloads an upsell product's GIF into the app's files directory and then opens
 * MDGiftPCAGifActivity, with a progress dialog shown while the download runs. When there is no URL
 * or the download fails, the activity is opened anyway. The single shared instance keeps the path
 * of the last saved file, which the activity can read through getGifPath. The download runs on the
 * io scheduler and its results arrive on the main thread. dispose cancels any pending download.
 */
package com.zalrolix.screens.mydeals.upsell.product.pca;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;

public class GifDownloader {
	private final CompositeDisposable disposables;
	/**
	 * Stays null until a download succeeds. A skipped or failed download leaves the previous value
	 * in place.
	 */
	private String gifPath = null;
	private static GifDownloader instance;
	
	private GifDownloader() {
		disposables = new CompositeDisposable();
	}

	/**
	 * Creates the instance on the first call, and later calls return the same object.
	 */
	public static GifDownloader getInstance() {
		if (instance == null) {
			synchronized (GifDownloader.class) {
				if (instance == null) {
					instance = new GifDownloader();
				}
			}
		}
		return instance;
	}

	// Uses the last path segment of the URL as file name, or its hash code when there is no '/'.
	private String getLocalPath(String remoteFullPath) {
		String fileName;
		if (remoteFullPath.lastIndexOf("/") != -1) {
			fileName = remoteFullPath.substring(remoteFullPath.lastIndexOf("/") + 1);
		} else {
			fileName = remoteFullPath.hashCode() + ".gif";
		}
		// Two URLs with the same last segment map to the same file, so the later download
		// overwrites the earlier one.
		String filePath = AppConfig.getApplication().getFilesDir().getAbsolutePath();
		return filePath + File.separator + fileName;
	}
	
	public void downloadGif(final Context context, final MyDealsUpsellManager.UpsellProduct product) {
		// A null product or an empty URL opens the activity at once, with no dialog and no
		// download.
		if (product == null || TextUtils.isEmpty(product.getGifUrl())) {
			startGifActivity(context, product);
			return;
		}

		final ProgressDialog progressDialog = showProgressDialog(context);

		final String remoteFullPath = product.getGifUrl();
		final String localPath = getLocalPath(remoteFullPath);

		RetrofitHelper.getService(ApiStores.class)
				.downloadFileWithDynamicUrlSync(remoteFullPath)
				.flatMap(new Function() {
					@Override
					public Object apply(Object response) throws Exception {
						return saveBody((ResponseBody) response);
					}
					// Streams the response body into localPath. A null body still emits the path
					// without writing anything. The finally block closes both the sink and the
					// body even when the write throws, and the exception then reaches onError.
					public ObservableSource<String> saveBody(ResponseBody body) throws Exception {
						if (body != null) {
							BufferedSink sink = null;
							try {
								sink = Okio.buffer((Okio.sink(new FileOutputStream(localPath))));
								sink.writeAll(body.source());
								sink.flush();
							} finally {
								if (sink != null) {
									sink.close();
								}
								body.close();
							}
						}
						return Observable.just(localPath);
					}

				}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Object>() {

					@Override
					public void onSubscribe(Disposable d) {
						// Registered so that dispose() can cancel a download that is still
						// running.
						disposables.add(d);
					}

					@Override
					public void onNext(Object path) {
						onDownloaded((String) path);
					}

					@Override
					public void onError(Throwable e) {
						dismissDialog(progressDialog);
						startGifActivity(context, product);
					}

					@Override
					public void onComplete() {
						
					}
					
					// The path is stored before the activity starts so that the activity can read
					// it through getGifPath.
					public void onDownloaded(String path) {
						gifPath = path;
						dismissDialog(progressDialog);
						startGifActivity(context, product);
					}

				});
	}

	private void startGifActivity(Context context, MyDealsUpsellManager.UpsellProduct product) {
		Intent intent = new Intent(context, MDGiftPCAGifActivity.class);
		if (product != null) {
			// The flag is true only for the exact string "1". Any other value, including null,
			// gives false.
			intent.putExtra("INTENT_PARAM_SHOW_DIALOG", "1".equals(product.getShowDialog()));
		}
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		context.startActivity(intent);
	}

	private ProgressDialog showProgressDialog(Context context) {
		ProgressDialog dialog =new ProgressDialog(context);
		dialog.setTitle(context.getString(MyDealsResources.MyDealsStringIds.progressTitle) + "...");
		dialog.setMessage(context.getString(MyDealsResources.MyDealsStringIds.progressMessage) + "...");
		dialog.show();
		return dialog;
	}

	private void dismissDialog(ProgressDialog progressDialog) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public String getGifPath() {
		return gifPath;
	}
	
	public void dispose(){
		// clear() cancels the tracked subscriptions but leaves the container usable for later
		// downloads.
		disposables.clear();
	}
}
