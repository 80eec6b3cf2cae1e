/*
 * Offers an app update in a dialog. It downloads the package through the system DownloadManager,
 * shows progress while it runs, and offers to install the file once it is on disk. The caller must
 * pass the url, text and version under UPDATE_URL, UPDATE_CONTENT and UPDATE_VERSION in the
 * arguments. status decides which buttons refresh shows. Confirm enqueues the download and watches
 * it with a content observer whose updates reach the progress bar through handler. When a download
 * completes, ClearDialog saves the download id in preferences and closes the dialog; the next
 * refresh finds the file through that id, checks its version and shows the install buttons.
 */
package com.android.ctcf.dialog;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ctcf.R;
import com.android.ctcf.broadcast.UpdateVersionBroadcastReceiver;
import com.android.ctcf.util.SharePreferenceHelper;

import java.io.File;
import java.util.Arrays;

public class UpdateDialog extends DialogFragment implements View.OnClickListener {

	public static final String UPDATE_CONTENT = "updateContent";

	public static final String UPDATE_URL = "updateUrl";

	public static final String UPDATE_VERSION = "updateVersion";

	/**
	 * Download address from the arguments. An empty one only produces a toast, and confirm still
	 * tries it.
	 */
	private String url;

	/**
	 * 取消
	 */
	private TextView cancel;

	/**
	 * 确定
	 */
	private TextView confirm;

	/**
	 * 后台
	 */
	private TextView back;

	private TextView installCancel;

	/**
	 * 内容
	 */
	private TextView content;

	/**
	 * base视图
	 */
	private View baseView;

	private ProgressBar progress;

	private TextView install;

	private SharePreferenceHelper sp;

	private UpdateVersionBroadcastReceiver receiver;

	private ClearDialog clear;

	/**
	 * Local URI of the saved download, handed to the installer.
	 */
	private String fileUri;

	/**
	 * Local file path of the saved download. Install refuses to run while it is null.
	 */
	private String filePath;

	private String updateVersion;

	private String updateContent;

	private DownloadManager downloadManager;

	/**
	 * Id of the current or last saved download; zero means none, both here and in preferences.
	 */
	private long reference = 0;

	/**
	 * Set when a download is enqueued and unregistered in onDestroy.
	 */
	private ContentObserver observer;

	/**
	 * Holds INIT, DOWNLOADING or DOWNLOADED; refresh picks the visible buttons from it.
	 */
	private int status = 0;

	private static final int INIT = 0;

	private static final int DOWNLOADING = 1;

	private static final int DOWNLOADED = 2;

	private static final String DES1 = "是否安装本次版本";

	private static final String DES2 = "当前状态没有连接WiFi，是否下载";

