/*
 * Runs the screen that downloads the APK expansion file into Android/obb/<package name> on
 * external storage, with pause, resume, cancel, a progress bar and a progress notification. Button
 * clicks, the onResume and onPause lifecycle, results from the download service and network
 * broadcasts each become an SmAction passed to one static FSM. The FSM looks up the pair of
 * current State and action, runs the matching handler, then moves to the next State. Handlers call
 * ApkExtensionsDownloadManager to start or cancel the transfer, and they update the button text,
 * the notification and dialogs. The FSM is static so the static NetworkChangeReceiver can reach
 * it, and onCreate must build it before any lifecycle, button or broadcast action arrives.
 */
package com.privolio.extensions.network.downloader;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravo.mirrorsofalbionandroid.R;
import com.privolio.extensions.ExtensionsManager;
import com.privolio.extensions.helpers.serviceHelper.BaseActivity;
import com.privolio.extensions.helpers.serviceHelper.BaseCommand;

import java.util.HashMap;

public class DownloaderActivity extends BaseActivity {

    /**
     * Download phases. IN_FG and IN_BG record whether the activity is in front, which decides
     * whether completion shows its dialog now or waits for the activity to return.
     */
    enum State{
        DL_NOT_STARTED,
        DOWNLOADING_IN_FG,
        DOWNLOADING_IN_BG,
        DL_PAUSED,
        DL_FINISHED_IN_BG,
        DL_FINISHED
    }
    /**
     * Events fed to the FSM. BTN_BACK_CLICKED has no entry in the transition table, so it never
     * changes anything.
     */
    enum SmAction{
        BTN_DL_PAUSE_CLICKED,
        BTN_CANCEL_CLICKED,
        BTN_BACK_CLICKED,
        NW_CONNECTION_LOST,
        NW_CONNECTION_RESORED,
        ACTIVITY_GOES_FG,
        ACTIVITY_GOES_BG,
        FILE_FULLY_DOWNLOADED
    }


    /**
     * Handler run by an FSM transition. It is not java.util.concurrent.Callable and returns
     * nothing.
     */
    private abstract class Callable{
        public abstract void call();
    }

    /**
     * Key and value type for the transition table. The FSM depends on equals and hashCode
     * comparing both fields by value, so a freshly built key finds the stored one.
     */
    private class Pair <A, B>{
        private A first;
        private B second;

        public Pair(A first, B second) {
            this.first = first;
            this.second = second;
        }

        /**
         * Mixes both hashes, using 0 for a null field: hashFirst 3 and hashSecond 5 give (3 + 5) *
         * 5 + 3 = 43.
         */
        public int hashCode() { int hashFirst = first != null ? first.hashCode() : 0; int hashSecond = second != null ? second.hashCode() : 0; return (hashFirst + hashSecond) * hashSecond + hashFirst; }

        public boolean equals(Object other) {
            if (other instanceof Pair) {
                Pair<A, B> otherPair = (Pair<A, B>) other;
                // Each field matches when both are the same reference, including both null, or
                // when both are non-null and equal.
                return
                        ((  this.first == otherPair.first ||
                                ( this.first != null && otherPair.first != null &&
                                        this.first.equals(otherPair.first))) &&
                                (	this.second == otherPair.second ||
                                        ( this.second != null && otherPair.second != null &&
                                                this.second.equals(otherPair.second))) );
            }

            return false;
        }

        public String toString()
        {
            return "(" + first + ", " + second + ")";
        }

        public A getFirst() {
            return first;
        }

        public void setFirst(A first) {
            this.first = first;
        }

        public B getSecond() {
            return second;
        }

        public void setSecond(B second) {
            this.second = second;
        }
    }

    /**
     * Maps (current state, action) to (handler, next state). Any pair not in the table is ignored.
     */
    private class FSM{
        private State currentState;
        private HashMap<Pair<State, SmAction>, Pair<Callable, State>> mTransitions;

