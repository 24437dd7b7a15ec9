/*
 * Runs the splash screen, which shows the version and an optional downloaded background and
 * contacts the server through HttpHelper.sendInfo. Moving on to MainActivity always goes through
 * the single Runnable run, which enterMain schedules five seconds ahead. Server callbacks either
 * cancel it (onServerConnect, onVersionUpdate) or schedule it again (onServerResult), so the main
 * screen opens five seconds after the last scheduling unless the update dialog holds it. Other
 * callbacks store share text and the web URL and download images that later launches use.
 */
package com.syrerex.mob.xiaohua;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.syrerex.mob.xiaohua.http.HttpHelper;
import com.syrerex.mob.xiaohua.http.ParamKeys;
import com.syrerex.mob.xiaohua.sql.DBHelper;
import com.syrerex.mob.xiaohua.utils.UtilCommon;
import com.syrerex.mob.xiaohua.utils.UtilFile;
import com.syrerex.mob.xiaohua.utils.UtilImage;

import java.io.File;

import org.json.JSONObject;

public class StartActivity extends Activity {

    private final String TAG="StartActivity";
    private Handler handler ;
    /**
     * These keep their defaults ("" and 0) unless onServerResult parses them. Parsing stops at the
     * first failure, so if msg is read but score is missing, msg is set while score and level stay
     * 0.
     */
    private String msg="";
    private int score,level;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        String versionName= UtilCommon.getPackageVersionName(getApplicationContext());
        TextView tvVersion= (TextView) findViewById(R.id.tvVersion);
        tvVersion.setText("v"+versionName);

        handler = new Handler();
        // The timer starts before the server request, so the main screen still opens if the server
        // never calls back.
        enterMain();