	/**
	 * A Handler built without a looper uses the looper of the thread that creates the dialog, so
	 * progress posted from the observer is applied on that thread. Messages tagged DOWNLOADED
	 * carry the total in arg1 and the bytes so far in arg2.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DOWNLOADED:
				int max = msg.arg1;
				int current = msg.arg2;
				progress.setMax(max);
				progress.setProgress(current);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog);
		// Fetched here so it exists before onResume calls refresh and before confirm enqueues.
		downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		baseView = inflater.inflate(R.layout.update_dialog, container);
		sp = SharePreferenceHelper.getInstance(getActivity());
		initExtra();
		initView();
		initListener();
		return baseView;
	}

	private void initExtra() {
		// The arguments bundle must be set before the view is built, or these reads fail.
		url = getArguments().getString(UPDATE_URL);
		updateContent = getArguments().getString(UPDATE_CONTENT);
		updateVersion = getArguments().getString(UPDATE_VERSION);
	}

	private void initView() {
		cancel = (TextView) baseView.findViewById(R.id.update_cancel);
		confirm = (TextView) baseView.findViewById(R.id.update_confirm);
		back = (TextView) baseView.findViewById(R.id.update_back);
		content = (TextView) baseView.findViewById(R.id.update_content);
		installCancel = (TextView) baseView.findViewById(R.id.update_install_cancel);
		progress = (ProgressBar) baseView.findViewById(R.id.update_progress);
		updateContent = getArguments().getString(UPDATE_CONTENT);
		install = (TextView) baseView.findViewById(R.id.update_install);
		if (url == null || url.equals("")) {
			Toast.makeText(getActivity(), "更新失败", Toast.LENGTH_SHORT).show();
		}
		content.setText(updateContent);
		// Off Wi-Fi, the update text is replaced with a prompt asking whether to download without
		// Wi-Fi.
		if (!isWifi()) {
			content.setText(DES2);
		}
	}

	private boolean isWifi() {
		ConnectivityManager conn = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
	}

	/**
	 * 判断是否已经下载
	 * 
	 * @param downloadManager
	 */
	public void checkDownloaded(DownloadManager downloadManager) {
		// The id that ClearDialog saved after an earlier download, or zero if none has finished.
		reference = sp.getLong("downProjectId", 0);
		if (reference != 0) {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(reference);
			Cursor cursor = downloadManager.query(query);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					this.fileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					String fileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
					if (fileName == null) {
						cursor.close();
						return;
					}
					this.filePath = fileName;
					File file = new File(fileName);
					if (file != null && file.exists() && file.isFile()) {
						// Takes the text between the last "V" and the last dot as the version:
						// "exampleapp123V2.1.apk" gives "2.1". Only a match with updateVersion
						// marks the file as downloaded.
						String fileVer = fileName.substring(fileName.lastIndexOf("V") + 1, fileName.lastIndexOf("."));
						if (fileVer != null && fileVer.equals(updateVersion)) {
							// status is raised to DOWNLOADED only here, and this method never
							// lowers it; a missing or older file leaves it as it was.
							status = DOWNLOADED;
						}

					}
				}
				cursor.close();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	public void refresh() {
		// Runs on every resume, so a download that finished while the dialog was away switches it
		// to the install buttons.
		checkDownloaded(downloadManager);
		if (status == INIT) { // 初始化 下载 或 取消
			progress.setVisibility(View.GONE);
			installCancel.setVisibility(View.GONE);
			back.setVisibility(View.GONE);
			confirm.setVisibility(View.VISIBLE);
			install.setVisibility(View.GONE);
			cancel.setVisibility(View.VISIBLE);
		} else if (status == DOWNLOADED) {// 下载完成 安装 或 取消
			content.setText(DES1);
			cancel.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			back.setVisibility(View.GONE);
			installCancel.setVisibility(View.VISIBLE);
			confirm.setVisibility(View.GONE);
			install.setVisibility(View.VISIBLE);
		} else { // 下载中 取消 或 后台
			install.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			confirm.setVisibility(View.GONE);
			back.setVisibility(View.VISIBLE);
			cancel.setVisibility(View.VISIBLE);
		}
	}

	private void initListener() {
		cancel.setOnClickListener(this);
		confirm.setOnClickListener(this);
		back.setOnClickListener(this);
		install.setOnClickListener(this);
		installCancel.setOnClickListener(this);

		receiver = new UpdateVersionBroadcastReceiver();
		// Both receivers listen for download completion on the hosting activity. Each is
		// registered once per onCreateView and unregistered in onDestroy.
		getActivity().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		clear = new ClearDialog();
		getActivity().registerReceiver(clear, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// A download left running in the background is watched again when the dialog reopens; the
		// observer, too, is unregistered in onDestroy.
		if (observer != null && status == DOWNLOADING) {
			getActivity().getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, observer);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_cancel: // 取消
			if (reference != 0) {
				// DownloadManager.remove stops the download and deletes any file it wrote, so a
				// saved id then points at nothing.
				downloadManager.remove(reference);
			}
			status = INIT;
			dismiss();
			break;
		case R.id.update_install_cancel:
		case R.id.update_back: // 后台
			// Leaving through these buttons keeps the download running in DownloadManager.
			dismiss();
			break;
		case R.id.update_confirm: // 更新
			progress.setVisibility(View.VISIBLE);
			confirm.setVisibility(View.GONE);
			back.setVisibility(View.VISIBLE);
			// The in-progress state shows at once, before the request is enqueued; a failure in
			// updateByDownloadManager resets it to INIT.
			status = DOWNLOADING;
			updateByDownloadManager(url);
			break;
		case R.id.update_install:
			// Installs only a file whose package name and signatures match this app's.
			if (filePath == null || !isSignedLikeThisApp(filePath)) {
				Toast.makeText(getActivity(), "更新异常", Toast.LENGTH_SHORT).show();
				dismiss();
				break;
			}
			// 启动apk安装界面
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// fileUri comes from DownloadManager's local URI column, read in checkDownloaded.
			i.setDataAndType(Uri.parse(fileUri), "application/vnd.android.package-archive");
			getActivity().startActivity(i);
			dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(receiver);
		getActivity().unregisterReceiver(clear);
		if (observer != null) {
			getActivity().getContentResolver().unregisterContentObserver(observer);
		}
	}

	/**
	 * 更新
	 * 
	 * @param url
	 */
	private void updateByDownloadManager(String url) {
		try {
			Uri uri = Uri.parse(url);

			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setTitle("示例应用");

			// 优先保存到应用外部存储的 Download 目录，失败时改用公共 Download 目录
			try {
				// The name holds the current time in seconds, then "V", the version and ".apk",
				// which checkDownloaded parses back.
				request.setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, "exampleapp" + System.currentTimeMillis() / 1000 + "V" + updateVersion + ".apk");
			} catch (Exception e) {
				// Falls back to the shared public Download directory, with the same name, if the
				// app's own external directory can't be used.
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "exampleapp" + System.currentTimeMillis() / 1000 + "V" + updateVersion + ".apk");
			}

			try {
				reference = downloadManager.enqueue(request);
			} catch (IllegalArgumentException e) {
				// A rejected request is reported and the dialog goes back to its first state;
				// reference keeps its previous value.
				Toast.makeText(getActivity(), "更新异常", Toast.LENGTH_SHORT).show();
				status = INIT;
				refresh();
				return;
			}
			// The id is copied into a final local for the observer, which keeps querying this
			// download even if reference changes later.
			final long id = reference;
			getActivity().getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true,
					observer = new ContentObserver(null) {

						@Override
						public void onChange(boolean selfChange) {
							DownloadManager.Query query = new DownloadManager.Query();
							query.setFilterById(id);
							Cursor cursor = downloadManager.query(query);
							if (cursor != null) {
								if (cursor.moveToFirst()) {
									// The total size is -1 until DownloadManager knows it; both
									// values are read as int.
									int fileSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
									int bytesDL = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
									updateProgress(fileSize, bytesDL);
									progress.setMax(fileSize);
								}
								cursor.close();
							} else {
								Toast.makeText(getActivity(), "更新异常", Toast.LENGTH_SHORT).show();
							}
						}

					});
		} catch (Exception e) {
			Toast.makeText(getActivity(), "更新异常", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			// Any other failure while building or enqueuing the request is reported, and the
			// dialog returns to its first state.
			status = INIT;
			refresh();
		}

	}

	private boolean isSignedLikeThisApp(String apkPath) {
		PackageManager pm = getActivity().getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		// An archive that can't be parsed or that carries no signatures is refused.
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signatures in order, each by its bytes, so both sets must
			// match one for one.
			return own.packageName.equals(archive.packageName) && Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	protected void updateProgress(int max, int current) {
		Message msg = handler.obtainMessage();
		// DOWNLOADED here is only the message code the handler looks for; it does not change
		// status.
		msg.what = DOWNLOADED;
		msg.arg1 = max;
		msg.arg2 = current;
		handler.sendMessage(msg);
	}

	/**
	 * 下载完成后保存下载ID并关闭对话框
	 */
	private class ClearDialog extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					// Saving reference lets the next refresh find the finished file and offer to
					// install it.
					sp.putLong("downProjectId", reference);
					dismiss();
				}
			}
		}

	}
}