        FSM(State argCurState){
            currentState = argCurState;
            mTransitions = new HashMap<Pair<State, SmAction>, Pair<Callable, State>>();

            // The state stays DL_NOT_STARTED when onStartDL starts nothing, for example with no
            // connection or when the user answers "No": startDownloading moves it on.
            mTransitions.put(new Pair<State, SmAction>(State.DL_NOT_STARTED, SmAction.BTN_DL_PAUSE_CLICKED),
                    new Pair<Callable, State>(new onStartDL(), State.DL_NOT_STARTED));

            // Cancel before starting only closes the activity, because no transfer exists yet to
            // cancel.
            mTransitions.put(new Pair<State, SmAction>(State.DL_NOT_STARTED, SmAction.BTN_CANCEL_CLICKED),
                    new Pair<Callable, State>(new onExitDL(), State.DL_FINISHED));


            mTransitions.put(new Pair<State, SmAction>(State.DOWNLOADING_IN_FG, SmAction.BTN_DL_PAUSE_CLICKED),
                    new Pair<Callable, State>(new onPauseDL(), State.DL_PAUSED));

            mTransitions.put(new Pair<State, SmAction>(State.DOWNLOADING_IN_FG, SmAction.BTN_CANCEL_CLICKED),
                    new Pair<Callable, State>(new onCancelDLAndExit(), State.DL_FINISHED));

            // Losing the network cancels the transfer but keeps the state, so the restore action
            // below can restart it.
            mTransitions.put(new Pair<State, SmAction>(State.DOWNLOADING_IN_FG, SmAction.NW_CONNECTION_LOST),
                    new Pair<Callable, State>(new onNwConnectionLostDL(), State.DOWNLOADING_IN_FG));

            mTransitions.put(new Pair<State, SmAction>(State.DOWNLOADING_IN_FG, SmAction.NW_CONNECTION_RESORED),
                    new Pair<Callable, State>(new onNwConnectionRestored(), State.DOWNLOADING_IN_FG));

            // Going to the background only relabels the state. The transfer keeps running, and
            // onDLGoesBG does nothing.
            mTransitions.put(new Pair<State, SmAction>(State.DOWNLOADING_IN_FG, SmAction.ACTIVITY_GOES_BG),
                    new Pair<Callable, State>(new onDLGoesBG(), State.DOWNLOADING_IN_BG));

            mTransitions.put(new Pair<State, SmAction>(State.DOWNLOADING_IN_FG, SmAction.FILE_FULLY_DOWNLOADED),
                    new Pair<Callable, State>(new onFileFullyDownloadedDLInFG(), State.DL_FINISHED));


            mTransitions.put(new Pair<State, SmAction>(State.DOWNLOADING_IN_BG, SmAction.ACTIVITY_GOES_FG),
                    new Pair<Callable, State>(new onDlGoesFG(), State.DOWNLOADING_IN_FG));
            mTransitions.put(new Pair<State, SmAction>(State.DOWNLOADING_IN_BG, SmAction.NW_CONNECTION_LOST),
                    new Pair<Callable, State>(new onNwConnectionLostDL(), State.DOWNLOADING_IN_BG));
            mTransitions.put(new Pair<State, SmAction>(State.DOWNLOADING_IN_BG, SmAction.NW_CONNECTION_RESORED),
                    new Pair<Callable, State>(new onNwConnectionRestored(), State.DOWNLOADING_IN_BG));
            // Finishing while hidden only updates the notification. The dialog waits for
            // ACTIVITY_GOES_FG in DL_FINISHED_IN_BG.
            mTransitions.put(new Pair<State, SmAction>(State.DOWNLOADING_IN_BG, SmAction.FILE_FULLY_DOWNLOADED),
                    new Pair<Callable, State>(new onFileFullyDownloadedDLInBG(), State.DL_FINISHED_IN_BG));


            // DL_PAUSED has no network transitions, so a paused download is not restarted when the
            // connection comes back.
            mTransitions.put(new Pair<State, SmAction>(State.DL_PAUSED, SmAction.BTN_DL_PAUSE_CLICKED),
                    new Pair<Callable, State>(new onResumeDL(), State.DOWNLOADING_IN_FG));
            mTransitions.put(new Pair<State, SmAction>(State.DL_PAUSED, SmAction.BTN_CANCEL_CLICKED),
                    new Pair<Callable, State>(new onExitDL(), State.DL_FINISHED));

            // A download that finished in the background shows the success dialog once, when the
            // activity comes back to the front.
            mTransitions.put(new Pair<State, SmAction>(State.DL_FINISHED_IN_BG, SmAction.ACTIVITY_GOES_FG),
                    new Pair<Callable, State>(new onFileFullyDownloadedDLInFG(), State.DL_FINISHED));

        }

