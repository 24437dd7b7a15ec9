/*
 * Lets the user compose a post with a title, content and an optional picture, and upload it. A
 * watcher enables the send button only while the content has non-blank text; the watcher reacts
 * only to edits, so the state before any typing is whatever the layout gives. Picking a picture
 * goes through the system chooser, and the result is copied into the app's file directory and kept
 * only if BitmapFactory recognizes it. send builds the form fields and uploads through HttpHelper
 * with the copied file or null; success writes two static MainActivity fields and finishes, while
 * a failure or a refused reply shows a toast and allows sending again.
 */
package com.syrerex.mob.xiaohua;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syrerex.mob.xiaohua.http.HttpHelper;
import com.syrerex.mob.xiaohua.http.ParamKeys;
import com.syrerex.mob.xiaohua.http.TypeEnum;
import com.syrerex.mob.xiaohua.utils.UtilCommon;
import com.syrerex.mob.xiaohua.utils.UtilFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发布新内容：标题、内容和一张可选的图片，上传到服务器（badd.action）
 */
public class AddActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "AddActivity";
    /**
     * Request code that onActivityResult checks, so that only the picture pick's result is
     * handled.
     */
    private static final int REQUEST_IMAGE = 1;

    private EditText etTitle, etContent;
    private ImageView imgPreview;
    private ProgressBar progressAdd;
    private View btnSend;
    private HttpHelper httpHelper;
    private File imageFile;//选中的图片（复制到本地后）
    /**
     * MIME type BitmapFactory reported for the copied file; it is sent together with imageFile.
     */
    private String imageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);
        httpHelper = new HttpHelper(getApplicationContext());

        etTitle = (EditText) findViewById(R.id.etTitle);
        etContent = (EditText) findViewById(R.id.etContent);
        imgPreview = (ImageView) findViewById(R.id.imgPreview);
        progressAdd = (ProgressBar) findViewById(R.id.progressAdd);
        btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);
        findViewById(R.id.btnImage).setOnClickListener(this);

        //内容为空时不能发布
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // trim makes content of only spaces count as empty, so "   " leaves the button
                // disabled while "a" enables it.
                btnSend.setEnabled(editable.toString().trim().length() > 0);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnImage) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_IMAGE);
        } else if (v.getId() == R.id.btnSend) {
            send();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a URI return early and leave
        // any earlier picture in place.
        if (requestCode != REQUEST_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // Every pick overwrites the same file name addImage, so only the latest picked picture
        // stays on disk.
        File file = new File(UtilFile.getFileDir(getApplicationContext()), "addImage");
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream; the > 0 test also stops on a zero-length
            // read.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            //图片类型由文件内容决定，不是图片则不发送
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding only the bounds reads the header without allocating pixels; outMimeType
            // stays null when the content is not an image BitmapFactory recognizes.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            imageType = options.outMimeType;
            // A non-image clears both the file and the preview, so send falls back to a text post.
            imageFile = imageType == null ? null : file;
            imgPreview.setImageURI(imageFile == null ? null : Uri.fromFile(file));
        } catch (Exception e) {
            UtilCommon.MyLog(TAG, "onActivityResult", "copy fail:" + e);
            imageFile = null;
        }
    }

    private void send() {
        // Disabled first so a second tap cannot start another upload while this one runs; showFail
        // enables it again.
        btnSend.setEnabled(false);
        progressAdd.setProgress(0);
        progressAdd.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<String, String>();
        params.put(ParamKeys.A_F_TIT, etTitle.getText().toString());
        params.put(ParamKeys.A_F_CTX, etContent.getText().toString());
        // The type depends only on whether a picture was kept and is sent as the enum's ordinal,
        // so reordering TypeEnum changes the number the server receives.
        TypeEnum type = imageFile != null ? TypeEnum.BOOK_IMAGE : TypeEnum.BOOK_TEXT;
        params.put(ParamKeys.A_F_BTYPE, "" + type.ordinal());
        httpHelper.uploadFromFile(httpHelper.ACTION_ADD_BOOK, params, imageFile, imageType, new HttpHelper.HttpUploadListener() {
            @Override
            public void onProgress(int progress) {
                progressAdd.setProgress(progress);
            }

            @Override
            public void onFail(Exception e) {
                showFail(getResources().getString(R.string.s_add_fail));
            }

            @Override
            public void onSuccess(JSONObject jo) {
                if (jo.optBoolean(ParamKeys.S_OK)) {
                    //返回社区页时刷新列表并显示新积分
                    MainActivity.refDynamic = true;
                    // optInt gives 0 when the reply has no score field.
                    MainActivity.score = jo.optInt(ParamKeys.S_SCORE);
                    finish();
                } else {
                    // A reply without ok shows the server's message when it has one, otherwise the
                    // generic failure text.
                    showFail(jo.optString(ParamKeys.S_MSG, getResources().getString(R.string.s_add_fail)));
                }
            }
        });
    }

    /**
     * Undoes the busy state that send set up: it hides the progress bar, enables sending again and
     * toasts the message.
     */
    private void showFail(String msg) {
        progressAdd.setVisibility(View.GONE);
        btnSend.setEnabled(true);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
