/*
 * Starts the download service and binds to it when the process starts, keeps the bound service so
 * screens can reach it, and tracks which activities are currently resumed. onCreate starts the
 * service first, so it keeps running apart from any binding, and then binds to it through
 * mConnection. The connection callback sets mBound and gives the service a new P2P downloader.
 * Screens add themselves to the activity list in onResume and remove themselves in onPause, so the
 * list size shows whether any tracked screen is in the foreground. getDownloadService returns null
 * until onServiceConnected has run.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.solletia.kuaiwan.components.DownloadService;
import com.solletia.kuaiwan.components.Downloader;
import com.solletia.kuaiwan.components.DownloaderByP2P;
import com.solletia.kuaiwan.utils.LogUtil;

import java.util.ArrayList;

/**
 * 应用程序Application, 用于保存全局变量
 *
 */

public class KuaiWanApplication extends Application {

    /**
     * Stays null until onServiceConnected receives this app's binder, so callers must handle null.
     */
    private DownloadService downloadService;
    /**
     * Set by the connection callbacks; setBound lets outside code overwrite it.
     */
    private boolean mBound = false;

    /**
     * Created in onCreate, so add, remove, clear and size calls must not come before onCreate.
     */
    private ArrayList<Activity> activeActivityList = null;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i("KuaiWanApplication", "onCreate***************************************");
        //先启动下载服务
        Intent intent = new Intent("com.solletia.kuaiwan.DownLoadService");
        // The package name makes the action-based intent explicit, because newer Android releases
        // reject implicit service intents.
        intent.setPackage(getPackageName());
        // Starting the service before binding keeps it alive after an unbind.
        startService(intent);

        // 创建一个存放所有Activity的list
        activeActivityList = new ArrayList<Activity>();

        if (!mBound) {
            // Binding through the application context ties the connection to the process rather
            // than to one activity, and BIND_AUTO_CREATE creates the service if it is not running.
            getApplicationContext().bindService(intent, mConnection,Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Acts only while bound and swallows exceptions from unbindService after printing them; mBound
     * is not changed here.
     */
    public void unBindService() {
        if (mBound) {
            try {
                getApplicationContext().unbindService(mConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public DownloadService getDownloadService() {
        return downloadService;
    }

    public ServiceConnection getServiceConnection() {
        return mConnection;
    }

    public boolean isBound() {
        return mBound;
    }

    public void setBound(boolean bound) {
        this.mBound = bound;
    }

    /**
     * 绑定下载服务, 绑定成功后为服务设置P2P下载器
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.i("bindservices", "service unbind success");
            // Only mBound is reset; downloadService keeps its last reference.
            mBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.i("bindservices", "service bind success");
            mBound = true;
            // Only this app's DownLoadBinder yields the service; any other binder leaves
            // downloadService unset even though mBound is now true.
            if (service instanceof DownloadService.DownLoadBinder) {
                downloadService = ((DownloadService.DownLoadBinder) service).getDownloadService();
                // Each new connection gets a fresh P2P downloader built on the application
                // context.
                Downloader downloader = new DownloaderByP2P(getApplicationContext());
                downloadService.setDownloader(downloader);
            }
        }
    };

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogUtil.e("onLowMemory", "onLowMemory**********");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        LogUtil.e("onTerminate", "onTerminate**********");
    }
    /**
     * 添加Activity
     */
    public void addActivity(Activity activity) {
        activeActivityList.add(activity);
    }

    /**
     * 刪除Activity
     */
    public void removeActivity(Activity activity) {
        // Removes only the first matching entry; removing an activity that is not in the list does
        // nothing.
        activeActivityList.remove(activity);
    }

    /**
     * 清空存放Activity的列表
     */
    public void clearAllActivity() {
        activeActivityList.clear();
    }

    public int getActivitySize() {
        // Zero means that no tracked screen is between onResume and onPause.
        return activeActivityList.size();
    }
}