        /**
         * Synchronized because UI callbacks, service callbacks and the network receiver all call
         * in here. The handler runs before the state is updated, so a handler still sees the old
         * state; a state that the handler set itself stays.
         */
        public synchronized void HandleAction(SmAction argAction){
            // A new key is built on each call, and the lookup works because Pair compares by
            // value.
            Pair<State, SmAction> keyPair = new Pair<State, SmAction>(currentState, argAction);
            Pair<Callable, State> valuePair = mTransitions.get(keyPair);
            if(valuePair != null){
                valuePair.first.call();
                // Compared by reference, which is enough for enum constants.
                if(currentState == keyPair.first) currentState = valuePair.second;
            }
        }
    }



    private class onFinishedDLGoesFg extends Callable{
        @Override
        public void call() {

        }
    }

    /**
     * Empty handlers let a transition change only the state. onDlGoesFG and onDLGoesBG swap
     * between the IN_FG and IN_BG labels.
     */
    private class onDlGoesFG extends Callable{
        @Override
        public void call() {

        }
    }

    private class onDLGoesBG extends Callable{
        @Override
        public void call() {

        }
    }

    private class onExitDL extends Callable{
        @Override
        public void call() {
            finish();
        }
    }

    /**
     * Used while downloading in the front. Unlike onExitDL, it stops the transfer before closing.
     */
    private class onCancelDLAndExit extends Callable{
        @Override
        public void call() {
            ApkExtensionsDownloadManager.cancelDownloading();
            finish();
        }
    }

    private class onFileFullyDownloadedDLInBG extends Callable{
        @Override
        public void call() {
            // Replaces the text of notification mNotifyId. Progress (0, 0, false) removes the bar
            // from the notification.
            mBuilder
                    .setContentText("Download complete")
                    .setProgress(0,0,false);
            mNotificationManager.notify(mNotifyId, mBuilder.build());
        }
    }

