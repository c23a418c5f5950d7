/*
 * Checks a server for a newer build of the app and installs it. The constructor reads URLs and a
 * description from a bundled XML asset into an UpdateInfo. enableCheckUpdate starts a worker
 * thread that reads the remote version file as an integer. It then posts to a Handler, which
 * compares that integer with the installed versionCode and offers a download dialog. A second
 * worker thread streams the APK to external storage and posts progress and completion. On
 * completion the handler checks the file's package name and signatures before launching the system
 * installer. The worker threads and the handler share the result, progress and cancel fields.
 */
package priv.zhjcas.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateManager {

    /**
     * Mode values for enableCheckUpdate: manual mode shows toasts for "already newest" and for
     * check failures, auto mode stays silent in those cases.
     */
    public static final int UPDATE_AUTO = 10;   //自动更新
    public static final int UPDATE_MANUAL = 20; //手动更新

    /**
     * Message codes that the worker threads post and the handler dispatches.
     */
    private static final int DOWNLOAD = 1;             //下载中
    private static final int DOWNLOAD_FINISH = 2;      //下载结束
    private static final int DOWNLOAD_ERROR = 3;            //下载错误
    private static final int CHECK_SERVICE_VERSION_OK = 4;  //查询服务器端的版本号成功
    private static final int CHECK_SERVICE_VERSION_NETWORK_DOWN = 5;  // 网络故障，无法查询版本文件
    private static final int CHECK_SERVICE_VERSION_READ_ERROR = 6;  // 新版本描述文件读取错误
    private static final String FILE_SEPARATOR = "/";           //文件目录分隔符
    /**
     * Evaluated once at class load; the APK is always written to the same file, overwriting any
     * earlier download.
     */
    private static final String FILE_PATH = Environment.getExternalStorageDirectory() + FILE_SEPARATOR + "autoupdate" + FILE_SEPARATOR; //文件路径
    private static final String FILE_NAME = FILE_PATH + "autoupdate" + ".apk";  //文件名

    private static final int UPDATE_TOKEN = 41;
    private static final int INSTALL_TOKEN = 49;

    private Context context;
    /**
     * Server version code, written by the check thread and read by isNeedUpdate on the handler's
     * thread; it stays 0 until a check succeeds.
     */
    public int code;

    /**
     * Content length as reported by the connection, which is -1 when the server sends none.
     */
    long mFileLength;   // 文件总长度
    long mReadedLength; // 已完成长度

    private int mUpdateMethod ; //更新方式

    /**
     * Filled by loadUpdateConf in the constructor, so its URLs are fixed before any check or
     * download starts.
     */
    UpdateInfo info = new UpdateInfo();

    /**
     * Percentage computed by the download thread and read by the handler on each DOWNLOAD message.
     */
    private int curProgress;                //当前进度

    private ProgressBar progressBar;    //进度条
    private Dialog dialog;              //对话框
    /**
     * Set by the cancel button, polled by the download loop between chunks, and reset at the start
     * of each download.
     */
    private boolean isCancel = false;   //是否取消更新

    /**
     * Created on first download and reused afterwards.
     */
    private ProgressDialog progressDialog;  //更新进度对话框

    /**
     * A Handler built without a Looper binds to the thread that constructs UpdateManager, so that
     * thread must have one; worker threads only post codes, and every dialog and toast runs here.
     */
    private final Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD:
                    // The dialog exists here, because DOWNLOAD is only sent by the download
                    // thread, which starts after showDownloadDialog creates it.
                    progressDialog.setProgress(curProgress);
                    break;
                case DOWNLOAD_FINISH:
                    //安装文件
                    installApp();
                    break;
                case CHECK_SERVICE_VERSION_OK:
                    checkUpdateInfo(mUpdateMethod);
                    break;
                case DOWNLOAD_ERROR:
                    progressDialog.dismiss();
                    Toast.makeText(context, "下载失败，请检查网络！", Toast.LENGTH_SHORT).show();
                    break;
                case CHECK_SERVICE_VERSION_NETWORK_DOWN:
                // Both failure kinds share one message and are silent in auto mode.
                case CHECK_SERVICE_VERSION_READ_ERROR:
                    if (mUpdateMethod == UPDATE_MANUAL) {
                        Toast.makeText(context, "检查更新失败，请检查网络！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Config is loaded synchronously here, before any check thread can read the URLs.
     */
    public UpdateManager(Context context) {
        this.context = context;
        loadUpdateConf();
    }

    /**
     * The mode is stored before the thread starts, so the handler sees it when the result arrives.
     */
    public void enableCheckUpdate(int update_method) {
        mUpdateMethod = update_method;
        getServiceVersion();
    }
    /**
     * 为主线程检查升级信息
     *
     * @param updateMethod :: UPDATE_MANUAL: 手动 UPDATE_AUTO: 自动
     */
    public void checkUpdateInfo(int updateMethod) {
        // The notice dialog appears only when the server code is strictly greater than the
        // installed one.
        boolean isUpdate = isNeedUpdate();
        if (isUpdate) {
            showNoticeDialog();
        } else {
            if (updateMethod == UPDATE_MANUAL) {
                Toast.makeText(context, "已经是最新版本！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 获取当前客户端版本信息
     *
     * @return version code
     */
    private int getCurrentVersion(Context context) {
        // Stays -1 if the lookup fails, so any non-negative server code then counts as newer.
        int versionCode = -1;
        try {
            //获取软件版本号，对应AndroidManifest.xml下android:versionCode
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 从远程服务器获取version信息
     */
    public int getServiceVersion() {


        // Network I/O runs on this worker thread; its only outputs are the code field and a posted
        // message.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    String path = info.getVersionUrl();
                    //创建StringBuffer用来读取数据
                    StringBuffer sb = new StringBuffer();
                    BufferedReader bf = null;
                    try {
                        URL url = new URL(path);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        // Only the connect phase is limited to 5 s.
                        urlConnection.setConnectTimeout(5 * 1000);
                        bf = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String content;
                        // readLine drops line terminators and the lines are concatenated, so
                        // "12\n" becomes "12".
                        while ((content = bf.readLine()) != null) {//判断读取的内容
                            sb.append(content);
                        }
                    } catch (Exception e) {
                        // After a network failure the buffer is empty or partial. For an empty
                        // body, parseInt below throws and the outer catch swallows it, so OK is
                        // not posted after this error.
                        handler.sendEmptyMessage(CHECK_SERVICE_VERSION_NETWORK_DOWN);
                        e.printStackTrace();
                    } finally {
                        if (bf != null) {
                            try {
                                bf.close();
                            } catch (Exception e) {
                                // Parsing still runs after a close failure, so OK can follow this
                                // message.
                                handler.sendEmptyMessage(CHECK_SERVICE_VERSION_READ_ERROR);
                                e.printStackTrace();
                            }
                        }
                    }
                    String newVersion = sb.toString();
                    // parseInt does not trim, so a body like " 12" or any non-numeric text throws
                    // and is caught below without posting any message.
                    code = Integer.parseInt(newVersion);
                    handler.sendEmptyMessage(CHECK_SERVICE_VERSION_OK);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
        // Returns at once; the outcome arrives later through the handler.
        return 1;
    }

    /**
     * 是否需要升级
     */
    private boolean isNeedUpdate() {
        // Example: installed versionCode 3 and server code 4 give true; server code 3 gives false.
        int currentVersion = getCurrentVersion(context);

        return code > currentVersion;
    }

    /**
     * 显示版本信息对话框
     */
    private void showNoticeDialog() {
        // The dialog needs a context that can host a window, such as an Activity.
        new AlertDialog.Builder(context)
                .setTitle("软件版本更新")
                .setMessage(info.getDescription())
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The download starts only from the positive button; the negative button
                        // just closes the dialog.
                        showDownloadDialog();
                    }
                })
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * 显示软件下载对话框
     */
    private void showDownloadDialog() {
        // Cleared so a cancel from an earlier download does not stop this one.
        isCancel = false;
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("软件版本更新");
            progressDialog.setMessage("请稍后......");
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setButton("取消", new ProgressDialogButtonListener());
        }
        progressDialog.show();


        downloadApp();
    }

    /**
     * 进度对话框的取消按钮
     */
    class ProgressDialogButtonListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The download thread sees the flag at its next loop check and stops writing.
            progressDialog.dismiss();
            isCancel = true;
            dialog.cancel();
        }

    }

    /**
     * 下载服务器端新版本APK.
     * 1. 开启一个下载APK线程，在这个线程中下载apk，并将它存放到SD card．
     * 2. 在Handler中，收到消息后，让进度条更新
     * 3. 下载结束后，自动安装
     */
    private void downloadApp() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                InputStream in = null;
                HttpURLConnection conn = null;
                FileOutputStream out = null;
                try {
                    URL url = new URL(info.getApkUrl());
                    conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // getContentLength returns -1 when no length header is present.
                    long length = conn.getContentLength();

                    mFileLength = length;

                    in = conn.getInputStream();

                    // mkdir creates only the last directory, under the external storage root.
                    File filePath = new File(FILE_PATH);
                    if (!filePath.exists()) {
                        filePath.mkdir();
                    }

                    out = new FileOutputStream(new File(FILE_NAME));

                    byte[] buffer = new byte[1024];
                    int len;
                    long readedLength = 0l;

                    // A chunk is read before the flag is tested, so after a cancel one more chunk
                    // may be read but is never written.
                    while ((len = in.read(buffer)) != -1 && !isCancel) {
                        out.write(buffer, 0, len);
                        readedLength += len;

                        mReadedLength = readedLength;
                        // Example: 512,000 of 1,024,000 bytes gives (0.5 × 100) = 50.
                        curProgress = (int) (((float) readedLength / length) * 100);

                        handler.sendEmptyMessage(DOWNLOAD);


                        // Stops as soon as the declared length is reached, without waiting for end
                        // of stream; the length >= 0 test keeps downloads of unknown length
                        // running until end of stream.
                        if (length >= 0 && readedLength >= length) {
                            progressDialog.dismiss();
                            handler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }

                    }
                    // After a cancel neither branch runs and nothing is posted. When the declared
                    // length was reached, readedLength >= length, so the finish message from the
                    // loop stands and no error follows.
                    if (!isCancel && length < 0) {   // 服务器未给出长度：读完即下载结束
                        progressDialog.dismiss();
                        handler.sendEmptyMessage(DOWNLOAD_FINISH);
                    } else if (!isCancel && readedLength < length) {   // 未读到给出的长度连接即结束
                        handler.sendEmptyMessage(DOWNLOAD_ERROR);
                    }
                    out.flush();
                } catch (Exception e) {
                    // Any failure, including opening the output file, ends up here; the handler
                    // then dismisses the progress dialog.
                    handler.sendEmptyMessage(DOWNLOAD_ERROR);
                    e.printStackTrace();
                } finally {
                    // Each resource is closed in its own try, so one failing close does not skip
                    // the others.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * 安装应用程序
     */
    private void installApp() {
        // Runs on the handler's thread after DOWNLOAD_FINISH.
        File appFile = new File(FILE_NAME);
        // Returns silently, with no message, when the file is missing or fails verification.
        if (!appFile.exists() || !isSignedLikeCurrentApp(appFile)) {
            return;
        }
        // 跳转到新版本，提示用户安装
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file URI to the saved APK with the package-archive MIME type asks the system to open
        // its installer.
        Uri uri = Uri.parse("file://" + appFile.toString());
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * 校验下载的APK与当前应用包名及签名一致
     */
    private boolean isSignedLikeCurrentApp(File apkFile) {
        // Returns true only when the archive parses, has signatures, declares this app's package
        // name, and its signatures equal the installed ones. A missing installed package returns
        // false.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals requires the same length and equal signatures at each position, in the
            // same order.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 初始化版本更新信息链接
     * 从assets/update_info.xml获取下载链接，更新内容描述
     */
    private boolean loadUpdateConf() {
        // If the asset is missing, this returns false and the constructor's default URLs stay in
        // place.
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().getAssets().open("update_info.xml");
        } catch (IOException e) {
            Log.d("loadUpdateConf", e.toString());
            return false;
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(inputStream, "UTF-8");
            int eventType = xpp.getEventType();
            // Only start tags named version_url, apk_url or description are used; nextText reads
            // the element's text and moves to its end tag. If a tag repeats, the last value wins.
            // Values set before a parse error are kept.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String nodeName = xpp.getName();
                        if (nodeName.equals("version_url")) {
                            info.setVersionUrl(xpp.nextText());
                        } else if (nodeName.equals("apk_url")) {
                            info.setApkUrl(xpp.nextText());
                        } else if (nodeName.equals("description")) {
                            info.setDescription(xpp.nextText());
                        }
                        break;

                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Log.d("loadUpdateConf", e.toString());
            return false;
        } finally {
            try {
                // inputStream is non-null here, because a failed open has already returned.
                inputStream.close();
            } catch (IOException e) {
                Log.d("loadUpdateConf", e.toString());
            }
        }
        return true;
    }

}
