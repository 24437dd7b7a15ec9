/*
 * Runs the app's main screen: a ViewPager driven by ViewPageAdapter and PageFoot, a floating
 * button that opens a share chooser, a full-screen image overlay (relBig) and an optional sliding
 * message panel. onCreate reads the "score", "level" and "msg" intent extras, which StartActivity
 * supplies, and passes score and level to the adapter. A back press first closes the overlay, then
 * lets PageFoot handle it, and only after that asks whether to exit. The public static refDynamic
 * and score fields are read and reset in onResume, which reloads adapter data and applies a score
 * change once.
 */
package com.syrerex.mob.xiaohua;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.syrerex.mob.xiaohua.adapters.ViewPageAdapter;
import com.syrerex.mob.xiaohua.utils.UtilCommon;
import com.syrerex.mob.xiaohua.utils.UtilFile;
import com.syrerex.mob.xiaohua.utils.UtilImage;
import com.syrerex.mob.xiaohua.views.PageFoot;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    private FloatingActionButton fab;

    private SharedPreferences spf ;
    public static final String STYLE_KEY="style";
    //多个配色方案
    public static final int STYLE_INDEX_BTN1=0;
    public static final int STYLE_INDEX_BTN2=1;
    public static final int STYLE_INDEX_BTN3=2;
    public static final int STYLE_INDEX_BTN4=3;
    public static final int STYLE_INDEX_MAIN=4;
    public static final int STYLE_INDEX_TOP=5;
    public static final int STYLE_INDEX_CENTER=6;
    public static final int STYLE_INDEX_BUTTOM=7;
    /**
     * Each row is one colour scheme and each column is addressed by a STYLE_INDEX_* constant:
     * columns 0 to 3 hold button selector drawables and columns 4 to 7 hold colour resources, so
     * STYLE[1][STYLE_INDEX_TOP] is R.color.colorTop2.
     */
    public static final  int[][] STYLE=new int[][]{
            {R.drawable.selector_btn_style1, R.drawable.selector_btn_style2, R.drawable.selector_btn_style3, R.drawable.selector_btn_style4, R.color.colorMain, R.color.colorTop, R.color.colorCenter, R.color.colorButtom},
            {R.drawable.selector_btn_style12, R.drawable.selector_btn_style22, R.drawable.selector_btn_style32, R.drawable.selector_btn_style42, R.color.colorMain2, R.color.colorTop2, R.color.colorCenter2, R.color.colorButtom2},
            {R.drawable.selector_btn_style13, R.drawable.selector_btn_style23, R.drawable.selector_btn_style33, R.drawable.selector_btn_style43, R.color.colorMain3, R.color.colorTop3, R.color.colorCenter3, R.color.colorButtom3},
            {R.drawable.selector_btn_style14, R.drawable.selector_btn_style24, R.drawable.selector_btn_style34, R.drawable.selector_btn_style44, R.color.colorMain4, R.color.colorTop4, R.color.colorCenter4, R.color.colorButtom4}
    };
    private ViewPageAdapter pageAdapter;
    private PageFoot pageFoot;
    private ViewPager vPager;

    private UtilImage utilImage;

    private RelativeLayout relBig;
    private ImageView   imgBig;
    private ProgressBar progressBar2;

    TextView tvMsg;
    ImageView imgMsg;
    RelativeLayout layoutMsg;

    /**
     * When true, onResume clears it, reloads data through getDynamicData(0, true) and then handles
     * score.
     */
    public static boolean refDynamic=false;

    /**
     * onResume passes this to changeScore only when it is above zero, then sets it to -1 so the
     * same value is not applied on a later resume.
     */
    public static int score=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The screen stays on for as long as this activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        utilImage = new UtilImage(this);

        spf = UtilCommon.getSpf(getApplicationContext());

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareApp();
            }
        });

        vPager = (ViewPager) findViewById(R.id.vPager);
        pageFoot = (PageFoot) findViewById(R.id.pageFoot);
        // The adapter has to exist before setViewPager, which links PageFoot to both the pager and
        // the adapter.
        pageAdapter = new ViewPageAdapter(this, pageFoot);
        pageFoot.setViewPager(vPager, pageAdapter);

        relBig = (RelativeLayout) findViewById(R.id.relBig);
        imgBig = (ImageView) findViewById(R.id.imgBig);
        progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);
        imgBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the bitmap before hiding drops the overlay's reference to a possibly
                // large image.
                imgBig.setImageBitmap(null);
                relBig.setVisibility(View.GONE);
            }
        });


        // This local shadows the static score field, so the intent value reaches only the adapter
        // and never onResume's logic.
        int score=getIntent().getIntExtra("score",0);
        int level=getIntent().getIntExtra("level",0);
        pageAdapter.setScoreLevel(score, level);
        initMsgView();
    }

    /**
     * Returns the one UtilImage created in onCreate, so callers share it instead of building their
     * own.
     */
    public UtilImage getUtilImage(){
        return utilImage;
    }


    /**
     * The panel is set up only when the "msg" extra is non-blank; otherwise tvMsg, imgMsg and
     * layoutMsg stay null.
     */
    private void initMsgView(){
        String msg = getIntent().getStringExtra("msg");

        if(msg!=null && !msg.trim().equals("")) {
            layoutMsg = (RelativeLayout) findViewById(R.id.layoutMsg);
            layoutMsg.setVisibility(View.VISIBLE);

            tvMsg = (TextView) findViewById(R.id.tvMsg);
            tvMsg.setText(msg);

            imgMsg= (ImageView) findViewById(R.id.imgMsg);
            imgMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TranslateAnimation tran=null;
                    AnimationSet animationSet=new AnimationSet(true);
                    // Tapping the icon toggles the panel. When the text is hidden it becomes
                    // visible at once and slides in from one of its own widths to the left (fromX
                    // -1 to 0). Otherwise it slides out from 0 to -1 and is set GONE only in
                    // onAnimationEnd, so it leaves the screen before it disappears.
                    if(tvMsg.getVisibility()==View.GONE){
                        tran=new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0);
                        tvMsg.setVisibility(View.VISIBLE);
                    }else {
                        tran=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF,-1,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0);
                        animationSet.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                tvMsg.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }
                    tran.setDuration(1000);
                    // Fill-after keeps each view at its end position instead of snapping back once
                    // the second has passed.
                    tran.setFillAfter(true);

                    animationSet.setInterpolator(new DecelerateInterpolator());
                    animationSet.addAnimation(tran);

                    tvMsg.startAnimation(animationSet);
                    // One AnimationSet drives both the text and the tapped icon, so the two move
                    // together.
                    view.startAnimation(animationSet);

                }
            });
        }
    }

    /**
     * Takes a colour resource id, not a colour value, and resolves it through
     * getResources().getColor.
     */
    public void setFloatColor(int colorId){
        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(colorId)));
    }

    public void shareApp(){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        String shareImgName=getResources().getString(R.string.app_name)+".png";
        File shareFile=new File(UtilFile.getFileDir(getApplicationContext()), shareImgName);
        String shareContent=UtilCommon.getShareContent(getApplicationContext());
        UtilCommon.MyLog("MainActivity", "shareApp", "shareFile:"+shareFile);
        if(shareFile!=null && shareFile.exists()){
            shareIntent.setType("image/*");
            Uri uri=Uri.fromFile(shareFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }else{
            shareIntent.setType("text/plain");
        }

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
        shareIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.app_name));

        shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
        // The same text goes into several extras because receiving apps read different keys;
        // messaging apps read "sms_body".
        shareIntent.putExtra("Kdescription", shareContent);
        shareIntent.putExtra("sms_body", shareContent);

        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String title = "快乐齐分享";
        startActivity(Intent.createChooser(shareIntent, title));
    }

    /**
     * A local copy for httpUrl1 is tried first, and a true result from showLocalImage ends the
     * method. Any exception is ignored and falls through to the network path, which loads httpUrl2
     * with a spinner and switches to FIT_CENTER on success.
     */
    public void showImageBig(String httpUrl1,String httpUrl2){
        relBig.setVisibility(View.VISIBLE);
        try {
            progressBar2.setVisibility(View.GONE);
            imgBig.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (utilImage.showLocalImage(imgBig, httpUrl1)) {
                return;
            }
        }catch (Exception e){

        }

        // No download is made when httpUrl2 is null or empty or equals httpUrl1. For example,
        // ("a", "a") with no local copy returns here, leaving the overlay visible with no spinner.
        if((httpUrl1!=null && httpUrl2!=null && httpUrl1.equals(httpUrl2)) || httpUrl2==null || httpUrl2.equals(""))
            return;

        progressBar2.setVisibility(View.VISIBLE);
        utilImage.LoadImage(imgBig, httpUrl2, false, new UtilImage.OnLoadListener() {
            @Override
            public void onSuccess() {
                imgBig.setScaleType(ImageView.ScaleType.FIT_CENTER);
                progressBar2.setVisibility(View.GONE);
            }

            @Override
            public void onFail() {
                progressBar2.setVisibility(View.GONE);
            }
        });
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // Returning true for back consumes the event, so the default back handling never finishes
        // the activity on its own.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(relBig.getVisibility()==View.VISIBLE){
                imgBig.setImageBitmap(null);
                relBig.setVisibility(View.GONE);
            }else {
                // A true result means PageFoot used the press itself, so no exit dialog is shown.
                if (!pageFoot.onClickBackBtn()) {
                    new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("您确定要退出么？")
                            .setCancelText("取消")
                            .setConfirmText("确定")
                            .showCancelButton(true)
                            .setCancelClickListener(null)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    // The adapter's position is saved before finish, and
                                    // System.exit(0) then ends the whole process rather than just
                                    // this activity.
                                    pageAdapter.saveShowPostion();
                                    finish();
                                    System.exit(0);
                                }
                            })
                            .show();
                }
            }
        }else{
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }


    /**
     * 返回时刷新数据
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(refDynamic){
            refDynamic=false;
            pageAdapter.getDynamicData(0, true);
            // A zero or negative score is not applied, but it is still reset to -1.
            if(score>0){
                pageAdapter.changeScore(score, -1);
            }
            score=-1;
        }
    }
}