    private class onFileFullyDownloadedDLInFG extends Callable{
        @Override
        public void call() {
            // Makes the same notification update as the background case, then shows a
            // non-cancelable dialog whose only button starts the game.
            mBuilder
                    .setContentText("Download complete")
                    .setProgress(0,0,false);
            mNotificationManager.notify(mNotifyId, mBuilder.build());

            AlertDialog.Builder builder = new AlertDialog.Builder(DownloaderActivity.this);

            builder.setTitle("Success")
                    .setMessage("All files are successfuly downloaded and game is ready to start")
                    .setCancelable(false).setPositiveButton("Start", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The native callback is queued through ExtensionsManager rather than called
                    // directly from the click listener. finish then closes this activity right
                    // away.
                    ExtensionsManager.sharedInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            nativeOnApkExpansionFileDownloaded();
                        }
                    });
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            // Заодно покажем его пользователю
            alert.show();
        }
    }

    private class onNwConnectionLostDL extends Callable{
        @Override
        public void call() {
            // Only stops the transfer. Restarting is left to NW_CONNECTION_RESORED.
            ApkExtensionsDownloadManager.cancelDownloading();
        }
    }

    private class onPauseDL extends Callable{
        @Override
        public void call() {
            // Pausing is a cancel of the transfer. onResumeDL later calls downloadApkExtension
            // again with the same folder.
            ApkExtensionsDownloadManager.cancelDownloading();
            mBtnPauseResume.setText(R.string.button_continue);
        }
    }

    private class onNwConnectionRestored extends Callable{
        @Override
        public void call() {
            // Rebuilds the same destination as startDownloading: <external
            // storage>/Android/obb/<package name>.
            String packageName = getApp().getPackageName();
            String storedFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String destFolder = storedFilePath + "/Android/obb/" + packageName;
            ApkExtensionsDownloadManager.downloadApkExtension(destFolder);
        }
    }

    private class onResumeDL extends Callable{
            @Override
            public void call() {
                String packageName = getApp().getPackageName();
                String storedFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                String destFolder = storedFilePath + "/Android/obb/" + packageName;
                ApkExtensionsDownloadManager.downloadApkExtension(destFolder);
                // The label goes back to pause, and HandleAction moves to DOWNLOADING_IN_FG after
                // this returns.
                mBtnPauseResume.setText(R.string.button_pause);
            }
    }

    private class onStartDL extends Callable{
        @Override
        public void call() {
            // There are three outcomes: Wi-Fi starts at once, another connection asks first, and
            // no connection shows an error. Only startDownloading leaves DL_NOT_STARTED.
            if(mNetworkStatusHelper.isConnected()){
                if(mNetworkStatusHelper.isWiFi()){
                    startDownloading();
                }else{
                    // Converts bytes to whole megabytes by integer division: 157286400 bytes gives
                    // 150, and any size under 1048576 bytes shows 0.
                    long nApkExpansionFilesize = ApkExtensionsDownloadManager.getFileSize() / 1024 / 1024;

                    AlertDialog.Builder builder = new AlertDialog.Builder(DownloaderActivity.this);
                    builder.setTitle("Careful")
                            .setMessage(String.format("You are not on WiFi. It will be downloaded approximately %d Mb. Continue anyway?", nApkExpansionFilesize))
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Runs after HandleAction has already returned, which is why
                                    // startDownloading sets the state itself.
                                    startDownloading();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    // Заодно покажем его пользователю
                    alert.show();
                }
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(DownloaderActivity.this);

                builder.setTitle("Connection problem")
                        .setMessage("There is no connection to the internet")
                        .setCancelable(false)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                // Заодно покажем его пользователю
                alert.show();
            }
        }
    }

    /**
     * Reads the active network from ConnectivityManager on each call, so each result reflects the
     * moment of the check.
     */
    private class NetworkStatusHelper {

        private ConnectivityManager cm = null;

        public NetworkStatusHelper(){
            cm = (ConnectivityManager) getApp().getSystemService(CONNECTIVITY_SERVICE);
        }

        /**
         * Returns false when there is no active network.
         */
        private boolean isWiFi() {
            boolean result = true;
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                result = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            } else {
                result = false;
            }
            return result;
        }

        private boolean isConnected() {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A network that is still connecting counts as connected.
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        }
    }

    private static final String TAG = ExtensionsManager.class.toString();

    private static native void nativeOnApkExpansionFileDownloaded();

    /**
     * Static so the static NetworkChangeReceiver can send actions. Each onCreate replaces it with
     * a fresh machine in DL_NOT_STARTED.
     */
    private static FSM fsm;
    private Button mBtnPauseResume;
    private NotificationCompat.Builder mBuilder;
    private TextView mTextViewDownloadedPercentage;
    private ProgressBar mProgress;
    private NotificationManager mNotificationManager;
    private NetworkStatusHelper mNetworkStatusHelper;
    /**
     * A fixed id, so every notify call replaces the same single notification.
     */
    private static final int mNotifyId = 1;
    private Button mBtnDownload;
    State state;

    /**
     * Registered in onCreate and unregistered in onDestroy, so connectivity actions arrive for the
     * whole life of the activity, including while it is in the background.
     */
    private NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the receiver is registered below and before onResume sends its first
        // action.
        fsm = new FSM(State.DL_NOT_STARTED);
        mNetworkStatusHelper = new NetworkStatusHelper();
        setTheme(R.style.NoTitleDialog);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Resource download")
                .setSmallIcon(getApp().getApplicationInfo().icon)
                .setContentText("Download in progress");

        Intent resultIntent = new Intent(this, DownloaderActivity.class);
        // With SINGLE_TOP and CLEAR_TOP, tapping the notification brings back the running activity
        // instead of stacking a new copy on top of it.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        setContentView(R.layout.main_downloader_layout);

        mBtnPauseResume = findViewById(R.id.btnPauseResume_id);
        mProgress = findViewById(R.id.progressBar2);
        mTextViewDownloadedPercentage = findViewById(R.id.textViewDownloadedPercentage);

        // Both connectivity and Wi-Fi state changes reach NetworkChangeReceiver, which checks the
        // active network itself rather than reading the intent.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        registerReceiver(networkChangeReceiver,filter);
    }

    @Override
    public void onResume(){
        super.onResume();
        final ExtensionsManager activity = ExtensionsManager.sharedInstance();
        if(activity != null)
            activity.resumeMainActivity();
        // Only DOWNLOADING_IN_BG and DL_FINISHED_IN_BG react to this action. It is ignored in
        // every other state.
        fsm.HandleAction(SmAction.ACTIVITY_GOES_FG);
    }

    @Override
    public void onPause(){
        super.onPause();
        fsm.HandleAction(SmAction.ACTIVITY_GOES_BG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkChangeReceiver);
    }

    /**
     * Sets the FSM state directly because it also runs from the Wi-Fi prompt's Yes button, outside
     * HandleAction.
     */
    private void startDownloading(){
        fsm.currentState = State.DOWNLOADING_IN_FG;
        mBtnPauseResume.setText(R.string.button_pause);
        String packageName = getApp().getPackageName();
        String storedFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String destFolder = storedFilePath + "/Android/obb/" + packageName;
        ApkExtensionsDownloadManager.downloadApkExtension(destFolder);
    }

    public void onCancelBtnClicked(View view) {
        fsm.HandleAction(SmAction.BTN_CANCEL_CLICKED);
    }

    public void onPause_ResumeBtnClicked(View view){
        fsm.HandleAction(SmAction.BTN_DL_PAUSE_CLICKED);
    }

    @Override
    public void onBackPressed() {
        // super is not called, and BTN_BACK_CLICKED matches no transition, so the back key does
        // nothing.
        fsm.HandleAction(SmAction.BTN_BACK_CLICKED);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        // An ACTION_DOWN whose coordinates fall outside the decor view's hit rectangle is consumed
        // and not dispatched. Every other event goes through normally.
        if (!dialogBounds.contains((int) event.getX(), (int) event.getY()) && event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public void onServiceCallback(int requestCode, Intent request, int resultCode, Bundle payload) {
        super.onServiceCallback(requestCode, request, resultCode, payload);
        // Only callbacks for a DownloadFileCommand request are handled here. Other commands get
        // only the base class handling.
        if (getApp().getServiceHelper().check(request, DownloadFileCommand.class)){
            if (resultCode == BaseCommand.RESULT_FINISHED) {
                // Completion goes through the FSM, so the state picks the foreground or background
                // handler. In any other state it is ignored.
                fsm.HandleAction(SmAction.FILE_FULLY_DOWNLOADED);
            }else if (resultCode == BaseCommand.RESULT_PROGRESS) {
                // Progress is a percentage from 0 to 100. For example, 42 sets the bar to 42, the
                // label to 42% and the notification bar to 42 of 100. A missing extra gives -1.
                int progress = payload.getInt(BaseCommand.EXTRA_PROGRESS, -1);
                mProgress.setProgress(progress);
                mTextViewDownloadedPercentage.setText(String.format("%d%%", progress ));

                mBuilder.setProgress(100, progress, false);
                mNotificationManager.notify(mNotifyId, mBuilder.build());
            }
        }
    }

    /**
     * A static nested class, so it reaches the machine only through the static fsm field.
     */
    public static class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ConnectivityManager cm =
                    (ConnectivityManager) getApp().getSystemService(CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Every broadcast sends one of the two actions. A broadcast that arrives while already
            // connected, such as a Wi-Fi state change, sends NW_CONNECTION_RESORED again, and
            // while downloading that calls downloadApkExtension again.
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();
            if(isConnected){
                fsm.HandleAction(SmAction.NW_CONNECTION_RESORED);
            }else{
                fsm.HandleAction(SmAction.NW_CONNECTION_LOST);
            }
        }
    }
}