        // The file comes from an earlier run of onUpdateStartImg, so a newly downloaded background
        // appears only on the next launch.
        File imgFile=new File(UtilFile.getFileDir(getApplicationContext()), UtilImage.IMAGE_NAME_STARTVIEW);
        if(imgFile.exists()){
            try {
                Drawable d = Drawable.createFromPath(imgFile.getAbsolutePath());
                findViewById(R.id.activity_start).setBackground(d);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        httpHelper=new HttpHelper(getApplicationContext());
        httpHelper.sendInfo(new HttpHelper.HttpInfoCallback() {
            @Override
            public void onVersionUpdate(boolean isForceUpdate, String tipMsg, String url) {
                try {
                    removeMain();
                    boolean cancel=!isForceUpdate;

                    final SweetAlertDialog dialog=new SweetAlertDialog(StartActivity.this, SweetAlertDialog.WARNING_TYPE);
                    // Back cannot close the dialog, so the user has to choose one of its buttons.
                    dialog.setCancelable(false);
                    if(cancel) {
                        dialog.setCancelText("取消");
                        dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                // Cancelling an optional update opens the main screen at once by
                                // calling run directly, without waiting for the timer.
                                run.run();
                                dialog.dismiss();
                            }
                        });
                    }
                    dialog.showCancelButton(cancel)
                            .setTitleText(getResources().getString(R.string.s_app_update_title))
                            .setConfirmText("确定");
                    if(tipMsg!=null &&  !tipMsg.trim().equals("")){
                        dialog.setContentText(tipMsg);
                    }
                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // Confirming turns the dialog into a progress view and clears both
                            // listeners, so further taps cannot start a second download.
                            dialog.setTitleText(getResources().getString(R.string.s_app_updateing));
                            dialog.showCancelButton(false)
                                    .setCancelClickListener(null)
                                    .setConfirmClickListener(null)
                                    .changeAlertType(6);
                            final String fileName=getResources().getString(R.string.s_app_name);
                            UtilFile.downloadFile(getApplicationContext(), url, fileName, new UtilFile.DownloadListener() {
                                @Override
                                public void updateProgress(int progress) {
                                    // Progress is capped at 99, so the install branch (100 or
                                    // more) fires only from updateFinish.
                                    updateProView(Math.min(progress, 99));//100 只在下载结束时，安装一次
                                }

                                @Override
                                public void updateFinish() {
                                    updateProView(100);
                                }

                                @Override
                                public void updateException(Exception e) {
                                    updateProView(-1);
                                }

                                private void updateProView(final int progress){
                                    UtilCommon.MyLog(TAG, "updateProView", "progress:" + progress);
                                    // Posting to the handler created in onCreate moves the dialog
                                    // updates onto the main thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 0 leaves the bar unchanged and -1 shows the error
                                            // title. For example, 45 moves the bar, and 100 moves
                                            // it and then starts the install.
                                            if(progress>0) {
                                                dialog.updateProgressBar(progress);
                                            }
                                            if(progress==-1) {
                                                dialog.setTitleText(getResources().getString(R.string.s_app_update_error));
                                            }
                                            if(progress>=100){
                                                //安装
                                                Intent intent=new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                String fileDir=UtilFile.getFileDir(getApplicationContext());
                                                File f=new File(fileDir, fileName);
                                                // The package is opened from the same directory and
                                                // file name that downloadFile was given.
                                                intent.setDataAndType(Uri.parse("file://" + f.getAbsolutePath()), "application/vnd.android.package-archive");
                                                startActivity(intent);
                                                // On the update path the splash finishes without
                                                // starting MainActivity.
                                                finish();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }).show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onShareInfo(boolean hasImg,String url, String content) {
                UtilCommon.saveShareContent(getApplicationContext(), content);
                // The image is saved under app_name + ".png", the name MainActivity.shareApp
                // checks before sharing.
                if(hasImg) {
                    String shareImgName=getResources().getString(R.string.app_name)+".png";
                    UtilFile.downloadFile(getApplicationContext(), url, shareImgName, null);
                }
            }

            @Override
            public void onWebURL(String url) {
                UtilCommon.saveWebURL(getApplicationContext(), url);
            }

            @Override
            public void onUpdateStartImg(String url) {
                // The file is saved under the same name that onCreate looks for on the next
                // launch.
                UtilFile.downloadFile(getApplicationContext(), url, UtilImage.IMAGE_NAME_STARTVIEW, null);
            }

            @Override
            public void onServerConnect() {
                // Once the server connects, the pending timer is cancelled so the app waits for
                // onServerResult instead.
                removeMain();
            }

            @Override
            public void onServerResult(boolean isSuccessed, JSONObject jo) {
                try{
                    msg=jo.getString(ParamKeys.S_MSG);
                    score=jo.getInt(ParamKeys.S_SCORE);
                    level=jo.getInt(ParamKeys.S_LEVEL);
                }catch (Exception e){
                }

                // Restarts the five-second wait after the result arrives, carrying whatever fields
                // were parsed.
                enterMain();
            }
        });
    }

    private HttpHelper httpHelper;

    /**
     * Clearing any pending run before posting keeps at most one scheduled, however often this is
     * called.
     */
    private void enterMain(){
        if(handler!=null) {
            removeMain();
            handler.postDelayed(run, 5000);
        }
    }

    private void removeMain(){
        if(handler!=null) {
            handler.removeCallbacks(run);
        }
    }

    @Override
    protected void onDestroy() {
        removeMain();
        // With handler null, enterMain and removeMain do nothing afterwards.
        handler=null;
        super.onDestroy();
    }

    private Runnable run=new Runnable() {
        @Override
        public void run() {
            // Clears files in the image directory through UtilFile.removeFile, then calls
            // DBHelper.onCreate on a writable database before leaving.
            UtilFile.removeFile(UtilFile.getImageDir(StartActivity.this.getApplicationContext()), 72);
            DBHelper dbHelper=new DBHelper(StartActivity.this);
            dbHelper.onCreate(dbHelper.getWritableDatabase());
            dbHelper.close();

            Intent intent_main=new Intent(getApplicationContext(), MainActivity.class);
            // These keys match the extras MainActivity reads in onCreate and initMsgView.
            intent_main.putExtra("msg", msg);
            intent_main.putExtra("score", score);
            intent_main.putExtra("level", level);
            startActivity(intent_main);
            finish();
        }
    };
}
