/*
 * Plays one video whose url and title come from intent extras. When the boolean extra html is
 * true, the url is loaded into a WebView with JavaScript enabled; otherwise it is parsed as a URI
 * into a VideoView with a MediaController and started at once. Only the view that was chosen is
 * made visible.
 */
package com.syrerex.mob.xiaohua;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * 播放笑话视频：html 视频在 WebView 中打开，其它的用 VideoView 播放
 */
public class VideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        String url = getIntent().getStringExtra("url");
        ((TextView) findViewById(R.id.tvTitle)).setText(getIntent().getStringExtra("title"));

        if (getIntent().getBooleanExtra("html", false)) {
            WebView webView = (WebView) findViewById(R.id.webView);
            webView.setVisibility(View.VISIBLE);
            webView.getSettings().setJavaScriptEnabled(true);
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(url);
        } else {
            VideoView videoView = (VideoView) findViewById(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);
            videoView.setMediaController(new MediaController(this));
            videoView.setVideoURI(Uri.parse(url));
            videoView.start();
        }
    }
}
